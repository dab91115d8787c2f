/*
 * Tests how changes get assigned to groups. GroupInfo keeps epoch-stamped switches and gives each
 * change the group in force at its epoch. Grouping regroups a ChangeHistory by time, file, class,
 * method or comment and sets a caption on each group. The GroupManager singleton is shared, and
 * the comment step first resets every change to its epoch-based group through the manager's info.
 */
package jp.ac.valvivex.cs.se.historef.change;

import static jp.ac.valvivex.cs.se.historef.change.ChangeTierTest.change;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import jp.ac.valvivex.cs.se.historef.change.attr.Grouping;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;

import org.junit.Test;

public class GroupingTest {

	/**
	 * Builds a chunk at offset 0 that adds "x" and removes nothing. It is tagged with the method,
	 * class and comment flag that the file, class, method and comment groupings read.
	 */
	private static Chunk chunk(String file, long epoch, String cls, String mtd, boolean comment) {
		Chunk chunk = new Chunk(file, 0, epoch, "x", "");
		chunk.setChunkAtr(mtd, cls, comment);
		return chunk;
	}

	@Test
	public void groupInfoFindsTheGroupCurrentAtAnEpoch() {
		GroupInfo info = new GroupInfo();
		// A fresh GroupInfo already yields group 1, and the assertions show it is in force before
		// any switch. addGroup then appends a second group.
		Group first = info.findGroup(1);
		Group second = info.addGroup();
		info.addSwitch(1000L, second);
		// This switch names its group by id rather than by object, and hands control back to the
		// first group from 2000 on.
		info.addSwitch(2000L, 1);
		assertSame(first, info.getGroupByEpoch(999L));
		assertSame(second, info.getGroupByEpoch(1500L));
		// a switch is in force from its own epoch on
		assertSame(first, info.getGroupByEpoch(0L));
		assertSame(second, info.getGroupByEpoch(1000L));
		assertSame(first, info.getGroupByEpoch(2500L));

		Change before = change("a", chunk("/P/A.java", 500L, "A", "m", false));
		// Both chunk epochs, 1200 and 1000, lie in the span from 1000 up to 2000, so the change
		// lands in the second group.
		Change during = change("b", chunk("/P/A.java", 1200L, "A", "m", false), chunk("/P/A.java", 1000L, "A", "m", false));
		// Epoch 2000 equals the second switch exactly, so this change falls back to the first
		// group.
		Change after = change("c", chunk("/P/A.java", 2000L, "A", "m", false));
		info.allocateIntentions(Arrays.asList(before, during, after));
		assertSame(first, before.getGroup());
		assertSame(second, during.getGroup());
		assertSame(first, after.getGroup());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aSwitchToAnUnknownGroupIsRefused() {
		// Only group 1 exists in a fresh GroupInfo, so id 5 names no group.
		new GroupInfo().addSwitch(10L, 5);
	}

	@Test
	public void groupingSortsTheChangesAndSetsCaptions() {
		ChangeHistory history = new ChangeHistory();
		Change a1 = change("a1", chunk("/P/A.java", 1000L, "A", "run", false));
		Change a2 = change("a2", chunk("/P/A.java", 2000L, "A", "stop", true));
		// With these epochs, a1 and a2 are 1000 ms apart, b1 and mixed are 1000 ms apart, and a2
		// to b1 is 58000 ms. The time assertions below split the changes at that gap.
		Change b1 = change("b1", chunk("/P/B.java", 60000L, "B", "run", true));
		// This change touches two files, classes and methods. The file, class and method groupings
		// therefore put it in their "Not in ..." group.
		Change mixed = change("ab", chunk("/P/A.java", 61000L, "A", "run", false), chunk("/P/B.java", 61000L, "B", "walk", false));
		for (Change c : new Change[] { a1, a2, b1, mixed }) {
			history.add(c);
		}
		GroupManager manager = GroupManager.getInstance();
		Grouping grouping = new Grouping(history);

		grouping.GroupingBy("time");
		assertSame(a1.getGroup(), a2.getGroup());
		assertSame(b1.getGroup(), mixed.getGroup());
		assertNotSame(a1.getGroup(), b1.getGroup());
		assertEquals(true, a1.getGroup().getCaption().contains("  ~  "));

		grouping.GroupingBy("file");
		assertSame(a1.getGroup(), a2.getGroup());
		assertEquals("This group has \"/P/A.java\" file", a1.getGroup().getCaption());
		assertEquals("This group has \"/P/B.java\" file", b1.getGroup().getCaption());
		assertEquals("Not in FileGroup", mixed.getGroup().getCaption());

		grouping.GroupingBy("class");
		assertSame(a1.getGroup(), a2.getGroup());
		assertEquals("This group has \"A\" class", a1.getGroup().getCaption());
		assertEquals("This group has \"B\" class", b1.getGroup().getCaption());
		assertEquals("Not in ClassGroup", mixed.getGroup().getCaption());

		grouping.GroupingBy("method");
		// Grouping by method splits a1 ("run") from a2 ("stop") within class A. It also keeps B's
		// "run" separate, with the class named in parentheses in the caption.
		assertNotSame(a1.getGroup(), a2.getGroup());
		assertEquals("This group has \"run\" method (A)", a1.getGroup().getCaption());
		assertEquals("This group has \"stop\" method (A)", a2.getGroup().getCaption());
		assertEquals("This group has \"run\" method (B)", b1.getGroup().getCaption());
		assertEquals("Not in MethodGroup", mixed.getGroup().getCaption());

		// Reassigns every change its epoch-based group before grouping by comment. Only a2 and b1
		// carry the comment flag, so they share the "Comments" group and a1 does not.
		manager.getInfo().allocateIntentions(history.getChanges());
		grouping.GroupingBy("comment");
		assertEquals("Comments", a2.getGroup().getCaption());
		assertSame(a2.getGroup(), b1.getGroup());
		assertNotSame(a2.getGroup(), a1.getGroup());
	}
}
