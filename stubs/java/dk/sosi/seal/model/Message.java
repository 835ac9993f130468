/*
 * Stand-in for the common part of the Seal library's messages: a SOAP 1.1 envelope whose Header holds
 * the wsse:Security with the ID card first, then a medcom header with flow id, message id and flow status.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Message {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";

    private IDCard idCard;
    private final String messageID = UUID.randomUUID().toString();
    final String flowID;
    private final String flowStatus;
    private Element body;

    Message(String flowID, String flowStatus) {
        this.flowID = flowID;
        this.flowStatus = flowStatus;
    }

    public IDCard getIDCard() {
        return idCard;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public String getMessageID() {
        return messageID;
    }

    /** The first element in the SOAP Body, or null. */
    public Element getBody() {
        return body;
    }

    /** Takes the card and the Body's first element from a received envelope. */
    public void read(Document envelope, IDCard card) {
        idCard = card;
        Element soapBody = XmlUtil.getFirstChildElementNS(envelope.getDocumentElement(), SOAP, "Body");
        Node child = soapBody == null ? null : soapBody.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        body = (Element) child;
    }

    /**
     * The wsse:Security written here holds only the card, with no wsu:Timestamp, and the
     * medcom:Header has no medcom:SecurityLevel, unlike a Seal library message, which writes both.
     */
    public Document serialize2DOMDocument() {
        Document document = XmlUtil.createEmptyDocument();
        Element envelope = append(document, SOAP, "soapenv:Envelope");
        Element header = append(envelope, SOAP, "soapenv:Header");
        if (idCard != null) {
            append(header, WSSE, "wsse:Security").appendChild(idCard.toAssertion(document));
        }
        Element medcomHeader = append(header, MEDCOM, "medcom:Header");
        Element linking = append(medcomHeader, MEDCOM, "medcom:Linking");
        append(linking, MEDCOM, "medcom:FlowID").setTextContent(flowID);
        append(linking, MEDCOM, "medcom:MessageID").setTextContent(messageID);
        if (flowStatus != null) {
            append(medcomHeader, MEDCOM, "medcom:FlowStatus").setTextContent(flowStatus);
        }
        Element soapBody = append(envelope, SOAP, "soapenv:Body");
        if (body != null) {
            soapBody.appendChild(document.importNode(body, true));
        }
        return document;
    }

    private static Element append(Node parent, String namespace, String qualifiedName) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(document.createElementNS(namespace, qualifiedName));
    }
}
