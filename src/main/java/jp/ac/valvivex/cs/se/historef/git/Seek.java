/*
 * Splits the recorded change history into a series of Git commits, one per run of neighbouring
 * changes that the order meta-change's comparator treats as equal. execute saves the history to
 * XML, applies the ordering, computes the split positions, undoes every change, then creates and
 * checks out a temporary branch. It re-applies one segment at a time, saving and committing after
 * each. Finally it merges the temporary branch back, deletes it and rebuilds the history from the
 * XML file. All undo and redo steps go through the shared MetaChangeStack.
 */
package jp.ac.valvivex.cs.se.historef.git;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.git.GitController.CommitException;
import jp.ac.valvivex.cs.se.historef.io.IOUtils;
import jp.ac.valvivex.cs.se.historef.metachange.Addition;
import jp.ac.valvivex.cs.se.historef.metachange.ApplyChange;
import jp.ac.valvivex.cs.se.historef.metachange.CodeUndo;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChange;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeFailure;
import jp.ac.valvivex.cs.se.historef.metachange.MetaChangeStack;
import jp.ac.valvivex.cs.se.historef.metachange.refactor.OrderMetaChange;

import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.Status;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class Seek {
	/**
	 * Fixed name of the temporary branch: created before the split commits, then deleted after the
	 * merge or during recovery.
	 */
	private static final String BRANCH_NAME = "tempBranch";

	/**
	 * Extends Throwable directly, so callers must declare or catch it. count is set by the bulk
	 * undoCode so that a caller can reverse exactly the undos that succeeded.
	 */
	public static class SeekException extends Throwable {
		private static final long serialVersionUID = 1L;
		private int count;

		public SeekException() {
		}

		public SeekException(Exception e) {
			super(e);
		}

		public void setCount(final int count) {
			this.count = count;
		}
	}

	/**
	 * Shared singleton stack. Every CodeUndo, Addition and ApplyChange applied here is pushed onto
	 * it, and redoCode pops from it.
	 */
	private final MetaChangeStack mcstack = MetaChangeStack.getInstance();
	private final CommitActor actor = new CommitActor();

	private void forceCommitOperation() {
		// ここに来た時点でコミットボタンは有効化済みで、
		// コミット情報を入力する欄はアクティブ状態
		// コミット情報を入力する欄（テキストボックス）のフォーカスを外し
		// 強制的に入力内容をコミット情報欄に適用する
		final IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		final IEditorPart editor = page.getActiveEditor();
		if (editor != null) {
			editor.setFocus();
		}

	}

	/**
	 * Returns false when the history is empty or the pre-split commit of an unclean tree fails.
	 * Returns true after the merge and history reload. On failure it tries to put the code back
	 * before throwing.
	 */
	public boolean execute(final ChangeHistory history,
			final OrderMetaChange orderMetaChange) throws SeekException,
					MetaChangeFailure {
		forceCommitOperation();
		// 現在の作業ブランチを保持。復帰予定
		String currentBranch;
		try {
			currentBranch = GitController.getInstance().getCurrentBranch();
		} catch (CommitException e1) {
			throw new SeekException(e1);
		}
		final List<Change> changes = history.getRawChanges();
		final int historySize = changes.size();
		
		// コミットを要求可能なチェンジログが存在しない時は中断
		if(historySize == 0){
			return false;
		}
		
		// The snapshot written here is the only source used later to rebuild the history, both
		// after a successful merge and in recovery.
		final String fileName = IOUtils.saveChangeHistoryAsXml(
				GitController.getInstance().getProject(), history);
		
		if (!applyMetaChange(orderMetaChange)) {
			throw new SeekException();
		}

		final List<Integer> positionList = getSplitPosition(changes,
				orderMetaChange);

		try {
			// Undoes one step per recorded change. On failure, e.count undos have succeeded and
			// are reversed before rethrowing. An out-of-range index just stops the undoing early.
			undoCode(history, changes.size());
		} catch (SeekException e) {
			// 何かあったら、undoまで巻き戻して、脱出
			redoCode(e.count);
			throw e;
		} catch (ArrayIndexOutOfBoundsException e) {
			// 範囲外は無視して続行
		}

		// Saves the fully undone code to disk, so that the status check and the first commit see
		// the starting state.
		doSaveFile();
		int commitCount = 0; 
		
		boolean isClean = true;
		boolean branched = false;
		try {
			final Status status = actor.status();
			if (!(isClean = status.isClean())) {
				System.out.println("git status is not clean");
				// An unclean tree is committed first as its own commit. recovery later resets 2
				// commits instead of 1 because of it.
				actor.setMessage(GitController.DIVIDED_COMMIT_MESSAGE);
				GitController.getInstance()
						.setCaption("開始状態がクリーンでないのでコミットをしてください。");
				if (!actor.commitOnly()) {
					return false;
				}
				commitCount++;
			}
			actor.createBranch(BRANCH_NAME);
			actor.checkout(BRANCH_NAME);
			// Set only after both branch calls succeed. The finally block relies on this,
			// including on the early return false, to redo all historySize undos and save again.
			branched = true;
		} catch (CommitException e) {
			throw new SeekException(e);
		} finally {
			// 一時ブランチに移れなかった時は、undoしたコードを戻す
			if (!branched) {
				redoCode(historySize);
				doSaveFile();
			}
		}

		// 各分割単位でコミット
		for (int i = 0; i < positionList.size() - 1; i++) {
			final int oldPosition = positionList.get(i);
			final int newPosition = positionList.get(i + 1);
			final int redoCount = newPosition - oldPosition;
			System.out.println("redoCount:" + redoCount);

			// redoCode pops CodeUndo entries off the stack, so the changes come back in their
			// recorded order, up to index newPosition-1.
			redoCode(redoCount);
			doSaveFile();
			System.out.println("分割コミット。 分割番号:" + i);

			// The message comes from the tier of the last change in the segment. An empty result
			// falls back to the shared divided-commit message.
			String commitMessage = history.getChanges().get(newPosition - 1).getTier()
					.toCommitMessage();
			if (commitMessage.isEmpty()) {
				commitMessage = GitController.DIVIDED_COMMIT_MESSAGE;
			}
			actor.setMessage(commitMessage);
			GitController.getInstance()
					.setCaption(history.getChanges().get(newPosition - 1).getTier()
							.toString());

			// 各分割単位でコミット。
			try {
				if(actor.commitOnly()){
					commitCount++;
				} else {
					throw new SeekException();
				}
			} catch (SeekException e) {
				try {
					// 元のブランチにあるのは、開始時のコミットだけ
					recovery(history, currentBranch, newPosition, fileName,
							isClean ? 1 : 2);
				} catch (CommitException cause) {
					cause.printStackTrace();
				}
				throw e;
			}
		}
//TODO pushしない場合は、mergeもしない
		try {
			actor.checkout(currentBranch);
			actor.merge(BRANCH_NAME);
			actor.deleteBranch(BRANCH_NAME);
			// The in-memory history is cleared and refilled with an Addition meta-change for each
			// change in the saved XML, so the refill also goes through the stack.
			history.getRawChanges().clear();
			final ChangeHistory ch = IOUtils.loadXmlAsChangeHistory(fileName,
					GitController.getInstance().getProject());
			for (final Change c : ch.getRawChanges()) {
				applyMetaChange(new Addition(history, c));
			}
			System.out.println("merge and push are succeeded.");
		} catch (CommitException e1) {
			throw new SeekException(e1);
		}
		return true;
	}

	/*
	 * 分割時点（コミット時点）のインデックスを取得する。 最初は必ず0
	 * 
	 * @param changes 分割後に取得したオリジナルのchangeList
	 * 
	 * @param orderMetaChange 分割軸のメタチェンジ
	 * 
	 * @return 分割時点（コミット時点）のインデックス一覧
	 */
	private List<Integer> getSplitPosition(final List<Change> changes,
			final OrderMetaChange orderMetaChange) throws MetaChangeFailure {
		// Saves the editor after the ordering has been applied, so the file on disk matches the
		// reordered history.
		doSaveFile();// 分割軸を適用してからコミット。
		final List<Integer> positionList = new ArrayList<Integer>();
		// 先頭の場所は無条件で登録
		positionList.add(0);
		// 分割軸を取得
		final Comparator<Change> comparator = orderMetaChange.getComparator();

		// A new position is recorded wherever two neighbours compare unequal. For example, with
		// groups A,A,B,B,C the list becomes [0,2,4,5]. A single change gives [0,1].
		for (int i = 0; i < changes.size() - 1; i++) {
			final Change c1 = changes.get(i);
			final Change c2 = changes.get(i + 1);
			final int compare = comparator.compare(c1, c2);
			if (compare == 0) {
				System.out.println("同族なのでスキップ");
				continue;
			} else {
				System.out.println("異族なので記録");
				positionList.add(i + 1);
			}
		}
		// 最後のポジションも登録する
		positionList.add(changes.size());
		for (int i = 0; i < positionList.size(); i++) {
			System.out.println("PositionList:" + positionList.get(i));
		}
		return positionList;
	}

	// コミットに失敗した時に、コミットを取り消して、
	// メタチェンジした境界に戻す
	// つまり、もともと普通にリファクタリングだけやった普通の開発状態と同じにせよ

	/*
	 * 1 コードをundoしてセーブする
	 * 
	 * 2 オリジナルの作業ブランチに戻る
	 * 
	 * 3 一時的作ったブランチ切断
	 * 
	 * 4 ソフトリセット成功したオリジナルコミットの数分。
	 * 
	 * 5 メタチェンジ最終状態だけ追加
	 * 
	 * @param history ChangeHistoryインスタンス
	 * 
	 * @param branchName 作業状態ブランチ名（分割前の状態）
	 * 
	 * @param undoCount undoする回数（何回redoしたか）
	 * 
	 * @param fileName ChangeHistoryファイル名
	 * 
	 * @param resetCount リセット回数
	 */
	private void recovery(final ChangeHistory history, final String branchName,
			final int undoCount, final String fileName, final int resetCount)
					throws SeekException, CommitException {
		// undoCode
		try {
			// Rethrows unchanged, so the partial count set by the bulk undoCode reaches the
			// caller.
			undoCode(history, undoCount);
		} catch (final SeekException e1) {
			throw e1;
		}
		doSaveFile();
		// 一時ブランチのコミットに作業ツリーを合わせる（undo後の状態は元のブランチにある）
		actor.resetHard(1);
		// 元のブランチに戻る。
		actor.checkout(branchName);
		// 一時ブランチ削除
		actor.deleteBranch(BRANCH_NAME);
		// ソフトリセット
		actor.resetSoft(resetCount);

		// ソフトリセットしたのでHISTORY読み込み直し
		history.getRawChanges().clear();
		final ChangeHistory ch = IOUtils.loadXmlAsChangeHistory(fileName,
				GitController.getInstance().getProject());
		for (final Change c : ch.getRawChanges()) {
			// The history is rebuilt with ApplyChange instead of the Addition used after a
			// successful merge.
			applyMetaChange(new ApplyChange(history, c));
		}
	}

	// コード上で保存
	private void doSaveFile() {
		// Saves the active editor with a null progress monitor. If no editor is active, nothing is
		// saved.
		final IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		final IEditorPart editor = page.getActiveEditor();
		if (editor != null) {
			editor.doSave(null);
		}
	}
	
	/**
	 * Pops count entries from the meta-change stack. Each failure is printed and skipped, so the
	 * loop always runs count times.
	 */
	private void redoCode(final int count) {
		for (int j = 0; j < count; j++) {
			redoCode();
		}
	}

	private void redoCode() {
		try {
			mcstack.undo();
		} catch (final MetaChangeFailure e) {
			e.printStackTrace();
		}
	}

	private void undoCode(final ChangeHistory history, final int count)
			throws SeekException {
		// Stops at the first failure and records j, the number of undos that completed, before
		// rethrowing.
		for (int j = 0; j < count; j++) {
			try {
				undoCode(history);
			} catch (final SeekException e) {
				e.setCount(j);
				throw e;
			}
		}
	}

	private void undoCode(final ChangeHistory history) throws SeekException {
		if (!applyMetaChange(new CodeUndo(history))) {
			throw new SeekException();
		}
	}

	/**
	 * Turns a MetaChangeFailure into false, so callers decide whether the failure aborts the seek.
	 */
	private boolean applyMetaChange(final MetaChange mc) {
		try {
			mcstack.applyMetaChange(mc);
		} catch (final MetaChangeFailure e) {
			return false;
		}
		return true;
	}

	class CommitActor {

		// TODO プロジェクト間のパス構成は、各PCの実態にするWindowsは
		// "C://~~~/.ssh/id_rsa"

		private String sshPath;

		private String message = "default";

		public CommitActor() {
		}

		/**
		 * Returns false both when GitController.commit reports failure and when it throws
		 * CommitException. The caller turns false into a SeekException.
		 */
		public boolean commitOnly() throws SeekException {
			try {
				if(GitController.getInstance().commit(message)){
					System.out.println("Commit only success.");	
				}else{
					return false;
				}
			} catch (final CommitException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// コミットしてからプッシュする
		public void commitAndPush() throws SeekException {
			try {
				if (GitController.getInstance().commit(message)) {
					System.out.println("Commit success.");
					GitController.getInstance().push();
					System.out.println("Push success.");
				}
			} catch (final CommitException e) {
				e.printStackTrace();
			}
		}

		// コミットされて無くても、push遂行できるようにする
		public void pushOnly() throws SeekException {
			// pushがそもそも失敗してエラーだったらリカバリ処理
			try {
				GitController.getInstance().push();
				System.out.println("Push success.");
			} catch (final CommitException e) {
				e.printStackTrace();
				throw new SeekException();
			}

		}

		public void deleteBranch(final String branchName)
				throws CommitException {
			GitController.getInstance().deleteBranch(branchName);
		}

		public void resetSoft(final int revCount) throws CommitException, SeekException {
			GitController.getInstance().reset(ResetType.SOFT, revCount);
		}

		/**
		 * Exceptions from the hard reset are printed and swallowed, so recovery goes on to the
		 * checkout even if this reset fails.
		 */
		public void resetHard(final int revCount) {
			try {
				GitController.getInstance().reset(ResetType.HARD, revCount);
			} catch (final CommitException e) {
				e.printStackTrace();
			} catch (final SeekException e) {
				e.printStackTrace();
			}
		}

		public void createBranch(final String branchName)
				throws CommitException {
			GitController.getInstance().createBranch(branchName, null);

		}

		public void fetch(final String branchName) throws CommitException {

			GitController.getInstance().fetch(branchName);
		}

		public void checkout(final String branchName) throws CommitException {
			GitController.getInstance().checkout(branchName, null);
		}

		public Status status() throws CommitException {
			return GitController.getInstance().status();
		}

		public void stashSave(final String message) throws CommitException {

			GitController.getInstance().stashSave(message);
		}

		public void stashApply() throws CommitException {
			GitController.getInstance().stashApply();
		}

		public MergeResult merge(final String branchName)
				throws CommitException, SeekException {
			return GitController.getInstance().merge(branchName);
		}

		public void setMessage(final String message) {
			this.message = message;
		}
	}

}
