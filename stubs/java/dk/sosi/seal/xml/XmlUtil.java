/*
 * Stand-in for the Seal library's XmlUtil (the library is not served by any registry reachable here):
 * only the members the tools and the other stand-ins call, on the JDK's own DOM and transformer.
 */
package dk.sosi.seal.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtil {

    public static String node2String(Node node, boolean pretty, boolean includeXMLHeader) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includeXMLHeader ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialize " + node.getNodeName(), e);
        }
    }

    /** The first child element of parent with the given namespace and local name, or null. */
    public static Element getFirstChildElementNS(Element parent, String namespaceURI, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())
                    && namespaceURI.equals(child.getNamespaceURI())) {
                return (Element) child;
            }
        }
        return null;
    }

    public static Document createEmptyDocument() {
        try {
            return factory().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses namespace aware; a text that is not well-formed XML throws. */
    public static Document readXml(String xml) {
        try {
            return factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read XML: " + e.getMessage(), e);
        }
    }

    private static DocumentBuilderFactory factory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }
}
