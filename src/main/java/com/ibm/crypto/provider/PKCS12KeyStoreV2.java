package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * KeyStore implementation backed by a PKCS#12 PFX structure.
 * Only key entries (an encrypted private key together with its
 * certificate chain) are supported; lone certificate entries are rejected.
 * Private keys are kept as EncryptedPrivateKeyInfo objects and are
 * decrypted with the entry password when requested.
 */
public class PKCS12KeyStoreV2 extends KeyStoreSpi
{
	// the collection of keystore entries, associates the entry's alias 
	// with its respective KeyEntry2
	private Map<String, Object> entries = new HashMap<>();

	// CertificateFactory used to obtain certificate objects from byte[]s
	private CertificateFactory certFactory = null;
	
	// SecureRandom object used to generate salts
	private java.security.SecureRandom random;
	
	private static Date epoch = new Date(0);
	private static volatile int aliasCounter = 0;
    
	@Override
	public Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Object entry = entries.get(alias.toLowerCase());
		
		// if no such keyEntry exists, return null
		if (entry == null || !(entry instanceof KeyEntry2))
			return null;
			
		EncryptedPrivateKeyInfo shroudedKey = ((KeyEntry2)entry).shroudedKey;
		if (shroudedKey == null)
			return null;
		
		byte[] encryptedKey = shroudedKey.getEncryptedData();
		AlgorithmId encryptionAlgorithm = shroudedKey.getAlgorithmId();
		AlgorithmParameters encryptionParams =
			encryptionAlgorithm.getAlgParameters();
		try
		{
			// derive the secret key from the password and decrypt
			// with the stored algorithm parameters
			SecretKey key = deriveSecretKey(password);
			Cipher cipher = Cipher.getInstance(encryptionAlgorithm.getName());
			cipher.init(Cipher.DECRYPT_MODE, key, encryptionParams);
			byte[] decryptedKey = cipher.doFinal(encryptedKey);
			
			// find the corresponding KeyFactory, instantiate a Key object
			Key retval = null;
			PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(decryptedKey);
			DerValue val = new DerValue(decryptedKey);
			DerInputStream in = val.toDerInputStream();
			int version = in.getInteger();
			DerValue[] values = in.getSequence(2);
			AlgorithmId privateKeyAlgorithm = new AlgorithmId(values[0].getOID());
			KeyFactory factory = KeyFactory.getInstance(privateKeyAlgorithm.getName());
			retval = factory.generatePrivate(keyspec);

			return retval;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UnrecoverableKeyException e2 = 
				new UnrecoverableKeyException(decodedStrings[6] + e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Get the chain of certificates authenticating the public key for the key
	 * with the given alias.  If there are no certificates for the aliased key,
	 * then null is returned.
	 *
	 * @param alias - alias of the key entry containing the requested certificate chain
	 *
	 * @return the certificates authenticating the public key for the key with the 
	 *         given alias.  
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		Certificate[] certChain = null;
		
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && entry instanceof KeyEntry2)
		{
			if (((KeyEntry2)entry).certChain != null)
				certChain = (Certificate[])(((KeyEntry2)entry).certChain.clone());
		}
			
		// if a CertificateFactory is available and the chain does not hold
		// instances of the preferred certificate class, regenerate the
		// certificates from their encodings
		if (certChain != null && certFactory != null && 
			certChain[0] != null && x509CertClass != null &&
				!x509CertClass.isInstance(certChain[0]))
		{
			// keep the original certificate on failure
			for (int i = 0; i < certChain.length; i++)
			{
				if (certChain[i] == null) continue;

				Certificate old = certChain[i];
				try
				{
					byte[] certBytes = certChain[i].getEncoded();
					ByteArrayInputStream bais =
						new ByteArrayInputStream(certBytes);
					
					certChain[i] = certFactory.generateCertificate(bais);
				}
				catch (Exception e) { certChain[i] = old; }
			}
		}
		
		return certChain;
	}

