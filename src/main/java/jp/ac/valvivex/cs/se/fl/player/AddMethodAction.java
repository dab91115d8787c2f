/*
 * Resolves the Java element at the caret of a Java editor and, when it is a method, passes it to
 * the player view, which marks that method relevant or appends it to the problem. The workbench
 * hands this delegate its editor through setActiveEditor, and run then works on the editor stored
 * there. The static addMethod holds the whole path, so the keyboard handler can reach the same
 * logic without this delegate. Each failure along the way is only logged.
 */
package jp.ac.valvivex.cs.se.fl.player;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class AddMethodAction implements IEditorActionDelegate {

    private static Logger log = LoggerFactory.getLogger(AddMethodAction.class);

    private IEditorPart targetEditor = null;

    @Override
    public void run(IAction action) {
        log.debug("Action triggered.");
        // Relies on the editor stored by setActiveEditor; the cast expects a text editor.
        addMethod((ITextEditor) targetEditor);
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Do nothing
    }

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        this.targetEditor = targetEditor;
    }

    /**
     * Does nothing at all unless the editor input resolves to a compilation unit. Only the
     * selection offset is used, never its length, so a multi-line selection resolves to the
     * element at its start.
     */
    public static void addMethod(ITextEditor textEditor) {
        IJavaElement cu = JavaUI.getEditorInputJavaElement(textEditor.getEditorInput());
        if (cu instanceof ICompilationUnit) {
            ITextSelection sel = (ITextSelection) textEditor.getSelectionProvider().getSelection();
            try {
                log.debug("Selection found. offset: {}, length: {}", sel.getOffset(), sel.getLength());
                // getElementAt gives the innermost element enclosing the offset: a caret inside a
                // method body yields that method, while a caret on a field yields a field and ends
                // in the default branch below.
                IJavaElement selected = ((ICompilationUnit) cu).getElementAt(sel.getOffset());
                if (selected != null) {
                    log.debug("Element selected: {}", selected);
                    switch (selected.getElementType()) {
                    case IJavaElement.METHOD:
                        // findView shows the view, creating it if needed, so the method lands in
                        // the problem that the visible table displays.
                        PlayerViewPart vp = PlayerViewPart.findView();
                        if (vp != null) {
                            vp.addMethod((IMethod) selected);
                        } else {
                            log.error("Viewpart {} not found.", PlayerViewPart.class);
                        }
                        break;
                    default:
                        log.error("selected.getElementType(): {}", selected.getElementType());
                    }
                } else {
                    log.error("selection is null.");
                }
            } catch (JavaModelException e) {
                log.error("Error occured.", e);
            }
        }
    }
}
