/*
 * Marks a change whose chunks only add or remove whitespace, under the WHITE_SPACE tier with an
 * empty commit message. equals(Change) runs the whitespace test, and getInstance registers a fresh
 * attribute without reading the change.
 */
package jp.ac.valvivex.cs.se.historef.tiering.attribute;

import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;

public class WhiteSpaceAttribute extends Attribute implements AbstractAttribute {

	@Override
	public String toString() {
		return "White space only";
	}

	@Override
	public Tier.TierType getType() {
		return Tier.TierType.WHITE_SPACE;
	}

	@Override
	public boolean equals(Object obj) {
		return false;
	}

	public static boolean equals(Change change) {
		return analyze(change);
	}

	private static boolean analyze(Change change) {
		// A change that converts to a single chunk is rejected outright. Only changes made of
		// child chunks are examined.
		if (change.asChunk() != null)
			return false;

		List<Chunk> chunks = change.getRawChildren();
		for (Chunk chunk : chunks) {
			String added = chunk.getAdded();
			String removed = chunk.getRemoved();
			// Both sides of a chunk must be blank after trimming. One chunk with visible text
			// fails the whole change, while a change with no chunks passes.
			if (added.trim().equals("") && removed.trim().equals("")) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	public static WhiteSpaceAttribute getInstance(Change change) {
		return (WhiteSpaceAttribute) regist(new WhiteSpaceAttribute());
	}

	@Override
	public String toCommitMessage() {
		return "";
	}

}
