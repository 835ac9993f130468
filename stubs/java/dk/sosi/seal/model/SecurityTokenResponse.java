/*
 * Stand-in for the Seal library's SecurityTokenResponse: the STS's answer, either a signed ID card
 * or a SOAP fault.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public class SecurityTokenResponse extends Message {
    public SecurityTokenResponse() {
        super(null, null);
    }

    public String getFaultCode() {
        return faultPart("faultcode");
    }

    public String getFaultString() {
        return faultPart("faultstring");
    }

    private String faultPart(String name) {
        Element body = getBody();
        if (body == null || !"Fault".equals(body.getLocalName())) {
            return null;
        }
        return body.getElementsByTagName(name).item(0).getTextContent();
    }
}
