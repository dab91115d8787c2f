/*
 * Collects a .git folder, a workspace project name, an .ssh folder and a commit message, then
 * commits, or commits and pushes, through the GitController singleton. createDialogArea builds the
 * fields and pre-fills them from GitController's known paths. buttonPressed copies the field texts
 * into a CommitThread, queues it on the display with asyncExec, and closes the dialog. The
 * runnable passes the project and SSH path to GitController before committing, and it pushes only
 * after a commit returns true.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import java.io.File;

import jp.ac.valvivex.cs.se.historef.git.GitController;
import jp.ac.valvivex.cs.se.historef.git.Seek;

import org.eclipse.core.resources.IProject;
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

public class InitGitAndCommitDialog extends Dialog {
	
	private String targetProjectPath;
	/**
	 * Custom button ids handled in buttonPressed; CANCEL_ID has no case there, so pressing it only
	 * closes the dialog.
	 */
	private static final int COMMIT_ONLY_ID = 777;
	private static final int PUSH_AND_COMMIT_ID = 666;
	private static final int CANCEL_ID = 555;
	
	private Text projectText;
	private Combo gitCombo;
	private Text sshText;
	private Text messageText;
	

	public InitGitAndCommitDialog(Shell parentShell) {
		super(parentShell);	
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {
		
        getShell().setText("Select dialog");

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);
		
		// A single layout object is shared by all three groups, giving each one three columns:
		// label, field and button.
		GridLayout panelLayout = new GridLayout();
		panelLayout.numColumns = 3;
		panelLayout.makeColumnsEqualWidth = false;

		// Select .git
		Group selectGroup = new Group(parent, SWT.NONE);
		selectGroup.setText("Select");
		selectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectGroup.setLayout(panelLayout);

		Label gitLabel = new Label(selectGroup, SWT.NONE);
		gitLabel.setText(".git folder");

		gitCombo = new Combo(selectGroup, SWT.DROP_DOWN | SWT.BORDER);
		gitCombo.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		gitCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button openGitButton = new Button(selectGroup, SWT.NONE);
		openGitButton.setText("Add");
		openGitButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Accepts only a directory path that ends in .git; any other path shows an error
				// box and leaves the combo unchanged. A cancelled chooser returns null and changes
				// nothing.
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell(), SWT.OPEN);
				dialog.setText("Select");
				String path = dialog.open();
				System.out.println(path);

				if (path != null) {
					if (!path.endsWith(".git")) {
						MessageDialog.openError(getShell(), "Error", "Don't end with \".git\"!");
					} else {
						gitCombo.setText(path);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Select project
		Group customGroup = new Group(parent, SWT.NONE);
		customGroup.setText("Custom");
		customGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		customGroup.setLayout(panelLayout);

		Label base = new Label(customGroup, SWT.NONE);
		base.setText("project");

		projectText = new Text(customGroup, SWT.SINGLE | SWT.BORDER);
		projectText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		projectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button openProjectButton = new Button(customGroup, SWT.NONE);
		openProjectButton.setText("Select");
		openProjectButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Only the first chosen project's name is stored; prepareCommit later finds the
				// project again by that exact name.
				SelectProjectDialog dialog = new SelectProjectDialog(parent.getShell(),
						ResourcesPlugin.getWorkspace().getRoot());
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

		// Select .ssh
		Label sshLabel = new Label(customGroup, SWT.NONE);
		sshLabel.setText(".ssh folder");

		sshText = new Text(customGroup, SWT.SINGLE | SWT.BORDER);
		sshText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		sshText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button openSSHButton = new Button(customGroup, SWT.NONE);
		openSSHButton.setText("Select");
		openSSHButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell(), SWT.OPEN);
				dialog.setText("Select");
				String path = dialog.open();
				System.out.println(path);

				// Unlike the .git chooser, a path that does not end in .ssh is ignored without any
				// message.
				if (path != null && path.endsWith(".ssh")) {
					sshText.setText(path);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Commit message
		Group messageGroup = new Group(parent, SWT.NONE);
		messageGroup.setText("Commit message");
		messageGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		messageGroup.setLayout(panelLayout);

		messageText = new Text(messageGroup, SWT.SINGLE | SWT.BORDER);
		messageText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Lists every known git path and inserts the one GitController currently uses at index 0,
		// so that path appears first in the drop-down.
		for (String gitPath : GitController.getInstance().getGitPathList()) {
			
			if(!GitController.getInstance().getGitPath().equals(gitPath)) {
			
			gitCombo.add(gitPath);
			}else {
				gitCombo.add(gitPath, 0);
			}
		}

		// Pre-fills the SSH field with GitController's current SSH path.
		sshText.setText(GitController.getInstance().getSSHPath());

		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons appear in this order, and their ids choose the behaviour in buttonPressed.
		createButton(parent, PUSH_AND_COMMIT_ID, "Push and commit", true);
		createButton(parent, COMMIT_ONLY_ID, "Commit only", true);
		
		createButton(parent, CANCEL_ID, "Cancel", true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Field texts are read here, before close() disposes the widgets, and the commit itself
		// runs later through asyncExec. The first CommitThread argument is true only for
		// commit-only.
		Display display = getShell().getDisplay();
		switch (buttonId) {			
		case PUSH_AND_COMMIT_ID:
			display.asyncExec(new CommitThread(false, projectText.getText(), gitCombo.getText(), sshText.getText(),
				messageText.getText()));
			break;
		case COMMIT_ONLY_ID:
			display.asyncExec(new CommitThread(true, projectText.getText(), gitCombo.getText(), sshText.getText(),
					messageText.getText()));
			break;		
		}
		close();
	}
	
	public String getTargetProjectPath() {
		return targetProjectPath;
	}	

	/**
	 * Runs on the display thread through asyncExec rather than on its own thread, so the
	 * MessageDialog calls in its handlers happen on the UI thread.
	 */
	class CommitThread implements Runnable {
		private boolean isCommitOnly;
		private String projectName;
		private String gitPath;
		private String sshPath;		
		private String message;

		public CommitThread(boolean isCommitOnly, String projectName, String gitPath, String sshPath,
				String message) {
			this.isCommitOnly = isCommitOnly;
			this.projectName = projectName;
			this.gitPath = gitPath;
			this.sshPath = sshPath;
			this.message = message;
		}

		@Override
		public void run() {
			try {
				if (isCommitOnly) {
					onCommitOnlyPressed();
				} else {
					onCommitAndPushPressed();
				}
			} catch (Seek.SeekException e) {
				e.printStackTrace();
			}

		}

		/**
		 * A commit that returns false produces no message at all, and a CommitException opens an
		 * error dialog that shows its cause.
		 */
		private void onCommitOnlyPressed() throws Seek.SeekException{
			prepareCommit(projectName, sshPath);
			try {
				if (GitController.getInstance().commit(new File(gitPath), message)) {
					System.out.println("Commit only success.");

				}
			} catch (GitController.CommitException e) {
				e.printStackTrace();
				MessageDialog.openError(getParentShell(), "Error", "Commit failed:\n" + e.getCause());
			}
		}

		private void onCommitAndPushPressed() throws Seek.SeekException{
			prepareCommit(projectName, sshPath);
			try {
				// A push is attempted only when the commit returns true, and the push shares the
				// same CommitException handler as the commit.
				if (GitController.getInstance().commit(new File(gitPath), message)) {
					System.out.println("Commit success.");
					GitController.getInstance().push();
					System.out.println("Push success.");
				}
			} catch (GitController.CommitException e) {
				e.printStackTrace();
				MessageDialog.openError(getParentShell(), "Error", "Commit and push failed:\n" + e.getCause());
			}
		}
		
		/**
		 * Finds the workspace project whose name matches exactly and hands it to GitController; if
		 * no project matches, the controller's project stays unchanged. The SSH path is set
		 * whenever it is non-null.
		 */
		private void prepareCommit(String projectName, String sshPath) {
			if (projectName != null) {
				IProject target = null;
				for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					System.out.println(p.getName());
					if (p.getName().equals(projectName)) {
						target = p;
						break;
					}
				}
				if (target != null) {
					GitController.getInstance().setProject(target);
				}
			}
			if (sshPath != null) {
				GitController.getInstance().setSSHPath(sshPath);
			}
		}
	}
}
