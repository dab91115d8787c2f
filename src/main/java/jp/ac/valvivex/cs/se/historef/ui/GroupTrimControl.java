/*
 * Shows the current group in the workbench trim as a bold label reading "Mode id/size: caption" on
 * the group's colour, and lets the mouse drive GroupManager. The control registers with the
 * manager when created and redraws the label on every group event; dispose undoes both. A left
 * click switches to the next group after the double-click delay. A double click cancels that
 * switch and opens a caption dialog, the middle button adds a group, and the right button goes
 * back.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.group.GroupListener;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;
import jp.ac.valvivex.cs.se.historef.group.Groups;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public final class GroupTrimControl extends WorkbenchWindowControlContribution
		implements MouseListener, GroupListener {

	private Composite composite;
	private Label label;

	/** The switch of a left click, put off until it cannot be the first click of a double click. */
	private final Runnable switchToNext = new Runnable() {
		@Override
		public void run() {
			getManager().switchToNext();
		}
	};

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		label = new Label(composite, SWT.LEFT);
		label.addMouseListener(this);
		label.setFont(PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry()
				.getBold(JFaceResources.DEFAULT_FONT));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));

		// Paired with removeListener in dispose.
		getManager().addListener(this);

		refreshLabel();
		return composite;
	}
	
	public void dispose() {
		getManager().removeListener(this);
		if (label != null && !label.isDisposed()) {
			label.removeMouseListener(this);
			label.dispose();
		}
		label = null;
		if (composite != null && !composite.isDisposed())
			composite.dispose();
		composite = null;
	}

	private void refreshLabel() {
		int id = getManager().getCurrentGroup().getId();
		String caption = getManager().getCurrentGroup().getCaption();
		if (caption == null) {
			caption = "(no caption)";
		}
		// For example, group 2 of 3 without a caption reads "Mode 2/3: (no caption)".
		label.setText(String.format("Mode %d/%d: %s", id, getManager().size(), caption));
		label.setBackground(Groups.getColor(getManager().getCurrentGroup().getId()));
	}
	
	private GroupManager getManager() {
		return GroupManager.getInstance();
	}

	@Override
	public void groupAdded(Group intent) {
		refreshLabel();
	}

	@Override
	public void groupChanged(Group newIntent, Group prevIntent) {
		refreshLabel();
	}
	
	@Override
	public void captionChanged(Group intent) {
		refreshLabel();
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// A negative delay cancels the single-click switch that mouseUp scheduled, so a double
		// click only edits the caption.
		e.display.timerExec(-1, switchToNext);
		String currentCaption = getManager().getCurrentGroup().getCaption();
		InputDialog dialog = new InputDialog(composite.getShell(), "Caption", "Set a caption.", currentCaption, null);
		if (dialog.open() == Window.OK) {
			String value = dialog.getValue();
			// An empty entry keeps the old caption, so a caption cannot be cleared from this
			// dialog.
			if (!value.isEmpty()) {
				getManager().setCaption(value);
			}
		}
	}

	@Override
	public void mouseDown(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent e) {
		switch (e.button) {
		case 1:
			// Only the first click of a sequence schedules the switch. The second click of a
			// double click has a count of 2 and schedules nothing.
			if (e.count <= 1) {
				e.display.timerExec(e.display.getDoubleClickTime(), switchToNext);
			}
			break;
		case 2:
			getManager().addAndSwitchGroup();
			break;
		case 3:
			getManager().switchToPrevious();
			break;
		default:
			break;
		}
	}
}
