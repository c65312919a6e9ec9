package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * This class implements the SSL v3 and TLS v1/1.1/1.2 key material generators.
 * 
 */
public final class TlsKeyMaterialGenerator extends KeyGeneratorSpi {
    /** <code>TlsKeyMaterialParameterSpec</code> key material specification */
    private TlsKeyMaterialParameterSpec keyMaterialSpec;
    /** negotiated protocol version (major << 8 | minor) */
    private int protocolVersion;
    /** error message for inappropriate method calls */
    private static final String initErrorMessage;
    private static final String strings[];
    
    /**
     * Rejects construction when the provider check on this class fails.
     */
    public TlsKeyMaterialGenerator() {
	if (!IBMJCE.isVerified(getClass()))
	    throw new SecurityException(strings[0]);
    }

    /**
     * Initialization is only allowed using with a TLS/SSL key material
     * parameter specification, so an exception is thrown if this method is
     * invoked.
     * 
     * @param random the instance of SecureRandom to use.
     */
    protected void engineInit(SecureRandom random) {
	throw new InvalidParameterException(initErrorMessage);
    }

    /**
     * Initializes this generator with a TLS/SSL key material parameter
     * specification.
     * 
     * @param theSpec <code>TlsKeyMaterialParameterSpec</code>
     *            specifying cipher and protocol.
     * @param random the source of randomness (not used).
     */
    protected void engineInit(AlgorithmParameterSpec theSpec, SecureRandom random)
	    throws InvalidAlgorithmParameterException {

	// ensure that this is a TLS parameter spec
	if (theSpec instanceof TlsKeyMaterialParameterSpec)
	    keyMaterialSpec = (TlsKeyMaterialParameterSpec) theSpec;
	else
	    throw new InvalidAlgorithmParameterException(initErrorMessage);

	// Verify the secret key format
	if (!strings[2].equals(keyMaterialSpec.getMasterSecret().getFormat())) {
	    throw new InvalidAlgorithmParameterException(strings[4]);
	}

	// determine the selected protocol
	protocolVersion = ((keyMaterialSpec.getMajorVersion()) << 8) | keyMaterialSpec.getMinorVersion();

	// check version for TLS/SSL protocols
	if ((protocolVersion < 0x0300) || (protocolVersion > 0x0303))
	    throw new InvalidAlgorithmParameterException(strings[3]);
    }

    /**
     * Initialization is only allowed using with a TLS/SSL key material
     * parameter specification, so an exception is thrown if this method is
     * invoked.
     * 
     * @param keySize the key size (ignored).
     * @param random the instance of SecureRandom to use (ignored).
     */
    protected void engineInit(int keySize, SecureRandom random) {
	throw new InvalidParameterException(initErrorMessage);
    }

    /**
     * Generate a <code>Key</code> object based on this generator.
     * 
     * @return the new <code>Key</code> object.
     */
    protected SecretKey engineGenerateKey() {
	// the generator must be initialized first
	if (keyMaterialSpec == null)
	    throw new IllegalStateException(strings[1]);

	// create the key material
	try {
	    return generateKeyMaterial();
	} catch (GeneralSecurityException exception) {
	    throw new ProviderException(exception);
	}
    }