	/**
	 * Get the first certificate of the chain of certificates authenticating the
	 * public key for the key with the given alias.
	 *
 	 * @param alias - alias of the key entry containing the requested certificate
     *
     * @return the first certificate in the certificate chain
     * authenticating the public key for the key with the given alias, or null.
     */
	@Override
	public Certificate engineGetCertificate(String alias)
	{
		Object entry = entries.get(alias.toLowerCase());
		
		// if no such keyEntry exists at the given alias, return null
		if (entry == null || !(entry instanceof KeyEntry2))
			return null;
		
		if (((KeyEntry2)entry).certChain == null)
			return null;
		
		return (((KeyEntry2)entry).certChain[0]);
	}

	/**
     * @return the creation date associated with the given alias, or
     * January 1, 1970 if the alias does not exist or has no date.
     */
	@Override
	public Date engineGetCreationDate(String alias)
	{
		Object entry = entries.get(alias.toLowerCase());
		
		Date aDate = null;
		if (entry != null && entry instanceof KeyEntry2)
			aDate = ((KeyEntry2)entry).creationDate;

		if (aDate == null)
			aDate = new Date(0);
		
		return aDate;
    }

    /**
     * Assign a key entry to the specified alias, with any existing entry
     * with the same alias overridden.
     *
     * @param alias - the alias name
     * 
     * @param key - the private key, stored encrypted with the given password
     *
     * @param password - the password protecting the key
     *
     * @param certChain - the certificate chain of the key
     *
     * @exception KeyStoreException - if the key is not a private key in a supported
     * format, the certificate chain is out of order, or the key cannot be encrypted
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
    								Certificate[] certChain) throws KeyStoreException
    {
		// lock entries Map during access so that
		// two threads trying to access entries Map wont interfere with each other
		synchronized (entries)
		{
			try
			{
				// create new KeyEntry
				KeyEntry2 keyEntry = new KeyEntry2(this);
				
				// only private keys are accepted
				if (!(key instanceof PrivateKey))
					throw new KeyStoreException(decodedStrings[15]);
				
				// only keys in a supported encoding are wrapped
				EncryptedPrivateKeyInfo shroudedKey;
				if (key.getFormat().equals(decodedStrings[17]) ||
					key.getFormat().equals(decodedStrings[16]))
				{
					shroudedKey = encryptKey(key.getEncoded(), password);
				}
				else throw new KeyStoreException(decodedStrings[14]);
				
				keyEntry.shroudedKey = shroudedKey;
				
				// validate and copy the certificate chain
				if (certChain != null)
				{
					if (certChain.length > 1)
						if (!isCertificateChainValid(certChain))
							throw new KeyStoreException(decodedStrings[12]);
						
					// clone the Certificate array to prevent aliasing
					keyEntry.certChain = (Certificate[])certChain.clone();
				}
		
				// the localKeyId holds a prefix followed by the current time
				keyEntry.localKeyId = (decodedStrings[3] + (new Date()).getTime()).
					getBytes(decodedStrings[2]);

				// override pre-existing entry
				entries.put(alias.toLowerCase(), keyEntry);
			}
			catch (Exception e)
			{		
				KeyStoreException e2 = 
					new KeyStoreException(decodedStrings[13] + e);
				e2.initCause(e);
				
				throw e2;
			}
		}
    }
    
	// helper subroutine for "engineSetKeyEntry(Key key,...)
	private EncryptedPrivateKeyInfo encryptKey(byte[] decryptedKey, char[] password)
		throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
    	final String algName = decodedStrings[4];
    	EncryptedPrivateKeyInfo shroudedKey = null;
    	try
		{
			// encrypt the key with a password-derived key and fresh PBE parameters
			final AlgorithmParameters encParams = createAlgorithmParameters(algName);
			SecretKey key = deriveSecretKey(password);
    		Cipher cipher = Cipher.getInstance(decodedStrings[27]);
    		cipher.init(Cipher.ENCRYPT_MODE, key, encParams);
    		byte[] encryptedKey = cipher.doFinal(decryptedKey);
    		AlgorithmId encryptAlgID = 
    			new AlgorithmId(
    					PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID,
						encParams.getEncoded());
							
    		shroudedKey = new EncryptedPrivateKeyInfo(encryptAlgID, encryptedKey);
		}
    	catch (Exception e)
    	{
			UnrecoverableKeyException e2 = 
				new UnrecoverableKeyException(decodedStrings[26] + e.getMessage());
			e2.initCause(e);
			throw e2;
    	}
		
		return shroudedKey;
    }
	
	// creates an AlgorithmParameters object for the given PBE algorithm
	// name with a random salt and an iteration count of 1024
	private AlgorithmParameters createAlgorithmParameters(String algName)
		throws IOException
	{
		AlgorithmParameters algParams = null;
		PBEParameterSpec spec = 
			new PBEParameterSpec(generateSalt(), 1024);
		
		try
		{
			algParams = AlgorithmParameters.getInstance(algName);
			algParams.init(spec);
		}
		catch (Exception e)
		{
			IOException e2 =
				new IOException(decodedStrings[28] + e.getMessage());
			e2.initCause(e);
			throw e2;
		}
		
		return algParams;
	}
	
	// 20-byte salt creator method
	private byte[] generateSalt()
	{
		byte[] salt = new byte[20];
		if (random == null)
			random = new java.security.SecureRandom();
		
		return random.generateSeed(salt.length);
	}
	
	// derives a PBE secret key from the given password
	private SecretKey deriveSecretKey(char[] password)
			throws IOException
	{
		SecretKey secretKey = null;
		try
		{
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(decodedStrings[4]);
			secretKey = factory.generateSecret(pbeKeySpec);
		}
		catch (Exception e)
		{
			IOException e2 =
				new IOException(decodedStrings[5] + e.getMessage());
			e2.initCause(e);
			throw e2;
		}
			
		return secretKey;
	}
	
	// given a non-null X509Certificate array, ensures that the issuer 
	// principal of each certificate equals the subject principal of the
	// certificate that immediately follows it in the array
	// (this subroutine does not verify anything cryptographically,
	// it only compares the principal fields)
	private boolean isCertificateChainValid(Certificate[] certChain)
	{
		for (int i = 0; i < (certChain.length - 1); i++)
		{
			X509Certificate parentCert = (X509Certificate)certChain[i + 1];
			
			X509Certificate siblingCert = (X509Certificate)certChain[i];
			
			if (!siblingCert.getIssuerX500Principal().
				equals(parentCert.getSubjectX500Principal()))
			{
				return false;
			}
		}
		return true;
	}

	/**	
	 * Not supported by this keystore implementation.  Attempting to call this method
	 * will result in a KeyStoreException.
	 */
    @Override
    public void engineSetKeyEntry(
    				String alias, byte[] key, Certificate[] chain)
    	throws KeyStoreException
	{
		throw new KeyStoreException(decodedStrings[8]);
	}

