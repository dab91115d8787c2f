package jp.ac.valvivex.cs.se.historef.group;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.valvivex.cs.se.fl.player.Activator;
import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.change.GroupInfo;
import jp.ac.valvivex.cs.se.historef.io.GroupXmlDataConverter;

import org.eclipse.ui.IEditorPart;

/**
 * Management class of group.
 *
 */
public class GroupManager {

	/**
	 * The single shared instance starts from a fresh GroupInfo.
	 */
	private static final GroupManager instance = new GroupManager(new GroupInfo());
	
	private final List<GroupListener> listeners = new ArrayList<>();
	
	private final GroupInfo info;
	
	private Group currentGroup;

	private GroupManager(final GroupInfo info) {
		this.info = info;
		// Group IDs are 1-based; the manager starts on group 1.
		currentGroup = info.findGroup(1);
	}
	
	/**
	 * Returns instance object.
	 * 
	 * @return instance object
	 */
	public static GroupManager getInstance() {
		return instance;
	}
	
	/**
	 * Save all data as XML.
	 */
	public void save() {
		// group.xml is a relative file name, so where it lands depends on how the converter
		// resolves it.
		GroupXmlDataConverter.saveGroups(info, "group.xml");
	}
	
	/**
	 * Look for group that is kept during the time.
	 * 
	 * @param epoch time
	 * @return group found
	 */
	public Group getGroupByEpoch(final long epoch) {
		return info.getGroupByEpoch(epoch);
	}
	
	/**
	 * Return group list for all groups.
	 * 
	 * @return group list
	 */
	public List<Group> getGroups() {
		return info.getGroups();
	}
	
	/**
	 * Returns number of groups.
	 * 
	 * @return number of groups
	 */
	public int size() {
		return info.size();
	}
	
	/**
	 * Sets caption to current group.
	 * 
	 * @param caption caption to set
	 */
	public void setCaption(final String caption) {
		setCaption(currentGroup, caption);
	}
	
	/**
	 * Sets caption to specified group.
	 * 
	 * @param group group to set
	 * @param caption caption to set
	 */
	public void setCaption(final Group group, final String caption) {
		// Listeners are told only after the caption is set, so they read the new value.
		group.setCaption(caption);
		for (final GroupListener listener : listeners)
			listener.captionChanged(group);
	}
	
	/**
	 * Switches current group to next one.
	 */
	public void switchToNext() {
		final int size = size();
		// The id is shifted to 0-based, stepped modulo size, then shifted back. With size 3, id 3
		// gives (2 + 3 + 1) % 3 + 1 = 1, wrapping to the first group. size must be non-zero, or %
		// throws ArithmeticException.
		switchGroupById(((currentGroup.getId() - 1 + size + 1) % size) + 1);
	}
	
	/**
	 * Switches current group to previous one.
	 */
	public void switchToPrevious() {
		final int size = size();
		// Adding size keeps the dividend non-negative before %. With size 3, id 1 gives (0 + 3 -
		// 1) % 3 + 1 = 3.
		switchGroupById(((currentGroup.getId() - 1 + size - 1) % size) + 1);
	}
	
	/**
	 * Add new group.
	 * 
	 * @return added group
	 */
	public Group addGroup() {
		final Group group = info.addGroup();
		for (final GroupListener listener : listeners)
			listener.groupAdded(group);
		return group;
	}
	
	/**
	 * Add new group and switch to it.
	 */
	public void addAndSwitchGroup() {
		final Group group = addGroup();
		switchGroup(group);
	}
	
	/**
	 * Switches current group to group which have given ID.
	 * 
	 * @param id group ID
	 */
	public void switchGroupById(final int id) {
		switchGroup(info.findGroup(id));
	}
	
	/**
	 * Switches current group to the given group.
	 * 
	 * @param group group object which is set as current group.
	 */
	public void switchGroup(final Group group) {
		// A null group or the current group is a no-op: nothing is saved, no switch is recorded
		// and no listener fires.
		if (group == null)
			return;
		if (currentGroup == group)
			return;
		final Group prev = currentGroup;
		currentGroup = group;
		final IEditorPart editor = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (editor != null)
			editor.doSave(null);
		// The switch time is recorded only after currentGroup is updated and the editor is saved.
		info.addSwitch(new Date().getTime(), currentGroup);
		for (final GroupListener listener : listeners)
			listener.groupChanged(currentGroup, prev);
	}
	
	/**
	 * Adds new group listener.
	 * 
	 * @param listener group listener
	 */
	public void addListener(final GroupListener listener) {
		// The list allows duplicates, so a listener added twice is notified twice; remove drops
		// one occurrence at a time.
		listeners.add(listener);
	}
	
	/**
	 * Removes group listener.
	 * 
	 * @param listener group listener
	 */
	public void removeListener(final GroupListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns group information object.
	 * 
	 * @return group information object
	 */
	public GroupInfo getInfo() {
		return info;
	}

	/**
	 * Returns current group.
	 * 
	 * @return current group
	 */
	public Group getCurrentGroup() {
		return currentGroup;
	}
}
