/*
 * Collects three settings for Git history work: a workspace project name, a folder path ending in
 * ".git" and a folder path ending in ".ssh". createDialogArea builds a "Select" group with a combo
 * of known Git paths and a "Custom" group with project and SSH fields. Each field is paired with a
 * button that opens a picker and writes the choice back into the field. The combo and the SSH
 * field are seeded from the GitController singleton. okPressed copies the three widget texts into
 * fields, and the getters return those copies after open() returns; if the dialog was cancelled
 * they stay null.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import jp.ac.valvivex.cs.se.historef.git.GitController;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class InitGitSettingsDialog extends Dialog {


	private String targetProjectPath;

	private final static int START_ID = 444;
	private final static int CANCEL_ID = 555;

	private Text projectText;
	private Combo gitCombo;
	private Text sshText;

	private String projectName;
	private String gitPath;
	private String sshPath;

	// コンストラクタ
	public InitGitSettingsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		// The shell title is the class's simple name, so it reads "InitGitSettingsDialog".
		getShell().setText(InitGitSettingsDialog.class.getSimpleName());
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);

		// Each row holds a label, a field that fills the spare width, and a button, which is why
		// the grid has three columns.
		GridLayout panelLayout = new GridLayout();
		panelLayout.numColumns = 3;
		panelLayout.makeColumnsEqualWidth = false;

		Group selectGroup = new Group(parent, SWT.NONE);
		selectGroup.setText("Select");
		selectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectGroup.setLayout(panelLayout);

		Label gitLabel = new Label(selectGroup, SWT.NONE);
		gitLabel.setText(".git folder");
		gitCombo = new Combo(selectGroup, SWT.BORDER | SWT.DROP_DOWN);
		gitCombo.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		gitCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button openGitButton = new Button(selectGroup, SWT.NONE);
		openGitButton.setText("Add");
		openGitButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// DirectoryDialog.open returns null on cancel, which leaves the combo untouched. A
				// chosen folder not ending in ".git" shows an error instead. Only the combo's text
				// is set, so the path is not added to its drop-down list.
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell(), SWT.OPEN);
				dialog.setText("Select");
				String path = dialog.open();
				System.out.println(path);
				if(path != null) {
					if(!path.endsWith(".git")) {
						MessageDialog.open(MessageDialog.ERROR, getShell(), "Error", "Selected path must end with \".git\"!", SWT.OPEN);
					} else {
						gitCombo.setText(path);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});


		Group customGroup = new Group(parent, SWT.NONE);
		customGroup.setText("Custom");
		customGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		customGroup.setLayout(panelLayout);

		Label projectLabel = new Label(customGroup, SWT.NONE);
		projectLabel.setText("project");
		// テキスト
		projectText = new Text(customGroup, SWT.BORDER | SWT.SINGLE);
		projectText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		projectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// ボタン
		Button openProjectButton = new Button(customGroup, SWT.NONE);
		openProjectButton.setText("Select");
		// ボタンにリスナを登録
		openProjectButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first project of the result is used. The nested dialog maps a selected
				// file or folder to its project, so picking any workspace element yields a project
				// name.
				SelectProjectDialog dialog = new SelectProjectDialog(parent.getShell(),ResourcesPlugin.getWorkspace().getRoot());
				dialog.open();
				if (dialog.getResult() != null) {
					IProject[] results = dialog.getResult();
					projectText.setText(results[0].getName());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		Label sshLabel = new Label(customGroup, SWT.NONE);
		sshLabel.setText(".ssh folder");
		sshText = new Text(customGroup, SWT.BORDER | SWT.SINGLE);
		sshText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		sshText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button openSSHButton = new Button(customGroup, SWT.NONE);
		openSSHButton.setText("Select");
		openSSHButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same rule as the Git picker, with ".ssh" as the required ending.
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell(), SWT.OPEN);
				dialog.setText("Select");
				String path = dialog.open();
				System.out.println(path);
				if(path != null) {
					if(!path.endsWith(".ssh")) {
						MessageDialog.open(MessageDialog.ERROR, getShell(), "Error", "Selected path must end with \".ssh\"!", SWT.OPEN);
					} else {
						sshText.setText(path);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});


		// The current git path is listed first
		for(String gitPath : GitController.getInstance().getGitPathList()) {
			// Each known path is appended in order except the current one, which is inserted at
			// index 0. For example, list [a, b, c] with current b gives [a], then [b, a], then [b,
			// a, c]. Adding items does not set the combo's text, so it starts empty until the user
			// picks or types a path.
			if(!GitController.getInstance().getGitPath().equals(gitPath)) {
				gitCombo.add(gitPath);
			} else {
				gitCombo.add(gitPath, 0);
			}
		}
		// The SSH field is pre-filled with the controller's current path, so pressing OK without
		// edits returns that path.
		sshText.setText(GitController.getInstance().getSSHPath());

		return parent;
	}






	@Override
	protected void okPressed() {
		// The values must be read here, before super.okPressed closes the dialog and disposes its
		// widgets. Typed text is stored as entered; only the pickers enforce the ".git" and ".ssh"
		// endings.
		projectName = projectText.getText();
		gitPath = gitCombo.getText();
		sshPath = sshText.getText();
		super.okPressed();
	}




	public String getTargetProjectPath() {
		return targetProjectPath;
	}

	public String getProjectName() {
		return projectName;
	}


	public String getGitPath() {
		return gitPath;
	}

	public String getSshPath() {
		return sshPath;
	}


	/**
	 * Picker used by the project button. It shows the whole workspace tree and reduces the first
	 * selected element to its project.
	 */
	static class SelectProjectDialog extends ElementTreeSelectionDialog
	{

		public SelectProjectDialog(Shell parent, IWorkspaceRoot root)
		{
			super(parent, new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());

			setInput(root);
		}

		@Override
		public final void setInput(Object input)
		{
			super.setInput(input);
		}

		@Override
		public IProject[] getResult()
		{
			Object[] result = super.getResult();

			if (result == null)
			{
				return null;
			}

			IProject project;

			// A file or folder resolves to its containing project; any other element is cast
			// directly to IProject.
			if (result[0] instanceof IFile)
			{
				project = ((IFile) result[0]).getProject();
			}
			else if (result[0] instanceof IFolder)
			{
				project = ((IFolder) result[0]).getProject();
			}
			else
			{
				project = (IProject) result[0];
			}

			IProject[] results = { project };

			return results;
		}
	}
}
