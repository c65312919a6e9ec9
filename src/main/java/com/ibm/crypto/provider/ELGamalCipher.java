/*
 * Implements ElGamal public-key encryption and decryption as a javax.crypto CipherSpi, using
 * Diffie-Hellman key objects for the group parameters and key values. engineInit checks the key
 * against the mode, sets blockSize to the byte length of the prime p, and builds either an
 * ElGamalEncryptor or an ElGamalDecryptor. engineUpdate passes input to processBlocks, which adds
 * it to a running buffer and handles every block that is certainly not the last one. engineDoFinal
 * runs one more update, then finishBlock pads or unpads the final block and resets the per-message
 * state. The ciphertext is the ephemeral value A in one blockSize chunk, followed by one blockSize
 * chunk for each padded data block.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

/**
 * Calls must follow the order engineInit, then any number of engineUpdate calls, then
 * engineDoFinal. The buffer and ephemeral fields carry a message from one call to the next, so a
 * single instance can work on only one message at a time.
 */
final public class ELGamalCipher extends javax.crypto.CipherSpi {
    /**
     * Holds the first ciphertext component A for the current message. In encryption it comes from
     * encryptor.calculateA(). In decryption it is the first blockSize bytes of the ciphertext.
     * Null means A has not yet been produced or consumed. engineDoFinal resets it to null, so the
     * next message gets a fresh A.
     */
    private byte [] ephemeral = null;
    /**
     * The mode saved by engineInit. Only Cipher.ENCRYPT_MODE selects the encryption path; every
     * other value takes the decryption path.
     */
    private int opmode;
    /**
     * Set only in encrypt mode, while decryptor is set only in the other modes. If both are null,
     * the cipher has not been initialized, and the size, update and final methods throw
     * IllegalStateException.
     */
    private ElGamalEncryptor encryptor;
    private ElGamalDecryptor decryptor;
    /**
     * Bytes received but not yet turned into output. In encryption it holds the unpadded plaintext
     * tail; in decryption it holds ciphertext not yet split into blocks.
     */
    private byte [] buffer = new byte[0];
    /**
     * The byte length of the prime p, set by engineInit to a multiple of 8 from 128 to 512. It
     * stays 0 until a key is accepted.
     */
    private int blockSize = 0;
    /**
     * Trace output is written only when debug is non-null and debugEnabled is true, and every
     * trace call in the class checks both.
     */
    private static Debug debug = Debug.getInstance(unscramble(scramble("")));
    private static String debugName = unscramble(scramble(""));
    private int padding = 0;
    /**
     * The randomness source from engineInit. If it is null when the first block is processed, a
     * SecureRandom instance is fetched by the names stored in the string table.
     */
    private java.security.SecureRandom random = null;
    private boolean debugEnabled = false;

    /**
     * A table of 34 text entries, read by index, that supplies method names for tracing, exception
     * messages, and the accepted mode and padding names.
     */
    private static final String [] strings =
    {
        unscramble(scramble("")),                                                    /*  0 */
        unscramble(scramble("")),                                                    /*  1 */
        unscramble(scramble("")),                                                    /*  2 */
        unscramble(scramble("")),                                                    /*  3 */
        unscramble(scramble("")),                                                    /*  4 */
        unscramble(scramble("")),                                                    /*  5 */
        unscramble(scramble("")),                                                    /*  6 */
        unscramble(scramble("")),                                                    /*  7 */
        unscramble(scramble("")),                                                    /*  8 */
        unscramble(scramble("")),                                                    /*  9 */
        unscramble(scramble("")),                                                    /* 10 */
        unscramble(scramble("")),                                                    /* 11 */
        unscramble(scramble("")),                                                    /* 12 */
        unscramble(scramble("")),                                                    /* 13 */
        unscramble(scramble("")),                                                    /* 14 */
        unscramble(scramble("")),                                                    /* 15 */
        unscramble(scramble("")),                                                    /* 16 */
        unscramble(scramble("")),                                                    /* 17 */
        unscramble(scramble("")),                                                    /* 18 */
        unscramble(scramble("")),                                                    /* 19 */
        unscramble(scramble("")),                                                    /* 20 */
        unscramble(scramble("")),                                                    /* 21 */
        unscramble(scramble("")),                                                    /* 22 */
        unscramble(scramble("")),                                                    /* 23 */
        unscramble(scramble("")),                                                    /* 24 */
        unscramble(scramble("")),                                                    /* 25 */
        unscramble(scramble("")),                                                    /* 26 */
        unscramble(scramble("")),                                                    /* 27 */
        unscramble(scramble("")),                                                    /* 28 */
        unscramble(scramble("")),                                                    /* 29 */
        unscramble(scramble("")),                                                    /* 30 */
        unscramble(scramble("")),                                                    /* 31 */
        unscramble(scramble("")),                                                    /* 32 */
        unscramble(scramble("")),                                                    /* 33 */
    };

/** ELGamalCipher Constructor */

public ELGamalCipher ()

