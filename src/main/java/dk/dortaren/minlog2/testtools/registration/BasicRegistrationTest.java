/*
 * Adds one log entry through the integration environment and checks that the server counted
 * exactly one. createLogEntry takes headers and a log-entry body from SOAPRequestGenerator, both
 * built from the basicregistration template group, and sends them as AddRegistrations through the
 * TestClient singleton. main stops with a RuntimeException if the environment check fails and with
 * an AssertionError if the count is anything else.
 */
package dk.dortaren.minlog2.testtools.registration;

import dk.dortaren.minlog2.testtools.SOAPRequestGenerator;
import dk.dortaren.minlog2.testtools.TestClient;

import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

public class BasicRegistrationTest {
    final Random random = new Random(System.currentTimeMillis());
    private static Logger logger = Logger.getLogger(BasicRegistrationTest.class);

    public String createLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("registration/basicregistration.stg", '$', '$'));
        String stsSignedUserHeader  = soapRequestGenerator.getRequestHeaders();
        // The body is generated around the signed header from the line above, so the headers must
        // be fetched first.
        String logEntryRequestWithSTSSignedIDCard = soapRequestGenerator.getLogentryRequestWithHeader(stsSignedUserHeader);
        String response = TestClient.getInstance().sendRegistration(logEntryRequestWithSTSSignedIDCard, "AddRegistrations");
        return response;
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        BasicRegistrationTest integrationTest = new BasicRegistrationTest();
        // The environment is checked before any request is built.
        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Requesting new logentry");
        String logEntryResponse = integrationTest.createLogEntry();
        // The reply is logged before the count check, so a failed run still shows what came back.
        logger.info("Logentry Response: " + logEntryResponse);
        //Exactly one logentry must have been added
        if (!logEntryResponse.contains("<NumberAdded>1</NumberAdded>"))
            throw new AssertionError("Test failed ! Number of added logentries should be 1 !!");
    }
}
