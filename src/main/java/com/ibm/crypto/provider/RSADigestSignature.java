package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import com.ibm.security.x509.AlgorithmId;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * PKCS #1 v1.5 signatures (RSASSA-PKCS1-v1_5, RFC 8017 8.2) over a message
 * digest: the digest of the data is wrapped in a DigestInfo, padded with
 * block type 1 and exponentiated with the RSA key. A subclass names the
 * digest algorithm, the encoded parameters of its AlgorithmIdentifier and
 * its object identifier.
 */
abstract class RSADigestSignature extends SignatureSpi {

    private static final int STATE_NONE = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    /**
     * Holds the data since the last init, sign or verify; digest() in those calls also resets it.
     */
    private final MessageDigest digest;

    /** DER AlgorithmIdentifier of the digest, as put in the DigestInfo. */
    private final byte[] digestAlgorithmId;

    /**
     * Stays NONE until an init; each init replaces it, so one object either signs or verifies,
     * never both at once.
     */
    private int state = STATE_NONE;

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    private boolean isCrt;

    /**
     * @param digestAlgorithm the name of the message digest, for
     *            {@link MessageDigest#getInstance(String)}
     * @param digestParams DER encoding of the parameters of the digest's
     *            AlgorithmIdentifier; an empty array stands for NULL, the
     *            parameters PKCS #1 gives for the digests it lists
     * @param digestOid the object identifier of the digest, in dotted form
     */
    RSADigestSignature(String digestAlgorithm, byte[] digestParams, String digestOid) {
        try {
            digest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException("message digest not available: " + digestAlgorithm, e);
        }
        byte[] oid;
        try {
            oid = new ASN1ObjectIdentifier(digestOid).getEncoded(ASN1Encoding.DER);
        } catch (IOException | IllegalArgumentException e) {
            throw new ProviderException("bad digest object identifier: " + digestOid, e);
        }
        // Null or empty means encoded NULL parameters; other arrays are cloned so later changes by
        // the caller do not reach the DigestInfo.
        byte[] params = (digestParams == null || digestParams.length == 0)
                ? AlgorithmId.NULL_PARAMS : digestParams.clone();
        byte[] content = new byte[oid.length + params.length];
        System.arraycopy(oid, 0, content, 0, oid.length);
        System.arraycopy(params, 0, content, oid.length, params.length);
        // SEQUENCE { OID, parameters }, built once and reused for every signature.
        digestAlgorithmId = RSACore.derEncode(0x30, content, 0, content.length);
    }

    /** Takes an RSA private key, in CRT form when it has the components. */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
            // Components left from an earlier init are overwritten here; the plain-key branch
            // leaves them set, and isCrt false keeps them unused.
            isCrt = true;
            modulus = key.getModulus();
            publicExponent = key.getPublicExponent();
            privateExponent = key.getPrivateExponent();
            primeP = key.getPrimeP();
            primeQ = key.getPrimeQ();
            primeExponentP = key.getPrimeExponentP();
            primeExponentQ = key.getPrimeExponentQ();
            crtCoefficient = key.getCrtCoefficient();
        } else if (privateKey instanceof RSAPrivateKey) {
            RSAPrivateKey key = (RSAPrivateKey) privateKey;
            isCrt = false;
            modulus = key.getModulus();
            privateExponent = key.getPrivateExponent();
            // With no public exponent there is neither blinding nor a result check; this key is
            // signed through RSACore.sign.
            publicExponent = null;
        } else {
            throw new InvalidKeyException("not an RSA private key: " + privateKey);
        }
        // Checked for both key forms; a null from either getter makes the key unusable.
        if (modulus == null || privateExponent == null) {
            throw new InvalidKeyException("incomplete RSA private key");
        }
        // Drops data given before this init, including an unfinished earlier message.
        digest.reset();
        state = STATE_SIGN;
    }

    /** Takes an RSA public key. */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof RSAPublicKey)) {
            throw new InvalidKeyException("not an RSA public key: " + publicKey);
        }
        RSAPublicKey key = (RSAPublicKey) publicKey;
        modulus = key.getModulus();
        publicExponent = key.getPublicExponent();
        if (modulus == null || publicExponent == null) {
            throw new InvalidKeyException("incomplete RSA public key");
        }
        digest.reset();
        state = STATE_VERIFY;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    /** Signs the digest of the data given since the last init or sign. */
    @Override
    protected byte[] engineSign() throws SignatureException {
        if (state != STATE_SIGN) {
            throw new SignatureException("not initialized for signing");
        }
        // State stays SIGN, so the next message can be signed with the same key without another
        // init.
        byte[] hash = digest.digest();
        if (isCrt) {
            // true turns on the check with the public exponent; null CRT components fall back to
            // the private exponent inside signCrt.
            return RSACore.signCrt(modulus, publicExponent, privateExponent, primeP, primeQ,
                                   primeExponentP, primeExponentQ, crtCoefficient, hash, 0,
                                   hash.length, digestAlgorithmId, true);
        }
        // toByteArray may add a leading 00; RSACore reads these bytes as unsigned.
        byte[][] key = {modulus.toByteArray(), privateExponent.toByteArray()};
        return RSACore.sign(key, hash, 0, hash.length, digestAlgorithmId);
    }

    /**
     * Verifies the signature over the digest of the data given since the
     * last init or verify; the signature must be as long as the modulus.
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (state != STATE_VERIFY) {
            throw new SignatureException("not initialized for verification");
        }
        byte[] hash = digest.digest();
        byte[][] key = {modulus.toByteArray(), publicExponent.toByteArray()};
        // strictLength true rejects a signature whose leading zero bytes were dropped.
        return RSACore.verify(key, hash, 0, hash.length, signature, 0, signature.length,
                              true, digestAlgorithmId);
    }

    /** This signature has no parameters to set. */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("no parameter " + param);
    }

    /** This signature has no parameters to get. */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("no parameter " + param);
    }
}
