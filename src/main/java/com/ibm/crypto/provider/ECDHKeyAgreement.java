package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi implements
		KeyAgreementMarker
{

	private boolean phaseDone = false;
	private BigInteger privateValue;
	private java.security.spec.ECPoint peerPublic;
	private ECParameterSpec paramSpec;

	private EllipticCurve curve = null;
	private ECPoint generator = null;
	private BigInteger order = null;
	private int cofactor = 1;

	public ECDHKeyAgreement() {
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(strings[18]);
		}
	}

	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException
	{
		if (!(key instanceof java.security.interfaces.ECPublicKey)) {
			throw new InvalidKeyException(strings[12]);
		}
		java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey) key;
		if (curve == null || generator == null || order == null) {
			throw new IllegalStateException(strings[11]);
		}
		EllipticCurve c = ecKey.getParams().getCurve();
		ECPoint g = ecKey.getParams().getGenerator();
		BigInteger o = ecKey.getParams().getOrder();
		int h = ecKey.getParams().getCofactor();
		if (c != null && !curve.equals(c)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (g != null && !generator.equals(g)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (o != null && !order.equals(o)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (cofactor != h) {
			throw new InvalidKeyException(strings[10]);
		}
		if (!isOnCurve(ecKey.getW(), curve)) {
			throw new InvalidKeyException("Public point is not on the curve");
		}
		peerPublic = ecKey.getW();
		phaseDone = true;
		if (!lastPhase) {
			byte[] s = engineGenerateSecret();
			try {
				return new ECPublicKey(ECUtils.multiply(new BigInteger(1,
						s), generator, curve),
						new ECParameterSpec(curve, generator, order,
								cofactor));
			} catch (InvalidParameterSpecException ipae) {
				throw new InvalidKeyException(strings[9]);
			}
		} else {
			return null;
		}
	}

	private static boolean isOnCurve(ECPoint w, EllipticCurve curve)
	{
		if (w == null || ECPoint.POINT_INFINITY.equals(w)) {
			return false;
		}
		BigInteger x = w.getAffineX();
		BigInteger y = w.getAffineY();
		BigInteger a = curve.getA();
		BigInteger b = curve.getB();
		ECField field = curve.getField();
		if (field instanceof ECFieldFp) {
			BigInteger p = ((ECFieldFp) field).getP();
			if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0
					|| y.compareTo(p) >= 0) {
				return false;
			}
			BigInteger lhs = y.multiply(y).mod(p);
			BigInteger rhs = x.multiply(x).add(a).multiply(x).add(b).mod(p);
			return lhs.equals(rhs);
		} else if (field instanceof ECFieldF2m) {
			int m = field.getFieldSize();
			BigInteger poly = ((ECFieldF2m) field).getReductionPolynomial();
			if (poly == null) {
				return true;
			}
			if (x.signum() < 0 || x.bitLength() > m || y.signum() < 0
					|| y.bitLength() > m) {
				return false;
			}
			BigInteger x2 = gf2mMultiply(x, x, poly, m);
			BigInteger lhs = gf2mMultiply(y, y, poly, m).xor(
					gf2mMultiply(x, y, poly, m));
			BigInteger rhs = gf2mMultiply(x2, x, poly, m).xor(
					gf2mMultiply(a, x2, poly, m)).xor(b);
			return lhs.equals(rhs);
		}
		return true;
	}

	private static BigInteger gf2mMultiply(BigInteger a, BigInteger b,
			BigInteger poly, int m)
	{
		BigInteger r = BigInteger.ZERO;
		for (int i = b.bitLength() - 1; i >= 0; i--) {
			r = r.shiftLeft(1);
			if (r.testBit(m)) {
				r = r.xor(poly);
			}
			if (b.testBit(i)) {
				r = r.xor(a);
			}
		}
		return r;
	}

	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		if (!phaseDone) {
			throw new IllegalStateException(strings[17]);
		}
		phaseDone = false;
		ECPoint pg = ECUtils.multiply(privateValue, peerPublic, curve);
		BigInteger result = pg.getAffineX();
		byte[] buf = result.toByteArray();
		// remove the leading zero when bitLength % 8 == 0
		if (result.bitLength() % 8 == 0) {
			byte[] tmp = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tmp, 0, tmp.length);
			buf = tmp;
		}
		// add the leading zeros
		int pBits = curve.getField().getFieldSize();
		int out = new Double(Math.ceil(pBits / 8.0f)).intValue();
		if (buf.length < out) {
			byte[] tmp = new byte[out];

			for (int i = 0; i < out - buf.length; i++) {
				tmp[i] = 0;
			}
			System.arraycopy(buf, 0, tmp, out - buf.length,
					buf.length);
			// compares the value before and after padding; the result is not used
			new BigInteger(buf).compareTo(new BigInteger(tmp));
			buf = tmp;
		}
		return buf;
	}

	/**
	 * Generates the shared secret and returns it in a SecretKey object of the
	 * requested algorithm type, using this. After generating the secret, the
	 * object is reset and needs to be reinitialized.
	 * 
	 * @param algorithm
	 *            the requested secret-key algorithm type (for example "DES".)
	 * @exception IllegalStateException
	 *                if this key agreement has not been completed yet
	 * @exception NoSuchAlgorithmException
	 *                if the specified secret-key algorithm is not available
	 * @exception InvalidKeyException
	 *                if the shared secret-key material cannot be used to
	 *                generate a secret key of the requested algorithm type (for
	 *                example, the shared secret-key material (for a
	 *                security-key algorithm) is not accessible.)
	 */
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		if (algorithm == null) {
			throw new NoSuchAlgorithmException(strings[4]);
		}
		byte[] generatedSecret = engineGenerateSecret();

		if (algorithm.equalsIgnoreCase(strings[2])) {
			return new DESKey(generatedSecret);
		} else if (algorithm.equalsIgnoreCase(strings[0])
				|| algorithm.equalsIgnoreCase(strings[7])) {
			return new DESedeKey(generatedSecret);
		} else if (algorithm.equalsIgnoreCase(strings[5])) {
			int keySize = generatedSecret.length;
			if (keySize < 56) {
				return new SecretKeySpec(generatedSecret, 0,
						keySize, strings[5]);
			} else {
				return new SecretKeySpec(generatedSecret, 0, 56,
						strings[5]);
			}
		} else if (algorithm.equalsIgnoreCase(strings[3])) {
			int keySize = generatedSecret.length;
			SecretKeySpec skspec = null;
			for (int ii = AESKeyConstants.AES_KEYSIZES.length - 1; ((skspec == null) && (ii >= 0)); ii--) {
				if (keySize >= AESKeyConstants.AES_KEYSIZES[ii]) {
					keySize = AESKeyConstants.AES_KEYSIZES[ii];
					skspec = new SecretKeySpec(generatedSecret, 0, keySize, strings[3]);
				}
			}
			if (skspec == null) {
				// keySize too small
				throw new InvalidKeyException(strings[1]);
			} else {
				return skspec;
			}
		} else if (algorithm.equals(strings[8])) {
			return new SecretKeySpec(generatedSecret, strings[8]);
		} else {
			throw new NoSuchAlgorithmException(strings[6] + algorithm);
		}
	}

	/**
	 * Writes the shared secret into the given buffer at the given offset and
	 * returns its length.
	 */
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException
	{
		if (!phaseDone) {
			throw new IllegalStateException(strings[17]);
		}
		if (sharedSecret == null) {
			throw new ShortBufferException(strings[19]);
		}
		byte[] generatedKey = engineGenerateSecret();

		System.arraycopy(generatedKey, 0, sharedSecret, offset,
				generatedKey.length);

		return generatedKey.length;
	}

	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException
	{
		try {
			engineInit(key, null, random);
		} catch (InvalidAlgorithmParameterException ex) {
			// Which should never occur
		}
	}

	/**
	 * This method initializes the ECDH object with the given key and
	 * parameters. It may be called any number of times. Note that this method
	 * will reset the ECDH object.
	 * 
	 * @param key
	 *            the given ECDH key
	 * @param params
	 *            the given ECParameterSpec or ECGenParameterSpec object; may
	 *            be null
	 * @param random
	 *            the given secure random
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for this key agreement,
	 *                e.g., is of the wrong type..
	 * @exception InvalidAlgorithmParameterException
	 *                if the given parameters are inappropriate for this key
	 *                agreement.
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		phaseDone = false;

		curve = null;
		generator = null;
		order = null;
		cofactor = 1;

		if (params != null && !(params instanceof ECParameterSpec)
				&& !(params instanceof ECGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException(strings[14]);
		}

		if (params instanceof ECGenParameterSpec) {
			ECParameterSpec spec = ECNamedCurve
					.getECParameterSpec(((ECGenParameterSpec) params).getName());
			if (spec == null) {
				throw new InvalidAlgorithmParameterException(
						strings[13]);
			}
			params = spec;
		}

		if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
			throw new InvalidKeyException(
					strings[16]);
		}
		java.security.interfaces.ECPrivateKey privKey = (java.security.interfaces.ECPrivateKey) key;

		if (params != null) {
			curve = ((ECParameterSpec) params).getCurve();
			generator = ((ECParameterSpec) params).getGenerator();
			order = ((ECParameterSpec) params).getOrder();
			cofactor = ((ECParameterSpec) params).getCofactor();
		}
		EllipticCurve c = privKey.getParams().getCurve();
		ECPoint g = privKey.getParams().getGenerator();
		BigInteger o = privKey.getParams().getOrder();
		int h = privKey.getParams().getCofactor();
		// init with params
		if (curve != null && c != null && !curve.equals(c)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (generator != null && g != null && !generator.equals(g)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (order != null && o != null && !order.equals(o)) {
			throw new InvalidKeyException(strings[10]);
		}
		if (params != null && cofactor != h) {
			throw new InvalidKeyException(strings[10]);
		}
		if ((curve == null && c == null)
				|| (generator == null && g == null)
				|| (order == null && o == null)) {
			throw new InvalidKeyException(
					strings[15]);
		} else {
			curve = c;
			generator = g;
			order = o;
			cofactor = h;
		}
		privateValue = privKey.getS();
	}

	private static final String[] strings;
	static
	{
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		final String[] table = new String[encoded.length];
		// Decrypting static strings
		for (int index = 0; index < table.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 25;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 127;
					break;
				case 3:
					mask = 57;
					break;
				default:
					mask = 117;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			table[index] = new String(chars).intern();
		}
		strings = table;
	}
}
