/*
 * Supplies test settings such as service endpoints, the STS URL and the ID card file options. Each
 * lookup checks system properties first and falls back to test1.properties, which the shared
 * instance loads once from the classpath. If that file is missing or unreadable, only system
 * properties are used.
 */
package dk.dortaren.minlog2.testtools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;

public class TestConfigurationService {
	private static Logger logger = Logger.getLogger(TestConfigurationService.class);
	private static TestConfigurationService configurationService = new TestConfigurationService();

	public static TestConfigurationService getInstance() {
		return configurationService;
	}

	Properties properties = null;
	
	public TestConfigurationService() {
		try (InputStream stream = getClass().getResourceAsStream("/test1.properties")) {
			if (stream == null) {
				throw new IOException("test1.properties is not on the classpath");
			}
			properties = new Properties();			
			properties.load(stream);
		} catch (IOException e) {
			logger.error("Unable to read properties as file. Using SystemProperties", e);
			properties = null;
		}
	}

	public String getRegistrationServiceEndpoint() {
		return getProperty("minlog2.endpoint.registration.url");
	}

	public String getLookupServiceEndpointMinLog1() {
		return getProperty("minlog1.endpoint.lookup.url");
	}
	
	public String getRegistrationServiceEndpointMinLog1() {
		return getProperty("minlog1.endpoint.registration.url");
	}
	
	public String getLookupServiceEndpoint() {
		return getProperty("minlog2.endpoint.lookup.url");
	}
	
	public String getStsEndpoint() {
		return getProperty("sts.endpoint.url");
	}
	
	public String getDBURL() {
		return getProperty("db.url");
	}
	
	/**
	 * A non-empty system property wins, and an empty one counts as absent. A key found nowhere
	 * yields "" after warnings, never null, so callers receive empty URLs rather than exceptions
	 * here.
	 */
	private String getProperty(String key) {
		String property = System.getProperty(key);
		
		if (StringUtils.isEmpty(property)) {
			if (properties != null && properties.size() > 0) {
				property = properties.getProperty(key);
				if (!StringUtils.isEmpty(property)) {
					logger.debug(key + " read from test1.properties");
				}
			}
		} else {
			logger.debug(key + " read as SystemProperty");
		}
		
		if (StringUtils.isEmpty(property)) {
			logger.warn("****** PROPERTY NOT FOUND ******");
			logger.warn(key + " must be available in test1.properties or as SystemProperty");
			logger.warn("********************************");
			return "";
		}
		
		logger.debug("Returns: " + key + "=" + property);
		
		return property;
	}

	/**
	 * Boolean.valueOf gives true only for "true", ignoring case; "yes", "1" or a missing key all
	 * give false.
	 */
	public boolean getLoadIDCardFromFile() {
		String idCardFromFile = getProperty("idcard.from.file");
		if (!StringUtils.isEmpty(idCardFromFile)) {
			return Boolean.valueOf(idCardFromFile);
		}
		return false;		
	}
	
	public String getPathToIDCard() {
		return getProperty("idcard.path");
	}




}
