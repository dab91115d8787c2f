package jp.ac.valvivex.cs.se.historef.change;

/**
 * A group ("mode") of work, with an ID and an optional caption.
 */
public class Group {
	/**
	 * GroupInfo hands out IDs from 1, so an ID is its list position plus one.
	 */
	private final int id;
	private String caption;

	public Group(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
