package jp.ac.valvivex.cs.se.historef.tiering.attribute;

import jp.ac.valvivex.cs.se.historef.tiering.Tier;

/**
 * What an attribute of a change tells: its tier type and commit message.
 */
public interface AbstractAttribute {

	/**
	 * The type decides whether the attribute gets a tier of its own; see Attribute.getTier.
	 */
	public Tier.TierType getType();

	public String toCommitMessage();
}
