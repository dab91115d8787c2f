/*
 * Stores a project's Git folder and optional SSH folder in its project-scoped preferences, under
 * this plug-in's node, and reads them back. load treats a missing gitPath as no settings at all,
 * whatever sshPath holds.
 */
package jp.ac.valvivex.cs.se.historef.tiering;

import jp.ac.valvivex.cs.se.fl.player.Activator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The Git settings of a project (.git and .ssh folders), kept in the
 * project's preferences.
 */
public class Preference {

	/**
	 * Carries no message; the history view catches it when a project has no Git settings.
	 */
	public static class PreferenceNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static final String GIT_PATH = "gitPath";
	private static final String SSH_PATH = "sshPath";

	private final String gitPath;
	private final String sshPath;

	public Preference(String gitPath, String sshPath) {
		this.gitPath = gitPath;
		this.sshPath = sshPath;
	}

	/**
	 * @return the project's settings, null when it has none
	 */
	public static Preference load(IProject project) {
		Preferences node = new ProjectScope(project).getNode(Activator.ID);
		String gitPath = node.get(GIT_PATH, null);
		return gitPath == null ? null : new Preference(gitPath, node.get(SSH_PATH, null));
	}

	public void store(IProject project) throws BackingStoreException {
		Preferences node = new ProjectScope(project).getNode(Activator.ID);
		node.put(GIT_PATH, gitPath);
		// A null or empty SSH path removes the key instead of storing "", so load then returns
		// null for it.
		if (sshPath == null || sshPath.isEmpty()) {
			node.remove(SSH_PATH);
		} else {
			node.put(SSH_PATH, sshPath);
		}
		// Without flush the values stay only in memory.
		node.flush();
	}

	/**
	 * Settings with an empty Git path exist but count as off.
	 */
	public boolean isEnable() {
		return !gitPath.isEmpty();
	}

	public String getGitPath() {
		return gitPath;
	}

	public String getSshPath() {
		return sshPath;
	}
}
