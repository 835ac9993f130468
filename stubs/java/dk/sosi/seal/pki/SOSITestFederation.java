/*
 * Stand-in for the Seal library's SOSITestFederation: trusts only the test STS's certificate, the one
 * in the VOCES_gyldig.jks key store on the classpath.
 */
package dk.sosi.seal.pki;

import dk.sosi.seal.vault.ClasspathCredentialVault;

import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSITestFederation extends Federation {
    private final X509Certificate stsCertificate;

    public SOSITestFederation(Properties properties) {
        stsCertificate = new ClasspathCredentialVault(properties, "VOCES_gyldig.jks", "Test1234")
                .getSystemCredentialPair().getCertificate();
    }

    @Override
    public boolean trusts(X509Certificate certificate) {
        return stsCertificate.equals(certificate);
    }
}
