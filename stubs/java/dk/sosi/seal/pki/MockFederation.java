/*
 * Stand-in for the Seal library's MockFederation: trusts any certificate, so any card whose
 * signature verifies is accepted.
 */
package dk.sosi.seal.pki;

import java.security.cert.X509Certificate;
import java.util.Properties;

public class MockFederation extends Federation {
    public MockFederation(Properties properties) {
    }

    @Override
    public boolean trusts(X509Certificate certificate) {
        return true;
    }
}
