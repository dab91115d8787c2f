/*
 * Eclipse view that lists a problem's methods in a four-column table (row number, relevance, name,
 * reason), with relevance and reason editable in place. Load reads a problem from XML, resolves
 * each method name in the problem's Java project and sets the problem as the viewer input. Save
 * writes it back to the opened path, or asks for one. Every real edit or addition also writes a
 * timestamped backup copy beside the opened file. The problem and opened path are state shared by
 * all actions and editors; double-clicking a row opens the method's source.
 */
package jp.ac.valvivex.cs.se.fl.player;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.themes.ITheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class PlayerViewPart extends ViewPart implements IDoubleClickListener {

    private static Logger log = LoggerFactory.getLogger(PlayerViewPart.class);

    private TableViewer viewer;
    private Label label;

    /**
     * Starts as an empty problem so that additions and sorting work before any load; a successful
     * load replaces it.
     */
    private Problem problem = new Problem();
    /**
     * Path of the last loaded or saved file. While it is null, backup writes nothing and Save
     * prompts for a path.
     */
    private String opened;

    public PlayerViewPart() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    public void createPartControl(Composite parent) {
        // The wrapping title label is pinned to the top across the full width, and the table fills
        // the rest with 1-pixel margins.
        parent.setLayout(new FormLayout());

        label = new Label(parent, SWT.WRAP);
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 1);
        fd.left = new FormAttachment(0, 1);
        fd.right = new FormAttachment(100, -1);
        label.setLayoutData(fd);

        viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        fd = new FormData();
        // Attached to the label's bottom with a 2-pixel gap, so a title that wraps onto several
        // lines pushes the table down.
        fd.top = new FormAttachment(label, 2);
        fd.left = new FormAttachment(0, 1);
        fd.right = new FormAttachment(100, -1);
        fd.bottom = new FormAttachment(100, -1);
        viewer.getTable().setLayoutData(fd);

        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // The index (row number)
        TableViewerColumn tc;
        tc = new TableViewerColumn(viewer, SWT.RIGHT);
        tc.setLabelProvider(new IndexLabelProvider());
        TableColumn col = tc.getColumn();
        col.setText("ID");
        col.setWidth(50);
        col.setResizable(true);
        col.setMoveable(false);
        new ViewerSorter(viewer, tc) {
            @Override
            protected int doCompare(Viewer viewer, Object e1, Object e2) {
                // Orders rows by their position in the problem's list, the same order the ID
                // column shows. indexOf is linear, so each comparison scans the list.
                return problem.getMethods().indexOf(e1) - problem.getMethods().indexOf(e2);
            }
        };

        // Relevance cell (relevance label and the Relevance flag)
        tc = new TableViewerColumn(viewer, SWT.LEFT);
        tc.setLabelProvider(new RelevanceLabelProvider());
        tc.setEditingSupport(new RelevanceEditingSupport());
        col = tc.getColumn();
        col.setText("Relevance");
        col.setWidth(80);
        col.setResizable(true);
        col.setMoveable(false);
        new ViewerSorter(viewer, tc) {
            @Override
            protected int doCompare(Viewer viewer, Object e1, Object e2) {
                // Numeric codes order DEFAULT (0) before RELEVANT (1) before IRRELEVANT (2).
                return ((Method) e1).getRelevance() - ((Method) e2).getRelevance();
            }
        };

        // Method name cell (icons and full qualified method names)
        tc = new TableViewerColumn(viewer, SWT.LEFT);
        tc.getViewer().addDoubleClickListener(this);
        // The delegating provider lets NameLabelProvider supply styled text, so the Java label's
        // qualifier styling shows in the cell.
        tc.setLabelProvider(new DelegatingStyledCellLabelProvider(new NameLabelProvider()));
        col = tc.getColumn();
        col.setText("Name");
        col.setWidth(400);
        col.setResizable(true);
        col.setMoveable(false);
        new ViewerSorter(viewer, tc) {
            @Override
            protected int doCompare(Viewer viewer, Object e1, Object e2) {
                // Case-sensitive lexicographic order of the stored names, not of the displayed
                // labels.
                return ((Method) e1).getQualifiedName().compareTo(((Method) e2).getQualifiedName());
            }
        };

        // The reason
        tc = new TableViewerColumn(viewer, SWT.LEFT);
        tc.setLabelProvider(new ReasonLabelProvider());
        tc.setEditingSupport(new ReasonEditingSupport());
        col = tc.getColumn();
        col.setText("Reason");
        col.setWidth(400);
        col.setResizable(true);
        col.setMoveable(false);
        new ViewerSorter(viewer, tc) {
            @Override
            protected int doCompare(Viewer viewer, Object e1, Object e2) {
                // A missing reason sorts like an empty one
                String r1 = ((Method) e1).getReason();
                String r2 = ((Method) e2).getReason();
                return (r1 == null ? "" : r1).compareTo(r2 == null ? "" : r2);
            }
        };

        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        tbm.add(new LoadAction());
        tbm.add(new SaveAction());

        // Input is set only in load and addMethod, so the table stays empty until one of them
        // runs.
        viewer.setContentProvider(new ContentProvider());
        viewer.addDoubleClickListener(this);
    }

    /**
     * Label provider for the ID cell (1-based row number)
     */
    class IndexLabelProvider extends ColumnLabelProvider {
        public String getText(Object element) {
            // indexOf compares with equals, which Method does not override, so this is the row's
            // list position plus one; the third entry shows "3".
            return String.valueOf(problem.getMethods().indexOf(element) + 1);
        }
    }

    /**
     * Content provider
     */
    public static class ContentProvider implements IStructuredContentProvider {
        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Nothing to do
        }

        @Override
        public void dispose() {
            // Nothing to do
        }

        @Override
        public Object[] getElements(Object input) {
            // Expects the input to be a Problem and returns its methods as an array snapshot.
            return ((Problem) input).getMethods().toArray();
        }
    }

    /**
     * Label provider for the Name cell (icons, full qualified method names)
     */
    static class NameLabelProvider extends ColumnLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
        private final JavaElementLabelProvider provider;

        public NameLabelProvider() {
            provider = new JavaElementLabelProvider();
            // Labels show the declaring type's qualified name and the parameter types.
            provider.turnOn(JavaElementLabelProvider.SHOW_QUALIFIED);
            provider.turnOn(JavaElementLabelProvider.SHOW_PARAMETERS);
        }

        private IMethod getElement(Object element) {
            return ((Method) element).getJavaMethod();
        }

        @Override
        public Image getImage(Object element) {
            return provider.getImage(getElement(element));
        }

        @Override
        public String getText(Object element) {
            // An entry whose IMethod was never resolved falls back to its stored qualified name.
            if (getElement(element) != null) {
                return provider.getText(getElement(element));
            } else {
                return ((Method) element).getQualifiedName();
            }
        }

        @Override
        public StyledString getStyledText(Object element) {
            // Same fallback as getText, as plain unstyled text.
            if (getElement(element) == null) {
                return new StyledString(((Method) element).getQualifiedName());
            }
            return provider.getStyledText(getElement(element));
        }
    }

    /**
     * Label provider for the Reason cell
     */
    static class ReasonLabelProvider extends ColumnLabelProvider {
        public String getText(Object element) {
            return ((Method) element).getReason();
        }
    }

    /**
     * Label provider for the Relevance cell
     */
    static class RelevanceLabelProvider extends ColumnLabelProvider {
        /**
         * Each index equals a relevance code (0 "-", 1 "Relevant", 2 "Irrelevant"). The combo
         * editor uses this same array, so a selected index can be stored directly as the
         * relevance.
         */
        public static final String[] CAPTIONS = { "-", "Relevant", "Irrelevant" };

        @Override
        public Font getFont(Object element) {
            ITheme currentTheme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
            FontRegistry fontRegistry = currentTheme.getFontRegistry();
            // Relevance captions are drawn in the bold variant of the current theme's default
            // font.
            return fontRegistry.getBold(JFaceResources.DEFAULT_FONT);
        }

        public String getText(Object element) {
            // Indexes CAPTIONS with the code, so the code must lie within 0 to 2.
            return CAPTIONS[((Method) element).getRelevance()];
        }

        public Image getImage(Object element) {
            return null;
        }
    }

    /**
     * Combo box cell editor for the Relevance cell
     */
    static class RelevanceCellEditor extends ComboBoxCellEditor {
        public RelevanceCellEditor(Composite parent) {
            super(parent, RelevanceLabelProvider.CAPTIONS, SWT.READ_ONLY);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ComboBoxCellEditor#getLayoutData()
         */
        @Override
        public LayoutData getLayoutData() {
            LayoutData layoutData = super.getLayoutData();
            // A computed minimum width above 60 is raised to 80; for example 70 becomes 80, while
            // 50 stays 50.
            if ((layoutData.minimumWidth > 60)) {
                layoutData.minimumWidth = 80;
            }
            return layoutData;
        }
    }

    /**
     * Editing support for Relevance cell
     */
    class RelevanceEditingSupport extends EditingSupport {
        public RelevanceEditingSupport() {
            super(viewer);
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // A fresh combo editor, parented to the table, is built for each edit.
            return new RelevanceCellEditor(viewer.getTable());
        }

        @Override
        protected Object getValue(Object element) {
            // ComboBoxCellEditor works with the selected index as an Integer, and here that index
            // is the relevance code itself.
            return ((Method) element).getRelevance();
        }

        @Override
        protected void setValue(Object element, Object value) {
            Method m = (Method) element;
            Integer result = (Integer) value;
            if (result != null) {
                // The Integer unboxes, so this compares the codes numerically. Choosing the
                // current value logs only and skips the backup.
                if (result == m.getRelevance()) {
                    log.info("{}: relevance edited, but not changed.", m);
                } else {
                    m.setRelevance(result);
                    log.info("{}: relevance changed.", m);
                    // Each real change writes a snapshot before the row is repainted.
                    backup();
                    viewer.refresh(element);
                }
            }
        }
    }

    /**
     * Editing support for Reason column
     */
    class ReasonEditingSupport extends EditingSupport {
        public ReasonEditingSupport() {
            super(viewer);
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new TextCellEditor(viewer.getTable());
        }

        @Override
        protected Object getValue(Object element) {
            // A null reason is given to the text editor as an empty string.
            String value = ((Method) element).getReason();
            if (value == null) {
                return "";
            } else {
                return value;
            }
        }

        @Override
        protected void setValue(Object element, Object value) {
            Method m = (Method) element;
            String result = (String) value;
            if (result != null) {
                // An emptied reason is stored as null; for example, clearing a reason that was
                // already null counts as no change and writes no backup.
                if (result.isEmpty()) {
                    result = null;
                }
            }
            // && binds tighter than ||, so the value counts as unchanged when both are null or
            // when both strings are equal.
            if (result == null && m.getReason() == null || result != null && result.equals(m.getReason())) {
                log.info("{}: reason edited, but not changed.", m);
            } else {
                m.setReason(result);
                log.info("{}: reason changed. '{}'", m, result);
                backup();
                viewer.refresh(element);
            }
        }
    }

    /**
     * Action to load problems
     */
    class LoadAction extends Action {
        public LoadAction() {
            setText("Load");
            setToolTipText("Load a problem");
            setEnabled(true);
            Image img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
            setImageDescriptor(ImageDescriptor.createFromImage(img));
        }

        public void loadJavaMethod(Problem problem) {
            // Method names are resolved in the problem's own project; if that project is not
            // found, every entry keeps a null handle.
            IJavaProject project = Util.getJavaProject(problem.getProject());
            if (project == null) {
                log.error("Project is null.");
                return;
            }
            for (Method m : problem.getMethods()) {
                IMethod javaMethod = Util.findMethod(project, m.getQualifiedName());
                // Unresolved entries stay in the list, showing their plain name and ignoring
                // double-clicks.
                if (javaMethod == null) {
                    log.error("{}: Associated IMethod not found.", m);
                } else {
                    m.cacheJavaMethod(javaMethod);
                }
            }
        }

        @Override
        public void run() {
            FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
            dialog.setFilterExtensions(new String[] { "*.xml" });
            // open returns null when the dialog is cancelled, and load then does nothing.
            load(dialog.open());
        }

        public void load(String file) {
            if (file != null) {
                log.info("File selected: {}", file);
                try {
                    // The field is assigned only if loading succeeds. On either failure the method
                    // returns early, so the previous problem and opened path stay in place.
                    problem = Problem.load(new File(file));
                } catch (IOException e) {
                    MessageDialog.openError(getSite().getShell(), "FL Player", String.format("Loading %s:\n%s", file, e));
                    e.printStackTrace();
                    return;
                } catch (TaskFormatException e) {
                    MessageDialog.openError(getSite().getShell(), "FL Player", String.format("Loading %s:\n%s", file, e));
                    e.printStackTrace();
                    return;
                }
                // Recording the path first means later edits back up beside the newly loaded file.
                opened = file;
                loadJavaMethod(problem);
                label.setText(problem.getTitle());
                label.setToolTipText(problem.getLongDescription());
                viewer.setInput(problem);
                // Sizes the ID and Name columns to their new content.
                viewer.getTable().getColumn(0).pack();
                viewer.getTable().getColumn(2).pack();

                // Reset the sorter so that rows appear in the initial order.
                viewer.getTable().setSortColumn(null);
                viewer.getTable().setSortDirection(SWT.NONE);
                viewer.setComparator(null);
            }
        }
    }

    /**
     * Action to save problems
     */
    class SaveAction extends Action {
        public SaveAction() {
            setText("Save");
            setToolTipText("Save the problem");
            setEnabled(true);
            Image img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT);
            setImageDescriptor(ImageDescriptor.createFromImage(img));
        }

        @Override
        public void run() {
            try {
                // With a known path, Save overwrites that file without asking.
                if (opened != null) {
                    Problem.save(problem, new File(opened));
                } else {
                    FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
                    dialog.setFilterExtensions(new String[] { "*.xml" });
                    String file = dialog.open();
                    if (file != null) {
                        // The chosen path becomes the opened file, so later saves and backups
                        // target it; a cancelled dialog saves nothing.
                        opened = file;
                        Problem.save(problem, new File(opened));
                    }
                }
            } catch (IOException e) {
                MessageDialog.openError(getSite().getShell(), "FL Player", String.format("Saving %s:\n%s", opened, e));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        IStructuredSelection sel = (IStructuredSelection) event.getSelection();
        // The table allows single selection only, so the first element is the sole one; an empty
        // selection gives null.
        Method m = (Method) sel.getFirstElement();
        if (m == null) {
            return;
        }
        // Entries whose IMethod was never resolved cannot be opened and are only logged.
        if (m.getJavaMethod() != null) {
            try {
                JavaUI.openInEditor(m.getJavaMethod());
                log.info("{} opened.", m);
            } catch (PartInitException e) {
                log.error("Error occured.", e);
            } catch (JavaModelException e) {
                log.error("Error occured.", e);
            }
        } else {
            log.error("IMethod is null: {}", m);
        }
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Entries are matched by fully qualified name. An existing entry only becomes RELEVANT,
     * keeping its reason and initial flag. Otherwise a non-initial RELEVANT entry is appended at
     * the end, so its ID is the new list size.
     */
    public void addMethod(IMethod javaMethod) {
        String fqn = Util.getFullQualifiedName(javaMethod);
        for (Method m : problem.getMethods()) {
            if (m.getQualifiedName().equals(fqn)) {
                m.setRelevance(Method.RELEVANT);
                log.info("Made {} relevant via addition.", m);
                backup();
                // Only that row changes, so refreshing it is enough.
                viewer.refresh(m);
                return;
            }
        }
        Method created = new Method();
        created.setQualifiedName(fqn);
        created.cacheJavaMethod(javaMethod);
        created.setInitial(false);
        created.setRelevance(Method.RELEVANT);
        problem.getMethods().add(created);
        log.info("{} added.", created);
        backup();
        // The row count grew, so the whole input is reset to rebuild the table.
        viewer.setInput(problem);
    }

    public static PlayerViewPart findView() {
        IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        try {
            // showView opens or activates the view by its class name, creating it if needed; a
            // PartInitException gives null.
            IViewPart view = page.showView(PlayerViewPart.class.getName());
            if (view == null) {
                return null;
            } else {
                return (PlayerViewPart) view;
            }
        } catch (PartInitException e) {
            log.error("Error occured.", e);
            return null;
        }
    }

    /**
     * Writes the whole current problem to the opened path plus "." and a millisecond timestamp in
     * the pattern yyyy-MM-dd-HH-mm-ss-SSS, leaving the opened file itself untouched. Each change
     * makes a separate file. Nothing is written before a file is loaded or saved, and write
     * failures are only logged.
     */
    public void backup() {
        if (opened != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
            String suffix = format.format(new Date());
            String file = opened + "." + suffix;
            try {
                Problem.save(problem, new File(file));
                log.debug("Backup file {} stored.", file);
            } catch (IOException e) {
                log.error("Error occured.", e);
            }
        }
    }
}
