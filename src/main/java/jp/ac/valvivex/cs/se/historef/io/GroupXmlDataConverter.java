/*
 * Turns the groups and group switches of a GroupInfo into a DOM tree and writes it as indented
 * XML; write is also used by IOUtils to put a history on disk. saveGroups reports no failure to
 * its caller: any exception is logged and the file may be left unwritten.
 */
package jp.ac.valvivex.cs.se.historef.io;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.valvivex.cs.se.fl.player.Activator;
import jp.ac.valvivex.cs.se.historef.change.Group;
import jp.ac.valvivex.cs.se.historef.change.GroupInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the groups and their switches as XML.
 */
public class GroupXmlDataConverter {
	private static final Logger log = LoggerFactory.getLogger(GroupXmlDataConverter.class);

	/**
	 * Writes the groups (id, caption) and switches (epoch, group id) to that
	 * file in the plug-in's state location.
	 */
	public static void saveGroups(GroupInfo info, String fileName) {
		// The file lives under the plug-in's state location, so fileName is a name relative to it,
		// not a path in the workspace.
		File file = Activator.getDefault().getStateLocation().append(fileName).toFile();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("groups");
			doc.appendChild(root);
			for (Group group : info.getGroups()) {
				Element e = doc.createElement("group");
				e.setAttribute("id", String.valueOf(group.getId()));
				// A null caption leaves the attribute out rather than writing an empty one.
				if (group.getCaption() != null) {
					e.setAttribute("caption", group.getCaption());
				}
				root.appendChild(e);
			}
			// Each switch records the epoch at which a group became current and that group's id; a
			// switch from epoch 100 to group 2 is written as epoch="100" group="2".
			for (Map.Entry<Long, Group> entry : info.getSwitches().entrySet()) {
				Element e = doc.createElement("switch");
				e.setAttribute("epoch", String.valueOf(entry.getKey()));
				e.setAttribute("group", String.valueOf(entry.getValue().getId()));
				root.appendChild(e);
			}
			write(doc, file);
			log.debug("Groups saved to {}", file);
		} catch (Exception e) {
			log.error("Error occured.", e);
		}
	}

	/**
	 * Package-private helper shared with IOUtils; the indent property only adds line breaks and
	 * indentation to the output.
	 */
	static void write(Document doc, File file) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}
}
