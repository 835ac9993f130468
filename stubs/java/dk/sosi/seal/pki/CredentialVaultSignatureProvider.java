/*
 * Stand-in for the Seal library's CredentialVaultSignatureProvider: signs an ID card's assertion with
 * the vault's key, as an enveloped XML Signature (RSA-SHA256, exclusive canonicalization) made by the
 * JDK, carrying the vault's certificate.
 */
package dk.sosi.seal.pki;

import dk.sosi.seal.vault.ClasspathCredentialVault;

import java.util.List;
import java.util.Properties;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;

public class CredentialVaultSignatureProvider {
    private final ClasspathCredentialVault credentialVault;

    public CredentialVaultSignatureProvider(ClasspathCredentialVault credentialVault, Properties properties) {
        this.credentialVault = credentialVault;
    }

    public void sign(Element assertion) {
        ClasspathCredentialVault.CredentialPair credentials = credentialVault.getSystemCredentialPair();
        assertion.setIdAttribute("ID", true);
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("#" + assertion.getAttribute("ID"),
                    factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            factory.newXMLSignature(signedInfo,
                    keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(credentials.getCertificate())))))
                    .sign(new DOMSignContext(credentials.getPrivateKey(), assertion));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to sign the ID card", e);
        }
    }
}
