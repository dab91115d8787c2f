/*
 * Lists every group in a check-box table with a coloured ID column and an editable caption column,
 * where the check marks the current group. The view listens to GroupManager and uses its group
 * list as input. Additions refresh and scroll the table, switches move the check, and caption
 * changes refresh one row. Checking a row asks the manager to switch, editing a caption writes
 * through the manager, and the toolbar Add action adds a group and switches to it.
 */
package jp.ac.valvivex.cs.se.historef.ui;

import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.group.GroupListener;
import jp.ac.valvivex.cs.se.historef.group.GroupManager;
import jp.ac.valvivex.cs.se.historef.group.Groups;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class GroupViewPart extends ViewPart
		implements GroupListener, ICheckStateListener {

	private CheckboxTableViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = CheckboxTableViewer.newCheckList(parent,
				SWT.CHECK | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// ID
		TableViewerColumn tc = new TableViewerColumn(viewer, SWT.CENTER);
		tc.setLabelProvider(new IdLabelProvider());
		TableColumn col = tc.getColumn();
		col.setText("ID");
		col.pack();
		col.setResizable(true);
		col.setMoveable(true);

		// Caption
		tc = new TableViewerColumn(viewer, SWT.LEFT);
		tc.setLabelProvider(new CaptionLabelProvider());
		tc.setEditingSupport(new CaptionEditingSupport());
		col = tc.getColumn();
		col.setText("Caption");
		col.setWidth(400);
		col.setResizable(true);
		col.setMoveable(true);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new AdditionAction());

		GroupManager.getInstance().addListener(this);
		viewer.setContentProvider(new ContentProvider());
		viewer.addCheckStateListener(this);
		// The content provider casts this input to a List, so getGroups must return one.
		viewer.setInput(GroupManager.getInstance().getGroups());
	}

    @Override
    public void dispose() {
        GroupManager.getInstance().removeListener(this);
        super.dispose();
    }

	@Override
	public void setFocus() {
        viewer.getControl().setFocus();
	}

    public static class ContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object input) {
			// Each element of the list becomes one row, in list order.
			return ((List<?>)input).toArray();
		}
    }

    public static class IdLabelProvider extends ColumnLabelProvider {
    	
    	@Override
    	public String getText(Object obj) {
            return String.valueOf(((Group)obj).getId());
    	}
        @Override
        public Color getBackground(Object element) {
        	// The ID cell takes the same per-ID colour that the trim label uses for that group.
        	return Groups.getColor(((Group)element).getId());
        }
    }
    
    static class CaptionLabelProvider extends ColumnLabelProvider {
    	@Override
    	public String getText(Object obj) {
    		String caption = ((Group)obj).getCaption();
    		// A null caption is shown as "(no caption)", matching the trim label.
    		return caption != null ? caption : "(no caption)";
    	}
    }

    class CaptionEditingSupport extends EditingSupport {
		public CaptionEditingSupport() {
			// Binds editing to the enclosing view's viewer, so this must be created after viewer
			// is assigned in createPartControl.
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new TextCellEditor(viewer.getTable());
		}

		@Override
		protected Object getValue(Object element) {
			String value = ((Group)element).getCaption();
			// The editor starts from an empty string rather than null or the placeholder text.
			return value == null ? "" : value;
		}

		@Override
		protected void setValue(Object element, Object value) {
			String result = (String)value;
			// Clearing the text stores null, which then shows as "(no caption)". Unlike the trim
			// dialog, this view can remove a caption.
			if (result != null && result.isEmpty()) {
				result = null;
			}
			GroupManager.getInstance().setCaption((Group)element, result);
		}

    }
    

    class AdditionAction extends Action {
    	public AdditionAction() {
			setText("Add");
			setToolTipText("Add new intention");
			setEnabled(true);
			Image img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD);
			setImageDescriptor(ImageDescriptor.createFromImage(img));
		}
		@Override
		public void run() {
			GroupManager.getInstance().addAndSwitchGroup();
		}
    }
    
	@Override
	public void groupAdded(Group intent) {
		viewer.refresh();
		// Scrolls the table well down after the refresh, toward its later rows.
		viewer.scrollDown(0, 1000);
	}

	@Override
	public void groupChanged(Group newIntent, Group prevIntent) {
		// Unchecking the previous group first means that when both arguments are the same group,
		// it ends up checked.
		viewer.setChecked(prevIntent, false);
		viewer.setChecked(newIntent, true);
	}
	
	@Override
	public void captionChanged(Group intent) {
		viewer.refresh(intent, true);
	}

	@Override
	public void checkStateChanged(CheckStateChangedEvent event) {
		if (event.getChecked()) {
			GroupManager.getInstance().switchGroup((Group)event.getElement());
		} else {
			// Unchecking is refused by checking the row again, so the current group cannot be left
			// unchecked from the table.
			viewer.setChecked(event.getElement(), true);
		}
	}
}