    {
      super();
    }

/**
 * Initialization with algorithm parameters is not supported;
 * this method always throws.
 *
 * @param opmode                opmode(encrytion, decrytion, ...)
 * @param key                   key
 * @param parameters            algorithm parameters
 * @param random                source of randomness
 */

protected void engineInit(int opmode, java.security.Key key,
                          java.security.AlgorithmParameters parameters,
                          java.security.SecureRandom random)
                            throws java.security.InvalidKeyException,
                            java.security.InvalidAlgorithmParameterException
    {
    // This overload never initializes the cipher; it only traces its arguments and then throws.
    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        opmode, key, parameters, random };
        debug.entry(16384L, debugName, strings[9], inputs);
        debug.text(16384L, debugName, strings[9], strings[17]);
        debug.exit(16384L, debugName, strings[9]);
        }
    throw new RuntimeException(strings[17]);
    }

/**
 * Initialization with a parameter spec is not supported;
 * this method always throws.
 *
 * @param opmode                opmode(encrytion, decrytion, ...)
 * @param key                   key
 * @param parameterspec         source of parameters for this algorithm
 * @param random                source of randomness
 */

protected void engineInit(int opmode, java.security.Key key,
                          java.security.spec.AlgorithmParameterSpec parameterspec,
                          java.security.SecureRandom random)
    {
    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        opmode, key, parameterspec, random };
        debug.entry(16384L, debugName, strings[9], inputs);
        debug.text(16384L, debugName, strings[9], strings[8]);
        debug.exit(16384L, debugName, strings[9]);
        }
    throw new RuntimeException(strings[8]);
    }

/**
 * This method initializes the cipher with the given mode and key.
 *
 * @param opmode                opmode(encryption, decryption, wrapping, ...)
 * @param key                   key
 * @param random                source of randomness
 *
 * @exception   InvalidKeyException if key type is invalid
 */

