package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * A PKCS #7 ContentInfo (RFC 2315, section 7) holding signed data:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *     contentType  ContentType,
 *     content      [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 * Only the signedData type is read, as a {@link SignedData}.
 */
public class ContentInfo {

    private final Content content;

    /**
     * Reads a ContentInfo from its DER encoding.
     *
     * @exception IOException if <code>encoding</code> is not a valid
     *            ContentInfo, or its content is not signed data
     */
    public ContentInfo(byte[] encoding) throws IOException {
        DerValue value = new DerValue(encoding);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("ContentInfo is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        ObjectIdentifier type = in.getOID();
        if (!type.equals(PKCSOID.SIGNEDDATA_OID)) {
            throw new IOException("content type " + type + " is not signedData");
        }
        // The content is OPTIONAL in the schema, but a signedData ContentInfo without it carries
        // nothing to read, so its absence is an error.
        if (in.available() == 0) {
            throw new IOException("ContentInfo has no signed data");
        }
        DerValue tagged = in.getDerValue();
        if (!tagged.isContextSpecific((byte) 0) || !tagged.isConstructed()) {
            throw new IOException("ContentInfo content is not an explicit [0]");
        }
        // The [0] is EXPLICIT, so its contents are a whole SignedData with its own tag and length,
        // and that value is re-encoded and parsed on its own.
        DerInputStream inner = tagged.toDerInputStream();
        content = new SignedData(inner.getDerValue().toByteArray());
        // Checked after the SignedData is parsed, so extra bytes inside the [0] and after it are
        // both rejected.
        if (inner.available() != 0 || in.available() != 0) {
            throw new IOException("ContentInfo holds unexpected values");
        }
    }

    /** Returns the content. */
    public Content getContent() {
        return content;
    }
}
