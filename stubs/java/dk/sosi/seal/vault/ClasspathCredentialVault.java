/*
 * Stand-in for the Seal library's ClasspathCredentialVault: the key and certificate of a JKS key store
 * read from the classpath with its password.
 */
package dk.sosi.seal.vault;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Properties;

public class ClasspathCredentialVault {
    private final CredentialPair systemCredentialPair;

    public ClasspathCredentialVault(Properties properties, String keyStoreName, String password) {
        try (InputStream in = ClasspathCredentialVault.class.getClassLoader().getResourceAsStream(keyStoreName)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(Objects.requireNonNull(in, keyStoreName + " is not on the classpath"), password.toCharArray());
            String alias = keyStore.aliases().nextElement();
            systemCredentialPair = new CredentialPair((X509Certificate) keyStore.getCertificate(alias),
                    (PrivateKey) keyStore.getKey(alias, password.toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the key store " + keyStoreName, e);
        }
    }

    public CredentialPair getSystemCredentialPair() {
        return systemCredentialPair;
    }

    public static class CredentialPair {
        private final X509Certificate certificate;
        private final PrivateKey privateKey;

        CredentialPair(X509Certificate certificate, PrivateKey privateKey) {
            this.certificate = certificate;
            this.privateKey = privateKey;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }
}
