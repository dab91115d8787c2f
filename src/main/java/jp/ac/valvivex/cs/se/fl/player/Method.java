/*
 * One entry of a problem's method list: its qualified name, a relevance code, an optional reason
 * and a flag telling whether it came with the loaded problem. The relevance constants 0, 1 and 2
 * also index the view's caption array, so they must stay in that range. The resolved IMethod
 * handle is transient and only set through cacheJavaMethod, so getJavaMethod returns null until a
 * lookup succeeds.
 */
package jp.ac.valvivex.cs.se.fl.player;

import org.eclipse.jdt.core.IMethod;

public class Method {
    public static final int DEFAULT = 0;
    public static final int RELEVANT = 1;
    public static final int IRRELEVANT = 2;

    /**
     * True by default; the view sets it to false for methods the user adds after loading.
     */
    private boolean initial = true;

    private int relevance = DEFAULT;

    private String qualifiedName = null;

    private String reason = null;

    private transient IMethod javaMethod;

    public int getRelevance() {
        return relevance;
    }

    /**
     * Any code other than the three constants maps to "?".
     */
    public String getRelevanceAsString() {
        switch (relevance) {
        case DEFAULT:
            return "-";
        case RELEVANT:
            return "relevant";
        case IRRELEVANT:
            return "irrelevant";
        default:
            return "?";
        }
    }

    public void setRelevance(int relevance) {
        this.relevance = relevance;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isInitial() {
        return initial;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

    public void cacheJavaMethod(IMethod method) {
        this.javaMethod = method;
    }

    public IMethod getJavaMethod() {
        return javaMethod;
    }

    /**
     * Example: a relevant entry prints as its name followed by " [relevant]".
     */
    public String toString() {
        return String.format("%s [%s]", getQualifiedName(), getRelevanceAsString());
    }
}