protected void engineInit(int opmode, java.security.Key key,
                          java.security.SecureRandom random)
                            throws java.security.InvalidKeyException
    {

    if(debug != null && debugEnabled)
    {
        Object [] inputs = {
        opmode, key, random};
        debug.entry(16384L, debugName, strings[9], inputs);

    }
    // A null key is rejected before any state is touched, so a failed call leaves any earlier
    // initialization in place.
    if(key == null)
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[9], strings[11]);
            debug.exit(16384L, debugName, strings[9]);
            }
        throw new java.security.InvalidKeyException(strings[11]);
        }

   // Clears all per-message state and both engines, so re-initializing in the middle of a message
   // throws away any buffered data and any saved A.
   ephemeral = null;
   encryptor = null;
   decryptor = null;
   buffer = new byte[0];
   blockSize = 0;

    this.opmode = opmode;
    this.random = random;

    // Encryption needs a DHPublicKey, which supplies y, p and g. All other modes need a
    // DHPrivateKey, which supplies x and p.
    if(this.opmode == javax.crypto.Cipher.ENCRYPT_MODE)
        {
        if(key instanceof javax.crypto.interfaces.DHPublicKey)
            {
            javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey)key;
            BigInteger p = publicKey.getParams().getP();
            // The block size is the byte length of p as returned by ArrayUtil.toUnsignedBytes. For
            // example, a 2048-bit p gives 256 bytes.
            blockSize = ((ArrayUtil.toUnsignedBytes(p)).length);

            // Allows p from 1024 to 4096 bits in 64-bit steps. A 125-byte p fails the range test,
            // and a 130-byte p fails because 130 % 8 is 2. This check runs after blockSize is set
            // but before the encryptor is created.
            if(blockSize < 128 || blockSize > 512 || blockSize%8 != 0)
                {
                throw new java.security.InvalidKeyException(strings[10]
                + blockSize + strings[14]);
                }
            encryptor = new ElGamalEncryptor(publicKey.getY(),
            p, publicKey.getParams().getG(), blockSize, this.random);
            }
        else
            {
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[9], strings[13]);
                debug.exit(16384L, debugName, strings[9]);
                }
            throw new java.security.InvalidKeyException(strings[13]);
            }
        }
    else
        {
        if(key instanceof javax.crypto.interfaces.DHPrivateKey)
            {
            javax.crypto.interfaces.DHPrivateKey privateKey = (javax.crypto.interfaces.DHPrivateKey)key;
            BigInteger p = privateKey.getParams().getP();
            blockSize = ((ArrayUtil.toUnsignedBytes(p)).length);

            if(blockSize < 128 || blockSize > 512 || blockSize%8 != 0)
                {
                throw new java.security.InvalidKeyException(strings[10]
                + blockSize + strings[14]);
                }
            // Decryption needs only x and p. The g value and A are not needed here; A is passed
            // later through setA once the first ciphertext block arrives.
            decryptor = new ElGamalDecryptor(privateKey.getX(), p);
            }
        else
            {
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[9], strings[12]);
                debug.exit(16384L, debugName, strings[9]);
                }
            throw new java.security.InvalidKeyException(strings[12]);
            }
        }
    if((debug != null) && debugEnabled)
        debug.exit(16384L, debugName, strings[9]);
    }

/**
 * This method returns no algorithm parameters.
 *
 * @return null
 */

protected java.security.AlgorithmParameters engineGetParameters()
    {

    if((debug != null) && debugEnabled)
    {
    debug.entry(16384L, debugName, strings[33]);
    debug.exit(16384L, debugName, strings[33], null);
    }
    // No parameters are ever produced, because all group values come from the key.
    return null;
    }

/**
 *  An IV is not supported; this method always throws.
 */

protected byte[] engineGetIV()
    {
    if((debug != null) && debugEnabled)
        {
        debug.entry(16384L, debugName, strings[16]);
        debug.text(16384L, debugName, strings[16], strings[15]);
        debug.exit(16384L, debugName, strings[16]);
        }
    // Calling engineGetIV always throws.
    throw new RuntimeException(strings[15]);
    }

/**
 * This method returns the output size needed for the given input length
 * plus the buffered bytes.
 */

protected int engineGetOutputSize(int inputLen)
    {
    int size = 0;
    if((debug != null) && debugEnabled)
        {
        Object[] inputs = { inputLen };
        debug.entry(16384L, debugName, strings[32], inputs);
        }

    // Without an engine, blockSize would still be 0, and the divisor blockSize-10 below would be
    // -10.
    if((encryptor == null) && (decryptor == null))
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[32], strings[6]);
            debug.exit(16384L, debugName, strings[32]);
            }
        throw new IllegalStateException(strings[6]);
        }

    // Each padded block carries blockSize-10 data bytes, because the first 10 bytes are padding.
    if((inputLen + buffer.length) > (blockSize-10))
        {
        // Two blocks are reserved, one for A and one for the final padded block, plus one block
        // for each full data chunk. For example, with blockSize 128 and 300 bytes pending, 300/118
        // is 2, giving 256 + 256 = 512.
        size = (blockSize*2) + (((inputLen+buffer.length)/(blockSize-10))*(blockSize));

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[32], size);
        return (size);
        }
    else
        {
        // Even an empty or short input can produce A plus one final block, so 2*blockSize is the
        // minimum reported.
        size = blockSize*2;

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[32], size);
        return(size);
        }
    }

