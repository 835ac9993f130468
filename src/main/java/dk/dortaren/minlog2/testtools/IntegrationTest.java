/*
 * Runs the end-to-end check for the second log service version: one registration followed by two
 * lookups, all sent through the TestClient singleton. Unlike the first-version test it never sets
 * endpoints, so requests go wherever the singleton is already configured. Each method renders a
 * request from its own template group around the header from getRequestHeaders and returns the raw
 * response. main asserts on substrings of those responses and throws on the first mismatch.
 */
package dk.dortaren.minlog2.testtools;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.stringtemplate.v4.STGroupFile;

public class IntegrationTest {

    final Random random = new Random(System.currentTimeMillis());

    private static Logger logger = Logger.getLogger(IntegrationTest.class);

    /**
     * Renders an AddRegistrations request carrying the correlation ID, timestamp and reason, so
     * the entry can be recognised later by its correlation ID.
     */
    public String registerEventOnUser(String correlationID, GregorianCalendar datetime, String reason) throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("requests.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();
        String logEntryRequestWithSTSSignedIDCard = soapRequestGenerator.createLogEntryRequestWithHeaderAndReason(stsSignedUserHeader,
                correlationID, datetime, reason);
        String response = TestClient.getInstance().sendRegistration(logEntryRequestWithSTSSignedIDCard, "AddRegistrations");
        return response;
    }

    /**
     * Sends the per-person lookup; main expects this operation to answer "not implemented".
     */
    public String lookupRecentLogEntriesOnUser() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/GetStatementsForCPRPerson.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        String response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsForCPRPerson");
        return response;
    }

    /**
     * Sends the on-behalf-of lookup, the one that main expects to return the entry just
     * registered.
     */
    public String lookupOnBehalfOfLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/GetStatementsOnBehalfOf.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        String response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsOnBehalfOf");
        return response;
    }

    public static void main(String[] args) throws IOException {
        logger.info("Executing MinLog 2 integration test");
        // A new UUID per run lets the on-behalf-of lookup prove that this run's entry, not an
        // older one, came back.
        String correlationID = UUID.randomUUID().toString();

        IntegrationTest integrationTest = new IntegrationTest();

        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Creating registration event on user");
        GregorianCalendar now = new GregorianCalendar();
        String logEntryResponse = integrationTest.registerEventOnUser(correlationID, now, "reason");
        logger.info("Logentry Response: " + logEntryResponse);
        // Exactly one added entry is expected, as the request carries a single registration.
        if (!logEntryResponse.contains("<NumberAdded>1</NumberAdded>")) {
            throw new AssertionError("Test failed ! Number of added logentries should be 1 !!");
        }

        logger.info("Lookup registrations onBehalfOf");
        String lookupRequestResponse = integrationTest.lookupOnBehalfOfLogEntry();
        // The match takes in the closing quote of the source attribute and the start of the next
        // tag, so 1002873390 must be the whole element value and marked as CPR.
        if (!lookupRequestResponse.contains("source=\"CPR\">1002873390<")) {
            throw new AssertionError("Test failed ! Expected entry with 1002873390");
        }
        // The correlation ID may appear anywhere in the response; its position is not checked.
        if (!lookupRequestResponse.contains(correlationID)) {
            throw new AssertionError("Test failed ! Expected entry with correlationID " + correlationID);
        }
        logger.info("Lookup Response: " + lookupRequestResponse);

        logger.info("Requesting lookup on user");
        lookupRequestResponse = integrationTest.lookupRecentLogEntriesOnUser();
        // Passes only when the per-person lookup reports not implemented; real results fail the
        // test.
        if (!lookupRequestResponse.contains("not implemented")) {
            throw new AssertionError("Test failed !!");
        }
        logger.info("Lookup Response: " + lookupRequestResponse);
    }

}
