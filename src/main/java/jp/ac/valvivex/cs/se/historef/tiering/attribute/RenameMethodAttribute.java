/*
 * Captures a rename-method change as the names before and after, read from the first replacement
 * chunk of the change. equals(Change) matches the change's type against two labels, createInstance
 * builds the attribute, and getInstance hands it to regist. The attribute belongs to the
 * RENAME_METHOD_CHILD tier, and its commit message is its toString text.
 */
package jp.ac.valvivex.cs.se.historef.tiering.attribute;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;

public class RenameMethodAttribute extends Attribute implements AbstractAttribute  {

	private String beforeName;
	private String afterName;

	/**
	 * Builds an instance with null names; createInstance uses the private constructor instead.
	 */
	protected RenameMethodAttribute() {
	}

	private RenameMethodAttribute(String before, String after) {
		beforeName = before.toString();
		afterName = after.toString();
	}

	@Override
	public Tier.TierType getType() {
		return Tier.TierType.RENAME_METHOD_CHILD;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RenameMethodAttribute))
			return false;

		if (beforeName.equals(((RenameMethodAttribute) other).beforeName)
				&& afterName.equals(((RenameMethodAttribute) other).afterName))
			return true;

		return false;
	}

	/**
	 * Checks the kind of a Change by its type label; it does not compare attributes.
	 */
	public static boolean equals(Change change) {
		return Attribute.equalsType(change, "rename method", "メソッドの名前変更");
	}

	@Override
	public String toString() {
		return String.format("Change '%1$s' to '%2$s'", beforeName, afterName);
	}

	@Override
	public String toCommitMessage() {
		return toString();
	}

	public static RenameMethodAttribute createInstance(Change change) {
		// The scan stops at the first chunk whose type string equals REPLACE, so any later
		// replacements are ignored. Without such a chunk the method returns null.
		for (Chunk chunk : change.getRawChildren()) {
			if (chunk.getType().toString().equals(Chunk.Type.REPLACE.toString())) {
				return new RenameMethodAttribute(chunk.getRemoved(), chunk.getAdded());
			}
		}
		return null;
	}

	public static RenameMethodAttribute getInstance(Change change) {
		return (RenameMethodAttribute) regist(createInstance(change));
	}
}
