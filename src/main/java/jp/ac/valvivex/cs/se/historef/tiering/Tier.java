/*
 * Describes one tier: its type in the fixed TierType tree, an optional attribute, a caption and an
 * order number used to sort changes. Parent tiers come from TierInfo's single tier per type.
 * Identity is the id handed out at construction, so two separately built Tier objects are never
 * equal, even with the same type.
 */
package jp.ac.valvivex.cs.se.historef.tiering;

import jp.ac.valvivex.cs.se.historef.tiering.attribute.Attribute;

/**
 * A tier of changes. Each type has one tier in TierInfo; an attribute of a
 * child type (such as one rename) has a tier of its own.
 */
public class Tier {

	/**
	 * Each constant names its parent type; ALL is the root, and the two _CHILD types sit under
	 * their rename types.
	 */
	public static enum TierType {
		ALL(null),
		NONE(ALL),
		USER_DEFINED(ALL),
		SPLIT(ALL),
		WHITE_SPACE(ALL),
		RENAME_FIELD(ALL),
		RENAME_FIELD_CHILD(RENAME_FIELD),
		RENAME_METHOD(ALL),
		RENAME_METHOD_CHILD(RENAME_METHOD);

		private final TierType parent;

		private TierType(TierType parent) {
			this.parent = parent;
		}

		public TierType getParent() {
			return parent;
		}
	}

	private static int counter = 0;

	/**
	 * Every new Tier takes the next counter value, starting at 1; equals and hashCode use only
	 * this id.
	 */
	private final int id = ++counter;
	private final TierType type;
	private final Attribute attribute;
	private String caption;
	private int orderNumber;

	public Tier(TierType type) {
		this(type, null);
	}

	public Tier(TierType type, Attribute attribute) {
		this.type = type;
		this.attribute = attribute;
	}

	public String getType() {
		return type.toString();
	}

	public Tier getParentTier() {
		// ALL has no parent and gives null; any other type gives TierInfo's tier for its parent,
		// so RENAME_FIELD_CHILD gives the RENAME_FIELD tier.
		return type.getParent() == null ? null : TierInfo.getInstance().getTier(type.getParent());
	}

	public int getId() {
		return id;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public boolean isRefactoring() {
		// A child type is judged by its parent: RENAME_METHOD_CHILD has base RENAME_METHOD and
		// counts as a refactoring, while WHITE_SPACE has parent ALL, stays itself and does not.
		TierType base = type.getParent() == TierType.ALL ? type : type.getParent();
		return base == TierType.RENAME_FIELD || base == TierType.RENAME_METHOD;
	}

	public boolean isLastNode() {
		// True when no type names this one as its parent: WHITE_SPACE is a leaf, RENAME_FIELD is
		// not.
		for (TierType t : TierType.values()) {
			if (t.getParent() == type) {
				return false;
			}
		}
		return true;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String toCommitMessage() {
		return attribute != null ? attribute.toCommitMessage() : "";
	}

	@Override
	public String toString() {
		// A caption wins over the attribute's text, which in turn wins over the type name.
		if (caption != null) {
			return caption;
		}
		return attribute != null ? attribute.toString() : type.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tier && ((Tier) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