/**
 * This method returns the blocksize of the engine.
 *
 * @return  blocksize
 */

protected int engineGetBlockSize()
    {

    if((debug != null) && debugEnabled)
        {
        debug.entry(16384L, debugName, strings[5]);
        debug.exit(16384L, debugName, strings[5], blockSize);
        }
    // Returns 0 before a key has been accepted.
    return (blockSize);
    }

/**
 * This method sets the padding scheme.
 *
 * @param   paddingstring padding scheme
 * @exception   NoSuchPaddingException      if invalid padding scheme
 */

protected void engineSetPadding(String paddingstring)
                                    throws javax.crypto.NoSuchPaddingException
    {
    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        paddingstring };
        debug.entry(16384L, debugName, strings[31], inputs);
        debug.exit(16384L, debugName, strings[31], paddingstring);
        }

    // Only the padding name stored at strings[30] is accepted, compared without regard to case. A
    // null name throws NullPointerException from the String call.
    if(paddingstring.equalsIgnoreCase(strings[30]))
        {
        padding = 0;
        return;
        }
    else
        {
        javax.crypto.NoSuchPaddingException e = new javax.crypto.NoSuchPaddingException(strings[29]
        + paddingstring + strings[20]);
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[31], strings[29]
            + paddingstring + strings[20]);
            }
        if((debug != null) && debugEnabled)
            debug.exception(16384L, debugName, strings[31], e);

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[31]);

        throw e;
        }
    }

/**
 * This method sets the mode.
 *
 * @param modestring mode string
 * @exception       NoSuchAlgorithmException    if invalid mode string
 */

protected void engineSetMode(String modestring)
                                throws java.security.NoSuchAlgorithmException
    {
    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        modestring };
        debug.entry(16384L, debugName, strings[18], inputs);
        }

    // A blank or empty mode string is accepted, and so is the one mode name at strings[21]. A null
    // mode skips both branches and returns without an exception.
    if(modestring != null && (modestring.equals(" ") || modestring.equals("")
        || modestring.equals(strings[21])))
        {
        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[18]);
            }
        return;
        }
    else
        {
        if(modestring != null)
            {
            java.security.NoSuchAlgorithmException e = new java.security.NoSuchAlgorithmException(strings[19] + modestring
            + strings[20]);
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[18], strings[19] + modestring + strings[20]);
                }

            if((debug != null) && debugEnabled)
                debug.exception(16384L, debugName, strings[18], e);

            if((debug != null) && debugEnabled)
                debug.exit(16384L, debugName, strings[18]);

            throw e;
            }
        }
    }

/**
 * This method enciphers or deciphers input bytes.
 *
 * @param input                 plaintext/ciphertext
 * @param offset                index to start
 * @param length                number of bytes to input
 * @param output                cipertext/plaintext
 * @param outputOffset          index to store result int output byte array
 *
 * @return                      number of bytes stored
 * @exception   ShortBufferException    if result length exceeds remaining
 *                                      space in output
 */
