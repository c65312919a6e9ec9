/*
 * Reads the certificates and keys of a RACF key ring once, at construction, and serves them as one
 * in-memory byte image through the InputStream read methods. The constructor sets up a certificate
 * factory and a password-seeded digest. It then calls loadEntries, which gets the ring's profiles,
 * turns each through getEntry into a key entry or a trusted-certificate entry, and extends each
 * key entry's certificate chain. The entries are written as a header, one record per entry and a
 * trailing digest, and the result is stored in streamBytes. The read methods only copy from
 * streamBytes and move the shared offset current forward; nothing is read from RACF after the
 * constructor returns.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The whole content is fixed by the constructor, so the stream has a known length and can be read
 * only once from start to end.
 */
public class RACFInputStream extends InputStream {

    /**
     * Written as the first four bytes of the image, big-endian, so a reader can recognise the
     * format before parsing records.
     */
    private final static int JCERACFKS_MAGIC = 0xCECECACF;
    
    private final static int VERSION_1 = 1;
    /**
     * The constructor writes only this version into the header.
     */
    private final static int VERSION_2 = 2;
    
    /**
     * Entries returned by loadEntries, in the order they are serialized; the header count is taken
     * from its size.
     */
    Vector entries = null;
    /**
     * Collects every byte of the image; close() closes this stream, while streamBytes keeps its
     * own copy.
     */
    java.io.ByteArrayOutputStream baos = null;
    /**
     * Either writes straight to baos or goes through a DigestOutputStream, so every image byte
     * also updates the password digest.
     */
    DataOutputStream dos = null;
    /**
     * Null until serialization succeeds; the constructor throws when it is still null, so any
     * constructed instance has a non-null image.
     */
    byte[] streamBytes = null;
    /**
     * Read offset into streamBytes, from 0 up to streamBytes.length; it only grows, because reset
     * always throws.
     */
    int current = 0;

    RACF racf = null;
    /**
     * Must be set before loadEntries runs, because getEntry parses every profile's certificate
     * with it.
     */
    CertificateFactory cf = null;

    /**
     * Every trace call in this class checks this field for null first, so tracing costs nothing
     * when it is null.
     */
    private static Debug debug = null;
    private static final String className;

    /**
     * Message texts and algorithm, provider and charset names, looked up by index throughout the
     * class.
     */
    private static final String[] encodedStrings;

    static 
    {	
        // The table is filled completely before it is published to the final field, so no reader
        // sees a partly filled array.
        final String[] encodedStringsTmp;
        encodedStringsTmp = new String[54];
        encodedStringsTmp[ 0 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 1 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 2 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 3 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 4 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 5 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 6 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 7 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 8 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 9 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 10 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 11 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 12 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 13 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 14 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 15 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 16 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 17 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 18 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 19 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 20 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 21 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 22 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 23 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 24 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 25 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 26 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 27 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 28 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 29 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 30 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 31 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 32 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 33 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 34 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 35 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 36 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 37 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 38 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 39 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 40 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 41 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 42 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 43 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 44 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 45 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 46 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 47 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 48 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 49 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 50 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 51 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 52 ] = xorDecode("".toCharArray()) ;
        encodedStringsTmp[ 53 ] = xorDecode("".toCharArray()) ;

        encodedStrings = encodedStringsTmp ;
        debug = Debug.getInstance(xorDecode("".toCharArray())) ;
        className = xorDecode("".toCharArray()) ;
    }

