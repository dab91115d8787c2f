/*
 * Handles the add-method keyboard shortcut. It takes the active workbench window's active editor
 * and, if that editor is a text editor, delegates to AddMethodAction.addMethod, so the shortcut
 * and the editor action share one code path. A missing window, a missing editor or a non-text
 * editor is logged and the command ends. It always returns null.
 */
package jp.ac.valvivex.cs.se.fl.player;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class AddMethodHandler extends AbstractHandler {

    private static Logger log = LoggerFactory.getLogger(AddMethodHandler.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent
     * )
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        log.info("Shortcut keystoke occured.");

        IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            log.error("ActiveWorkbenchWindow is null.");
        } else {
            IEditorPart editor = window.getActivePage().getActiveEditor();
            if (editor == null) {
                log.error("ActiveEditor is null.");
            } else if (!(editor instanceof ITextEditor)) {
                log.error("editor is not ITextEditor ({})", editor.getClass());
            } else {
                // The cast is guarded by the instanceof check just above.
                AddMethodAction.addMethod((ITextEditor) editor);
            }
        }
        return null;
    }
}
