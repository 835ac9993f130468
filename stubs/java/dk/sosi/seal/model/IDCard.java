/*
 * Stand-in for the Seal library's IDCard: a SAML 2.0 assertion carrying what the factory was given.
 * Once signed, the card keeps its signed assertion, so every later serialization carries the signature.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.pki.CredentialVaultSignatureProvider;
import dk.sosi.seal.xml.XmlUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IDCard {
    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final Map<String, String> attributes;
    private Element signedAssertion;

    IDCard(String itSystemName, UserInfo userInfo, CareProvider careProvider, AuthenticationLevel authenticationLevel,
            X509Certificate certificate, String alternativeIdentifier) {
        this(new LinkedHashMap<>());
        put("ITSystemName", itSystemName);
        put("CareProviderIdType", careProvider.type);
        put("CareProviderId", careProvider.id);
        put("CareProviderName", careProvider.orgName);
        put("AuthenticationLevel", authenticationLevel.name());
        put("AlternativeIdentifier", alternativeIdentifier);
        put("CertificateHash", certificateHash(certificate));
        if (userInfo != null) {
            put("UserCivilRegistrationNumber", userInfo.cpr);
            put("UserGivenName", userInfo.givenName);
            put("UserSurName", userInfo.surName);
            put("UserEmailAddress", userInfo.email);
            put("UserOccupation", userInfo.occupation);
            put("UserRole", userInfo.role);
            put("UserAuthorizationCode", userInfo.authorizationCode);
        }
    }

    public IDCard(String itSystemName, CareProvider careProvider, AuthenticationLevel authenticationLevel,
            X509Certificate certificate, String alternativeIdentifier) {
        this(itSystemName, null, careProvider, authenticationLevel, certificate, alternativeIdentifier);
    }

    private IDCard(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /** The card held by a received assertion; the caller has checked its signature. */
    public static IDCard fromSignedAssertion(Element assertion) {
        IDCard card = new IDCard(new LinkedHashMap<>());
        NodeList list = assertion.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < list.getLength(); i++) {
            Element attribute = (Element) list.item(i);
            card.put(attribute.getAttribute("Name"), attribute.getTextContent());
        }
        card.signedAssertion = assertion;
        return card;
    }

    /** Signs the card's assertion inside the document with the provider's credentials. */
    public void sign(Document document, CredentialVaultSignatureProvider signatureProvider) {
        Element assertion = (Element) document.getElementsByTagNameNS(SAML, "Assertion").item(0);
        signatureProvider.sign(assertion);
        signedAssertion = assertion;
    }

    /** A copy of this card's content, signed with the provider's credentials. */
    public IDCard signedCopy(CredentialVaultSignatureProvider signatureProvider) {
        IDCard copy = new IDCard(new LinkedHashMap<>(attributes));
        Document document = XmlUtil.createEmptyDocument();
        document.appendChild(copy.toAssertion(document));
        copy.sign(document, signatureProvider);
        return copy;
    }

    /**
     * The assertion built here has only an AttributeStatement, with no saml:Issuer, saml:Subject
     * or saml:Conditions, so the card carries no issuer, subject or validity period, unlike an ID
     * card from the Seal library, whose assertion holds all three, with NotBefore and NotOnOrAfter
     * giving its validity.
     */
    Element toAssertion(Document document) {
        if (signedAssertion != null) {
            return (Element) document.importNode(signedAssertion, true);
        }
        Element assertion = document.createElementNS(SAML, "saml:Assertion");
        assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
        assertion.setAttribute("ID", "IDCard");
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", Instant.now().toString());
        Element statement = (Element) assertion.appendChild(document.createElementNS(SAML, "saml:AttributeStatement"));
        attributes.forEach((name, value) -> {
            Element attribute = (Element) statement.appendChild(document.createElementNS(SAML, "saml:Attribute"));
            attribute.setAttribute("Name", name);
            attribute.appendChild(document.createElementNS(SAML, "saml:AttributeValue")).setTextContent(value);
        });
        return assertion;
    }

    private void put(String name, String value) {
        if (value != null) {
            attributes.put(name, value);
        }
    }

    private static String certificateHash(X509Certificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
