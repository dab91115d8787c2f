package jp.ac.valvivex.cs.se.historef.metachange;

import jp.ac.valvivex.cs.se.historef.change.Chunk;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * A change of the history (and of the files) that can be undone.
 */
public abstract class MetaChange {

	/**
	 * On success, apply must leave the state that undo reverses; on failure it throws
	 * MetaChangeFailure.
	 */
	public abstract void apply() throws MetaChangeFailure;

	public abstract void undo() throws MetaChangeFailure;

	/**
	 * Puts the chunk into its file: its removed text becomes its added text.
	 */
	protected static void redo(Chunk chunk) throws MetaChangeFailure {
		replace(chunk.getFile(), chunk.getOffset(), chunk.getRemoved(), chunk.getAdded());
	}

	/**
	 * Takes the chunk out of its file: its added text becomes its removed text.
	 */
	protected static void undo(Chunk chunk) throws MetaChangeFailure {
		replace(chunk.getFile(), chunk.getOffset(), chunk.getAdded(), chunk.getRemoved());
	}

	/**
	 * Replaces the text expected at offset through the file buffer and writes the file.
	 */
	private static void replace(String file, int offset, String expected, String text) throws MetaChangeFailure {
		ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
		IPath path = new Path(file);
		try {
			// Every connect is paired with the disconnect in the finally block, even when the text
			// check fails.
			manager.connect(path, LocationKind.IFILE, null);
			try {
				ITextFileBuffer buffer = manager.getTextFileBuffer(path, LocationKind.IFILE);
				IDocument document = buffer.getDocument();
				// The expected text is checked first, so a file edited since is left as it was.
				// With offset 10 and expected "ab", the document needs at least 12 characters and
				// "ab" at 10.
				if (offset + expected.length() > document.getLength()
						|| !document.get(offset, expected.length()).equals(expected)) {
					throw new MetaChangeFailure(String.format("%s: no \"%s\" at %d", file, expected, offset));
				}
				document.replace(offset, expected.length(), text);
				// Writes the buffer to the file; true lets it overwrite a file that differs on
				// disk.
				buffer.commit(null, true);
			} finally {
				manager.disconnect(path, LocationKind.IFILE, null);
			}
		} catch (CoreException e) {
			throw new MetaChangeFailure(e);
		} catch (BadLocationException e) {
			throw new MetaChangeFailure(e);
		}
	}
}
