package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 *
 * Implementation of algorithm parameters for the
 * Blowfish cipher.
 *
 */
public final class BlowfishParameters extends AlgorithmParametersSpi
{
    private byte[] iv;

    private static final String[] strings = new String[7];

    static {
        // string table, each character XOR-masked with a repeating five-value mask
        final int[] mask = {41, 126, 61, 32, 73};
        final String[] masked = {"", "", "", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= mask[i % 5];
            strings[n] = new String(chars).intern();
        }
    }

    public BlowfishParameters() {}

    /**
     * Initializes this parameter object using the parameters
     * specified in <code>paramSpec</code>.
     *
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(strings[0]);
        byte[] v = ((IvParameterSpec) paramSpec).getIV();
        if (v.length != 8)
            throw new InvalidParameterSpecException(strings[3]);
        iv = v.clone();
    }

    /**
     * Imports the specified parameters, decoding them
     * from a DER octet string.
     *
     */
    protected void engineInit(byte[] params) throws IOException
    {
        DerInputStream dis = null;
        try {
            dis = new DerInputStream(params);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException(e.getMessage());
        }
        byte[] v = dis.getOctetString();
        if (dis.available() != 0)
            throw new IOException(strings[6]);
        if (v.length != 8)
            throw new IOException (strings[3]);
        iv = v;
    }

    /**
     * Imports the parameters from <code>params</code>.
     * The <code>format</code> is ignored; the primary decoding
     * format is always used.
     *
     */
    protected void engineInit(byte[] params, String format) throws IOException
    {
        engineInit(params);
    }

    /**
     * Returns a (transparent) specification of this parameters
     * object. <code>paramSpec</code> identifies the
     * specification class in which the parameters should be returned.
     *
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
        try {
            if (!Class.forName(strings[2]).isAssignableFrom(paramSpec))
                throw new InvalidParameterSpecException(strings[0]);
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[1] + e.getMessage());
        }
        return new IvParameterSpec(iv);
    }

    /**
     * Returns the parameters in their primary encoding format.
     *
     */
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(iv);
        return dos.toByteArray();
    }

    /**
     * Returns the parameters encoded in the specified scheme.
     *
     */
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the
     * parameters.
     *
     */
    protected String engineToString()
    {
        return strings[5] +
                (new HexDumpEncoder()).encodeBuffer(iv) +
                strings[4];
    }
}
