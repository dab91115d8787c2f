/*
 * Integration tests of GitController, the Git settings dialog, the commit threads of
 * InitGitAndCommitDialog, and splitting a history into commits. Before each test, a bare remote is
 * made in a temporary folder and cloned. The clone gets one pushed "base" commit with A.java as
 * HistoryIT.BASE, is imported as project gitp, and is set up through the "Git settings" dialog,
 * which points the GitController singleton at it. The split tests load a two-change history (a
 * field rename, then indentation), answer the dialogs in advance through Workbench helpers, and
 * inspect the resulting commits and branches with JGit.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import static jp.ac.valvivex.cs.se.fl.player.Workbench.page;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.read;
import static jp.ac.valvivex.cs.se.fl.player.Workbench.write;
import static jp.ac.valvivex.cs.se.historef.change.ChangeTierTest.change;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.ac.valvivex.cs.se.fl.player.Workbench;
import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.ChangeTier.ChangeNode;
import jp.ac.valvivex.cs.se.historef.git.GitController;
import jp.ac.valvivex.cs.se.historef.git.Seek;
import jp.ac.valvivex.cs.se.historef.io.IOUtils;
import jp.ac.valvivex.cs.se.historef.tiering.Preference;
import jp.ac.valvivex.cs.se.historef.tiering.Tier;
import jp.ac.valvivex.cs.se.historef.tiering.Tier.TierType;
import jp.ac.valvivex.cs.se.historef.tiering.TierInfo;
import jp.ac.valvivex.cs.se.historef.ui.HistoryIT;
import jp.ac.valvivex.cs.se.historef.ui.HistoryViewPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Singleton shared across tests; cloneAndConfigure sets it up again before each one.
	 */
	private final GitController controller = GitController.getInstance();
	private Git remote;
	private Git git;
	private String gitDir;
	private IProject project;
	private IFile source;
	private HistoryViewPart view;

	@Before
	public void cloneAndConfigure() throws Throwable {
		// The bare repository is the push target. The clone reaches it by a file URI, so push,
		// fetch and pull all stay local.
		remote = Git.init().setBare(true).setDirectory(tmp.newFolder("remote.git")).call();
		File work = new File(tmp.getRoot(), "work");
		git = Git.cloneRepository().setURI(remote.getRepository().getDirectory().toURI().toString())
				.setDirectory(work).call();
		// Commits made in the clone need an author. Saving the config lets later Git calls on the
		// repository read it.
		git.getRepository().getConfig().setString("user", null, "name", "Tester");
		git.getRepository().getConfig().setString("user", null, "email", "tester@localhost");
		git.getRepository().getConfig().save();
		// Ignoring Eclipse's .project and .settings keeps the status clean once the folder is
		// imported as a project, which theOtherGitCalls asserts first.
		Files.write(new File(work, ".gitignore").toPath(), "/.project\n/.settings/\n".getBytes());
		Files.write(new File(work, "A.java").toPath(), HistoryIT.BASE.getBytes());
		git.add().addFilepattern(".").call();
		git.commit().setMessage("base").call();
		git.push().call();
		gitDir = git.getRepository().getDirectory().getAbsolutePath();
		project = Workbench.project("gitp", work.getAbsolutePath());
		source = project.getFile("A.java");

		view = (HistoryViewPart) page().showView(HistoryViewPart.class.getName());
		// The view answers the diff questions of divided commits unless a test installs its own
		// listener.
		controller.setOnGetDiffListener(view);
		// The settings dialog gets the repository directory in its combo and the project name
		// "gitp" in its text field.
		Workbench.Answer settings = Workbench.whenShell("InitGitSettingsDialog", shell -> {
			Workbench.find(shell, Combo.class, null).setText(gitDir);
			Workbench.find(shell, Text.class, null).setText("gitp");
			Workbench.press(shell, "OK");
		});
		action(view.getViewSite().getActionBars().getMenuManager(), "Git settings").run();
		assertTrue(settings.seen);
	}

	@After
	public void close() {
		git.close();
		remote.close();
	}

	/**
	 * Finds a contributed action by its text and fails the test if there is none.
	 */
	private static org.eclipse.jface.action.IAction action(IContributionManager manager, String text) {
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError("no action " + text);
	}

	private static String fileAt(Repository repository, RevCommit commit) throws Exception {
		try (TreeWalk walk = TreeWalk.forPath(repository, "A.java", commit.getTree())) {
			return new String(repository.open(walk.getObjectId(0)).getBytes());
		}
	}

	private RevCommit head() throws Exception {
		// HEAD is resolved on each call, so it reflects the latest commit, reset or checkout.
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(git.getRepository().resolve("HEAD"));
		}
	}

	@Test
	public void settingsAreStoredInTheProjectAndTaken() throws Throwable {
		assertEquals(gitDir, controller.getGitPath());
		assertEquals(project, controller.getProject());
		// The settings are stored as a gitPath entry in the project's .settings preference file.
		assertTrue(new String(Files.readAllBytes(project.getLocation().append(".settings")
				.append("jp.ac.valvivex.cs.se.fl.player.prefs").toFile().toPath())).contains("gitPath="));
		Preference preference = Preference.load(project);
		assertEquals(gitDir, preference.getGitPath());
		assertTrue(preference.isEnable());
		assertNull(preference.getSshPath());

		// A project with no stored settings loads as null, and loadPreference refuses it.
		IProject other = Workbench.project("nogit", null);
		assertNull(Preference.load(other));
		try {
			controller.loadPreference(other);
			fail("a project without settings was taken");
		} catch (Preference.PreferenceNotFoundException e) {
			// expected
		}
		try {
			// A folder outside any repository raises IOException and leaves the controller
			// disabled.
			controller.loadPreference(new Preference(tmp.newFolder("plain").getPath(), null));
			fail("a folder outside any repository was taken");
		} catch (IOException e) {
			assertFalse(controller.isEnabled());
		}
	}

	@Test
	public void commitOnlyThenPushAndCommit() throws Throwable {
		write(source, "class A { }\n");
		InitGitAndCommitDialog dialog = new InitGitAndCommitDialog(view.getSite().getShell());
		// The thread is run directly on this thread, so it has finished by the next line. The CRLF
		// in the message is stored as LF. With commitOnly true, the remote's master stays at base.
		dialog.new CommitThread(true, "gitp", gitDir, "", "commit\r\nonly").run();
		assertEquals("commit\nonly", head().getFullMessage());
		assertNotEquals(head(), remote.getRepository().resolve("master"));

		write(source, "class A { int n; }\n");
		// With commitOnly false, the commit is also pushed, so the remote's master equals HEAD.
		dialog.new CommitThread(false, "gitp", gitDir, "", "push and commit").run();
		assertEquals("push and commit", head().getFullMessage());
		assertEquals(head().getId(), remote.getRepository().resolve("master"));

		// An empty folder as the git directory makes either mode show an "Error" dialog.
		for (boolean commitOnly : new boolean[] { true, false }) {
			Workbench.Answer error = Workbench.answer("Error", null, "OK");
			dialog.new CommitThread(commitOnly, "gitp", tmp.newFolder().getPath(), "", "nowhere").run();
			assertTrue(error.seen);
		}
	}

	@Test
	public void aDividedCommitAsksTheListenerWhichMaySkipOrStop() throws Throwable {
		final List<String> asked = new ArrayList<String>();
		final String[] answer = { null };
		// Records message, caption and modified files for each question. A null answer stops the
		// commit, SKIP_DIVIDED_COMMIT_MESSAGE makes no commit, and any other string becomes the
		// commit message.
		controller.setOnGetDiffListener(new GitController.OnGetDiffListener() {
			public String onGetDiff(String message, String caption, List<IFile> missing, List<IFile> modified,
					List<IFile> added, List<IFile> removed, List<IFile> index) {
				asked.add(message + "|" + caption + "|" + modified);
				return answer[0];
			}

			public void onErrorPush() {
			}
		});
		write(source, "class A { }\n");
		ObjectId before = head().getId();
		controller.setCaption("Split 1");
		try {
			// The text after the DIVIDED_COMMIT_MESSAGE prefix, here "typed", reaches the listener
			// as the message, and the caption comes from setCaption.
			controller.commit(GitController.DIVIDED_COMMIT_MESSAGE + "typed");
			fail("a null answer did not stop the commit");
		} catch (Seek.SeekException e) {
			// expected
		}
		// Modified files are listed as IFile strings, here L/gitp/A.java.
		assertEquals("[typed|Split 1|[L/gitp/A.java]]", asked.toString());
		answer[0] = GitController.SKIP_DIVIDED_COMMIT_MESSAGE;
		assertTrue(controller.commit(GitController.DIVIDED_COMMIT_MESSAGE));
		// Skipping leaves HEAD where it was, even though A.java is modified.
		assertEquals(before, head().getId());
		answer[0] = "answered";
		assertTrue(controller.commit(GitController.DIVIDED_COMMIT_MESSAGE));
		assertEquals("answered", head().getFullMessage());

		// a project in a folder of the repository: only its own files
		File folder = new File(git.getRepository().getWorkTree(), "sub");
		folder.mkdir();
		Files.write(new File(folder, "B.java").toPath(), "class B { }\n".getBytes());
		git.add().addFilepattern("sub").call();
		git.commit().setMessage("sub").call();
		IProject inner = Workbench.project("sub", folder.getPath());
		write(inner.getFile("B.java"), "class B { int m; }\n");
		write(source, "class A { int n; }\n");
		controller.setProject(inner);
		controller.commit(GitController.DIVIDED_COMMIT_MESSAGE + "inner");
		assertEquals("inner|Split 1|[L/sub/B.java]", asked.get(asked.size() - 1));
	}

	@Test
	public void theOtherGitCalls() throws Throwable {
		assertTrue(controller.status().isClean());
		write(source, "class A { }\n");
		assertFalse(controller.status().isClean());
		// Stashing returns the file to the committed BASE, and applying the stash brings the edit
		// back.
		controller.stashSave("wip");
		assertEquals(HistoryIT.BASE, read(source));
		controller.stashApply();
		assertEquals("class A { }\n", read(source));
		// "one" is committed and pushed to master. The switch to "feature" keeps working on a
		// separate branch, which gets "three".
		controller.commit("one");
		controller.push();
		controller.switchBranch("feature");
		write(source, "class A { int f; }\n");
		controller.commit("three");

		File other = tmp.newFolder("other");
		// A second clone pushes "two" on top of "one". Fetching updates origin/master, and
		// checkout plus pull move master to "two".
		try (Git second = Git.cloneRepository().setURI(remote.getRepository().getDirectory().toURI().toString())
				.setDirectory(other).call()) {
			Files.write(new File(other, "B.java").toPath(), "class B { }\n".getBytes());
			second.add().addFilepattern(".").call();
			second.commit().setMessage("two").setAuthor("Other", "o@localhost").setCommitter("Other", "o@localhost").call();
			second.push().call();
			controller.fetch("master");
			assertEquals(second.getRepository().resolve("HEAD"), git.getRepository().resolve("refs/remotes/origin/master"));
			controller.checkout("master", null);
			controller.pull();
			assertEquals(second.getRepository().resolve("HEAD"), head().getId());
		}
		// From "two", this hard reset lands on its parent, "one".
		controller.reset(ResetType.HARD, 2);
		assertEquals("one", head().getFullMessage());
		// The feature branch still holds "three".
		controller.switchBranch("feature");
		assertEquals("feature", controller.getCurrentBranch());
		assertEquals("three", head().getFullMessage());
	}

	/**
	 * Runs an external command with the test's standard streams and requires exit code 0. The
	 * joined command is the failure message.
	 */
	private static void run(String... command) throws Exception {
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void pushOverSshUsesTheChosenSshFolder() throws Throwable {
		// Without an OpenSSH server the test is skipped, not failed.
		Assume.assumeTrue("no OpenSSH server on this machine", new File("/usr/sbin/sshd").exists());
		File ssh = tmp.newFolder(".ssh");
		// The client key is written in PEM format with no passphrase. Copying its public half to
		// authorized_keys lets the current user log in with it.
		run("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", ssh + "/id_rsa");
		run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", ssh + "/host_key");
		Files.copy(new File(ssh, "id_rsa.pub").toPath(), new File(ssh, "authorized_keys").toPath());
		int port;
		// Binding port 0 lets the system choose a free port, which is read and released for sshd
		// to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A host key on a non-default port is listed as "[host]:port". The second field of the
		// .pub file is the encoded key.
		String hostKey = new String(Files.readAllBytes(new File(ssh, "host_key.pub").toPath())).split(" ")[1];
		Files.write(new File(ssh, "known_hosts").toPath(),
				("[127.0.0.1]:" + port + " ecdsa-sha2-nistp256 " + hostKey + "\n").getBytes());
		// JSch 0.1.x signs with ssh-rsa (SHA-1), which OpenSSH no longer accepts by default
		Files.write(new File(ssh, "sshd_config").toPath(), ("Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + ssh
				+ "/host_key\nAuthorizedKeysFile " + ssh + "/authorized_keys\nPubkeyAcceptedAlgorithms +ssh-rsa\n"
				+ "StrictModes no\nUsePAM no\nPasswordAuthentication no\nPidFile " + ssh + "/sshd.pid\n").getBytes());
		new File("/run/sshd").mkdirs();
		// -D keeps sshd in the foreground and -e sends its log to stderr, so destroying the
		// process in finally stops the server.
		Process server = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", ssh + "/sshd_config").inheritIO().start();
		try {
			// Waits up to 50 tries of 100 ms for sshd to accept connections.
			for (int i = 0; i < 50; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			// Points origin at the bare remote over SSH as the current user. The commit thread is
			// given the ssh folder, where the key and known_hosts were written.
			git.getRepository().getConfig().setString("remote", "origin", "url", "ssh://" + System.getProperty("user.name")
					+ "@127.0.0.1:" + port + remote.getRepository().getDirectory().getAbsolutePath());
			git.getRepository().getConfig().save();
			write(source, "class A { int ssh; }\n");
			new InitGitAndCommitDialog(view.getSite().getShell()).new CommitThread(false, "gitp", gitDir,
					ssh.getAbsolutePath(), "over ssh").run();
			assertEquals("over ssh", head().getFullMessage());
			assertEquals(head().getId(), remote.getRepository().resolve("master"));
		} finally {
			server.destroy();
		}
	}

	/** A rename of the field n, then white space: in the first tab, or inside the new name. */
	private static List<Change> renameThenIndent(StringBuilder text, boolean inside) {
		String f = "/gitp/A.java";
		List<Change> changes = new ArrayList<Change>();
		// In BASE, the rename's chunks are at 15 and, searching from 20, at 42. The fixed epochs 1
		// to 4 keep the chunks in order.
		changes.add(change("Rename Field", HistoryIT.edit(text, f, 0, "n;", "count;", 1L),
				HistoryIT.edit(text, f, 20, "n;", "count;", 2L)));
		// With inside set, a space goes at the index of "count" plus 2, which is 17, in the middle
		// of the renamed field. Otherwise the first tab at 10 becomes four spaces. The second
		// chunk replaces the next tab found from 20.
		changes.add(change("Typing", inside ? HistoryIT.edit(text, f, text.indexOf("count") + 2, "", " ", 3L)
				: HistoryIT.edit(text, f, 0, "\t", "    ", 3L), HistoryIT.edit(text, f, 20, "\t", "    ", 4L)));
		return changes;
	}

	/** The split-set [WHITE_SPACE], [RENAME_FIELD]. */
	private static ChangeNode whiteSpaceThenRenameField() {
		// The root carries the ALL tier, with one SPLIT node per tier in commit order: white space
		// first, then the rename.
		ChangeNode splitSet = new ChangeNode().setTier(TierInfo.getInstance().getTier(TierType.ALL));
		for (TierType type : new TierType[] { TierType.WHITE_SPACE, TierType.RENAME_FIELD }) {
			ChangeNode split = new ChangeNode().setTier(new Tier(TierType.SPLIT));
			split.add(new ChangeNode().setTier(TierInfo.getInstance().getTier(type)));
			splitSet.add(split);
		}
		return splitSet;
	}

	/** A pre-commit hook of the repository, a shell line run in the work tree. */
	private void preCommit(String line) throws IOException {
		// The hook goes in the repository's hooks folder and is made executable. A non-zero exit
		// from its line refuses the commit.
		File hook = new File(git.getRepository().getDirectory(), "hooks/pre-commit");
		hook.getParentFile().mkdirs();
		Files.write(hook.toPath(), ("#!/bin/sh\n" + line + "\n").getBytes());
		hook.setExecutable(true);
	}

	/** Loads a history whose changes the file holds. */
	private ChangeHistory loadHistory(List<Change> changes, String text) throws Exception {
		// The file is given the text that already holds every change, so it matches the loaded
		// history.
		write(source, text);
		ChangeHistory history = new ChangeHistory();
		for (Change c : changes) {
			history.add(c);
		}
		IProject data = Workbench.project("gitdata", null);
		IFile file = data.getFile("history.xml");
		file.create(new FileInputStream(IOUtils.saveChangeHistoryAsXml(data, history)), true, null);
		view.load(file);
		controller.loadPreference(project);
		// Returns the history the view loaded, not the local object.
		return TierInfo.getInstance().getChangeTier().getChangeHistory();
	}

	@Test
	public void splitMakesOneCommitPerSplitAndMergesThem() throws Throwable {
		StringBuilder text = new StringBuilder(HistoryIT.BASE);
		ChangeHistory history = loadHistory(renameThenIndent(text, false), text.toString());
		ObjectId base = head().getId();

		// The split-set dialog moves WHITE_SPACE and then RENAME_FIELD to the split list with the
		// arrow button before OK.
		Workbench.Answer splitSet = Workbench.whenShell("Create Split-set", shell -> {
			Tree current = Workbench.find(shell, Tree.class, null);
			Workbench.select(current, "WHITE_SPACE");
			Workbench.press(shell, "\u2192");
			Workbench.select(current, "RENAME_FIELD");
			Workbench.press(shell, "\u2192");
			Workbench.press(shell, "OK");
		});
		// Each split asks for its commit message in a dialog titled with the tier name. The
		// answers are prepared before the split runs, and the "Historef" error dialog must not
		// appear.
		Workbench.Answer first = Workbench.answer("WHITE_SPACE", "Indent with spaces", "Start");
		Workbench.Answer second = Workbench.answer("RENAME_FIELD", "Rename n to count", "Start");
		Workbench.Answer error = Workbench.answer("Historef", null, "OK");
		action(view.getViewSite().getActionBars().getToolBarManager(), "Split").run();
		assertFalse(error.message, error.seen);
		assertTrue(splitSet.seen);
		assertTrue(first.seen);
		assertTrue(second.seen);

		Repository repository = git.getRepository();
		// After the split, master is checked out again and tempBranch is gone. HEAD merges base
		// with the chain base, indent, rename.
		assertEquals("master", repository.getBranch());
		assertNull(repository.resolve("refs/heads/tempBranch"));
		RevCommit merge = head();
		assertEquals(2, merge.getParentCount());
		assertEquals(base, merge.getParent(0).getId());
		try (RevWalk walk = new RevWalk(repository)) {
			RevCommit rename = walk.parseCommit(merge.getParent(1));
			RevCommit indent = walk.parseCommit(rename.getParent(0));
			assertEquals("Rename n to count", rename.getFullMessage());
			assertEquals(text.toString(), fileAt(repository, rename));
			assertEquals("Indent with spaces", indent.getFullMessage());
			// The indent commit holds BASE with only the tabs changed, proving the indentation was
			// moved before the rename. The rename commit holds the full text.
			assertEquals(HistoryIT.BASE.replace("\t", "    "), fileAt(repository, indent));
			assertEquals(base, indent.getParent(0).getId());
		}
		assertEquals(text.toString(), new String(Files.readAllBytes(source.getLocation().toFile().toPath())));
		assertEquals(2, history.getChanges().size());
	}

	@Test
	public void aHistoryThatCannotBeReorderedIsLeftAsItWas() throws Throwable {
		StringBuilder text = new StringBuilder(HistoryIT.BASE);
		// white space inside the renamed field: it cannot move before the rename
		List<Change> changes = renameThenIndent(text, true);
		// The inserted space's offset (17) is noted before loading, to check it is unchanged after
		// the failed split.
		int inside = changes.get(1).getChildren().get(0).getOffset();
		ChangeHistory history = loadHistory(changes, text.toString());
		List<Change> order = new ArrayList<Change>(history.getChanges());
		ObjectId before = head().getId();

		Workbench.Answer error = Workbench.answer("Historef", null, "OK");
		// split returns false and shows the error. History order, offsets, file, HEAD and branch
		// all stay as they were.
		assertFalse(view.split(whiteSpaceThenRenameField()));
		assertTrue(error.seen);
		assertEquals(order, history.getChanges());
		assertEquals(inside, history.getChanges().get(1).getChildren().get(0).getOffset());
		assertEquals(text.toString(), read(source));
		assertEquals(before, head().getId());
		assertEquals("master", git.getRepository().getBranch());
	}

	@Test
	public void aRefusedSplitCommitUndoesTheSplitAndKeepsTheBranch() throws Throwable {
		// Gives master a local commit that the remote does not have.
		git.commit().setMessage("local").call();
		StringBuilder text = new StringBuilder(HistoryIT.BASE);
		ChangeHistory history = loadHistory(renameThenIndent(text, false), text.toString());
		ObjectId before = head().getId();
		// The hook refuses any commit whose A.java contains "count": the indent commit passes and
		// the rename commit is refused. Both message dialogs still appear, and HEAD, branch, file
		// and history come back as before, with tempBranch removed.
		preCommit("! grep -q count A.java");
		Workbench.Answer first = Workbench.answer("WHITE_SPACE", "Indent with spaces", "Start");
		Workbench.Answer second = Workbench.answer("RENAME_FIELD", "Rename n to count", "Start");
		Workbench.answer("Historef", null, "OK");
		assertFalse(view.split(whiteSpaceThenRenameField()));
		assertTrue(first.seen);
		assertTrue(second.seen);
		assertEquals(before, head().getId());
		assertEquals("master", git.getRepository().getBranch());
		assertNull(git.getRepository().resolve("refs/heads/tempBranch"));
		assertEquals(text.toString(), read(source));
		assertEquals(2, history.getChanges().size());
	}

	@Test
	public void aRefusedFirstCommitOfAnUncleanTreeRedoesTheChanges() throws Throwable {
		StringBuilder text = new StringBuilder(HistoryIT.BASE);
		ChangeHistory history = loadHistory(renameThenIndent(text, false), text.toString());
		// The untracked B.java makes the tree unclean, and "exit 1" refuses every commit.
		Files.write(new File(git.getRepository().getWorkTree(), "B.java").toPath(), "class B { }\n".getBytes());
		preCommit("exit 1");
		// The dialog with this escaped title is answered "Work in progress". After the refusal,
		// the file again holds every change and the history keeps both.
		Workbench.Answer first = Workbench.answer("\u958b\u59cb\u72b6\u614b\u304c\u30af\u30ea\u30fc\u30f3\u3067\u306a\u3044\u306e\u3067"
				+ "\u30b3\u30df\u30c3\u30c8\u3092\u3057\u3066\u304f\u3060\u3055\u3044\u3002", "Work in progress", "Start");
		assertFalse(view.split(whiteSpaceThenRenameField()));
		assertTrue(first.seen);
		assertEquals(text.toString(), read(source));
		assertEquals(2, history.getChanges().size());
	}
}