    // decodes an obfuscated string constant
    private static String xorDecode(char[] s) {
        // A one-character input is XORed once more with 0x56 here and then again with the index-0
        // key in the loop.
        if(s.length < 2) {
            s[0] = (char)(s[0]^0x56);
        }

        // The key repeats every five characters: index 0 uses 'l', 1 uses newline, 2 uses '.', 3
        // uses char 17 and 4 uses 'V'; for example index 7 gives 7 % 5 = 2 and so '.'.
        for(int i = 0, length = s.length; i < length; i++) {
            char c = s[i];
            char c2;
            switch(i % 5) {
            case 1 :
                c2 = '\n';
                break;
            case 2 :
                c2 = '.';
                break;
            case 3 :
                c2 = (char) 17;
                break;
            case 4 :
                c2 = 'V';
                break;
            default :
                c2 = 'l';
                break;
            }
            // The array is changed in place, which is why every caller passes a fresh array from
            // toCharArray.
            s[i] = (char)(c^c2);
        }

        // Interning makes equal results share one String instance.
        return (new String(s)).intern();
    }
    /**
     * Builds the complete image. It throws IOException when ringName is null or when any step
     * fails: the digest, the certificate factory, RACF loading or serialization.
     */
    public RACFInputStream(String ringOwner, String ringName, char[] password) throws IOException {
        if (debug != null) {
            Object[] source = {ringOwner, ringName, password};
            debug.entry(16384L, className, encodedStrings[39], source);
        }
        char[] thePassword = null;

        // A null password is replaced by the table's default, so thePassword is non-null from here
        // on and the later password checks take the digest path.
        if (password == null)
            thePassword = encodedStrings[25].toCharArray();
        else
            thePassword = password.clone();

        MessageDigest md = null;

        String theRingOwner = null;
        // Only the owner is upper-cased; the ring name is passed on exactly as given.
        if (ringOwner != null) theRingOwner = ringOwner.toUpperCase();

        String theRingName = ringName;
        // With a null ring name nothing is built, streamBytes stays null and the check after this
        // block throws.
        if (ringName != null) {
            baos = new ByteArrayOutputStream();

            if (thePassword != null) {
                try {
                    // The digest already holds the password bytes and a fixed seed, so the final
                    // value covers password, seed and the whole image in that order.
                    md = createPasswordDigest(thePassword);
                } catch (Exception e) {
                    if (debug != null) debug.exception(16384L, className, encodedStrings[39], e);
                    throw new IOException(e.getMessage());
                }
            }

            try {
                // Created before loadEntries because getEntry needs it to parse certificates.
                cf = CertificateFactory.getInstance(encodedStrings[41], encodedStrings[2]);
            } catch (Exception e) {
                if (debug != null) debug.exception(16384L, className, encodedStrings[39], e);
                throw new IOException(e.getMessage());
            }

            if (thePassword != null) {
                // Wrapping at this point means every byte of the header and records below feeds
                // md.
                dos = new DataOutputStream(new DigestOutputStream(baos, md));
            } else {
                dos = new DataOutputStream(baos);
            }

            racf = new RACF();
            if (debug != null) racf.setDebug(true);

            // Entries are loaded before the header is written because the header needs their
            // count.
            entries = loadEntries(theRingOwner, theRingName, thePassword);

            // Header: 4-byte magic, 4-byte version and 4-byte entry count, all big-endian as
            // DataOutputStream writes them.
            dos.writeInt(JCERACFKS_MAGIC);

            dos.writeInt(VERSION_2);

            dos.writeInt(entries.size());
            try {
                for (int i = 0; i < entries.size(); i++) {
                    Object entry = entries.elementAt(i);

                    // Key record: tag 1, alias and owner as writeUTF strings (a 2-byte length and
                    // then the bytes), an 8-byte date in milliseconds, a 4-byte token length, the
                    // token, a 4-byte certificate count and then a type, length and encoding for
                    // each certificate. A two-certificate chain, for example, writes count 2
                    // followed by two such groups.
                    if (entry instanceof HWKeyEntry) {
                        HWKeyEntry pke = (HWKeyEntry)entry;
                        String alias = pke.alias;
                        String certOwner = pke.certOwner;

                        dos.writeInt(1);
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(pke.date.getTime());
                        dos.writeInt(pke.encToken.length);
                        dos.write(pke.encToken);

                        // write the cert chain
                        int numOfCerts;
                        // A missing chain is written as a count of zero with no certificate data
                        // after it.
                        if (pke.chain == null) {
                            numOfCerts = 0;
                        } else {
                            numOfCerts = pke.chain.length;
                        }
                        dos.writeInt(numOfCerts);

                        for (int j=0; j<numOfCerts; j++) {
                            byte[] encoded = pke.chain[j].getEncoded();
                            dos.writeUTF(pke.chain[j].getType());
                            dos.writeInt(encoded.length);
                            dos.write(encoded);
                        }
                    } else if (entry instanceof TrustedCertEntry) {
                        TrustedCertEntry tce = (TrustedCertEntry)entry;
                        String alias = tce.alias;
                        String certOwner = tce.certOwner;

                        dos.writeInt(2);

                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(tce.date.getTime());

                        byte[] encoded = tce.cert.getEncoded();
                        dos.writeUTF(tce.cert.getType());
                        dos.writeInt(encoded.length);
                        dos.write(encoded);
                    }
                }

                if (thePassword!=null) {
                    // digest() ends the hash over the password, seed and every byte written so
                    // far, and the result is appended as the image's last bytes.
                    byte[] digest = md.digest();
                    dos.write(digest);
                }

                // Pushes any pending bytes through the wrapping streams so the snapshot taken next
                // is complete.
                dos.flush();

                streamBytes = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                if (debug != null) debug.text(16384L, className, encodedStrings[39], encodedStrings[40] + e.toString() + encodedStrings[38]);
                throw new IOException(e.toString());
            }
        }

        // This is reached with a null image only when ringName was null.
        if (streamBytes == null) {
            if (debug != null) debug.text(16384L, className, encodedStrings[39], encodedStrings[42]);
            throw new IOException(encodedStrings[42]);
        }

        if (debug != null) debug.exit(16384L, className, encodedStrings[39]);
    }

