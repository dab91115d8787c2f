package jp.ac.valvivex.cs.se.historef.group;

import java.util.EventListener;

import jp.ac.valvivex.cs.se.historef.change.Group;

/**
 * Abstraction for listener objects of group.
 *
 */
public interface GroupListener extends EventListener {
	
	/**
	 * Invoked when new group is added.
	 *
	 * @param group added group
	 */
	public void groupAdded(Group group);

	/**
	 * Invoked when current group is changed.
	 *
	 * @param newGroup new current group
	 * @param oldGroup old current group
	 */
	public void groupChanged(Group newGroup, Group oldGroup);

	/**
	 * Invoked when the caption of group is changed.
	 *
	 * @param group group object its caption is changed
	 */
	public void captionChanged(Group group);
}
