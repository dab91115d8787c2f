/*
 * Mutable record of where an edit sits in the code: enclosing class and method names, a comment
 * flag, an offset and a shift flag, exposed both as public fields and through accessors.
 */
package jp.ac.valvivex.cs.se.historef.change.attr;

public class Attribute {
	public String cls;
	public String mtd;
	public Boolean com;
	public int realoffset;
	public Boolean stx;
	public Attribute(String classname, String method, Boolean comment, int offset, Boolean shift){
		this.cls = classname;
		this.mtd = method;
		this.com = comment;
		this.realoffset = offset;
		this.stx = shift;
	}
	public String getcls(){
		return this.cls;
	}
	public String getmtd(){
		return this.mtd;
	}
	public Boolean getcom(){
		return this.com;
	}
	public int getreoff(){
		return this.realoffset;
	}
	public void setreoff(int newoff){
		this.realoffset = newoff;
	}
	public Boolean getstx(){
		return this.stx;
	}
	public void setstx(Boolean newstx){
		this.stx = newstx;
	}
}
