/*
 * Asks the integration environment for log statements about a person and checks that the reply
 * contains one fixed value. lookupLogEntry builds the request from the GetStatementsForCPRPerson
 * template group. It pairs signed headers with a recent-entries body, both from
 * SOAPRequestGenerator, and sends it as GetLogStatementsForCPRPerson. main refuses to run if the
 * environment check fails.
 */
package dk.dortaren.minlog2.testtools.lookup;

import dk.dortaren.minlog2.testtools.SOAPRequestGenerator;
import dk.dortaren.minlog2.testtools.TestClient;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

public class GetStatementsForCPRPersonTest {
    private static Logger logger = Logger.getLogger(GetStatementsForCPRPersonTest.class);

    public String lookupLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/GetStatementsForCPRPerson.stg", '$', '$'));
        String stsSignedUserHeader  = soapRequestGenerator.getRequestHeaders();
        // The header string from the call above is embedded in the body, so getRequestHeaders has
        // to run first.
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        String response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsForCPRPerson");

        return response;
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        GetStatementsForCPRPersonTest integrationTest = new GetStatementsForCPRPersonTest();
        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Requesting new logentry");


        String lookupRequestResponse = integrationTest.lookupLogEntry();

        // This is a plain substring test on the literal, so the attribute must use double quotes
        // and the value must follow the closing bracket directly, or the test fails.
        if (!lookupRequestResponse.contains("source=\"CPR\">2412751045<"))
        {
            // On failure the full reply is logged before the error is thrown; on success it is
            // logged only after the check.
            logger.error(lookupRequestResponse);
            throw new AssertionError("Test failed ! Wrong or no correct CPR !!");
        }
        logger.info("Lookup Response: " + lookupRequestResponse);

    }
}
