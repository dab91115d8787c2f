/*
 * Holds, as one shared instance, the tier of each TierType and the ChangeTier of the history in
 * use. Both are created on first request. The tree operations go to whichever ChangeTier is set at
 * the time of the call.
 */
package jp.ac.valvivex.cs.se.historef.tiering;

import java.util.EnumMap;
import java.util.Map;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;

/**
 * The tiers of each type and the tier tree of the history in use.
 */
public class TierInfo {

	public static enum TIERING_MODE {
		NONE,
		TIERING
	}

	private static final TierInfo instance = new TierInfo();

	/**
	 * At most one Tier per type, created lazily by getTier.
	 */
	private final Map<TierType, Tier> tiers = new EnumMap<TierType, Tier>(TierType.class);
	private TIERING_MODE mode = TIERING_MODE.TIERING;
	private ChangeTier changeTier;

	private TierInfo() {
	}

	public static TierInfo getInstance() {
		return instance;
	}

	public Tier getTier(TierType type) {
		// Repeated calls for a type return the same object, which keeps Tier.equals, based on ids,
		// true across callers.
		Tier tier = tiers.get(type);
		if (tier == null) {
			tier = new Tier(type);
			tiers.put(type, tier);
		}
		return tier;
	}

	public TIERING_MODE getMode() {
		return mode;
	}

	public ChangeTier getChangeTier() {
		// Before any history is set, this builds a tree over an empty history, so callers never
		// get null.
		if (changeTier == null) {
			changeTier = new ChangeTier(new ChangeHistory());
		}
		return changeTier;
	}

	/**
	 * Replacing it sends every later getTierStructure, insert and remove to the new tree.
	 */
	public void setChangeTier(ChangeTier changeTier) {
		this.changeTier = changeTier;
	}

	public ChangeNode getTierStructure() {
		return getChangeTier().generateStructure();
	}

	public void insert(Change change) {
		getChangeTier().insert(change);
	}

	public void insert(ChangeNode node) {
		getChangeTier().insert(node);
	}

	public void remove(ChangeNode node, ChangeNode top) {
		getChangeTier().remove(node, top);
	}
}
