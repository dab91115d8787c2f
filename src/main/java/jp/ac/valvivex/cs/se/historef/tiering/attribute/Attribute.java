package jp.ac.valvivex.cs.se.historef.tiering.attribute;

import java.util.ArrayList;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;

/**
 * Base of the attributes that sort a change into a tier. Equal attributes
 * are registered once, so they share one tier.
 */
public abstract class Attribute implements AbstractAttribute {

	/**
	 * Grows for the whole run; regist searches it linearly by equals.
	 */
	private static final List<Attribute> registered = new ArrayList<Attribute>();

	private Tier tier;

	/**
	 * Was the change made by the edit of that name?
	 */
	public static boolean equalsType(Change change, String english, String japanese) {
		String name = change.getName();
		// The English name is compared ignoring case, the Japanese one exactly; a null name never
		// matches.
		return name != null && (name.equalsIgnoreCase(english) || name.equals(japanese));
	}

	/**
	 * Returns the equal attribute already registered, so callers share its tier; null gives null.
	 */
	public static Attribute regist(Attribute attribute) {
		if (attribute == null) {
			return null;
		}
		for (Attribute a : registered) {
			if (a.equals(attribute)) {
				return a;
			}
		}
		registered.add(attribute);
		return attribute;
	}

	public Tier getTier() {
		if (tier == null) {
			// A type directly under ALL uses the shared tier of its type; a deeper type gets a new
			// tier bound to this attribute.
			tier = getType().getParent() == TierType.ALL ? TierInfo.getInstance().getTier(getType())
					: new Tier(getType(), this);
		}
		return tier;
	}
}