protected int engineUpdate(byte[] input,
                           int offset,
                           int length,
                           byte[] output,
                           int outputOffset)
                           throws javax.crypto.ShortBufferException
    {
    byte[] temp = null;

    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        input, offset, length, output, outputOffset };
        debug.entry(16384L, debugName, strings[23], inputs);
        }

    // The array form does the real work. The size check happens only after the input has already
    // been added to the buffer and processed.
    temp = engineUpdate(input, offset, length);

    // No output is normal when the data fits in the buffer, or when only the ciphertext block
    // holding A has been consumed.
    if((temp == null) || (temp.length == 0))
        {
        return 0;
        }
    else
        {
        // Free space is counted from outputOffset to the end of output. A result longer than that
        // throws instead of being partly copied.
        if(temp.length > (output.length - outputOffset))
            {
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[23], strings[22]
                + (output.length - outputOffset) + strings[25]
                + temp.length);
                debug.exit(16384L, debugName, strings[23]);
                }

            throw new javax.crypto.ShortBufferException(strings[22]
            + (output.length - outputOffset) + strings[25]
            + temp.length + strings[24]);
            }
        else
            {
            System.arraycopy(temp, 0, output, outputOffset, temp.length);

            if((debug != null) && debugEnabled)
                debug.exit(16384L, debugName, strings[23], temp.length);

            return temp.length;
            }
        }
    }

/**
 * This method enciphers or deciphers input bytes.
 *
 * @param input         plaintext/ciphertext
 * @param offset        index to start
 * @param length        number of bytes
 * @return              ciphertext/plaintext
 */

protected byte[] engineUpdate(byte[] input, int offset, int length)
    {
    byte [] outputBytes = null;

    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        input, offset, length };
        debug.entry(16384L, debugName, strings[23], inputs);
        }

    // The engines exist only after a successful engineInit with a key.
    if((encryptor == null) && (decryptor == null))
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[23], strings[6]);
            debug.exit(16384L, debugName, strings[23]);
            }
        throw new IllegalStateException(strings[6]);
        }
    else
        {
        // Only the requested slice of input is passed on. processBlocks decides how much of it to
        // turn into output now and how much to keep in the buffer.
        outputBytes = processBlocks(ArrayUtil.subArray(input, offset, length));
        }

    if((debug != null) && debugEnabled)
        debug.exit(16384L, debugName, strings[23]);
    return outputBytes;
    }

/**
 * This method enciphers or deciphers input bytes.
 *
 * @param input                 plaintext/ciphertext
 * @param offset                index to start
 * @param length                number of bytes
 * @param output                ciphertext/plaintext
 * @param outputOffset          index to start storing byes
 *
 * @return                      number of bytes stored in output byte[]
 * @exception   ShortBufferException    if result length exceeds remaining
 *                                      space in output
 */

protected int engineDoFinal(byte[] input,
                            int offset,
                            int length,
                            byte[] output,
                            int outputOffset)
                            throws javax.crypto.IllegalBlockSizeException,
                            javax.crypto.ShortBufferException,
                            javax.crypto.BadPaddingException
    {
    byte[] temp = null;

    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        input, offset, length, output, outputOffset };
        debug.entry(16384L, debugName, strings[7], inputs);
        }

    // The array form finishes the message and resets state before the output space is checked.
    temp = engineDoFinal(input,offset,length);

    if(temp.length > (output.length - outputOffset))
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[7], strings[22]
            + (output.length - outputOffset) + strings[25]
            + temp.length);
            debug.exit(16384L, debugName, strings[7]);
            }

        throw new javax.crypto.ShortBufferException(strings[22]
        + (output.length - outputOffset) + strings[25] + temp.length + strings[24]);
        }
    else
        {
        System.arraycopy(temp, 0, output, outputOffset, temp.length);

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[7], temp.length);

        return temp.length;
        }
    }

/**
 * This method enciphers or deciphers input bytes.
 *
 * @param input         plaintext/ciphertext
 * @param offset        index to start
 * @param length        number of bytes
 * @return              ciphertext/plaintext
 */

