package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * RSA public key representation which provides access to the key components
 * as well as access to the binary encoded form (DER).
 */
final class RSAPublicKey
    extends X509Key
    implements java.security.interfaces.RSAPublicKey, Serializable
{
    static final long serialVersionUID = -6195576206650062694L;

    /**
     * The modulus for this key
     */
    private BigInteger modulus;

    /**
     * The public exponent for this key
     */
    private BigInteger publicExponent;

    /**
     * Constructs a new implementation of {@code RSAPublicKey} using the
     * provided modulus and public exponent.
     *
     * @param modulus The modulus.
     * @param publicExponent The public exponent.
     * @throws InvalidKeyException If the key is invalid or cannot be
     *                             encoded.
     */
    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
        throws InvalidKeyException
    {
        // Create a new rsa public algorithm identification value.
        algid = new AlgIdRSA();

        this.modulus = modulus;
        this.publicExponent = publicExponent;

        // Perform some basic validity checks on the components.
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);

        // Generate the internal ber encoding of the public key components.
        try {
            // Create a sequence of big-endian der values representing the key
            // components.
            DerValue derarray[] = new DerValue[2];
            derarray[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            derarray[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());

            // Create an output stream for creating the byte encoding.
            DerOutputStream stream = new DerOutputStream();
            stream.putSequence(derarray);

            // Extract the der byte encoding.
            key = stream.toByteArray();

            // Lastly finish the encoding of the base RSA public key.
            encode();
        }
        catch (IOException ex)
        {
            throw new InvalidKeyException(strings[0] + ex.getMessage());
        }
    }

    /**
     * Creates an {@code RSAPublicKey} instance from the bytes contained
     * in the passed array, which is assumed to be in X509 format. If
     * successful, {@code decode()} has been called which will have
     * called {@code parseKeyBits()}.
     *
     * @param encoded   The encoding of the key bits.
     * @throws InvalidKeyException If the key cannot be decoded or is invalid.
     */
    public RSAPublicKey(byte[] encoded)
        throws InvalidKeyException
    {
        decode(encoded);
        RSAKeyFactory.checkKeySize(modulus.bitLength(), publicExponent);
    }

    /**
     * @see java.security.interfaces.RSAKey#getModulus()
     */
    public BigInteger getModulus()
    {
        return modulus;
    }

    /**
     * @see java.security.interfaces.RSAPublicKey#getPublicExponent()
     */
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return strings[2] + modulus.toString() + "\n" + 
               strings[3] + publicExponent.toString() + "\n";
    }

    /**
     * Parse the encoded bits of the key. Called by the superclass, {@code X509Key}'s
     * {@code decode()} method after it has decoded the algorithm id and the raw bits
     * from the X.509 encoding.
     *
     * @throws InvalidKeyException on error
     */
    protected void parseKeyBits()
        throws InvalidKeyException
    {
        try {
            // Extract the public key bits from the der sequence.
            DerInputStream key;
            key = new DerInputStream(this.key);

            // Decode the sequence.
            DerValue seq[] = key.getSequence(2);
            modulus = seq[0].getInteger();

            if (modulus.signum() < 0)
                modulus = new BigInteger(1, modulus.toByteArray());
            publicExponent = seq[1].getInteger();
        }
        catch (Exception ex)
        {
            throw new InvalidKeyException(strings[1] + ex.getMessage() );
        }
    }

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

        while (true) {
            while (j > i) {
                switch (i % 5) {
                    case 0: ac[i] = (char)(ac[i] ^ 0x24); break;
                    case 1: ac[i] = (char)(ac[i] ^ 0x19); break;
                    case 2: ac[i] = (char)(ac[i] ^ 0x57); break;
                    case 3: ac[i] = (char)(ac[i] ^ 0x19); break;
                    default: ac[i] = (char)(ac[i] ^ 0x6c); break;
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
