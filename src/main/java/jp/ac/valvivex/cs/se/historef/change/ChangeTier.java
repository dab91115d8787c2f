/*
 * Keeps a tree of ChangeNode objects that groups a ChangeHistory's changes by Tier under a root
 * node of the ALL tier. Inserting a change looks up its tier's node and, when that node is absent,
 * creates the missing ancestors one level per lookup. readyReorder rebuilds the tree and zeroes
 * the tier order numbers. It then walks a split-set tree to number tiers and move changes onto
 * them. Node lists are returned live and changed in place, and progress is logged to standard
 * output.
 */
package jp.ac.valvivex.cs.se.historef.change;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo.TIERING_MODE;

public class ChangeTier {
	private final ChangeHistory changeHistory;
	/**
	 * Root node of the ALL tier; parse() refills it but never replaces it.
	 */
	private ChangeNode topChangeNode;
	
	public ChangeTier(ChangeHistory changeHistory) {
		this.changeHistory = changeHistory;
		topChangeNode = new ChangeNode();
		
		topChangeNode.setTier(TierInfo.getInstance().getTier(TierType.ALL));
	}
	
	/**
	 * Discards everything under top and rebuilds it from the raw changes. When the tiering mode is
	 * NONE the changes go flat under top; otherwise each goes through insert, which creates the
	 * nodes on its tier's ancestor path.
	 */
	public void parse(ChangeNode top){
		List<Change> changes = changeHistory.getRawChanges();
		top.getChangeNodes().clear();
		top.getChanges().clear();
		
		if(TierInfo.getInstance().getMode().equals(TIERING_MODE.NONE)){
			for(Change change : changes){
				top.add(change);
			}
			return ;
		}
		
		for(Change change : changes){
			//Changeを挿入する
			insert(change, top);
		}
	}
	
	/**
	 * 変更を適切にツリーに挿入する。
	 */
	public void parse(){
		//Changeを回す
		parse(topChangeNode);
		showStructure(topChangeNode, "topParent");
	}

	/**
	 * Moves each child whose parent tier is neither null nor ALL under a sibling of that parent
	 * tier, or under a new node of it. The pass repeats while anything moved, so ancestors build
	 * up one level per pass.
	 */
	private void completionTier(ChangeNode top) {
		if(top.hasChangeNode()){
			List<ChangeNode> changeNodes = top.getChangeNodes();
			List<ChangeNode> tempNodes = new ArrayList<ChangeNode>();

			boolean isChanged = false;
			for(ChangeNode cn : changeNodes){
				if(cn.getTier().getParentTier() != null){
					System.out.println("ChangeNode.parentTier is " + cn.getTier().getParentTier().toString());
					if(cn.getTier().getParentTier().equals(TierInfo.getInstance().getTier(TierType.ALL))){
						tempNodes.add(cn);
						continue;
					}
							
					ChangeNode changeNode = null;
					
					for(ChangeNode tcn : changeNodes){
						if(tcn.getTier().equals(cn.getTier().getParentTier())){
							changeNode = tcn;
							break;
						}
					}
					
					if(changeNode == null){
						changeNode = new ChangeNode();
						changeNode.setTier(cn.getTier().getParentTier());
						tempNodes.add(changeNode);
					}
					changeNode.add(cn);
					isChanged = true;
				}
			}
			
			changeNodes.clear();
			for(ChangeNode cn : tempNodes){
				top.add(cn);
			}
			
			if(isChanged){
				completionTier(top);
			}
		}
	}

	/**
	 * A child with the same tier as top is replaced by its own children, or kept if it has none,
	 * and then every child is trimmed in turn; e.g. ALL > [ALL > [Y]] becomes ALL > [Y].
	 */
	private void trimChangeNodes(ChangeNode top) {
		if(top.hasChangeNode()){
			List<ChangeNode> changeNodes = top.getChangeNodes();
			List<ChangeNode> tempNodes = new ArrayList<ChangeNode>();
			
			for(ChangeNode cn : changeNodes){
				if(!cn.getTier().equals(top.getTier())){//Add changeNode if its tier differs from top's.
					tempNodes.add(cn);
					continue;
				}
				
				if(cn.hasChangeNode()){
					tempNodes.addAll(cn.getChangeNodes());
				}else{
					tempNodes.add(cn);
				}
			}

			changeNodes.clear();
			
			//Insert all node to top.
			for(ChangeNode cn : tempNodes){
				top.add(cn);
			}
			
			//Trim children recursively.
			for(ChangeNode cn : tempNodes){
				trimChangeNodes(cn);
			}
		}
	}
	
