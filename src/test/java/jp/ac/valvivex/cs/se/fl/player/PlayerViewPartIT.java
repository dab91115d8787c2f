/*
 * Exercises the player view inside a running workbench against a Java project built once from
 * SOURCE. Before each test every editor is closed, the view is looked up, and ProblemTest.TASK is
 * written to a fresh temporary task.xml and loaded through the view's LoadAction, so each test
 * starts from the same two-method problem. The view's private state (problem, viewer, label) is
 * read by reflection through Workbench.field. Edits made through the view are expected to leave
 * extra files named task.xml.<suffix> beside the task, which backups() counts.
 */
package jp.ac.valvivex.cs.se.fl.player;

import static jp.ac.valvivex.cs.se.fl.player.Workbench.field;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerViewPartIT {

    /**
     * Holds two overloads of sum, one taking int[] (the method TASK names first), a pair f(int[])
     * and f(int) that differ only by array brackets, and a nested class, so that findMethod can be
     * checked on overloads, arrays and inner types; TASK's second method, p.A.gone(), has no
     * counterpart here.
     */
    static final String SOURCE = "package p;\n\npublic class A {\n"
            + "    public int sum(int[] values) { return 0; }\n"
            + "    public int sum(int a, int b) { return a + b; }\n"
            + "    public String join(String[] parts, String sep) { return null; }\n"
            + "    void f(int[] a) { }\n"
            + "    void f(int a) { }\n"
            + "    static class Inner { void run() { } }\n}\n";

    /**
     * Set once for the class; Workbench.javaProject deletes any project of the same name first, so
     * a rerun starts from a new project.
     */
    static IJavaProject project;

    /**
     * A new folder for each test, so backups() starts at zero in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    PlayerViewPart view;
    File task;

    @BeforeClass
    public static void createProject() throws Exception {
        project = Workbench.javaProject("flp", "p/A.java", SOURCE);
    }

    @Before
    public void load() throws Exception {
        // Editors are closed without saving so that the active editor seen by
        // doubleClickOpensTheMethod is the one that test opens.
        page().closeAllEditors(false);
        view = PlayerViewPart.findView();
        task = tmp.newFile("task.xml");
        Files.write(task.toPath(), ProblemTest.TASK.getBytes("UTF-8"));
        view.new LoadAction().load(task.getPath());
    }

    private Problem problem() throws Exception {
        return field(view, "problem");
    }

    private Table table() throws Exception {
        return ((TableViewer) field(view, "viewer")).getTable();
    }

    private int backups() {
        // Matches only names with text after "task.xml.", so the task file itself is not counted.
        return tmp.getRoot().listFiles((dir, name) -> name.startsWith("task.xml.")).length;
    }

    @Test
    public void theViewIsRegisteredUnderItsClassName() {
        assertSame(view, page().findView(PlayerViewPart.class.getName()));
        assertEquals("FL Player", view.getPartName());
    }

    @Test
    public void loadShowsTitleAndMethodsAndAnErrorForAFileThatIsNoTask() throws Exception {
        Label label = field(view, "label");
        assertEquals("Find the sum", label.getText());
        assertEquals("Where is the sum computed?", label.getToolTipText());
        Table table = table();
        // Column 0 shows the row number, 1 the relevance, 2 the method and 3 the reason; relevance
        // 0 shows as "-", and relevance 2 shows as "Irrelevant" on the second row.
        assertEquals(2, table.getItemCount());
        assertEquals("1", table.getItem(0).getText(0));
        assertEquals("-", table.getItem(0).getText(1));
        // the JDT icon and label of a method found in the workspace, the qualified name otherwise
        assertNotNull(problem().getMethods().get(0).getJavaMethod());
        assertEquals("p.A.sum(int[])", table.getItem(0).getText(2));
        assertNotNull(table.getItem(0).getImage(2));
        assertNull(problem().getMethods().get(1).getJavaMethod());
        assertEquals("p.A.gone()", table.getItem(1).getText(2));
        assertNull(table.getItem(1).getImage(2));
        assertEquals("Irrelevant", table.getItem(1).getText(1));
        assertEquals("not there", table.getItem(1).getText(3));

        // A truncated file must raise an error dialog titled "FL Player"; the answer is registered
        // before load so its timer is already polling when the dialog's modal loop runs, and the
        // view must keep the task it showed before.
        File bad = tmp.newFile("bad.xml");
        Files.write(bad.toPath(), "<problem><title>".getBytes());
        Workbench.Answer error = Workbench.answer("FL Player", null, "OK");
        view.new LoadAction().load(bad.getPath());
        assertTrue(error.seen);
        assertEquals("Find the sum", label.getText());
        assertEquals(2, table.getItemCount());
    }

    @Test
    public void markingRelevanceAndReasonUpdatesTheRowAndWritesABackup() throws Exception {
        Method m = problem().getMethods().get(0);
        // Relevance and reason edits go through the editing supports, as a cell edit would, and
        // each change is expected to refresh the row and write one more backup.
        view.new RelevanceEditingSupport().setValue(m, Method.RELEVANT);
        assertEquals(Method.RELEVANT, m.getRelevance());
        assertEquals("Relevant", table().getItem(0).getText(1));
        assertEquals(1, backups());
        // Backup names end in milliseconds (see the pattern below), so the pause keeps the second
        // backup from taking the first one's name and leaving the count at 1.
        Thread.sleep(5);
        view.new ReasonEditingSupport().setValue(m, "adds the values");
        assertEquals("adds the values", table().getItem(0).getText(3));
        assertEquals(2, backups());
        // Setting the same reason again is expected to write no backup.
        view.new ReasonEditingSupport().setValue(m, "adds the values");
        assertEquals(2, backups());
        File backup = tmp.getRoot().listFiles((dir, name) -> name.startsWith("task.xml."))[0];
        // The suffix is four digits, five dash-separated pairs of digits and a dash with three
        // digits.
        assertTrue(backup.getName().matches("task\\.xml\\.\\d{4}(-\\d\\d){5}-\\d{3}"));
    }

    @Test
    public void headersSortAscendingDescendingThenInFileOrder() throws Exception {
        Table table = table();
        String[] order = { table.getItem(0).getText(2), table.getItem(1).getText(2) };
        // Three clicks on the name column: the first two keep it as the sort column, and the third
        // clears it to null; the check after the loop expects file order again.
        for (int i = 0; i < 3; i++) {
            table.getColumn(2).notifyListeners(SWT.Selection, new Event());
            Workbench.spin();
            assertEquals(i == 2 ? null : table.getColumn(2), table.getSortColumn());
        }
        assertEquals(order[0], table.getItem(0).getText(2));
        // On the relevance column the first click sorts DOWN with "-" first, the second sorts UP
        // with "Irrelevant" first, and the third sets NONE and brings back file order, with row
        // "1" first.
        table.getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(SWT.DOWN, table.getSortDirection());
        assertEquals("-", table.getItem(0).getText(1));
        table.getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(SWT.UP, table.getSortDirection());
        assertEquals("Irrelevant", table.getItem(0).getText(1));
        table.getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(SWT.NONE, table.getSortDirection());
        assertEquals("1", table.getItem(0).getText(0));
    }

    @Test
    public void doubleClickOpensTheMethod() throws Exception {
        Method m = problem().getMethods().get(0);
        // a double click on no row opens nothing
        view.doubleClick(new DoubleClickEvent(field(view, "viewer"), StructuredSelection.EMPTY));
        // Opening method 0 must show A.java with the text selection starting at the offset of the
        // method's name.
        view.doubleClick(new DoubleClickEvent(field(view, "viewer"), new StructuredSelection(m)));
        IEditorPart editor = page().getActiveEditor();
        assertEquals("A.java", editor.getEditorInput().getName());
        assertEquals(m.getJavaMethod().getNameRange().getOffset(),
                ((org.eclipse.jface.text.ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection())
                        .getOffset());
    }

    @Test
    public void theCommandAndTheEditorActionAddTheMethodUnderTheCursor() throws Exception {
        IType type = project.findType("p.A");
        // JDT type signatures: "I" is int, so this is sum(int,int); "[I" below is int[].
        IMethod pair = type.getMethod("sum", new String[] { "I", "I" });
        ITextEditor editor = (ITextEditor) JavaUI.openInEditor(pair);
        // The caret is placed one character inside the name, not at its start, to check that a
        // caret within the name still resolves to the method.
        editor.selectAndReveal(pair.getNameRange().getOffset() + 1, 0);

        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = commands.getCommand("jp.ac.valvivex.cs.se.fl.player.addMethod");
        // Exactly one active key binding is expected for the add command.
        assertEquals(1, PlatformUI.getWorkbench().getService(IBindingService.class)
                .getActiveBindingsFor(new ParameterizedCommand(command, null)).length);
        // The command adds the method under the caret as a third entry, marked RELEVANT and not
        // initial, shows it as a new row and writes one backup.
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command.getId(), null);
        List<Method> methods = problem().getMethods();
        assertEquals(3, methods.size());
        assertEquals("p.A.sum(int,int)", methods.get(2).getQualifiedName());
        assertEquals(Method.RELEVANT, methods.get(2).getRelevance());
        assertFalse(methods.get(2).isInitial());
        assertEquals(3, table().getItemCount());
        assertEquals(1, backups());

        // sum(int[]) is already method 0 with relevance 0; adding it again must not duplicate it
        // but must mark it RELEVANT.
        IMethod listed = type.getMethod("sum", new String[] { "[I" });
        editor.selectAndReveal(listed.getNameRange().getOffset(), 0);
        AddMethodAction action = new AddMethodAction();
        // The editor is handed to the action as an editor contribution would do; run(null) then
        // reads the caret from it.
        action.setActiveEditor(null, editor);
        action.run(null);
        assertEquals(3, methods.size());
        assertEquals(Method.RELEVANT, methods.get(0).getRelevance());
    }

    @Test
    public void saveWritesTheOpenedFile() throws Exception {
        // The reason is set on the model directly, not through the view, so the save writes it to
        // the opened path without any backup step being involved.
        problem().getMethods().get(0).setReason("saved");
        view.new SaveAction().run();
        Problem saved = Problem.load(task);
        assertEquals("saved", saved.getMethods().get(0).getReason());
        assertEquals("flp", saved.getProject());
    }

    @Test
    public void findMethodTellsOverloadsAndArraysApart() throws Exception {
        // getQualifiedName gives only the method part, getFullQualifiedName also the type.
        IMethod ints = Util.findMethod(project, "p.A.sum(int[])");
        assertEquals("sum(int[])", Util.getQualifiedName(ints));
        // A space after the comma in the parameter list is still expected to match.
        assertEquals("p.A.sum(int,int)", Util.getFullQualifiedName(Util.findMethod(project, "p.A.sum(int, int)")));
        assertEquals("p.A.join(String[],String)",
                Util.getFullQualifiedName(Util.findMethod(project, "p.A.join(String[],String)")));
        // Nested types are named with dots, as in the source tree.
        assertEquals("p.A.Inner.run()", Util.getFullQualifiedName(Util.findMethod(project, "p.A.Inner.run()")));
        // f(int[]) and f(int) are the same once [] is removed: no match rather than a wrong one
        assertNull(Util.findMethod(project, "p.A.f(int[])"));
        // An unknown method or an unknown type both give null.
        assertNull(Util.findMethod(project, "p.A.gone()"));
        assertNull(Util.findMethod(project, "p.B.sum(int[])"));
    }
}
