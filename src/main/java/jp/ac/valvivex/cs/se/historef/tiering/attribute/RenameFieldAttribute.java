/*
 * Captures a rename-field change as the old and new names taken from its first replacement chunk.
 * The static equals(Change) recognises such a change by either of two type labels, and
 * createInstance reads the names from the change's chunks. getInstance passes the result to
 * regist. The attribute reports the RENAME_FIELD_CHILD tier and uses its "Change 'old' to 'new'"
 * text as the commit message.
 */
package jp.ac.valvivex.cs.se.historef.tiering.attribute;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;

public class RenameFieldAttribute extends Attribute implements AbstractAttribute {

	private String beforeName;
	private String afterName;

	/**
	 * Leaves both names null; only the private constructor fills them.
	 */
	protected RenameFieldAttribute() {
	}

	private RenameFieldAttribute(String before, String after) {
		beforeName = before.toString();
		afterName = after.toString();
	}

	@Override
	public Tier.TierType getType() {
		return Tier.TierType.RENAME_FIELD_CHILD;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RenameFieldAttribute))
			return false;

		if (beforeName.equals(((RenameFieldAttribute) other).beforeName)
				&& afterName.equals(((RenameFieldAttribute) other).afterName))
			return true;

		return false;
	}

	/**
	 * A static test on a Change, distinct from equals(Object), which compares two attributes.
	 */
	public static boolean equals(Change change) {
		return Attribute.equalsType(change, "rename field", "フィールド名の変更");
	}

	@Override
	public String toString() {
		return String.format("Change '%1$s' to '%2$s'", beforeName, afterName);
	}

	@Override
	public String toCommitMessage() {
		return toString();
	}

	public static RenameFieldAttribute createInstance(Change change) {
		// Only the first REPLACE chunk is used, with its removed text as the old name and its
		// added text as the new one; a change with no REPLACE chunk yields null.
		for (Chunk chunk : change.getRawChildren()) {
			if (chunk.getType().toString().equals(Chunk.Type.REPLACE.toString())) {
				return new RenameFieldAttribute(chunk.getRemoved(), chunk.getAdded());
			}
		}
		return null;
	}

	public static RenameFieldAttribute getInstance(Change change) {
		return (RenameFieldAttribute) regist(createInstance(change));
	}
}
