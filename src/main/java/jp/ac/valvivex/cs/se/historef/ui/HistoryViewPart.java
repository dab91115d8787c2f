/*
 * Shows the change history held by TierInfo in a tree and offers the actions on it: loading a
 * saved history, moving tiers, splitting the history into commits, committing, grouping changes
 * and editing a project's Git settings. Loading installs a new ChangeTier in TierInfo and makes it
 * the viewer's input. The split and group actions work on that shared ChangeTier's history and
 * refresh the tree afterwards. The view also listens to GitController, asking the user for each
 * commit message and reporting failed pushes.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.change.attr.Grouping;
import jp.ac.valvivex.cs.se.historef.git.GitController;
import jp.ac.valvivex.cs.se.historef.git.Seek;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;
import jp.ac.valvivex.cs.se.historef.io.IOUtils;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeFailure;
import jp.ac.valvivex.cs.se.historef.metachange.refactor.OrderMetaChange;
import jp.ac.valvivex.cs.se.historef.tiering.Preference;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;
import jp.ac.valvivex.cs.se.historef.ui.dialog.CreateSplitSetDialog;
import jp.ac.valvivex.cs.se.historef.ui.dialog.InitGitAndCommitDialog;
import jp.ac.valvivex.cs.se.historef.ui.dialog.InitGitSettingsDialog;
import jp.ac.valvivex.cs.se.historef.ui.dialog.ManualMoveTierDialog;
import jp.ac.valvivex.cs.se.historef.ui.dialog.SelectFileDialog;
import jp.ac.valvivex.cs.se.historef.ui.dialog.SplitCommitMessageDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The change history as a tree by tier: ALL, then tiers, then changes, then
 * their chunks.
 */
public class HistoryViewPart extends ViewPart implements GitController.OnGetDiffListener {

	private static final Logger log = LoggerFactory.getLogger(HistoryViewPart.class);

	private TreeViewer viewer;

	/** The last split-set chosen, offered again by the split action. */
	private ChangeNode splitSet;

	@Override
	public void createPartControl(Composite parent) {
		// MULTI lets several nodes be selected at once.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		// The input is the shared ChangeTier, which is empty until a history is loaded; load
		// replaces it.
		viewer.setInput(TierInfo.getInstance().getChangeTier());

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Action("Load") {
			@Override
			public void run() {
				SelectFileDialog dialog = new SelectFileDialog(getSite().getShell(),
						ResourcesPlugin.getWorkspace().getRoot());
				dialog.setSuffix(".xml");
				// Only the first chosen file is loaded; OK with no selection does nothing.
				if (dialog.open() == Window.OK && dialog.getResult() != null) {
					load(dialog.getResult()[0]);
				}
			}
		});
		tbm.add(new ManualMoveTierDialog.ConnectTierAction(viewer));
		tbm.add(new Action("Split") {
			@Override
			public void run() {
				// The previous split-set is passed in so the dialog can start from it.
				CreateSplitSetDialog dialog = new CreateSplitSetDialog(getSite().getShell(), splitSet);
				if (dialog.open() == Window.OK) {
					// It is kept even if the split fails, so the next Split starts from it.
					splitSet = dialog.getTopChangeNodeForSplit();
					split(splitSet);
				}
			}
		});
		tbm.add(new Action("Commit") {
			@Override
			public void run() {
				new InitGitAndCommitDialog(getSite().getShell()).open();
			}
		});

		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		// One menu item per grouping key; base is final, so each action keeps its own key.
		for (final String base : new String[] { "time", "file", "class", "method", "comment" }) {
			menu.add(new Action("Group by " + base) {
				@Override
				public void run() {
					// Groups the current shared history by this key, then refresh redraws the tree
					// from it.
					new Grouping(getHistory()).GroupingBy(base);
					viewer.refresh();
				}
			});
		}
		menu.add(new Action("Git settings") {
			@Override
			public void run() {
				InitGitSettingsDialog dialog = new InitGitSettingsDialog(getSite().getShell());
				if (dialog.open() == Window.OK) {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(dialog.getProjectName());
					try {
						// Stores the settings first and then has GitController read them back, so
						// it uses what was just saved; a failure in either step is logged and
						// shown.
						new Preference(dialog.getGitPath(), dialog.getSshPath()).store(project);
						GitController.getInstance().loadPreference(project);
					} catch (Exception e) {
						log.error("Error occured.", e);
						MessageDialog.openError(getSite().getShell(), "Historef", "Git settings:\n" + e);
					}
				}
			}
		});

