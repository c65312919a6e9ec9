package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

/**
 * A mode of operation around a cipher core: it holds the core, the initial
 * vector and the feedback register that the mode carries from block to block.
 */
abstract class FeedbackCipher extends BlockEngine {

    BlockEngine core;

    byte[] iv;

    byte[] register;

    /** Sets the cipher core that this mode drives; a mode is no core. */
    final void setCore(BlockEngine core) throws NoSuchAlgorithmException {
        // Rejecting null and other modes keeps modes from nesting, so core always encrypts raw
        // blocks.
        if (core == null || core instanceof FeedbackCipher) {
            throw new NoSuchAlgorithmException("a mode needs a cipher core");
        }
        this.core = core;
    }

    /**
     * This and the setters below all go through setCore and its checks.
     */
    final void setKeyHolder(BlockEngine core) throws NoSuchAlgorithmException {
        setCore(core);
    }

    final void setBlockCipher(BlockEngine core) throws NoSuchAlgorithmException {
        setCore(core);
    }

    final void setBlockEngine(BlockEngine core) throws NoSuchAlgorithmException {
        setCore(core);
    }

    final void setCipher(BlockEngine core) throws NoSuchAlgorithmException {
        setCore(core);
    }

    int getBlockSize() {
        return core.getBlockSize();
    }

    /** Sets the key, with a random initial vector. */
    void init(Key key) throws InvalidKeyException {
        // The random IV is one block long; decrypting needs it back from getIV.
        byte[] random = new byte[core.getBlockSize()];
        new SecureRandom().nextBytes(random);
        try {
            init(key, new IvParameterSpec(random));
        } catch (InvalidAlgorithmParameterException e) {
            // The IV length matches the block size, so only an unexpected failure ends up here.
            throw new ProviderException(e);
        }
    }

    void init(Key key, IvParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] newIv = spec.getIV();
        // The IV is checked before core.init, so a wrong length leaves the key as it was.
        if (newIv.length != core.getBlockSize()) {
            throw new InvalidAlgorithmParameterException("the IV must be "
                + core.getBlockSize() + " bytes long");
        }
        core.init(key);
        // The IV is stored only after the key is accepted, so a rejected key leaves the old IV in
        // place.
        iv = newIv;
        reset();
    }

    /** Returns a copy of the initial vector. */
    byte[] getIV() {
        // A copy is returned so callers cannot change the stored IV.
        return iv == null ? null : iv.clone();
    }

    /** Loads the initial vector into the feedback register again. */
    void reset() {
        // The register is a copy that the mode may overwrite while iv stays intact. This requires
        // a prior init, since iv is null until then.
        register = iv.clone();
    }

    /** Runs the core forwards over the register into a new block. */
    final byte[] encryptRegister() {
        // The output block has the register's length, which init keeps equal to the block size.
        byte[] block = new byte[register.length];
        try {
            core.encrypt(register, 0, register.length, block, 0);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new ProviderException(e);
        }
        return block;
    }
}
