/*
 * Shows a modal dialog that lists a commit's files in five categories in a one-column tree and
 * asks for a one-line commit message. The caller passes the five file lists to the constructor and
 * may call setTitle and setReadyMessage before opening. createDialogArea wraps each list in a
 * titled ListWrap, groups them in an InputListWrap, and hands that to a TreeViewer whose
 * ContentProvider and LabelProvider turn it into category rows with file-path children. Start or
 * Skip stores a message that getCommitMessage returns; Cancel leaves it null.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.git.GitController;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class SplitCommitMessageDialog extends Dialog {
    /**
     * Custom button ids, handled in buttonPressed.
     */
    private final static int START_ID = 100, CANCEL_ID = 200, SKIP_ID = 300;
    private Text messageText;
    private String commitMessage;
    private String title = "コミットメッセージを入力してください";
    private String readyMessage = "";
    /**
     * These lists are stored by reference, not copied, and must be non-null, because
     * ListWrap.getList().isEmpty() is called on each one when the tree is built.
     */
    private List<IFile> missingFileList, modifiedFileList;
    private List<IFile> addedFileList, removedFileList;
    private List<IFile> indexChangedFileList;

    public SplitCommitMessageDialog(Shell parentShell, List<IFile> missingFiles, List<IFile> modifiedFiles,
            List<IFile> addedFiles, List<IFile> removedFiles, List<IFile> indexFiles) {
        super(parentShell);
        missingFileList = missingFiles;
        modifiedFileList = modifiedFiles;
        addedFileList = addedFiles;
        removedFileList = removedFiles;
        indexChangedFileList = indexFiles;
    }

    public void setTitle(String s) {
        // A null argument keeps the current value rather than clearing it, so the default title
        // stays.
        if (s != null) title = s;
    }

    public void setReadyMessage(String s) {
        if (s != null) readyMessage = s;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(title);

        GridLayout mainLayout = new GridLayout();
        mainLayout.numColumns = 1;
        parent.setLayout(mainLayout);

        // This one layout object is shared by both groups. Its three columns hold only one child
        // in each group, so the tree and the text field each sit in the first column.
        GridLayout fp1Layout = new GridLayout();
        fp1Layout.numColumns = 3;
        fp1Layout.makeColumnsEqualWidth = false;

        Group group = new Group(parent, SWT.NONE);
        group.setText("Index diff");
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setLayout(fp1Layout);

        // MULTI lets the user select several rows, and FULL_SELECTION highlights a whole row. The
        // dialog never reads the selection.
        final TreeViewer viewer = new TreeViewer(group, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL |
                SWT.FULL_SELECTION);
        Tree tree = viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        TreeViewerColumn column;
        column = new TreeViewerColumn(viewer, SWT.CENTER);
        column.setLabelProvider(new LabelProvider());

        TreeColumn column1 = column.getColumn();
        // The fixed, non-resizable width of 490 fits inside the 600-pixel initial width from
        // getInitialSize.
        column1.setWidth(490);
        column1.setResizable(false);
        column1.setMoveable(false);

        viewer.setContentProvider(new ContentProvider());

        // Categories appear in the order they are added: Added, Index changed, Modified, Removed,
        // Missing.
        InputListWrap wrap = new InputListWrap();
        ListWrap addLW = new ListWrap("Added files", addedFileList);
        ListWrap indChLW = new ListWrap("Index changed files", indexChangedFileList);
        ListWrap modLW = new ListWrap("Modified files", modifiedFileList);
        ListWrap remLW = new ListWrap("Removed files", removedFileList);
        ListWrap misLW = new ListWrap("Missing files", missingFileList);
        wrap.add(addLW);
        wrap.add(indChLW);
        wrap.add(modLW);
        wrap.add(remLW);
        wrap.add(misLW);
        // setInput must come after setContentProvider, because the viewer asks the provider for
        // the root elements when the input is set.
        viewer.setInput(wrap);

        Group group1 = new Group(parent, SWT.NONE);
        group1.setText("Commit message");
        group1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group1.setLayout(fp1Layout);

        messageText = new Text(group1, SWT.SINGLE | SWT.BORDER);
        messageText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // All three buttons are created as default, so the last one created (Skip) ends up as the
        // shell's default button.
        createButton(parent, START_ID, "Start", true);
        createButton(parent, CANCEL_ID, "Cancel", true);
        createButton(parent, SKIP_ID, "Skip", true);
    }

    @Override
    protected void buttonPressed(final int id) {
        switch (id) {
            case START_ID:
                okPressed();
                break;
            // Skip writes the shared placeholder into the text field before okPressed, so
            // okPressed reads and stores the placeholder just as it would for typed text.
            case SKIP_ID:
                // skipping commits with a fixed placeholder message
                messageText.setText(GitController.SKIP_DIVIDED_COMMIT_MESSAGE);
                okPressed();
                break;
            // Cancel and any other id land here, so commitMessage is not set.
            default:
                cancelPressed();
        }
    }

    private void setFileList(final List<IFile> fileList, final StringBuffer sb, final String h) {
        for (IFile f : fileList)
            sb.append("\t " + h + f.getFullPath().toString() + "\n");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(600, 350);
    }

    @Override
    protected void okPressed() {
        // The text is read before super.okPressed closes the dialog, because the Text widget is
        // disposed once the shell closes.
        commitMessage = messageText.getText();
        super.okPressed();
    }

    /**
     * Returns null if the dialog was cancelled or closed without Start or Skip.
     */
    public String getCommitMessage() {
        return commitMessage;
    }

    /**
     * Root input of the tree. Each element in its list becomes one top-level category row.
     */
    class InputListWrap {
        private List<ListWrap> list;

        public InputListWrap() {
            super();
            list = new ArrayList<SplitCommitMessageDialog.ListWrap>();
        }

        public void add(final ListWrap lw) {
            list.add(lw);
        }

        public List<ListWrap> getList() {
            return list;
        }
    }

    /**
     * One category row. It pairs the heading text with the files shown as its children.
     */
    class ListWrap {
        private List<IFile> list;
        private String title;

        public ListWrap(final String title, final List<IFile> list) {
            this.title = title;
            this.list = list;
        }

        public List<IFile> getList() {
            return list;
        }

        public String getTitle() {
            return title;
        }
    }

    static class LabelProvider extends ColumnLabelProvider {
        private String replace(final String str) {
            return str.replaceAll("\n\r", str);
        }

        private String getStr(final Object element) {
            // Category rows show their heading and file rows show their workspace full path. Any
            // other element gets an empty label.
            if (element instanceof ListWrap) {
                return ((ListWrap) element).getTitle();
            } else if (element instanceof IFile) {
                return ((IFile) element).getFullPath().toString();
            }
            return "";
        }

        @Override
        public String getText(final Object element) {
            return replace(getStr(element));
        }
    }

    static class ContentProvider implements ITreeContentProvider {

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {}

        @Override
        public void dispose() {}

        @Override
        public Object[] getElements(final Object inputElement) {
            // The viewer's input is assumed to be an InputListWrap; other input would fail the
            // cast.
            return ((InputListWrap) inputElement).getList().toArray();
        }

        @Override
        public Object[] getChildren(final Object parentElement) {
            if (parentElement instanceof ListWrap) {
                return ((ListWrap) parentElement).getList().toArray();
            }
            // Files are leaves. hasChildren returns false for them, so the viewer does not expand
            // them and this null is not used.
            return null;
        }

        @Override
        public Object getParent(final Object element) {
            // No parent links are kept, so the viewer cannot reveal an element by walking up from
            // it.
            return null;
        }

        @Override
        public boolean hasChildren(final Object element) {
            if (element instanceof ListWrap) {
                // An empty category returns false here, so it shows no expand arrow; for example,
                // an empty removed list gives a plain "Removed files" row.
                return !((ListWrap) element).getList().isEmpty();
            }
            return false;
        }

    }

}
