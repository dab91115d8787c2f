/*
 * UI integration tests of groups in a running workbench: the group view's checkbox table, the
 * "Mode" trim label and its clicks, the switch command and its key bindings, and saving groups to
 * XML. Every test works on the GroupManager singleton, whose groups and switches carry over
 * between tests. Tests therefore add groups until they have enough and switch to a known group
 * before asserting, instead of assuming a count.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import static jp.ac.valvivex.cs.se.fl.player.Workbench.field;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.valvivex.cs.se.fl.player.Activator;
import jp.ac.valvivex.cs.se.fl.player.Workbench;
import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.group.GroupListener;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;
import jp.ac.valvivex.cs.se.historef.group.Groups;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GroupIT {

	/**
	 * The singleton the views and commands also use, so state from earlier tests is still there.
	 */
	private final GroupManager manager = GroupManager.getInstance();

	private int current() {
		return manager.getCurrentGroup().getId();
	}

	@Test
	public void theGroupViewListsAddsSwitchesAndEditsCaptions() throws Exception {
		GroupViewPart view = (GroupViewPart) page().showView(GroupViewPart.class.getName());
		CheckboxTableViewer viewer = field(view, "viewer");
		int size = manager.size();
		// The table shows one row per group.
		assertEquals(size, viewer.getTable().getItemCount());

		((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0]).getAction().run();
		// The first toolbar action added a group with id size + 1. That group became current and
		// is the checked row.
		assertEquals(size + 1, viewer.getTable().getItemCount());
		assertEquals(size + 1, current());
		assertTrue(viewer.getChecked(manager.getCurrentGroup()));

		Group first = manager.getGroups().get(0);
		viewer.setChecked(first, true);
		// setChecked alone does not notify the view, so the check event is passed by hand to
		// switch groups. The view then unchecks the formerly current group at index size.
		view.checkStateChanged(new CheckStateChangedEvent(viewer, first, true));
		assertSame(first, manager.getCurrentGroup());
		assertFalse(viewer.getChecked(manager.getGroups().get(size)));

		// The caption goes to column 1, and column 0 takes the colour of group id 1. An empty
		// caption is shown as "(no caption)".
		view.new CaptionEditingSupport().setValue(first, "Fix the parser");
		assertEquals("Fix the parser", viewer.getTable().getItem(0).getText(1));
		assertEquals(Groups.getColor(1), viewer.getTable().getItem(0).getBackground(0));
		view.new CaptionEditingSupport().setValue(first, "");
		assertEquals("(no caption)", viewer.getTable().getItem(0).getText(1));
	}

	/**
	 * Depth-first search from the shell for the first Label whose text starts with "Mode ", which
	 * is the group trim control. Returns null if none is found.
	 */
	private static Label trimLabel(Control control) {
		if (control instanceof Label && ((Label) control).getText().startsWith("Mode ")) {
			return (Label) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Label found = trimLabel(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A click, or with count 2 the second click of a double click; then waits out the double-click time. */
	private static void click(Label label, int button, int count) {
		Event e = new Event();
		e.button = button;
		e.count = count;
		// For a double click, MouseDoubleClick is sent before MouseUp with count 2 on the same
		// event.
		if (count == 2) {
			label.notifyListeners(SWT.MouseDoubleClick, e);
		}
		label.notifyListeners(SWT.MouseUp, e);
		// Spinning the event loop past the double-click time plus 100 ms lets the label's
		// listeners finish handling the click before the caller asserts.
		long end = System.currentTimeMillis() + label.getDisplay().getDoubleClickTime() + 100;
		while (System.currentTimeMillis() < end) {
			Workbench.spin();
		}
	}

	private static void click(Label label, int button) {
		click(label, button, 1);
	}

	@Test
	public void theTrimShowsTheGroupAndItsClicksSwitch() {
		Label label = trimLabel(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		assertNotNull("no trim control in the window", label);
		// At least two groups are needed for next, previous and last to differ.
		while (manager.size() < 2) {
			manager.addGroup();
		}
		manager.switchGroupById(1);
		manager.setCaption("Refactor");
		// The label reads "Mode id/size: caption" and takes the current group's colour.
		assertEquals("Mode 1/" + manager.size() + ": Refactor", label.getText());
		assertEquals(Groups.getColor(1), label.getBackground());
		// Button 1 goes to the next group (1 to 2), button 3 to the previous one (back to 1), and
		// button 2 to the last one (id size).
		click(label, 1);
		assertEquals("Mode 2/" + manager.size() + ": (no caption)", label.getText());
		click(label, 3);
		assertEquals(1, current());
		click(label, 2);
		assertEquals(manager.size(), current());
		assertTrue(label.getText().startsWith("Mode " + manager.size() + "/" + manager.size()));

		manager.switchGroupById(1);
		Workbench.Answer dialog = Workbench.answer("Caption", "Write the tests", "OK");
		// A bare MouseUp followed at once by a count-2 click forms a double click. It opens the
		// "Caption" dialog, answered with "Write the tests". Current staying at 1 shows the two
		// single clicks switched nothing.
		Event first = new Event();
		first.button = 1;
		first.count = 1;
		label.notifyListeners(SWT.MouseUp, first);
		click(label, 1, 2);
		assertTrue(dialog.seen);
		assertEquals(1, current());
		assertEquals("Write the tests", manager.getCurrentGroup().getCaption());
		assertTrue(label.getText().endsWith(": Write the tests"));
	}

	@Test
	public void theSwitchCommandsAndTheirKeys() throws Exception {
		Command command = PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("jp.ac.valvivex.cs.se.historef.tann.cmds.switch");
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		while (manager.size() < 2) {
			manager.addGroup();
		}
		manager.switchGroupById(1);
		// Starting from group 1: next gives 2, previous gives 1, add creates group size + 1 and
		// makes it current, and groupId 1 returns to 1. expected is computed before the loop, so
		// size is the count before add.
		String[][] runs = { { "mode", "next" }, { "mode", "previous" }, { "mode", "add" }, { "groupId", "1" } };
		int[] expected = { 2, 1, manager.size() + 1, 1 };
		for (int i = 0; i < runs.length; i++) {
			ParameterizedCommand pc = ParameterizedCommand.generateCommand(command, Collections.singletonMap(
					"jp.ac.valvivex.cs.se.historef.tann.cmds." + runs[i][0], runs[i][1]));
			// Each parameterisation must have exactly one active key binding. The assertion
			// message is the parameter value.
			assertEquals(runs[i][1], 1, bindings.getActiveBindingsFor(pc).length);
			handlers.executeCommand(pc, null);
			assertEquals(runs[i][1], expected[i], current());
		}
	}

	@Test
	public void nextAndPreviousWrapAndNoOpSwitchesChangeNothing() throws InterruptedException {
		while (manager.size() < 3) {
			manager.addGroup();
		}
		int size = manager.size();
		// From the last group, next wraps to 1 and previous wraps back to the last.
		manager.switchGroupById(size);
		manager.switchToNext();
		assertEquals(1, current());
		manager.switchToPrevious();
		assertEquals(size, current());

		final int[] changes = { 0 };
		GroupListener listener = new GroupListener() {
			public void groupAdded(Group group) {
			}

			public void groupChanged(Group newGroup, Group oldGroup) {
				changes[0]++;
			}

			public void captionChanged(Group group) {
			}
		};
		manager.addListener(listener);
		int switches = manager.getInfo().getSwitches().size();
		// Switching to the current group or to the unknown id size + 5 fires no groupChanged and
		// records no switch.
		manager.switchGroupById(size);
		manager.switchGroupById(size + 5);
		assertEquals(0, changes[0]);
		assertEquals(switches, manager.getInfo().getSwitches().size());
		// The 5 ms pause puts before - 1 after the earlier switch to the last group, so
		// getGroupByEpoch(before - 1) still returns that group rather than group 2.
		Thread.sleep(5);
		long before = System.currentTimeMillis();
		manager.switchGroupById(2);
		manager.removeListener(listener);
		assertEquals(1, changes[0]);
		assertEquals(switches + 1, manager.getInfo().getSwitches().size());
		// Groups are listed by id, so index 1 is group 2, current from the new switch on.
		assertSame(manager.getGroups().get(1), manager.getGroupByEpoch(System.currentTimeMillis() + 1));
		assertSame(manager.getGroups().get(size - 1), manager.getGroupByEpoch(before - 1));
	}

	@Test
	public void saveWritesGroupsCaptionsAndSwitches() throws Exception {
		// The ampersand and angle brackets check that the caption survives escaping in the XML and
		// parsing back.
		manager.setCaption(manager.getGroups().get(0), "Saved & <sound>");
		manager.save();
		File file = Activator.getDefault().getStateLocation().append("group.xml").toFile();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList groups = root.getElementsByTagName("group");
		assertEquals(manager.size(), groups.getLength());
		assertEquals("1", ((Element) groups.item(0)).getAttribute("id"));
		assertEquals("Saved & <sound>", ((Element) groups.item(0)).getAttribute("caption"));
		NodeList switches = root.getElementsByTagName("switch");
		assertEquals(manager.getInfo().getSwitches().size(), switches.getLength());
		// The first switch is at epoch 0 and names group 1.
		assertEquals("0", ((Element) switches.item(0)).getAttribute("epoch"));
		assertEquals("1", ((Element) switches.item(0)).getAttribute("group"));
	}
}
