/*
 * Keeps the history's changes in order and gives each added change its tier. getChanges is a
 * read-only view, while getRawChanges is the list itself, which the meta-changes reorder and edit
 * in place.
 */
package jp.ac.valvivex.cs.se.historef.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;
import jp.ac.valvivex.cs.se.historef.tiering.attribute.Attribute;
import jp.ac.valvivex.cs.se.historef.tiering.attribute.RenameFieldAttribute;
import jp.ac.valvivex.cs.se.historef.tiering.attribute.RenameMethodAttribute;
import jp.ac.valvivex.cs.se.historef.tiering.attribute.WhiteSpaceAttribute;

/**
 * The changes of a history, oldest first.
 */
public class ChangeHistory {
	private final List<Change> changes = new ArrayList<Change>();

	public List<Change> getRawChanges() {
		return changes;
	}

	public List<Change> getChanges() {
		return Collections.unmodifiableList(changes);
	}

	/**
	 * Adds a change; its tier comes from the attribute of the edit that made it.
	 */
	public void add(Change change) {
		// The tests run in this order and the first match wins; a change that matches none of the
		// three gets the shared NONE tier from TierInfo, so every added change ends up with a
		// tier.
		Attribute attribute = null;
		if (WhiteSpaceAttribute.equals(change)) {
			attribute = WhiteSpaceAttribute.getInstance(change);
		} else if (RenameFieldAttribute.equals(change)) {
			attribute = RenameFieldAttribute.getInstance(change);
		} else if (RenameMethodAttribute.equals(change)) {
			attribute = RenameMethodAttribute.getInstance(change);
		}
		change.setTier(attribute != null ? attribute.getTier() : TierInfo.getInstance().getTier(TierType.NONE));
		changes.add(change);
	}
}
