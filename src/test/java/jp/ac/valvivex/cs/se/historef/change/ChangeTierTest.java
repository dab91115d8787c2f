/*
 * Checks how Changes added to a ChangeHistory are given Tiers from their names and chunks, and how
 * ChangeTier.parse groups them into a tree of ChangeNodes under an ALL root. change() and chunk()
 * build the fixtures; node(), collect() and list() walk the tree and build the expected lists.
 */
package jp.ac.valvivex.cs.se.historef.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;

import org.junit.Test;

public class ChangeTierTest {

	/** A change made by the edit of that name. */
	public static Change change(String name, Chunk... chunks) {
		Change change = new Change();
		change.setName(name);
		for (Chunk chunk : chunks) {
			change.add(chunk);
		}
		return change;
	}

	public static Chunk chunk(String file, int offset, String added, String removed) {
		// Every test chunk passes 0L as the third constructor argument.
		return new Chunk(file, offset, 0L, added, removed);
	}

	@Test
	public void changesEnterTheTierOfTheirAttribute() {
		ChangeHistory history = new ChangeHistory();
		Change field1 = change("Rename Field", chunk("/P/A.java", 10, "count", "n"));
		// field2 has a Japanese name and another file, yet is expected to share field1's tier
		// object, as both change n to count; field3's change is count to total, so it gets another
		// tier.
		Change field2 = change("フィールド名の変更", chunk("/P/B.java", 3, "count", "n"));
		Change field3 = change("rename field", chunk("/P/A.java", 10, "total", "count"));
		Change method = change("Rename Method", chunk("/P/A.java", 40, "sum", "add"));
		// space only adds and removes whitespace and is expected to get the WHITE_SPACE tier;
		// typing adds code and gets NONE, whose commit message is empty.
		Change space = change("Typing", chunk("/P/A.java", 1, " ", ""), chunk("/P/A.java", 5, "", "\t"));
		Change typing = change("Typing", chunk("/P/A.java", 1, "int x;", ""));
		for (Change c : new Change[] { field1, field2, field3, method, space, typing }) {
			history.add(c);
		}

		assertSame(field1.getTier(), field2.getTier());
		assertNotEquals(field1.getTier(), field3.getTier());
		// The tier's text and its commit message both quote the removed text, then the added text.
		assertEquals("Change 'n' to 'count'", field1.getTier().toString());
		assertEquals("Change 'n' to 'count'", field1.getTier().toCommitMessage());
		assertSame(TierInfo.getInstance().getTier(TierType.RENAME_FIELD), field1.getTier().getParentTier());
		assertSame(TierInfo.getInstance().getTier(TierType.RENAME_METHOD), method.getTier().getParentTier());
		assertSame(TierInfo.getInstance().getTier(TierType.WHITE_SPACE), space.getTier());
		assertSame(TierInfo.getInstance().getTier(TierType.NONE), typing.getTier());
		assertEquals("", typing.getTier().toCommitMessage());

		// parse builds the tree from the history's changes, in the order they were added.
		ChangeTier changeTier = new ChangeTier(history);
		changeTier.parse();
		ChangeNode top = changeTier.getTopChangeNode();
		assertEquals(TierType.ALL.toString(), top.toString());
		ChangeNode renameField = node(top, TierInfo.getInstance().getTier(TierType.RENAME_FIELD));
		// One child per distinct rename tier: n to count, and count to total.
		assertEquals(2, renameField.getChangeNodes().size());
		assertEquals(list(field1, field2), node(renameField, field1.getTier()).getChanges());
		assertEquals(list(field3), node(renameField, field3.getTier()).getChanges());
		ChangeNode renameMethod = node(top, TierInfo.getInstance().getTier(TierType.RENAME_METHOD));
		assertEquals(list(method), node(renameMethod, method.getTier()).getChanges());
		assertEquals(list(space), node(top, space.getTier()).getChanges());
		assertEquals(list(typing), node(top, typing.getTier()).getChanges());
		// The top holds four nodes: rename field, rename method, white space and none.
		assertEquals(4, top.getChangeNodes().size());
		// A change's parent node is its tier's leaf node, whose parent is the RENAME_FIELD node.
		assertSame(renameField, field1.getParentNode().getParent());
	}

	@Test
	public void generateStructureHoldsEveryTierTypeButTheSkippedFour() {
		ChangeNode top = TierInfo.getInstance().getTierStructure();
		Set<TierType> types = EnumSet.noneOf(TierType.class);
		collect(top, types);
		assertEquals(EnumSet.of(TierType.ALL, TierType.WHITE_SPACE, TierType.RENAME_FIELD,
				TierType.RENAME_FIELD_CHILD, TierType.RENAME_METHOD, TierType.RENAME_METHOD_CHILD), types);
		// a new tree at each call: the split-set dialog removes nodes from it
		TierInfo.getInstance().remove(top.getChangeNodes().get(0), top);
		// After a child is removed from the returned tree, a new call still has one more child, so
		// each call builds a new tree.
		assertEquals(top.getChangeNodes().size() + 1, TierInfo.getInstance().getTierStructure().getChangeNodes().size());
	}

	private static void collect(ChangeNode node, Set<TierType> types) {
		// valueOf throws if a tier's type is not the name of a TierType constant.
		types.add(TierType.valueOf(node.getTier().getType()));
		for (ChangeNode child : node.getChangeNodes()) {
			collect(child, types);
		}
	}

	private static ChangeNode node(ChangeNode parent, Tier tier) {
		for (ChangeNode child : parent.getChangeNodes()) {
			if (child.getTier().equals(tier)) {
				return child;
			}
		}
		// An AssertionError naming the tier and parent makes a missing node fail the test with a
		// readable message.
		throw new AssertionError("no node of " + tier + " under " + parent);
	}

	private static List<Change> list(Change... changes) {
		List<Change> list = new ArrayList<Change>();
		for (Change c : changes) {
			list.add(c);
		}
		return list;
	}
}
