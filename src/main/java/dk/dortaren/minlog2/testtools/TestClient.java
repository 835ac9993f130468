/*
 * Sends test SOAP requests over HTTP to the registration and lookup services, and probes whether
 * the integration environment answers. One shared instance holds a single HttpClient plus endpoint
 * URLs copied from TestConfigurationService when the class loads. The setters replace those
 * copies, so later calls post to the new URLs while the configuration itself stays unchanged.
 */
package dk.dortaren.minlog2.testtools;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class TestClient {
	
	private static Logger logger = Logger.getLogger(TestClient.class);

    private static TestClient testClient = new TestClient();

    public static TestClient getInstance() {
        return testClient;
    }

    private HttpClient httpClient = new HttpClient();
    /**
     * Read once at construction; these are empty strings if the property is missing.
     */
    private String registrationServiceEndpoint = TestConfigurationService.getInstance().getRegistrationServiceEndpoint();
    private String lookupServiceEndpoint = TestConfigurationService.getInstance().getLookupServiceEndpoint();
    private String stsEndpoint = TestConfigurationService.getInstance().getStsEndpoint();
    
    /**
     * Posts the XML body to the registration endpoint with the given SOAPAction header and returns
     * the raw response body.
     */
    public String sendRegistration(String input, String action) throws IOException {
    	logger.debug("Service endpoint: " + registrationServiceEndpoint);
    	logger.debug("Input = " + input);
    	logger.debug("SOAPAction = " + action);
    	
		PostMethod post = new PostMethod(registrationServiceEndpoint);

		post.setRequestHeader(new Header("SOAPAction", action));
		RequestEntity re = new StringRequestEntity(input, "text/xml", "UTF-8");

		post.setRequestEntity(re);		
		return execute(post);
    }
    
    /**
     * Works like sendRegistration, but posts to the lookup endpoint and sends no SOAPAction
     * header.
     */
    public String sendLookup(String input, String action) throws IOException {
    	logger.debug("Service endpoint: " + lookupServiceEndpoint);
    	logger.debug("Input = " + input);    	
    	
		PostMethod post = new PostMethod(lookupServiceEndpoint);

		RequestEntity re = new StringRequestEntity(input, "text/xml", "UTF-8");

		post.setRequestEntity(re);		
		return execute(post);
    }

    /**
     * Returns the body whatever the HTTP status, so a SOAP fault or error page comes back as
     * ordinary output. The connection is released even if execution throws.
     */
    private String execute(PostMethod post) throws IOException {
		try {
			httpClient.executeMethod(post);

			String output = post.getResponseBodyAsString();
			logger.debug("Output = " + output);
		
		    return output;
		} finally {
			post.releaseConnection();
		}
    }
    
    /**
     * Returns true only when a GET to the registration endpoint gives 405 Method Not Allowed and a
     * GET to the STS gives 200. Each code stays -1 until its call returns, so after an IOException
     * the logged booleans show which check had not succeeded.
     */
    public boolean isIntegrationEnvironmentUpAndRunning() {
        boolean result = false;
        int serviceResponseCode = -1;
        int stsResponseCode = -1;

        logger.info("Instantiating testclient at registration endpoint: " + registrationServiceEndpoint);
        logger.info("And testclient at lookup endpoint: " + lookupServiceEndpoint);

        try {
            GetMethod serviceMethod = new GetMethod(registrationServiceEndpoint);
            serviceResponseCode = httpClient.executeMethod(serviceMethod);
            serviceMethod.releaseConnection();
            GetMethod stsMethod = new GetMethod(stsEndpoint);
            stsResponseCode = httpClient.executeMethod(stsMethod);
            stsMethod.releaseConnection();

            result = (serviceResponseCode == HttpStatus.SC_METHOD_NOT_ALLOWED && stsResponseCode == HttpStatus.SC_OK);
            if (!result) {
                logger.debug(registrationServiceEndpoint + " => " + serviceResponseCode);
                logger.debug(stsEndpoint + " => " + stsResponseCode);
            }
        } catch (IOException e) {
            logger.error(registrationServiceEndpoint + " => " + (serviceResponseCode == HttpStatus.SC_METHOD_NOT_ALLOWED));
            logger.error(stsEndpoint + " => " + (stsResponseCode == HttpStatus.SC_OK));
            logger.error(e);
        }

        return result;
    }

    public void setRegistrationServiceEndpoint(String registrationServiceEndpointMinLog) {
        this.registrationServiceEndpoint = registrationServiceEndpointMinLog;
    }

    public void setLookupServiceEndpoint(String lookupServiceEndpointMinLog) {
        this.lookupServiceEndpoint = lookupServiceEndpointMinLog;
    }
}
