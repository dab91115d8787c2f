/*
 * Abstract span of text given by an offset and a length, with tests for containment and overlap;
 * subclasses supply both values.
 */
package jp.ac.valvivex.cs.se.historef.change;

public abstract class TextRange {

	public abstract int getOffset();
	public abstract int getLength();
	public final int getEnd() {
		return getOffset() + getLength();
	}

	public boolean isEmpty() {
		return (getLength() == 0);
	}

	public boolean completelyIncludes(int offset) {
		return getOffset() < offset && offset < getEnd();
	}

	public boolean includes(int offset) {
		return getOffset() <= offset && offset <= getEnd();
	}

	/**
	 * An empty range counts as inside only when it lies strictly between the ends. A span from 5
	 * to 10 holds an empty range at 6 but not one at 5.
	 */
	public boolean includes(TextRange range) {
		if (range.isEmpty()) {
			return completelyIncludes(range.getOffset());
		} else {
			return getOffset() <= range.getOffset() &&
					range.getEnd() <= getEnd();
		}
	}

	/**
	 * Touching spans such as 0-5 and 5-8 do not intersect.
	 */
	public boolean hasIntersection(TextRange range) {
		return getLength() > 0 && range.getLength() > 0 &&
				getOffset() < range.getEnd() &&
				range.getOffset() < getEnd();
	}

	public boolean isOverlapped(TextRange range) {
		return (includes(range) || range.includes(this) ||
				hasIntersection(range));
	}
}
