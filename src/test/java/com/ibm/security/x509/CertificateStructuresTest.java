/*
 * Builds X.500 names, certificate extensions, a signed certificate and a PKCS #10 request with
 * these classes, then gives the DER bytes to the JDK's X500Principal, CertificateFactory and
 * Signature, so the JDK judges the encoding. One EC key pair, made in the static initializer, is
 * the certified key and signs both the certificate and the request. Both structures are a SEQUENCE
 * of signed body, algorithm identifier and BIT STRING signature, where the signature covers the
 * body's complete DER bytes.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The names, extensions and certificate requests the key-database tool's certificate commands rest
 * on, checked against the JDK.
 */
class CertificateStructuresTest {

    /**
     * Made once; if generation fails, ExceptionInInitializerError stops the class from loading,
     * and so every test fails.
     */
    static final KeyPair KEYS;

    static {
        try {
            KEYS = KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"CN=Test User,OU=Unit,O=Org,L=Town,ST=State,C=US", "CN=Smith\\, John,O=\"Acme, Inc\",C=US",
        "CN=A+UID=b,DC=example,DC=com", "EMAILADDRESS=a@b.com,CN=Zo\u00eb"})
    void namesMatchX500Principal(String dn) throws Exception {
        // The cases cover plain attributes, an escaped comma, a quoted value holding a comma, a
        // multi-valued RDN joined by '+', an email attribute and a non-ASCII letter; encoding,
        // string form and parsing the JDK's bytes must all agree.
        X500Name name = new X500Name(dn);
        X500Principal principal = new X500Principal(dn);
        assertArrayEquals(principal.getEncoded(), name.getEncoded());
        assertEquals(principal.toString(), name.toString());
        assertEquals(name, new X500Name(new DerValue(principal.getEncoded())));
    }

    @Test
    void extensionsAreReadBackByTheJdk() throws Exception {
        GeneralNames names = new GeneralNames();
        names.addElement(new GeneralName(new RFC822Name("me@example.com")));
        names.addElement(new GeneralName(new DNSName("me.example.com")));
        names.addElement(new GeneralName(new IPAddressName("10.0.0.1")));
        names.addElement(new GeneralName(new IPAddressName("::1")));
        DerOutputStream encodedNames = new DerOutputStream();
        names.encode(encodedNames);
        CertificateExtensions extensions = new CertificateExtensions();
        extensions.set("SubjectAlternativeName", new SubjectAlternativeNameExtension(false, encodedNames.toByteArray()));
        Vector<ObjectIdentifier> usages = new Vector<>(List.of(ObjectIdentifier.of("1.3.6.1.5.5.7.3.1"),
            ObjectIdentifier.of("1.3.6.1.5.5.7.3.4")));
        extensions.set("ExtKeyUsage", new ExtKeyUsageExtension(usages));

        X509CertInfo info = new X509CertInfo();
        AlgorithmId algorithm = AlgorithmId.get("SHA256withECDSA");
        // The X.509 version field counts from zero, so 2 makes a version 3 certificate, the
        // version that carries extensions.
        info.set("version", 2);
        info.set("serialNumber", BigInteger.TEN);
        info.set("signature", algorithm);
        info.set("issuer", new X500Name("CN=Me"));
        info.set("subject", new X500Name("CN=Me"));
        info.set("notBefore", new Date());
        // 86,400,000 ms is one day.
        info.set("notAfter", new Date(System.currentTimeMillis() + 86_400_000L));
        info.set("subjectPublicKeyInfo", KEYS.getPublic());
        info.set("extensions", extensions);
        DerOutputStream tbs = new DerOutputStream();
        // These TBS bytes are both signed and copied verbatim into the certificate body.
        info.encode(tbs);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(tbs.toByteArray());
        DerOutputStream body = new DerOutputStream();
        body.write(tbs.toByteArray());
        algorithm.encode(body);
        body.putBitString(signer.sign());
        DerOutputStream der = new DerOutputStream();
        // The outer SEQUENCE tag around body gives the complete certificate.
        der.write(DerValue.tag_Sequence, body);

        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der.toByteArray()));
        // Fails if the bytes that were signed differ from the TBS the JDK parsed.
        cert.verify(KEYS.getPublic());
        // The JDK reports each name as [type, value]; 1, 2 and 7 are the GeneralName tags for
        // email, DNS and IP address, and ::1 comes back as eight groups. List.copyOf makes the
        // returned collection comparable to a list.
        assertEquals(List.of(List.of(1, "me@example.com"), List.of(2, "me.example.com"), List.of(7, "10.0.0.1"),
            List.of(7, "0:0:0:0:0:0:0:1")), List.copyOf(cert.getSubjectAlternativeNames()));
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.4"), cert.getExtendedKeyUsage());
    }

    @Test
    void requestSignaturesVerifyWithTheJdk() throws Exception {
        CertificateExtensions extensions = new CertificateExtensions();
        extensions.set("ExtKeyUsage", new ExtKeyUsageExtension(new Vector<>(List.of(ObjectIdentifier.of("1.3.6.1.5.5.7.3.2")))));
        PKCSAttributes attributes = new PKCSAttributes();
        // Requested extensions travel as one attribute under the extension-request OID.
        attributes.setAttribute(new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, extensions));
        CertificationRequestInfo info = new CertificationRequestInfo(new X500Name("CN=Req,O=Org"), KEYS.getPublic(), attributes);
        byte[] encoded = new CertificationRequest(info, KEYS.getPrivate(), "SHA256withECDSA", null).getEncoded();

        // CertificationRequest ::= SEQUENCE { info, signatureAlgorithm, signature BIT STRING }
        DerInputStream in = new DerValue(encoded).toDerInputStream();
        // The first element is the request info, and toByteArray gives its full encoding with tag
        // and length, which is exactly what was signed.
        byte[] signedInfo = in.getDerValue().toByteArray();
        // The second element is the algorithm identifier; this is the OID that AlgorithmId gives
        // for SHA256withECDSA.
        assertEquals("1.2.840.10045.4.3.2", AlgorithmId.parse(in.getDerValue()).getOID().toString());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(signedInfo);
        // The third element is the BIT STRING signature, checked by the JDK over the info bytes.
        assertTrue(verifier.verify(in.getBitString()));

        // Parsing the bytes back must reproduce the subject and the requested extension value.
        CertificationRequest read = new CertificationRequest(encoded);
        assertTrue(read.verify(null));
        assertEquals(new X500Name("CN=Req,O=Org"), read.getCertRequestInfo().getSubject());
        CertificateExtensions requested = (CertificateExtensions) read.getCertRequestInfo().getAttributes()
            .getAttribute(PKCSOID.EXTENSION_REQUEST_OID).getAttributeValue();
        assertArrayEquals(extensions.get("ExtKeyUsage").getExtensionValue(), requested.get("ExtKeyUsage").getExtensionValue());
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset of the first
        // "Req", inside the signed subject.
        int subject = new String(encoded, StandardCharsets.ISO_8859_1).indexOf("Req");
        encoded[subject] = 'S';
        // Changing that one signed byte must make verification fail.
        assertFalse(new CertificationRequest(encoded).verify(null));
    }
}
