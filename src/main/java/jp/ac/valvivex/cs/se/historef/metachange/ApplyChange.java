/*
 * Applies each chunk of a change to its file in order, then adds the change to the history; undo
 * takes the chunks out in reverse order and then removes the change.
 */
package jp.ac.valvivex.cs.se.historef.metachange;

import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;

/**
 * Applies a change to the files and adds it to the history.
 */
public class ApplyChange extends Addition {

	public ApplyChange(ChangeHistory history, Change change) {
		super(history, change);
	}

	@Override
	public void apply() throws MetaChangeFailure {
		for (Chunk chunk : change.getChildren()) {
			redo(chunk);
		}
		super.apply();
	}

	@Override
	public void undo() throws MetaChangeFailure {
		List<Chunk> chunks = change.getChildren();
		// Reverse order, so each chunk is taken out while the text around it is as it was just
		// after that chunk was put in.
		for (int i = chunks.size() - 1; i >= 0; i--) {
			undo(chunks.get(i));
		}
		super.undo();
	}
}
