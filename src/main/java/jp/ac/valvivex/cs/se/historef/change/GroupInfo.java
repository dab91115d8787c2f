/*
 * Holds numbered groups and a timeline of switches that says which group is in force from each
 * epoch onward. Group ids are one-based list positions, so id n is stored at index n-1. The
 * constructor creates group 1 with switches at 0 and Long.MAX_VALUE, so every lookup and the
 * allocation walk find a bounding key.
 */
package jp.ac.valvivex.cs.se.historef.change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfo {
	private static final Logger log = LoggerFactory.getLogger(GroupInfo.class);

	 private List<Group> groups = new ArrayList<Group>();
	 private SortedMap<Long, Group> switches = new TreeMap<Long, Group>();

	public GroupInfo() {
		// default initialization
		Group group = addGroup();
		addSwitch(0L, group);
		addSwitch(Long.MAX_VALUE, group);
	}

	/**
	 * An id of zero or below reaches get with a negative index and throws.
	 */
	public Group findGroup(int id) {
		if (id > groups.size())
			return null;
		return groups.get(id - 1);
	}

	public Group getGroupByEpoch(long epoch) {
		log.debug("Find group by epoch {} ({})", epoch, new Date(epoch));
		// a switch at that epoch is already in force, as in allocateIntentions
		return switches.containsKey(epoch) ? switches.get(epoch) : switches.get(switches.headMap(epoch).lastKey());
	}

	public Group addGroup() {
		int id = groups.size() + 1;
		Group group = new Group(id);
		groups.add(group);
		return group;
	}

	public void addSwitch(long epoch, int id) {
		Group group = findGroup(id);

		if (group == null) {
			throw new IllegalArgumentException(
					"unknown intention ID: " + id);
		}

		addSwitch(epoch, group);
	}

	public void addSwitch(long epoch, Group group) {
		if (group == null)
			throw new IllegalArgumentException("group must be non-null");
		// A second switch at the same epoch replaces the first.
		switches.put(epoch, group);
	}

	public int size() {
		return groups.size();
	}

	/**
	 * Changes must come in rising max-epoch order, because switches are only consumed moving
	 * forward. Example: with switches at 0, 100 and MAX, a change with max epoch 150 moves past
	 * 100 and takes the group set at 100.
	 */
	public void allocateIntentions(Collection<Change> changes) {
		List<Map.Entry<Long, Group>> list = new ArrayList<Map.Entry<Long, Group>>(switches.entrySet());

		Map.Entry<Long,Group> current = list.remove(0);
		for (Change c : changes) {
			while (c.getMaxEpoch() >= list.get(0).getKey())
				current = list.remove(0);
			c.setGroup(current.getValue());
		}
	}

	public void setGroups(List<Group> _groups) {
		groups = _groups;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public SortedMap<Long, Group> getSwitches() {
		return switches;
	}

	public void setSwitches(SortedMap<Long, Group> _switches) {
		switches = _switches;
	}
}