	public String toStringStructure(){
		StringBuffer sb = new StringBuffer();
		sb.append("Structure:\n");
		
		parseStructure(sb, topChangeNode, 0);
		return sb.toString();
	}
	
	private void showStructure(ChangeNode node, String identifier){
		System.out.println("ShowStructure:" + identifier);

		StringBuffer sb = new StringBuffer();
		
		parseStructure(sb, node, 0);
		System.out.println(sb.toString());
	}
    
	/**
	 * Indents two spaces per level and replaces the last indent with a marker, so depth 2 gives "
	 * ■". A node with child nodes prints only those, leaving out its own changes.
	 */
	private void parseStructure(StringBuffer sb, ChangeNode node, int tierCount){
		for(int i=0; i< tierCount; i++){
			if(i != tierCount -1){
				sb.append("  ");
			} else {
				sb.append("■");
			}
		}
		
		sb.append(node.getTier().getType());
		sb.append(":");
		sb.append(node.toString());
		sb.append("\n");
		
		if(node.hasChangeNode()){		
			for(ChangeNode cn : node.changeNodes){
				parseStructure(sb, cn, tierCount+1);
			}
		} else if(node.hasChange()){
			for(Change change : node.changes){
				parseStructure(sb, change, tierCount+1);
			}
		}
	}

	private void parseStructure(StringBuffer sb, Change change, int tierCount){
		for(int i=0; i< tierCount; i++){
			if(i != tierCount -1){
				sb.append("  ");
			} else {
				sb.append("*");
			}
		}
		
		sb.append(change.toString());
		sb.append("\n");
	}
    
	/**
	 * ParseNodeTier
	 */
	private void parseNotFirstTier(List<ChangeNode> changeNodeChildren, List<ChangeNode> changeNodes){

		// Groups the children by parent tier, using their own tier when the parent is null or ALL,
		// with one new node per group in order of first appearance. Each pass fills the group
		// started at oldHead and sets nextHead to the first index of a tier not yet grouped; a
		// pass that finds none ends the loop. Parent tiers [A, B, A, C] give passes from 0, 1 and
		// 3 and the groups A{0,2}, B{1} and C{3}.
		if(!changeNodeChildren.isEmpty()){
			List<Tier> checkedTier = new ArrayList<Tier>();
			int nextHead = 0;
			int oldHead = nextHead;
		
			do{
				ChangeNode changeNode = new ChangeNode();
				for(int i = oldHead; i<changeNodeChildren.size(); i++){
					ChangeNode cn = changeNodeChildren.get(i);
					Tier parentTier = cn.getTier().getParentTier();
					
					if(parentTier == null || parentTier.toString().equals(TierType.ALL.toString())){
						System.out.println("Warning oldHead:" + oldHead + " nextHead:" + nextHead + " i:" + i + "! parentTier is null. This tier is " + cn.getTier().toString() + " No." + cn.getTier().getId());
						parentTier = cn.getTier();
					}
					
					if(!changeNode.hasChangeNode()){					
						changeNode.add(cn);
						changeNode.setTier(parentTier);
						checkedTier.add(parentTier);
					} else if(parentTier.equals(changeNode.getTier())){
						changeNode.add(cn);
					} else {
						if(!checkedTier.contains(parentTier)){
							if(oldHead == nextHead){
								nextHead = i;
							}
						}
					}
				}
				
				if(changeNode.hasChangeNode()){
					changeNodes.add(changeNode);
				}
				
				if(oldHead == nextHead){
					break;
				}
				oldHead = nextHead;
			} while(true);
		}
	}
	
