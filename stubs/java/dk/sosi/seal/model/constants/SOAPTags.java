/*
 * Stand-in for the Seal library's SOAP tag names: only the constant the tools use.
 */
package dk.sosi.seal.model.constants;

public class SOAPTags {
    public static final String HEADER_UNPREFIXED = "Header";
}
