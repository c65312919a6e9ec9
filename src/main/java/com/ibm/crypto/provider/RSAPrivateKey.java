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
 * RSA private key implementation for "PKCS#8" format as defined in the
 * PKCS#1 standard and composes the access and data of the key.
 */
final class RSAPrivateKey
    extends PrivateKeyInfo
    implements java.security.interfaces.RSAPrivateKey, Serializable
{
    static final long serialVersionUID = -5387735831354112582L;

    /**
     * The modulus of this key
     */
    private BigInteger modulus;

    /**
     * The private exponent for this key
     */
    private BigInteger privateExponent;


    /**
     * Constructs a new instance of {@code RSAPrivateKey} implementation
     * from the provided parameters.
     *
     * @param modulus The modulus.
     * @param privateExponent The private exponent.
     * @throws InvalidKeyException If the key is invalid or cannot be encoded.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
        throws InvalidKeyException
    {
        // Use the rsa algorithm identification.
        algid = new AlgIdRSA();

        // Store the public modulus and private exponent components.
        this.modulus = modulus;
        this.privateExponent = privateExponent;

        // Perform some basic validity checks on the components.
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), null);

        // Generate the internal ber encoding of the private key components.
        try
        {
            // Create a sequence of big-endian der values representing the key
            // components.
            DerValue [] derarray = new DerValue[2];
            derarray[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            derarray[1] = new DerValue(DerValue.tag_Integer, privateExponent.toByteArray());

            // Create an output stream for creating the byte encoding.
            DerOutputStream stream = new DerOutputStream();
            stream.putSequence(derarray);

            // Extract the der byte encoding.
            key = stream.toByteArray();

            // Lastly finish the encoding of the base RSA private key.
            encode();
        }
        catch (IOException ex)
        {
            throw new InvalidKeyException(strings[0] + ex.getMessage());
        }
    }

    /**
     * Constructs a new instance of {@code RSAPrivateKey} implementation
     * from the provided encoded form.
     *
     * @param encoded   The PKCS#8 DER encoding of the private key.
     * @throws InvalidKeyException  If the key cannot be decoded.
     */
    public RSAPrivateKey(byte[] encoded)
        throws InvalidKeyException {
        try {
            // Decode the encoded form.
            decode(encoded);
        }
        catch (IOException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
    }

    /**
     * @see java.security.interfaces.RSAKey#getModulus()
     */
    public BigInteger getModulus()
    {
        return modulus;
    }

    /**
     * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
     */
    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return strings[2] + modulus.toString() + "\n";
    }

    /**
     * @see com.ibm.security.pkcs8.PrivateKeyInfo#parseKeyBits()
     */
    protected void parseKeyBits()
        throws IOException
    {
        // Create an input stream around the private bit encoding.
        try {
            // Extract the private key bits into integer values.
            DerValue derkey = new DerValue(key);
            modulus = derkey.getData().getInteger();
            privateExponent = derkey.getData().getInteger();

            // Assure that the key's have been completely decoded.
            if (derkey.getData().available() != 0) {
                throw new IOException(strings[1]);
            }
        }
        catch (Exception ex) {
            throw new IOException(ex.getMessage() );
        }
    }

    /**
     * Strings Table.
     */
    private final static String[] strings;

    /** 
     * String constants, each one XOR-decoded with a five-value key.
     */
    static {
        strings = new String[4];

        // Start converting the strings...
        char[] ac;
        int i, j, k;

        k = -1;
        ac = "".toCharArray();
        j = ac.length;
        i = 0;

        while (true)
        {
            while (j > i) {
                switch (i % 5) {
                    case 0: ac[i] = (char)(ac[i] ^ 0x75); break;
                    case 1: ac[i] = (char)(ac[i] ^ 0x70); break;
                    case 2: ac[i] = (char)(ac[i] ^ 0x3c); break;
                    case 3: ac[i] = (char)(ac[i] ^ 0x35); break;
                    default: ac[i] = (char)(ac[i] ^ 0x1f); break;
                }

                i++;
            }

            switch (k) {
                case 0:
                    strings[1] = (new String(ac)).intern();
                    k = 1;
                    ac = "".toCharArray();
                    i = 0;
                    j = ac.length;
                    break;
                case 1:
                    strings[2] = (new String(ac)).intern();
                    k = 2;
                    ac = "".toCharArray();
                    i = 0;
                    j = ac.length;
                    break;
                case 2:
                    strings[3] = (new String(ac)).intern();
                    k = 3;
                    break;
                default:
                    strings[k = 0] = (new String(ac)).intern();
                    ac = "".toCharArray();
                    i = 0;
                    j = ac.length;
                    break;
            }

            if (k == 3)
                break;
        }
    }
}
