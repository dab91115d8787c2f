/*
 * Wraps one JGit repository behind a single shared instance so plugin code can commit, push, pull,
 * branch, merge, reset, stash and fetch, with each library failure rethrown as CommitException.
 * Preferences supply an SSH key folder and a repository path; the key folder feeds a JSch session
 * factory installed just before push and pull, and the repository path is resolved upward to its
 * git directory. A commit runs through commit(String): when a project is set it diffs HEAD, index
 * and work tree, sorts changed paths into project file lists, and, if the message carries the
 * divide marker, lets a listener rewrite or cancel the message before everything is staged and
 * committed. All state lives in the singleton, so a repository, project or caption set by one
 * caller is seen by every other.
 */
package jp.ac.valvivex.cs.se.historef.git;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ac.valvivex.cs.se.historef.tiering.Preference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.StashApplyCommand;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.StashListCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.CannotDeleteCurrentBranchException;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidMergeHeadsException;
import org.eclipse.jgit.api.errors.InvalidRefNameException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.IndexDiff;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.util.FS;

public class GitController {

    /**
     * Single checked wrapper for every failure in this class, so callers catch one type whether
     * the cause was an IOException, a JGit API error or a plain "Repository is null" exception.
     */
    public static class CommitException extends Exception {
        private static final long serialVersionUID = 1L;

        public CommitException(Exception e) {
            super(e);
        }
    }

    /**
     * Marker that, when found inside a message passed to commit(String), makes the commit ask the
     * listener for the final message; it is removed from the text before the listener sees it.
     */
    public static final String DIVIDED_COMMIT_MESSAGE = "Aoihzcih3-90yc aiohcaoihIOHSihcaoihas ";
    /**
     * When the listener returns exactly this string, commit(String) returns true without staging
     * or committing anything.
     */
    public static final String SKIP_DIVIDED_COMMIT_MESSAGE = "Aoihzcihoi;wgsvuigashcaoihas ";

    /**
     * Diff取得用のリスナーイベント
     *
     */
    public interface OnGetDiffListener {
        /**
         * Called from commit(String) only when a project is set and the message contains
         * DIVIDED_COMMIT_MESSAGE; the return value becomes the commit message, and null makes the
         * commit throw SeekException instead.
         */
        public String onGetDiff(
                String message
                , String caption
                , List<IFile> missingFiles
                , List<IFile> modifiedFiles
                , List<IFile> addedFiles
                , List<IFile> removedFiles
                , List<IFile> indexFiles);
        public void onErrorPush();
    }

    private OnGetDiffListener listener;
    public void setOnGetDiffListener(OnGetDiffListener listener){
        this.listener = listener;
    }

    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way in, so
     * every field below is shared by all callers.
     */
    private static final GitController instance = new GitController();

    /**
     * Null until a repository is set; isEnabled and every git operation check it first.
     */
    private Git mGit;
    private IProject project;

    /**
     * Only passed through to the listener's onGetDiff; nothing else here reads it.
     */
    private String caption;

    private ArrayList<IFile> missingFileList;
    private ArrayList<IFile> modifiedFileList;
    private ArrayList<IFile> addedFileList;
    private ArrayList<IFile> removedFileList;
    private ArrayList<IFile> indexChangedFileList;
    private ArrayList<IFile> fileList;
    /**
     * Absolute git directories of repositories that have been committed through commit(String),
     * kept without duplicates and returned as the live list by getGitPathList.
     */
    private ArrayList<String> gitPathList= new ArrayList<>();

    private GitController() {}

    public static GitController getInstance() {
        return instance;
    }

    /**
     * The project field is stored before delegating because the other overload passes this.project
     * to setProject, so reversing these steps would keep the previous project.
     */
    public void loadPreference(IProject project) throws Preference.PreferenceNotFoundException, IOException {
        Preference preference = Preference.load(project);
        this.project = project;

        loadPreference(preference);
    }

