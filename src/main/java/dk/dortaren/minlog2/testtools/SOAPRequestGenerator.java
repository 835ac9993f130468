/*
 * Produces SOAP XML strings for tests of the logging services: security headers carrying an ID
 * card, log entry and lookup bodies, and deliberately invalid requests. Headers come either from a
 * file named in TestConfigurationService, rendered through the "header" template, or live from the
 * STS. In the STS case createRequestWithHeaders posts a token request, wraps the returned card in
 * a new request, adds WS-Addressing elements and returns the DOM, which the public getters then
 * cut down to a fragment. Body builders fill named templates from the STGroup given to the
 * constructor, so that group must define each template a method asks for.
 */
package dk.dortaren.minlog2.testtools;

import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Reply;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.constants.SOAPTags;
import dk.sosi.seal.model.constants.WSATags;
import dk.sosi.seal.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used for generating the raw XML requests needed to interact with Minimal Logging
 * including ID card
 *
 */
public class SOAPRequestGenerator {

    private static Logger logger = Logger.getLogger(SOAPRequestGenerator.class);

    /**
     * getInstanceOf hands out a fresh template instance per call, so attributes added in one
     * method never leak into another.
     */
    STGroup stGroup;
    
    /**
     * Creates the request and reply envelopes that carry ID cards; STS responses are parsed with a
     * separate client-based factory instead.
     */
    SOSIFactory factory = IDCardGenerator.createSTSBasedFactory();
    
    /**
     * Puts the card on a request, because createNewReply takes that request as its argument, then
     * sets a VOCES-signed copy on the reply. It serializes the reply and returns only the first
     * child of the envelope root as a string.
     */
    private String createHeaderWithIDCard(IDCard idCard) {
    	Request request = factory.createNewRequest(false, "flow_id"); 
        request.setIDCard(idCard);          
            
        IDCard signedCard = factory.copyToVOCESSignedIDCard(idCard); 
        Reply reply = factory.createNewReply(request, "flow_running");
        reply.setIDCard(signedCard); 
        
        Document doc = reply.serialize2DOMDocument();
        return XmlUtil.node2String(doc.getFirstChild().getFirstChild(), false, false);
    }
    
    public SOAPRequestGenerator(STGroup stGroup) {
    	this.stGroup = stGroup;
    }
    
    /**
     * When idcard.from.file is true, the stored card is wrapped in the "header" template with a
     * fresh random message id, so two calls differ only in that id. Otherwise every call makes a
     * new STS round trip for a user card.
     */
    public String getRequestHeaders() throws IOException {
        if (TestConfigurationService.getInstance().getLoadIDCardFromFile() == true) {
        	String pathToIDCard = TestConfigurationService.getInstance().getPathToIDCard();
            File file = new File(pathToIDCard);
            
            // A missing file is only logged here; the read below then fails with an IOException.
            if(!file.exists()) {
                logger.warn("Unable to find file with idcard at " + file.getAbsolutePath());
            }

	        String wsseHeader = FileUtils.readFileToString(file,"utf-8");
            ST request = this.stGroup.getInstanceOf("header");
            request.add("wsse_header", wsseHeader);
            request.add("message_id", UUID.randomUUID().toString());
            
            return request.render();
        }
        
        Document doc = createRequestWithHeaders(true);
		return XmlUtil.node2String(doc.getFirstChild().getFirstChild(), false, false); 
    }        
    
    /**
     * Same as getRequestHeaders, file branch included, except that the STS branch asks for a VOCES
     * card (false) rather than a user card.
     */
    public String getVOCESRequestHeaders() throws IOException {
        if (TestConfigurationService.getInstance().getLoadIDCardFromFile() == true) {
        	String pathToIDCard = TestConfigurationService.getInstance().getPathToIDCard();
            File file = new File(pathToIDCard);
            
            if(!file.exists()) {
                logger.warn("Unable to find file with idcard at " + file.getAbsolutePath());
            }

	        String wsseHeader = FileUtils.readFileToString(file,"utf-8");
            ST request = this.stGroup.getInstanceOf("header");
            request.add("wsse_header", wsseHeader);
            request.add("message_id", UUID.randomUUID().toString());
            
            return request.render();
        }
        
        Document doc = createRequestWithHeaders(false);
		return XmlUtil.node2String(doc.getFirstChild().getFirstChild(), false, false); 
    }
 

