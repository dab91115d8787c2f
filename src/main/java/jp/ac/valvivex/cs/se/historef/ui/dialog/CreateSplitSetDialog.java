/*
 * Lets the user build a split-set out of the current tier structure in a dialog with two trees and
 * a column of buttons between them. The left tree shows tiers still available and the right tree
 * shows split subsets. Both trees read ChangeNode hierarchies through the same content and label
 * providers, rooted at topChangeNodeForCurrent and topChangeNodeForSplit. Each button press
 * changes those roots, partly through TierInfo.remove, and then refreshes both viewers. The caller
 * reads the built split-set through getTopChangeNodeForSplit.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class CreateSplitSetDialog extends Dialog {

	private static final String TITLE = "Create Split-set";
	private static final String TEXT_CURRENT_SET = "Current set of tiers";
	private static final String TEXT_SPLIT_SET = "Chosen split-set";
	private static final String TEXT_BUTTON_RIGHT = "\u2192";
	private static final String TEXT_BUTTON_LEFT = "\u2190";
	private static final String TEXT_BUTTON_CLEAR = "Clear";
	private static final String TEXT_BUTTON_UP = "\u2191";
	private static final String TEXT_BUTTON_DOWN = "\u2193";

	/**
	 * Only passed to CustomSelectionListener to choose the action; they need to be distinct from
	 * each other and are not JFace dialog button ids.
	 */
	private static final int ID_BUTTON_RIGHT = 0;
	private static final int ID_BUTTON_LEFT = 1;
	private static final int ID_BUTTON_CLEAR = 2;
	private static final int ID_BUTTON_UP = 3;
	private static final int ID_BUTTON_DOWN = 4;

	/**
	 * Invisible roots of the two trees: the content provider lists only their children as
	 * top-level rows, never the root itself.
	 */
	private ChangeNode topChangeNodeForCurrent;
	private ChangeNode topChangeNodeForSplit;

	private TreeViewer currentTreeView;
	private TreeViewer splitSetTreeView;

	/**
	 * A non-null argument reopens an existing split-set: its subsets are attached under a fresh
	 * ALL root and their tiers are taken out of the left tree. A null argument starts an empty
	 * split-set beside the whole tier structure.
	 */
	public CreateSplitSetDialog(Shell parentShell, ChangeNode topChangeNodeForSplit) {
		super(parentShell);
		if (topChangeNodeForSplit != null) {
			topChangeNodeForCurrent = new ChangeNode();
			topChangeNodeForCurrent.setTier(TierInfo.getInstance().getTier(Tier.TierType.ALL));
			this.topChangeNodeForSplit = new ChangeNode();
			this.topChangeNodeForSplit.setTier(TierInfo.getInstance().getTier(Tier.TierType.ALL));			
			// The loop reads a snapshot of the argument's children, so it is unaffected if add
			// changes that source list while the loop runs.
			List<ChangeNode> list = new ArrayList<ChangeNode>(topChangeNodeForSplit.getChangeNodes());
			
			for(ChangeNode node : list) {
				this.topChangeNodeForSplit.add(node);
			}
			removeSplitFromCurrent();
			return;
			
		} else {
			topChangeNodeForCurrent = TierInfo.getInstance().getTierStructure();
			this.topChangeNodeForSplit = new ChangeNode();
			this.topChangeNodeForSplit.setTier(TierInfo.getInstance().getTier(Tier.TierType.ALL));
		}

		
	}

	/**
	 * Rebuilds the left root as the tier structure minus every tier already placed in a split
	 * subset. Each grandchild of the split root, that is, each tier inside a subset, is removed
	 * from the structure. Then the left root's children are replaced by the structure's top-level
	 * nodes.
	 */
	private void removeSplitFromCurrent() {
		List<ChangeNode> splitNodes = topChangeNodeForSplit.getChangeNodes();
		ChangeNode structure = TierInfo.getInstance().getTierStructure();
		
		for(ChangeNode node : splitNodes) {
			for(ChangeNode child : node.getChangeNodes()) {
				TierInfo.getInstance().remove(child, structure);
			}
		}
		// Clearing before re-adding keeps repeated calls, from the constructor and after each left
		// move, from duplicating rows.
		topChangeNodeForCurrent.getChangeNodes().clear();
		for(ChangeNode node : structure.getChangeNodes()) {
			topChangeNodeForCurrent.add(node);
		}

		
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
        getShell().setText(TITLE);

		initDialogArea(composite);

		return composite;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, 700 wide and 300 high.
		return new Point(700, 300);
	}

	/**
	 * Three columns in left-to-right order: the current tree, the button column and the split-set
	 * tree.
	 */
	private void initDialogArea(Composite parent) {
		GridLayout triGridLayout = new GridLayout();
		triGridLayout.numColumns = 3;
		triGridLayout.makeColumnsEqualWidth = false;
		parent.setLayout(triGridLayout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Current Tier set
		Group currentTierSetGroup = getGroup(TEXT_CURRENT_SET, parent);
		currentTreeView = createSetTierContent(currentTierSetGroup);
		currentTreeView.setInput(topChangeNodeForCurrent);
		
		// Move Tier button set
		Group moveTierGroup = getGroup(null, parent);
		createMoveBoxContent(moveTierGroup);
		
		// Split-set
		Group splitSetGroup = getGroup(TEXT_SPLIT_SET, parent);
		splitSetTreeView = createSetTierContent(splitSetGroup);
		splitSetTreeView.setInput(topChangeNodeForSplit);
	}
	
	private TreeViewer createSetTierContent(Group group) {
		// MULTI allows several tiers to be moved in one press, because onClickRight and
		// onClickLeft read the whole selection.
		TreeViewer treeView = new TreeViewer(group, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		Tree tree = treeView.getTree();
		tree.setHeaderVisible(false);
		tree.setLinesVisible(true);
		TreeViewerColumn tc = new TreeViewerColumn(treeView, SWT.CENTER);
		tc.setLabelProvider(new LabelProvider());

		TreeColumn col = tc.getColumn();
		// A single fixed 270-pixel column that the user cannot resize or move.
		col.setWidth(270);
		col.setResizable(false);
		col.setMoveable(false);

		treeView.setContentProvider(new ContentProvider());

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		treeView.getControl().setLayoutData(gridData);

		return treeView;
	}
	
	/**
	 * The buttons stack from top to bottom in creation order, because the group's GridLayout has
	 * one column.
	 */
	private void createMoveBoxContent(Group group) {
		createButton(group, TEXT_BUTTON_UP, ID_BUTTON_UP);
		createButton(group, TEXT_BUTTON_RIGHT, ID_BUTTON_RIGHT);
		createButton(group, TEXT_BUTTON_LEFT, ID_BUTTON_LEFT);
		createButton(group, TEXT_BUTTON_DOWN, ID_BUTTON_DOWN);
		createButton(group, TEXT_BUTTON_CLEAR, ID_BUTTON_CLEAR);
	}

	private void createButton(Group group, String title, int id) {
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		Button button = new Button(group, SWT.CENTER);
		button.setText(title);
		button.addSelectionListener(new CustomSelectionListener(id));

		button.setLayoutData(gridData);
	}

	/**
	 * A null title leaves the group unlabelled, which is how the button column is built.
	 */
	private Group getGroup(String title, Composite parent) {
		GridLayout singleGridlayout = new GridLayout();
		singleGridlayout.numColumns = 1;

		Group group = new Group(parent, SWT.NONE);
		if(title != null) {
			group.setText(title);
		}
		group.setLayout(singleGridlayout);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		return group;
	}

	public ChangeNode getTopChangeNodeForSplit() {
		return topChangeNodeForSplit;
	}

	/**
	 * Serves both viewers: rows are ChangeNode children, and the input node itself never appears
	 * as a row.
	 */
	private class ContentProvider implements ITreeContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object input) {
			return ((ChangeNode) input).getChangeNodes().toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			if (parent instanceof ChangeNode) {
				return ((ChangeNode) parent).getChangeNodes().toArray();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object parent) {
			// A node shows an expand arrow only when it is a ChangeNode that holds children.
			return parent instanceof ChangeNode && ((ChangeNode) parent).hasChangeNode();
		}

		@Override
		public Object getParent(Object child) {
			if (child instanceof ChangeNode) {
				return ((ChangeNode) child).getParent();
			}
			return null;
		}

	}

	/**
	 * Shows a node's toString only when the node has a tier, and removes each
	 * newline-then-carriage-return pair from the text.
	 */
	private class LabelProvider extends ColumnLabelProvider {

		private String replace(String text) {
			return text.replaceAll("\n\r", "");
		}

		private String getStr(Object element) {
			if (element instanceof ChangeNode) {
				ChangeNode changeNode = (ChangeNode) element;
				if (changeNode.getTier() != null) {
					return changeNode.toString();
				}
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			return replace(getStr(element));
		}
	}

	/**
	 * One instance is created per button, and the identifier fixed at construction picks the
	 * action. Both trees are refreshed after every action, because an action may change either
	 * root.
	 */
	private class CustomSelectionListener extends SelectionAdapter {

		private int identifier = -1;

		public CustomSelectionListener(int identifier) {
			this.identifier = identifier;

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// An identifier matching no case does nothing, but both trees are still refreshed.
			switch (identifier) {
			case ID_BUTTON_UP:
				moveChangeNode(true);
				break;
			case ID_BUTTON_RIGHT:
				onClickRight();
				break;
			case ID_BUTTON_LEFT:
				onClickLeft();
				break;
			case ID_BUTTON_DOWN:
				moveChangeNode(false);
				break;
			case ID_BUTTON_CLEAR:
				onClickClear();
				break;

			}
			currentTreeView.refresh();
			splitSetTreeView.refresh();
		}

		/**
		 * Moves the first selected node of the right tree one place within its parent's child
		 * list. Moving a subset reorders the split root, and moving a tier reorders its subset.
		 * Example: in [A,B,C] with B selected and moving up, the index is 1, removal gives [A,C],
		 * and insertion at 0 gives [B,A,C].
		 */
		private void moveChangeNode(boolean isUp) {
			IStructuredSelection selection = (IStructuredSelection) splitSetTreeView.getSelection();
			if (!selection.isEmpty()) {
				ChangeNode node = (ChangeNode) selection.getFirstElement();
				ChangeNode parent = node.getParent();
				List<ChangeNode> targetList = parent.getChangeNodes();
				int index = targetList.indexOf(node);

				if (index < 0) {
					return;
				}

				// Moving the first node up or the last node down would leave the list, so the
				// press is ignored.
				boolean isFailed = (isUp && index == 0) || (!isUp && index == targetList.size() - 1);

				if (isFailed) {
					return;
				}

				// Removing the node shifts later items left, so inserting at index-1 or index+1 of
				// the shorter list places it one step from where it was. Down example: [A,B,C]
				// becomes [A,C], and inserting at 2 gives [A,C,B].
				targetList.remove(node);
				if (isUp) {
					targetList.add(index - 1, node);
				} else {
					targetList.add(index + 1, node);
				}

			}

		}

		/**
		 * Turns the whole left-tree selection into one new split subset and removes the chosen
		 * tiers from the left root.
		 */
		private void onClickRight() {
			IStructuredSelection selection = (IStructuredSelection) currentTreeView.getSelection();
			if (!selection.isEmpty()) {
				List<ChangeNode> nodes = Arrays.asList(Arrays.asList(selection.toArray()).toArray(new ChangeNode[0]));
				List<Tier> tiers = new ArrayList<Tier>();
				// Drops nodes that are already covered by another selected node, so that no tier
				// is taken twice.
				nodes = trimDup(nodes);
				for (ChangeNode node : nodes) {
					tiers.add(node.getTier());
					TierInfo.getInstance().remove(node, topChangeNodeForCurrent);
					ChangeNode child = node;
					
					// Walks up from the moved node and removes each ancestor that has no children
					// left, so a group emptied by the move does not remain as a row. The walk
					// stops at the first ancestor that still holds children, or at a null parent.
					while (true) {
						ChangeNode parent = child.getParent();
						if (parent == null) {
							break;
						}
						if (parent.hasChangeNode()) {
							break;
						}						
						TierInfo.getInstance().remove(parent, topChangeNodeForCurrent);
						child = parent;
					}

					
					
				}

				// The new subset carries a SPLIT tier and holds fresh ChangeNodes that share the
				// moved tiers; the left tree's node objects are not reused.
				Tier splitTier = new Tier(Tier.TierType.SPLIT);
				ChangeNode subsetSplit = new ChangeNode();
				subsetSplit.setTier(splitTier);

				for (Tier tier : tiers) {
					ChangeNode node = new ChangeNode();
					node.setTier(tier);
					subsetSplit.add(node);
				}
				topChangeNodeForSplit.add(subsetSplit);

				// Captions are renumbered across all subsets after each add. With two subsets
				// already present, the new one becomes Split 2 and the others stay Split 0 and
				// Split 1.
				List<ChangeNode> subsets = topChangeNodeForSplit.getChangeNodes();
				for (int i = 0; i < subsets.size(); i++) {
					subsets.get(i).getTier().setCaption("Split " + i);
				}
			}
		}

		/**
		 * Returns a new filtered list and leaves the argument unchanged. For each node, its direct
		 * children are dropped; if any ancestor of the node is also selected, the node and all its
		 * siblings are dropped as well. Example: if group G and its tier T are both selected, G's
		 * turn removes T, T's turn finds G as an ancestor, and the result is [G].
		 */
		private List<ChangeNode> trimDup(List<ChangeNode> nodes) {
			List<ChangeNode> outputs = new ArrayList<ChangeNode>(nodes);			
			for (ChangeNode node : nodes) {
				for (ChangeNode child : node.getChangeNodes()) {
					outputs.remove(child);
				}
				if (containsParent(nodes, node)) {
					outputs.remove(node);
					for (ChangeNode child : node.getParent().getChangeNodes()) {
						outputs.remove(child);
					}
				}				
			}
			return outputs;
		}

		/**
		 * Checks each ancestor of target in turn up to the root. Recursion ends when getParent
		 * yields null, because a null target returns false before anything is looked up.
		 */
		private boolean containsParent(List<ChangeNode> nodes, ChangeNode target) {
			if (target == null) {
				return false;
			}
			if (nodes.contains(target.getParent())) {
				return true;
			} else {
				return containsParent(nodes, target.getParent());
			}
		}

		/**
		 * Removes the selected nodes, whole subsets or single tiers, from the split root and then
		 * drops subsets left with no tiers. It then rebuilds the left root from the tier structure
		 * minus the tiers still in the split-set.
		 */
		private void onClickLeft() {
			IStructuredSelection selection = (IStructuredSelection) splitSetTreeView.getSelection();
			if (!selection.isEmpty()) {
				List<ChangeNode> nodes = Arrays.asList(Arrays.asList(selection.toArray()).toArray(new ChangeNode[0]));
				for (ChangeNode node : nodes) {
					TierInfo.getInstance().remove(node, topChangeNodeForSplit);
				}

				// Empty subsets are gathered first and removed afterwards, because removing from
				// splitNodes inside its own for-each would throw ConcurrentModificationException.
				List<ChangeNode> emptySplit = new ArrayList<ChangeNode>();
				List<ChangeNode> splitNodes = topChangeNodeForSplit.getChangeNodes();
				for (ChangeNode splitNode : splitNodes) {
					if (!splitNode.hasChangeNode()) {
						emptySplit.add(splitNode);
					}
				}
				for (ChangeNode emptyNode : emptySplit) {
					splitNodes.remove(emptyNode);
				}
				removeSplitFromCurrent();
			}
		}

		/**
		 * Empties the split-set and refills the left root with the tier structure's current
		 * top-level nodes.
		 */
		private void onClickClear() {
			topChangeNodeForSplit.getChangeNodes().clear();
			
			ChangeNode structure = TierInfo.getInstance().getTierStructure();			
			topChangeNodeForCurrent.getChangeNodes().clear();
			for(ChangeNode node : structure.getChangeNodes()) {
				topChangeNodeForCurrent.add(node);
			}
			
		}

	}

}
