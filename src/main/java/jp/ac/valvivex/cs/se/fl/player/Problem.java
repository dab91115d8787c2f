/*
 * Reads and writes a feature-location task as XML: a <problem> root with project, title and
 * longDescription elements and one method element per method, holding qualifiedName, relevance,
 * reason and initial. load parses the file into a new Problem and fills its Method list. save
 * builds the same tree, with the methods under a <methods> wrapper, and writes it indented. Both
 * go through text and append, which skip absent values, so a null field is written as a missing
 * element and read back as null.
 */
package jp.ac.valvivex.cs.se.fl.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A feature-location task: a Java project, its title and description, and
 * the methods to be judged.
 */
public class Problem {

    private String project;

    private String title;

    private String longDescription;

    /**
     * The live list: getMethods hands out this list itself, so callers add and remove methods
     * through it, and load fills it in file order.
     */
    private final List<Method> methods = new ArrayList<>();

    public String getProject() {
        return project;
    }

    public String getTitle() {
        return title;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public static Problem load(File file) throws IOException {
        try {
            // Parse failures surface as SAXException and are turned into TaskFormatException
            // below; an unreadable file still gives IOException from parse.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            if (!root.getTagName().equals("problem")) {
                throw new SAXException("Root element is not <problem>: " + root.getTagName());
            }
            Problem problem = new Problem();
            problem.project = text(root, "project");
            problem.title = text(root, "title");
            problem.longDescription = text(root, "longDescription");
            // getElementsByTagName searches all descendants, not only children, so it finds method
            // elements under the <methods> wrapper that save writes as well as directly under the
            // root.
            NodeList list = root.getElementsByTagName("method");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Method m = new Method();
                m.setQualifiedName(text(e, "qualifiedName"));
                // A missing relevance element makes text() return null, and Integer.parseInt(null)
                // throws NumberFormatException, which the catch reports as a bad task file; a
                // missing initial is read as false, since Boolean.parseBoolean(null) is false.
                m.setRelevance(Integer.parseInt(text(e, "relevance")));
                m.setReason(text(e, "reason"));
                m.setInitial(Boolean.parseBoolean(text(e, "initial")));
                problem.methods.add(m);
            }
            return problem;
        } catch (SAXException | ParserConfigurationException | NumberFormatException e) {
            throw new TaskFormatException("Incorrect task file: " + file, e);
        }
    }

    /**
     * Writes over the file if it exists; the Problem itself is only read.
     */
    public static void save(Problem problem, File file) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("problem");
            doc.appendChild(root);
            append(root, "project", problem.project);
            append(root, "title", problem.title);
            append(root, "longDescription", problem.longDescription);
            // Methods go under one <methods> element; load still finds them because it searches
            // descendants.
            Element methods = doc.createElement("methods");
            root.appendChild(methods);
            for (Method m : problem.methods) {
                Element e = doc.createElement("method");
                methods.appendChild(e);
                append(e, "qualifiedName", m.getQualifiedName());
                append(e, "relevance", String.valueOf(m.getRelevance()));
                append(e, "reason", m.getReason());
                append(e, "initial", String.valueOf(m.isInitial()));
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Cannot save " + file, e);
        }
    }

    /** Text of the first child element of that name, null when there is none. */
    private static String text(Element parent, String name) {
        // Only direct children are scanned, so an element of that name nested deeper is ignored,
        // and the first match wins when a name repeats; getTextContent joins all text below that
        // element.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static void append(Element parent, String name, String value) {
        // A null value writes no element at all, so text() reads it back as null rather than as an
        // empty string.
        if (value != null) {
            Element e = parent.getOwnerDocument().createElement(name);
            e.setTextContent(value);
            parent.appendChild(e);
        }
    }
}
