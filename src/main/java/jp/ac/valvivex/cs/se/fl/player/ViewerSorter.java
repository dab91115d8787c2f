/*
 * A JFace comparator bound to one table column: clicks on the column header cycle the viewer's
 * sort through ascending, descending and unsorted. The constructor registers the instance as the
 * column's selection listener. widgetSelected chooses the next direction, and setSorter updates
 * the table's sort indicator and installs or removes this comparator. Subclasses give ascending
 * order in doCompare, and compare reverses it through the sign of direction.
 */
package jp.ac.valvivex.cs.se.fl.player;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorts the viewer
 */
@SuppressWarnings("restriction")
public abstract class ViewerSorter extends ViewerComparator implements SelectionListener {

    private static Logger log = LoggerFactory.getLogger(ViewerSorter.class);

    public static final int ASC = 1;

    public static final int NONE = 0;

    public static final int DESC = -1;

    /**
     * setSorter(NONE) leaves this field unchanged and removes the comparator instead, so while
     * installed the comparator always holds ASC or DESC.
     */
    private int direction = NONE;

    private final TableViewerColumn column;

    private final ColumnViewer viewer;

    public ViewerSorter(ColumnViewer viewer, TableViewerColumn column) {
        this.column = column;
        this.viewer = viewer;
        this.column.getColumn().addSelectionListener(this);
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // do nothing
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        // If another comparator or none is installed, the cycle starts at ASC; if this one is
        // installed, ASC goes to DESC and DESC goes to unsorted.
        if (viewer.getComparator() == this) {
            setSorter((direction == ASC) ? DESC : NONE);
        } else {
            setSorter(ASC);
        }
    }

    public void setSorter(int newDirection) {

        if (newDirection == NONE) {
            log.info("Sorting canceled.");
            column.getColumn().getParent().setSortColumn(null);
            column.getColumn().getParent().setSortDirection(SWT.NONE);
            viewer.setComparator(null);
        } else {
            log.info("Sorting in order of {} {} selected.", column.getColumn().getText(), newDirection == ASC ? "ASC"
                    : "DESC");
            column.getColumn().getParent().setSortColumn(column.getColumn());
            direction = newDirection;
            // ASC shows the SWT.DOWN indicator and DESC shows SWT.UP.
            column.getColumn().getParent().setSortDirection(newDirection == ASC ? SWT.DOWN : SWT.UP);
            // Already installed, the comparator only needs a refresh to apply the new direction;
            // setComparator on the viewer triggers its own refresh.
            if (viewer.getComparator() == this) {
                viewer.refresh();
            } else {
                viewer.setComparator(this);
            }
        }
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        // If doCompare returns 3 under DESC, the result is -3, so the order is reversed.
        return direction * doCompare(viewer, e1, e2);
    }

    /**
     * Must return negative, zero or positive for ascending order.
     */
    protected abstract int doCompare(Viewer viewer, Object e1, Object e2);

}
