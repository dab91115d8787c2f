/*
 * Resolves Eclipse workspace projects and JDT methods from text names of the form
 * "pkg.Class.method(T1,T2)". A full name is split by splitQualifiedName into a class part and a
 * method part. The class is looked up in the Java project, and the method is found by comparing
 * the method part with getQualifiedName of each method of that type. getQualifiedName and
 * getFullQualifiedName build names in the same space-free form, so a name built here can be looked
 * up again. JDT errors are logged and give null, or an empty list.
 */
package jp.ac.valvivex.cs.se.fl.player;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    private static Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * Gets the Java project for a given project name.
     * */
    public static IJavaProject getJavaProject(String name) {

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(name);

        try {
            // hasNature throws CoreException on a closed project, so the project is opened first;
            // a project that does not exist also fails here and ends in the catch with null.
            if (!project.isOpen()) {
                project.open(new NullProgressMonitor());
            }

            // A project without the Java nature gives null, so callers must check the result.
            if (!project.hasNature(JavaCore.NATURE_ID)) {
                return null;
            } else {
                return JavaCore.create(project);
            }
        } catch (CoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The method name part may not hold dots but the parameter list may, so
     * "a.C.m(java.lang.String)" splits at the dot before "m" into "a.C" and "m(java.lang.String)";
     * input with no parentheses, such as "a.C.m", gives null.
     */
    public static String[] splitQualifiedName(String qn) {

        // Splits "pkg.Class.method(params)" into the class name and the
        // method part, e.g. "pkg.Class" and "method(params)".
        Pattern p = Pattern.compile("(.+)\\.([^\\.]+\\(.*\\))");
        Matcher m = p.matcher(qn);

        if (m.matches()) {
            return new String[] { m.group(1), m.group(2) };
        } else {
            return null;
        }
    }

    /**
     * fqn must match the pattern of splitQualifiedName; a class that findType cannot resolve gives
     * null.
     */
    public static IMethod findMethod(IJavaProject project, String fqn) {
        String[] classMethod = splitQualifiedName(fqn);
        String className = classMethod[0];
        String methodName = classMethod[1];
        try {
            IType type = project.findType(className);
            if (type == null) {
                return null;
            } else {
                return findMethod(type, methodName);
            }
        } catch (JavaModelException e) {
            log.error("Error occured.", e);
            return null;
        }

    }

    public static IMethod findMethod(IType klass, String qn) {

        // Strip spaces in qn, as getQualifiedName() produces names
        // without spaces.
        qn = qn.replace(" ", "");

        try {

            // An exact name match is returned only if it is also unique once "[]" is dropped: with
            // overloads m(int) and m(int[]), both normalize to "m(int)", so asking for "m(int)"
            // gives null even though one method matches exactly.
            for (IMethod m : klass.getMethods()) {
                if (getQualifiedName(m).equals(qn)) {
                    // Make sure multiple matches do not occur. Here matching
                    // involves removing [] from both the candidate method
                    // qualified name, and the given method qualifed name
                    // (from argument qn).
                    List<IMethod> arrayRemoved = findMethodNormalizedArray(klass, qn);
                    if (arrayRemoved.size() != 1) {
                        log.error("Found multiple ({}) methods associated with {}", arrayRemoved.size(), qn);
                        for (IMethod m0 : arrayRemoved) {
                            log.error(getQualifiedName(m0));
                        }
                        return null;
                    } else {
                        return m;
                    }
                }
            }
        } catch (JavaModelException e) {
            log.error("Error occured.", e);
        }

        // Reached when no method matches exactly or when getMethods failed.
        return null;
    }

    /**
     * Spaces and "[]" are removed from the given name and "[]" from each candidate, so
     * "m(String[])" and "m(String)" compare equal; no match or a JDT error gives an empty list,
     * never null.
     */
    public static List<IMethod> findMethodNormalizedArray(IType klass, String qn) {

        qn = qn.replace(" ", "");
        qn = qn.replace("[]", "");
        List<IMethod> result = new ArrayList<>();

        try {

            for (IMethod m : klass.getMethods()) {
                if (getQualifiedName(m).replace("[]", "").equals(qn)) {
                    result.add(m);
                }
            }

            return result;
        } catch (JavaModelException e) {
            log.error("Error occured.", e);
        }

        return result;

    }

    public static String getQualifiedName(IMethod method) {
        StringBuilder result = new StringBuilder();

        // Parameter types are joined with "," and no spaces.

        result.append(method.getElementName());
        result.append("(");
        String comma = "";
        // No parameters give "name()"; each JDT type signature is turned into source-like text by
        // Signature.toString.
        for (String param : method.getParameterTypes()) {
            result.append(comma);
            result.append(Signature.toString(param));
            comma = ",";
        }
        result.append(")");
        return result.toString();
    }

    public static String getFullQualifiedName(IMethod method) {

        // getFullyQualifiedName writes nested types with '$', e.g. "a.Outer$Inner"; replacing it
        // gives "a.Outer.Inner", the dotted form that splitQualifiedName and findType take.
        String c = method.getDeclaringType().getFullyQualifiedName().replace('$', '.');
        String m = getQualifiedName(method);
        return c + "." + m;
    }

}
