/*
 * Reassigns changes in the history to groups held by the GroupManager singleton, by time gap,
 * file, class, method or comment status. Existing groups are reused in index order, and new ones
 * are added only when the index runs past them, so earlier group objects stay while their captions
 * are rewritten. The name-based modes keep a list parallel to the group list, so the position of a
 * name is the index of its group.
 */
package jp.ac.valvivex.cs.se.historef.change.attr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;

public class Grouping {

	private final ChangeHistory history;

	public Grouping(ChangeHistory history) {
		this.history = history;
	}

	/**
	 * Captions are cleared first so groups left unused show none. Comment mode skips this because
	 * it looks for an existing Comments caption and moves only some changes.
	 */
	public void GroupingBy(String base) {

		if (base.equals("time")) {
			
			for(int i = 0; GroupManager.getInstance().getGroups().size() > i;i++){
				GroupManager.getInstance().setCaption(GroupManager.getInstance().getGroups().get(i), null);
			}
			
			GroupingByTime();

		} else if (base.equals("file")) {

			for(int i = 0; GroupManager.getInstance().getGroups().size() > i;i++){
				GroupManager.getInstance().setCaption(GroupManager.getInstance().getGroups().get(i), null);
			}
			
			GroupingByFile();

		} else if (base.equals("class")) {

			for(int i = 0; GroupManager.getInstance().getGroups().size() > i;i++){
				GroupManager.getInstance().setCaption(GroupManager.getInstance().getGroups().get(i), null);
			}
			
			GroupingByClass();

		} else if (base.equals("method")) {

			for(int i = 0; GroupManager.getInstance().getGroups().size() > i;i++){
				GroupManager.getInstance().setCaption(GroupManager.getInstance().getGroups().get(i), null);
			}
			
			GroupingByMethod();

		} else if (base.equals("comment")) {

			GroupingByComment();

		} else {
			System.out.println("Undefined base");
		}

	}

	/**
	 * Starts a new group when a chunk comes more than ten seconds after the previous chunk.
	 * Example: epochs 0, 8000 and 19000 give two groups, since 8000 is within 10000 of 0 but 19000
	 * exceeds 18000. The caption follows the last chunk seen, and a change is placed by its last
	 * chunk.
	 */
	public void GroupingByTime() {
		final long timescale = 10000;
		Group grp;
		int groupid = 0;
		grp = GroupManager.getInstance().getGroups().get(groupid);
		Chunk prechunk = null;

		for (Change c : history.getChanges()) {
			for (Chunk chunk : c.getChildren()) {
				
				if (prechunk != null) {
					if (chunk.getEpoch() > prechunk.getEpoch() + timescale) {
						groupid++;
						if (GroupManager.getInstance().size() > groupid) {
							grp = GroupManager.getInstance().getGroups().get(groupid);						
						} else {
							grp = GroupManager.getInstance().addGroup();
						}
					}
				}
				
				prechunk = chunk;
				DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
				GroupManager.getInstance().setCaption(
						grp,
						format.format(new Date(chunk.getEpoch())) + "  ~  "
								+ format.format(new Date(chunk.getEpoch()
										+ timescale)));
			}
			c.setGroup(grp);
		}
	}

	/**
	 * A change whose chunks span several files gets a fresh Not in FileGroup group each time, and
	 * a placeholder name keeps the name list aligned with the groups.
	 */
	public void GroupingByFile() {
		int i;
		List<String> filename = new ArrayList<String>();
		int groupid = -1;
		Group grp;

		for (Change c : history.getChanges()) {
			// Starting at 1 lets a single-chunk change pass the check below. After a break on
			// mixed files, i stays short of the size, so the name lookup is skipped. A change with
			// no chunks gets no group.
			i = 1;
			if (c.getChildren().size() > 1){
				Chunk base = c.getChildren().get(0);
				for (i = 1; i < c.getChildren().size(); i++){
					Chunk comp = c.getChildren().get(i);
					if(!base.getFile().equals(comp.getFile())){						
						filename.add("Not in FileGroup");
						groupid++;
						if (GroupManager.getInstance().size() > groupid) {
							grp = GroupManager.getInstance().getGroups().get(groupid);
						} else {
							grp = GroupManager.getInstance().addGroup();
						}
						GroupManager.getInstance().setCaption(grp, "Not in FileGroup");
						c.setGroup(grp);
						break;
					}
				}
			}
			if (i==c.getChildren().size()) {
				Chunk chunk = c.getChildren().get(0);
				for (i = 0; i < filename.size(); i++) {
						if (filename.get(i).equals(chunk.getFile())) {
							c.setGroup(GroupManager.getInstance().getGroups()
									.get(i));
							break;
						}
				}
				if (i == filename.size()) {
					filename.add(chunk.getFile());
					groupid++;
					if (GroupManager.getInstance().size() > groupid) {
						grp = GroupManager.getInstance().getGroups()
								.get(groupid);
					} else {
						grp = GroupManager.getInstance().addGroup();
					}
					c.setGroup(grp);
					GroupManager.getInstance().setCaption(
							grp,
							"This group has \"" + chunk.getFile() + "\" file");
				}
			}
		}
	}

