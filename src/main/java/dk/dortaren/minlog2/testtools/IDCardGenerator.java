/*
 * Builds SOSI ID cards and security token requests for the test tools from keystores on the
 * classpath. One factory method gives a client-side factory on a test federation, the other an
 * STS-side factory on a mock federation. Each request method picks a factory, builds a card with a
 * fixed care provider, attaches it to a new token request, serializes that to DOM, signs the card
 * into the document and returns the XML text. The crypto properties set up when the class loads
 * are shared by every vault, factory and signature provider.
 */
package dk.dortaren.minlog2.testtools;

import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.pki.CredentialVaultSignatureProvider;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.pki.MockFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.ClasspathCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.w3c.dom.Document;

public class IDCardGenerator {

    private static final Properties properties;

    static {
        // The field is final and must be set here; any failure setting up the JVM crypto provider
        // is rethrown as AssertionError, so the class cannot load without these properties.
        try {
            properties = SignatureUtil.setupCryptoProviderForJVM();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates a user card for the given CVR at VOCES trusted-system level, issued with the STS
     * keystore's certificate; the user details are fixed values and the card is returned without
     * being signed into any document.
     */
    public static UserIDCard createSTSSignedUserIDCard(String cvr) {
        CareProvider careProvider = new CareProvider("medcom:cvrnumber", cvr, "dk");
        UserInfo userInfo = new UserInfo("1234567890", "First", "Last", "an@email.dk", "ad", "df", "");

        SOSIFactory stsBasedFactory = createSTSBasedFactory();
        X509Certificate stsCertificate = stsBasedFactory.getCredentialVault().getSystemCredentialPair().getCertificate();
        return stsBasedFactory.createNewUserIDCard("ACME Pro", userInfo, careProvider, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null,
                null, stsCertificate, "123");
    }

    /**
     * Laver et request som kommer fra klienten - ikke STS.
     */
    public static String createSTSClientRequest() {
        SOSIFactory clientBasedFactory = createClientBasedFactory();

        String cvrMatchingCertificate = "25450442";
        // The CPR is used twice: as the user's ID in UserInfo and again as the card's last
        // argument.
        String cprMatchingCertificate = "1002873390";
        String roleKnownByTestSTS = "7170";
        String authorizationCodeKnownByTestSTS = null;

        CareProvider careProvider = new CareProvider("medcom:cvrnumber", cvrMatchingCertificate, "dk");
        UserInfo userInfo = new UserInfo(cprMatchingCertificate, "First", "Last", "an@email.dk", "anything", roleKnownByTestSTS, authorizationCodeKnownByTestSTS);
        SecurityTokenRequest newSecurityTokenRequest = clientBasedFactory.createNewSecurityTokenRequest();

        X509Certificate userCertificate = clientBasedFactory.getCredentialVault().getSystemCredentialPair().getCertificate();
        UserIDCard userIDCard = clientBasedFactory.createNewUserIDCard("ACME Pro", userInfo, careProvider, AuthenticationLevel.MOCES_TRUSTED_USER,
                null, null, userCertificate, cprMatchingCertificate);
        newSecurityTokenRequest.setIDCard(userIDCard);

        // Signing writes into this DOM, so the request must be serialized first and the string
        // produced from the same document afterwards, or the signature would not be in the output.
        Document document = newSecurityTokenRequest.serialize2DOMDocument();
        userIDCard.sign(document, new CredentialVaultSignatureProvider(clientBasedFactory.getCredentialVault(), properties));
        return XmlUtil.node2String(document, false, true);
    }

    /**
     * Creates a security token request with a VOCES system ID card signed with the STS credentials.
     */
    public static String createSTSVOCESRequest() {
        SOSIFactory stsBasedFactory = createSTSBasedFactory();

        String cvrMatchingCertificate = "30808460";
        CareProvider careProvider = new CareProvider("medcom:cvrnumber", cvrMatchingCertificate, "dk");

        SecurityTokenRequest newSecurityTokenRequest = stsBasedFactory.createNewSecurityTokenRequest();

        X509Certificate userCertificate = stsBasedFactory.getCredentialVault().getSystemCredentialPair().getCertificate();
        // A system card rather than a user card: no UserInfo, only the care provider, with the CVR
        // passed again as the last argument.
        IDCard idCard = stsBasedFactory.createNewSystemIDCard("ACME Pro", careProvider, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null,
                userCertificate, cvrMatchingCertificate);

        newSecurityTokenRequest.setIDCard(idCard);

        Document document = newSecurityTokenRequest.serialize2DOMDocument();
        idCard.sign(document, new CredentialVaultSignatureProvider(stsBasedFactory.getCredentialVault(), properties));
        return XmlUtil.node2String(document, false, true);
    }

    /**
     * Each call opens a new vault and federation, so factories share nothing but the crypto
     * properties; the client keystore is paired with the SOSI test federation.
     */
    public static SOSIFactory createClientBasedFactory() {
        ClasspathCredentialVault classpathCredentialVault = new ClasspathCredentialVault(properties, "Lis_Rasmussen_Laege.jks", "Test1234");
        Federation federation = new SOSITestFederation(properties);
        return new SOSIFactory(federation, classpathCredentialVault, properties);
    }

    /**
     * The STS side pairs the VOCES keystore with a mock federation; its certificate backs both the
     * VOCES request and the user card from createSTSSignedUserIDCard.
     */
    public static SOSIFactory createSTSBasedFactory() {
        ClasspathCredentialVault classpathCredentialVault = new ClasspathCredentialVault(properties, "VOCES_gyldig.jks", "Test1234");
        Federation federation = new MockFederation(properties);
        return new SOSIFactory(federation, classpathCredentialVault, properties);
    }
}