	@Override
	public int read(byte[] b) throws IOException {
        if (debug != null) {
            Object[] source = {b};
            debug.entry(16384L, className, encodedStrings[5], source);
        }
		// Reads into the whole array, starting at index 0.
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
        if (debug != null) {
            Object[] source = {b, new Integer(off), new Integer(len)};
            debug.entry(16384L, className, encodedStrings[5], source);
        }

		// A request longer than the array returns -1 without copying anything or moving current.
		if (b.length < len) {
			return -1;
		}
		// past the end there is nothing more, and a read near it is short
		if (len > 0 && streamBytes.length <= current) {
			return -1;
		}
		// Clamps the read to what is left: with 10 bytes remaining and len 64, 10 bytes are copied
		// and 10 is returned. A len of 0 returns 0 even at the end.
		len = Math.min(len, streamBytes.length - current);

		System.arraycopy(streamBytes, current, b, off, len);

		// Moving current forward is what makes the next call continue where this one stopped.
		current += len;

        if (debug != null) debug.exit(16384L, className, encodedStrings[5], len);
		return len;
	}

	@Override
	public int read() throws IOException {
        if (debug != null) debug.entry(16384L, className, encodedStrings[5]);
		if (streamBytes.length <= current) {
			return -1;
		}

		// Masking with 0xFF returns 0 to 255, so a byte of value 0xFF is not mistaken for the -1
		// end marker.
		int retVal = streamBytes[current] & 0xFF;
		current++;

        if (debug != null) debug.exit(16384L, className, encodedStrings[5], retVal);

        return retVal;
	}

	@Override
	public int available() {
		// Exact, because the whole image is already in memory.
		return streamBytes.length - current;
	}

	@Override
	public boolean markSupported() {
		// Matches mark() doing nothing and reset() always throwing.
		return false;
	}

	@Override
	public void close() throws IOException {
		// Only baos is closed; streamBytes and current are untouched, so reads after close still
		// return the remaining bytes.
		baos.close();
	}
	
	@Override
	public synchronized void mark(int readAheadLimit) {
	}
	
	@Override
	public synchronized void reset() throws IOException {
		// The read position can never be moved back.
		throw new IOException(encodedStrings[4]);
	}