    /**
     * Null or a disabled preference both end in PreferenceNotFoundException; otherwise the SSH
     * folder is set before the repository, so an IOException from setRepository still leaves the
     * SSH settings in place but mGit null.
     */
    public void loadPreference(Preference preference) throws Preference.PreferenceNotFoundException, IOException {
        if (preference == null){
            throw new Preference.PreferenceNotFoundException();
        }
        if (preference.isEnable()) {
            setSSHPath(preference.getSshPath());
            setRepository(new File(preference.getGitPath()));

            //set project.
            setProject(project);
        } else {
            throw new Preference.PreferenceNotFoundException();
        }
    }

    /**
     * True once a repository has been set and not cleared by a failed setRepository(File).
     */
    public boolean isEnabled() {
        if (mGit != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only after setSSHPath was given a non-null folder; the session factory uses this to
     * decide whether to add a key and known-hosts file.
     */
    public boolean canRunAsSSH() {
        if (sshWrapper != null) {
            if (sshWrapper.hasFolderPath()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Installed as JGit's global SSH factory by push and pull, so the key folder in sshWrapper
     * applies to those transports.
     */
    class CustomConfigSessionFactory extends JschConfigSessionFactory {
        protected void configure(OpenSshConfig.Host hc, Session session) {
            // With strict checking on, JSch refuses a host whose key is not already in the
            // known-hosts file set in getJSch.
            session.setConfig("StrictHostKeyChecking", "yes");
        }

        @Override
        protected JSch getJSch(final OpenSshConfig.Host hc, FS fs) throws JSchException {
            JSch jsch = super.getJSch(hc, fs);
            // Default identities are dropped first, so only the key from the configured folder is
            // offered; with no folder set, the session gets no identity from here.
            jsch.removeAllIdentity();
            if (canRunAsSSH()) {
                jsch.addIdentity(sshWrapper.getPrivateKey());
                jsch.setKnownHosts(sshWrapper.getKnownHosts());
            }
            return jsch;
        }
    }

    /**
     * Replaces the wrapper each time, so any key name set earlier through setSSHPrivateKey reverts
     * to "id_rsa"; set the key name after this call.
     */
    public void setSSHPath(String sshFolderPath) {
        sshWrapper = new SSHWrapper();
        sshWrapper.setSshFolderPath(sshFolderPath);
    }

    public String getSSHPath() {
    	if (canRunAsSSH()) {
            System.out.println("GitController has ssh-information.");
    	} else {
            System.out.println("GitController has no ssh-information.");
    	}
    	// Returns "" when no folder is set rather than null.
    	return (canRunAsSSH() ? sshWrapper.getSshFolderPath() : "");
    }

    public String getGitPath() {
        // The directory is the git directory itself (for example the .git folder), not the work
        // tree.
        return (isEnabled() ? mGit.getRepository().getDirectory().getAbsolutePath() : "");
    }

    /**
     * Builds key and known-hosts paths by joining the folder and a file name with the platform
     * separator; with folder "/home/u/.ssh" the key path is "/home/u/.ssh/id_rsa". Without a
     * folder both paths are "".
     */
    class SSHWrapper {
        private String sshFolderPath;
        private String privateKeyName = "id_rsa";

        public String getPrivateKey() {
            if (sshFolderPath != null) {
                return sshFolderPath + File.separator + privateKeyName;
            }
            return "";
        }

        public String getKnownHosts() {
            if (sshFolderPath != null) {
                return sshFolderPath + File.separator + "known_hosts";
            }
            return "";
        }

        public boolean hasFolderPath() {
            if (sshFolderPath != null) {
                return true;
            }else {
                return false;
            }
        }

        public void setSshFolderPath(String sshFolderPath) {
            this.sshFolderPath = sshFolderPath;
        }

        public String getSshFolderPath() {
            return this.sshFolderPath;
        }

        public void setPrivateKeyName(String privateKeyName) {
            this.privateKeyName = privateKeyName;
        }

        public String getPrivateKeyName() {
            return this.privateKeyName;
        }

    }

    private SSHWrapper sshWrapper;

    /**
     * Ignored until setSSHPath has created the wrapper.
     */
    public void setSSHPrivateKey(String privateKey) {
        if (sshWrapper != null) {
            sshWrapper.setPrivateKeyName(privateKey);
        }
    }

    public void setRepository(Repository rep) {
        // The old repository is closed only when it differs from the new one, so re-setting the
        // same Repository does not close the object being wrapped.
        if (mGit != null && mGit.getRepository() != rep) {
            mGit.getRepository().close();
        }
        mGit = new Git(rep);
    }

    public void setRepository(File file) throws IOException {
        // Clears mGit before the lookup, so if no git directory is found or the build fails,
        // isEnabled reports false rather than pointing at the closed repository.
        if (mGit != null) {
            mGit.getRepository().close();
        }
        mGit = null;
        // findGitDir searches from the given file upward through parent folders for a git
        // directory, so any path inside a work tree is accepted.
        RepositoryBuilder builder = new RepositoryBuilder().findGitDir(file);
        if (builder.getGitDir() == null) {
            throw new RepositoryNotFoundException(file);
        }
        mGit = new Git(builder.build());
    }

    /**
     * Switches the shared repository for every later call, not only for this commit.
     */
    public boolean commit(Repository rep, String commitMessage) throws CommitException, Seek.SeekException {
        setRepository(rep);
        return commit(commitMessage);
    }

    public boolean commit(File file, String commitMessage) throws CommitException, Seek.SeekException {
        try {
            setRepository(file);
        } catch (IOException e) {
            throw new CommitException(e);
        }
        return commit(commitMessage);
    }

    /**
     * Returns true both after a real commit and when the listener asked to skip; cancellation by
     * the listener surfaces as SeekException, every other failure as CommitException.
     */
    public boolean commit(String commitMessage) throws CommitException, Seek.SeekException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        // Records each repository the first time it is committed through here.
        if (!gitPathList.contains(mGit.getRepository().getDirectory().getAbsolutePath())) {
            gitPathList.add(mGit.getRepository().getDirectory().getAbsolutePath());
        }

        // Without a project, the diff and listener steps are skipped and the message is committed
        // as given.
        if (project != null) {
            // Lists are recreated before buildIndex because includeList appends to them and uses
            // fileList to drop duplicates; without this, files from an earlier commit would carry
            // over.
            initializeList();
            try {
                //get file list from index
                buildIndex();
                if (listener != null) {
                    // If the marker is present but no listener is set, the message is committed
                    // with the marker still in it.
                    if (commitMessage.contains(GitController.DIVIDED_COMMIT_MESSAGE)) {
                        commitMessage = listener.onGetDiff(
                                commitMessage.replaceAll(GitController.DIVIDED_COMMIT_MESSAGE, ""),
                                caption,
                                missingFileList,
                                modifiedFileList,
                                addedFileList,
                                removedFileList,
                                indexChangedFileList);
                    }
                }

                if (commitMessage == null) {
                    throw new Seek.SeekException();
                } else if (commitMessage.equals(SKIP_DIVIDED_COMMIT_MESSAGE)) {
                    return true;
                }

            } catch (IOException e1) {
                throw new CommitException(e1);
            }
        }
        //Commit
        try {
            // Runs for a normal message, or for the listener's replacement message when one was
            // requested.
            doCommits(commitMessage);
        } catch (IOException e) {
            throw new CommitException(e);
        } catch (NoFilepatternException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }

        return true;
    }

    public void push() throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {

            PushCommand pc = mGit.push();

            // The factory is set globally just before the call, so the push transport picks up the
            // configured key and known-hosts file.
            SshSessionFactory.setInstance(new CustomConfigSessionFactory());

            // Pushes every local branch to the remote named "origin".
            pc.setPushAll().setRemote("origin").call();

        } catch (InvalidRemoteException e) {
            throw new CommitException(e);
        } catch (TransportException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void pull() throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {

            PullCommand pc = mGit.pull();
            // Same global SSH factory as push, installed before the pull opens its connection.
            SshSessionFactory.setInstance(new CustomConfigSessionFactory());
            pc.call();

        } catch (InvalidRemoteException e) {
            throw new CommitException(e);
        } catch (TransportException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public String getCurrentBranch() throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            return mGit.getRepository().getBranch();
        } catch (IOException e) {
            throw new CommitException(e);
        }
    }

    public Ref getCurrentRef() throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            // Resolves the short branch name from getCurrentBranch, so "main" finds
            // refs/heads/main.
            return mGit.getRepository().getRef(getCurrentBranch());
        } catch (IOException e) {
            throw new CommitException(e);
        }
    }

    public MergeResult merge(String branchName) throws CommitException, Seek.SeekException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        System.out.println("git merge");
        try {
            MergeCommand mc = mGit.merge();

            // NO_FF makes the merge create a merge commit even when the current branch could
            // simply be moved forward to the other branch.
            MergeResult result = mc.include(mGit.getRepository().getRef(branchName))
            .setFastForward(MergeCommand.FastForwardMode.NO_FF).call();

            return result;
        } catch (NoHeadException e) {
            throw new CommitException(e);
        } catch (ConcurrentRefUpdateException e) {
            throw new CommitException(e);
        } catch (CheckoutConflictException e) {
            throw new CommitException(e);
        } catch (InvalidMergeHeadsException e) {
            throw new CommitException(e);
        } catch (WrongRepositoryStateException e) {
            throw new CommitException(e);
        } catch (NoMessageException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        } catch (IOException e) {
            throw new CommitException(e);
        }
    }

    /**
     * revCount picks the target from the log as in getRevCommit: 1 is HEAD, 2 the next older log
     * entry; 0 or a count beyond the history gives SeekException before anything is reset.
     */
    public void reset(ResetCommand.ResetType type, int revCount) throws CommitException, Seek.SeekException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        RevCommit revCommit = getRevCommit(revCount);

        if (revCommit == null) {
            throw new Seek.SeekException();
        }

        ResetCommand rc = mGit.reset();

        try {
            rc.setMode(type).setRef(revCommit.getName()).call();
        } catch (CheckoutConflictException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    /**
     * Steps the log iterator revCount times and returns the last commit reached, newest first.
     * With a log of five commits, revCount 3 returns the third newest; revCount 0 returns null,
     * and revCount 6 returns null when the iterator runs out.
     */
    public RevCommit getRevCommit(int revCount) throws CommitException {
        RevCommit commit = null;
        Iterator<RevCommit> iterator = getLogsIterable().iterator();
        int i;
        for (i = 0; i < revCount; i++) {
            if (iterator.hasNext()) {
                // revCount 番目のlogまでたどる
                commit = iterator.next();
            } else {
                return null;
            }
        }

        return commit;
    }

    private Iterable<RevCommit> getLogsIterable() throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }
        try {
            // Each call builds a fresh log walk from HEAD, so getRevCommit always starts counting
            // at the current head.
            return mGit.log().call();
        } catch (NoHeadException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void switchBranch(String branchName) throws CommitException {
        try {
            // a branch that exists locally keeps its own commits
            if (isEnabled() && mGit.getRepository().exactRef(Constants.R_HEADS + branchName) == null) {
                createBranch(branchName, null);
            }
        } catch (IOException e) {
            throw new CommitException(e);
        }
        // Checkout runs even when the repository is unset, and then fails with CommitException
        // from checkout's own check.
        checkout(branchName, null);
    }

    public void createBranch(String branchName, RevCommit revCommit) throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            CreateBranchCommand bcc = mGit.branchCreate();
            // Force lets the branch be recreated over an existing one of the same name, and the
            // upstream mode links it to its start point for tracking.
            bcc.setName(branchName).setForce(true).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM);
            if (revCommit != null) {
                bcc.setStartPoint(revCommit);
            } else {
                // Without a commit, the start point is the remote-tracking ref of the branch
                // checked out now, not of the new name: on "main", createBranch("dev", null)
                // starts dev at origin/main.
                bcc.setStartPoint("origin/" + mGit.getRepository().getBranch());
            }
            bcc.call();
        } catch (RefAlreadyExistsException e) {
            throw new CommitException(e);
        } catch (RefNotFoundException e) {
            throw new CommitException(e);
        } catch (InvalidRefNameException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        } catch (IOException e) {
            throw new CommitException(e);
        }
    }

    /**
     * The revCommit argument is not used; only the branch name is checked out.
     */
    public void checkout(String branchName, RevCommit revCommit) throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            CheckoutCommand bcc = mGit.checkout();
            bcc.setName(branchName).call();
            System.out.println("git checkout " + branchName);
        } catch (RefAlreadyExistsException e) {
            throw new CommitException(e);
        } catch (RefNotFoundException e) {
            throw new CommitException(e);
        } catch (InvalidRefNameException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void deleteBranch(String branchName) throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            DeleteBranchCommand dbc = mGit.branchDelete();
            // Force deletes the branch even when its commits are not merged elsewhere.
            dbc.setBranchNames(new String[] { branchName }).setForce(true).call();
            System.out.println(branchName + " is deleted.");
        } catch (NotMergedException e) {
            throw new CommitException(e);
        } catch (CannotDeleteCurrentBranchException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }

    }

    public void add(String filePattern) throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            AddCommand ac = mGit.add();
            ac.addFilepattern(filePattern).call();
        } catch (NoFilepatternException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public Status status() throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            StatusCommand sc = mGit.status();
            // The work-tree iterator is passed in explicitly so the status compares the files on
            // disk against the index and HEAD.
            return sc.setWorkingTreeIt(new FileTreeIterator(mGit.getRepository())).call();
        } catch (NoWorkTreeException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void stashApply() throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            // Applies only the first stash entry, which JGit lists as the newest; an empty stash
            // makes next() throw, and that is wrapped into CommitException by the final catch.
            Iterator<RevCommit> revList = stashList();
            RevCommit rc = revList.next();
            StashApplyCommand sac = mGit.stashApply();
            sac.setStashRef(rc.getName()).call();
        } catch (WrongRepositoryStateException e) {
            throw new CommitException(e);
        } catch (NoHeadException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        } catch (Exception e) {
            throw new CommitException(e);
        }
    }

    public Iterator<RevCommit> stashList() throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            StashListCommand slc = mGit.stashList();
            return slc.call().iterator();
        } catch (InvalidRefNameException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void stashSave(String message) throws CommitException {

        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            StashCreateCommand scc = mGit.stashCreate();
            // The message is used for the stash's index commit.
            scc.setIndexMessage(message).call();
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }
    }

    public void fetch(String branchName) throws CommitException {
        if (!isEnabled()) {
            throw new CommitException(new Exception("Repository is null"));
        }

        try {
            FetchCommand fc = mGit.fetch();
            // Maps one branch to its remote-tracking ref, so "dev" becomes
            // refs/heads/dev:refs/remotes/origin/dev.
            RefSpec spec = new RefSpec(
                    String.format(
                            "refs/heads/%1$s:refs/remotes/origin/%1$s",
                            branchName));
            fc.setRemote("origin").setRefSpecs(spec).call();
        } catch (InvalidRemoteException e) {
            throw new CommitException(e);
        } catch (TransportException e) {
            throw new CommitException(e);
        } catch (GitAPIException e) {
            throw new CommitException(e);
        }

    }

    private void initializeList() {
        fileList = new ArrayList<IFile>();
        modifiedFileList = new ArrayList<IFile>();
        indexChangedFileList = new ArrayList<IFile>();
        missingFileList = new ArrayList<IFile>();
        addedFileList = new ArrayList<IFile>();
        removedFileList = new ArrayList<IFile>();
    }

    /**
     * Each IndexDiff category lands in its own list: added, changed and removed compare the index
     * with HEAD, while missing and modified compare the work tree with the index.
     */
    private void buildIndex() throws IOException {
        IndexDiff indexDiff = getDiff();
        includeList(project, indexDiff.getAdded(), addedFileList);
        includeList(project, indexDiff.getChanged(), indexChangedFileList);
        includeList(project, indexDiff.getRemoved(), removedFileList);
        includeList(project, indexDiff.getMissing(), missingFileList);
        includeList(project, indexDiff.getModified(), modifiedFileList);
    }

    private IndexDiff getDiff() throws IOException {
        // Diffs against HEAD using the files on disk as the work tree, so unstaged edits show up
        // as modified or missing.
        IndexDiff indexDiff = new IndexDiff(mGit.getRepository(), "HEAD", new FileTreeIterator(mGit.getRepository()));
        indexDiff.diff();
        return indexDiff;
    }

    /**
     * Converts repository-relative paths from the diff into project files and appends them to
     * list, also adding each file once to fileList across all categories.
     */
    private void includeList(
            IProject project, Set<String> addedFiles, ArrayList<IFile> list) {

        // the project's folder inside the repository's work tree, "" at its top
        IPath projectPath = project.getLocation().makeRelativeTo(new Path(mGit.getRepository().getWorkTree().getAbsolutePath()));
        // With work tree /repo and project /repo/app the prefix is "app/"; a project at the
        // work-tree root gets "" so every path matches.
        String repoRelativePath = projectPath.isEmpty() ? "" : projectPath.addTrailingSeparator().toString();

        System.out.println("repoRelativePath : "+ repoRelativePath);
        System.out.println("addedFiles's size is "+ addedFiles.size());

        for (String filename : addedFiles) {
            try {

                // Paths outside the project's folder are skipped, so changes elsewhere in the
                // repository never reach the listener.
                if (!filename.startsWith(repoRelativePath)) {
                    continue;
                }

                // Strips the prefix so "app/src/A.java" becomes "src/A.java", the path
                // project.getFile expects.
                String projectRelPath = filename.substring(repoRelativePath.length());

                IFile file = project.getFile(projectRelPath);
                if (file != null) {
                    if (!fileList.contains(file)) {
                        fileList.add(file);
                    }
                    list.add(file);
                } else {
                    System.out.println("Not found: " + filename);
                }
            } catch (Exception e) {
            }
        }
    }

    private void doCommits(String commitMessage) throws IOException, CommitException,
            NoFilepatternException, GitAPIException {

        // Stages all new and modified files under the work tree before committing, so the commit
        // is not limited to what was already staged.
        add(".");

        // Converts CRLF and lone CR line breaks to LF: "a\r\nb\rc" becomes "a\nb\nc".
        commitMessage = commitMessage.replaceAll("\r\n?", "\n");
        // Built from the repository's configured user name and e-mail, and used for both author
        // and committer.
        PersonIdent personIdent = new PersonIdent(mGit.getRepository());
        String userName = personIdent.getName();
        String emailAddress = personIdent.getEmailAddress();
        System.out.println("Commit user information: username is " + userName + ", e-mail:" + emailAddress);

        CommitCommand cc = mGit.commit();
        cc.setMessage(commitMessage);
        cc.setAuthor(personIdent);
        cc.setCommitter(personIdent);
        cc.setReflogComment(generateRefLog(commitMessage));
        cc.call();
    }

    /**
     * Reflog text is the prefix "commit: " after the leading whitespace literal, followed by the
     * first line of the message: "Fix bug\nDetails" gives "commit: Fix bug". A message with no
     * newline, or one starting with a newline (index 0), is appended whole.
     */
    private String generateRefLog(String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("	");
        sb.append("commit: ");
        int i = message.indexOf("\n");
        if (i > 0) {
            sb.append(message.substring(0, i));
        } else {
            sb.append(message);
        }
        return sb.toString();
    }

    /**
     * Setting a project makes commit(String) run the diff and listener steps; null turns them off.
     */
    public void setProject(IProject project) {
        this.project = project;
    }

    public IProject getProject() {
        return this.project;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
    public ArrayList<String> getGitPathList(){
    	return gitPathList;
    }
}