	/**
	 * this keystore cannot support lone Certificates, an exception will be thrown
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException
	{
		// if the alias refers to an existing key entry, tell the user that the
		// store cannot have certificates set using this method.  otherwise
		// say it is not supported period.
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && entry instanceof KeyEntry2)
			throw new KeyStoreException(decodedStrings[30]);
		else
			throw new KeyStoreException(decodedStrings[29]);
	}

    /**
     * Delete the entry tied to the given alias, do nothing 
     * if the entry does not exist.
     *
     * @param alias - the alias name
     */
    @Override
    public void engineDeleteEntry(String alias)
    	throws KeyStoreException
    {
		// lock entries Map during access so that
		// two threads trying to access entries Map wont interfere with each other
		synchronized (entries)
		{
			// delete entry (if it exists) by calling Map.remove()
			entries.remove(alias.toLowerCase());
		}
    }

    /**
     * List the alias names of this keystore.
     *
     * @return enumeration of the alias names
     */
    @Override
    public Enumeration engineAliases()
    {
    	return Collections.enumeration(entries.keySet());
	}
	
	/**
	 * Determines if the keystore contains an entry with the specified alias.
	 *
	 * @param alias - the alias name.
	 *
	 * @return true if the keystore contains an entry for this alias, false otherwise.
	 */
	@Override
	public boolean engineContainsAlias(String alias)
	{
		return entries.containsKey(alias.toLowerCase());
	}
    
	/**
     * Get the size of the keystore, i.e. the number of entries.
     *
     * @return the number of keystore entries.
     */
    @Override
    public int engineSize()
    { 
    	return entries.size();
	}
    
