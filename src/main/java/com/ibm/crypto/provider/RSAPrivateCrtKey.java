package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * RSA private key implementation for "PKCS#8" format as defined in the PKCS#1 standard.
 */
final class RSAPrivateCrtKey
	extends
	PrivateKeyInfo
	implements
	java.security.interfaces.RSAPrivateCrtKey,
	Serializable
	{

	static final long serialVersionUID = 4979297236007557055L;

	/**
	 * <p>
	 * The version of the private key.
	 * <p>
	 * <b>NOTE:</b> By default, the value is zero.
	 */
	private BigInteger version = BigInteger.ZERO;

	/**
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	private BigInteger modulus;

	private BigInteger publicExponent;

	/**
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * <p>
	 * Construct an RSA private key from the provided parameters. A component given as zero is derived
	 * from the others.
	 *
	 * @param n the modulus.
	 * @param d the private exponent.
	 * @param e the public exponent.
	 * @param p the first prime factor.
	 * @param q the second prime factor.
	 * @param dp the Chinese Remainer exponent for the first prime factor.
	 * @param dq the Chinese Remainer exponent for the second prime factor.
	 * @param qinv the Chinese Remainer coefficient.
	 * @throws InvalidKeyException If an exception occurs during the generation of the private key bits.
	 */
	public
	RSAPrivateCrtKey( BigInteger n,
					  BigInteger d,
					  BigInteger e,
					  BigInteger p,
					  BigInteger q,
					  BigInteger dp,
					  BigInteger dq,
					  BigInteger qinv )
		throws
		InvalidKeyException
		{

		// Use the rsa algorithm identification.
		algid = new AlgIdRSA();

		// Convert the crt components to byte arrays.
		byte[] b1 = ( n.compareTo( BigInteger.ZERO ) ) == 0 ? null : n.toByteArray();
		byte[] b2 = ( d.compareTo( BigInteger.ZERO ) ) == 0 ? null : d.toByteArray();
		byte[] b3 = ( e.compareTo( BigInteger.ZERO ) ) == 0 ? null : e.toByteArray();
		byte[] b4 = ( p.compareTo( BigInteger.ZERO ) ) == 0 ? null : p.toByteArray();
		byte[] b5 = ( q.compareTo( BigInteger.ZERO ) ) == 0 ? null : q.toByteArray();
		byte[] b6 = ( dp.compareTo( BigInteger.ZERO ) ) == 0 ? null : dp.toByteArray();
		byte[] b7 = ( dq.compareTo( BigInteger.ZERO ) ) == 0 ? null : dq.toByteArray();
		byte[] b8 = ( qinv.compareTo( BigInteger.ZERO ) ) == 0 ? null : qinv.toByteArray();

		// Create an array of all components, in the order of the parameters.
		byte[][] components = {b1,b2,b3,b4,b5,b6,b7,b8};

		// Fill out the missing components.
		try {
			fillCrtComponents( components );
		}
		catch (Exception ex)
		{
			throw new InvalidKeyException(strings[8] + ex.getMessage() );
		}

		// Construct all the missing components.
		modulus = new BigInteger( components[0] );
		privateExponent = new BigInteger( components[1] );
		publicExponent = new BigInteger( components[2] );
		primeP = new BigInteger( components[3] );
		primeQ = new BigInteger( components[4] );
		primeExponentP = new BigInteger( components[5] );
		primeExponentQ = new BigInteger( components[6] );
		crtCoefficient = new BigInteger( components[7] );

		// Perform some basic validity checks on the reconstructed components.
		RSAKeyFactory.checkKeySize( modulus.bitLength(), publicExponent );

		// Generate the internal ber encoding of the private key components.
		try
		{
			// Create a sequence of big-endian der values representing the crt components.
			DerValue [] derarray = new DerValue[9];
			derarray[0] = new DerValue( DerValue.tag_Integer, version.toByteArray() );
			derarray[1] = new DerValue( DerValue.tag_Integer, modulus.toByteArray() );
			derarray[2] = new DerValue( DerValue.tag_Integer, publicExponent.toByteArray() );
			derarray[3] = new DerValue( DerValue.tag_Integer, privateExponent.toByteArray() );
			derarray[4] = new DerValue( DerValue.tag_Integer, primeP.toByteArray() );
			derarray[5] = new DerValue( DerValue.tag_Integer, primeQ.toByteArray() );
			derarray[6] = new DerValue( DerValue.tag_Integer, primeExponentP.toByteArray() );
			derarray[7] = new DerValue( DerValue.tag_Integer, primeExponentQ.toByteArray() );
			derarray[8] = new DerValue( DerValue.tag_Integer, crtCoefficient.toByteArray() );

			// Create an output stream for creating the byte encoding.
			DerOutputStream stream = new DerOutputStream();
			stream.putSequence( derarray );

			// Extract the der byte encoding.
			key = stream.toByteArray();

			// lastly finish the encoding of the base rsa private key.
			encode();
		}
		catch (IOException ex)
		{
			throw new InvalidKeyException(strings[9] + ex.getMessage());
		}
	}

	/**
	 * <p>
	 * Create the private key using the Pkcs8 DER encoding of an RSA key
	 *
	 * @param encoded the Pkcs8 DER encoding of the private key
	 * @throws InvalidKeyException if the key cannot be decoded.
	 */
	public
	RSAPrivateCrtKey
		(
			byte[] encoded
		)
		throws
		InvalidKeyException {
		try
		{
			decode( encoded );

			// Perform some basic validity checks on the reconstructed components.
			RSAKeyFactory.checkKeySize(modulus.bitLength(), publicExponent );
		}
		catch (IOException ex)
		{
			throw new InvalidKeyException( ex.getMessage() );
		}
	}

	/**
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	public
	BigInteger
	getModulus()
	{
		return modulus;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	public
	BigInteger
	getPrivateExponent()
	{
		return privateExponent;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent()
	 */
	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP()
	 */
	public
	BigInteger
	getPrimeP()
	{
		return primeP;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ()
	 */
	public
	BigInteger
	getPrimeQ()
	{
		return primeQ;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP()
	 */
	public
	BigInteger
	getPrimeExponentP()
	{
		return primeExponentP;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ()
	 */
	public
	BigInteger
	getPrimeExponentQ()
	{
		return primeExponentQ;
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient()
	 */
	public
	BigInteger
	getCrtCoefficient()
	{
		return crtCoefficient;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public
	String
	toString()
	{
		StringBuilder buffer = new StringBuilder();

		buffer.append( strings[2] + modulus.toString() + "\n");
		buffer.append( strings[7] + publicExponent.toString() + "\n");

		return buffer.toString();
	}

	/**
	 * @see com.ibm.security.pkcs8.PrivateKeyInfo#parseKeyBits()
	 */
	protected
	void
	parseKeyBits( )
		throws
		IOException
	{
		// Create an input stream around the private bit encoding.
		try {
			// Extract the private key bits from the der sequence.
			DerValue derkey = new DerValue(key);
			version = derkey.getData().getInteger();
			modulus = derkey.getData().getInteger();
			publicExponent = derkey.getData().getInteger();
			privateExponent = derkey.getData().getInteger();

			primeP = derkey.getData().getInteger();
			primeQ = derkey.getData().getInteger();

			primeExponentP = derkey.getData().getInteger();
			primeExponentQ = derkey.getData().getInteger();

			crtCoefficient = derkey.getData().getInteger();

			// Assure that the key's have been completely decoded.
			if (derkey.getData().available() != 0) {
				throw new IOException(strings[10]);
			}
		}
		catch ( Exception ex )
		{
			throw new IOException(strings[11] + ex.getMessage() );
		}
	}

	/**
	 * <p>
	 * Given a partial array of crt components (n, d, e, p, q, dp, dq, qinv), the missing elements are deduced.
	 * The primes are ordered so that p > q; if they are swapped, dp and dq are swapped too and qinv is
	 * recalculated. On return every element holds the encoding of the completed component.
	 *
	 * @param components an array of crt key components to complete.
	 */
	private static void fillCrtComponents( byte[][] components )
	{
		// Create an array of bigintegers corresponding to each component.
		BigInteger[] values = new BigInteger[8];

		// For each byte array component specified, convert to big integer.
		for (int i=0; i!=8; i++) {
			if ( components[i] != null ) {
				values[i] = new BigInteger( 1, components[i] );
			}
		}

		// The modulus is a product of the two prime-factors, p > q.
		if ( values[3].compareTo( values[4] ) < 0 ) {
			BigInteger temp = values[3];
			values[3] = values[4];
			values[4] = temp;

			BigInteger temp2 = values[5];
			values[5] = values[6];
			values[6] = temp2;

			// Recompute qinv for the swapped primes.
			values[7] = null;
		}

		// The CRT coefficient is calculated as (inv q) mod p
		if ( values[7] == null ) {
			values[7] = values[4].modInverse( values[3] );
		}

		// The CRT modulus is calculated as (p . q).
		if ( values[0] == null ) {
			values[0] = values[3].multiply( values[4] );
		}

		// If the secret exponent is missing, then derive it from (p, q, public-exponent) as
		// (inverse public-exponent) mod (p-1)(q-1).
		if ( values[1] == null ) {
			final BigInteger pm1 = values[3].subtract( BigInteger.ONE );
			final BigInteger qm1 = values[4].subtract( BigInteger.ONE );
			values[1] = values[2].modInverse( pm1.multiply( qm1 ) );
		}

		// The CRT 'p' exponent is calculated as d mod (p-1).
		if ( values[5] == null ) {
			final BigInteger pm1 = values[3].subtract( BigInteger.ONE );
			values[5] = values[1].mod(  pm1 );
		}

		// The CRT 'q' exponent is calculated as d mod (q-1).
		if ( values[6] == null ) {
			final BigInteger qm1 = values[4].subtract( BigInteger.ONE );
			values[6] = values[1].mod(  qm1 );
		}

		// Convert all entine results back to byte arrays.
		for (int i=0; i!=8; i++) {
			components[i] = values[i].toByteArray();
		}
	}

    // Table of constant values
	private final static String[] strings;

	/** 
	 * String constants, each one XOR-decoded with a five-value key.
	 */
	static {
		strings = new String[12];

		// Start converting the strings...
		char[] ac;
		int i, j, k;

		k = -1;
		ac = "".toCharArray();
		j = ac.length;
		i = 0;

		while ( true ) {
			while ( j > i ) {
				switch ( i % 5 ) {
					case 0: ac[i] = (char)(ac[i] ^ 0x5c); break;
					case 1: ac[i] = (char)(ac[i] ^ 0x35); break;
					case 2: ac[i] = (char)(ac[i] ^ 0x79); break;
					case 3: ac[i] = (char)(ac[i] ^ 0x5e); break;
					default: ac[i] = (char)(ac[i] ^ 0x42); break;
				}
				i++;
			}

			switch ( k ) {
				case 0: strings[1] = (new String( ac )).intern(); k = 1; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 1: strings[2] = (new String( ac )).intern(); k = 2; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 2: strings[3] = (new String( ac )).intern(); k = 3; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 3: strings[4] = (new String( ac )).intern(); k = 4; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 4: strings[5] = (new String( ac )).intern(); k = 5; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 5: strings[6] = (new String( ac )).intern(); k = 6; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 6: strings[7] = (new String( ac )).intern(); k = 7; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 7: strings[8] = (new String( ac )).intern(); k = 8; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 8: strings[9] = (new String( ac )).intern(); k = 9; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 9: strings[10] = (new String( ac )).intern(); k = 10; ac = "".toCharArray(); i = 0; j = ac.length; break;
				case 10: strings[11] = (new String( ac )).intern(); k = 11; break;

				default:
					strings[k = 0] = (new String( ac )).intern(); 
					ac = "".toCharArray(); 
					i = 0; j = ac.length;
					break;
			}

			if ( k == 11 ) {
				break;
			}
		}
	}
}
