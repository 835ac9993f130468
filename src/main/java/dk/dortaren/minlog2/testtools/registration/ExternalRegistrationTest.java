/*
 * Sends one registration to the integration environment, with the entry part of the body copied
 * from an xml file found on the classpath. The constructor resolves that file first.
 * createLogEntry then takes signed headers from SOAPRequestGenerator, renders the group's "invoke"
 * template with those headers and the file's text, and sends the result as AddRegistrations. main
 * checks the environment first and fails the run if the reply holds a fault code in either tag
 * casing.
 */
package dk.dortaren.minlog2.testtools.registration;

import dk.dortaren.minlog2.testtools.SOAPRequestGenerator;
import dk.dortaren.minlog2.testtools.TestClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

/**
 * Sends a registration request whose entry is read from an xml snippet on the classpath.
 */
public class ExternalRegistrationTest {

    /**
     * This is the resource name main uses unless it is given exactly one argument.
     */
    private static final String XML_FILE = "logentry-snippet.xml";
    //Input file
    private File xmlSnippetFile;
    final Random random = new Random(System.currentTimeMillis());
    private static Logger logger = Logger.getLogger(ExternalRegistrationTest.class);

    /**
     * The file is resolved here, so a missing resource fails before any request is built.
     */
    public ExternalRegistrationTest(String xmlFileName) throws FileNotFoundException {
        xmlSnippetFile = new File(getResource(xmlFileName));
    }

    public String createLogEntry() throws IOException {
        // The same group object goes to both the generator and getExternalEntryWithHeader, so the
        // headers and the "invoke" template come from one file.
        STGroupFile stGroupFile = new STGroupFile("registration/externalregistration.stg", '$', '$');
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(stGroupFile);
        String stsSignedUserHeader  = soapRequestGenerator.getRequestHeaders();
        String logEntryRequestWithSTSSignedIDCard = getExternalEntryWithHeader(stGroupFile, stsSignedUserHeader);
        String response = TestClient.getInstance().sendRegistration(logEntryRequestWithSTSSignedIDCard, "AddRegistrations");
        return response;
    }


    private String getExternalEntryWithHeader(STGroupFile stGroupFile, String stsSignedUserHeader) throws IOException {
        // The group must define "invoke" with "header" and "entry" attributes; the snippet's text
        // is inserted as is.
        ST request = stGroupFile.getInstanceOf("invoke");
        request.add("header", stsSignedUserHeader);
        //(Unsafe) Read xmlFile representing entry
        request.add("entry", FileUtils.readFileToString(this.xmlSnippetFile));
        return request.render();
    }

    private String getResource(final String filename) throws FileNotFoundException {
        final URL resource = this.getClass().getClassLoader().getResource(filename);
        // A missing resource stops here with a NullPointerException, not the declared
        // FileNotFoundException.
        Objects.requireNonNull(resource);
        // Only a plain file on disk is reached: a resource inside a jar has no file, and ends in a
        // NullPointerException too.
        return FileUtils.toFile(resource).getPath();
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Exactly one argument replaces the default snippet name; any other count uses
        // logentry-snippet.xml.
        String xmlFileName = (args.length == 1) ? args[0] : XML_FILE;
        ExternalRegistrationTest integrationTest = new ExternalRegistrationTest(xmlFileName);
        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Requesting new logentry");
        String logEntryResponse = integrationTest.createLogEntry();
        // The reply is logged before the fault check, so a failing run still records it.
        logger.info("Logentry Response: " + logEntryResponse);
        //Test no fault
       if (logEntryResponse.contains("</FaultCode>") || logEntryResponse.contains("</faultcode>"))
            throw new AssertionError("Test failed ! Received FaultCode");
    }
}
