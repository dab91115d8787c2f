/*
 * Writes a ChangeHistory to an XML file and reads it back: a <history> root, one change element
 * per change with its name, and one chunk element per chunk with file, offset, epoch, class,
 * method and comment attributes and the added and removed text as child elements. Loading rebuilds
 * each Change through Change.add and ChangeHistory.add, so chunk parents and tiers are set again.
 * Both methods log any exception and return null instead of throwing.
 */
package jp.ac.valvivex.cs.se.historef.io;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.valvivex.cs.se.fl.player.Activator;
import jp.ac.valvivex.cs.se.historef.change.Change;
import jp.ac.valvivex.cs.se.historef.change.ChangeHistory;
import jp.ac.valvivex.cs.se.historef.change.Chunk;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves and loads change histories as XML.
 */
public class IOUtils {
	private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

	/**
	 * Saves the history in the project's working location for this plug-in,
	 * outside the Git work tree.
	 *
	 * @return the written file's name, null when it could not be written
	 */
	public static String saveChangeHistoryAsXml(IProject project, ChangeHistory history) {
		// The file name carries a timestamp down to the millisecond, so each save starts a new
		// file and leaves earlier ones in place.
		String suffix = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
		// getWorkingLocation gives a folder for this plug-in's own data about the project.
		File file = project.getWorkingLocation(Activator.ID).append("history-" + suffix + ".xml").toFile();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("history");
			doc.appendChild(root);
			for (Change change : history.getChanges()) {
				Element c = doc.createElement("change");
				// A null name is saved as an empty string; since getAttribute also returns an
				// empty string for a missing attribute, it comes back as "" rather than null.
				c.setAttribute("name", change.getName() != null ? change.getName() : "");
				root.appendChild(c);
				for (Chunk chunk : change.getChildren()) {
					Element k = doc.createElement("chunk");
					k.setAttribute("file", chunk.getFile());
					k.setAttribute("offset", String.valueOf(chunk.getOffset()));
					k.setAttribute("epoch", String.valueOf(chunk.getEpoch()));
					k.setAttribute("class", chunk.atr.getcls());
					k.setAttribute("method", chunk.atr.getmtd());
					k.setAttribute("comment", String.valueOf(chunk.atr.getcom()));
					// Added and removed text go in child elements, not attributes, so their line
					// breaks survive parsing unchanged.
					k.appendChild(doc.createElement("added")).setTextContent(chunk.getAdded());
					k.appendChild(doc.createElement("removed")).setTextContent(chunk.getRemoved());
					c.appendChild(k);
				}
			}
			GroupXmlDataConverter.write(doc, file);
			log.debug("History saved to {}", file);
			// Returns the absolute path, which loadXmlAsChangeHistory accepts as it is.
			return file.getAbsolutePath();
		} catch (Exception e) {
			log.error("Error occured.", e);
			return null;
		}
	}

	/**
	 * Reads a history written by saveChangeHistoryAsXml; a relative file name
	 * is taken in the project.
	 *
	 * @return the history, null when it could not be read
	 */
	public static ChangeHistory loadXmlAsChangeHistory(String fileName, IProject project) {
		File file = new File(fileName);
		// A relative name is taken as a path inside the project and turned into a file-system
		// location.
		if (!file.isAbsolute()) {
			file = project.getFile(fileName).getLocation().toFile();
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			ChangeHistory history = new ChangeHistory();
			NodeList changes = root.getElementsByTagName("change");
			for (int i = 0; i < changes.getLength(); i++) {
				Element c = (Element) changes.item(i);
				Change change = new Change();
				change.setName(c.getAttribute("name"));
				// Chunks are looked up among this change element's descendants, so each chunk
				// stays with the change it was saved under.
				NodeList chunks = c.getElementsByTagName("chunk");
				for (int j = 0; j < chunks.getLength(); j++) {
					Element k = (Element) chunks.item(j);
					// A non-numeric offset or epoch, or a chunk with no added or removed element,
					// throws here and makes the whole load return null.
					Chunk chunk = new Chunk(k.getAttribute("file"), Integer.parseInt(k.getAttribute("offset")),
							Long.parseLong(k.getAttribute("epoch")),
							k.getElementsByTagName("added").item(0).getTextContent(),
							k.getElementsByTagName("removed").item(0).getTextContent());
					// Chunk attributes are set only for chunks that have a class attribute; chunks
					// without it keep whatever Chunk's constructor gives them.
					if (k.hasAttribute("class")) {
						chunk.setChunkAtr(k.getAttribute("method"), k.getAttribute("class"),
								Boolean.valueOf(k.getAttribute("comment")));
					}
					change.add(chunk);
				}
				// Goes through history.add rather than the raw list, so every loaded change is
				// given its tier.
				history.add(change);
			}
			return history;
		} catch (Exception e) {
			log.error("Error occured.", e);
			return null;
		}
	}
}