	/**
	 * Uses the same passes as parseNotFirstTier but groups by each change's own tier. The first
	 * group fills the given changeNode, which is not added to changeNodes here. Each later group
	 * gets a fresh node, appended before its pass.
	 */
	private void parseFirstTier(List<Change> changes, List<ChangeNode> changeNodes, ChangeNode changeNode){
		if(!changes.isEmpty()){
			List<Tier> checkedTier = new ArrayList<Tier>();
			int nextHead = 0;
			int oldHead = nextHead;
		
			do{
				for(int i = oldHead; i< changes.size(); i++){
					Change change = changes.get(i);
					if(!changeNode.hasChange()){					
						changeNode.add(change);
						changeNode.setTier(change.getTier());
						checkedTier.add(change.getTier());
					} else if(change.getTier().equals(changeNode.getTier())){
						changeNode.add(change);
					} else {
						if(!checkedTier.contains(change.getTier())){
							if(oldHead == nextHead){
								nextHead = i;
							}
						}
					}
				}
				if(oldHead == nextHead){
					break;
				}
				oldHead = nextHead;
				changeNode = new ChangeNode();
				changeNodes.add(changeNode);
			} while(true);
		}
	}
	
	/**
	 * Each getChangeNodeNearRoot call creates at most one missing level, so this repeats until the
	 * node returned has exactly this tier.
	 */
	public ChangeNode getChangeNode(Tier tier){
		ChangeNode cn = null;
		do{
			cn = getChangeNodeNearRoot(tier, topChangeNode);
			if(cn.getTier().equals(tier)){
				break;
			}
		} while(true);

		return cn;
	}

	/**
	 * Also stops when two calls in a row return equal nodes. That happens when the tier's chain
	 * ends in a null parent that is absent, so the root keeps coming back; the result then lacks
	 * the requested tier.
	 */
	public ChangeNode getChangeNode(Tier tier, ChangeNode topChangeNode){
		ChangeNode cn = null;
	
		ChangeNode old = null;
		do{
			cn = getChangeNodeNearRoot(tier, topChangeNode);
			if(cn.getTier().equals(tier)){
				break;
			}
			
			if(old != null && old.equals(cn)){
				break;
			}
			old = cn;
		} while(true);

		return cn;
	}
	
	/**
	 * When neither the tier's node nor its parent's node exists, recurses upward and returns the
	 * ancestor node it creates, or the root. With C under B under A, and A's parent being the
	 * root's tier, three calls on a bare root create A, then B, then C.
	 */
	public ChangeNode getChangeNodeNearRoot(Tier tier, ChangeNode topChangeNode){
		ChangeNode cn = findChangeNode(tier, topChangeNode);
		if(cn != null){
			return cn;
		}
		
		Tier parent = tier.getParentTier();
		if(parent != null){
			ChangeNode changeNode = findChangeNode(parent, topChangeNode);
			if(changeNode != null){
				System.out.println("対象のChangeNodeが存在しないため作成します。" + tier.toString());
				ChangeNode cNode = new ChangeNode();
				cNode.setTier(tier);
				changeNode.add(cNode);
				return cNode;
			}
			
			cn = getChangeNodeNearRoot(parent, topChangeNode);
		} else {
			cn = topChangeNode;
		}

		return cn;
	}

