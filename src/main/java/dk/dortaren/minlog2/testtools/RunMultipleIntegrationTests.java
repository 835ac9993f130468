/*
 * Replays registration and lookup requests stored as XML fragments in classpath folders against
 * the running service. main checks the environment, deletes earlier test rows from the database,
 * lists the files in two folders and hands them to runAll. runAll sends each registration, then
 * each lookup; each file's content is wrapped with a freshly signed header by the invoke template
 * of the matching group and sent through TestClient. A predicate decides whether a response counts
 * as a failure, which is logged but does not stop the run.
 */
package dk.dortaren.minlog2.testtools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.xml.sax.SAXException;

public class RunMultipleIntegrationTests {

    private static Logger logger = Logger.getLogger(RunMultipleIntegrationTests.class);

    /**
     * Returns the raw response; the predicate returning true means failure, recorded only as an
     * error log line. An IOException is logged and turned into a RuntimeException, which ends the
     * caller's loop.
     */
    public String createLogEntry(File logentryFile, Predicate predicate) {

        STGroupFile stGroupFile = new STGroupFile("registration/externalregistration.stg", '$', '$');
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(stGroupFile);
        String response = null;
        try {
            String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();

            String logEntryRequestWithSTSSignedIDCard = getExternalEntryWithHeader(stGroupFile, stsSignedUserHeader, logentryFile);
            logger.info("Processing registration: " + logentryFile.getAbsolutePath());
            response = TestClient.getInstance().sendRegistration(logEntryRequestWithSTSSignedIDCard, "AddRegistrations");
            if (predicate.test(response)) {
                logger.error("Test failed ! : " + response);
            }
        } catch (IOException e) {
            logger.error(e);
            throw new RuntimeException("Bailing out due to exception");
        }

        return response;
    }

    /**
     * The file text is read with the platform default charset and inserted unchanged as the entry
     * attribute, so each file must hold a fragment that fits the template body.
     */
    private String getExternalEntryWithHeader(STGroupFile stGroupFile, String stsSignedUserHeader, File file) throws IOException {
        ST request = stGroupFile.getInstanceOf("invoke");
        request.add("header", stsSignedUserHeader);
        request.add("entry", FileUtils.readFileToString(file));
        String output = request.render();
        return output;
    }

    /**
     * Same flow as createLogEntry but with the lookup template group and the
     * GetLogStatementsForCPRPerson action.
     */
    public String lookupLogEntry(File lookupFile, Predicate predicate) {
        STGroupFile stGroupFile = new STGroupFile("lookup/externalStatementsForCPRPerson.stg", '$', '$');
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(stGroupFile);
        String response = null;
        try {
            String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();

            String lookupRequestWithSTSSignedIDCard = getExternalEntryWithHeader(stGroupFile, stsSignedUserHeader, lookupFile);
            logger.info("Processing logstatements : " + lookupFile.getAbsolutePath());
            response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsForCPRPerson");
            if (predicate.test(response)) {
                logger.error("Test failed ! : " + response);
            }
        } catch (IOException e) {
            logger.error(e);
            throw new RuntimeException("Bailing out due to exception");
        }

        return response;
    }

    /**
     * With no wildcards this LIKE matches only the system name Integrationtest, with case handling
     * left to the database.
     */
    private static void cleanDatabase() throws SQLException {
        Connection connection = DriverManager.getConnection(TestConfigurationService.getInstance().getDBURL());
        String sql = "delete from logentry where systemname like 'Integrationtest'";
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.executeUpdate();
        connection.close();

    }

    private void runAll(File[] registrationFiles, File[] lookupFiles) {
        try {
            // A registration response fails unless it reports zero failed entries.
            Predicate<String> predicateCreate = new Predicate<String>() {
                @Override
                public boolean test(String str) {
                    return !str.contains("<NumberFailed>0</NumberFailed>");
                }
            };
            Predicate<String> predicateLookup = new Predicate<String>() {
                @Override
                public boolean test(String str) {
                    // A lookup fails only when the response has no PersonId at all; the returned
                    // statements are not checked further.
                    return !str.contains("PersonId");
                }
            };
            logger.info("Processing " + registrationFiles.length + " registrations");
            Arrays.stream(registrationFiles).forEach(f -> createLogEntry(f, predicateCreate));
            logger.info("Processing " + lookupFiles.length + " lookups");
            Arrays.stream(lookupFiles).forEach(f -> lookupLogEntry(f, predicateLookup));
        } catch (Exception e) {
            logger.error("RunAll test-xml tests has failed !", e);
        }
    }

    private void runAllErrors(File[] registrationFiles, File[] lookupFiles) {
        try {
            // Inverted check for files that should be rejected: a response fails when it holds
            // neither spelling of a fault code element.
            Predicate<String> predicateCreate = new Predicate<String>() {
                @Override
                public boolean test(String str) {
                    return !str.contains("</faultcode>") && !str.contains("</FaultCode>");
                }
            };
            Predicate<String> predicateLookup = new Predicate<String>() {
                @Override
                public boolean test(String str) {
                    return !str.contains("</faultcode>") && !str.contains("</FaultCode>");
                }
            };
            logger.info("Processing " + registrationFiles.length + " registration errors");
            Arrays.stream(registrationFiles).forEach(f -> createLogEntry(f, predicateCreate));
            logger.info("Processing " + lookupFiles.length + " lookup errors");
            Arrays.stream(lookupFiles).forEach(f -> lookupLogEntry(f, predicateLookup));
        } catch (Exception e) {
            logger.error("RunAll test-xml tests has failed !", e);
        }
    }

    /**
     * Returns the file-system path of a classpath resource, or "" if the resource is not found or
     * lies inside an archive.
     */
    private static String getResource(String filename) throws FileNotFoundException {
        URL resource = RunMultipleIntegrationTests.class.getClassLoader().getResource(filename);
        if (resource == null)
            return "";
        return Objects.toString(FileUtils.toFile(resource), "");
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException, SQLException {
        RunMultipleIntegrationTests integrationTest = new RunMultipleIntegrationTests();

        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        // Runs before any file is sent, so the lookups see only this run's rows under that system
        // name.
        cleanDatabase();
        // listFiles returns null when the path does not name a readable directory; runAll's first
        // length access then throws, and its catch logs it. Files are sent in whatever order the
        // file system lists them.
        File[] registrationFiles = new File(getResource("registration/test-xml/OnBehalfOf")).listFiles();
        File[] lookupFiles = new File(getResource("lookup/test-xml/OnBehalfOf")).listFiles();
        integrationTest.runAll(registrationFiles, lookupFiles);
    }

}
