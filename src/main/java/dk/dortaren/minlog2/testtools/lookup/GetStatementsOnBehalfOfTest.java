/*
 * Requests log statements from the integration environment for the OnBehalfOf lookup and checks
 * that the reply contains a fixed value. lookupLogEntry renders headers and a recent-entries body
 * from the GetStatementsOnBehalfOf template group through SOAPRequestGenerator and sends them as
 * GetLogStatementsOnBehalfOf. main stops with a RuntimeException when the environment check fails
 * and with an AssertionError when the value is missing.
 */
package dk.dortaren.minlog2.testtools.lookup;

import dk.dortaren.minlog2.testtools.SOAPRequestGenerator;
import dk.dortaren.minlog2.testtools.TestClient;

import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

public class GetStatementsOnBehalfOfTest {
    final Random random = new Random(System.currentTimeMillis());
    private static Logger logger = Logger.getLogger(GetStatementsOnBehalfOfTest.class);

    public String lookupLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/GetStatementsOnBehalfOf.stg", '$', '$'));
        String stsSignedUserHeader  = soapRequestGenerator.getRequestHeaders();
        // The body is built around the header string just fetched, so the two calls must keep this
        // order.
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        String response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsOnBehalfOf");

        return response;
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        GetStatementsOnBehalfOfTest integrationTest = new GetStatementsOnBehalfOfTest();
        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Requesting new logentry");


        String lookupRequestResponse = integrationTest.lookupLogEntry();

        // This is a substring match on the exact literal. Unlike the CPR-person test, a failing
        // reply is not logged, because logging happens only after the check passes.
        if (!lookupRequestResponse.contains("source=\"CPR\">2412751045<"))
            throw new AssertionError("Test failed ! Wrong or no correct CPR !!");
        logger.info("Lookup Response: " + lookupRequestResponse);

    }
}