protected byte[] engineDoFinal(byte[] input, int offset, int length) throws
                        javax.crypto.IllegalBlockSizeException,
                        javax.crypto.BadPaddingException
    {
    byte[] temp1 = null;
    byte[] temp2 = null;

    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        input, offset, length };
        debug.entry(16384L, debugName, strings[7], inputs);
        }

    if((encryptor == null) && (decryptor == null))
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[7], strings[6]);
            debug.exit(16384L, debugName, strings[7]);
            }
        throw new IllegalStateException(strings[6]);
        }

    // With input, its output is joined ahead of the final block's output. With null input, only
    // the buffered data is finished.
    if(input != null)
        {
        temp1 = engineUpdate(input, offset, length);
        temp2 = finishBlock();
        // Clearing A and the buffer ends the message. The engines stay, so the same key can
        // process another message without a new engineInit.
        ephemeral = null;
        buffer = new byte[0];

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[7]);

        return (ArrayUtil.concat(temp1, temp2));
        }
    else
        {
        temp1 = finishBlock();
        ephemeral = null;
        buffer = new byte[0];

        if((debug != null) && debugEnabled)
            debug.exit(16384L, debugName, strings[7]);

        return (temp1);
        }
    }

/**
 * This method performs the actual encryption or decryption
 */

private byte[] processBlocks(byte [] input)
    {
    byte[] temp,
           plainBlock,
           encryptedBytes = new byte[0],
           decryptedBytes = new byte[0],
           randomByte = {0},
           paddedBytes = new byte[0];

    int j, c = 1;

    if((debug != null) && debugEnabled)
        {
        Object[] inputs = {
        input };
        debug.entry(16384L, debugName, strings[26], inputs);
        }

    try
        {
         // The randomness source is only needed for the padding bytes. A failure to get one is
         // caught and only traced, and random stays null.
         if(random == null)
            {
            random = java.security.SecureRandom.getInstance(strings[0], strings[3]);
            }
        }

    catch (Exception e)
        {
        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[26]);
            }
        if((debug != null) && debugEnabled)
            debug.exception(16384L, debugName, strings[26], e);
        }

     /* add the input to the buffer */

    buffer = ArrayUtil.concat(buffer,input);

    // The new input has already been appended to the buffer. In encryption, A is produced only
    // once per message, and it leads the output of the first call that reaches this point.
    if(opmode == javax.crypto.Cipher.ENCRYPT_MODE)
        {
        /* generate a1 */

        if(ephemeral == null)
            {
            ephemeral = encryptor.calculateA();
            c=0;
            // calculateA is called again until its result is exactly blockSize bytes long. This
            // way A always fills one whole chunk, and the decryptor can split it off by length
            // alone.
            while(ephemeral.length != blockSize)
            {
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[26], strings[28]+ c++);
                }
            ephemeral = encryptor.calculateA();
            }
            encryptedBytes = ArrayUtil.concat(encryptedBytes,ephemeral);
            }

        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[26], strings[27]);
            }

        /* put the data in the correct format for encryption */

        while(buffer.length > (blockSize-10))
            {
            // The test is strict, so a tail of exactly blockSize-10 bytes stays buffered for
            // finishBlock. For example, with blockSize 128 and 250 buffered bytes, one block takes
            // 118 bytes, a second takes 118 more, and 14 bytes remain.
            paddedBytes = new byte[blockSize];
            j = 0;
            // The block layout is 0x00, then 0x02, then seven random nonzero bytes at indices 2
            // through 8.
            paddedBytes[j++] = 0;
            paddedBytes[j++] = 2;
            // Random bytes are redrawn until they are nonzero, because the decoder finds the end
            // of the padding at the first zero at or after index 2.
            while(j<9)
                {
                do {
                random.nextBytes(randomByte);
                } while (randomByte[0] == 0);
                paddedBytes[j] = randomByte[0];
                j++;
                }

            // The zero at index 9 separates the padding from the data. This leaves blockSize-10
            // bytes, starting at index 10, for the plaintext.
            paddedBytes[j++] = 0;

            c=0;
            // c counts how many buffered bytes went into this block, and the buffer is later
            // shortened by that same count.
            while(j < blockSize)
                {
                paddedBytes[j] = buffer[c];
                j++;
                c++;
                }

            /* generate the encrypted bytes, storing all to be returned */

            encryptedBytes = ArrayUtil.concat(encryptedBytes,encryptor.encrypt(paddedBytes));

            /* constuct the buffer for the next iteration */

            buffer = ArrayUtil.subArray(buffer, c, buffer.length - c);

            }

        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[26]);
            }
        return encryptedBytes;
        }
    else
        {
        // The whole if/else is the body of this loop. The test is strict, so the last full
        // ciphertext block is always kept for finishBlock to unpad. For example, with blockSize
        // 128 and 384 bytes, the loop takes A, then decrypts one block, and leaves 128 bytes.
        while(buffer.length > blockSize)
            if(ephemeral == null)
            {
            /* break off a1 and set up decryptor */

            ephemeral = ArrayUtil.subArray(buffer, 0, blockSize);
            // The first blockSize bytes of the ciphertext are A. They set up the decryptor and
            // produce no plaintext.
            decryptor.setA(ephemeral);

            /* construct the buffer for the next iteration */

            buffer = ArrayUtil.subArray(buffer, blockSize, buffer.length - blockSize);
            }
            else
                {
                /* break off a block */

                temp = ArrayUtil.subArray(buffer, 0, blockSize);

                /* decrypt data */

                plainBlock = decryptor.decrypt(temp);

                /* strip the padding off the decrypted block + pad length bytes */

                j=2;
                while (j<blockSize && plainBlock[j] != 0) j++;
                // The scan from index 2 stops at the first zero separator, and this step moves
                // past it. For a block made by the encryption path above, the scan stops at 9, so
                // the data starts at 10 and is blockSize-10 bytes long.
                j++;

                /* add the non-padded data to the output */

                decryptedBytes = ArrayUtil.concat(decryptedBytes, ArrayUtil.subArray(plainBlock, j, blockSize - j));

                /* construct the buffer for the next iteration */

                buffer = ArrayUtil.subArray(buffer, blockSize, buffer.length - blockSize);
                }

        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[26]);
            }
        return decryptedBytes;
        }
    }

