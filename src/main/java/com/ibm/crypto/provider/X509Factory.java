package com.ibm.crypto.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.Cache;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {

   public static final String BEGIN_CERT;
   public static final String END_CERT;

   private static int lineBufferSize = 80;

   /*
    * Marker characters used in reading PEM encoding of certificate(s);
    * a line starting with these characters ends a PEM block.
    */
   private static char endMarkerChars[];

   /* Used to interface with Cache.java */
   private static final int maxCertLength = 4194304;
   private static final Cache certCache = Cache.newSoftMemoryCache(750);

   // supported CertPath encodings
   protected static final String pkcs7Encoding;
   protected static final String pkiPathEncoding;
   protected static final String pathEncoding;
   private ArrayList encodingList = new ArrayList(2);
   private List certPathEncodings;

   private static final String[] strings;

   static {
       pkcs7Encoding = decode("");
       pkiPathEncoding = decode("");
       END_CERT = decode("");
       BEGIN_CERT = decode("");
       pathEncoding = decode("");
       strings = new String[13];
       strings[0] = decode("");
       strings[1] = decode("");
       strings[2] = decode("");
       strings[3] = decode("");
       strings[4] = decode("");
       strings[5] = decode("");
       strings[6] = decode("");
       strings[7] = decode("");
       strings[8] = decode("");
       strings[9] = decode("");
       strings[10] = decode("");
       strings[11] = decode("");
       strings[12] = decode("");
       endMarkerChars = strings[4].toCharArray();
   }

   // strings are stored XOR-masked with a repeating five-value key
   private static String decode(String masked) {
       char[] chars = masked.toCharArray();
       for (int i = 0; i < chars.length; i++) {
           int mask;
           switch (i % 5) {
               case 0:
                   mask = 32;
                   break;
               case 1:
                   mask = 39;
                   break;
               case 2:
                   mask = 72;
                   break;
               case 3:
                   mask = 102;
                   break;
               default:
                   mask = 15;
                   break;
           }
           chars[i] = (char) (chars[i] ^ mask);
       }
       return new String(chars).intern();
   }

   public X509Factory() {
     encodingList.add(pkiPathEncoding);
     encodingList.add(pkcs7Encoding);
     certPathEncodings =
     Collections.unmodifiableList(encodingList);
   }

   /**
    * Generates an X.509 certificate object and initializes it with
    * the data read from the input stream <code>is</code>.
    *
    * @param is an input stream with the certificate data.
    *
    * @return an X.509 certificate object initialized with the data
    *         from the input stream.
    *
    * @exception CertificateException on parsing errors.
    */
   @Override
   public Certificate engineGenerateCertificate
               (InputStream is) throws CertificateException {


      if (is == null) {
          certCache.clear();
          throw new CertificateException(strings[9]);
      }

      try {
          if (!is.markSupported()) {
              byte[] b = readAll(new BufferedInputStream(is));
              is = new ByteArrayInputStream(b);
          }
          byte[] encoding = readDerSequence(is);
          if (encoding != null) {
              X509CertImpl x = (X509CertImpl) getCached(certCache, encoding);
              if (x != null) {
                  return x;
              }
              x = new X509CertImpl(encoding, strings[10]);
              putCached(certCache, x.getEncodedInternal(), x);
              return x;
          } else if (isPem(is)) {
              byte[] enc = readPemBlock(is);
              return new X509CertImpl(enc, strings[10]);
          } else {
             return new X509CertImpl(is, strings[10]);
          }
      } catch (IOException ioe) {
          throw new CertificateException(ioe.getMessage());
      }
   }
   // read a single DER sequence from the stream and return its encoding
   // if the stream does not appear to be a valid DER certificate,
   // return null.
   private static byte[] readDerSequence(InputStream in) throws IOException {
       in.mark(maxCertLength);
       // read and verify initial DER sequence tag
       byte[] header = new byte[4]; // sequence tag, possibly length bytes
       if ((readFully(in, header, 0, header.length) != header.length) ||
           (header[0] != 0x30)) {
           in.reset();
           return null;
       }

       int derLength;
       int lengthByte = header[1] & 0xff;
       if (lengthByte < 0x80) {
           derLength = lengthByte + 2;
       } else if (lengthByte == 0x81) {
           derLength = (header[2] & 0xff) + 3;
       } else if (lengthByte == 0x82) {
           derLength = ((header[2] & 0xff) << 8) |
                        (header[3] & 0xff);
           derLength += 4; // 2 for header, 2 for length encoding
       } else {
           // only short form and one- or two-byte long form lengths are supported
           in.reset();
           return null;
        }

        if (derLength > maxCertLength || derLength < header.length) {
           in.reset();
           return null;
        }

        byte[] encoding = new byte[derLength];
        System.arraycopy(header, 0, encoding, 0, header.length);
        int len = derLength - header.length;

        if (readFully(in, encoding, header.length, len) != len) {
           in.reset();
           return null;
        }
        return encoding;
   }

   // return number of bytes actually read
   private static int readFully(InputStream in, byte[] buffer, int offset,
       int length) throws IOException {
       int read, totalRead = 0;
       while (length > 0) {
           read = in.read(buffer, offset, length);
           if (read <= 0) {
               break;
           }
           totalRead += read;
           length -= read;
           offset += read;
       }
       return totalRead;
   }

   public static synchronized X509CertImpl intern(X509Certificate c)
            throws CertificateException {
        if (c == null) {
            return null;
        }
        boolean isImpl = c instanceof X509CertImpl;
        byte[] encoding;
        if (isImpl) {
            encoding = ((X509CertImpl)c).getEncodedInternal();
        } else {
            encoding = c.getEncoded();
        }
        X509CertImpl newC = (X509CertImpl)getCached(certCache, encoding);
        if (newC != null) {
            return newC;
        }
        if (isImpl) {
            newC = (X509CertImpl)c;
        } else {
            newC = new X509CertImpl(encoding, strings[10]);
            encoding = newC.getEncodedInternal();
        }
        putCached(certCache, encoding, newC);
        return newC;
    }

    private static synchronized Object getCached(Cache cache, byte[] encoding) {
        return cache.get(new Cache.EqualByteArray(encoding));
    }

    private static synchronized void putCached(Cache cache,
                byte[] encoding, Object certImpl) {
        if (encoding.length > maxCertLength) {
            return;
        }
        cache.put(new Cache.EqualByteArray(encoding), certImpl);
    }

    /**
     * Returns a (possibly empty) collection view of X.509 certificate objects
     * read from the specific input stream.
     *
     * <br> Several X.509 certificates can be concatenated and this method
     * should return a collection that contains all of them.
     *
     * @param is an input stream with one or more certificates.
     *
     * @return a collection of X.509 certificate objects initialized with
     *         the data from the input stream.
     *
     * @exception CertificateException on parsing errors.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream is)
        throws CertificateException {

        if (is == null) {
            throw new CertificateException
                        (strings[9]);
        }

       try {
           if (!is.markSupported()) {
              byte[] b = readAll(new BufferedInputStream(is));
              is = new ByteArrayInputStream(b);
           }
           return parseCertificates(is);
        } catch (IOException ioe) {
          throw new CertificateException(ioe.getMessage());
        }

    }

    /**
     * Returns an X.509 CRL object initialized with
     * the data read from the input stream.
     *
     * @param is an input stream with the CRL data.
     *
     * @return an X.509 CRL initialized with the data
     *         from the input stream.
     *
     * @exception CRLException on parsing errors.
     */
    @Override
    public CRL engineGenerateCRL(InputStream is)
        throws CRLException {

       if (is == null) {
          throw new CRLException(strings[9]);
       }


       try {
           if (!is.markSupported()) {
               byte[] b = readAll(new BufferedInputStream(is));
               is = new ByteArrayInputStream(b);
           }
           if (isPem(is)) {
               byte[] enc = readPemBlock(is);
               return new X509CRLImpl(enc);
           } else {
               return new X509CRLImpl(is);
           }
        } catch (IOException ioe) {
          throw new CRLException(ioe.getMessage());
        }


    }

    /**
     * Returns a (possibly empty) collection view of X.509 CRL objects
     * read from the specific input stream.
     *
     * <br> Several X.509 CRLs can be concatenated and this method
     * should return a collection that contains all of them.
     *
     * @param is an input stream with one or more CRLs.
     *
     * @return a collection of X.509 CRL objects initialized with
     *         the data from the input stream.
     *
     * @exception CRLException on parsing errors.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream is)
        throws CRLException {

        if (is == null) {
            throw new CRLException
                        (strings[9]);
        }


        try {
            if (!is.markSupported()) {
                byte[] b = readAll(new BufferedInputStream(is));
                is = new ByteArrayInputStream(b);
            }
            return parseCRLs(is);
        } catch (IOException ioe) {
            throw new CRLException(ioe.getMessage());
        }


    }

    /* Parse the data in the input stream as a sequence of X.509
     * certificates. The input stream can be containing a single
     * DER or a BASE-64 encoded certificate.
     */
    private Collection parseCertificates(InputStream is)
        throws CertificateException, IOException {
        Collection coll = new ArrayList();
        boolean first = true;

        while (is.available() != 0) {

            InputStream bin = is;
            /* Peek at the stream to see if it contains PEM data */
            if (isPem(is)) {
                /* Function readPemBlock expects a stream that
                 * contains PEM data, so we pass the whole stream.
                 */
                bin = new ByteArrayInputStream(readPemBlock(is));
            }

            /* Remember the start so the data can be re-read as PKCS#7 */
            if (first)
                bin.mark(bin.available());

            try {
                coll.add(new X509CertImpl(bin, strings[10]));
            }
            catch (CertificateException e) {
                // The stream couldn't be digested as a standalone DER cert
                //   or PEM representation.
                //  Lets see if the InputStream represents a standalone PKCS7/SignedData
                if (first) {
                    Certificate[] certs_from_pkcs = null;
                    byte[] inData;

                    bin.reset();
                    inData = new byte[bin.available()];
                    bin.read(inData);

                    /* Attempt using pkcs7.SignedData and pkcs7.ContentInfo encoding */
                    try {
                        SignedData pkcs7_ctx = new SignedData(inData);
                        certs_from_pkcs = (Certificate[]) pkcs7_ctx.getCertificates();
                    }
                    catch (IOException le) {
                        try {
                            ContentInfo contentInfo;

                            contentInfo = new ContentInfo(inData);
                            Content content = contentInfo.getContent();

                            if (content instanceof SignedData) {
                                certs_from_pkcs = (Certificate[]) ((SignedData)content).getCertificates();
                            }
                        }
                        catch (IOException ne) {
                            throw new CertificateException(strings[8]);
                        }
                    }
                    if (certs_from_pkcs != null) {
                        return Arrays.asList(certs_from_pkcs);
                    }
                    else {
                        return new ArrayList(0);
                    }
                }
                else {
                    // No more rollup possibilities
                    throw e;
                }
            }
            first = false;
        }
        return coll;
    }

    /* Parse the data in the input stream as a sequence of X.509
     * CRL. The input stream can be containing a single DER or a
     * single all-in-one BASE-64 encoded CRL.
     */
    private Collection parseCRLs(InputStream is) throws CRLException,
                 IOException {

        Collection coll = new ArrayList();
        boolean first = true;

        while (is.available() != 0) {

            InputStream bin = is;
            /* Peek at the stream to see if it contains PEM data */
            if (isPem(is)) {
                /* Function readPemBlock expects a stream that
                 * contains PEM data, so we pass the whole stream.
                 */
                bin = new ByteArrayInputStream(readPemBlock(is));
            }

            /* Remember the start so the data can be re-read as PKCS#7 */
            if (first)
                bin.mark(bin.available());

            try {
                coll.add(new X509CRLImpl(bin));
            }
            catch (CRLException e) {
                // The stream couldn't be digested as a standalone DER CRL or
                //  PEM representation.
                //  Lets see if the InputStream represents a standalone PKCS7/SignedData
                if (first) {
                    X509CRL[] crls_from_pkcs = null;
                    byte[] inData;

                    bin.reset();
                    inData = new byte[bin.available()];
                    bin.read(inData);

                    /* Attempt using pkcs7.SignedData and pkcs7.ContentInfo encoding */
                    try {
                        SignedData pkcs7_ctx = new SignedData(inData);
                        crls_from_pkcs = pkcs7_ctx.getCRLs();
                    }
                    catch (IOException le) {
                        try {
                            ContentInfo contentInfo;

                            contentInfo = new ContentInfo(inData);
                            Content content = contentInfo.getContent();

                            if (content instanceof SignedData) {
                                crls_from_pkcs = ((SignedData)content).getCRLs();
                            }
                        }
                        catch (IOException ne) {
                            throw new CRLException(strings[8]);
                        }
                    }
                    if (crls_from_pkcs != null) {
                        return Arrays.asList(crls_from_pkcs);
                    }
                    else {
                        return new ArrayList(0);
                    }
                }
                else {
                    // No more rollup possibilities
                    throw e;
                }
            }
            first = false;
        }
        return coll;
    }

    /*
     * Read the PEM certificate from the stream.
     */
    private byte[] readPemBlock(InputStream is)
        throws IOException {
        long pSize = 0;



        // Peek at initial begin tag
        is.mark(is.available());
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(bis, strings[7]));
        } catch (UnsupportedEncodingException ue) {
            br = new BufferedReader(new InputStreamReader(bis));
        }
        String line;
        if (((line = readPemLine(br)) == null) ||
            (!line.startsWith(strings[6]))) {
            throw new IOException(strings[5]);
        }
        pSize += line.length();

        StringBuffer sb = new StringBuffer();
        while ((line = readPemLine(br)) != null) {
            if (line.startsWith(strings[4])) break;
            sb.append(line);
        }
        if (line == null) {
            // Missing end marker
           throw new IOException(strings[5]);
        }

        pSize += line.length();
        pSize += sb.length();


        /*
         * Reposition original stream and skip past our content
         */
        is.reset();
        is.skip(pSize);

        byte[] data = null;

        data = new BASE64Decoder().decodeBuffer(sb.toString());
        return data;

    }


    /**
     * Utility for converting an input stream to a byte array.
     */
    private byte[] readAll(final InputStream is) throws IOException {

         byte[] chunk = new byte[8192];
         ByteArrayOutputStream os = new ByteArrayOutputStream(2048);

         os.reset();

           int len;
           while ((len = is.read(chunk, 0, chunk.length)) != -1) {
               os.write(chunk, 0, len);
           }

       return os.toByteArray();

    }

    private boolean isPem(InputStream is) throws IOException {
        if (is.available() >= PEM_MARKER_LEN) {
            is.mark(PEM_MARKER_LEN);
            int b0 = is.read();
            int b1 = is.read();
            int b2 = is.read();
            int b3 = is.read();
            int b4 = is.read();
            int b5 = is.read();
            int b6 = is.read();
            int b7 = is.read();
            int b8 = is.read();
            int b9 = is.read();
            is.reset();

            if (b0 != '-' || b1 != '-' || b2 != '-' || b3 != '-' ||
                b4 != '-' || b5 != 'B' || b6 != 'E' || b7 != 'G' ||
                b8 != 'I' || b9 != 'N') {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private static final int PEM_MARKER_LEN = 10;

    private String readPemLine(BufferedReader br)
                   throws IOException {

        int intChar;
        char endCertChars[] = endMarkerChars;
        int matchCount = 0;
        boolean isEndMarker = true;
        boolean isMarker = false;
        StringBuffer line = new StringBuffer(lineBufferSize);

        do {

           intChar = br.read();

           if (isEndMarker && matchCount < endCertChars.length) {
               isEndMarker = ((char)intChar == endCertChars[matchCount++]);
           }

           if (!isMarker)
              isMarker = (isEndMarker && matchCount == endCertChars.length);

           line.append((char)intChar);

           if ((intChar == '\n') || (intChar == '\r') || (intChar == -1)) {
              break;
           }

        } while (true);

        if (!(isMarker || intChar != -1)) {

           return null;
        }

        if (intChar == '\r') {

           br.mark(1);

           // consider CR-LF line termination
           if (br.read() == '\n') {
              line.append((char)intChar);
           } else {
              br.reset();
           }
        }

        return (line.toString());

    }

    /**
     * Generates a <code>CertPath</code> object from a DER or PEM
     * encoded sequence of certificates read from the input stream.
     *
     * @param inStream an input stream containing the data.
     * @return a <code>CertPath</code> initialized with the data contained
     * in the input stream.
     * @throws CertificateException on parsing exceptions.
     */
    @Override
    public CertPath
    engineGenerateCertPath(InputStream inStream)
        throws CertificateException {

        if (inStream == null) {
            throw new CertificateException(strings[12]);
        }

        try {
            byte[] data = readAll(new BufferedInputStream(inStream));
            ByteArrayInputStream bufInStream = new ByteArrayInputStream(data);

            // Check if the cert path is in PEM format
            if (isPem(bufInStream)) {
                data = readPemBlock(bufInStream);
            }

            DerInputStream dis = new DerInputStream(data);
            DerValue[] seq = dis.getSequence(3);

            Object[] params = new Object[2];
            Constructor cons;
            try {
                final Class cl = Class.forName(strings[3]);
                if (cl == null) return null;
                final Class[] cpParams = new Class[] {String.class, List.class};
                PrivilegedAction ginstance =
                        new PrivilegedAction() {
                            public Object run() {
                                try {
                                    return cl.getConstructor(cpParams);
                                } catch (Exception ex) {
                                    return null;
                                }
                            }
                        };
                cons = (Constructor) AccessController.doPrivileged(ginstance);
                if (cons == null) return null;
            } catch (Exception ex) {
                return null;
            }

            final Constructor cons1 = cons;
            final Object[] certPathParams = params;

            if (seq.length == 0) {
                params[0] = pathEncoding;
                params[1] = Collections.EMPTY_LIST;

                PrivilegedAction doinstance =
                        new PrivilegedAction() {
                            public Object run() {
                                try {
                                    return cons1.newInstance(certPathParams);
                                } catch (Exception ex) {
                                    return null;
                                }
                            }
                        };

                return (CertPath) AccessController.doPrivileged(doinstance);
            }

            List v = new ArrayList(seq.length);
            ByteArrayInputStream sbuf;
            for (int i = seq.length - 1; i >= 0; i--) {
                // certs are stored in reverse order
                sbuf = new ByteArrayInputStream(seq[i].toByteArray());
                v.add(engineGenerateCertificate(sbuf));
                sbuf.close();
            }

            params[0] = pathEncoding;
            params[1] = Collections.unmodifiableList(v);

            PrivilegedAction doinstance2 =
                    new PrivilegedAction() {
                        public Object run() {
                            try {
                                return cons1.newInstance(certPathParams);
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    };

            try {
                return (CertPath) AccessController.doPrivileged(doinstance2);
            } catch (Exception ex) {
            }
            return null;
        } catch (IOException ie) {
            throw new CertificateException(strings[11] + ie);
        }
    }

    /**
     * Generates a <code>CertPath</code> object and
     * initializes it with data read from the input stream. The data is assumed to be
     * in the specified encoding.
     *
     * @param inStream an input stream containing the data.
     * @param encoding the encoding used for the data in the input stream.
     * @return a <code>CertPath</code> initialized with the data contained
     * in the input stream.
     * @throws CertificateException on parsing exceptions, or if the
     * specified encoding is not supported.
     */
    @Override
    public CertPath
    engineGenerateCertPath(InputStream inStream, String encoding)
        throws CertificateException {

        CertPath ret = null;
        if (encoding.equals(pkcs7Encoding)) {
            Collection cc = engineGenerateCertificates(inStream);
            LinkedList certList = new LinkedList();

            Iterator i = cc.iterator();
            while (i.hasNext()) {
                certList.add((X509Certificate) i.next());
            }
            ret = engineGenerateCertPath(certList);
        } else {
            if (!encoding.equals(pkiPathEncoding)) {
                throw new CertificateException(strings[1] + encoding + strings[0]);
            }
            ret = engineGenerateCertPath(inStream);
        }
        return ret;
    }

    /**
     * Generates a <code>CertPath</code> object and
     * initializes it with a <code>java.util.List</code> of
     * <code>Certificate</code>s.
     * <p>
     * The certificates supplied must be of a type supported by the
     * <code>CertificateFactory</code>. They will be copied out of the
     * supplied <code>List</code> object.
     * </p>
     *
     * @param certificates a <code>List</code> of <code>Certificate</code>s.
     * @return a <code>CertPath</code> initialized with the supplied list
     * of certificates.
     * @throws CertificateException if an exception occurs.
     */
    @Override
    public CertPath
    engineGenerateCertPath(List certificates)
        throws CertificateException {

        LinkedList c = new LinkedList();
        X509Certificate[] certs = new X509Certificate[certificates.size()];

        try {
            certificates.toArray(certs);
        } catch (ArrayStoreException ase) {
            throw new CertificateException(strings[2]);
        }
        for (int i = 0; i < certs.length; i++) {
            c.add(certs[i]);
        }

        Constructor cons = null;
        try {
            final Class cl = Class.forName(strings[3]);

            if (cl == null) return null;
            final Class[] cpParams = new Class[] {String.class, List.class};
            PrivilegedAction ginstance =
                    new PrivilegedAction() {
                        public Object run() {
                            try {
                                return cl.getConstructor(cpParams);
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    };
            cons = (Constructor) AccessController.doPrivileged(ginstance);
            if (cons == null) return null;
        }
        catch (Exception ex) {
            return null;
        }

        Object[] params2 = {pathEncoding, c};
        final Constructor final_cons = cons;
        final Object[] final_params = params2;
        try {
            PrivilegedAction doinstance2 =
                    new PrivilegedAction() {
                        public Object run() {
                            try {
                                return final_cons.newInstance(final_params);
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    };

            return (CertPath) AccessController.doPrivileged(doinstance2);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an iteration of the <code>CertPath</code> encodings supported
     * by this certificate factory, with the default encoding first.
     * <p>
     * Attempts to modify the returned <code>Iterator</code> via its
     * <code>remove</code> method result in an
     * <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @return an <code>Iterator</code> over the names of the supported
     * <code>CertPath</code> encodings (as <code>String</code>s).
     */
    @Override
    public Iterator engineGetCertPathEncodings() {
        return certPathEncodings.iterator();
    }
}
