package jp.ac.valvivex.cs.se.historef.metachange;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The meta-changes applied so far, the last on top.
 */
public class MetaChangeStack {
	private static final MetaChangeStack instance = new MetaChangeStack();

	private final Deque<MetaChange> stack = new ArrayDeque<MetaChange>();

	public static MetaChangeStack getInstance() {
		return instance;
	}

	public void applyMetaChange(MetaChange mc) throws MetaChangeFailure {
		mc.apply();
		// Pushed only after apply succeeds, so a failed meta-change is never undone.
		stack.push(mc);
	}

	/**
	 * Reverses the last meta-change applied.
	 */
	public void undo() throws MetaChangeFailure {
		if (!stack.isEmpty()) {
			// Peeked before popping: when undo throws, the meta-change stays on top. An empty
			// stack is ignored.
			stack.peek().undo();
			stack.pop();
		}
	}
}
