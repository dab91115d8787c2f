package jp.ac.valvivex.cs.se.historef.metachange;

import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;

/**
 * Takes the history's last change out of the files and out of the history;
 * undoing it puts the change back.
 */
public class CodeUndo extends MetaChange {
	private final ChangeHistory history;
	/**
	 * Set by apply; undo must only follow a successful apply.
	 */
	private Change change;

	public CodeUndo(ChangeHistory history) {
		this.history = history;
	}

	@Override
	public void apply() throws MetaChangeFailure {
		List<Change> changes = history.getRawChanges();
		if (changes.isEmpty()) {
			throw new MetaChangeFailure("The history is empty.");
		}
		change = changes.get(changes.size() - 1);
		List<Chunk> chunks = change.getChildren();
		// Chunks come out last first, as each offset assumes the earlier chunks are still in.
		for (int i = chunks.size() - 1; i >= 0; i--) {
			try {
				undo(chunks.get(i));
			} catch (MetaChangeFailure e) {
				// put back the chunks already taken out, so that the files keep the change
				for (int j = i + 1; j < chunks.size(); j++) {
					redo(chunks.get(j));
				}
				throw e;
			}
		}
		// The change leaves the history only after every chunk is out, so the history and the
		// files agree on both outcomes.
		changes.remove(changes.size() - 1);
	}

	@Override
	public void undo() throws MetaChangeFailure {
		// Forward order, the reverse of apply.
		for (Chunk chunk : change.getChildren()) {
			redo(chunk);
		}
		history.getRawChanges().add(change);
	}
}