    /**
     * Calculates the key material for the master secret, client random
     * number, server random number, and negotiated cipher and protocol.
     * 
     * @return the secret key material as a fully initialized
     *         <code>SecretKey</code> outline.
     */
    private SecretKey generateKeyMaterial() throws GeneralSecurityException {
	// extract the data and initialize variables
	final byte[] secretKey = keyMaterialSpec.getMasterSecret().getEncoded();
	final byte[] clientRandom = keyMaterialSpec.getClientRandom();
	final byte[] serverRandom = keyMaterialSpec.getServerRandom();
	SecretKeySpec clientMacSecret = null;
	SecretKeySpec serverMacSecret = null;
	SecretKeySpec clientKey = null;
	IvParameterSpec clientIv = null;
	SecretKeySpec serverKey = null;
	IvParameterSpec serverIv = null;
	final int tlsMacLength = keyMaterialSpec.getMacKeyLength();
	final int exKeyLength = keyMaterialSpec.getExpandedCipherKeyLength();
	final boolean exportable = (exKeyLength != 0);
	final int tlsKeyLength = keyMaterialSpec.getCipherKeyLength();
	final int tlsIvLength = keyMaterialSpec.getIvLength();

	// determine the key material block size
	final int outLength = ((tlsMacLength
				+ tlsKeyLength + ((exportable) ? 0
				: tlsIvLength)) << 1);
	byte[] keyBlock = new byte[outLength];

	// create the key material generator
	MessageDigest md5Digest = null;
	MessageDigest shaDigest = null;
	String cipherAlgorithm = keyMaterialSpec.getCipherName();

	// generate the key material using the selected protocol algorithm
	if (protocolVersion >= 0x0303) { // tls version 1.2
	    byte[] seed = TlsPrf.concatRandoms(serverRandom, clientRandom);
	    final String prfHashAlg = keyMaterialSpec.getPRFHashAlg();
	    final int prfHashLength = keyMaterialSpec.getPRFHashLength();
	    final int prfBlockSize = keyMaterialSpec.getPRFBlockSize();

	    keyBlock = TlsPrf.prfWithHash(secretKey, TlsPrf.labelKeyExpansion,
		    seed, outLength, prfHashAlg, prfHashLength, prfBlockSize);
	} else if ((protocolVersion < 0x0301)
		&& !cipherAlgorithm.toString().equals(strings[5])
		&& !cipherAlgorithm.toString().equals(strings[10])) {
	    // generate the key material block for the SSL V3 protocol
	    md5Digest = MessageDigest.getInstance(strings[8]);
	    shaDigest = MessageDigest.getInstance(strings[7]);

	    keyBlock = new byte[outLength];

	    // create intermediate secret
	    byte[] tmp1 = new byte[20];
	    int pos = 0;
	    int len = outLength;
	    for (int subround = 0, remaining = len; remaining > 0; subround++, remaining -= 16) {
		// hash in SHA iteration
		shaDigest.update(TlsPrf.ssl3Prefixes[subround]);
		shaDigest.update(secretKey);
		shaDigest.update(serverRandom); // note: server random first!
		shaDigest.update(clientRandom);
		shaDigest.digest(tmp1, 0, 20);

		// hash in MD5 iteration
		md5Digest.update(secretKey);
		md5Digest.update(tmp1);
		if (remaining >= 16)
		    md5Digest.digest(keyBlock, pos, 16);
		else {
		    md5Digest.digest(tmp1, 0, 16);
		    System.arraycopy(tmp1, 0, keyBlock, pos, remaining);
		}
		pos += 16;
	    }
	} else {
	    // TLS 1.0/1.1, or SSL V3 with one of the excluded cipher names
	    md5Digest = MessageDigest.getInstance(strings[8]);
	    shaDigest = MessageDigest.getInstance(strings[7]);

	    byte[] seed = TlsPrf.concatRandoms(serverRandom, clientRandom);
	    keyBlock = TlsPrf.prf(secretKey, TlsPrf.labelKeyExpansion, seed,
		    outLength, md5Digest, shaDigest);
	}

	// extract the MAC key material
	int pos = 0;
	byte[] tmp2 = null;
	if (!cipherAlgorithm.toString().contains(strings[6])) {
	    tmp2 = new byte[tlsMacLength];
	    System.arraycopy(keyBlock, pos, tmp2, 0, tlsMacLength);
	    pos += tlsMacLength;
	    clientMacSecret = new SecretKeySpec(tmp2, strings[11]);
	    System.arraycopy(keyBlock, pos, tmp2, 0, tlsMacLength);
	    pos += tlsMacLength;
	    serverMacSecret = new SecretKeySpec(tmp2, strings[11]);
	    // MAC-only suite? return only the MAC key material
	    if (tlsKeyLength == 0) {
		return new TlsKeyMaterialSpec(clientMacSecret, serverMacSecret);
	    }
	}

	// for ciphers, create client and server keys and vectors, if needed
	cipherAlgorithm = keyMaterialSpec.getCipherAlgorithm();
	byte[] mat1 = new byte[tlsKeyLength];
	System.arraycopy(keyBlock, pos, mat1, 0, tlsKeyLength);
	pos += tlsKeyLength;
	byte[] mat2 = new byte[tlsKeyLength];
	System.arraycopy(keyBlock, pos, mat2, 0, tlsKeyLength);
	pos += tlsKeyLength;

	if (exportable == false) {
	    clientKey = new SecretKeySpec(mat1, cipherAlgorithm);
	    serverKey = new SecretKeySpec(mat2, cipherAlgorithm);

	    // check whether an initialization vector is needed
	    if (tlsIvLength != 0) {
		tmp2 = new byte[tlsIvLength];
		System.arraycopy(keyBlock, pos, tmp2, 0, tlsIvLength);
		pos += tlsIvLength;
		clientIv = new IvParameterSpec(tmp2);
		System.arraycopy(keyBlock, pos, tmp2, 0, tlsIvLength);
		pos += tlsIvLength;
		serverIv = new IvParameterSpec(tmp2);
	    }
	} else { // generate exportable keys and vectors
	    if (protocolVersion >= 0x0302) {
		throw new RuntimeException(strings[9]);
	    } else if (protocolVersion == 0x0301) { // TLS V1.0
		byte[] seed = TlsPrf.concatRandoms(clientRandom, serverRandom);
		byte[] tmp = TlsPrf.prf(mat1, TlsPrf.labelClientWrite, seed,
			exKeyLength, md5Digest, shaDigest);
		clientKey = new SecretKeySpec(tmp, cipherAlgorithm);
		tmp = TlsPrf.prf(mat2, TlsPrf.labelServerWrite, seed,
			exKeyLength, md5Digest, shaDigest);
		serverKey = new SecretKeySpec(tmp, cipherAlgorithm);
		// check whether an initialization vector is needed
		if (tlsIvLength != 0) {
		    tmp2 = new byte[tlsIvLength];
		    tmp = TlsPrf.prf(null, TlsPrf.labelIvBlock, seed,
			    (tlsIvLength << 1), md5Digest, shaDigest);
		    System.arraycopy(tmp, 0, tmp2, 0, tlsIvLength);
		    clientIv = new IvParameterSpec(tmp2);
		    System.arraycopy(tmp, tlsIvLength, tmp2, 0, tlsIvLength);
		    serverIv = new IvParameterSpec(tmp2);
		}
	    } else { // SSL V3 protocol
		byte[] tmp = new byte[exKeyLength];

		// derive the exportable key and vector
		md5Digest.update(mat1);
		md5Digest.update(clientRandom);
		md5Digest.update(serverRandom);
		System.arraycopy(md5Digest.digest(), 0, tmp, 0, exKeyLength);
		clientKey = new SecretKeySpec(tmp, cipherAlgorithm);

		md5Digest.update(mat2);
		md5Digest.update(serverRandom);
		md5Digest.update(clientRandom);
		System.arraycopy(md5Digest.digest(), 0, tmp, 0, exKeyLength);
		serverKey = new SecretKeySpec(tmp, cipherAlgorithm);

		// check whether an initialization vector is needed
		if (tlsIvLength != 0) {
		    tmp2 = new byte[tlsIvLength];
		    md5Digest.update(clientRandom);
		    md5Digest.update(serverRandom);
		    System.arraycopy(md5Digest.digest(), 0, tmp2, 0, tlsIvLength);
		    clientIv = new IvParameterSpec(tmp2);

		    md5Digest.update(serverRandom);
		    md5Digest.update(clientRandom);
		    System.arraycopy(md5Digest.digest(), 0, tmp2, 0, tlsIvLength);
		    serverIv = new IvParameterSpec(tmp2);
		}
	    }
	}
	return new TlsKeyMaterialSpec(clientMacSecret, serverMacSecret,
		clientKey, clientIv, serverKey, serverIv);
    }
    
    /** decode the error message and the string table in static context */
    static {
	// first entry is the error message, the rest form the string table
	String initS[] = new String[12], temp0[] = { "", "", "", "", "", "", "",
		"", "", "", "", "", "" };

	for (int i0 = -1; ++i0 < temp0.length;) {
	    char[] temp2 = temp0[i0].toCharArray();

	    for (int i1 = 0; temp2.length > i1; i1++) {
		temp2[i1] = ((char) (((int) temp2[i1]) ^ ((i1 % 5) == 0 ? 0x17
			: ((i1 % 5) == 1 ? 0x16 : ((i1 % 5) == 2 ? 0x72
				: ((i1 % 5) == 3 ? 0x17 : 0x79))))));
	    }

	    temp0[i0] = new String(temp2).intern();
	}

	initErrorMessage = temp0[0];
	System.arraycopy(temp0, 1, initS, 0, initS.length);
	strings = initS;
    }
}