	/**
	 * Determines if the keystore <code>Entry</code> for the specified
	 * alias is a key entry.
	 *
	 * @param alias - the alias name.
	 *
	 * @return true if the entry contains an KeyEntry, false otherwise.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		boolean val = false;

		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && entry instanceof KeyEntry2)
			val = true;

		return val;
	}
	
	/**
     * Checks for a lone certificate entry.  Note that this keystore does not
     * accept or return lone certificate entries, so false will always be
     * returned.
     *
     * @return false
     */
    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
		return false;
    }
    
    /**
     * returns the alias corresponding to a given certificate, if such
     * an alias exists in the keystore, null otherwise.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
    	Enumeration enu = Collections.enumeration(entries.keySet());
    	while (enu.hasMoreElements()) {
			String alias = (String)enu.nextElement();
			Object entry = entries.get(alias);
			if (entry instanceof KeyEntry2) {
				if (((KeyEntry2)entry).certChain != null &&
					((KeyEntry2)entry).certChain[0].equals(cert))
				{	
					return alias;
				}
			}
    	}
    	return null;
    }

    /**
     * Store this keystore in the given output stream, and protect 
     * its integrity with the given password.
     *
     * @param stream - the output stream to which this keystore is written.
     * @param password - the password to generate the keystore integrity check
     *
     * @exception IOException - if the keystore data could not be built or written
     * @exception IllegalArgumentException - if the password is null
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// lock entries Map during access so that
		// two threads trying to access entries Map wont interfere with each other
		synchronized (entries)
		{
			if (password == null)
				throw new IllegalArgumentException(decodedStrings[9]);
				
			try
			{
				// create entirely new bags.  
				PFX pfx = new PFX();
			
				// add each key entry's shrouded key and certificates to the PFX
				Enumeration iter = Collections.enumeration(entries.keySet());
				while (iter.hasMoreElements())
				{
					String alias = (String)iter.nextElement();
					Object entry = entries.get(alias);
					if (entry instanceof KeyEntry2)
					{
						pfx.addShroudedKey(((KeyEntry2)entry).shroudedKey,
										alias, 
										((KeyEntry2)entry).localKeyId);
						
						Certificate[] certs = ((KeyEntry2)entry).certChain;
						if (certs != null)
						{
							for (int i = 0; i < certs.length; i++)
								pfx.addCertificate(certs[i],
												alias,
												((KeyEntry2)entry).localKeyId);
						}
					}
				}
				  
				// protect the PFX with the password and encode it to the stream
				pfx.protect(decodedStrings[11], password);
				pfx.encode(stream);
			}
			catch (Exception e)
			{
				throw new IOException(decodedStrings[10] + e.getMessage());
			}
		}
	}
    
    /**
     * Load the keystore from the given input stream.  Nothing is loaded
     * if the stream or the password is null.
     *
     * @param stream - the input stream from which the keystore is loaded.
     * @param password - the password to check for integrity of the keystore data.
     *
     * @exception IOException - if the integrity check fails or the keystore
     * data could not be read
     */
    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
		// lock entries Map during access so that
		// two threads trying to access entries Map wont interfere with each other
		synchronized (entries)
		{
	   		// nothing to load without a stream and a password
			if (stream == null || password == null)
				return;
			
			// read the whole stream and create a PFX object from it
			byte pfxbytes[] = stream.readAllBytes();
			PFX pfx = new PFX(pfxbytes);
			
			// verify MAC, throw new exception if it doesn't pass
			if (!pfx.verifyMac(password))
				throw new IOException(decodedStrings[1]);
			
			EncryptedPrivateKeyInfo[] keyBags = null;
			try
			{
				keyBags = pfx.getShroudedKeys(password);
			}
			catch (Exception e)
			{
				throw new IOException(decodedStrings[0] +
										e.getMessage());
			}
			
			if (keyBags != null)
			{
				// convert each shrouded key into a key entry
				try
				{
					for (int i = 0; i < keyBags.length; i++)
					{
						KeyEntry2 entry = new KeyEntry2(this);
						
						entry.shroudedKey = keyBags[i];
						
						// Set the KeyId value of the entry;  certificates 
						// sharing this value in the PFX belong to this entry
						entry.localKeyId = pfx.getLocalKeyIdOfShroudedKey(entry.shroudedKey,password);
						
						// if the localKeyId starts with the known prefix, the
						// characters after it hold the creation time in milliseconds
						String localKeyIdAsString =
							new String(entry.localKeyId, decodedStrings[2]);
							
						Date creDate = null;
						if (localKeyIdAsString.startsWith(decodedStrings[3]))
						{
							try
							{
								long msec = Long.parseLong(
									localKeyIdAsString.substring(5));
								creDate = new Date(msec);
							}
							catch (Exception e) {creDate = null;}
						}

						// set the date field to be the day of 1970 January 1, if parsing fails
						if (creDate == null) creDate = new Date(0); 
						
						entry.creationDate = creDate;
						
						// find the certificate chain belonging to this key
						Certificate[] certChain = 
							findCertificateChain(entry.shroudedKey, entry.localKeyId, password, pfx);
						
						if (certChain != null)
							entry.certChain = (Certificate[])certChain.clone();
						
						// use the friendlyName of the shrouded key as alias;
						// without one, build the alias from the first
						// certificate or generate a numeric one
						String keyAlias =
							pfx.getFriendlyNameOfShroudedKey(
															entry.shroudedKey,
															password);
						if (keyAlias == null)
						{
							if (entry.certChain == null)
								keyAlias = nextAlias();
							else // generate alias using cert chain values
								keyAlias = 
									((X509Certificate)entry.certChain[0]).getSerialNumber().toString() +
									((X509Certificate)entry.certChain[0]).getSubjectDN().toString() +
									((X509Certificate)entry.certChain[0]).getIssuerDN().toString();
						}
						
						// save this entry into the keystore; duplicated
						// aliases overwrite earlier entries
						entries.put(keyAlias.toLowerCase(), entry);
					}
				}
				catch (Exception e)
				{
					throw new IOException(decodedStrings[0] +
											e.getMessage());
				}
			}
		}
    }
    //===========================
    // subroutines
    //===========================
    
    // re-creates the private key through a KeyFactory of the configured provider
    private PrivateKey convertPrivateKey(PrivateKey originalKey)
    	throws Exception
    {
		PKCS8EncodedKeySpec keySpec =
			new PKCS8EncodedKeySpec (originalKey.getEncoded());
    	KeyFactory keyFactory =
    		KeyFactory.getInstance(originalKey.getAlgorithm(), decodedStrings[7]);
		return keyFactory.generatePrivate (keySpec);
    }
    
    // looks up the certificates sharing the given localKeyId, finds the one
    // whose public key matches the decrypted private key (by signing and
    // verifying a test string) and, unless that certificate is self-signed,
    // builds a chain by following issuer/subject names.  Returns null if no
    // matching certificate is found.
    private Certificate[] findCertificateChain(
		EncryptedPrivateKeyInfo shroudedKey, 
		byte[] keyId,
		char[] password,
		PFX pfx) 		throws Exception
	{
		Certificate[] chain = null; // return at end of method 
		
		LinkedList<Certificate> chainList = null; // created only if needed
		
		Certificate matchingCertificate = null; 
		
		Certificate[] certArray = 
			pfx.getCertificatesByLocalKeyId(password, keyId);
		
		// no certificates found with this localKeyId
		if (certArray == null) return null;
		
		// generate the private key of the given encrypted key
		PrivateKey key = convertPrivateKey(
			new PrivateKeyInfo(shroudedKey.decrypt(password)));
		
		// a test string is signed with the private key and verified with each
		// certificate's public key to find the matching certificate
		String keyAlgorithm = key.getAlgorithm();
		for (Certificate cert : certArray)
		{
			Signature signer = null;
		
			if (keyAlgorithm.equalsIgnoreCase(decodedStrings[23]) || 
				keyAlgorithm.equalsIgnoreCase(decodedStrings[21]))
				signer = Signature.getInstance(decodedStrings[19], decodedStrings[7]);
			else if (keyAlgorithm.equalsIgnoreCase(decodedStrings[25]))
				signer = Signature.getInstance(decodedStrings[24], decodedStrings[7]);
			else if (keyAlgorithm.equalsIgnoreCase(decodedStrings[22]))
				signer = Signature.getInstance(decodedStrings[20], decodedStrings[7]);
			
			signer.initSign(key);
			
			signer.update(decodedStrings[18].getBytes());
			
			byte[] signedAscii = signer.sign();
			
			// try to verify this signedAscii byte array on the certificate's pubKey
			signer.initVerify(cert.getPublicKey());
			signer.update(decodedStrings[18].getBytes());
			if (signer.verify(signedAscii))
			{
				matchingCertificate = cert;
				break;
			}
		}
				
		// Have to deal with possible certificate chain
		if (matchingCertificate != null)
		{		
			// check if self-signed, if not, reconstruct the chain
			try
			{
				// verify() throws unless the certificate is self-signed
				matchingCertificate.verify(
					matchingCertificate.getPublicKey());
				chain = new Certificate[] {matchingCertificate};
			}
			catch (Exception e)
			{
				boolean finished = false;
				int index = 0;
				Principal currentSubject = null;
				Principal lastIssuer = null;
				
				Certificate topCertOfChain = matchingCertificate;
				chainList = new LinkedList<>();
				chainList.add(matchingCertificate);
				lastIssuer = ((X509Certificate)topCertOfChain).getIssuerDN();
				
				while (!finished && index < certArray.length)
				{
					Certificate nextCert = certArray[index];
					currentSubject = ((X509Certificate)nextCert).getSubjectDN();
					
					if (currentSubject.equals(lastIssuer))
					{
						chainList.add(nextCert);
						lastIssuer = ((X509Certificate)nextCert).getIssuerDN();
						if (currentSubject.equals(lastIssuer))
							finished = true;

						// restart the search over the whole array
						// in order to find the next cert in the chain
						index = -1;
					}
					index++;
				}
				chain = new Certificate[chainList.size()];
				for (int t = 0; t < chain.length; t++)
					chain[t] = (Certificate)chainList.get(t);
				
				chainList.clear();
			}
		}
		
		return chain;
	}
    
    // generates a numeric alias for loaded entries without a friendly name
    private String nextAlias()
    {
		aliasCounter++;
		return String.valueOf(aliasCounter);
    }

    private static char[] stringToChars(String	str) {
    	char[] buf = str.toCharArray();
    	if (buf.length < 2)
    		buf[0] = (char)(buf[0] ^ 0x25);
    	return buf;
    }
    
    private static String decodeString(char[] buf) {
    	int i = 0;
    	for (int curlen = buf.length; curlen > i; i++) {
    		char c = buf[i];
    		switch (i % 5) {
    			case 0: c = (char)(c ^ 0x27); break;
    			case 1: c = (char)(c ^ 0x37); break;
    			case 2: c = (char)(c ^ 0x07); break;
    			case 3: c = (char)(c ^ 0x66); break;
    			default: c = (char)(c ^ 0x25); break;
    		}
    		buf[i] = c;
    	}
    	return (new String(buf)).intern();
    }
    
    private static final String[] decodedStrings;
    @SuppressWarnings("rawtypes") 
    private static Class x509CertClass = null;
    static  {
        String[] strings = new String[31];
        String[] dec = strings;
        String str = "";
        char[] chBuf = stringToChars(str);
        int i = -1;
        loop1:
        while (true) {
            ++i;
            dec[i] = decodeString(chBuf);
            switch (i) {
                case 0:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 1:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 2:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 3:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 4:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 5:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 6:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 7:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 8:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 9:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 10:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 11:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 12:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 13:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 14:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 15:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 16:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 17:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 18:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 19:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 20:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 21:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 22:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 23:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 24:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 25:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 26:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 27:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 28:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 29:
                    dec = strings;
                    str = "";
                    chBuf = stringToChars(str);
                    break;

                case 30:
                    break loop1;
            }
        }
        decodedStrings = strings;

		try {
			x509CertClass = Class.forName(decodeString(stringToChars("")));
		} catch (Exception e) {
			x509CertClass = null;
		}
  }
}
