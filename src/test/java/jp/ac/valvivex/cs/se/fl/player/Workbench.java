/*
 * Most helpers run on the UI thread and use Display.getCurrent(): spin drains pending events,
 * whenShell and answer poll every 100 ms for a dialog so that one opened later on the same thread
 * can still be handled, and find, press and select walk the widget tree. project and javaProject
 * build workspace projects from scratch, deleting any project of the same name first.
 */
package jp.ac.valvivex.cs.se.fl.player;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the workbench tests: workspace projects, dialogs answered from
 * the event loop, private fields.
 */
public class Workbench {

    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Runs the event loop until nothing is pending. */
    public static void spin() {
        // getCurrent() returns null off the UI thread, so spin must be called on it.
        Display display = Display.getCurrent();
        // readAndDispatch returns false once the queue is empty, so the loop returns rather than
        // sleeping.
        while (display.readAndDispatch()) {
            // dispatch
        }
    }

    public static IProject project(String name, String location) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            // Both flags are true: the content on disk is deleted too, and out-of-sync resources
            // do not stop the delete.
            project.delete(true, true, null);
        }
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        // With null the project goes to the default place in the workspace.
        if (location != null) {
            description.setLocation(new Path(location));
        }
        project.create(description, null);
        project.open(null);
        return project;
    }

    public static IFile write(IFile file, String text) throws CoreException {
        // getBytes() uses the platform's default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    public static String read(IFile file) throws Exception {
        // Refreshed first so that the workspace matches changes made outside it; the text is then
        // read straight from disk through the file's location.
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        return new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath()));
    }

    /** A Java project with src/ as its source folder and one source file. */
    public static IJavaProject javaProject(String name, String path, String source) throws CoreException {
        IProject project = project(name, null);
        IProjectDescription description = project.getDescription();
        // The Java nature is added before JavaCore.create and the classpath are set up.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        IFolder src = project.getFolder("src");
        src.create(true, true, null);
        IJavaProject javaProject = JavaCore.create(project);
        // The source folder is the only classpath entry, with output to bin.
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) },
                project.getFullPath().append("bin"), null);
        IFolder folder = src;
        // For "p/A.java" the loop creates src/p, and the last segment, A.java, is written into it.
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            folder = folder.getFolder(segments[i]);
            folder.create(true, true, null);
        }
        write(folder.getFile(segments[segments.length - 1]), source);
        return javaProject;
    }

    /** A dialog seen and answered by {@link #answer}. */
    public static class Answer {
        /**
         * Both fields are set inside the timer callback; message holds the dialog's label texts,
         * read before the action closes it.
         */
        public volatile boolean seen;
        public volatile String message;
    }

    /**
     * Waits (from the event loop) for a shell with that title, types the text
     * into its first text field when text is not null, and presses the button
     * with that label.
     */
    public static Answer answer(final String title, final String text, final String button) {
        // The text goes into the first Text control anywhere in the shell, found depth-first.
        return whenShell(title, shell -> {
            if (text != null) {
                find(shell, org.eclipse.swt.widgets.Text.class, null).setText(text);
            }
            press(shell, button);
        });
    }

    /** Waits (from the event loop) for a shell with that title, then hands it to the action. */
    public static Answer whenShell(final String title, final java.util.function.Consumer<Shell> action) {
        final Answer answer = new Answer();
        final Display display = Display.getCurrent();
        // timerExec runs only while events are dispatched, as in a dialog's modal loop; until a
        // visible shell with that title shows, the callback re-arms itself every 100 ms for as
        // long as the display runs.
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!shell.isDisposed() && title.equals(shell.getText()) && shell.isVisible()) {
                        answer.seen = true;
                        answer.message = describe(shell);
                        action.accept(shell);
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
        return answer;
    }

    /** Selects the tree item that shows that element, expanding its ancestors, as a click would. */
    public static boolean select(org.eclipse.swt.widgets.Tree tree, Object element) {
        return select(tree, tree.getItems(), element);
    }

    private static boolean select(org.eclipse.swt.widgets.Tree tree, org.eclipse.swt.widgets.TreeItem[] items,
            Object element) {
        for (org.eclipse.swt.widgets.TreeItem item : items) {
            // An item matches by its data element or by its displayed text.
            if (element.equals(item.getData()) || element.equals(item.getText())) {
                tree.setSelection(item);
                Event e = new Event();
                e.item = item;
                tree.notifyListeners(SWT.Selection, e);
                return true;
            }
            // SWT.Expand is sent before the item is expanded so that listeners creating children
            // on expansion fill them in before the search descends.
            Event e = new Event();
            e.item = item;
            tree.notifyListeners(SWT.Expand, e);
            item.setExpanded(true);
            if (select(tree, item.getItems(), element)) {
                return true;
            }
        }
        return false;
    }

    public static void press(Composite shell, String label) {
        find(shell, Button.class, label).notifyListeners(SWT.Selection, new Event());
    }

    private static String describe(Control control) {
        StringBuilder sb = new StringBuilder();
        // Only Label texts are collected, one per line, in widget order.
        if (control instanceof org.eclipse.swt.widgets.Label) {
            sb.append(((org.eclipse.swt.widgets.Label) control).getText()).append('\n');
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                sb.append(describe(child));
            }
        }
        return sb.toString();
    }

    /** The first control of that class (and button label, when given) under the composite. */
    @SuppressWarnings("unchecked")
    public static <T extends Control> T find(Composite parent, Class<T> type, String label) {
        // Depth-first: each child is tested, then its subtree, before the next sibling; null if
        // nothing matches.
        for (Control child : parent.getChildren()) {
            // A label may only be given when searching for buttons, since the matching child is
            // cast to Button.
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getText()))) {
                return (T) child;
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found; the unchecked cast means a wrong T fails at the caller.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
