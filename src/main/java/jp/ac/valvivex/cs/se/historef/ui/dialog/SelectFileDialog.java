/*
 * Workspace tree picker that narrows the selection to one file. A name suffix can be required by
 * calling setSuffix before the result is read.
 */
package jp.ac.valvivex.cs.se.historef.ui.dialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SelectFileDialog extends ElementTreeSelectionDialog
{
	/**
	 * 選択対象ファイルの拡張子 nullの場合は制限なし
	 */
	private String suffix = null;

	public SelectFileDialog(Shell parent, IWorkspaceRoot root)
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
	public IFile[] getResult()
	{
		Object[] result = super.getResult();

		if (result == null)
		{
			return null;
		}

		IFile file = null;

		// Only the first selected element counts. For example, with suffix ".java", Foo.java
		// yields a one-element array, while Foo.txt, a folder or a project yields null.
		Object firstResult = result[0];
		if(firstResult instanceof IFile
				&& !(firstResult instanceof IFolder)) {
			file = (IFile) firstResult;
			if(suffix != null
					&& !file.getName().endsWith(suffix)) {
				file = null;
			}
		}

		if(file == null) {
			return null;
		}

		IFile[] results = { file };

		return results;
	}

	/**
	 * @param suffix the suffix to set
	 */
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}
}
