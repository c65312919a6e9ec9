/*
 * Signs and verifies raw data with RSA: update calls buffer the caller's bytes, and engineSign or
 * engineVerify hands at most the first 36 of them to RSACore for the RSA operation. engineInitSign
 * takes all CRT components when the key offers them, and otherwise takes only the modulus and
 * private exponent; engineInitVerify takes the modulus and public exponent. Both init methods
 * clear the buffer, and sign and verify clear it again once they have copied their input. Setting
 * a parameter does nothing, and getting one returns null.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class DatawithRSA extends SignatureSpi {
    private String algorithmName = null;
    private BigInteger modulus;
    private BigInteger privateExponent;
    private BigInteger publicExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    /**
     * Decides whether engineSign calls RSACore.signCrt or RSACore.sign.
     */
    private boolean isCrt;

    private static final int BUFFER_SIZE = 256;
    private int bufferLength = 0;
    private byte[] buffer = new byte[BUFFER_SIZE];

    @Override
    protected void engineSetParameter(String param, Object value) {
        return;
    }

    @Override
    protected Object engineGetParameter(String param) {
        return null;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // The CRT check has to come first, since RSAPrivateCrtKey extends RSAPrivateKey; in the
        // other order, CRT keys would always take the plain path.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey pvk = (RSAPrivateCrtKey) privateKey;
            isCrt = true;
            modulus = pvk.getModulus();
            publicExponent = pvk.getPublicExponent();
            primeP = pvk.getPrimeP();
            primeQ = pvk.getPrimeQ();
            primeExponentP = pvk.getPrimeExponentP();
            primeExponentQ = pvk.getPrimeExponentQ();
            crtCoefficient = pvk.getCrtCoefficient();
            privateExponent = pvk.getPrivateExponent();
        } else if (privateKey instanceof RSAPrivateKey) {
            RSAPrivateKey pvk = (RSAPrivateKey) privateKey;
            isCrt = false;
            modulus = pvk.getModulus();
            privateExponent = pvk.getPrivateExponent();
        } else {
            // Any key that is not an RSA private key is refused, with its text appended to
            // strings[1].
            throw new InvalidKeyException(strings[1] + privateKey);
        }
        bufferLength = 0;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof RSAPublicKey)) {
            // Any key that is not an RSA public key is refused, with its text appended to
            // strings[0].
            throw new InvalidKeyException(strings[0] + publicKey);
        }
        RSAPublicKey pbk = (RSAPublicKey) publicKey;
        modulus = pbk.getModulus();
        publicExponent = pbk.getPublicExponent();
        bufferLength = 0;
    }

    @Override
    protected void engineUpdate(byte b) {
        // Grows by BUFFER_SIZE once the array would become full, the same rule as the array update
        // below.
        if (buffer.length <= bufferLength + 1) {
            byte[] buffer2 = new byte[bufferLength + BUFFER_SIZE];
            System.arraycopy(buffer, 0, buffer2, 0, bufferLength);
            buffer = buffer2;
        }
        buffer[bufferLength] = b;
        bufferLength++;
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        if (buffer.length <= bufferLength + len) {
            byte[] buffer2 = new byte[bufferLength + len + BUFFER_SIZE];
            System.arraycopy(buffer, 0, buffer2, 0, bufferLength);
            buffer = buffer2;
        }
        System.arraycopy(b, off, buffer, bufferLength, len);
        bufferLength += len;
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // Modulus and exponent are given as two's-complement byte arrays from toByteArray; only
        // the non-CRT branch below uses them.
        byte[][] key = {modulus.toByteArray(), privateExponent.toByteArray()};
        byte[] msg;
        // only the first 36 bytes of the data are used
        int msg_len = 36;

        byte[] msg2 = null;
        // With 50 bytes buffered, only the first 36 are signed; with 20, all 20 are signed; with
        // none, an empty message is passed on.
        if (bufferLength >= msg_len) {
            msg = new byte[msg_len];
            System.arraycopy(buffer, 0, msg, 0, msg_len);
        } else {
            msg_len = bufferLength;
            msg = new byte[msg_len];
            System.arraycopy(buffer, 0, msg, 0, msg_len);
        }
        // Clearing the buffer here means the next sign or verify starts from fresh data.
        bufferLength = 0;

        if (this.isCrt) {
            // The CRT path passes every component read in engineInitSign, including the public
            // exponent.
            return RSACore.signCrt(modulus, publicExponent, privateExponent, primeP, primeQ,
                                   primeExponentP, primeExponentQ, crtCoefficient, msg, 0,
                                   msg_len, null, true);
        } else {
            return RSACore.sign(key, msg, 0, msg_len, null);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        byte[][] key = {modulus.toByteArray(), publicExponent.toByteArray()};
        byte[] msg;
        // only the first 36 bytes of the data are used
        int msg_len = 36;

        byte[] msg2 = null;
        if (bufferLength >= msg_len) {
            msg = new byte[msg_len];
            System.arraycopy(buffer, 0, msg, 0, msg_len);
        } else {
            // Unlike signing, verification of an empty buffer returns false at once, without
            // reaching RSACore.
            if (bufferLength == 0)
                return false;

            msg_len = bufferLength;
            msg = new byte[msg_len];
            System.arraycopy(buffer, 0, msg, 0, msg_len);
        }
        bufferLength = 0;

        // The whole signature array is checked against the truncated message.
        return RSACore.verify(key, msg, 0, msg_len, signature, 0, signature.length, false, null);
    }

    /**
     * Filled once by the static block below and indexed by the init methods for their exception
     * prefixes.
     */
    private static final String[] strings;

    // Decodes the XOR-masked message strings
    static {
        String[] encoded = {"", ""};
        // Characters are combined with this key cyclically, by position modulo 5.
        char[] key = {28, 30, 117, 101, 66};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= key[pos % key.length];
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
