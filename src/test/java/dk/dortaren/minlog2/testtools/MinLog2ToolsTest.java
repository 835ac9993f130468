package dk.dortaren.minlog2.testtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dk.dortaren.minlog2.testtools.lookup.ExternalLookupTest;
import dk.dortaren.minlog2.testtools.lookup.GetStatementsForCPRPersonTest;
import dk.dortaren.minlog2.testtools.lookup.GetStatementsOnBehalfOfTest;
import dk.dortaren.minlog2.testtools.registration.BasicRegistrationTest;
import dk.dortaren.minlog2.testtools.registration.ExternalRegistrationTest;
import dk.dortaren.standin.StandInServices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.stringtemplate.v4.STGroupFile;

public class MinLog2ToolsTest {

    private static final String[] NO_ARGS = new String[0];

    @BeforeClass
    public static void startServices() throws Exception {
        StandInServices.start();
    }

    @Test
    public void basicRegistrationAddsOneEntry() throws Exception {
        BasicRegistrationTest.main(NO_ARGS);
    }

    @Test
    public void externalRegistrationSendsTheSnippet() throws Exception {
        ExternalRegistrationTest.main(NO_ARGS);
    }

    @Test
    public void externalRegistrationFailsWhenTheServiceAnswersWithAFault() {
        // With this snippet file the service answers with a fault. The assertion below expects
        // ExternalRegistrationTest to turn that fault into an AssertionError with exactly this
        // message.
        AssertionError error = assertThrows(AssertionError.class,
                () -> ExternalRegistrationTest.main(new String[] {"unreadable-logentry-snippet.xml"}));
        assertEquals("Test failed ! Received FaultCode", error.getMessage());
    }

    @Test
    public void lookupForTheCitizenFindsARecentRegistration() throws Exception {
        // Registers first so that the lookup has a recent entry for the citizen to find.
        BasicRegistrationTest.main(NO_ARGS);
        GetStatementsForCPRPersonTest.main(NO_ARGS);
    }

    @Test
    public void lookupOnBehalfOfFindsARecentRegistration() throws Exception {
        BasicRegistrationTest.main(NO_ARGS);
        GetStatementsOnBehalfOfTest.main(NO_ARGS);
    }

    @Test
    public void externalLookupSendsTheSnippet() throws Exception {
        ExternalLookupTest.main(NO_ARGS);
    }

    /** The service answers the last lookup with statements, not "not implemented" (README). */
    @Test
    public void integrationTestPassesUntilItsLastCheck() {
        AssertionError error = assertThrows(AssertionError.class, () -> IntegrationTest.main(NO_ARGS));
        assertEquals("Test failed !!", error.getMessage());
    }

    @Test
    public void runMultipleIntegrationTestsReplacesEarlierEntries() throws Exception {
        // Seeds a row with system name Integrationtest and correlation ID earlier-run, with
        // logtime taken from the database's now(). The run below must leave no trace of this row.
        String dbURL = TestConfigurationService.getInstance().getDBURL();
        try (Connection connection = DriverManager.getConnection(dbURL);
                PreparedStatement statement = connection.prepareStatement(
                        "insert into logentry (cpr, correlationid, systemname, logtime) values (?, ?, ?, now())")) {
            statement.setString(1, "2412751045");
            statement.setString(2, "earlier-run");
            statement.setString(3, "Integrationtest");
            statement.executeUpdate();
        }

        RunMultipleIntegrationTests.main(NO_ARGS);

        List<String> correlationIDs = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(dbURL);
                PreparedStatement statement = connection.prepareStatement(
                        "select correlationid from logentry where systemname = ? order by correlationid")) {
            statement.setString(1, "Integrationtest");
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                correlationIDs.add(rows.getString(1));
            }
        }
        // Only the two correlation IDs the run writes may remain, sorted by the query's order by.
        // A leftover earlier-run row would sort first ('e' before 't') and fail the comparison.
        assertEquals(List.of("test-xml-onbehalfof-1", "test-xml-onbehalfof-2"), correlationIDs);
    }

    @Test
    public void aRequestWithHeadersFromTheSTSIsAdded() throws Exception {
        // Loads the basicregistration template group with $ as both the start and stop delimiter.
        SOAPRequestGenerator generator = new SOAPRequestGenerator(new STGroupFile("registration/basicregistration.stg", '$', '$'));
        String response = TestClient.getInstance().sendRegistration(
                generator.getLogentryRequestWithHeader(generator.getAllHeaders()), "AddRegistrations");
        // The response must report exactly one entry added.
        assertEquals("1", XMLHelper.getInstance().readValueOfTag(response, "NumberAdded", true));
    }

    @Test
    public void invalidRequestsAreAnsweredWithAFault() throws Exception {
        SOAPRequestGenerator generator = new SOAPRequestGenerator(new STGroupFile("requests.stg", '$', '$'));
        String registration = TestClient.getInstance().sendRegistration(generator.getInvalidLogEntryRequest(), "AddRegistrations");
        // The response text is passed as the failure message, so a failing run shows what came
        // back.
        assertTrue(registration, registration.contains("</faultcode>"));
        String lookup = TestClient.getInstance().sendLookup(generator.getInvalidLookupRequest(), "GetLogStatementsForCPRPerson");
        assertTrue(lookup, lookup.contains("</faultcode>"));
    }

    @Test
    public void theEnvironmentIsDownWhenTheRegistrationEndpointAnswersGet() {
        TestClient testClient = TestClient.getInstance();
        // First confirms that the environment reports up with the configured endpoint.
        assertTrue(testClient.isIntegrationEnvironmentUpAndRunning());
        testClient.setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getStsEndpoint());
        try {
            assertFalse(testClient.isIntegrationEnvironmentUpAndRunning());
        } finally {
            // TestClient is a shared singleton, so the configured endpoint is restored even when
            // the assertion fails; otherwise later tests would send registrations to the STS.
            testClient.setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getRegistrationServiceEndpoint());
        }
    }
}
