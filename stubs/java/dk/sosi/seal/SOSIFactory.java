/*
 * Stand-in for the Seal library's SOSIFactory (the library is not served by any registry reachable
 * here): creates ID cards and messages, and reads received messages back. A received card must carry
 * an XML Signature that verifies, made with a certificate that the factory's federation trusts.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Message;
import dk.sosi.seal.model.Reply;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.pki.CredentialVaultSignatureProvider;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.ClasspathCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOSIFactory {
    private final Federation federation;
    private final ClasspathCredentialVault credentialVault;
    private final Properties properties;

    public SOSIFactory(Federation federation, ClasspathCredentialVault credentialVault, Properties properties) {
        this.federation = federation;
        this.credentialVault = credentialVault;
        this.properties = properties;
    }

    public ClasspathCredentialVault getCredentialVault() {
        return credentialVault;
    }

    public UserIDCard createNewUserIDCard(String itSystemName, UserInfo userInfo, CareProvider careProvider,
            AuthenticationLevel authenticationLevel, String username, String password, X509Certificate certificate,
            String alternativeIdentifier) {
        // The username and password are dropped here, while Seal's own factory keeps them on the
        // card it creates.
        return new UserIDCard(itSystemName, userInfo, careProvider, authenticationLevel, certificate, alternativeIdentifier);
    }

    public IDCard createNewSystemIDCard(String itSystemName, CareProvider careProvider,
            AuthenticationLevel authenticationLevel, String username, String password, X509Certificate certificate,
            String alternativeIdentifier) {
        return new IDCard(itSystemName, careProvider, authenticationLevel, certificate, alternativeIdentifier);
    }

    public SecurityTokenRequest createNewSecurityTokenRequest() {
        return new SecurityTokenRequest();
    }

    public Request createNewRequest(boolean requireNonRepudiationReceipt, String flowID) {
        return new Request(flowID);
    }

    public Reply createNewReply(Request request, String flowStatus) {
        return new Reply(request, flowStatus);
    }

    public IDCard copyToVOCESSignedIDCard(IDCard idCard) {
        return idCard.signedCopy(new CredentialVaultSignatureProvider(credentialVault, properties));
    }

    /** Throws when the request carries no card, or a card that is not validly signed by a trusted party. */
    public Request deserializeRequest(String xml) {
        Request request = read(xml, new Request(null));
        if (request.getIDCard() == null) {
            throw new SecurityException("The request carries no ID card");
        }
        return request;
    }

    /** A fault carries no card; a card that is not validly signed by a trusted party throws. */
    public SecurityTokenResponse deserializeSecurityTokenResponse(String xml) {
        return read(xml, new SecurityTokenResponse());
    }

    private <T extends Message> T read(String xml, T message) {
        Document document = XmlUtil.readXml(xml);
        Element assertion = (Element) document.getElementsByTagNameNS(IDCard.SAML, "Assertion").item(0);
        message.read(document, assertion == null ? null : verify(assertion));
        return message;
    }

    private IDCard verify(Element assertion) {
        Element signature = XmlUtil.getFirstChildElementNS(assertion, XMLSignature.XMLNS, "Signature");
        if (signature == null) {
            throw new SecurityException("The ID card is not signed");
        }
        assertion.setIdAttribute("ID", true);
        boolean valid;
        X509Certificate certificate;
        try {
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(signature));
            X509Data x509Data = (X509Data) xmlSignature.getKeyInfo().getContent().get(0);
            certificate = (X509Certificate) x509Data.getContent().get(0);
            valid = xmlSignature.validate(new DOMValidateContext(certificate.getPublicKey(), signature));
        } catch (Exception e) {
            throw new SecurityException("Unable to check the ID card's signature: " + e.getMessage(), e);
        }
        if (!valid) {
            throw new SecurityException("The ID card's signature does not verify");
        }
        if (!federation.trusts(certificate)) {
            throw new SecurityException("The ID card is signed by an untrusted certificate: "
                    + certificate.getSubjectX500Principal());
        }
        return IDCard.fromSignedAssertion(assertion);
    }
}
