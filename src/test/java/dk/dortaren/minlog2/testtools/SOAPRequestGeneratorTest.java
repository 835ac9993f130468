package dk.dortaren.minlog2.testtools;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dk.dortaren.minlog2.testtools.registration.BasicRegistrationTest;
import dk.dortaren.standin.StandInServices;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.stringtemplate.v4.STGroupFile;

public class SOAPRequestGeneratorTest {

    /**
     * checkRequestExample writes its XML here before running main with the argument check.
     */
    private static final File REQUEST_EXAMPLE = new File("target/request-example.xml");

    @BeforeClass
    public static void startServices() throws Exception {
        StandInServices.start();
    }

    /**
     * Wraps the given header in a SOAP 1.1 envelope with an empty Body.
     */
    private static String envelope(String header) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header
                + "<soapenv:Body/></soapenv:Envelope>";
    }

    private static void checkRequestExample(String xml) throws Exception {
        FileUtils.writeStringToFile(REQUEST_EXAMPLE, xml, StandardCharsets.UTF_8);
        SOAPRequestGenerator.main(new String[] {"check"});
    }

    @Test
    public void savesTheSTSCardThatLaterRequestsCarry() throws Exception {
        SOAPRequestGenerator.main(new String[0]);
        String saved = FileUtils.readFileToString(
                new File(TestConfigurationService.getInstance().getPathToIDCard()), StandardCharsets.UTF_8);
        // The saved file's content is the failure message. It must open with the wsse:Security
        // element and hold a signature value.
        assertTrue(saved, saved.startsWith("<wsse:Security") && saved.contains("SignatureValue"));

        // The registration runs with idcard.from.file set to true; the property is cleared in
        // finally so later tests do not see it.
        System.setProperty("idcard.from.file", "true");
        try {
            BasicRegistrationTest.main(new String[0]);
        } finally {
            System.clearProperty("idcard.from.file");
        }
    }

    @Test
    public void fetchesTheCardFromSystemPropertiesWhenTest1PropertiesIsMissing() throws Exception {
        URL classes = TestConfigurationService.class.getProtectionDomain().getCodeSource().getLocation();
        File card = new File("target/idcard-from-system-properties.xml");
        // Deleting the file first means card.exists() at the end can only be true if this run
        // wrote it.
        card.delete();
        // Classes under dk.dortaren.minlog2.testtools are defined again by this loader instead of
        // the parent, so their static singletons start new. findLoadedClass stops a class from
        // being defined twice, which would throw LinkageError. All other classes still come from
        // the parent.
        try (URLClassLoader withoutProperties = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("dk.dortaren.minlog2.testtools.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            @Override
            public URL getResource(String name) {
                // Any name ending in test1.properties is reported as not found; every other
                // resource resolves normally.
                return name.endsWith("test1.properties") ? null : super.getResource(name);
            }
        }) {
            // Both values are read from the normally loaded configuration, since the isolated copy
            // cannot see test1.properties. They are cleared in finally whatever the outcome.
            System.setProperty("sts.endpoint.url", TestConfigurationService.getInstance().getStsEndpoint());
            System.setProperty("idcard.path", card.getPath());
            // The (Object) cast passes the empty array as main's single argument instead of
            // spreading it as varargs. Exceptions thrown by main arrive wrapped in
            // InvocationTargetException.
            withoutProperties.loadClass(SOAPRequestGenerator.class.getName()).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
        } finally {
            System.clearProperty("sts.endpoint.url");
            System.clearProperty("idcard.path");
        }
        assertTrue(card.exists());
    }

    @Test
    public void acceptsACardSignedByTheTestSTS() throws Exception {
        String header = new SOAPRequestGenerator(new STGroupFile("requests.stg", '$', '$')).getLocalSTSSignedHeader();
        checkRequestExample(envelope(header));
    }

    @Test
    public void rejectsAnEditedCardAndOneSignedByTheUser() throws Exception {
        String header = new SOAPRequestGenerator(new STGroupFile("requests.stg", '$', '$')).getLocalSTSSignedHeader();
        // Changing one digit inside the signed header must make the check throw, as must a request
        // whose card was signed by the user rather than the STS.
        assertThrows(SecurityException.class, () -> checkRequestExample(envelope(header.replace("33257872", "33257873"))));
        assertThrows(SecurityException.class, () -> checkRequestExample(IDCardGenerator.createSTSClientRequest()));
    }
}
