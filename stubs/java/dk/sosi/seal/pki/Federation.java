/*
 * Stand-in for the Seal library's Federation: decides which certificates may sign the ID cards
 * that a factory accepts.
 */
package dk.sosi.seal.pki;

import java.security.cert.X509Certificate;

public abstract class Federation {
    public abstract boolean trusts(X509Certificate certificate);
}
