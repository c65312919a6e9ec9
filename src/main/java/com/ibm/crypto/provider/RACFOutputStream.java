/*
 * Collects bytes written by a caller in memory and, on flush, reads them as a Java serialization
 * stream of entries, re-encodes them as length-prefixed binary records and passes them to
 * RACF.putRecords. The constructor validates and stores the owner, alias and password. The write
 * methods only append to the shared buffer while the stream is open. flush reads a header holding
 * a tag, a magic number, a version and counts of removals and additions, converts each entry,
 * checks a password-keyed digest that follows the entries, and then hands the records to
 * sendToRacf. Certificates from key-entry chains are gathered during conversion and appended once
 * each after the entries.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

public class RACFOutputStream extends OutputStream
{
  /**
   * The header's magic number must equal this in flush, and FORMAT_VERSION and STREAM_TAG must
   * also match, before any entry is read.
   */
  private static final int HEADER_MAGIC = -825308465;
  private static final int FORMAT_VERSION = 1;
  /**
   * The first serialized object must equal this tag string; it is assigned from the static
   * initializer's decoded table.
   */
  private static final String STREAM_TAG;
  private static final int ENTRY_VERSION = 1;
  /**
   * Set true only at the end of a successful constructor and set false by close; write and flush
   * reject calls while it is false.
   */
  private boolean open = false;
  private String owner = null;
  private String alias = null;
  /**
   * Owner and alias are encoded with charsetName once, in the constructor. sendToRacf passes these
   * bytes on rather than the strings, so every flush of one stream targets the same owner and
   * alias.
   */
  private byte[] ownerBytes = null;
  private byte[] aliasBytes = null;
  /**
   * Private copy of the caller's password, used both to key the flush digest and to recover
   * private keys in decryptPrivateKey.
   */
  private char[] password = null;
  /**
   * Holds every byte written since the last successful flush reset; unlike the other fields, it is
   * package-visible.
   */
  ByteArrayOutputStream buffer = null;
  /**
   * The constructor checks these limits: the alias must be 1 to 237 characters and the owner at
   * most 8 characters after upper-casing.
   */
  private static final int MAX_ALIAS_LENGTH = 237;
  private static final int MAX_OWNER_LENGTH = 8;
  /**
   * Table filled by the static initializer; methods index it for exception texts, trace names and
   * digest settings.
   */
  private static final String[] strings;
  /**
   * charsetName encodes owner, alias and record labels. debug holds whatever Debug.getInstance
   * returns, and every trace call below checks it for null first.
   */
  private static String charsetName;
  private static String lookupName;
  private static Debug debug;
  private static String sourceName;

  /**
   * Checks run in a fixed order (alias null, alias empty, alias too long, then owner length), so
   * the first rule that fails decides which message is thrown, and each failure is traced before
   * the throw. A null password is replaced by a default from the string table. A non-null password
   * is cloned, so later changes to the caller's array have no effect.
   */
  public RACFOutputStream(String owner, String alias, char[] password)
    throws IOException
  {
  if (debug != null) {
    Object[] params = { owner, alias };
    debug.entry(16384L, sourceName, strings[43], params);
  }

  if (alias == null) {
    IllegalArgumentException e = new IllegalArgumentException(strings[42]);

    if (debug != null) {
      debug.exception(16384L, sourceName, strings[43], e);
      debug.exit(16384L, sourceName, strings[43]);
    }

    throw e;
  }
  if (alias.length() < 1) {
    IllegalArgumentException e = new IllegalArgumentException(strings[40]);

    if (debug != null) {
      debug.exception(16384L, sourceName, strings[43], e);
      debug.exit(16384L, sourceName, strings[43]);
    }

    throw e;
  }

  if (alias.length() > MAX_ALIAS_LENGTH) {
    IllegalArgumentException e = new IllegalArgumentException(strings[45]);

    if (debug != null) {
      debug.exception(16384L, sourceName, strings[43], e);
      debug.exit(16384L, sourceName, strings[43]);
    }

    throw e;
  }

  this.alias = new String(alias);

  if (password == null)
    this.password = strings[44].toCharArray();
  else {
    this.password = password.clone();
  }

  // A null owner becomes empty, which passes the length check and encodes to zero bytes. Otherwise
  // the owner is upper-cased before its length is checked, e.g. "user1" becomes "USER1" (5
  // characters).
  if (owner == null)
    this.owner = new String("");
  else {
    this.owner = new String(owner.toUpperCase());
  }

  if (this.owner.length() > MAX_OWNER_LENGTH) {
    IllegalArgumentException e = new IllegalArgumentException(strings[41]);

    if (debug != null) {
      debug.exception(16384L, sourceName, strings[43], e);
      debug.exit(16384L, sourceName, strings[43]);
    }

    throw e;
  }
  // Encoding here makes an unsupported charset fail at construction rather than at flush, and open
  // stays false because the exception skips the lines below.
  try
  {
    this.ownerBytes = this.owner.getBytes(charsetName);
    this.aliasBytes = this.alias.getBytes(charsetName);
  } catch (UnsupportedEncodingException e) {
    IOException ioe = new IOException(strings[46] + e.getMessage());

    if (debug != null) {
      debug.exception(16384L, sourceName, strings[43], e);
      debug.exception(16384L, sourceName, strings[43], ioe);
      debug.exit(16384L, sourceName, strings[43]);
    }

    throw ioe;
  }

  // The buffer is created only after every check succeeds, and nothing in this class sets it back
  // to null.
  this.buffer = new ByteArrayOutputStream();
  this.open = true;

  if (debug != null)
    debug.exit(16384L, sourceName, strings[43]);
  }

  /**
   * Appends one byte to the in-memory buffer; nothing reaches RACF until flush. Fails once close
   * has run.
   */
  @Override
  public void write(int b)
    throws IOException
  {
  if (debug != null) {
   Object[] params = { new Integer(b) };
    debug.entry(16384L, sourceName, strings[2], params);        }

   if (!this.open) {
     IOException ioe = new IOException(strings[1]);

     if (debug != null) {
       debug.exception(16384L, sourceName, strings[2], ioe);
       debug.exit(16384L, sourceName, strings[2]);
     }

     throw ioe;
   }

   this.buffer.write(b);

   if (debug != null)
     debug.exit(16384L, sourceName, strings[2]);
  }

  /**
   * Works like the single-byte write but for a whole array; the array is hex-dumped only when
   * tracing is on.
   */
  @Override
  public void write(byte[] b)
    throws IOException
  {
    if (debug != null) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      String dump = null;
      if (null == b)
        dump = new String("");
      else {
        dump = encoder.encodeBuffer(b);
      }

      Object[] params = { dump };

      debug.entry(16384L, sourceName, strings[2], params);
    }

    if (!this.open) {
      IOException ioe = new IOException(strings[1]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[2], ioe);
        debug.exit(16384L, sourceName, strings[2]);
      }

      throw ioe;
    }

    this.buffer.write(b);

    if (debug != null)
      debug.exit(16384L, sourceName, strings[2]);
  }

  /**
   * Appends len bytes starting at off; ByteArrayOutputStream rejects bounds that fall outside the
   * array.
   */
  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if (debug != null) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      String dump = null;
      if (null == b)
        dump = new String("");
      else {
        dump = encoder.encodeBuffer(b);
      }

      Object[] params = { dump, new Integer(off), new Integer(len) };

      debug.entry(16384L, sourceName, strings[2], params);
    }

    if (!this.open) {
      IOException ioe = new IOException(strings[1]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[2], ioe);
        debug.exit(16384L, sourceName, strings[2]);
      }

      throw ioe;
    }

    this.buffer.write(b, off, len);

    if (debug != null)
      debug.exit(16384L, sourceName, strings[2]);
  }

  /**
   * Only marks the stream closed and closes the buffer. It does not call flush, so bytes written
   * since the last flush are never sent. Calls after the first one change nothing.
   */
  @Override
  public void close() throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, sourceName, strings[0]);
    }
    if (this.open) {
      this.open = false;
      if (this.buffer != null)
        this.buffer.close();
    }
    if (debug != null)
      debug.exit(16384L, sourceName, strings[0]);
  }

  /**
   * Converts everything buffered since the last flush and sends it in a single putRecords call.
   * Any failure before the reset below leaves the buffer intact, so a failed parse or digest check
   * keeps the data in place.
   */
  @Override
  public void flush() throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, sourceName, strings[19]);
    }

    if (!this.open) {
      IOException ioe = new IOException(strings[1]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    if (this.buffer == null) {
      IOException ioe = new IOException(strings[15]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    // An empty buffer returns without creating a digest and without contacting RACF.
    if (this.buffer.size() == 0) {
      if (debug != null) {
        debug.text(16384L, sourceName, strings[19], strings[14]);
        debug.exit(16384L, sourceName, strings[19]);
      }

      return;
    }

    // The digest sits between the byte source and ObjectInputStream, so it takes in exactly the
    // bytes the object reader consumes. createDigest seeds it with the password before any byte is
    // read.
    ByteArrayInputStream bufferIn = new ByteArrayInputStream(this.buffer.toByteArray());

    MessageDigest digest = null;
    try
    {
      digest = createDigest(this.password);
    } catch (NoSuchAlgorithmException e) {
      IOException ioe = new IOException(strings[23] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], e);
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new DigestInputStream(bufferIn, digest));
    } catch (Exception e) {
      IOException ioe = new IOException(strings[22] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], e);
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    String tag = null;
    int magicNumber = 0;
    int version = 0;
    int removeCount = 0;
    int addCount = 0;
    try
    {
      // Header order is: tag object, magic, version, removal count, addition count. If any of the
      // five is missing, the read fails and the wrapped message reports a read error.
      tag = (String)in.readObject();
      magicNumber = in.readInt();
      version = in.readInt();
      removeCount = in.readInt();
      addCount = in.readInt();
      } catch (Exception e) {
      IOException ioe = new IOException(strings[21] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], e);
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    // Entries follow the header with all removals first. For example, with removeCount 2 and
    // addCount 3, indexes 0 and 1 go to writeEntry and indexes 2 to 4 go to writeEntryWithChain.
    int entryCount = removeCount + addCount;

    // The check runs only after all five values are read, so a truncated header reports a read
    // error rather than a format error.
    if ((magicNumber != HEADER_MAGIC) || (version != FORMAT_VERSION) || (!tag.equals(STREAM_TAG))) {
      IOException ioe = new IOException(strings[20]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[19], ioe);
        debug.exit(16384L, sourceName, strings[19]);
      }

      throw ioe;
    }

    // records collects the converted output. writtenCerts and chainCerts are shared across all
    // addition entries so that chain certificates can be de-duplicated after the loop.
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    DataOutputStream recordOut = new DataOutputStream(records);
    Vector writtenCerts = new Vector();
    Vector chainCerts = new Vector();

    Object entry = null;

    int i1 = 0;
    while (i1 < entryCount) {
      if (debug != null)
        debug.text(16384L, sourceName, strings[19], strings[18] + i1 + "");
      try
      {
        entry = in.readObject();
      } catch (Exception e) {
        IOException ioe = new IOException(strings[17] + e.getMessage());

        if (debug != null) {
          debug.exception(16384L, sourceName, strings[19], e);
          debug.exception(16384L, sourceName, strings[19], ioe);
          debug.exit(16384L, sourceName, strings[19]);
        }

        throw ioe;
      }
      if (i1 < removeCount)
        writeEntry(entry, recordOut);
      else {
        writeEntryWithChain(entry, recordOut, writtenCerts, chainCerts);
      }

      i1++;
    }

    // digest() is taken before the stored value is read, so the hash covers the header and entries
    // but not the trailing stored digest. The constructor always leaves password non-null, so the
    // check runs whenever there is at least one entry; with zero entries no trailer is read.
    if ((this.password != null) && (entryCount != 0)) {
      byte[] computedDigest = digest.digest();
      byte[] storedDigest = new byte[computedDigest.length];
      // readFully throws if fewer bytes remain than the digest length, so a missing trailer fails
      // the flush.
      in.readFully(storedDigest);

      // Bytes are compared one by one, and the first mismatch throws before anything is sent.
      for (int i2 = 0; i2 < computedDigest.length; i2++)
      {
        if (computedDigest[i2] != storedDigest[i2]) {
          IOException ioe = new IOException(strings[16]);

          if (debug != null) {
            debug.exception(16384L, sourceName, strings[19], ioe);
            debug.exit(16384L, sourceName, strings[19]);
          }

          throw ioe;
        }

      }

    }

    // The buffer is cleared before sending. Once parsing and verification pass, the buffered input
    // is gone even if sendToRacf then fails.
    this.buffer.reset();
    // writeNewCertificates runs here, after all entries, so its records follow the entry records
    // and its count is added to addCount.
    sendToRacf(records, removeCount, addCount + 
      writeNewCertificates(recordOut, writtenCerts, chainCerts));

    if (debug != null)
      debug.exit(16384L, sourceName, strings[19]);
    return;
  }

  /**
   * Turns a removal entry into a type 0 record that carries only the entry's certificate owner,
   * plus its alias as the label, with no certificate or key bytes. Any other object type fails the
   * flush.
   */
  private void writeEntry(Object entry, DataOutputStream recordOut)
    throws IOException
  {
    if (debug != null) {
      Object[] params = { entry, recordOut };
      debug.entry(16384L, sourceName, strings[4], params);
    }

    String certOwner = null;
    String label = null;

    if ((entry instanceof TrustedCertEntryRACF)) {
      TrustedCertEntryRACF trustedEntry = (TrustedCertEntryRACF)entry;
      certOwner = trustedEntry.certOwner;
      label = trustedEntry.alias;
    }
    else if ((entry instanceof PrivateKeyEntryRACF)) {
      PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF)entry;
      certOwner = keyEntry.certOwner;
      label = keyEntry.alias;
    }
    else {
      IOException ioe = new IOException(strings[3]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[4], ioe);
        debug.exit(16384L, sourceName, strings[4]);
      }

      throw ioe;
    }

    writeRecord(recordOut, 0, certOwner, label, null, null);

    if (debug != null)
      debug.exit(16384L, sourceName, strings[4]);
  }

  /**
   * Turns an addition entry into a record with the alias as label and no owner. A trusted
   * certificate entry gives type 2 with its certificate. A private-key entry gives type 8 with the
   * first chain certificate and the recovered key encoding.
   */
  private void writeEntryWithChain(Object entry, DataOutputStream recordOut, Vector writtenCerts, Vector chainCerts)
    throws IOException
  {
    if (debug != null) {
      Object[] params = { entry, recordOut, writtenCerts, chainCerts };
      debug.entry(16384L, sourceName, strings[7], params);
    }

    int chainLength = 1;
    String label = null;
    Certificate cert = null;
    Certificate[] chain = null;
    byte[] keyBytes = null;

    int type = 0;
    if ((entry instanceof TrustedCertEntryRACF)) {
      type = 2;
      TrustedCertEntryRACF trustedEntry = (TrustedCertEntryRACF)entry;
      label = trustedEntry.alias;
      cert = trustedEntry.cert;
    }
    else if ((entry instanceof PrivateKeyEntryRACF)) {
      type = 8;
      PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF)entry;
      label = keyEntry.alias;
      chainLength = keyEntry.chain.length;
      // chain[0] is written with the entry itself; chain[1] onward are queued in chainCerts for
      // writeNewCertificates.
      cert = keyEntry.chain[0];
      chain = keyEntry.chain;
      keyBytes = decryptPrivateKey(keyEntry.protectedKey);
    }
    else {
      IOException ioe = new IOException(strings[3]);

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[7], ioe);
        debug.exit(16384L, sourceName, strings[7]);
      }

      throw ioe;
    }

    byte[] certBytes = null;
    try
    {
      certBytes = cert.getEncoded();
    } catch (CertificateEncodingException e) {
      IOException ioe = new IOException(strings[5] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[7], e);
        debug.exception(16384L, sourceName, strings[7], ioe);
        debug.exit(16384L, sourceName, strings[7]);
      }

      throw ioe;
    }

    // Recording the entry's own certificate in writtenCerts stops a later chain copy of it from
    // being written again. For a trusted entry chainLength stays 1, so the loop never reads the
    // null chain.
    writtenCerts.add(cert);
    for (int m = 1; m < chainLength; m++) {
      chainCerts.add(chain[m]);
    }
    writeRecord(recordOut, type, null, label, certBytes, keyBytes);

    if (debug != null)
      debug.exit(16384L, sourceName, strings[6]);
  }

  /**
   * Parses the protected bytes as a PKCS#8 EncryptedPrivateKeyInfo, recovers the key with the
   * stream's password through KeyProtector, and returns the key's encoded form. Recovery and
   * algorithm failures become IOExceptions, which abort the flush.
   */
  private byte[] decryptPrivateKey(byte[] protectedKey)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, sourceName, strings[37], protectedKey);
    }

    Key key = null;
    byte[] keyBytes = null;
    KeyProtector protector = new KeyProtector(this.password);
    try {
      key = protector.recover(new EncryptedPrivateKeyInfo(protectedKey));
    }
    catch (UnrecoverableKeyException e)
    {
      IOException ioe = new IOException(strings[39] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[37], e);
        debug.exception(16384L, sourceName, strings[37], ioe);
        debug.exit(16384L, sourceName, strings[37]);
      }

      throw ioe;
    }
    catch (NoSuchAlgorithmException e) {
      IOException ioe = new IOException(strings[38] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[37], e);
        debug.exception(16384L, sourceName, strings[37], ioe);
        debug.exit(16384L, sourceName, strings[37]);
      }

      throw ioe;
    }

    keyBytes = key.getEncoded();

    if (debug != null) {
      debug.exit(16384L, sourceName, strings[37]);
    }

    return keyBytes;
  }

  /**
   * Walks chainCerts in order and writes a type 2 record, with certificate bytes only, for each
   * certificate not yet in writtenCerts, adding it there so repeats are skipped. For example, two
   * key entries sharing one intermediate certificate put it in chainCerts twice: the first is
   * written and counted, the second matches and is skipped, and the method returns 1. Matching
   * uses Vector.contains, i.e. equals.
   */
  private int writeNewCertificates(DataOutputStream recordOut, Vector writtenCerts, Vector chainCerts)
    throws IOException
  {
    if (debug != null) {
      Object[] params = { recordOut, writtenCerts, chainCerts };
      debug.entry(16384L, sourceName, strings[8], params);
    }

    int newCertCount = 0;
    for (int j = 0; j < chainCerts.size(); j++) {
      if (!writtenCerts.contains(chainCerts.elementAt(j)))
      {
        newCertCount++;
        writtenCerts.add(chainCerts.elementAt(j));

        byte[] certBytes = null;
        try {
          certBytes = ((Certificate)chainCerts.elementAt(j)).getEncoded();
        } catch (CertificateEncodingException e) {
          IOException ioe = new IOException(strings[5] + e.getMessage());

          if (debug != null) {
            debug.exception(16384L, sourceName, strings[8], e);
            debug.exception(16384L, sourceName, strings[8], ioe);
            debug.exit(16384L, sourceName, strings[8]);
          }

          throw ioe;
        }

        writeRecord(recordOut, 2, null, null, certBytes, null);
      }
    }

    if (debug != null) {
      debug.exit(16384L, sourceName, strings[8], new Integer(newCertCount));
    }

    return newCertCount;
  }

  /**
   * Record layout is five big-endian ints (type, owner length, label length, certificate length,
   * key length), then the owner bytes, label bytes, certificate and key, each left out when its
   * length is 0. For example, a removal with owner "ABC" and label "k1" takes 20 header bytes plus
   * 3 plus 2, i.e. 25 bytes.
   */
  private void writeRecord(DataOutputStream recordOut, int type, String certOwner, String label, byte[] certBytes, byte[] keyBytes)
    throws IOException
  {
    if (debug != null) {
      Object[] params = { recordOut, new Integer(type), certOwner, label, certBytes };
      debug.entry(16384L, sourceName, strings[35], params);
    }

    // Owner and label lengths are counted in characters; the writes below copy that many bytes of
    // the charsetName encoding.
    int ownerLength = certOwner == null ? 0 : certOwner.length();
    int labelLength = label == null ? 0 : label.length();
    int certLength = certBytes == null ? 0 : certBytes.length;
    int keyLength = keyBytes == null ? 0 : keyBytes.length;

    if (debug != null) {
      debug.text(16384L, sourceName, strings[35], strings[34] + label + strings[33] + type + strings[32] + certOwner + strings[31] + ownerLength + strings[30] + labelLength + strings[29] + certLength + strings[28] + keyLength + "");
    }

    recordOut.writeInt(type);
    recordOut.writeInt(ownerLength);
    recordOut.writeInt(labelLength);
    recordOut.writeInt(certLength);
    recordOut.writeInt(keyLength);

    if (ownerLength > 0) {
      try {
        recordOut.write(certOwner.getBytes(charsetName), 0, certOwner.length());
      } catch (UnsupportedEncodingException e) {
        IOException ioe = new IOException(strings[27] + certOwner + strings[26] + e.getMessage());

        if (debug != null) {
          debug.exception(16384L, sourceName, strings[35], e);
          debug.exception(16384L, sourceName, strings[35], ioe);
          debug.exit(16384L, sourceName, strings[35]);
        }

        throw ioe;
      }
    }
    if (labelLength > 0) {
      try {
        recordOut.write(label.getBytes(charsetName), 0, label.length());
      } catch (UnsupportedEncodingException e) {
        IOException ioe = new IOException(strings[36] + label + strings[26] + e.getMessage());

        if (debug != null) {
          debug.exception(16384L, sourceName, strings[35], e);
          debug.exception(16384L, sourceName, strings[35], ioe);
          debug.exit(16384L, sourceName, strings[35]);
        }

        throw ioe;
      }
    }

    if (certLength > 0) {
      recordOut.write(certBytes, 0, certBytes.length);
    }

    if (keyLength > 0) {
      recordOut.write(keyBytes, 0, keyLength);
    }

    if (debug != null)
      debug.exit(16384L, sourceName, strings[35]);
  }

  /**
   * Makes one RACF.putRecords call with the owner and alias bytes from the constructor, the two
   * counts and all record bytes, then calls checkResults on the results object that call filled.
   * Any exception from putRecords is wrapped in an IOException. When this stream is tracing, the
   * RACF object's debug flag is turned on too.
   */
  private void sendToRacf(ByteArrayOutputStream records, int removeCount, int addCount)
    throws IOException
  {
    if (debug != null) {
      Object[] params = { records, new Integer(removeCount), new Integer(addCount) };
      debug.entry(16384L, sourceName, strings[25], params);
    }

    RACFResults results = new RACFResults();
    RACF racf = new RACF();
    if (debug != null) {
      racf.setDebug(true);
    }
    try {
      racf.putRecords(results, this.ownerBytes, this.aliasBytes, removeCount, addCount, records.toByteArray());
    } catch (Exception e) {
      IOException ioe = new IOException(strings[24] + e.getMessage());

      if (debug != null) {
        debug.exception(16384L, sourceName, strings[25], e);
        debug.exception(16384L, sourceName, strings[25], ioe);
        debug.exit(16384L, sourceName, strings[25]);
      }

      throw ioe;
    }

    results.checkResults();

    if (debug != null)
      debug.exit(16384L, sourceName, strings[25]);
  }

  /**
   * Builds the flush digest. Algorithm and provider names come from the string table, and any
   * provider is used if the named one is not installed. The password goes in as two bytes per
   * char, high byte first, e.g. 'A' (0x0041) gives 0x00 then 0x41, and the temporary array is
   * zeroed right after. A fixed string from the table, encoded with a charset named in the table,
   * is appended last.
   */
  private MessageDigest createDigest(char[] password)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    if (debug != null) {
      debug.entry(16384L, sourceName, strings[9]);
    }

    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(strings[13], strings[12]);
    }
    catch (NoSuchProviderException e)
    {
      digest = MessageDigest.getInstance(strings[13]);
    }

    byte[] passwordBytes = new byte[password.length * 2];

    int i = 0;
    for (int j = 0; j < password.length; j++) {
      // '\b' is the char value 8, so this shift takes the high byte.
      passwordBytes[(i++)] = (byte)(password[j] >> '\b');
      passwordBytes[(i++)] = (byte)password[j];
    }

    digest.update(passwordBytes);

    for (int j = 0; j < passwordBytes.length; j++) {
      passwordBytes[j] = 0;
    }

    digest.update(strings[11].getBytes(strings[10]));

    if (debug != null)
      debug.exit(16384L, sourceName, strings[9], digest);
    return digest;
  }

  // First step of decoding a string constant: flips a single-character value.
  private static char[] xorToChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x25);
    }
    return arrayOfChar;
  }

  // Second step of decoding a string constant: XOR with a five-character key.
  private static String xorToString(char[] paramArrayOfChar) {
    int i = paramArrayOfChar.length;
    for (int j = 0; i > j; j++) {
      char c2 = '\000';
      switch (j % 5) {
      case 0:
        c2 = '}';
        break;
      case 1:
        c2 = '\016';break;
      case 2:
        c2 = '9';break;
      case 3:
        c2 = 'C';break;
      default:
        c2 = '%';
      }

      paramArrayOfChar[j] = (char)(paramArrayOfChar[j] ^ c2);
    }
    return new String(paramArrayOfChar).intern();
  }

  // Decodes the string table, the stream tag and the static settings.
  static {
    // Runs as a state machine in which j names the next step. It starts at 46, which fills the
    // tag. The default branch then fills index 0, cases 0 to 44 fill indexes 1 to 45, and case 45
    // fills index 46, which gives all 47 entries.
    String[] allStrings = new String[47];
    String[] arrayOfString = allStrings;
    String tag = null;
    int i = 0;
    String str2 = "";
    int j = 46;
    decode:
    while (true) {
      String str3 = xorToString(xorToChars(str2));
      switch (j)
      {
      case 0:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 2; str2 = ""; j = 1; continue;
      case 1:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 3; str2 = ""; j = 2; continue;
      case 2:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 4; str2 = ""; j = 3; continue;
      case 3:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 5; str2 = ""; j = 4; continue;
      case 4:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 6; str2 = ""; j = 5; continue;
      case 5:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 7; str2 = ""; j = 6; continue;
      case 6:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 8; str2 = ""; j = 7; continue;
      case 7:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 9; str2 = ""; j = 8; continue;
      case 8:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 10; str2 = ""; j = 9; continue;
      case 9:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 11; str2 = ""; j = 10; continue;
      case 10:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 12; str2 = ""; j = 11; continue;
      case 11:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 13; str2 = ""; j = 12; continue;
      case 12:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 14; str2 = ""; j = 13; continue;
      case 13:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 15; str2 = ""; j = 14; continue;
      case 14:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 16; str2 = ""; j = 15; continue;
      case 15:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 17; str2 = ""; j = 16; continue;
      case 16:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 18; str2 = ""; j = 17; continue;
      case 17:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 19; str2 = ""; j = 18; continue;
      case 18:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 20; str2 = ""; j = 19; continue;
      case 19:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 21; str2 = ""; j = 20; continue;
      case 20:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 22; str2 = ""; j = 21; continue;
      case 21:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 23; str2 = ""; j = 22; continue;
      case 22:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 24; str2 = ""; j = 23; continue;
      case 23:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 25; str2 = ""; j = 24; continue;
      case 24:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 26; str2 = ""; j = 25; continue;
      case 25:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 27; str2 = ""; j = 26; continue;
      case 26:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 28; str2 = ""; j = 27; continue;
      case 27:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 29; str2 = ""; j = 28; continue;
      case 28:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 30; str2 = ""; j = 29; continue;
      case 29:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 31; str2 = ""; j = 30; continue;
      case 30:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 32; str2 = ""; j = 31; continue;
      case 31:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 33; str2 = ""; j = 32; continue;
      case 32:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 34; str2 = ""; j = 33; continue;
      case 33:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 35; str2 = ""; j = 34; continue;
      case 34:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 36; str2 = ""; j = 35; continue;
      case 35:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 37; str2 = ""; j = 36; continue;
      case 36:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 38; str2 = ""; j = 37; continue;
      case 37:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 39; str2 = ""; j = 38; continue;
      case 38:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 40; str2 = ""; j = 39; continue;
      case 39:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 41; str2 = ""; j = 40; continue;
      case 40:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 42; str2 = ""; j = 41; continue;
      case 41:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 43; str2 = ""; j = 42; continue;
      case 42:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 44; str2 = ""; j = 43; continue;
      case 43:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 45; str2 = ""; j = 44; continue;
      case 44:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 46; str2 = ""; j = 45; continue;
      case 45:
      {
        arrayOfString[i] = str3;
        String str4 = "";
        // Settings are decoded in a fixed order: charsetName first through the default branch,
        // then lookupName, then the Debug instance, then sourceName. The last step leaves both
        // loops with break decode.
        int k = -1;
        while (true) {
          String str5 = xorToString(xorToChars(str4));
          switch (k) {
          case 0:
            lookupName = str5;
            str4 = ""; k = 1; continue;
          case 1:
            debug = Debug.getInstance(str5);
            str4 = ""; k = 2; continue;
          case 2:
            sourceName = str5;
            break decode;
          default:
            charsetName = str5;
            str4 = ""; k = 0; continue;
          }
        }
      }
      case 46:
        tag = str3;
        str2 = ""; j = -1; continue;
      default:
        arrayOfString[i] = str3;
        arrayOfString = allStrings; i = 1; str2 = ""; j = 0; continue;
      }
    }
    // Both final statics are assigned only after the loops finish, because each must be set
    // exactly once.
    strings = allStrings;
    STREAM_TAG = tag;
  }
}
