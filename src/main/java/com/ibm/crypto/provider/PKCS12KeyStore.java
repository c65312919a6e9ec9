package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore
    extends KeyStoreSpi
{
    /** Table of keystore entries, keyed by lower-case alias. */
    private Hashtable entries = new Hashtable();

	private static Date epoch = new Date(0L);

    /**
     * Attempts to recover a private key from the keystore.
     * The stored key is decoded and returned using the given password.
     *
     * @param alias        The alias name for the key contained in this
     *                     entry to be recovered.
     * @param password     The password used to recover the
     *                     protected key.
     *
     * @return The requested key if it exists, otherwise <b>null</b>.
     *
     * @exception NoSuchAlgorithmException if an unsupported algorithm
     *                                     is requested to decode the key.
     * @exception UnrecoverableKeyException if the stored key cannot be
     *                                      decoded or the password is
     *                                      incorrect.
     */
    @Override
    public java.security.Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        Key question = null;

		Object entry = entries.get(alias.toLowerCase());
		
		if (entry == null || entry instanceof TrustedCertEntry ||
			entry instanceof CertOnlyEntry)
			return null;
		
		KeyProtector decoder = new KeyProtector(password);
		
		if (entry instanceof ProtectedKeyEntry)
		{
			EncryptedPrivateKeyInfo epki;
			byte[] encoded = ((ProtectedKeyEntry)entry).encodedKey;
			try { epki = new EncryptedPrivateKeyInfo(encoded); }
			catch (IOException e) { throw new UnrecoverableKeyException(strings[0]); }
			question = decoder.recover(epki);
		}
		else if (entry instanceof ShroudedKeyEntry)
		{
			EncryptedPrivateKeyInfo epki;
			byte[] encoded = ((ShroudedKeyEntry)entry).encodedKey;
			try { epki = new EncryptedPrivateKeyInfo(encoded); }
			catch (IOException e) { throw new UnrecoverableKeyException(strings[0]); }
			question = decoder.recover(epki);
		}
		return question;
	}


    /**
     * Returns a copy of the certificate chain associated with the given
     * alias.
     *
     * @param alias        The alias name for the key contained in this
     *                     entry.
     *
     * @return The certificate chain associated with the given alias,
     *         or <b>null</b> if the entry is not a key entry or has no chain.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
		Certificate[] chain = null;
		Object entry = entries.get(alias.toLowerCase());
		
		if (entry != null)
		{
			if (entry instanceof ProtectedKeyEntry &&
			    ((ProtectedKeyEntry)entry).chain != null)
			{
				chain = ((ProtectedKeyEntry)entry).chain.clone();
			}
			else if (entry instanceof ShroudedKeyEntry &&
			         ((ShroudedKeyEntry)entry).chain != null )
			{
				chain = ((ShroudedKeyEntry)entry).chain.clone();
			}
		}
		return chain;
	}


    /**
     * Returns the certificate associated with the given alias.
     * If the associated entry is a certificate entry, then
     * the interally stored certificate is returned.  If the
     * entry is a key entry, then the first certificate in the
     * entry is returned.
     *
     * @param alias        The alias name for the key contained in this
     *                     entry.
     *
     * @return The certificate associated with the given alias.
     */
    @Override
    public Certificate engineGetCertificate(String alias)
    {
		Certificate cert = null;
		Object entry = entries.get(alias.toLowerCase());
		
		if (entry != null)
		{
			if (entry instanceof TrustedCertEntry)
			{
				cert = ((TrustedCertEntry)entry).cert;
			}
			else if (entry instanceof CertOnlyEntry)
			{
				cert = ((CertOnlyEntry)entry).cert;
			}
			else if (entry instanceof ProtectedKeyEntry &&
			         ((ProtectedKeyEntry)entry).chain != null)
			{
				cert = ((ProtectedKeyEntry)entry).chain[0];
			}
			else if (entry instanceof ShroudedKeyEntry &&
			         ((ShroudedKeyEntry)entry).chain != null)
			{
				cert = ((ShroudedKeyEntry)entry).chain[0];
			}
		}
		return cert;
	}


    /**
     * Returns the date of entry creation.
     *
     * @param alias        The alias name for the key contained in this
     *                     entry.
     *
     * @return The creation date associated with the given alias,
     *         or the epoch if none is known.
     */
    @Override
    public Date engineGetCreationDate(String alias)
    {
		Object entry = entries.get(alias.toLowerCase());
		Date date = null;
		
		if (entry != null)
		{
			if (entry instanceof ProtectedKeyEntry)
				date = ((ProtectedKeyEntry)entry).getDate();
			else if (entry instanceof TrustedCertEntry)
				date = ((TrustedCertEntry)entry).getDate();
			else if (entry instanceof CertOnlyEntry)
				date = ((CertOnlyEntry)entry).getDate();
			else if (entry instanceof ShroudedKeyEntry)
				date = ((ShroudedKeyEntry)entry).getDate();
		}
		return (date != null) ? date : new Date(0L);
	}


    /**
     * Assigns a certificate chain to a key entry.
     * If the entry already exists, then it's corresponding
     * stored key is replaced.
     * If the entry does not exist, then one is created.
     * The key is encrypted with the specified password value.
     * Keys that are not private keys are ignored.
     *
     * @param alias        The alias name
     * @param key          The key to be stored in the keystore
     * @param password     The password used while encrypting the key.
     * @param chain        The certificate chain associated with the key.
     *
     * @exception KeyStoreException if the key cannot be protected.
     */
    @Override
    public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain)
        throws KeyStoreException
    {
		synchronized(entries)
		{
			try
			{
				KeyProtector encoder = new KeyProtector(password);
				// check if the key is a private key
				if (key instanceof PrivateKey)
				{
					// save the key protected
					ProtectedKeyEntry entry = new ProtectedKeyEntry();
					entry.setDate(new Date());
					entry.encodedKey = encoder.protect((PrivateKey)key);
					if (chain != null)
					{
						entry.chain = chain.clone();
					}
					entries.put(alias.toLowerCase(), entry);
				}
			}
			catch (Exception e) { throw new KeyStoreException(e.getMessage()); }
		}
	}


    /**
     * Storing an already encrypted key is not supported.
     *
     * @param alias        The alias name
     * @param key          The encrypted key
     * @param chain        The certificate chain associated with the key.
     *
     * @exception KeyStoreException always.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException
    {
		throw new KeyStoreException(strings[5]);
	}


    /**
     * Assigns a certificate to a trusted certificate entry.
     *
     * @param alias        The alias name
     * @param cert         The certificate to be stored in the keystore
     *
     * @exception KeyStoreException if the given alias already
     *                              exists and refers to a protected key entry.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
		synchronized(entries)
		{
			Object entry = entries.get(alias.toLowerCase());
			if (entry != null && (entry instanceof ProtectedKeyEntry ||
				entry instanceof ShroudedKeyEntry))
			{
				throw new KeyStoreException(strings[4]);
			}
			TrustedCertEntry tce = new TrustedCertEntry();
			tce.cert = cert;
			entries.put(alias.toLowerCase(), tce);
		}
	}


    /**
     * Deletes an entry from the keystore.
     *
     * @param alias        The alias name
     */
    @Override
    public void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
		synchronized(entries)
		{
			entries.remove(alias.toLowerCase());
		}
	}


    /**
     * Lists all of the alias names in this keystore.
     *
     * @return An Enumeration containing the alias names.
     */
    @Override
    public Enumeration engineAliases()
    {
		return entries.keys();
	}


	/**
     * Checks whether a given alias exists in this keystore.
     *
     * @param alias        The alias name.
     *
     * @return TRUE if the given alias exists in the keystore,
     *         FALSE otherwise.
     */
    @Override
    public boolean engineContainsAlias(String alias)
    {
		return entries.containsKey(alias.toLowerCase());
	}


    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return The number of entries in this keystore.
     */
    @Override
    public int engineSize()
    {
		return entries.size();
	}


    /**
     * Checks whether the entry identified by the given
     * alias is a key entry.
     *
     * @param alias        The alias name.
     *
     * @return TRUE if the entry identified by the given
     *         alias is a key entry, FALSE otherwise.
     */
    @Override
    public boolean engineIsKeyEntry(String alias)
    {
		boolean isKeyEntry = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null &&
		    ((entry instanceof ProtectedKeyEntry) ||
		     (entry instanceof ShroudedKeyEntry)))
			isKeyEntry = true;
		return isKeyEntry;
	}


    /**
     * Checks whether the entry identified by the given
     * alias is a certificate entry.
     *
     * @param alias        The alias name.
     *
     * @return TRUE if the entry identified by the given
     *         alias is a certificate entry, FALSE otherwise.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
		boolean isCertificateEntry = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null &&
		    ((entry instanceof TrustedCertEntry) ||
		     (entry instanceof CertOnlyEntry)))
			isCertificateEntry = true;
		return isCertificateEntry;
	}                



    /**
     * Returns the (alias) name of the first keystore entry
     * whose certificate matches the given certificate.
     * This method attempts to match the given certificate with each
     * keystore entry. If the entry being considered
     * is a certificate entry, then the given
     * certificate is simply checked for equality with
     * the entry's certificate. If the entry being considered
     * is a key entry, then equality checks are performed on
     * the first certificate in the entry's certificate chain.
     *
     * @param cert The certificate to match.
     *
     * @return The alias name of the first entry with a matching
     *          certificate, or <b>null</b> if no such entry exists
     *          in the keystore.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
		Certificate c;
		Enumeration e = entries.keys();
		String alias;
		
		while ( e.hasMoreElements() )
		{
			alias = (String)e.nextElement();
			Object entry = entries.get(alias);
			
			if (entry instanceof TrustedCertEntry)
				c = ((TrustedCertEntry)entry).cert;
			else if (entry instanceof CertOnlyEntry)
				c = ((CertOnlyEntry)entry).cert;
			else if (entry instanceof ProtectedKeyEntry &&
			         ((ProtectedKeyEntry)entry).chain != null)
				c = ((ProtectedKeyEntry)entry).chain[0];
			else if (entry instanceof ShroudedKeyEntry &&
			         ((ShroudedKeyEntry)entry).chain != null)
				c = ((ShroudedKeyEntry)entry).chain[0];
			else continue;
			
			if (c.equals(cert))
			{
				return alias;
			}
		}
		return null;
	}


    /**
     * Stores this keystore to the given output stream, and protects
     * its integrity with the given password.
     *
     * @param stream       the output stream to which this keystore is written.
     * @param password     the password to generate the keystore integrity hash
     *
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     *            algorithm could not be found
     * @exception CertificateException if any of the certificates included in
     *            the keystore data could not be stored
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
		synchronized (entries)
		{
			if (password == null)
			{
				throw new IllegalArgumentException(strings[1]);
			}
			
			long p = new Date().getTime();
			try
			{
				// Prepare a PFX structure
				PFX pfx = new PFX();
				byte[] lkids;
				Key key;
				Certificate[] chain;
				
				Enumeration e = entries.keys();
				String alias;
				
				while ( e.hasMoreElements() )
				{
					alias = (String)e.nextElement();
					Object entry = entries.get(alias);
					
					if (entry instanceof ProtectedKeyEntry)
					{
						lkids = String.valueOf(p++).getBytes();
						
						// first get the unprotected private key
						KeyProtector decoder = new KeyProtector(password);
						byte[] encoded = ((ProtectedKeyEntry)entry).encodedKey;
						key = decoder.recover(new EncryptedPrivateKeyInfo(encoded));
						// set the private key date
						Date date = ((ProtectedKeyEntry)entry).getDate();
						if (date != null)
							lkids = String.valueOf
						(date.getTime()).getBytes();
						// store the private key
						pfx.addPrivateKey((PrivateKey)key, alias, lkids);
						// write the chain
						chain = ((ProtectedKeyEntry)entry).chain;
						if (chain != null)
						{
							for (int i = 0; i < chain.length; i++)
							{
								pfx.addCertificate(chain[i], alias, lkids);
								lkids = String.valueOf(p++).getBytes();
							}
						}
					}
					else if (entry instanceof ShroudedKeyEntry)
					{
						lkids = String.valueOf(p++).getBytes();
						
						// first get the unprotected private key
						KeyProtector decoder = new KeyProtector(password);
						byte[] encoded = ((ShroudedKeyEntry)entry).encodedKey;
						// store the private key
						pfx.addPrivateKey(decoder.recover(new EncryptedPrivateKeyInfo
						             (encoded)), null, lkids);
						// write the chain
						chain = ((ShroudedKeyEntry)entry).chain;
						if (chain != null)
						{
							for (int i = 0; i < chain.length; i++)
							{
								pfx.addCertificate(chain[i], null, lkids);
								lkids = String.valueOf(p++).getBytes();
							}
						}
					}
					else if (entry instanceof TrustedCertEntry)
					{
						// store the certificate
						lkids = String.valueOf(p++).getBytes();
						pfx.addCertificate
						(((TrustedCertEntry)entry).cert, alias, lkids);
					}
					else if (entry instanceof CertOnlyEntry)
					{
						// store the certificate
						lkids = String.valueOf(p++).getBytes();
						pfx.addCertificate
						(((CertOnlyEntry)entry).cert, null, lkids);
					}
				}
				// protect the pfx
				pfx.protect(strings[3], password);
				// encode (writes) the protected pfx to stream
				pfx.encode(stream);
			}
			catch (Exception e)
			{
				throw new IOException(strings[2] + e.getMessage());
			}
		}
	}

    /**
     * Loads the keystore from the given input stream.
     * The password is used to check the integrity of the keystore data.
     * If no stream or no password is given, nothing is loaded.
     *
     * @param stream       the input stream from which the keystore is loaded
     * @param password     the password used to check the integrity
     *                     of the keystore.
     *
     * @exception IOException if there is an I/O or format problem with the
     *                        keystore data
     * @exception NoSuchAlgorithmException if the algorithm used to check
     *                                     the integrity of the keystore cannot
     *                                     be found
     * @exception CertificateException if any of the certificates in the keystore
     *            could not be loaded
     */
    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
		synchronized (entries)
		{
			if (stream == null)
			{
				return;
			}
			if (password == null)
			{
				return;
			}
			
			byte[] buffer = stream.readAllBytes();
			
			PFX pfx = new PFX(buffer);
			if (!pfx.verifyMac(password))
			{
				throw new IOException(strings[15]);
			}
			Certificate[] certs = null;
			PrivateKeyInfo[] keys = null;
			EncryptedPrivateKeyInfo[] skeys = null;
			String[] frns;
			try
			{
				frns = pfx.getFriendlyNames(password);
			}
			catch (Exception e)
			{
				frns = null;
			}
			
			Vector certsByFriendlyName = new Vector();
			Vector keysByFriendlyName = new Vector();
			Vector skeysByFriendlyName = new Vector();
			Vector unlabelledCerts = new Vector(); // first certificates of the key entries' chains
			
			try
			{
				certs = pfx.getCertificates(password);
				keys = pfx.getPrivateKeys(password);
				skeys = pfx.getShroudedKeys(password);
			}
			catch (Exception e)
			{
				throw new IOException(strings[14]
				            + e.getMessage());
			}
			
			/*
			 * First make the entries that are labelled with a friendly name,
			 * using the friendly name as alias
			 */
			if (frns != null)
			{
				try
				{
					for (int i = 0; i < frns.length; i++)
					{
						PrivateKeyInfo[] frnKeys = pfx.getPrivateKeysByFriendlyName(password,
									   frns[i]);
						EncryptedPrivateKeyInfo[] frnSkeys = pfx.getShroudedKeysByFriendlyName
						(password, frns[i]);
						Certificate[] frnCerts = pfx.getCertificatesByFriendlyName
						(password, frns[i]);
						
						if (frnCerts != null)
						{
							for (int h = 0; h < frnCerts.length; h++)
							{
								certsByFriendlyName.add (frnCerts[h]);
							}
						}

						if (frnKeys != null)
						{
							for (int h = 0; h < frnKeys.length; h++)
							{
								keysByFriendlyName.add (frnKeys[h]);
							}
						}
						if (frnSkeys != null)
						{
							for (int h = 0; h < frnSkeys.length; h++)
							{
								skeysByFriendlyName.add (frnSkeys[h]);
							}
						}
						if ((frnKeys != null) && (frnKeys.length != 0))
						{
							PrivateKey question = reconstructKey
							(frnKeys[0]);
							Certificate[] chain = buildChain
							(question, certs);
							PrivateKeyInfo pki =
							new PrivateKeyInfo
							(question.getEncoded());
							byte [] encoded =
							pfx.getLocalKeyIdOfPrivateKey
							(pki, password);
							long date = 0;
							try
							{
								date = Long.parseLong
								(new String(encoded));
							}
							catch(Exception e) {}
							
							ProtectedKeyEntry newOne =
							new ProtectedKeyEntry();
							newOne.setDate(new Date(date));
							if (chain != null)
							{
								newOne.chain = chain.clone();
								unlabelledCerts.add
								(newOne.chain[0]);
							}
							newOne.encodedKey = new KeyProtector
							(password).protect(frnKeys[0]);
							entries.put(frns[i].toLowerCase(),
								    newOne);
						}
						else if ((frnSkeys != null) && (frnSkeys.length != 0))
						{
							PrivateKeyInfo pki = new PrivateKeyInfo
							(frnSkeys[0].decrypt
							 (password));
							PrivateKey question = reconstructKey
							(pki);
							Certificate[] chain =
							buildChain
							(question,
							 pfx.getCertificates
							 (password));
							byte [] encoded =
							pfx.getLocalKeyIdOfPrivateKey(
							  pki,
							      password);
							long date = 0;
							try{date=Long.parseLong(new String(encoded));}
							catch(Exception e){}

							ProtectedKeyEntry newOne =
							new ProtectedKeyEntry();
							newOne.setDate(new Date(date));
							if (chain != null)
							{
								newOne.chain = chain.clone();
								unlabelledCerts.add(newOne.chain[0]);
							}
							newOne.encodedKey = new KeyProtector(
							   password).protect(question);
							entries.put(frns[i].toLowerCase(), newOne);
						}
						else if ((frnCerts != null) &&
							 (frnCerts.length != 0))
						{
							TrustedCertEntry newOne = new TrustedCertEntry();
							newOne.cert = frnCerts[
							    frnCerts.length-1];
							entries.put(frns[i].toLowerCase(), newOne);
						}
					}
				}
				catch (Exception e)
				{
					throw new IOException(strings[14] + e.getMessage());
				}
			}

			/*
			 * then make ShroudedKeyEntries for the keys without a label,
			 * matched against all certificates and aliased by the
			 * serial number, subject and issuer of their certificate
			 */
			if ((keys != null) && (keys.length != 0))
			{
				if (keysByFriendlyName.size() == 0)
				{
					for (int m = 0; m < keys.length; m++)
					{
						try
						{
							PrivateKey pk = reconstructKey(keys[m]);
							Certificate[] chain =
							buildChain(pk, certs);
							ShroudedKeyEntry newOne =
							new ShroudedKeyEntry();
							if (chain != null)
							{
								newOne.chain = chain.clone();
								unlabelledCerts.add
								(newOne.chain[0]);
								newOne.encodedKey = new KeyProtector
								(password).protect(keys[m]);
 								String alias = ((X509Certificate)newOne.chain[0]).getSerialNumber().toString()
 									+((X509Certificate)newOne.chain[0]).getSubjectDN().toString()
 									+((X509Certificate)newOne.chain[0]).getIssuerDN().toString();

								entries.put(alias.toLowerCase(), newOne);
							}
						}
						catch(Exception ee){throw new IOException(ee.getMessage());}
					}
				}
				else if (keysByFriendlyName.size() < keys.length)
				{
					Vector copy = new Vector();
					for (int m = 0; m < keys.length; m++) copy.add(keys[m]);
					Enumeration e = keysByFriendlyName.elements();
					PrivateKey msg;
					while (e.hasMoreElements())
					{
						msg = (PrivateKey)e.nextElement();
						for (int m = 0; m < copy.size(); m++)
						{
							if (bytesEqual(msg.getEncoded(),
								       ((PrivateKey)copy.elementAt(m)).getEncoded()))
							{
								copy.remove(m);
								m = copy.size();
							}
						}
					}
					if (copy.size() != 0)
					{
						for (int m = 0; m < copy.size(); m++)
						{
							try
							{
								PrivateKey pk =
								reconstructKey((PrivateKey) copy.elementAt(m));
								Certificate[] chain = buildChain(pk, certs);
								ShroudedKeyEntry newOne = new ShroudedKeyEntry();
								if (chain != null)
								{
									newOne.chain = chain.clone();
									unlabelledCerts.add(newOne.chain[0]);
									newOne.encodedKey = new KeyProtector(password).protect(pk);
									String alias =
									((X509Certificate)newOne.chain[0]).getSerialNumber().toString()
									+((X509Certificate)newOne.chain[0]).getSubjectDN().toString()
									+((X509Certificate)newOne.chain[0]).getIssuerDN().toString();
									entries.put(alias.toLowerCase(), newOne);
								}
							}
							catch (Exception ee) { /* continue */ }
						}
					}
				}
			}
			
			// do the same thing as above, for the skeys
			if ((skeys != null) && (skeys.length != 0))
			{
				if (skeysByFriendlyName.size() == 0)
				{
					for (int m = 0; m < skeys.length; m++)
					{
						try
						{
							PrivateKeyInfo pki =
							new PrivateKeyInfo(skeys[m].decrypt(password));
							Certificate[] chain = buildChain(reconstructKey(pki), certs);
							ShroudedKeyEntry newOne = new ShroudedKeyEntry();
							if (chain != null)
							{
								newOne.chain = chain.clone();
								unlabelledCerts.add(newOne.chain[0]);
								newOne.encodedKey = new KeyProtector(password).protect(pki);
								String alias =
								((X509Certificate)newOne.chain[0]).getSerialNumber().toString()
								+((X509Certificate)newOne.chain[0]).getSubjectDN().toString()
								+((X509Certificate)newOne.chain[0]).getIssuerDN().toString();
								entries.put(alias.toLowerCase(), newOne);
							}
						}
						catch (Exception ee) { throw new IOException(ee.getMessage()); }
					}
				}
				else if (skeysByFriendlyName.size() < skeys.length)
				{
					Vector copy = new Vector();
					for (int m = 0; m < skeys.length; m++) copy.add(skeys[m]);
					Enumeration e = skeysByFriendlyName.elements();
					EncryptedPrivateKeyInfo msg;
					while (e.hasMoreElements())
					{
						msg = (EncryptedPrivateKeyInfo) e.nextElement();
						for (int m = 0; m < copy.size(); m++)
						{
							if (bytesEqual(msg.encode(),
								       ((EncryptedPrivateKeyInfo)
								copy.elementAt(m)).encode()))
							{
								copy.remove(m);
								m = copy.size();
							}
						}
					}
					if (copy.size() != 0)
					{
						for (int m = 0; m < copy.size(); m++)
						{
							try
							{
								PrivateKey pk =
								reconstructKey(new PrivateKeyInfo(
								              ((EncryptedPrivateKeyInfo)
								      copy.elementAt(m)).decrypt(password)));
								Certificate[] chain = buildChain(pk, certs);
								ShroudedKeyEntry newOne = new ShroudedKeyEntry();
								if (chain != null)
								{
									newOne.chain = chain.clone();
									unlabelledCerts.add(newOne.chain[0]);
									newOne.encodedKey = new KeyProtector(password).protect(pk);
									String alias =
									((X509Certificate)newOne.chain[0]).getSerialNumber().toString()
									+((X509Certificate)newOne.chain[0]).getSubjectDN().toString()
									+((X509Certificate)newOne.chain[0]).getIssuerDN().toString();
									
									entries.put(alias.toLowerCase(), newOne);
								}
							}
							catch (Exception ee) { /* continue */ }
						}
					}
				}
			}
			
			/* then make CertOnlyEntries for the certs that are neither
			 * labelled nor the first certificate of a key entry's chain
			 */
			if ((certs != null) && (certs.length != 0))
			{
				if ((certsByFriendlyName.size() == 0) &&
				    (unlabelledCerts.size() == 0))
				{
					for (int n = 0; n < certs.length; n++)
					{
						try
						{
							CertOnlyEntry newOne = new CertOnlyEntry();
							newOne.cert = certs[n];
							String alias =
							((X509Certificate)newOne.cert).getSerialNumber().toString()
							+((X509Certificate)newOne.cert).getSubjectDN().toString()
							+((X509Certificate)newOne.cert).getIssuerDN().toString();
							entries.put(alias.toLowerCase(), newOne);
						}
						catch (Exception ee) { throw new IOException(ee.getMessage()); }
					}
				}
				else if ( certsByFriendlyName.size() < certs.length)
				{
					Vector copy = new Vector();
					for (int m = 0; m < certs.length; m++) copy.add(certs[m]);
					Enumeration e = certsByFriendlyName.elements();
					Certificate msg;
					while (e.hasMoreElements())
					{
						msg = (Certificate)e.nextElement();
						for (int m = 0; m < copy.size(); m++)
						{
							if (((X509Certificate)msg).getSerialNumber().compareTo(
							           ((X509Certificate)copy.elementAt(m)).getSerialNumber()) == 0
							    && bytesEqual(msg.getEncoded(),
							              ((Certificate)copy.elementAt(m)).getEncoded()))
							{
								copy.remove(m);
								m = copy.size();
							}
						}
					}
					if (unlabelledCerts.size() != 0)
					{
						e = unlabelledCerts.elements();
						while (e.hasMoreElements())
						{
							msg = (Certificate)e.nextElement();
							for (int m = 0; m < copy.size(); m++)
							{
								if (((X509Certificate)msg).getSerialNumber().compareTo(
								              ((X509Certificate)copy.elementAt(m)).getSerialNumber()) == 0
								    && bytesEqual(msg.getEncoded(),
								           ((Certificate)copy.elementAt(m)).getEncoded()))
								{
									copy.remove(m);
									m = copy.size();
								}
							}
						}
					}
					if (copy.size() != 0)
					{
						for (int m = 0; m < copy.size(); m++)
						{
							CertOnlyEntry newOne = new CertOnlyEntry();
							newOne.cert = (Certificate) copy.elementAt(m);
							String alias =
							((X509Certificate)newOne.cert).getSerialNumber().toString()
							+((X509Certificate)newOne.cert).getIssuerDN().toString();
							entries.put(alias.toLowerCase(), newOne);
						}
					}
				}
			}
		}
	}


	private PrivateKey reconstructKey(PrivateKey pk)
	throws Exception
	{
		PrivateKey reconstructee = null;
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pk.getEncoded());
		reconstructee =
		KeyFactory.getInstance(pk.getAlgorithm(), strings[13])
		.generatePrivate(spec);
		return reconstructee;
	}


	private boolean bytesEqual(byte [] option1, byte [] option2)
	{
		if (option1.length != option2.length) return false;
		for (int i = 0; i < option1.length; i++)
			if (option1[i] != option2[i]) return false;
		return true;
	}


	/**
	 * Finds the certificate whose public key matches the given private key
	 * and builds its chain of issuers from the given certificates.
	 * Returns <b>null</b> if no certificate matches.
	 */
	private Certificate [] buildChain(PrivateKey pk, Certificate[] targets)
	throws Exception
	{
		Vector chain = new Vector();
		boolean verified = false;
		Certificate cert = null;
		Signature signo = null;
		String algorithm = pk.getAlgorithm();
		for (int i = 0; !verified && i < targets.length; i++)
		{
			if (algorithm.equalsIgnoreCase(strings[11]) ||
			    algorithm.equalsIgnoreCase(strings[9]))
			{
				signo = Signature.getInstance(strings[7],
							      strings[13]);
			}
			else if (algorithm.equalsIgnoreCase(strings[6]))
			{
				signo =
				Signature.getInstance(strings[12],
						      strings[13]);
			}
			else if (algorithm.equalsIgnoreCase(strings[10]))
			{
				signo = Signature.getInstance(strings[8],
							      strings[13]);
			}

			try
			{
				signo.initSign(pk);
				signo.update(challenge);
				byte[] signoData = signo.sign();
				signo.initVerify(targets[i].getPublicKey());
				signo.update(challenge);
				if (signo.verify(signoData))
				{
					verified = true;
					cert = targets[i];
				}
			}
			catch (Exception e) { continue; }
		}
		if (!verified)
		{
			return null;
		}
		try
		{
			cert.verify(cert.getPublicKey());
			chain.addElement(cert);
			Certificate[] realchain = new Certificate[chain.size()];
			for (int i = 0; i < realchain.length; i++)
				realchain[i] = (Certificate)chain.elementAt(i);
			chain.removeAllElements();
			return realchain;
		}
		catch (Exception e) {}
		verified = false;
		int m = 0;
		Certificate currManifest = null;
		currManifest = cert;
		chain.addElement(cert);
		Principal current = ((X509Certificate)currManifest).getIssuerDN();
		// pick up the last certificate in the chain
		// and look for another that signed it
		for (; !verified && (m < targets.length); m++)
		{
			Principal currSubject;
			currSubject = ((X509Certificate)targets[m]).getSubjectDN();
			if (currSubject.equals(current))
			{
				try
				{
					((X509Certificate)currManifest).verify
					(((X509Certificate)targets[m]).getPublicKey());
					// ok, it checked out, so keep
					chain.addElement(targets[m]);
					current = ((X509Certificate)targets[m]).getIssuerDN();
					if (currSubject.equals(current))
					{
						// end of the line, all done
						verified = true;
					}
					currManifest = targets[m];
					m = -1; // restart search, now looking for new issuer
				}
				catch (Exception e) { continue; }
			}
		}
		// build cert chain and return it
		Certificate[] realchain = new Certificate[chain.size()];
		for (int i = 0; i < realchain.length; i++)
			realchain[i] = (Certificate)chain.elementAt(i);
		chain.removeAllElements();
		return realchain;
	}
	private static final String[] strings = new String[16];
	private static final byte[] challenge;
	static
	{
		int partition=-1;
 		int position=0;
 		String txt = "";
		do
		{
			switch (partition)
			{
			case -1: strings[position++]=unscramble(unscramble(txt)); partition = 0; txt = ""; break;
			case 0: strings[position++]=unscramble(unscramble(txt)); partition = 1; txt = ""; break;
			case 1: strings[position++]=unscramble(unscramble(txt)); partition = 2; txt = ""; break;
			case 2: strings[position++]=unscramble(unscramble(txt)); partition = 3; txt = ""; break;
			case 3: strings[position++]=unscramble(unscramble(txt)); partition = 4; txt = ""; break;
			case 4: strings[position++]=unscramble(unscramble(txt)); partition = 5; txt = ""; break;
			case 5: strings[position++]=unscramble(unscramble(txt)); partition = 6; txt = ""; break;
			case 6: strings[position++]=unscramble(unscramble(txt)); partition = 7; txt = ""; break;
			case 7: strings[position++]=unscramble(unscramble(txt)); partition = 8; txt = ""; break;
			case 8: strings[position++]=unscramble(unscramble(txt)); partition = 9; txt = ""; break;
			case 9: strings[position++]=unscramble(unscramble(txt)); partition = 10; txt = ""; break;
			case 10: strings[position++]=unscramble(unscramble(txt)); partition = 11; txt = ""; break;
			case 11: strings[position++]=unscramble(unscramble(txt)); partition = 12; txt = ""; break;
			case 12: strings[position++]=unscramble(unscramble(txt)); partition = 13; txt = ""; break;
			case 13: strings[position++]=unscramble(unscramble(txt)); partition = 14; txt = ""; break;
			case 14: strings[position++]=unscramble(unscramble(txt)); partition = 15; break;
			}
		}
		while (partition != 15);


		challenge = unscramble(unscramble("")).getBytes();
	}

	private static char[] unscramble(String what)
	{
		char[] ret=what.toCharArray();
		if (ret.length < 2) ret[0]=(char)(ret[0]^'S');
		return ret;
	}


	private static String unscramble(char[] what)
	{
		for (int i = 0, l = what.length; i < l; i++)
		{
			char val = what[i];
			switch ( i % 5 )
			{
			case 0: val = (char)(val ^ '~');
			break;
			case 1: val = (char)(val ^ 'Q');
			break;
			case 2: val = (char)(val ^ 'R');
			break;
			case 3: val = (char)(val ^ '*');
			break;
			default: val = (char)(val ^ 'S');
			}
			what[i]=val;
		}
		return (new String(what).intern());
	}

	/**
	 * What the entries share: their creation date, or null if it is not
	 * known (PKCS #12 files keep no dates; a key's local key id may hold
	 * one).
	 */
	private abstract class DatedEntry
	{
		private Date date;

		/** Returns a copy of the creation date, or null if not known. */
		Date getDate()
		{
			return (date == null) ? null : new Date(date.getTime());
		}

		/** Sets the creation date to a copy of <code>date</code>. */
		void setDate(Date date)
		{
			this.date = (date == null) ? null : new Date(date.getTime());
		}
	}

	/** A private key entry stored under its friendly name. */
	private class ProtectedKeyEntry extends DatedEntry
	{
		/** The encoding of the key's EncryptedPrivateKeyInfo. */
		byte[] encodedKey;
		/** The certificate chain of the key, or null. */
		Certificate[] chain;
	}

	/** A private key entry without a friendly name, aliased by its certificate. */
	private class ShroudedKeyEntry extends DatedEntry
	{
		/** The encoding of the key's EncryptedPrivateKeyInfo. */
		byte[] encodedKey;
		/** The certificate chain of the key, or null. */
		Certificate[] chain;
	}

	/** A trusted certificate entry, stored under its friendly name. */
	private class TrustedCertEntry extends DatedEntry
	{
		/** The trusted certificate. */
		Certificate cert;
	}

	/** A certificate without a friendly name that heads no key's chain. */
	private class CertOnlyEntry extends DatedEntry
	{
		/** The certificate. */
		Certificate cert;
	}
}
