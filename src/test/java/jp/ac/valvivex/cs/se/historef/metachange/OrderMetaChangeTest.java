/*
 * Tests chunk commutation and OrderMetaChange. OrderMetaChange sorts a history's changes by the
 * order number of their tiers and shifts chunk offsets so the replayed text stays the same. Its
 * undo restores both order and offsets. When chunks overlap, apply throws MetaChangeFailure and
 * leaves history and offsets untouched. play replays chunks over a string and checks each chunk
 * against the text it removes.
 */
package jp.ac.valvivex.cs.se.historef.metachange;

import static jp.ac.valvivex.cs.se.historef.change.ChangeTierTest.change;
import static jp.ac.valvivex.cs.se.historef.change.ChangeTierTest.chunk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.metachange.refactor.OrderMetaChange;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;

import org.junit.Test;

public class OrderMetaChangeTest {

	/** Applies the chunks in order to a text. */
	private static String play(String text, Chunk... chunks) {
		StringBuilder sb = new StringBuilder(text);
		for (Chunk c : chunks) {
			// Each chunk's removed text must sit at its offset in the current text. A commute that
			// leaves an offset wrong fails here instead of silently producing other text.
			assertEquals(c.getRemoved(), sb.substring(c.getOffset(), c.getOffset() + c.getRemovedLength()));
			sb.replace(c.getOffset(), c.getOffset() + c.getRemovedLength(), c.getAdded());
		}
		return sb.toString();
	}

	@Test
	public void commutingChunksKeepsTheResult() {
		String text = "int a; int b;";
		// The chunk arguments are file, offset, added and removed. Applying first turns "int a;
		// int b;" into "int alpha; int b;", where b sits at 15. After the commute, later must
		// apply at 11 in the original text (15 minus the 4 extra chars) for play to pass.
		Chunk first = chunk("/P/A.java", 4, "alpha", "a");
		Chunk later = chunk("/P/A.java", 15, "beta", "b");
		String result = play(text, first, later);
		assertTrue(first.isCommutable(later));
		first.commute(later);
		assertEquals(result, play(text, later, first));

		// The 5-char insert at 0 shifts "a" to 9. Once commuted, after applies at 4 first, and
		// insert stays at 0 because it lies before it.
		Chunk insert = chunk("/P/A.java", 0, "// x\n", "");
		Chunk after = chunk("/P/A.java", 9, "A", "a");
		result = play(text, insert, after);
		insert.commute(after);
		assertEquals(result, play(text, after, insert));

		Chunk overwritten = chunk("/P/A.java", 4, "alpha", "a");
		// The "L" chunk at 5 edits inside the "alpha" that overwritten inserts at 4 to 9. It
		// cannot be moved before overwritten.
		assertFalse(overwritten.isCommutable(chunk("/P/A.java", 5, "L", "l")));
	}

	/**
	 * Gives the change a USER_DEFINED tier whose order number is the key that OrderMetaChange
	 * sorts on.
	 */
	private static Change ordered(String name, int order, Chunk... chunks) {
		Change change = change(name, chunks);
		Tier tier = new Tier(TierType.USER_DEFINED);
		tier.setOrderNumber(order);
		change.setTier(tier);
		return change;
	}

	@Test
	public void orderingSwapsNeighboursByTierOrderAndUndoRestores() throws MetaChangeFailure {
		String text = "int a; int b;";
		Chunk a = chunk("/P/A.java", 4, "alpha", "a");
		Chunk other = chunk("/P/B.java", 0, "class B {}", "");
		Chunk b = chunk("/P/A.java", 15, "beta", "b");
		String result = play(text, a, b);
		ChangeHistory history = new ChangeHistory();
		// Orders are b=1, a=2 and other=3, so apply must yield b, a, other. The B.java chunk needs
		// no offset change.
		Change ca = ordered("a", 2, a), cOther = ordered("other", 3, other), cb = ordered("b", 1, b);
		history.getRawChanges().addAll(Arrays.asList(ca, cOther, cb));

		OrderMetaChange order = new OrderMetaChange(history);
		order.apply();
		assertEquals(Arrays.asList(cb, ca, cOther), history.getChanges());
		// Replaying b then a only passes if b now sits at 11 and a stays at 4.
		assertEquals(result, play(text, b, a));
		assertEquals(0, other.getOffset());

		order.undo();
		assertEquals(Arrays.asList(ca, cOther, cb), history.getChanges());
		assertEquals(4, a.getOffset());
		assertEquals(15, b.getOffset());
	}

	@Test
	public void overlappingChangesFailAndLeaveTheHistory() {
		// inside replaces the "p" at 6 of "int alpha", within the text that a adds. c inserts at
		// 0. The orders ask for inside, then c, then a, which would move inside before the chunk
		// it edits.
		Chunk a = chunk("/P/A.java", 4, "alpha", "a");
		Chunk inside = chunk("/P/A.java", 6, "P", "p");
		Chunk c = chunk("/P/A.java", 0, "x", "");
		ChangeHistory history = new ChangeHistory();
		Change cc = ordered("c", 2, c), ca = ordered("a", 3, a), ci = ordered("inside", 1, inside);
		history.getRawChanges().addAll(Arrays.asList(cc, ca, ci));
		try {
			new OrderMetaChange(history).apply();
			fail("overlapping changes were reordered");
		} catch (MetaChangeFailure e) {
			// expected
		}
		// After the failure, both the order and every offset are as they were before apply.
		assertEquals(Arrays.asList(cc, ca, ci), history.getChanges());
		assertEquals(0, c.getOffset());
		assertEquals(4, a.getOffset());
		assertEquals(6, inside.getOffset());
	}
}