	private ChangeNode findChangeNode(Tier tier, ChangeNode changeNode){
		System.out.println("次の階層を探索します。" + tier.toString());

		if(changeNode.getTier().equals(tier)){
			System.out.println("対象のChangeNodeが見つかりました。" + tier.toString());
			return changeNode;
		} else {
			if(changeNode.hasChangeNode()){
				List<ChangeNode> changeNodes = changeNode.getChangeNodes();
				
				ChangeNode cn = null;
				for(ChangeNode node : changeNodes){
					cn = findChangeNode(tier, node);
					if(cn != null){
						return cn;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A null split set gives an empty list. Each split gets tiers.size()+1 when it is reached and
	 * shares that number with its matched tiers. So a first split whose search adds two tiers is 1
	 * and the second split is 3; tiers left at zero are numbered afterwards.
	 */
	public List<Tier> readyReorder(ChangeNode splitSetNode) {
		List<Tier> tiers = new ArrayList<Tier>();
		
		if(splitSetNode != null){
			parse();
			
			preParseForReorder();
			
			System.out.println("splitSetNodesize" + splitSetNode.getChangeNodes().size());
			for(ChangeNode splitNode : splitSetNode.getChangeNodes()){
				Tier splitTier = splitNode.getTier();
				splitTier.setOrderNumber(tiers.size()+1);
				
				for(ChangeNode node : splitNode.getChangeNodes()){
					System.out.println("nodeTier:" + node.getTier().toString());
					parseForReorder(tiers, topChangeNode, node.getTier(), splitTier);
				}
			}
			
			postParseForReorder(tiers);
		}
		
		return tiers;
	}
	
	/**
	 * 全てのChangeのTierのオーダー番号を０にする
	 */
	private void preParseForReorder() {
		for(Change change : changeHistory.getChanges()){
			change.getTier().setOrderNumber(0);
		}
	}
	
	/**
	 * オーダー番号が０のままのTierに番号を振る
	 */
	private void postParseForReorder(List<Tier> tiers) {
		// Each still-zero tier's node tier is appended, numbered with the new list size and given
		// to the node's changes. Once a tier is numbered, later changes sharing it skip this
		// branch.
		int additionNum = 1;
		for(Change change : changeHistory.getChanges()){
			Tier tier = change.getTier();
			if(tier.getOrderNumber() == 0){
				ChangeNode target = getChangeNode(tier, topChangeNode);
				Tier cnTier = target.getTier();
				tiers.add(cnTier);
				cnTier.setOrderNumber(tiers.size());
				
				for(Change c : target.getChanges()){
					c.setTier(cnTier);
				}
			}
		}
	}

	/**
	 * @param tiers Tierリスト
	 * @param target 変更対象TierNode
	 * @param orderTier 変更先TierNodeの親オーダーTier
	 */
	private boolean parseForReorder(List<Tier> tiers, ChangeNode changeNode, Tier target, Tier orderTier) {
		// On a match the target gets orderTier's number, its leaf changes move onto it, and true
		// ends the search. A refactoring last-node tier of the target's type instead gets a fresh
		// SPLIT tier numbered by list size. Returning false then skips that subtree, while its
		// siblings are still searched.
		if(changeNode != null){
			if(changeNode.getTier().equals(target)){//ターゲットが持つChangeが対象のTier
				tiers.add(target);
				target.setOrderNumber(orderTier.getOrderNumber());
				
				showStructure(changeNode, target.getType());
				
				numberingForSwap(tiers, changeNode, target);
				return true;
			} else {
				//ターゲットがSplitTier版
				Tier cnTier = changeNode.getTier();
				if(target.isRefactoring() && target.isLastNode() && cnTier.isRefactoring() && cnTier.isLastNode()){
					if(target.getType().equals(cnTier.getType())){
						Tier tier = new Tier(TierType.SPLIT);
						tiers.add(tier);
						tier.setOrderNumber(tiers.size());
						
						numberingForSwap(tiers, changeNode, tier);
						return false;
					}
				}
			}
			
			List<ChangeNode> children = changeNode.getChangeNodes();
			for(ChangeNode cn : children){
				if(parseForReorder(tiers, cn, target, orderTier)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 全てのTierTypeについてダミーのChangeを挿入したツリーを作成する。
	 */
	public ChangeNode generateStructure() {
		ChangeNode top = new ChangeNode();//まずはトップを作成する。
		top.setTier(TierInfo.getInstance().getTier(TierType.ALL));//Set top tier

		// Every type but ALL, NONE, USER_DEFINED and SPLIT gets one dummy Change. insert then
		// builds that type's node and its ancestors in the new tree, without touching this
		// object's own tree.
		for(TierType type : TierType.values()){
			switch(type){
			case ALL:
			case NONE:
			case USER_DEFINED:
			case SPLIT:
				break;
			default:
				Tier tier = TierInfo.getInstance().getTier(type);
				Change c = new Change();
				c.setTier(tier);
				insert(c, top);				
				break;
			}
		}
		
		showStructure(top, "Split");
		return top; 
	}

	/**
	 * 
	 * @param tiers 変更先Tiersへの参照
	 * @param changeNode 変更対象のChangeNode(orderNumberはセット済みであることが前提)
	 */
	private void numberingForSwap(List<Tier> tiers, ChangeNode changeNode, Tier target) {
		// Only leaf nodes are reached, so changes held by a node that also has child nodes keep
		// their tier.
		if(changeNode.hasChangeNode()){
			for(ChangeNode cn : changeNode.getChangeNodes()){
				numberingForSwap(tiers, cn, target);
			}
		} else if (changeNode.hasChange()){
			for(Change c : changeNode.getChanges()){
				c.setTier(target);
			}
		}
	}
	
	public void remove(Change change) {
		remove(change, topChangeNode);
	}
	
	public void remove(ChangeNode node) {
		remove(node, topChangeNode);
	}
	
	/**
	 * List.remove uses ChangeNode.equals, which compares tier text. If target holds no such child,
	 * the first child of target's parent with that text is removed instead.
	 */
	public void remove(ChangeNode node, ChangeNode top){
		ChangeNode target = findChangeNode(node.getTier(), top);
		
		if(target != null){
			if(!target.getChangeNodes().remove(node)){
				target.getParent().getChangeNodes().remove(node);
			}
		}
	}
	
	public void remove(Change change, ChangeNode top){
		ChangeNode target = findChangeNode(change.getTier(), top);
		
		if(target != null){
			target.getChanges().remove(change);
		}
	}
	
	public void insert(Change change, ChangeNode topChangeNode) {
		ChangeNode target = getChangeNode(change.getTier(), topChangeNode);
		
		target.add(change);
	}

	public void insert(Change change) {
		insert(change, topChangeNode);
	}

	/**
	 * Adds changeNode as a child of the node found or created for its own tier.
	 */
	public void insert(ChangeNode changeNode, ChangeNode topChangeNode) {
		ChangeNode target = getChangeNode(changeNode.getTier(), topChangeNode);
		
		target.add(changeNode);
	}

	public void insert(ChangeNode changeNode) {
		insert(changeNode, topChangeNode);
	}
	
	public ChangeHistory getChangeHistory() {
		return changeHistory;
	}

	public ChangeNode getTopChangeNode() {
		return topChangeNode;
	}
	
	public static class ChangeNode{
		/**
		 * Null after the no-arg constructor until setTier or add(Change) runs; toString and equals
		 * dereference it.
		 */
		private Tier tier;
		private final List<Change> changes = new ArrayList<Change>();
		private final List<ChangeNode> changeNodes = new ArrayList<ChangeNode>();
		private ChangeNode parent;
		
		public ChangeNode(){};
		
		public ChangeNode(Change change) {
			add(change);
		}
		
		public void add(ChangeNode changeNode){
			changeNodes.add(changeNode);
			changeNode.setParent(this);
		}
		
		/**
		 * Overwrites this node's tier, so the tier follows the last change added.
		 */
		public void add(Change change){
			changes.add(change);
			change.setParentNode(this);
			setTier(change.getTier());
		}
		
		public ChangeNode setTier(Tier tier) {
			this.tier = tier;
			return this;
		}
		
		public boolean hasChange(){
			if(changes.size() == 0){
				return false;
			} else {
				return true;
			}
		}
		
		public boolean hasChangeNode(){
			if(changeNodes.size() == 0){
				return false;
			} else {
				return true;
			}
		}
		
		public boolean isEmpty(){
			if(!hasChange() && !hasChangeNode()){
				return true;
			} else {
				return false;
			}
		}
		
		public boolean hasMultiChanges(){
			if(changes.size() <= 1){
				return false;
			} else {
				return true;
			}
		}
		
		public boolean hasMultiChangeNodes(){
			if(changeNodes.size() <= 1){
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Returns the only change, or null when there are none or more than one.
		 */
		public Change asChange(){
			if(changes.size() == 0 || hasMultiChanges()){
				return null;
			} else {
				return changes.get(0);
			}
		}
		
		public ChangeNode asChangeNode(){
			if(changeNodes.size() == 0 || hasMultiChangeNodes()){
				return null;
			} else {
				return changeNodes.get(0);
			}
		}
		
		/**
		 * Two nodes are equal when their tier strings match, which remove(ChangeNode, ChangeNode)
		 * relies on.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ChangeNode){
				return ((ChangeNode) obj).toString().equals(this.toString());
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			return tier.toString();
		}
		
		public Tier getTier() {
			return tier;
		}
		
		public List<Change> getChanges() {
			return changes;
		}
		
		public List<ChangeNode> getChangeNodes() {
			return changeNodes;
		}

		public void setParent(ChangeNode parent) {
			this.parent = parent;
		}

		public ChangeNode getParent() {
			return parent;
		}
	}
}
