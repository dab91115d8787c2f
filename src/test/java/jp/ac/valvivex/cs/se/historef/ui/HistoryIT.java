/*
 * Integration tests of HistoryViewPart and the change history on a real workspace project. Before
 * each test, writeHistory builds three changes on BASE: a field rename with two chunks, an
 * inserted comment, and tab-to-space indentation. It saves them with IOUtils, creates history.xml
 * in the project from that output, and loads it into the view. Tests read the loaded history back
 * from the TierInfo singleton and cover the tree's shape, the tier-moving dialog, group-by
 * actions, the XML round trip, and CodeUndo through MetaChangeStack.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import static jp.ac.valvivex.cs.se.fl.player.Workbench.field;
import static jp.ac.valvivex.cs.se.historef.change.ChangeTierTest.change;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.page;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.read;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ac.valvivex.cs.se.fl.player.Workbench;
import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;
import jp.ac.valvivex.cs.se.historef.io.IOUtils;
import jp.ac.valvivex.cs.se.historef.metachange.ApplyChange;
import jp.ac.valvivex.cs.se.historef.metachange.CodeUndo;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeFailure;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeStack;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;
import jp.ac.valvivex.cs.se.historef.ui.dialog.ManualMoveTierDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

public class HistoryIT {

	public static final String BASE = "class A {\n\tint n;\n\tint add() { return n; }\n}\n";

	/** Replaces the first old text at or after from in the text, as a chunk of the file. */
	public static Chunk edit(StringBuilder text, String file, int from, String old, String added, long epoch) {
		// The offset is found in the running text, so each chunk is positioned after all earlier
		// edits. If old is absent, indexOf gives -1 and replace throws.
		int offset = text.indexOf(old, from);
		text.replace(offset, offset + old.length(), added);
		return new Chunk(file, offset, epoch, added, old);
	}

	/** Rename Field n to count; a comment; white space: on BASE in that file. */
	public static List<Change> changes(String file, StringBuilder text) {
		long t = System.currentTimeMillis();
		List<Change> changes = new ArrayList<Change>();
		// In BASE, "class A {\n\t" and "int " put n at 15, which matches the "replace(15, ...)"
		// label checked below. The text then grows by 4, and the use edit, searching from 30,
		// finds "n;" at 42.
		Chunk decl = edit(text, file, 0, "n;", "count;", t);
		decl.setChunkAtr("NotMethod", "A", false);
		Chunk use = edit(text, file, 30, "n;", "count;", t + 1);
		use.setChunkAtr("add", "A", false);
		changes.add(change("Rename Field", decl, use));
		// The empty old text matches at 0, so the comment is inserted at the very start.
		Chunk comment = edit(text, file, 0, "", "// A sum\n", t + 2);
		comment.setChunkAtr("NotMethod", "NotClass", true);
		changes.add(change("Typing", comment));
		// With the 9-char comment in front, the first tab is at 19. After it becomes four spaces,
		// the search from 30 finds the second tab at 34.
		changes.add(change("Typing", edit(text, file, 0, "\t", "    ", t + 3), edit(text, file, 30, "\t", "    ", t + 4)));
		return changes;
	}

	IProject project;
	IFile source;
	IFile historyFile;
	HistoryViewPart view;
	String after;

	@Before
	public void writeHistory() throws Exception {
		project = Workbench.project("hist", null);
		source = write(project.getFile("A.java"), BASE);
		StringBuilder text = new StringBuilder(BASE);
		ChangeHistory history = new ChangeHistory();
		for (Change c : changes(source.getFullPath().toString(), text)) {
			history.add(c);
		}
		after = text.toString();
		// The returned value is a path to the saved file, which is copied into the project as
		// history.xml.
		String saved = IOUtils.saveChangeHistoryAsXml(project, history);
		historyFile = project.getFile("history.xml");
		historyFile.create(new FileInputStream(saved), true, null);
		view = (HistoryViewPart) page().showView(HistoryViewPart.class.getName());
		view.load(historyFile);
	}

	private ChangeHistory history() {
		// view.load places the history in the TierInfo singleton's change tier. Tests read it from
		// there, not from the object built in writeHistory.
		return TierInfo.getInstance().getChangeTier().getChangeHistory();
	}

	private static List<String> texts(TreeItem[] items) {
		List<String> texts = new ArrayList<String>();
		for (TreeItem item : items) {
			texts.add(item.getText());
		}
		return texts;
	}

	@Test
	public void loadShowsTheHistoryByTierWithTheGroupOfEachChange() throws Exception {
		List<Change> changes = history().getChanges();
		assertEquals(3, changes.size());
		Tree tree = ((TreeViewer) field(view, "viewer")).getTree();
		assertEquals("ALL", tree.getItem(0).getText());
		// Under ALL are one node per tier in use: the rename, the comment under NONE, and the
		// indentation under WHITE_SPACE.
		assertEquals("[RENAME_FIELD, NONE, WHITE_SPACE]", texts(tree.getItem(0).getItems()).toString());
		TreeItem renameField = tree.getItem(0).getItem(0);
		assertEquals("Change 'n;' to 'count;'", renameField.getItem(0).getText());
		TreeItem change = renameField.getItem(0).getItem(0);
		assertSame(changes.get(0), change.getData());
		assertEquals(2, change.getItemCount());
		// Chunk rows read "#number: replace(offset, removed, added)". The number can vary, so a
		// pattern is matched.
		assertTrue(change.getItem(0).getText(), change.getItem(0).getText().matches("#\\d+: replace\\(15, \"n;\", \"count;\"\\)"));
		for (Change c : changes) {
			// Each loaded change belongs to the group that was current at its latest chunk epoch.
			assertSame(GroupManager.getInstance().getGroupByEpoch(c.getMaxEpoch()), c.getGroup());
		}
	}

	@Test
	public void connectMovesTheSelectedChangeUnderTheChosenTier() throws Exception {
		TreeViewer viewer = field(view, "viewer");
		Change comment = history().getChanges().get(1);
		ChangeNode whiteSpace = history().getChanges().get(2).getParentNode();
		viewer.setSelection(new StructuredSelection(comment));
		// The handler for the dialog shell selects the target change, then the root. It then
		// selects the change node with its change and fires Selection itself, because setSelection
		// on an SWT Tree does not notify listeners.
		Workbench.Answer dialog = Workbench.whenShell("", shell -> {
			Tree tree = Workbench.find(shell, Tree.class, null);
			Workbench.select(tree, whiteSpace.getChanges().get(0));
			TreeItem change = tree.getSelection()[0];
			Workbench.select(tree, tree.getItem(0).getData());
			// the change node together with its change
			tree.setSelection(new TreeItem[] { change.getParentItem(), change });
			Event e = new Event();
			e.item = change;
			tree.notifyListeners(SWT.Selection, e);
			Workbench.press(shell, "OK");
		});
		new ManualMoveTierDialog.ConnectTierAction(viewer).run();
		assertTrue(dialog.seen);
		// The comment change now sits in the white-space node. NONE, left empty, drops out of the
		// tree.
		assertSame(TierInfo.getInstance().getTier(TierType.WHITE_SPACE), comment.getTier());
		assertSame(whiteSpace, comment.getParentNode());
		assertEquals(2, whiteSpace.getChanges().size());
		assertEquals("[RENAME_FIELD, WHITE_SPACE]", texts(viewer.getTree().getItem(0).getItems()).toString());
	}

	@Test
	public void theGroupByActionsGroupTheChanges() {
		// Runs the view menu's "Group by file" action.
		for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
			if (item instanceof ActionContributionItem
					&& ((ActionContributionItem) item).getAction().getText().equals("Group by file")) {
				((ActionContributionItem) item).getAction().run();
			}
		}
		List<Change> changes = history().getChanges();
		// The rename and the indentation both touch only /hist/A.java, so they share one file
		// group.
		assertSame(changes.get(0).getGroup(), changes.get(2).getGroup());
		assertEquals("This group has \"/hist/A.java\" file", changes.get(0).getGroup().getCaption());
	}

	@Test
	public void savedHistoriesLoadBackTheSameChanges() {
		String saved = IOUtils.saveChangeHistoryAsXml(project, history());
		// The history is written outside the project's folder.
		assertFalse(saved.startsWith(project.getLocation().toOSString()));
		ChangeHistory loaded = IOUtils.loadXmlAsChangeHistory(saved, project);
		assertEquals(history().getChanges().size(), loaded.getChanges().size());
		for (int i = 0; i < loaded.getChanges().size(); i++) {
			Change expected = history().getChanges().get(i), actual = loaded.getChanges().get(i);
			assertEquals(expected.getName(), actual.getName());
			assertEquals(expected.getTier(), actual.getTier());
			assertEquals(expected.getChildren().size(), actual.getChildren().size());
			for (int j = 0; j < actual.getChildren().size(); j++) {
				Chunk e = expected.getChildren().get(j), a = actual.getChildren().get(j);
				assertEquals(e.getFile(), a.getFile());
				assertEquals(e.getOffset(), a.getOffset());
				assertEquals(e.getEpoch(), a.getEpoch());
				assertEquals(e.getAdded(), a.getAdded());
				assertEquals(e.getRemoved(), a.getRemoved());
				// Class, method and comment flag are compared in a single concatenated string.
				assertEquals(e.atr.getcls() + e.atr.getmtd() + e.atr.getcom(), a.atr.getcls() + a.atr.getmtd() + a.atr.getcom());
			}
		}
	}

	@Test
	public void codeUndoAndItsUndoRestoreTheTextExactly() throws Exception {
		MetaChangeStack stack = MetaChangeStack.getInstance();
		// Applying each loaded change to a fresh history writes it into the file, which starts as
		// BASE, and brings the file to after.
		ChangeHistory history = new ChangeHistory();
		for (Change c : history().getChanges()) {
			stack.applyMetaChange(new ApplyChange(history, c));
		}
		assertEquals(after, read(source));
		stack.applyMetaChange(new CodeUndo(history));
		// CodeUndo reverts the last change (indentation) in the file and drops it from the
		// history. Replacing every four-space run works because only the two former tabs are four
		// spaces.
		assertEquals(after.replace("    ", "\t"), read(source));
		assertEquals(2, history.getChanges().size());
		// Undoing the CodeUndo applies the indentation again and puts the change back.
		stack.undo();
		assertEquals(after, read(source));
		assertEquals(3, history.getChanges().size());
		for (int i = 0; i < 3; i++) {
			stack.applyMetaChange(new CodeUndo(history));
		}
		assertEquals(BASE, read(source));
		try {
			// With the history empty, there is nothing left to revert.
			stack.applyMetaChange(new CodeUndo(history));
			fail("undid a change of an empty history");
		} catch (MetaChangeFailure e) {
			// expected
		}
		// The rename's "count;" texts are not in BASE at its offsets, so the undo fails and the
		// file stays BASE.
		history.add(history().getChanges().get(0));
		try {
			stack.applyMetaChange(new CodeUndo(history));
			fail("undid a change that the file does not hold");
		} catch (MetaChangeFailure e) {
			// expected
		}
		assertEquals(BASE, read(source));
		// This text matches the rename's second chunk but not its first ("cou_t;"). The file being
		// left exactly as written shows no chunk is reverted when one does not match.
		String lastChunkOnly = "class A {\n\tint cou_t;\n\tint add() { return count; }\n}\n";
		write(source, lastChunkOnly);
		try {
			stack.applyMetaChange(new CodeUndo(history));
			fail("undid a change whose first chunk the file does not hold");
		} catch (MetaChangeFailure e) {
			// expected
		}
		assertEquals(lastChunkOnly, read(source));
		assertNotNull(history.getChanges().get(0));
	}
}
