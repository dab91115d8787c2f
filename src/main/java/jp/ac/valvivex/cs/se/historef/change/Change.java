/*
 * Holds one change's name and its ordered chunks, plus the tier, tree node and group that other
 * code attaches to it. Chunks enter only through add, which also points each chunk back at this
 * change.
 */
package jp.ac.valvivex.cs.se.historef.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;

/**
 * One edit of the history (such as "Rename Field"), made of chunks.
 */
public class Change {
	private String name;
	private final List<Chunk> chunks = new ArrayList<Chunk>();
	private Tier tier;
	private ChangeNode parentNode;
	private Group group;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Setting the parent here keeps chunk.getParent() in step with the list; the history view
	 * relies on it to find a chunk's change.
	 */
	public void add(Chunk chunk) {
		chunks.add(chunk);
		chunk.setParent(this);
	}

	public List<Chunk> getChildren() {
		return Collections.unmodifiableList(chunks);
	}

	public List<Chunk> getRawChildren() {
		return chunks;
	}

	public Chunk asChunk() {
		// Null both for an empty change and for one with two or more chunks.
		return chunks.size() == 1 ? chunks.get(0) : null;
	}

	public long getMaxEpoch() {
		// Starting from 0, an empty change gives 0; chunks at epochs 5 and 9 give 9.
		long max = 0;
		for (Chunk chunk : chunks) {
			max = Math.max(max, chunk.getEpoch());
		}
		return max;
	}

	public Tier getTier() {
		return tier;
	}

	public void setTier(Tier tier) {
		this.tier = tier;
	}

	public ChangeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ChangeNode parentNode) {
		this.parentNode = parentNode;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public String toString() {
		return (name != null ? name : "(change)") + " " + chunks;
	}
}