/**
 * This method performs the actual block processing.  If any data remains
 * in the buffer, a block is created, encrypted or decrypted, and returned.
 */

private byte[] finishBlock() throws javax.crypto.IllegalBlockSizeException
    {
    byte [] padBytes, paddedBytes, decryptedBytes, randomByte = {0};
    int j,c;

    if((debug != null) && debugEnabled)
        {
        debug.entry(16384L, debugName, strings[1]);
        }

    /* obtain a source of randomness if none was given */

    try
        {
         if(random == null)
            {
            random = java.security.SecureRandom.getInstance(strings[0], strings[3]);
            }
        }

    catch (Exception e)
        {
        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[1]);
            }
        if((debug != null) && debugEnabled)
            debug.exception(16384L, debugName, strings[1], e);
        }

    // If nothing was ever processed for this message, the final output is empty. No A and no
    // padded block are produced.
    if((ephemeral == null) && (buffer.length == 0))
        {
        if((debug != null) && debugEnabled)
            {
            debug.text(16384L, debugName, strings[1], strings[4]);
            debug.exit(16384L, debugName, strings[1]);
            }
        return new byte[0];
        }

    paddedBytes = new byte[blockSize];
    if(opmode == javax.crypto.Cipher.ENCRYPT_MODE)
        {
        /* put the data in the correct format for encryption */

        j = 0;
        paddedBytes[j++] = 0;
        paddedBytes[j++] = 2;
        // The random padding fills indices 2 up to blockSize-buffer.length-2, so the separator and
        // the data fit exactly at the end. For example, with blockSize 128 and 14 buffered bytes,
        // random bytes fill 2 through 112, the zero goes at 113, and the data fills 114 through
        // 127.
        while(j<(blockSize-buffer.length-1))
            {
            do {
            random.nextBytes(randomByte);
            } while (randomByte[0] == 0);
            paddedBytes[j] = randomByte[0];
            j++;
            }

        // With an empty buffer, this zero lands at the last index, and the block carries only
        // padding.
        paddedBytes[j++] = 0;

        c=0;
        while(j < blockSize)
            {
            paddedBytes[j] = buffer[c];
            j++;
            c++;
            }

            /* generate the encrypted bytes, storing all to be returned */

        buffer = new byte[0];
        // This block follows the A that processBlocks has already emitted, because a non-empty
        // buffer or a set A here means processBlocks ran earlier for this message.
        byte[] encryptedBytes = encryptor.encrypt(paddedBytes);

        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[1]);
            }
        return encryptedBytes;
        }
    else
        {

        /* initialize decryptor with a1 if not already done so */

        if(ephemeral == null)
            {
            // Decryption cannot start without A, so a final input shorter than one block that has
            // no earlier A is rejected.
            if(buffer.length < blockSize)
                {
                if((debug != null) && debugEnabled)
                    {
                    debug.text(16384L, debugName, strings[1], strings[2]);
                    debug.exit(16384L, debugName, strings[1]);
                    }
                throw new RuntimeException(strings[2]);
                }
            else
                {
                // In this case the only ciphertext given so far was A and perhaps one block, all
                // in the buffer. A is split off here before the remainder is decrypted.
                ephemeral = ArrayUtil.subArray(buffer, 0, blockSize);
                decryptor.setA(ephemeral);

                /* construct the buffer for the next iteration */

                buffer = ArrayUtil.subArray(buffer, blockSize, buffer.length - blockSize);
                }
            }

        /* decrypt the remaining data */

        padBytes = ArrayUtil.subArray(buffer, 0, buffer.length);
        // Whatever is left in the buffer is decrypted as the last block, and its length is not
        // checked against blockSize.
        decryptedBytes = decryptor.decrypt(padBytes);

        /* strip the padding off the decrypted block + pad length bytes */

        if(decryptedBytes.length > 2)
            {
            // The unpadding starts scanning at index 2, so a result of two bytes or fewer is
            // rejected just below.
            j=2;
            while (j<blockSize && decryptedBytes[j] != 0) j++;
            }
         else
            {
            if((debug != null) && debugEnabled)
                {
                debug.text(16384L, debugName, strings[1], strings[2]);
                debug.exit(16384L, debugName, strings[1]);
                }
            throw new RuntimeException(strings[2]);
            }

        // This step moves past the zero separator, and the copy that follows keeps the bytes up to
        // blockSize, in the same way as the block loop in processBlocks.
        j++;

        /* clear the buffer */

        buffer = new byte[0];

        /* add the non-padded data to the output */
        decryptedBytes = ArrayUtil.subArray(decryptedBytes, j, blockSize - j);

        if((debug != null) && debugEnabled)
            {
            debug.exit(16384L, debugName, strings[1]);
            }

        /* return the decrypted text */

        return decryptedBytes;
        }
    }

    /**
     * If the input has fewer than two characters, XORs its first character with 0x52. Otherwise it
     * returns the characters unchanged.
     */
    private static char[] scramble(String string) {
       char[] oldChars = string.toCharArray();
       if (oldChars.length < 2) {
           oldChars[0] ^= 0x52;
       }
       return oldChars;
    }

    private static String unscramble(char[] oldChars) {
        // XORs each character with one of five fixed characters, chosen by its index mod 5 in a
        // repeating cycle. The array passed in is changed in place.
        for (int i=0, numChars=oldChars.length; i<numChars; i++) {
            switch (i % 5) {
               case 0:
                   oldChars[i] ^= 'D';
                   break;
               case 1:
                   oldChars[i] ^= '#';
                   break;
               case 2:
                   oldChars[i] ^= '\r';
                   break;
               case 3:
                   oldChars[i] ^= 'S';
                   break;
               default:
                   oldChars[i] ^= 'R';
            }
        }
        // Interning returns the canonical String for this content.
        return (new String(oldChars)).intern();
    }

}
