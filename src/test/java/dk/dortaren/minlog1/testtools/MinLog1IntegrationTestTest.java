package dk.dortaren.minlog1.testtools;

import dk.dortaren.minlog2.testtools.TestClient;
import dk.dortaren.minlog2.testtools.TestConfigurationService;
import dk.dortaren.standin.StandInServices;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MinLog1IntegrationTestTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StandInServices.start();
    }

    /** MinLog1IntegrationTest points the shared TestClient at MinLog 1; the MinLog 2 tests need it back. */
    @After
    public void restoreMinLog2Endpoints() {
        TestClient.getInstance().setRegistrationServiceEndpoint(TestConfigurationService.getInstance().getRegistrationServiceEndpoint());
        TestClient.getInstance().setLookupServiceEndpoint(TestConfigurationService.getInstance().getLookupServiceEndpoint());
    }

    @Test
    public void registersAndLooksUpInMinLog1() throws Exception {
        // The test passes when main returns normally; any exception or AssertionError it throws
        // fails it.
        MinLog1IntegrationTest.main(new String[0]);
    }
}
