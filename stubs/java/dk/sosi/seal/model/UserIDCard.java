/*
 * Stand-in for the Seal library's UserIDCard: an ID card that also carries the user's data.
 */
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;

public class UserIDCard extends IDCard {
    public UserIDCard(String itSystemName, UserInfo userInfo, CareProvider careProvider,
            AuthenticationLevel authenticationLevel, X509Certificate certificate, String alternativeIdentifier) {
        super(itSystemName, userInfo, careProvider, authenticationLevel, certificate, alternativeIdentifier);
    }
}