    private Vector loadEntries(String ringOwner, String ringName, char[] password)
        throws IOException {
        // entries holds the step-1 results; finalEntries receives them again during the second
        // pass and is what gets returned.
        Vector entries = new Vector();
		Vector finalEntries = new Vector();

        if (debug != null) {
            Object[] source = {ringOwner, ringName};
            debug.entry(16384L, className, encodedStrings[53], source);
        }

/*      Two steps:

	1) read the RACF records of the key ring and turn each of them
	into a TrustedCertEntry or an HWKeyEntry.

        2) build the cert chain of every HWKeyEntry from the
        certificates collected in step 1.  An entry whose chain
        cannot be built keeps its single certificate.
*/

		RACF keyring = new RACF();
        // Profiles are read below only when getRecords returns 8 or less; with a larger value
        // entries stays empty and an empty list is returned.
        int records = 0;

        try {
            // step 1)
            records = keyring.getRecords(ringOwner, encodedStrings[52], ringName);
        } catch (Exception e) {
            if (debug != null) debug.exception(16384L, className, encodedStrings[53], e);
            // Only the message of the original exception is kept in the IOException.
            throw new IOException(e.getMessage());
        }

		// get the RACF profiles returned from the RACF extension
		if (records <= 8) {

			Hashtable racfHashtable = keyring.getRACFHashtable();

			// Hashtable key order is unspecified, so the order of entries in the image follows
			// this enumeration and not the order of the ring.
			for (Enumeration e = racfHashtable.keys();
				e.hasMoreElements();) {
				String alias = (String)e.nextElement();
				if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[51] + alias);

                // A null result (missing profile or no certificate, or a key type that is only
                // logged) is skipped; an exception from getEntry aborts the whole load.
                Object pie = getEntry(racfHashtable, alias, password);

				if (pie != null) {
					entries.addElement(pie);
				} else {
					if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[31] + alias + encodedStrings[50]);
				}
			}
		}

		try {
			// certs is the pool for chain building: the first certificate of each key entry plus
			// every trusted certificate.
			ArrayList certs = new ArrayList();
			HashSet trustAnchors = new HashSet();
			for (Enumeration e = entries.elements();
				e.hasMoreElements();) {
				Object tempEntry = e.nextElement();
				if (tempEntry instanceof HWKeyEntry) {
					if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[49] + ((HWKeyEntry)tempEntry).chain[0].getClass().getName());
                    if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[48] + ((HWKeyEntry)tempEntry).alias);
					// chain[0] is the entry's own certificate, because getEntry always creates a
					// one-element chain.
					certs.add(((HWKeyEntry)tempEntry).chain[0]);
				} else if (tempEntry instanceof TrustedCertEntry) {
					if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[49] + ((TrustedCertEntry)tempEntry).cert.getClass().getName());
                    if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[48] + ((TrustedCertEntry)tempEntry).alias);
					trustAnchors.add(
						new TrustAnchor(((TrustedCertEntry)tempEntry).cert, null));
					certs.add(((TrustedCertEntry)tempEntry).cert);
				}
			}
			// The second pass enumerates the same vector, so finalEntries keeps the step-1 order,
			// and every entry from step 1 is added to it exactly once.
			for (Enumeration e = entries.elements();
				e.hasMoreElements();) {
				Object tempEntry = e.nextElement();
				if (tempEntry instanceof HWKeyEntry) {
					if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[47] + ((HWKeyEntry)tempEntry).alias);
                    // step 2)
					try {
						X509Certificate userCert = ((HWKeyEntry)tempEntry).chain[0];
						CertChainBuilder ccb = 
							new CertChainBuilder();
						// The builder gets the entry's certificate and the whole pool; a
						// CertificateException from it is caught below and leaves the chain
						// unchanged.
						ccb.build(userCert, certs);
						
						if (ccb != null) {
							if (tempEntry instanceof HWKeyEntry) {
								List allCerts = ccb.getChain();
								int i=0;
								((HWKeyEntry)tempEntry).chain = new X509Certificate[allCerts.size()+1];
								for (Iterator ic = allCerts.iterator(); ic.hasNext();) {
									((HWKeyEntry)tempEntry).chain[i++] = 
										(X509Certificate)ic.next();
								}
								((HWKeyEntry)tempEntry).chain[i] = 
									ccb.getRoot();
							}
							if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[46] + ((HWKeyEntry)tempEntry).alias);
							finalEntries.addElement(tempEntry);
						} else {
							if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[46] + ((HWKeyEntry)tempEntry).alias);
							finalEntries.addElement(tempEntry);
						}
					} catch (CertificateException ce) {
						if (debug != null) {
                            debug.exception(16384L, className, encodedStrings[53], ce);
                            debug.text(16384L, className, encodedStrings[53], encodedStrings[45] + ce.getMessage());
                        }
                        if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[46] + ((HWKeyEntry)tempEntry).alias);
                        finalEntries.addElement(tempEntry);
                    }
				} else if (tempEntry instanceof TrustedCertEntry) {
					if (debug != null) debug.text(16384L, className, encodedStrings[53], encodedStrings[44] + ((TrustedCertEntry)tempEntry).alias);
					finalEntries.addElement(tempEntry);
				}
			}
		} catch (InvalidAlgorithmParameterException ipe) {
			if (debug != null) {
                debug.exception(16384L, className, encodedStrings[53], ipe);
                debug.text(16384L, className, encodedStrings[53], encodedStrings[43]);
            }
            throw new IOException(encodedStrings[43]);
		} catch (Exception e) {
			if (debug != null) {
                debug.exception(16384L, className, encodedStrings[53], e);
                debug.text(16384L, className, encodedStrings[53], e.getMessage());
            }
            throw new IOException(e.getMessage());
		}

        if (debug != null) debug.exit(16384L, className, encodedStrings[53], finalEntries);

        return finalEntries;
    }

    /**
     * Builds a hex dump: a header with the byte count, the hex value of each byte, a space after
     * every fourth byte, and after every 16 bytes those bytes decoded as text with the charset
     * named at index 7. On a last, shorter line, padding is taken from the tail of a template so
     * the text lines up. For 20 bytes, the text of bytes 0 to 15 follows byte 15; byte 19 has i %
     * 16 = 3, so the template is cut at 3*2 + 3/4 = 6 and the text of the 4 bytes from offset 16
     * follows.
     */
    public String x2c(byte[] b) {
        StringBuffer result = new StringBuffer(b.length + 100);
        String hex = encodedStrings[10];
        int i, c, txtLength = 16, length = b.length;
        result.append( encodedStrings[8] + length + encodedStrings[6] + encodedStrings[12]);
        for (i = 0; i < length; i++) {
            // Masking gives the unsigned value 0 to 255, so negative bytes are not printed as
            // sign-extended hex.
            c = new Byte(b[i]).intValue() & 0xFF;
            if (c < 16) result.append("");
            result.append(Integer.toHexString(c));
            // A charset failure is only traced, and the dump carries on with the next byte.
            try {
                if ((i % txtLength) == (txtLength - 1)) {
                    result.append(encodedStrings[9] + new String(b, i - (txtLength - 1), txtLength, encodedStrings[7]) + encodedStrings[12]);
                } else {
                    if ((i + 1) == length) {
                        result.append(hex.substring((i % txtLength) * 2 + (i % txtLength)/4));
                        result.append(new String(b, i - (i % txtLength), (i % txtLength) + 1, encodedStrings[7]) + encodedStrings[12]);
                    } else {
                        if ((i % 4) == (4 - 1)) { result.append(" "); }
                    }

                }
            } catch(Exception e) {
                if (debug != null) debug.exception(16384L, className, encodedStrings[11], e);
            }
        }
        return result.toString();
    }

	/**
	 * Turns one profile into an entry object: usage 2 gives a trusted-certificate entry and usage
	 * 8 gives a key entry when the key type is 1. A missing profile, a missing certificate and key
	 * types 2 and 3 give null, and any other case throws IOException.
	 */
	public Object getEntry(Hashtable racfHashtable, String alias, char[] password)
		throws IOException {
        if (debug != null) debug.entry(16384L, className, encodedStrings[30], racfHashtable, alias);

        RACFObject theRObj = null;
        HWKeyEntry pke = null;
        X509Certificate cert = null;
        char[] thePassword = null;

        // Same default as the constructor; since the constructor always passes a non-null
        // password, only a direct caller with null reaches this branch.
        if (password == null) {
            thePassword = encodedStrings[25].toCharArray();
        } else {
            thePassword = password;
        }

        theRObj = (RACFObject)racfHashtable.get(alias);
        if (theRObj == null) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[30], encodedStrings[34] + alias);
                debug.exit(16384L, className, encodedStrings[37], null);
            }
            return null;
        }
        if (theRObj.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[30], encodedStrings[15] + alias);
                debug.exit(16384L, className, encodedStrings[18], null);
            }
            return null;
        }

        // extract raw cert from the RACF object
        try {
            // Parsing uses the factory made by the constructor; a certificate that cannot be
            // parsed throws, which ends loadEntries.
            cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(theRObj.getCert()));
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[30], encodedStrings[20] + e.toString() + encodedStrings[22]);
                debug.exception(16384L, className, encodedStrings[30], e);
            }
            throw new IOException(e.getMessage());
        }

        if (debug != null) {
            debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[24]);
            debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[27] + theRObj.getUsage());
        }

        if (theRObj.getUsage() == 2) {
            if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[29]);

            TrustedCertEntry tce = new TrustedCertEntry();

            tce.alias = new String(alias);
            tce.certOwner = theRObj.getCertOwner();
            // The date records when this entry was built here, not a value taken from the profile.
            tce.date = new Date();
            tce.cert = cert;

            if (debug != null) debug.exit(16384L, className, encodedStrings[33], tce);

            return tce;
        }
        if (theRObj.getUsage() == 8) {
            // A usage-8 profile whose key length is 0 is rejected before its key type is looked
            // at.
            if (theRObj.getKeyLength() == 0) {
                if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[36] + alias + encodedStrings[14]);

                throw new IOException(encodedStrings[36] + alias + encodedStrings[14]);
            }

            if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[17]);

            // Key types 2 and 3 are only traced; pke stays null, so null is returned and
            // loadEntries skips the alias.
            if (theRObj.getKeyType() == 2 || theRObj.getKeyType() == 3) {
                if (debug != null) {
                   debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[19] + theRObj.getKeyType() + encodedStrings[21]);
                   debug.text(16384L, className, encodedStrings[30], encodedStrings[23] + alias);
                }
            } else if (theRObj.getKeyType() == 1) {
                if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[31] + alias + encodedStrings[26]);

                try {
                    // The key bytes are read as PKCS#8, turned into a PrivateKey by the named
                    // KeyFactory, and stored only in the form KeyProtector returns for the
                    // password. The chain starts as the single certificate and is extended later
                    // by loadEntries.
                    pke = new HWKeyEntry();
                    pke.date = new Date();
                    pke.alias = new String(alias);
                    pke.certOwner = theRObj.getCertOwner();

                    pke.chain = new X509Certificate[1];
                    pke.chain[0] = cert;

                    pke.keyType = theRObj.getKeyType();
                    KeyProtector protector = new KeyProtector(thePassword);
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(theRObj.getKey());
                    KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[28], encodedStrings[2]);
                    pke.encToken = protector.protect((PrivateKey)keyFactory.generatePrivate(keySpec));
                } catch (Exception e) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[30], encodedStrings[20] + e.toString() + encodedStrings[22]);
                        debug.exception(16384L, className, encodedStrings[30], e);
                    }
                    throw new IOException(e.getMessage());
                }
            } else {
                if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[36] + alias + encodedStrings[32]);
                // Any key type other than 1, 2 or 3 is rejected with an IOException.
                throw new IOException(encodedStrings[36] + alias + encodedStrings[35]);
            }

            if (debug != null) debug.exit(16384L, className, encodedStrings[30], pke);

            return pke;
        }

        if (debug != null) debug.text(16384L, className, encodedStrings[30], encodedStrings[13] + alias + encodedStrings[16]);
        // Reached for any usage value other than 2 or 8.
        throw new IOException(encodedStrings[13] + alias + encodedStrings[16]);
    }

    /**
     * Returns a digest that already holds the password and a fixed seed, but is not finished, so
     * the caller can keep feeding it image bytes.
     */
    private MessageDigest createPasswordDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = null;

        try {
            // Asks for the named provider first and falls back to any installed provider only when
            // that provider is missing.
            md = MessageDigest.getInstance(encodedStrings[0], encodedStrings[2]);
        } catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(encodedStrings[0]);
        }

        // Each char becomes two bytes, high byte first: 'A' (0x0041) becomes 0x00, 0x41, so n
        // chars give 2n bytes.
        byte b[] = new byte[password.length*2];

        int idx = 0;
        for (int i=0; i<password.length; i++) {
            b[idx++] = (byte)(password[i] >> 8);
            b[idx++] = (byte)(password[i]);
        }

        // hash and clear the password bytes
        md.update(b);
        // The byte copy of the password is zeroed as soon as it has been hashed.
        for (int i=0; i<b.length; i++) {
            b[i] = 0;
        }

        // seed the digest
        md.update(encodedStrings[3].getBytes(encodedStrings[1]));

        return md;
    }

}
