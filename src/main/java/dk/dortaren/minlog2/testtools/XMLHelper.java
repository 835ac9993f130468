/*
 * Pulls the text of one element out of an XML string by plain string search, through a shared
 * instance.
 */
package dk.dortaren.minlog2.testtools;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class XMLHelper {
	
	private static Logger logger = Logger.getLogger(XMLHelper.class);

    private static XMLHelper xmlHelper = new XMLHelper();

    public static XMLHelper getInstance() {
        return xmlHelper;
    }

    /**
     * Returns the text between the first "tag>" and the next "</". For example,
     * "<ns:Id>42</ns:Id>" with tag "Id" gives "42". It returns null if the tag is not found, and
     * failIfMissing only logs.
     */
    public String readValueOfTag(String xml, String tag, boolean failIfMissing) {
    	String ret = StringUtils.substringBetween(xml, tag + ">" , "</");
    	
    	if (failIfMissing == true) {
    		if (StringUtils.isEmpty(ret)) {
    			logger.info("Unable to extract <" + tag + "> from " + xml);
    		}
    	}    	
    	
    	return ret;
    }    
}
