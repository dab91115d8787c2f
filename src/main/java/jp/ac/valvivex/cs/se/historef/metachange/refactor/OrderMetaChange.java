/*
 * Reorders a history's changes so that their tiers' order numbers rise. It bubble-sorts the raw
 * change list and, at every swap of two neighbouring changes, commutes their chunks that touch the
 * same file. apply first snapshots the list and every chunk's offset, and undo puts both back.
 * apply calls undo itself when a swap fails, so a failed apply leaves the order and offsets as
 * they were.
 */
package jp.ac.valvivex.cs.se.historef.metachange.refactor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChange;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeFailure;

/**
 * Orders the history's changes by their tier's order number, swapping
 * neighbouring changes; the files are left as they are.
 */
public class OrderMetaChange extends MetaChange {
	private final ChangeHistory history;
	/**
	 * The order of the changes as apply found it.
	 */
	private final List<Change> original = new ArrayList<Change>();
	/**
	 * Each chunk's offset before apply, used by undo to put offsets back.
	 */
	private final Map<Chunk, Integer> offsets = new HashMap<Chunk, Integer>();

	public OrderMetaChange(ChangeHistory history) {
		this.history = history;
	}

	public Comparator<Change> getComparator() {
		return new Comparator<Change>() {
			@Override
			public int compare(Change c1, Change c2) {
				return Integer.compare(c1.getTier().getOrderNumber(), c2.getTier().getOrderNumber());
			}
		};
	}

	@Override
	public void apply() throws MetaChangeFailure {
		List<Change> changes = history.getRawChanges();
		original.clear();
		original.addAll(changes);
		offsets.clear();
		for (Change change : changes) {
			for (Chunk chunk : change.getChildren()) {
				offsets.put(chunk, chunk.getOffset());
			}
		}
		Comparator<Change> comparator = getComparator();
		try {
			// a stable bubble sort: only neighbours are swapped
			for (int end = changes.size() - 1; end > 0; end--) {
				for (int i = 0; i < end; i++) {
					if (comparator.compare(changes.get(i), changes.get(i + 1)) > 0) {
						// The chunks are commuted before the list is changed, so a failure here
						// leaves both changes in their old places for undo.
						swap(changes.get(i), changes.get(i + 1));
						// Moves the change at i+1 to position i: [A, B] becomes [B, A].
						changes.add(i, changes.remove(i + 1));
					}
				}
			}
		} catch (MetaChangeFailure e) {
			undo();
			throw e;
		}
	}

	/**
	 * Moves the later change before the earlier one, commuting the chunks of
	 * the same file.
	 */
	private static void swap(Change earlier, Change later) throws MetaChangeFailure {
		// sequence starts as the earlier chunks followed by the later ones, and each later chunk
		// is moved left, one neighbour at a time, past all earlier chunks; with earlier [a, b] and
		// later [c], c passes b and then a, giving [c, a, b].
		List<Chunk> sequence = new ArrayList<Chunk>(earlier.getChildren());
		sequence.addAll(later.getChildren());
		for (int i = 0; i < later.getChildren().size(); i++) {
			for (int j = earlier.getChildren().size() + i - 1; j >= i; j--) {
				Chunk first = sequence.get(j);
				Chunk second = sequence.get(j + 1);
				// Chunks in different files pass each other untouched; only same-file pairs must
				// commute, and a single pair that cannot commute stops the whole sort.
				if (first.getFile().equals(second.getFile())) {
					if (!first.isCommutable(second)) {
						throw new MetaChangeFailure(String.format("%s and %s do not commute", first, second));
					}
					first.commute(second);
				}
				sequence.set(j, second);
				sequence.set(j + 1, first);
			}
		}
	}

	@Override
	public void undo() throws MetaChangeFailure {
		history.getRawChanges().clear();
		history.getRawChanges().addAll(original);
		// Offsets are put back for every chunk seen at apply, including chunks of changes that
		// were never swapped.
		for (Map.Entry<Chunk, Integer> entry : offsets.entrySet()) {
			entry.getKey().setOffset(entry.getValue());
		}
	}
}
