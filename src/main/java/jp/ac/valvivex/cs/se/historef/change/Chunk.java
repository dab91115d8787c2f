/*
 * Represents one text edit to a file: text removed and text added at an offset, stamped with an
 * epoch and a sequence id. The kind of edit is derived from which of the two strings are empty.
 * The added and removed spans are exposed as live TextRange views, so commute can shift offsets
 * when two edits swap order. Each chunk also carries an Attribute with class, method and comment
 * details that grouping reads.
 */
package jp.ac.valvivex.cs.se.historef.change;

import jp.ac.valvivex.cs.se.historef.change.attr.Attribute;

import org.eclipse.core.runtime.Assert;

public class Chunk {

	public static enum Type {
		ADD,
		REMOVE,
		REPLACE
	}

	/**
	 * Shared by every chunk, so the first chunk built gets id 1 and each later chunk gets the next
	 * number.
	 */
	private static int counter = 0;

	protected Change parent;
	protected final String file;
	
	protected int offset;
	protected final long epoch;
	protected final String added;
	protected final String removed;
	protected int id = ++counter;
	public Attribute atr;
	
	//constructor
	public Chunk(String file, int offset, long epoch, String added,
			String removed) {
		// These defaults match the first entries that Grouping uses for code outside any class or
		// method.
		this.atr = new Attribute("NotClass","NotMethod",false,offset,false);
		
		this.file = file;
		this.offset = offset;
		this.epoch = epoch;
		this.added = added;
		this.removed = removed;
		this.atr.setreoff(offset);
	}

	public void setChunkAtr(String mtd, String cls, Boolean com){
		atr.mtd = mtd;
		atr.cls = cls;
		atr.com = com;
	}

	public int getAddedLength() {
		return added.length();
	}

	public int getRemovedLength() {
		return removed.length();
	}

	public TextRange getAddedRange() {
		return new AddedRange();
	}

	public TextRange getRemovedRange() {
		return new RemovedRange();
	}

	public int getLengthDelta() {
		return getAddedLength() - getRemovedLength();
	}

	/**
	 * Only this chunk's added span is tested against the other chunk's removed span, and both use
	 * their current offsets.
	 */
	public boolean isCommutable(Chunk chunk) {
		return !getAddedRange().isOverlapped(chunk.getRemovedRange());
	}

	/**
	 * Shifts whichever edit lies later. Example: this chunk is at 10 and the other is at 4 adding
	 * three characters, so this chunk moves to 13. If this chunk is at 5 removing two characters
	 * (delta -2) and the other is at 20, the other moves to 22.
	 */
	public void commute(Chunk chunk) {
		if (getOffset() >= chunk.getOffset()) {
			setOffset(getOffset() + chunk.getLengthDelta());
		} else {
			chunk.setOffset(chunk.getOffset() - getLengthDelta());
		}
	}

	@Override
	public String toString() {
		switch (getType()) {
		case ADD:
			return String.format("#%d: add(%d, \"%s\")",
					id, offset, added);
		case REMOVE:
			return String.format("#%d: remove(%d, \"%s\")",
					id, offset, removed);
		case REPLACE:
			return String.format("#%d: replace(%d, \"%s\", \"%s\")",
					id, offset, removed, added);
		default:
			Assert.isTrue(false);
			return null;
		}
	}

	/**
	 * A chunk whose added and removed strings are both empty counts as ADD.
	 */
	public Type getType() {
		if (removed.isEmpty()) {
			return Type.ADD;
		} else if (added.isEmpty()) {
			return Type.REMOVE;
		} else {
			return Type.REPLACE;
		}
	}

	public Change getParent() {
		return parent;
	}

	public void setParent(Change parent) {
		this.parent = parent;
	}

	public String getFile() {
		return file;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public long getEpoch() {
		return epoch;
	}

	public String getAdded() {
		return added;
	}

	public String getRemoved() {
		return removed;
	}

	/**
	 * The offset is read each time it is needed, so a later setOffset changes the results of a
	 * range that already exists.
	 */
	private class AddedRange extends TextRange {
		@Override
		public int getOffset() {
			return Chunk.this.offset;
		}
		@Override
		public int getLength() {
			return Chunk.this.getAddedLength();
		}
	}

	private class RemovedRange extends TextRange {
		@Override
		public int getOffset() {
			return Chunk.this.offset;
		}
		@Override
		public int getLength() {
			return Chunk.this.getRemovedLength();
		}
	}
}
