/*
 * Drives an end-to-end check of the first log service version against live registration and lookup
 * endpoints. Each request method builds a new SOAPRequestGenerator from its own StringTemplate
 * group, takes the VOCES header from it and renders the request around that header. It then points
 * the shared TestClient singleton at the matching endpoint from TestConfigurationService and sends
 * the request. main runs fixed steps: two registrations tagged with new session IDs, two lookups
 * that must echo both IDs, then an on-behalf-of lookup expected to report it is not implemented.
 */
package dk.dortaren.minlog1.testtools;

import dk.dortaren.minlog2.testtools.SOAPRequestGenerator;
import dk.dortaren.minlog2.testtools.TestClient;
import dk.dortaren.minlog2.testtools.TestConfigurationService;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

public class MinLog1IntegrationTest {

    final Random random = new Random(System.currentTimeMillis());

    private static Logger logger = Logger.getLogger(MinLog1IntegrationTest.class);

    /**
     * Sends one registration from the basic template, tagged with the given session ID so a later
     * lookup can find it; the raw response is returned unchecked.
     */
    public String createLogEntry(String sessionID) throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("registration/MinLog1Basicregistration.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getVOCESRequestHeaders();

        String registrationRequestWithSTSSignedIDCard = soapRequestGenerator.getLogentryRequestWithHeader(stsSignedUserHeader, sessionID);
        TestClient testClient = TestClient.getInstance();

        // The singleton keeps this endpoint for every later call, so this method works even when
        // main has not set it first.
        testClient.setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getRegistrationServiceEndpointMinLog1());
        String response = testClient.sendRegistration(registrationRequestWithSTSSignedIDCard, "");
        return response;
    }

    /**
     * Same flow as createLogEntry, differing only in the template group, which holds the bulk form
     * of the registration.
     */
    public String createBulkLogEntry(String sessionID) throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("registration/MinLog1Bulkregistration.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getVOCESRequestHeaders();

        String registrationRequestWithSTSSignedIDCard = soapRequestGenerator.getLogentryRequestWithHeader(stsSignedUserHeader, sessionID);
        TestClient testClient = TestClient.getInstance();

        testClient.setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getRegistrationServiceEndpointMinLog1());
        String response = testClient.sendRegistration(registrationRequestWithSTSSignedIDCard, "");
        return response;
    }

    /**
     * Uses the template that gives a date range and sends it with the ListLogStatements action;
     * the response comes back unparsed for the caller to search.
     */
    public String lookupLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/MinLog1GetStatementsForCPRPerson.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getVOCESRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        TestClient testClient = TestClient.getInstance();
        testClient.setLookupServiceEndpoint(TestConfigurationService.getInstance().getLookupServiceEndpointMinLog1());
        String response = testClient.sendLookup(lookupRequestWithSTSSignedIDCard, "ListLogStatements");
        return response;
    }

    /**
     * Same as lookupLogEntry but with the template that carries no dates, so main can check that
     * an open-ended query also returns both entries.
     */
    public String lookupLogEntryNoDates() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/MinLog1GetStatementsForCPRPersonNoDate.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getVOCESRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        TestClient testClient = TestClient.getInstance();
        testClient.setLookupServiceEndpoint(TestConfigurationService.getInstance().getLookupServiceEndpointMinLog1());
        String response = testClient.sendLookup(lookupRequestWithSTSSignedIDCard, "ListLogStatements");
        return response;
    }

    /**
     * Sends the on-behalf-of lookup with its own action name; main expects a "not implemented"
     * message here rather than statements.
     */
    public String lookupOnBehalfOfLogEntry() throws IOException {
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(new STGroupFile("lookup/MinLog1GetStatementsOnBehalfOf.stg", '$', '$'));
        String stsSignedUserHeader = soapRequestGenerator.getVOCESRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = soapRequestGenerator.createLookupRequestForRecentEntriesWithHeader(stsSignedUserHeader);
        TestClient testClient = TestClient.getInstance();
        testClient.setLookupServiceEndpoint(TestConfigurationService.getInstance().getLookupServiceEndpointMinLog1());
        String response = testClient.sendLookup(lookupRequestWithSTSSignedIDCard, "ListLogStatementsOnBehalfOf");
        return response;
    }

    public static void main (String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {

        logger.info("Executing MinLog 1 integration test");
        MinLog1IntegrationTest integrationTest = new MinLog1IntegrationTest();
        TestClient testClient = TestClient.getInstance();
        testClient.setLookupServiceEndpoint(TestConfigurationService.getInstance().getLookupServiceEndpointMinLog1());
        testClient.setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getRegistrationServiceEndpointMinLog1());

        // New random IDs per run keep this run's entries apart from any left by earlier runs,
        // since the lookups search for exactly these values.
        String bulkSessionID = UUID.randomUUID().toString();
        String sessionID = UUID.randomUUID().toString();

        // Checked before any request, so an unreachable environment stops the run with one clear
        // message instead of failing inside a step.
        if (!testClient.isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Creating bulk registration event on user");
        String logEntryBulkResponse = integrationTest.createBulkLogEntry(bulkSessionID);
        logger.info("Logentry Response: " + logEntryBulkResponse);
        // A case-insensitive substring search: any occurrence of "error" anywhere in the response
        // fails the run.
        if (StringUtils.containsIgnoreCase(logEntryBulkResponse, "error")) {
            throw new AssertionError("Test failed ! ");
        }

        logger.info("Creating registration event on user");
        String logEntryResponse = integrationTest.createLogEntry(sessionID);
        logger.info("Logentry Response: " + logEntryResponse);
        if (StringUtils.containsIgnoreCase(logEntryResponse, "error")) {
            throw new AssertionError("Test failed ! ");
        }

        // Lookups must come after both registrations because each one asserts that both session
        // IDs appear in the result.
        logger.info("Requesting lookup on user specifing dates");
        String lookupRequestResponse = integrationTest.lookupLogEntry();
        // The number is the same CPR that IDCardGenerator puts in the client request; the match
        // includes the attribute name and quotes.
        if (!lookupRequestResponse.contains("cprNrBorger=\"1002873390\"")) {
            throw new AssertionError("Test failed ! Wrong or no correct CPR !!");
        }

        // Only the opening tag plus the ID is matched, so the ID must begin the element's text.
        if (!lookupRequestResponse.contains("<sessionsId>" + sessionID)) {
            throw new AssertionError("Test failed ! Session ID not found !!");
        }

        if (!lookupRequestResponse.contains("<sessionsId>" + bulkSessionID)) {
            throw new AssertionError("Test failed ! Bulk session ID not found !!");
        }

        logger.info("Lookup Response: " + lookupRequestResponse);

        logger.info("Requesting lookup on user with no dates");
        lookupRequestResponse = integrationTest.lookupLogEntryNoDates();
        if (!lookupRequestResponse.contains("cprNrBorger=\"1002873390\"")) {
            throw new AssertionError("Test failed ! Wrong or no correct CPR !!");
        }

        if (!lookupRequestResponse.contains("<sessionsId>" + sessionID)) {
            throw new AssertionError("Test failed ! Session ID not found !!");
        }

        if (!lookupRequestResponse.contains("<sessionsId>" + bulkSessionID)) {
            throw new AssertionError("Test failed ! Bulk session ID not found !!");
        }

        logger.info("Lookup Response: " + lookupRequestResponse);

        logger.info("Requesting lookup on onBehalfOf");
        lookupRequestResponse = integrationTest.lookupOnBehalfOfLogEntry();
        // Passes only when the service reports the operation as not implemented; a real statement
        // list fails the test.
        if (!lookupRequestResponse.contains("not implemented")) {
            throw new AssertionError("Test failed !!");
        }
        logger.info("Lookup Response: " + lookupRequestResponse);
    }

}
