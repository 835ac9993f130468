/*
 * Stand-in for the Seal library's SignatureUtil. The JDK's own XML Signature provider does the
 * signing, so there is nothing to install: the returned Properties are the (empty) settings that the
 * factories, vaults and federations take.
 */
package dk.sosi.seal.model;

import java.util.Properties;

public class SignatureUtil {
    public static Properties setupCryptoProviderForJVM() {
        return new Properties();
    }
}