	/**
	 * Group 0 is reserved for chunks outside any class.
	 */
	public void GroupingByClass() {
		Group grp;
		List<String> clsname = new ArrayList<String>();
		clsname.add("NotClass");
		int groupid = 0;
		grp = GroupManager.getInstance().getGroups().get(groupid);
		GroupManager.getInstance().setCaption(grp, "Not in class");
		int i;
			
		for (Change c : history.getChanges()) {
			i = 1;
			if (c.getChildren().size() > 1){
				Chunk base = c.getChildren().get(0);
				for (i = 1; i < c.getChildren().size(); i++){
					Chunk comp = c.getChildren().get(i);
					if(!base.atr.getcls().equals(comp.atr.getcls())){
						clsname.add("Not in ClassGroup");
						groupid++;
						if (GroupManager.getInstance().size() > groupid) {
							grp = GroupManager.getInstance().getGroups().get(groupid);
						} else {
							grp = GroupManager.getInstance().addGroup();
						}
						GroupManager.getInstance().setCaption(grp, "Not in ClassGroup");
						break;
					}
				}
			}
			if (i==c.getChildren().size()) {
				Chunk chunk = c.getChildren().get(0);
				for (i = 0; i < clsname.size(); i++) {
						if (clsname.get(i).equals(chunk.atr.getcls())) {
							grp = GroupManager.getInstance().getGroups().get(i);
							break;
						}
				}
				if (i == clsname.size()) {
					clsname.add(chunk.atr.getcls());
					groupid++;
					if (GroupManager.getInstance().size() > groupid) {
						grp = GroupManager.getInstance().getGroups().get(groupid);
					} else {
						grp = GroupManager.getInstance().addGroup();
					}
					GroupManager.getInstance().setCaption(
							grp,
							"This group has \"" + chunk.atr.getcls() + "\" class");
				}
			}
			// A change with no chunks skips both branches and takes the group left over from the
			// previous change.
			c.setGroup(grp);

		}
	}

	/**
	 * Keys join the class and method names, so method run in class A is stored as Arun.
	 */
	public void GroupingByMethod() {
		Group grp;
		List<String> mtdname = new ArrayList<String>();
		mtdname.add("NotMethod");
		int groupid = 0;
		grp = GroupManager.getInstance().getGroups().get(groupid);
		int i;
		
		for (Change c : history.getChanges()) {
			i = 1;
			if (c.getChildren().size() > 1){
				Chunk base = c.getChildren().get(0);
				for (i = 1; i < c.getChildren().size(); i++){
					Chunk comp = c.getChildren().get(i);
					if(!base.atr.getmtd().equals(comp.atr.getmtd())){
						mtdname.add("Not in MethodGroup");
						groupid++;
						if (GroupManager.getInstance().size() > groupid) {
							grp = GroupManager.getInstance().getGroups().get(groupid);
						} else {
							grp = GroupManager.getInstance().addGroup();
						}
						GroupManager.getInstance().setCaption(grp, "Not in MethodGroup");
						break;
					}
				}
			}
			if (i==c.getChildren().size()) {
				Chunk chunk = c.getChildren().get(0);
				for (i = 0; i < mtdname.size(); i++) {
						// Any chunk whose method is NotMethod matches at index 0 and goes to group
						// 0.
						if (mtdname.get(i).equals(chunk.atr.getcls()+chunk.atr.getmtd()) || chunk.atr.getmtd().equals(mtdname.get(0))) {
							grp = GroupManager.getInstance().getGroups().get(i);
							break;
						}
				}
				if (i == mtdname.size()) {
					mtdname.add(chunk.atr.getcls()+chunk.atr.getmtd());
					groupid++;
					if (GroupManager.getInstance().size() > groupid) {
						grp = GroupManager.getInstance().getGroups().get(groupid);
					} else {
						grp = GroupManager.getInstance().addGroup();
					}
					GroupManager.getInstance().setCaption(
							grp,
							"This group has \"" + chunk.atr.getmtd() + "\" method "+"("+chunk.atr.getcls()+")");
				}
			}
			c.setGroup(grp);

		}
	}

	/**
	 * Finds the group captioned Comments; failing that, it reuses the first group that no change
	 * belongs to, or adds a new one. Then only changes whose chunks are all marked as comments
	 * move into it.
	 */
	public void GroupingByComment(){
		Group grp = GroupManager.getInstance().getGroups().get(0);
		int i=0;
		int j=0;
		
		int gs = GroupManager.getInstance().getGroups().size();
		for(i = 0;i < gs;i++){
			String ns = GroupManager.getInstance().getGroups().get(i).getCaption();
			if (ns != null) {
				if (GroupManager.getInstance().getGroups().get(i).getCaption().equals("Comments")){
					grp = GroupManager.getInstance().getGroups().get(i);
					GroupManager.getInstance().setCaption(grp, "Comments");
					break;
				}
			}
		}
		int hs = history.getChanges().size();
		if(hs != 0 && i == gs){
			// reuse a group that no change belongs to, otherwise create one
			for(i=0;i<gs;i++){
				j=0;
				for (Change c : history.getChanges()) {
					// Group ids are one-based, so id minus one is the list index.
					if(i==c.getGroup().getId()-1){
						break;
					}
					j++;
				}
				if(j==hs){
					grp = GroupManager.getInstance().getGroups().get(i);
					GroupManager.getInstance().setCaption(grp, "Comments");
					break;
				}
			}
			if(i == gs){
				grp = GroupManager.getInstance().addGroup();
				GroupManager.getInstance().setCaption(grp, "Comments");
			}
		}

		for (Change c : history.getChanges()) {
			// Count starts at 1 so a single-chunk change passes the size check. For several
			// chunks, it reaches the size only when every chunk is a comment.
			int count = 1;
			if (c.getChildren().size() >1){
				for(count=0;count<c.getChildren().size();count++){
					Chunk base = c.getChildren().get(count);
					if(base.atr.getcom()==false){
						break;
					}
				}
			}
			if (count==c.getChildren().size()) {
				Chunk chunk = c.getChildren().get(0);
				// The flag is unboxed here, so a null comment flag throws NullPointerException.
				if(chunk.atr.getcom() == true){
					c.setGroup(grp);
				}
			}
		}
	}
}
