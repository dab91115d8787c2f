/*
 * Workspace tree picker whose result is reduced to the project that owns the first selected
 * element.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * プロジェクト選択ダイアログ
 *
 */
public class SelectProjectDialog extends ElementTreeSelectionDialog
{
	public SelectProjectDialog(Shell parent, IWorkspaceRoot root)
	{
		super(parent, new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());

		setInput(root);
	}

	/**
	 * Declared final, so the call in the constructor cannot reach a subclass override.
	 */
	@Override
	public final void setInput(Object input)
	{
		super.setInput(input);
	}

	@Override
	public IProject[] getResult()
	{
		Object[] result = super.getResult();

		if (result == null)
		{
			return null;
		}

		IProject project;

		// A file or folder resolves to its project; any other element is cast directly to
		// IProject. When there is a result, the returned array holds exactly one project.
		if (result[0] instanceof IFile)
		{
			project = ((IFile) result[0]).getProject();
		}
		else if (result[0] instanceof IFolder)
		{
			project = ((IFolder) result[0]).getProject();
		}
		else
		{
			project = (IProject) result[0];
		}

		IProject[] results = { project };

		return results;
	}
}