		// Registering this view routes commit-message requests and push errors from GitController
		// to onGetDiff and onErrorPush.
		GitController.getInstance().setOnGetDiffListener(this);
	}

	private ChangeHistory getHistory() {
		// Reads from whichever ChangeTier TierInfo holds at the time, so it follows each load.
		return TierInfo.getInstance().getChangeTier().getChangeHistory();
	}

	/**
	 * Loads a change history and shows it by tier; each change gets the group
	 * that was current at its epoch.
	 */
	public void load(IFile file) {
		ChangeHistory history = IOUtils.loadXmlAsChangeHistory(file.getLocation().toOSString(), file.getProject());
		// loadXmlAsChangeHistory returns null on any failure, and the current tree is then kept.
		if (history == null) {
			MessageDialog.openError(getSite().getShell(), "Historef", "Cannot load " + file.getFullPath());
			return;
		}
		ChangeTier changeTier = new ChangeTier(history);
		// From here on, every TierInfo user works on the loaded history.
		TierInfo.getInstance().setChangeTier(changeTier);
		GroupManager.getInstance().getInfo().allocateIntentions(history.getChanges());
		changeTier.parse();
		viewer.setInput(changeTier);
		// expandAll opens the whole tree, down to the chunks.
		viewer.expandAll();
		// Git settings are read last; a project without them is only noted in the log, and the
		// loaded history stays shown.
		try {
			GitController.getInstance().loadPreference(file.getProject());
		} catch (Preference.PreferenceNotFoundException e) {
			log.info("{} has no Git settings.", file.getProject());
		} catch (IOException e) {
			log.error("Error occured.", e);
			MessageDialog.openError(getSite().getShell(), "Historef", "Git settings:\n" + e);
		}
	}

	/**
	 * Splits the history into one commit per split of the split-set.
	 *
	 * @return whether the commits were made
	 */
	public boolean split(ChangeNode splitSet) {
		ChangeTier changeTier = TierInfo.getInstance().getChangeTier();
		// The tree is prepared for reordering by the chosen split-set before the history is read
		// from it.
		changeTier.readyReorder(splitSet);
		ChangeHistory history = changeTier.getChangeHistory();
		boolean done = false;
		try {
			// Seek runs the ordering meta-change on the history; done stays false when either
			// exception is caught.
			done = new Seek().execute(history, new OrderMetaChange(history));
		} catch (Seek.SeekException e) {
			log.error("Error occured.", e);
			MessageDialog.openError(getSite().getShell(), "Historef", "The history could not be split.");
		} catch (MetaChangeFailure e) {
			log.error("Error occured.", e);
			MessageDialog.openError(getSite().getShell(), "Historef", "The history could not be split:\n" + e);
		}
		// Parsed and refreshed whether or not the split succeeded, so the tree matches the history
		// as it ends up.
		changeTier.parse();
		viewer.refresh();
		return done;
	}

	@Override
	public String onGetDiff(String message, String caption, List<IFile> missingFiles, List<IFile> modifiedFiles,
			List<IFile> addedFiles, List<IFile> removedFiles, List<IFile> indexFiles) {
		SplitCommitMessageDialog dialog = new SplitCommitMessageDialog(getSite().getShell(), missingFiles,
				modifiedFiles, addedFiles, removedFiles, indexFiles);
		dialog.setTitle(caption);
		dialog.setReadyMessage(message);
		// Null when the user cancels; otherwise the message that was typed.
		return dialog.open() == Window.OK ? dialog.getCommitMessage() : null;
	}

	@Override
	public void onErrorPush() {
		MessageDialog.openError(getSite().getShell(), "Historef", "Push failed.");
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * The tier tree of ManualMoveTierDialog, with the chunks under each change.
	 */
	static class ContentProvider extends ManualMoveTierDialog.ContentProvider {
		@Override
		public Object[] getChildren(Object parent) {
			// A change's children are its chunks, taken from its read-only chunk list; all other
			// nodes use the tier tree of ManualMoveTierDialog.
			if (parent instanceof Change) {
				return ((Change) parent).getChildren().toArray();
			}
			return super.getChildren(parent);
		}

		@Override
		public boolean hasChildren(Object parent) {
			if (parent instanceof Change) {
				return !((Change) parent).getChildren().isEmpty();
			}
			return super.hasChildren(parent);
		}

		@Override
		public Object getParent(Object child) {
			if (child instanceof Chunk) {
				// Uses the parent set by Change.add, so a chunk shown here points back to its
				// change.
				return ((Chunk) child).getParent();
			}
			return super.getParent(child);
		}
	}

	static class LabelProvider extends ManualMoveTierDialog.LabelProvider {
		public LabelProvider() {
			super(new ArrayList<Change>(), new ArrayList<ChangeNode>());
		}

		@Override
		public String getText(Object obj) {
			// Chunks are labelled by their toString; everything else is labelled as in the
			// dialog's provider.
			return obj instanceof Chunk ? obj.toString() : super.getText(obj);
		}
	}
}
