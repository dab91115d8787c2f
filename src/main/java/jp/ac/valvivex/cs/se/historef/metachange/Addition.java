package jp.ac.valvivex.cs.se.historef.metachange;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;

/**
 * Adds a change to the history; the files are left as they are.
 */
public class Addition extends MetaChange {
	protected final ChangeHistory history;
	protected final Change change;

	public Addition(ChangeHistory history, Change change) {
		this.history = history;
		this.change = change;
	}

	@Override
	public void apply() throws MetaChangeFailure {
		history.add(change);
	}

	@Override
	public void undo() throws MetaChangeFailure {
		// Takes the first equal entry out of the raw list; the files are not touched.
		history.getRawChanges().remove(change);
	}
}
