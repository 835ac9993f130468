/*
 * Sends one registration to the integration environment, with the entry part of the body copied
 * from an xml file found on the classpath. The constructor resolves that file first.
 * createLogEntry then takes signed headers from SOAPRequestGenerator, renders the group's "invoke"
 * template with those headers and the file's text, and sends the result as AddRegistrations. main
 * checks the environment first and fails the run if the reply holds a fault code in either tag
 * casing.
 */
package dk.dortaren.minlog2.testtools.lookup;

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
 * Sends a lookup request whose entry is read from an xml snippet on the classpath.
 */
public class ExternalLookupTest {

    private static final String XML_FILE = "lookup-snippet.xml";
    //Input file
    private File xmlSnippetFile;
    final Random random = new Random(System.currentTimeMillis());
    /**
     * Picks both the template group and the operation name in lookupEntry; it is set only here, so
     * the OnBehalfOf pair is what runs.
     */
    private IdentifierRole idRole = IdentifierRole.OnBehalfOf;
    private static Logger logger = Logger.getLogger(ExternalLookupTest.class);

    private enum IdentifierRole {
        CPRPerson,
        OnBehalfOf
    }

    /**
     * Resolving the name at construction makes a missing resource fail before any request is built
     * or sent.
     */
    public ExternalLookupTest(String xmlFileName) throws FileNotFoundException {
        xmlSnippetFile = new File(getResource(xmlFileName));
    }

    public String lookupEntry() throws IOException {
        // With '$' as both delimiters, placeholders in the group file are written as $name$.
        STGroupFile stGroupFile = new STGroupFile("lookup/externalStatementsForCPRPerson.stg", '$', '$');
        // The group is swapped before SOAPRequestGenerator receives it, so the headers and the
        // body come from the template set for the current role.
        if (idRole == IdentifierRole.OnBehalfOf)
            stGroupFile = new STGroupFile("lookup/externalStatementsOnBehalfOf.stg", '$', '$');
        SOAPRequestGenerator soapRequestGenerator = new SOAPRequestGenerator(stGroupFile);
        String stsSignedUserHeader = soapRequestGenerator.getRequestHeaders();
        String lookupRequestWithSTSSignedIDCard = getExternalEntryWithHeader(stGroupFile, stsSignedUserHeader);
        String response;
        // The operation name follows the same role test as the template choice above, so the two
        // always match.
        if (idRole == IdentifierRole.CPRPerson) {
            response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsForCPRPerson");
        }
        else {
            response = TestClient.getInstance().sendLookup(lookupRequestWithSTSSignedIDCard, "GetLogStatementsOnBehalfOf");
        }
        return response;
    }


    private String getExternalEntryWithHeader(STGroupFile stGroupFile, String stsSignedUserHeader) throws IOException {
        // The group must define an "invoke" template that takes "header" and "entry"; the file's
        // text goes in unchanged.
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
        return FileUtils.toFile(resource).getPath();
    }

    public static void main(String[] args) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Only exactly one argument overrides the snippet name; zero or several arguments fall
        // back to lookup-snippet.xml.
        String xmlFileName = (args.length == 1) ? args[0] : XML_FILE;
        ExternalLookupTest integrationTest = new ExternalLookupTest(xmlFileName);
        // This check runs after the constructor, so a bad file name is reported before the
        // environment is contacted.
        if (!TestClient.getInstance().isIntegrationEnvironmentUpAndRunning()) {
            throw new RuntimeException("Integration environment is not running correctly - validate endpoints and retry - bailing out !");
        }
        logger.info("Requesting lookup");
        String lookupResponse = integrationTest.lookupEntry();
        logger.info("Lookup Response: " + lookupResponse);
        //Test no fault
       if (lookupResponse.contains("</FaultCode>") || lookupResponse.contains("</faultcode>"))
            throw new AssertionError("Test failed ! Received FaultCode");
    }

}
