/*
 * Stand-in for the Seal library's SecurityTokenRequest: asks the STS to sign the card it carries.
 */
package dk.sosi.seal.model;

public class SecurityTokenRequest extends Message {
    public SecurityTokenRequest() {
        super(null, null);
    }
}
