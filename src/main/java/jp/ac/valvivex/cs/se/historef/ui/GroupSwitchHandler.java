/*
 * Handles an Eclipse command by switching the active group through GroupManager, based on the
 * command's mode parameter. The modes are previous, next, or add, which adds a group and switches
 * to it.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import jp.ac.valvivex.cs.se.historef.group.GroupManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSwitchHandler extends AbstractHandler {
	
	private static final Logger log = LoggerFactory.getLogger(GroupSwitchHandler.class);
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String mode = event.getParameter("jp.ac.valvivex.cs.se.historef.tann.cmds.mode");
		log.info("mode = {}", mode);
		if ("previous".equals(mode)) {
			getManager().switchToPrevious();
		} else if ("next".equals(mode)) {
			getManager().switchToNext();
		} else if ("add".equals(mode)) {
			getManager().addAndSwitchGroup();
		} else {
			String idString = event.getParameter("jp.ac.valvivex.cs.se.historef.tann.cmds.groupId");
			log.info("id = {}", idString);
			int id = Integer.valueOf(idString);
			getManager().switchGroupById(id);
		}
		return null;
	}

	private GroupManager getManager() {
		return GroupManager.getInstance();
	}
}
