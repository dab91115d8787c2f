/*
 * Lets the user move selected changes and change nodes to another tier of the change tree held by
 * the TierInfo singleton. ConnectTierAction reads a viewer's selection, gathers the chosen nodes
 * and changes (a chunk counts as its parent change) and opens the dialog. The dialog's tree shows
 * the change tier with the chosen elements highlighted. Clicking a node or change records its tier
 * as the destination and gates the OK button. On OK, each selected element is detached from its
 * parent, given the destination tier and reinserted through TierInfo; ancestors left empty are
 * pruned, and the viewer is then refreshed.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.change.Chunk;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class ManualMoveTierDialog extends ElementTreeSelectionDialog {


	/** ツリーにおいて、最後にクリックしたChange,ChangeNodeのTierを示す */
	private Tier parentTier;

	/**
	 * Shared by the colour sample in the dialog and by LabelProvider, which marks the elements
	 * being moved.
	 */
	private static final Color selectedColor = new Color(Display.getDefault(), 160,160,210);


	public ManualMoveTierDialog(Shell parent, List<Change> changes, List<ChangeNode> changeNodes) {
		// The tree's root comes from the change tier; the two lists only drive the highlighting.
		super(parent, new LabelProvider(changes, changeNodes), new ContentProvider());

		setInput(TierInfo.getInstance().getChangeTier());
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite initialized = (Composite) super.createDialogArea(parent);

		// The colour sample group is appended below the tree that super.createDialogArea built.
		initDialogArea(initialized);

		// The listener can only be added here, after super has created the tree viewer.
		getTreeViewer().addSelectionChangedListener(new TreeViewListener());

		return initialized;
	}

	private void initDialogArea(final Composite composite) {
		GridLayout panelLayout = new GridLayout();
		panelLayout.numColumns = 1;
		panelLayout.makeColumnsEqualWidth = false;

		Group colorGroup = new Group(composite, SWT.NONE);
		colorGroup.setText("The background color of selected tiers");
		colorGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		colorGroup.setLayout(panelLayout);

		// テキスト
		Text selectedText = new Text(colorGroup, SWT.BORDER | SWT.SINGLE);
		// The sample box serves as a legend for the highlight colour used in the tree.
		selectedText.setBackground(selectedColor);
		selectedText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Set by TreeViewListener on each click. It is null before any node or change is clicked, and
	 * null when the last clicked node has no direct changes.
	 */
	public Tier getParentTier() {
		return parentTier;
	}


	class TreeViewListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(final SelectionChangedEvent event) {
			final IStructuredSelection selection = (IStructuredSelection) event.getSelection();

			if (!selection.isEmpty()) {

				final Object firstObject = selection.getFirstElement();

				final List<Object> objects = Arrays.asList(selection.toArray());

				if(firstObject instanceof ChangeNode) {
					// Only the first element decides the result. Filtering by its type means
					// changeNodes[0] is that first element. A node without direct changes clears
					// the destination and disables OK.
					final ChangeNode[] changeNodes = objects.stream().filter(ChangeNode.class::isInstance).toArray(ChangeNode[]::new);

					if(changeNodes[0].hasChange()) {
						parentTier = changeNodes[0].getTier();
					} else {
						parentTier = null;
					}
					getOkButton().setEnabled(changeNodes[0].hasChange());
				}
				else if (firstObject instanceof Change) {
					final Change[] changes = objects.stream().filter(Change.class::isInstance).toArray(Change[]::new);

					// A clicked change always supplies its tier and enables OK.
					parentTier = changes[0].getTier();
					getOkButton().setEnabled(true);
				}
				else if (firstObject instanceof Chunk) {
					// Chunks are ignored
				} else {
					System.out.println("selection changed. firstObject is unknown");
				}
			}
		}
	}






	/**
	 * Action labelled "Connect", shown with the workbench's shared paste icon, that moves the
	 * current selection of the given viewer.
	 */
	public static class ConnectTierAction extends Action {

		final StructuredViewer viewer;

		public ConnectTierAction(final StructuredViewer viewer) {
			this.viewer = viewer;
			setText("Connect");
			setToolTipText("Connect");
			setEnabled(true);

			final Image img = PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_TOOL_PASTE);

			setImageDescriptor(ImageDescriptor.createFromImage(img));
		}

		@Override
		public void run() {
			// Runs only while the viewer's display is still alive.
			if (!viewer.getControl().getDisplay().isDisposed()) {
				final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				if (!selection.isEmpty()) {
					final List<Object> objects = Arrays.asList(selection.toArray());



					// Changes are deduplicated because several chunks can share a parent change.
					// These lists only feed the dialog's highlighting; the move itself walks the
					// raw selection.
					final List<ChangeNode> changeNodes = new ArrayList<ChangeNode>();
					final List<Change> changes = new ArrayList<Change>();

					for(Object obj : objects) {
						if(obj instanceof ChangeNode) {
							changeNodes.add((ChangeNode) obj);
						} else if(obj instanceof Change) {
							Change c = (Change) obj;
							if(!changes.contains(c)) {
								changes.add(c);
							}
						} else if(obj instanceof Chunk) {
							Change c = ((Chunk) obj).getParent();
							if(!changes.contains(c)) {
								changes.add(c);
							}
						} else {
							System.out.println("selection changed. firstObject is unknown");
						}
					}

					connect(changes, changeNodes, objects);

				}
			}
		}

		private void connect(final List<Change> changes, final List<ChangeNode> changeNodes, final List<Object> objects) {
			final ManualMoveTierDialog dialog = new ManualMoveTierDialog(viewer.getControl().getShell(), changes, changeNodes);

			// Nothing moves if the dialog is cancelled or the last click left no destination tier.
			// The viewer is refreshed in every case.
			if (dialog.open() == Window.OK) {
				final Tier parentTier = dialog.getParentTier();
				if (parentTier != null) {
					for(Object obj : objects) {
						if(obj instanceof ChangeNode) {
							final ChangeNode changeNode = (ChangeNode) obj;
							insert(changeNode, parentTier);
						} else if(obj instanceof Change) {
							final Change change = (Change) obj;
							insert(change, parentTier);
						} else if(obj instanceof Chunk) {
							final Change change = ((Chunk) obj).getParent();
							insert(change, parentTier);
						}
					}
				}
			}

			viewer.refresh();
		}

		/** changeNodeを、parentTierに属するノードの子として接続する
		 * 移し替えた結果、空になったノードを削除する
		 * @param changeNode 接続するノード
		 * @param parentTier 接続先ノードが属するtier */
		private void insert(final ChangeNode changeNode, final Tier parentTier) {
			// 親ノードの子リストから削除
			ChangeNode parentNode = changeNode.getParent();
			// The node is detached from its old parent first. The old parent is kept in parentNode
			// for the pruning loop below.
			parentNode.getChangeNodes().remove(changeNode);

			// 所属tierの変更　　間違いがないように子ノードも設定していく。改良の余地アリ
			changeNode.setTier(parentTier);
			// Only the node and its direct changes are given the new tier; deeper child nodes keep
			// theirs.
			for (final Change change : changeNode.getChanges()) {
				change.setTier(parentTier);
			}

			// 挿入
			TierInfo.getInstance().insert(changeNode);

			// 移しかえた結果、空になったノードを削除する
			while (parentNode.isEmpty()) {
				// Prunes upward. For example, moving the only child of P, where P sits under the
				// top node T, empties P, so P is removed from T. T has no parent, so the loop
				// stops, and the top node stays even when empty.
				final ChangeNode temp = parentNode.getParent();
				if(temp == null) { break; } // トップの親を削除しないよう
				temp.getChangeNodes().remove(parentNode);
				parentNode = temp;
			}
		}


		private void insert(final Change change, final Tier parentTier) {
			// 親ノードの子リストから削除
			ChangeNode parentNode = change.getParentNode();
			// Same steps as the node overload, applied to one change taken from its parent node's
			// change list.
			parentNode.getChanges().remove(change);

			// 所属tierの変更
			change.setTier(parentTier);

			// 挿入
			TierInfo.getInstance().insert(change);

			// 移しかえた結果、空になったノードを削除する
			while (parentNode.isEmpty()) {
				final ChangeNode temp = parentNode.getParent();
				if(temp == null) { break; } // トップの親を削除しないよう
				temp.getChangeNodes().remove(parentNode);
				parentNode = temp;
			}
		}
	}

	public static class ContentProvider implements ITreeContentProvider {





		@Override
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// 処理なし
		}

		@Override
		public void dispose() {
			// 処理なし
		}

		@Override
		public Object[] getElements(final Object input) {
			// The tree has a single root, the top node of the given ChangeTier; any other input
			// type fails the cast.
			return new ChangeNode[] { ((ChangeTier) input).getTopChangeNode() };
		}

		@Override
		public Object[] getChildren(final Object parent) {
			if (parent instanceof ChangeNode) {
				final ChangeNode changeNode = (ChangeNode) parent;
				final Object[] changeNodes = changeNode.getChangeNodes().toArray();
				final Object[] changes = changeNode.getChanges().toArray();
				// Child nodes come first, then changes. For example, 2 nodes and 3 changes give 5
				// entries, with the changes at indices 2 to 4.
				final Object[] output = new Object[changeNodes.length + changes.length];
				for (int i = 0; i < changeNodes.length; i++) {
					output[i] = changeNodes[i];
				}
				for (int i = 0; i < changes.length; i++) {
					output[i + changeNodes.length] = changes[i];
				}
				return output;
			} else {
				// Changes and any other elements are leaves.
				return null;
			}
		}

		@Override
		public boolean hasChildren(final Object parent) {
			final boolean isChangeNode = parent instanceof ChangeNode;
			if(isChangeNode) {
				final ChangeNode node = (ChangeNode)parent;
				// Reports children from a node's direct changes or child nodes, matching what
				// getChildren returns.
				return (node.hasChange() || node.hasChangeNode());
			}
			return false;
		}

		@Override
		public Object getParent(final Object child) {
			if (child instanceof ChangeNode) {
				return ((ChangeNode) child).getParent();
			}
			if (child instanceof Change) {
				return ((Change) child).getParentNode();
			}
			return null;
		}
	}

	public static class LabelProvider extends ColumnLabelProvider {

		/**
		 * The elements being moved; equals decides which rows get the highlight.
		 */
		private List<Change> changes;
		private List<ChangeNode> changeNodes;

		public LabelProvider(List<Change> changes, List<ChangeNode> changeNodes) {
			this.changes = changes;
			this.changeNodes = changeNodes;
		}

		private String replace(final String str) {
			// replaceAll treats its argument as a regex, so only the two-character sequence
			// newline followed by carriage return is removed, not either character alone.
			return str.replaceAll("\n\r","");
		}

		/**
		 * Nodes and changes are labelled by toString only when they have a tier; every other case
		 * gives null.
		 */
		private String getStr(Object obj) {
			if(obj instanceof ChangeNode) {
				ChangeNode changeNode = (ChangeNode)obj;
				if(changeNode.getTier()!=null) {
					return changeNode.toString();
				}
			}
			if(obj instanceof Change) {
				Change c = (Change) obj;
				if(c.getTier()!=null) {
					return c.toString();
				}
			}
			return null;
		}

		@Override
		public Color getBackground(final Object element) {
			// Elements in the moved lists get the highlight colour; returning null keeps the
			// viewer's default background.
			if(element instanceof ChangeNode) {
				ChangeNode elNode = (ChangeNode) element;
				if(changeNodes.contains(elNode)) { return selectedColor; }
			}
			if(element instanceof Change) {
				Change c = (Change) element;
				if(changes.contains(c)) { return selectedColor; }
			}
			return null;
		}

		@Override
		public String getText(final Object obj) {
			return replace(getStr(obj));
		}
	}
}