    /**
     * Builds the card through IDCardGenerator for the fixed identifier shown and signs a copy,
     * without calling createRequestWithHeaders.
     */
    public String getLocalSTSSignedHeader() {    
		UserIDCard idCard =  IDCardGenerator.createSTSSignedUserIDCard("33257872");
        return createHeaderWithIDCard(idCard);
    }   
    
    /**
     * Always contacts the STS and ignores idcard.from.file. It goes one level deeper than
     * getRequestHeaders, returning the header's first child. Because addWSAddress appends its
     * element last, that first child is whatever the serialized request put first, not the
     * addressing block.
     */
    public String getSTSSignedUserHeaderOnly() throws IOException {
    	Document doc = createRequestWithHeaders(true);
		return XmlUtil.node2String(doc.getFirstChild().getFirstChild().getFirstChild(), false, false); 
    }
    
    /**
     * A non-200 status is only logged and the body is still parsed, so a failure shows up as a
     * fault reply or a parse exception. On success the card moves into a new request from the
     * field factory and gets addressing. On a fault, the fault reply itself is returned, and
     * callers slice it like a normal document.
     */
    private Document createRequestWithHeaders(boolean headerWithUserIDCard) throws IOException {
		HttpClient httpClient = new HttpClient();
		String stsEndpoint = TestConfigurationService.getInstance().getStsEndpoint();
		PostMethod post = new PostMethod(stsEndpoint);
        
        String request = null;
        if (headerWithUserIDCard) {
        	request = IDCardGenerator.createSTSClientRequest();
        } else {
        	request = IDCardGenerator.createSTSVOCESRequest();
        }
                
		RequestEntity re = new StringRequestEntity(request, "text/xml", "UTF-8");
		post.setRequestEntity(re);
		
		String response;
		try {
			int responseCode = httpClient.executeMethod(post);
			
			if (responseCode != HttpStatus.SC_OK) {
				logger.info("WARNING: " + responseCode + " is returned");
			}			
		
			response = post.getResponseBodyAsString();
		} finally {
			post.releaseConnection();
		}
		
		 SOSIFactory clientBasedFactory = IDCardGenerator.createClientBasedFactory();
	     SecurityTokenResponse reply = clientBasedFactory.deserializeSecurityTokenResponse(response);
	      
	     Document doc = null;
	     if (reply.getIDCard() != null) {	    	 
	    	
	    	 Request idCardRequest = factory.createNewRequest(false, "flow_id"); 
	    	 idCardRequest.setIDCard(reply.getIDCard());	        
    	     doc = idCardRequest.serialize2DOMDocument();
    	     addWSAddress(doc, idCardRequest.getMessageID());	    		  
    	 } else {
    		doc = reply.serialize2DOMDocument();
 			logger.error("Faultcode: " + reply.getFaultCode());
 			logger.error("Faultdescription: " + reply.getFaultString());
        }
	    
 		return doc;

    }
    
    
    /**
     * Appends an Address element as the last child of the SOAP 1.1 Header and nests Action, To
     * (the MinLog1 registration endpoint), ReplyTo and MessageID inside it, in that order. The
     * elements get prefixed names but no namespace URI. The root must have such a Header child for
     * the append to succeed.
     */
    private void addWSAddress(Document doc, String messageID) {    	
    	   
    	Element elmAddress = doc.createElement(WSATags.ADDRESS_PREFIXED);
		Element header = XmlUtil.getFirstChildElementNS(doc.getDocumentElement(),
				"http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.HEADER_UNPREFIXED);
		header.appendChild(elmAddress);

		Element elmAction = doc.createElement(WSATags.ACTION_PREFIXED);
		elmAction.setTextContent("LogDataAdd");
		elmAddress.appendChild(elmAction);

		Element elmTo = doc.createElement(WSATags.TO_PREFIXED);
		elmTo.setTextContent(TestConfigurationService.getInstance().getRegistrationServiceEndpointMinLog1());
		elmAddress.appendChild(elmTo);
		
		Element elmReplyTo = doc.createElement("wsa:ReplyTo");
		elmReplyTo.setTextContent("http://www.w3.org/2005/08/addressing/anonymous");
		elmAddress.appendChild(elmReplyTo);		

		Element elmMessageID = doc.createElement(WSATags.MESSAGE_ID_PREFIXED);
		elmMessageID.setTextContent(messageID);
		elmAddress.appendChild(elmMessageID);
		
	}

	/**
	 * With no arguments, fetches a user header fragment from the STS and saves it at idcard.path
	 * for later runs with idcard.from.file set to true. With any argument, it deserializes
	 * target/request-example.xml with the client-based factory, so a malformed request surfaces as
	 * an exception; the extracted card is discarded.
	 */
	public static void main(String[] args) throws IOException {
        // Write id card to file?
        if (args.length == 0) {
            // System properties take precedence over test1.properties, so any later
            // getLoadIDCardFromFile call in this JVM returns false.
            System.setProperty("idcard.from.file","false"); // overrule exists system property / test1.properties
            
            String stsSignedUserHeaderOnly = new SOAPRequestGenerator(new STGroupFile("requests.stg", '$', '$')).getSTSSignedUserHeaderOnly();
            
            
            System.out.println("Creating ID card");
            String pathToIDCard = TestConfigurationService.getInstance().getPathToIDCard();
            File file = new File(pathToIDCard);            
            FileUtils.writeStringToFile(file, stsSignedUserHeaderOnly, "utf-8");
            System.out.println("ID card saved as: " + file.getAbsolutePath());

        }
        else {
            String xmlFileName = "target/request-example.xml";
            System.out.println("Validating IDCard from file: " + xmlFileName);
            String xml = FileUtils.readFileToString(new File(xmlFileName));

            System.out.println("Using SOSITestFederation");
            SOSIFactory factory = IDCardGenerator.createClientBasedFactory();
            factory.deserializeRequest(xml).getIDCard();
        }
    }

    /**
     * gets valid logentry request with random correlation ID and currentTime
     */
    public String getLogentryRequestWithHeader(String header) throws IOException {
        return getLogentryRequestWithHeader(header, UUID.randomUUID().toString());
    }

    /**
     * gets valid logentry with provided correlation ID and currentTime
     */
    public String getLogentryRequestWithHeader(String header, String correlationID) throws IOException {
        GregorianCalendar cal = new GregorianCalendar();
        return createLogEntryRequestWithHeader(header, correlationID, cal);
    }

    public String createLogEntryRequestWithHeaderAndReason(String header, String correlationID, GregorianCalendar datetime, String reason){
        ST request = this.stGroup.getInstanceOf("logentryWithReason");
        request.add("header", header);
        // DatatypeFactory.newInstance can throw a checked configuration exception. It is logged,
        // and the template is still rendered with the attributes added so far, so the header is
        // always present.
        try {
            request.add("correlationID", correlationID);
            request.add("reason", reason);
            request.add("datetime", DatatypeFactory.newInstance().newXMLGregorianCalendar(datetime));
        } catch (Exception e) {
            logger.error("Config error " + stGroup.getName() + ".logentry");
            e.printStackTrace();
        }
        return request.render();
    }

    /**
     * creates a logentry without reason attribute
     */
    public String createLogEntryRequestWithHeader(String header, String correlationID, GregorianCalendar datetime)  {
        ST request = this.stGroup.getInstanceOf("logentry");
        request.add("header", header);
        try {
            request.add("correlationID", correlationID);
            request.add("datetime", DatatypeFactory.newInstance().newXMLGregorianCalendar(datetime));
        } catch (Exception e) {
            logger.error("Config error " + stGroup.getName() + ".logentry");
            e.printStackTrace();
        }
        return request.render();
    }

    /**
     * Lookup last 5 minutes
     */
    public String createLookupRequestForRecentEntriesWithHeader(String header) throws IOException {
        // Both bounds come from one now() call, so the window is exactly five minutes: a "to" of
        // 10:05:00+01:00 gives a "from" of 10:00:00+01:00.
        OffsetDateTime now = OffsetDateTime.now();
        String to = now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        String from = now.minus(5, ChronoUnit.MINUTES).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

        ST request = this.stGroup.getInstanceOf("lookup");
        request.add("header", header);
        request.add("from", from);
        request.add("to", to);
        
        return request.render();
    }
    
    /**
     * Takes no attributes, so the output is fixed entirely by the template group.
     */
    public String getInvalidLookupRequest() throws IOException {
        ST request = this.stGroup.getInstanceOf("lookupFail");
        return request.render();
    }
    
    /**
     * Always fetches a fresh user header from the STS. The UUID object is rendered through its
     * toString, giving the same form as the string ids used elsewhere.
     */
    public String getAllHeaders() throws IOException {
    	String header = this.getSTSSignedUserHeaderOnly();
    	
    	ST request = this.stGroup.getInstanceOf("header");
    	request.add("wsse_header", header);
    	request.add("message_id", UUID.randomUUID());
    	
    	return request.render();
    }
    
    public String getInvalidLogEntryRequest() throws IOException {
        ST request = this.stGroup.getInstanceOf("logentryFail");
        return request.render();
    }
    
}
