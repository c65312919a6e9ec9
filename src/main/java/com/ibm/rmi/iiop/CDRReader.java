package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakDataValueListEntry;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.PortableServer.Servant;
import org.omg.stub.java.rmi._Remote_Stub;

/**
 * CDRInputStream is a byte array reader that implements the RI's InputStream.
 * 
 * Since Java arrays can be no larger than 2^31-1, so is the CDRInputStream limited to 2^31-1 bytes.
 */
public abstract class CDRReader extends com.ibm.CORBA.iiop.CDRInputStream implements DataInputStream, ValueInputStream, PartnerVersion {
    private final static String CLASS = CDRReader.class.getName();
    protected org.omg.CORBA.ORB orb;
    protected int tcsChar = -1;
    protected int tcsWChar = -1;
    protected TcsToCharConverter tcsCConverter = null;
    protected TcsToCharConverter tcsWConverter = null;
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public boolean littleEndian;
    private static final String kReadMethod = "read";
    /**
     * Longs at or above this bound are treated as value tags, not chunk lengths; skipToEndOfValue
     * depends on this. While blockLength equals it, no chunk limit applies.
     */
    protected static final int maxBlockLength = Integer.MAX_VALUE - 255;
    /**
     * Absolute buffer index at which the current chunk ends, or maxBlockLength when not inside a
     * chunk.
     */
    protected long blockLength = maxBlockLength;
    /**
     * Sentinel that fast_read_value returns when it has read a value's header but the value
     * handler must read the body. Callers test for it by identity.
     */
    public static final Serializable PENDING_READ = new PendingReadMarker();
    
    // Values read so far, keyed by their stream offset, so that value
    // indirections can be resolved.
    private Map valueCache = new HashMap();

    // keeps track of the classes for rmicompiled stubs that
    // cannot be loaded.  this avoids trying and failing to load the same
    // (missing) stub classes over again on every request
    private static Set missStubCache = Collections.synchronizedSet(new HashSet());

    Store typeStore = new TreeStore();
    /**
     * Repository IDs and codebase strings, keyed by the offset of their length field, for
     * resolving indirections.
     */
    private Store repositoryIdStore = new TreeStore();
    private Store codebaseStore = new TreeStore();

    private boolean collocated = false;  // true if collocated, false otherwise

    // CODEBASE support.  This provides support for arbitrary cached data
    // retrieved from a "code base" server.  It enables a way to setup the
    // receiving stream so that ValueHandler implementations can have easy
    // access to the codebase.  Hence, a stream is up and the code base
    // is sent to the ValueHandler.  This is needed to support rmi-iiop.

    // This is the IOR (if any) sent through the service context.
    private IOR codeBaseServerIOR = null;  

    // WsByteBuffers that will eventually be unmarshaled in to an IOR. Only
    // used when there is no connection. Null otherwise
    private WsByteBuffer[] codeBaseServerIORBytes = null;

    // Code base delegate for the code base IOR.
    private FVDCodeBaseDelegate cbDelegate = null;

    // end_flag is 0 when we're not in chunked encoding, and is negative when
    // we're in chunked encoding.  It gets decremented upon chunked encoding entry 
    // and incremented upon chunked encoding exit.  The effect of this is to force
    // extra chunks to be ignored.
    private int end_flag = 0;
    /**
     * Stream offset of the value tag of the value being read, used as its key in the value cache.
     * Nested reads overwrite it, so callers save and restore it.
     */
    private int valueIndirection = 0;
    /**
     * Offset of the length field of the last repository ID or codebase string read, used as its
     * key in the indirection stores.
     */
    private int stringIndirection = 0;
    private boolean isChunked = false;
    private boolean prevIsChunked = false;
    
    /**
     * Set when start_value reads a null value tag. Every primitive read then fails until end_value
     * clears it.
     */
    private boolean customStreamEnd = false; // We are using custom marshaling
    /**
     * Zero outside custom marshaled data. Otherwise it holds the end_flag depth start_value set
     * for the innermost custom value; outer levels wait on customStreamStack.
     */
    private int customStreamLevel = 0;       // The When we are in customStream,
                                             // What is the end_flag for the  current
                                             // chunk being read
    private Stack customStreamStack = null;
    private int oldSUID = -1;
    
    private ValueHandlerImpl valueHandler = null;
    
    // Used to keep track of this object's usage for the IDL To Java rules
    public static final byte CON_TYPE_UNSPECIFIED = 0;
    public static final byte CON_TYPE_CLIENT = 1;
    public static final byte CON_TYPE_SERVER = 2;
    private byte connectionType = CON_TYPE_UNSPECIFIED;
    
    // default to 1.2 CDR in case of future GIOP version
    protected byte GIOPMajor = 1;
    protected byte GIOPMinor = 2;

    
    protected boolean preGIOP12_CDR = false; // special CDR used for 1.0 and 1.1 GIOP
    protected short partnerMajor = -1;
    protected short partnerMinor = -1;
    protected short partnerExtended = -1;
    
    protected byte streamFormatVersion = 0;
    
    protected boolean fragmentable = false;  // if 1.2 GIOP fragmented messages are legal on this stream then true,
                                             // otherwise false; false for pre 1.2 GIOP
      
    private CodeBase runTimeCodeBase = null;
    
    // The following data members are to avoid reading the repository id and
    // class for each value. This is to avoid a stack allocation and deallocation
    // operation for each value read in the common cases.
    private String repositoryIDString = null;
    private Class  valueClass = null;
        
    private ClassLoader streamClassLoader = null;
    private ClassNotFoundException classNotFound = null;

    
    public abstract int get_offset();
    
    public abstract int getSize();
    
    @Override
    public abstract boolean isAtEnd();
    
    public abstract Interop getInterop();
    
    public abstract void toAlign(Aligner aligner, int n);
    
    public abstract void skip(int n);
    
    public abstract int getBufferStart();
    
    public abstract int getBufferIndex();
    
    public abstract void closeBuffer();
              
    public abstract Connection getConnection();
    
    public abstract byte fast_read_byte();
    
    public abstract void setEndian(boolean useLittleEndian);
    
    protected abstract int getCurrentRemaining();

    protected abstract int checkSize(int requestedMinimum);
    
    @Override
    public int getCharCodeSet() {
        return tcsChar;
    }

    @Override
    public int getWCharCodeSet() {
        return tcsWChar;
    }
    
    @Override
    public void setCodeSets(int tcsC, int tcsW) {
        tcsChar = tcsC;
        tcsWChar = tcsW;
        // The converters are rebuilt from the new code sets on next use.
        tcsCConverter = null;
        tcsWConverter = null;
    }
        
    /**
     * -1 means not yet resolved. The resolved value is cached, and without a connection a fixed
     * default is used.
     */
    public int getTcsC() {
        if (tcsChar != -1) return tcsChar;
        
        Connection connection = getConnection();
        if (connection != null)
            tcsChar = connection.getCharCodeSet();
        else
            tcsChar = 65537;
    
        return tcsChar;
    }
        
    public int getTcsW() {
        if (tcsWChar != -1) return tcsWChar;
    
        Connection connection = getConnection();
        if (connection != null) {
            tcsWChar = connection.getWCharCodeSet();
            // If no wchar code set is known for the connection, use any
            // wchar_default we have been configured to see.
            if (tcsWChar == 0 && ((ORB) orb).getWCharDefault() != 0)
            	tcsWChar = ((ORB) orb).getWCharDefault();
        }
        else {
        	tcsWChar = 65792;
        }
        // No code set service context was received and the partner is a
        // version that cannot handle the code set service context, so
        // conclude that 0 is not just a default value, it actually reflects 
        // the other ORB's perception that we can only handle bmp.
	    if (tcsWChar == 0 && PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor()))
        	tcsWChar = 65792;
        
        return tcsWChar;
    }
    
    public TcsToCharConverter getTcsCConverter () {
        if (tcsCConverter == null) {
            int tcsC = getTcsC();
            // A char code set of 0 falls back to the same default used without a connection.
            if (tcsC == 0)
                tcsC =  65537;
            tcsCConverter = TcsToCharConverter.getConverter(tcsC);    
            // read_char and string reads convert one byte at a time, so the char code set must be
            // byte-oriented.
            if (!tcsCConverter.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set " + tcsC +
                                   " specified",
                                   1229125043, 
                                   CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsCConverter;
    }
    
    public TcsToCharConverter getTcsWConverter () {
        if (tcsWConverter == null) {
            int tcsW = getTcsW();
            // 0 here means no wchar code set is known, even after the fallbacks in getTcsW.
            if (tcsW == 0)
	            throw new BAD_PARAM("wchar transmission code not set in service context - Tcs wchar",
				            	1330446359,
			                    CompletionStatus.COMPLETED_NO);
            tcsWConverter = TcsToCharConverter.getConverter(tcsW);    
            // wchar reads build 2-octet units, so a byte-oriented set is rejected.
            if (tcsWConverter.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set " + tcsW +
                                   " specified",
                                   1229125045, 
                                   CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsWConverter;
    }
    
    public org.omg.CORBA.ORB getORB() {
        return orb;
    }
    
	public ORB getOrb() {
		return (ORB) orb;
	}

    
    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }
    
    // DataInputStream implementation ............................................................

    
    @Override
    public final boolean read_boolean() {
        // Any non-zero octet reads as true.
        return (read_octet() != 0);
    }
    

    @Override
    public final String read_string() {
        return readStringOrIndirection(false);
    }

    protected final String readStringOrIndirection(boolean isRepID) {

        byte buf[] = readBytesForString(isRepID);
        if (buf == null) return null;    // String index
        if (buf.length == 0) return "";    // empty String

        TcsToCharConverter converter = getTcsCConverter();
        
        return new String(converter.convertFromByte(buf));
    }

    
    /**
     * Reads a Principal from the stream.
     */
    @Override
    public Principal read_Principal() {
        // The name is a length-prefixed octet sequence.
        int len = read_long();
        byte[] ba = readOctetSequence(len);
        Principal principal = new PrincipalImpl();
        principal.name(ba);
        return principal;
    }

    
    /**
     * Peek the userExceptionId of a user exception. Note: Similar to peek() but the userExceptionId must
     * be peeked instead of read.
     * 
     * @return java.lang.String userExceptionId
     */
    @Override
    public String peekUserExceptionId() {
        // mark and reset leave the stream position where it was.
        int pos = mark();
        String id = read_string();
        reset(pos);
        return id;
    }

    @Override
    public final void consumeEndian() {
        littleEndian = read_boolean();
        setEndian(littleEndian);
    }

    @Override
    public void setGIOPVersions(byte giopMajor, byte giopMinor,
    				short partnerMajorVersionID, short partnerMinorVersionID, short partnerExtendedVersionID) {
		partnerMajor = partnerMajorVersionID;
		partnerMinor = partnerMinorVersionID;
		partnerExtended = partnerExtendedVersionID;

		setGIOPVersion(giopMajor, giopMinor, false);   
    }

    public void setGIOPVersion(byte major, byte minor) {
        setGIOPVersion(major, minor, false);
    }
    
    /**
     * Sets the GIOP version. Fragmented messages are only allowed from GIOP 1.2 on.
     */
	public void setGIOPVersion(byte major, byte minor, boolean htbit) {
		GIOPMajor = major;
		GIOPMinor = minor;

		// GIOP 1.0 and 1.1 use the older CDR rules and never allow fragments. From 1.2 on,
		// fragmenting follows htbit.
		if (major == 1 && minor <= 1) {
			preGIOP12_CDR = true;
			fragmentable = false;
		} else {
			preGIOP12_CDR = false;
			fragmentable = htbit;
		}
    }

    public void setConnectionType(byte type) {
        connectionType = type;
    }

    /** 
     * During de-serialization if a WCHAR decoding error is encountered
     * then this error type returned will be MARSHAL.
     * @param reason the message of the exception
     */
    protected void raiseWCharMarshal(String reason) {
        switch (connectionType) {
            case CON_TYPE_SERVER:
                throw new MARSHAL(reason,
                                  1330446341,
                                  CompletionStatus.COMPLETED_NO);
                
            case CON_TYPE_CLIENT:
                throw new MARSHAL(reason,
                                  1330446342,
                                  CompletionStatus.COMPLETED_NO);
                
            case CON_TYPE_UNSPECIFIED:
                throw new MARSHAL(reason,
                                  1229125870,
                                  CompletionStatus.COMPLETED_NO);
                
            // An unknown connectionType is only logged. The method then returns normally and the
            // caller carries on.
            default:
                Trc.ffdc(
                		"Invalid connectionType encountered: " + Integer.toString(connectionType),
                		CLASS,
                		"raiseWCharMarshal:616");
        }
    }
    
    @Override
    public byte getGIOPMajor() {
    	return GIOPMajor;
    }
    
    @Override
    public byte getGIOPMinor() {
    	return GIOPMinor;
    }
    
    /**
     * Specified in PartnerVersion.
     */
    @Override
    public short getPartnerMajor() {
    	// -1 means not yet known. Without a connection the partner version is taken as 0 and
    	// cached.
    	if (partnerMajor == -1) {
    		Connection connection = getConnection();
			if (connection != null)
				partnerMajor = connection.getPartnerMajor();
			else
				partnerMajor = 0;
    	}
    	
    	return partnerMajor;
    }
    
    /**
     * Specified in PartnerVersion.
     */
    @Override
    public short getPartnerMinor() {
    	if (partnerMinor == -1) {
    		Connection connection = getConnection();
			if (connection != null)
				partnerMinor = connection.getPartnerMinor();
			else
				partnerMinor = 0;
    	}
    	
    	return partnerMinor;
    }
    
    /**
     * Specified in PartnerVersion.
     */
    @Override
    public short getPartnerExtended() {
    	if (partnerExtended == -1) {
    		Connection connection = getConnection();
			if (connection != null)
				partnerExtended = connection.getPartnerExtended();
			else
				partnerExtended = 0;
    	}
    	
    	return partnerExtended;
    }
    
    /**
     * Gets or, if necessary, creates the stream format version.
     * @return The stream format version.
     */
    public byte getStreamFormatVersion() {
    	// 0 means unknown. Without a connection it stays 0 and is asked for again on the next
    	// call.
    	if (streamFormatVersion == 0) {
    		Connection connection = getConnection();
			if (connection != null)
				streamFormatVersion = connection.getStreamFormatVersion();
    	}
    	
    	return streamFormatVersion;
    }
    
    
    /**
     * Set code base (could be null). During initialization or whenever.
     */
    @Override
    public void setCodeBaseRef(IOR ref) { 
        codeBaseServerIOR = ref; 
    }

    /**
     * Set code base bytes, which need to be unmarshaled into a usable IOR.
     * 
     * @param codeBaseIORBytes
     */
    @Override
    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseIORBytes) {
        Connection connection = getConnection();
        // With a connection the bytes are handed to it. Otherwise they are kept here until
        // getCodeBaseRef needs them.
        if (connection != null) {
            connection.setCodeBaseRefBytes(codeBaseIORBytes, false);
        } else {
            codeBaseServerIORBytes = codeBaseIORBytes;
        }
    }

    /**
     * Retrieve the codebase reference, unmarshaling it from the stored bytes if needed.
     * 
     * @return the code base IOR.
     */
    private IOR getCodeBaseRef() {
        // The bytes are unmarshaled once, and the result becomes codeBaseServerIOR. Their first
        // octet is the endian flag, so it is consumed first.
        if (codeBaseServerIOR == null && codeBaseServerIORBytes != null) {
            byte[] bytes = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
            CDRInputStream input = new CDRInputStream(orb, bytes, bytes.length);
            input.consumeEndian();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB) orb);
            ior.read(input);
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, ior.stringify(), CLASS, "getCodeBaseRef:738");
            }
            setCodeBaseRef(ior);
        }
        return codeBaseServerIOR;
    }
    
    
    public void setClassLoader(ClassLoader loader) {
        streamClassLoader = loader;
    }
    
    public ClassLoader getClassLoader() {
        return streamClassLoader;
    }
    
    private com.ibm.rmi.IOR getIOR() {
        return new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb);
    }

    public void addTypeAtPosition(TypeCodeImpl tcOb, int index) {
        typeStore.add(index, tcOb);
    }

    public TypeCodeImpl getTypeAtPosition(int index)  {
        try {
            return (TypeCodeImpl)typeStore.get(index);
        } catch (Store.NoSuchElementException e) {
            // A missing type position is logged, and null is returned.
            Trc.ffdc(e, CLASS, "getTypeAtPosition:785");
            return null;
        }
    }

    // get TypeStore needed for typecode decoding.
	Store getTypeStore() {
        return typeStore;
    }


    public void getNextBuffer()  {
    	throw new MARSHAL("InputStream fragmentation error", 1229125819, CompletionStatus.COMPLETED_NO);
    }    
    
    /**
     * Aligns the stream and checks how much data is available, moving to the
     * next chunk if the current one has been read completely.
     *
     * @param targetAlignment..alignment to be dealt with
     * @param count..alignment and size of primitive to be dealt with
     *
     * @return the number of elements available
     */
    public int alignAndCheck(int targetAlignment , int count) {
        return alignAndCheck(null, targetAlignment, count);
    }
    
    public int alignAndCheck(Aligner aligner, int targetAlignment , int count) {
        
        // targetAlignment also serves as the element size passed to availableData, so a 4-byte
        // read passes 4 for both.
        int current = targetAlignment;
        // Taken before the chunk-boundary check below can reset blockLength. It records whether a
        // chunk limit was in force when this call began.
        boolean isSpecialBlockLimit = blockLength < maxBlockLength;
        if (customStreamEnd)
            throw new MARSHAL("No more custom marshaled data",
                              1330446344,
                              CompletionStatus.COMPLETED_MAYBE);

        // At the exact end of the current chunk, the next long is either a new chunk length or a
        // tag. start_block tells the two apart.
        if (blockLength == getBufferIndex()) {
            blockLength = maxBlockLength;
            start_block();
        }
        
        if (targetAlignment > 1) {
            toAlign(aligner, targetAlignment);
        }
        
        // If 0 is passed in for count, we want to do the toAlign but not
        // any checking of how much data is still available in the buffer.
        // This is necessary because the length of an enum is a ULONG but
        // enums only take up one byte.  But we want to 4 byte align before
        // reading the one byte.
        if (count == 0) {
            return 0;
        }
   
        // If we are reading custom marshaled data
        if (customStreamLevel != 0) {
            // If we know how big this chunk is
            if (blockLength < maxBlockLength) {
                // Inside a chunk of known length, one more element past the chunk end means the
                // custom marshaled data is used up.
                if ((getBufferIndex() + current) > blockLength){
                    throw new MARSHAL("Not enough custom marshaled data in chunk",
                                      1330446344,
                                      CompletionStatus.COMPLETED_MAYBE);
                }
            }
            else if (isSpecialBlockLimit &&
                     customStreamLevel <= end_flag) {
                // No chunk limit remains, yet one was in force on entry. end_flag has also risen
                // to or above the level start_value recorded, so the custom value has been closed.
                throw new MARSHAL("Not enough custom marshaled data in enclosure: "
                                  + customStreamLevel + " & " + end_flag,
                                  1330446344,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        }
        
        return availableData(targetAlignment, count, current);
    } //alignAndCheck

    /**
     * Returns the number of elements that can be synchronously read into
     * <code>count</code> without underflowing the stream, up until a chunked
     * chunk is reached or no more messages in the chain are available.
     * 
     * @param targetAlignment is the alignment requirement used by grow.
     * @param count is the number of elements of size <code>elementSize</code> that should
     * be available.
     * @param elementSize is the size of the elements to be read.
     * 
     * @return The number of elements available <= count.
     */
    public int availableData(int targetAlignment, int count, int elementSize) {
        int availableCount = count;
        int current = getBufferIndex();

        if ((current + elementSize) > getSize())  
        {  
            try {
                if (fragmentable) {
                    getNextBuffer();  
                    // blockLength is an absolute index, so it shifts by as much as the index moved
                    // when the next fragment came in. Example: chunk end 120, old index 110, new
                    // index 12 gives 22.
                    if (blockLength != maxBlockLength)
                        blockLength = blockLength - current + getBufferIndex();
                }
                else {
                    grow(targetAlignment, count);   
                }
            } 
            catch(MARSHAL e) {
                throw new MARSHAL("No available data: " + e.getMessage(),
                                  1330446344,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            
        }
    
        current = getBufferIndex();
        
        if ((current + count) > getSize()) {
            availableCount = getSize() - current;
        }

        // Counts whole elements only and drops a trailing partial one. Example: 10 bytes asked for
        // as 2-byte units with 7 bytes left gives (7 - 1) / 2 = 3 units.
        return (availableCount - (availableCount % elementSize)) /elementSize;
    }
    

    // readers for primitives ...............................................................
    
    protected void grow(int unused, int amountToGet) 
    {
        // The base reader has no further data to fetch, so a read past the end fails.
        throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Reads an <code>IDL long double</code> from the stream.
     * 
     * @return A primitive Java double holding the value of the read <code>IDL long double</code>.
     */
    @Override
    public final double read_longdouble() {
        throw new NO_IMPLEMENT("long double not implemented (2) - no such type in java", 1229124491, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Reads an <code>IDL char</code> from the stream.
     * 
     * @return The char that was read.
     */
    @Override
    public final char read_char() {
        alignAndCheck(1, 1);
        // One octet per char, since the char converter must be byte-oriented.
        byte[] b = new byte[1];
        b[0] = fast_read_byte();
        TcsToCharConverter converter = getTcsCConverter();
        char[] ca = converter.convertFromByte(b);
        return ca[0];
    }

    @Override
    public final short read_ushort() {
        // Unsigned types are returned with the same bits in the signed Java type.
        return read_short();
    }

    @Override
    public final int read_ulong() {
        return read_long();
    }

    @Override
    public final long read_ulonglong() {
        return read_longlong();
    }

    // wchars are supported, although these are not in the RI.
    // raise errors if the transmission code has not been
    // established (from a service context) or if the length
    // of a wchar is greater than (max bytes per char) octets.

    @Override
    public final char read_wchar() {        
    	if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)) {
            //wchar is not allowed as yet in GIOP 1.0
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }
        TcsToCharConverter converter = getTcsWConverter();
        boolean convertWideArrayFrom16BitToChar = converter.needToSwap(littleEndian);
        byte length;
        if (preGIOP12_CDR) {
            // pre 1.2 GIOP has no length octet; a 2 octet wchar is read
            length = 2;
            alignAndCheck(Aligner.TWO,2,2);
        } else {
            length = read_octet();
        }
        // The length is a signed byte and is bounded by the converter's maximum before the array
        // is allocated.
        if (length > converter.getMaxBytesPerChar()) {                                
            throw new MARSHAL("wchar length " + length + " exceeds expected max " + converter.getMaxBytesPerChar() 
                + " octets per char", 1229125824, CompletionStatus.COMPLETED_NO);
        }
        // Each unit is two octets. A length of 2 gives one char and 4 gives two, such as a
        // surrogate pair, but only the first converted char is returned.
        char[] wa = new char[length/2];
        for (int i = 0; i < wa.length; i++) {
            int octet1 = read_octet() & 0xFF;
            int octet2 = read_octet() & 0xFF;
            // needToSwap means the first octet is the low byte.
            if (convertWideArrayFrom16BitToChar) {
                wa[i] = (char) ((octet2 << 8) | octet1);
            } else {
                wa[i] = (char) ((octet1 << 8) | octet2);
            }
        }

        char[] wac = converter.convertFromChar(wa, littleEndian);
        return wac[0];
    }

    
    @Override
    public final String read_wstring() {
        
        char[] wa;
        int length;
        int ware;
        int maxChars;
        int indexIntoArray;
             
        if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)) {
            //wchar is not allowed as yet in GIOP 1.0
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }
        if (preGIOP12_CDR) {
        	// 1.1 CDR/GIOP계열 마샬링 루틴
            length = read_long();                               
            // Before GIOP 1.2 the length counts 2-byte chars including the terminating null.
            // Example: 4 means three chars plus a null, which read_short consumes at the end.
            if (length == 0)
                return "";
            else
                // Subtract the '\000' which is encoded into the wire.
                length--;                                        
            ware = length * 2; // 16bit byte
            maxChars = length;
            wa = new char[length];
        } else {
			//1.2 CDR/GIOP 계열 마샬링 루틴
            length = read_long();
            // From GIOP 1.2 on the length counts octets and has no terminator. Example: 6 means
            // three chars.
            if (length == 0) return "";
            ware = length / 2;
            maxChars = ware;
            wa = new char[ware];
        }
        TcsToCharConverter converter = getTcsWConverter();
        boolean convertWideArrayFrom16BitToChar = converter.needToSwap(littleEndian);  
        int n = 0;
        indexIntoArray = 0;
        while(indexIntoArray < maxChars) {
            // n is the number of whole 2-byte units available now, capped at those still needed,
            // so the loop can run once per buffer.
            n = alignAndCheck(Aligner.TWO,2,((maxChars-indexIntoArray)*2)); // 16bit 단위 중 얼마나 내용이 남았는가
            // never split surrogate pairs
            if (getCurrentRemaining() != 1) {
               if (convertWideArrayFrom16BitToChar) {
                   for (int i = 0; i < n; i++) {
					   int lowerByte = fast_read_byte() & 0xff;  
					   int upperByte = fast_read_byte() & 0xff;
					   wa[indexIntoArray++] = (char)((upperByte << 8)+(lowerByte << 0));
                   }
	            } else {
	            	for (int i = 0; i < n; i++) {
	            		int upperByte = fast_read_byte() & 0xff;  
	            		int lowerByte = fast_read_byte() & 0xff;
	            		wa[indexIntoArray++] = (char)((upperByte << 8)+(lowerByte << 0));
	            	}
               
                }
            }
            else {
                // A surrogate pair hit the end of a buffer - we have special code to help         
                if (convertWideArrayFrom16BitToChar) {
                    // Exactly one byte is left in this buffer, so the unit straddles a boundary.
                    // checkSize(1) brings in the next buffer between its two bytes.
                    int c1 = fast_read_byte() & 0xff;
                    checkSize(1);
                    int c2 = fast_read_byte() & 0xff;
                    wa[indexIntoArray++] = (char) ((c2 << 8) + (c1 << 0));
                    n--;
                }
                else {
                    int c1 = fast_read_byte() & 0xff;
                    checkSize(1);
                    int c2 = fast_read_byte() & 0xff;
                    wa[indexIntoArray++] = (char)((c1 << 8) + (c2 << 0));    
                    n--;
                }
                // Stops once the last char has come from the straddling unit.
                if (indexIntoArray >= maxChars)
                    break;
            }
        }
        if (preGIOP12_CDR) {
            // special treatment needed to read the odd terminating NULL character
            read_short(); // just aligns and gets the null.      
        }              
        
        // Convert the String to appropriate length also.
        return new String(converter.convertFromChar(wa, littleEndian));
        
    } // read_wstring

    @Override
    public final void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_boolean();        
    }

    @Override
    public final void read_char_array(char[] value, int offset, int length) {
		// We only do the alignment and check once per read_char
        for (int i = 0; i < length; i++)
            value[i + offset] = read_char(); 
    }

    @Override
    public final void read_wchar_array(char[] value, int offset, int length) {
		// We only do the alignment and check once per read_wchar
        for (int i = 0; i < length; i++)
            value[i + offset] = read_wchar(); 
    }    

    @Override
    public final void read_short_array(short[] value, int offset, int length) {
		// We only do the alignment and check once per read_short
        for (int i = 0; i < length; i++)
            value[i + offset] = read_short();  
    }
    
    @Override
    public final void read_ushort_array(short[] value, int offset, int length) {
        read_short_array(value, offset, length);  // does not currently check for out of range values.
    }

    @Override
    public final void read_long_array(int[] value, int offset, int length) {
		// We only do the alignment and check once per read_long
        for (int i = 0; i < length; i++)
            value[i + offset] = read_long();
    }

    @Override
    public final void read_ulong_array(int[] value, int offset, int length) {
        read_long_array(value, offset, length);  // does not currently check for out of range values.
    }

    @Override
    public final void read_longlong_array(long[] value, int offset, int length) {
		// We only do the alignment and check once per read_longlong
        for (int i = 0; i < length; i++)
            value[i + offset] = read_longlong();
    }

    @Override
    public final void read_ulonglong_array(long[] value, int offset, int length) {
        read_longlong_array(value, offset, length);  // does not currently check for out of range values.
    }

    @Override
    public final void read_float_array(float[] value, int offset, int length) {
		// We only do the alignment and check once per read_float
        for (int i = 0; i < length; i++)
            value[i + offset] = read_float();
        
    }

    @Override
    public final void read_double_array(double[] value, int offset, int length) {
		// We only do the alignment and check once per read_double
        for (int i = 0; i < length; i++)
            value[i + offset] = read_double();
    }
     
    @Override
    public final void read_any_array(Any[] value, int offset, int length) {
		// Since an Any might be any other type, I don't see much benefit
		// in calling alignAndCheck here.
        for (int i = 0; i < length; i++)
            value[i + offset] = read_any();
    }

    // value methods -----------------------------------------------------------------------------

    private Class loadProxyClass(String repId) throws ClassNotFoundException, IOException {
        
        boolean createdFVDCodeBase = false;

        // getFVDCodeBase can fall back to the runtime codebase in valueHandler, so a handler is
        // borrowed for that call and returned at once.
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
            createdFVDCodeBase = true;
        }

        CodeBase sc = getFVDCodeBase();

        if (createdFVDCodeBase) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }
        
        // Without a sending context the class cannot be described. The IOException is caught and
        // logged by fast_read_value, which goes on with no class.
        if (sc == null) {
            if (Trc.isLoggable(1024L))
                Trc.warn("No sending context", CLASS, "loadProxyClass:2807");
            throw new IOException("No sending context");
        }

        FullValueDescription fvd = sc.meta(repId);

        // create an interface array and load the classes in
        Class[] clazzList = null;
        if( fvd.supported_interfaces != null) {
            clazzList = new Class[fvd.supported_interfaces.length];

            //Load the interfaces through the classLoader
            for(int i = 0; i < fvd.supported_interfaces.length; i++) {
                RepositoryId repIdFromArray = RepositoryId.get(fvd.supported_interfaces[i]);

                if (streamClassLoader != null)
                    clazzList[i] = repIdFromArray.getClassFromType(null,streamClassLoader);
                else
                    clazzList[i] = repIdFromArray.getClassFromType();
            } //for all the interfaces

        } else {
            if (Trc.isLoggable(1024L))
                Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass:2839");
            // With no interfaces no proxy can be built. null is returned, and the caller treats it
            // as no class.
            return null;
        }

        Class returnClass = null;

        // The stream's loader takes precedence over the thread context loader, matching how the
        // interfaces were loaded.
        if (streamClassLoader != null)
            returnClass = Proxy.getProxyClass(streamClassLoader, clazzList);
        else 
            returnClass = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), clazzList);

        return returnClass;
    }


    // repository id read .............................................................. 

    // Reads a list of repository IDs (or an indirection to one) and returns
    // the first of them.
    protected String read_repositoryIds() {
        String repId;
        int length = read_long();
        if (length == -1) {  // check for indirection
            // get_offset runs before read_long, so the relative offset counts from the start of
            // the offset field itself. Example: a field at 200 holding -40 resolves to 160.
            int indirectionIndex = get_offset() + read_long();
            // no need to repeat the indirection to recursive repositoryIds
            try {
                repId = (String) repositoryIdStore.get(indirectionIndex);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("Unable to locate array of repository IDs from indirection " + indirectionIndex, 
                    1229125794, CompletionStatus.COMPLETED_NO);
            }
        } else {
            // Backs up over the length just read, because indirections to a repository ID list
            // point at its length field.
            int startIndex = get_offset() - 4;
            repId = read_repositoryId();
            repositoryIdStore.add(startIndex, repId);
            // skip the rest of these
            for (int i = 1; i < length; i++) {
                // Only the first ID is stored for the list. The others are still read, so the
                // stream advances and read_repositoryId registers each one under its own offset.
                read_repositoryId();
            }
        }            
        return repId;
    }

    // Reads a repository ID, resolving an indirection if one was sent.
    protected final String read_repositoryId() {
        String repositoryID = readRepIdOrIndirection();
        // null means the length read was -1. The following long is an offset relative to its own
        // position.
        if (repositoryID == null) {
            // repID indirection
            int indirectionIndex = get_offset() + read_long();
            try {
                repositoryID = (String) repositoryIdStore.get(indirectionIndex);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("RepID indirection @ " + (getBufferIndex() - getBufferStart()),
                                       1229125795,
                                       CompletionStatus.COMPLETED_MAYBE);                
            }
            return repositoryID;
        }
        // Keyed by the offset readBytesForString recorded, so later indirections to this string
        // resolve.
        repositoryIdStore.add(stringIndirection, repositoryID);
        return repositoryID;
    }

    /**
     * Works like read_repositoryId, but for codebase strings, which have their own store.
     */
    protected final String read_codebase_URL() {
        String codebase = readStringOrIndirection(true);
        if (codebase == null) {
            // codebase_URL indirection
            int indirectionIndex = get_offset() + read_long();
            try {
                codebase = (String) codebaseStore.get(indirectionIndex);
                return codebase;
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("Codebase indirection @ " + (getBufferIndex() - getBufferStart()),
                                       1229125796,
                                       CompletionStatus.COMPLETED_MAYBE);
            }
        }
        codebaseStore.add(stringIndirection, codebase);
        return codebase;
    }
    
    
    // objref read ................................................................. 
    @Override
    public org.omg.CORBA.Object read_Object()  {
        return read_Object(null);
    }

    @Override
    public org.omg.CORBA.Object read_Object(Class stubClass)  {
        com.ibm.rmi.IOR ior = getIOR();
        ior.read(this);
        
        // A stub class that is not an ObjectImpl is taken as an interface. For a DynamicStub, the
        // first interface it implements names the remote type.
        if (stubClass != null && !(ObjectImpl.class.isAssignableFrom(stubClass))) {       
            if (DynamicStub.class.isAssignableFrom(stubClass)) {
                stubClass = stubClass.getInterfaces()[0];
            }
            // The class is an interface rather than a stub class: look up the
            // stub through the cache and narrow the result to the interface.
            return (org.omg.CORBA.Object) PortableRemoteObject.narrow(InterfaceClassToStubClassInfoCache.createNewObjRef(stubClass,ior, ior.getCodebase(), ior.getTypeId(), this), stubClass);
        }

        // Now ready to create the stub and set the delegate.  ObjectKey lookup
        // performed in newObjRef.
        return newObjRef(ior, stubClass, null);
    }
    
    protected void check_start_block(int end_chunk_length) {
        if (blockLength == end_chunk_length) {
            blockLength = maxBlockLength;
            start_block();
        }
    }
    
    /** 
     * Reads the length of the next chunk when in chunked encoding.
     */
    private void start_block() {
        // Outside chunked encoding there are no chunk lengths to read.
        if (!isChunked)
            return;
        
        // Set to the maximum so that start_block can correctly check.
        blockLength = maxBlockLength;
        
        // A value from 1 to maxBlockLength - 1 is a chunk length. Anything else is a value tag or
        // end tag that belongs to the caller.
        blockLength = read_long();
        if (blockLength > 0 && blockLength < maxBlockLength) {
            if (Trc.isLoggable(512L))
                Trc.info(512L, 
                         "start block index_hex " + 
                         Integer.toHexString(get_offset()) + " blocklength_hex " + 
                         Long.toHexString(blockLength),
                         CLASS, "start_block:1186");
            // Stored as the absolute buffer index where the chunk ends. Example: a length of 24
            // read when the index is then 104 gives 128.
            blockLength += getBufferIndex();
        }                            
        else {
            blockLength = maxBlockLength;
            // Puts back the four bytes just read, so the tag is read again by the value or end tag
            // logic.
            skip(-4);
        }        
    }
    
    /** 
     * Checks that the current chunk has been read completely.
     */
    private void end_block() {
        // Check to make sure we are at the end of the current chunk we are reading
        if (blockLength != maxBlockLength) {
            // The index must sit exactly on the chunk end. A value that read too much or too
            // little is a MARSHAL.
            if (blockLength != getBufferIndex()) {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(),
                                  1229125854,
                                  CompletionStatus.COMPLETED_NO);
            }
            blockLength = maxBlockLength;
        }
    }
    
    private void skipToEndOfValue() {
        // Move to the end of the current block
        if (blockLength != maxBlockLength) {
            skipToEndOfChunk();
        }

        // Iterate until end of the valuetag is found
        for (;;) {
            int tag;
            int pos = mark();
            tag = read_long();
            // A negative tag between end_flag and -1 is an end tag for this value or an enclosing
            // one. It is put back so that readEndTag can read it and match it against end_flag.
            if (tag < 0 && tag >= end_flag) {
                // end tag of this or an enclosing value
                reset(pos);
                return;
            }
            // A tag more negative than end_flag ends a value nested deeper than this one. That
            // value is already behind us, so scanning goes on.
            if (tag < end_flag) {
                // end tag of a nested value
                continue;
            }
            if (tag >= maxBlockLength) {
                // value tag of a nested value
                if (RepositoryId.isCodeBasePresent(tag)) {
                    read_codebase_URL();
                }
                // The header of a nested value is read just as fast_read_value reads it. This way
                // its codebase and repository IDs still land in the indirection stores that later
                // references depend on.
                switch (RepositoryId.getTypeInfo(tag) ) {
                    case 0: // no type information
                        break;
                    case 2: // single repository ID
                        read_repositoryId();
                        break;
                    case 6: // list of repository IDs
                        read_repositoryIds();
                        break;
                    default:
                        throw new MARSHAL("Undefined type information value in value_tag 0x" +
                                               Integer.toHexString(tag));                    
                }
                
                // unmarshal the size and get upto the chunk
                start_block();
                skipToEndOfChunk();
                continue;
            }
            // chunk length
            reset(pos);
            // Otherwise the long was a chunk length. It is read again as one, and the whole chunk
            // is skipped.
            start_block();
            skipToEndOfChunk();
        }
        
    }
    
    /** 
     * Used to skip rest of the current custom marshaled data chunk
     */
    private void skipToEndOfChunk() {
        // Bytes left up to the chunk end. Nothing is skipped once the index has reached or passed
        // it.
        int rem = (int)(blockLength - getBufferIndex());
        if (rem <= 0) {
            return;
        }
        
        if ( rem < (getSize() - getBufferIndex()) ) {
            skip(rem);
        } else {
            // need to loop as skipping a chunk that spans buffers needs to grow
            int done = 0;
            while (done < rem) {
                int rem_to_handle = rem - done;
                int amt_avail;
                if ((getSize()-getBufferIndex()) > rem_to_handle) {
                    amt_avail = rem_to_handle;
                } else {
                    // Alignment 1 with element size 1 makes alignAndCheck return a byte count,
                    // fetching the next buffer when needed.
                    amt_avail = alignAndCheck(1, rem_to_handle);
                }
                skip(amt_avail);
                done +=amt_avail; 
            }
        }
    }

    // object ref read ........................................................
    // creates a stub from an IOR and a delegate
    // higher level code has already read the info from the stream.
    public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR myIor, Class stubClass, Class idlClass) {

        // A nil reference reads as Java null.
        if (myIor.is_nil())
            return null;
        
        Profile prof  = myIor.getProfile();
        ObjectKey ob = prof.getObjectKeyObject();

        if (orb instanceof ORB) {
            // Look for a local object for this object key.
          	org.omg.CORBA.Object local = ((ORB) orb).lookupLocalObject(stubClass, idlClass, myIor, ob); 
            if (local != null)
               return loadLocalStub(local, stubClass, idlClass, myIor); 
        }
        
        com.ibm.rmi.ORB rmiOrb = (com.ibm.rmi.ORB) orb;
        SubcontractRegistry manager = rmiOrb.getSubcontractRegistry();
        // The client subcontract chosen for this IOR becomes the stub's delegate.
        Delegate del = manager.getClientSubcontract(myIor);

        return loadStub(myIor, stubClass, del, idlClass);

    } // newObjRef

    protected org.omg.CORBA.Object loadLocalStub(org.omg.CORBA.Object local, Class stubClass, Class idlClass, IOR myIor) {
    	// A local object that is not a servant, and is neither the requested class nor compatible
    	// with the IDL class, is unwrapped to the servant behind its delegate so a suitable stub
    	// can be built below.
    	if (!(local instanceof InvokeHandler) && !(local instanceof DynamicImplementation) && !(local instanceof Servant)) { // not a servant
			if (local.getClass() != stubClass && 
				!ClassInfo.isCompatible(local.getClass(), idlClass, streamClassLoader)) { // not compatible with stubClass
				// use the servant behind the stub's delegate
				local = (org.omg.CORBA.Object) ((com.ibm.CORBA.iiop.Delegate)((ObjectImpl)local)._get_delegate()).getCorbaServant();
			} else {// otherwise return the compatible stub
				if (Trc.isLoggable(512L))
					Trc.info(512L, "returning compatible stub:" + local.getClass().getName() + ", CL:" + local.getClass().getClassLoader(), CLASS, "loadLocalStub:1357");
				return local;
			}
    	}
		// Note that the stub returned by Utility.loadStub may in fact be a
		// Servant.

		org.omg.CORBA.Object stub = Utility.loadStub(local, stubClass, idlClass, myIor.getCodebase(), false);
		if (stub != null) {
			if(Trc.isLoggable(512L))
				Trc.complete(512L, "returning stub:" + stub.getClass().getName() + ", CL:" + stub.getClass().getClassLoader(), CLASS, "loadLocalStub:1381");
			return stub;
		}
		// No stub could be loaded; a Tie cannot be returned in its place.

		if (local instanceof Tie) {
			if (Trc.isLoggable(512L))
				Trc.complete(512L, "failed to load stub, throwing MARSHAL", CLASS, "loadLocalStub:1387");
			// A Tie cannot stand in for a stub, so there is no fallback.
			throw new MARSHAL("Read Object Exception (2)",
							  1229125828,
							  CompletionStatus.COMPLETED_NO);
		}
		if (Trc.isLoggable(512L)) {
			Trc.complete(512L, "failed to load stub, returning IDL servant:" + local.getClass(), CLASS, "loadLocalStub:1401");
		}
		// When no stub loads, an IDL servant is returned as it is.
		return local;			
    }
    
    protected ObjectImpl loadStub(com.ibm.rmi.IOR myIor, Class stubClass, Delegate del, Class idlClass) {
        ObjectImpl rep;
        if (stubClass != null) {
            try {
                // use stubClass
                // 1. try to use stubClass to instantiate a stub 
                rep = newStub(stubClass, del);
                return rep;
            } catch (Throwable e) {
                // ThreadDeath is rethrown instead of being turned into a MARSHAL.
                if (e instanceof ThreadDeath) {
                    throw (ThreadDeath) e;
                }
                // A class not found is only a warning, while other failures are captured. In both
                // cases a given stub class that fails is an error with no fallback.
                if (e instanceof ClassNotFoundException) {
                    if (Trc.isLoggable(1024L))
                        Trc.warn(e.toString(), CLASS, "loadStub:1423");
                } else {
                    if (e instanceof Exception) {
                        Trc.ffdc((Exception) e, CLASS, "loadStub:1426");
                    } else {
                        Trc.ffdc(e.toString(), e, CLASS, "loadStub:1428");
                    }
                }                
                // 2. fail, throw MARSHAL
                throw new MARSHAL("READ_OBJECT_EXCEPTION (1)" + " for stub class " + stubClass,
                                       1229125827,
                                       CompletionStatus.COMPLETED_NO);
            }
        }

        // use IOR
        // 1. determine className from typeId attr of IOR
        String typeId = myIor.getTypeId();

        // 2. Try loading stub if miss stub table doesn't contain class name
        // for this type id
        if (!missStubCache.contains(typeId) && typeId.length() > 0) {
            try {
                String className = typeId;
                String url = myIor.getCodebase();
                
                Class loadedStub = Utility.loadStubClass(className, url, idlClass, streamClassLoader);

                rep = newStub(loadedStub, del);
                return rep;
            } catch (Throwable e) {

                if (e instanceof ThreadDeath) {
                    throw (ThreadDeath) e;
                }
				if (e instanceof ClassNotFoundException) {
					if (Trc.isLoggable(1024L))
                        Trc.warn(e.toString(), CLASS, "loadStub:1449");
				} else {
					if (e instanceof Exception) {
                        Trc.ffdc((Exception) e, CLASS, "loadStub:1451");
                    } else {
                        Trc.ffdc(e.toString(), e, CLASS, "loadStub:1453");
                    }
                }
                // A type ID that failed once is remembered in the shared missStubCache. Later
                // references of that type go straight to the generic stub.
                missStubCache.add(typeId);                    
            }                
        }
        // 3. fall thru here and try the _Remote_Stub or _ObjectStub 
        
        if (typeId.startsWith("RMI:"))
            rep = new _Remote_Stub();
        else
            rep = new _ObjectStub();
        // The generic stub, _Remote_Stub for "RMI:" type IDs and _ObjectStub otherwise, carries
        // the delegate, so calls still reach the object.
        rep._set_delegate(del);
        return rep;
                
    } // loadStub

    private static Class[] intArgsClass = {Delegate.class};

    // Instantiates a stub class and sets its delegate; stubs without a usable
    // default constructor are created through a constructor taking the delegate.
    protected static ObjectImpl newStub(Class stubClass, Delegate del) throws InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A Remote stub must have a usable no-arg constructor, and failures propagate. Other stubs
        // fall back to a constructor that takes the Delegate.
        if (Remote.class.isAssignableFrom(stubClass)) {
            ObjectImpl stub = (ObjectImpl) stubClass.newInstance();
            stub._set_delegate(del);
            return stub;
        }
        try {
            ObjectImpl stub = (ObjectImpl) stubClass.newInstance();
            stub._set_delegate(del);
            return stub;
        } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
            }
            if (Trc.isLoggable(1024L))
                Trc.warn(e.toString(), CLASS, "newStub:1515");
            Object[] args = {del};
            // intArgsClass selects the constructor that takes a Delegate.
            return (ObjectImpl) stubClass.getConstructor(intArgsClass).newInstance(args);
        }
    }
         

    /** Helper static class to cache Class(stubClass), Class(actualClass) pairs. **/
    private final static class InterfaceClassToStubClassInfoCache {
        /**
         * Keys are held weakly, so cached interface classes can still be unloaded.
         */
        private final static Map map = new WeakHashMap();
        private final static ReferenceQueue queue = new ReferenceQueue();

        private static void processQueue() {
            Value value = (Value)queue.poll();
            while (value != null) {
                value.remove(map, ((Reference)value.getKey()).get());
                value = (Value)queue.poll();  
            }
        }
        /**
         * Synchronized on the class because WeakHashMap is not thread-safe. Each interface class
         * maps to a list of ClassInfo entries matched on codebase, type ID and loader. A cached
         * actual class is tried first; otherwise a fresh reference is built and its class becomes
         * the new head of the list.
         */
        static synchronized org.omg.CORBA.Object createNewObjRef(Class idlClass, com.ibm.rmi.IOR myIor, String url, String typeId, CDRReader cdrReader) {
            ClassLoader streamClassLoader = cdrReader.streamClassLoader;
            DataValueListEntry valueList = (DataValueListEntry) map.get(idlClass);

            DataValueListEntry valueListEntry = valueList;
            ClassInfo matchedClassInfo = null;
            while (valueListEntry != null) {
                ClassInfo classInfo = (ClassInfo)valueListEntry.getData();
                if (classInfo.matches(null, url, typeId, streamClassLoader)) {
                    matchedClassInfo = classInfo;
                    break;
                }
                valueListEntry = valueListEntry.getNext();
            }
            
            org.omg.CORBA.Object ref = null;
            if (matchedClassInfo != null) {
                Class c = matchedClassInfo.getActualClass();
                if (c != null) {
                    ref = cdrReader.newObjRef(myIor, c, idlClass);
                }
            }
            // Drops entries whose weak key has been collected before the map is updated.
            processQueue();

            if (ref == null) {
                ref = cdrReader.newObjRef(myIor, null, idlClass);
                if (ref != null) {
                    Class actualClass = ref.getClass();
                    ClassInfo classInfo = new ClassInfo(actualClass, null/*clazz*/, url, typeId, streamClassLoader);
                    // Reuses the weak key of an existing list, so every entry for one class shares
                    // it.
                    Reference keyRef = (valueList == null)?new WeakReference(idlClass):(Reference)valueList.getKey();
                    DataValueListEntry ve = (DataValueListEntry)map.get(idlClass);
                    WeakDataValueListEntry newValue = new WeakDataValueListEntry(keyRef, classInfo, ve, actualClass, queue);
                    map.put(idlClass, newValue);
                }
            }

            return ref;
        }    
    }
  
   
    
    @Override
    public Object read_abstract_interface()  {
        return read_abstract_interface(null);
    }

    @Override
    public Object read_abstract_interface(Class clz)  {
        boolean isObject;

        // A leading boolean says whether an object reference or a value follows.
        isObject = read_boolean();

        if (isObject) {
            return read_Object(clz);
        } else {
            return read_value();
        }
    }

    // Value ValueBase read ...........................................
    @Override
    public Serializable read_value() {
        Serializable valueObject = fast_read_value();
        // Compared by identity: fast_read_value has read only the header and left the body for the
        // value handler.
        if (valueObject != PENDING_READ)
            return valueObject;

        // The value handler reads nested values that overwrite valueIndirection and prevIsChunked.
        // Both are saved, so this value is cached under its own offset and chunking state is
        // restored afterwards.
        int force_offset = valueIndirection;
        boolean prevChunk = prevIsChunked;

        // Borrow a value handler from the pool if none is in use.
        boolean returnVHToPool = false;
        // A handler borrowed here is returned in the finally block. If one is already in use, as
        // in a nested read, it is reused and left for the outer caller to return.
        if (valueHandler == null) {
            returnVHToPool = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }

        try {
            valueObject =
                valueHandler.readValue(this,
                                       valueIndirection,
                                       valueClass,
                                       repositoryIDString,
                                       null);

        } catch (CancelRequestException e) {
            throw e;

        } catch (NO_IMPLEMENT marshalex) {
            Trc.ffdc(marshalex, CLASS, "read_value:1563");
            // Attaches the earlier class lookup failure as the cause, then clears it so it is not
            // reused for another value.
            if (classNotFound != null) {
                marshalex.initCause(classNotFound);
                classNotFound = null;
            }
            throw marshalex;

        } catch (Exception realException) {
            Trc.ffdc(realException, CLASS, "read_value:1570");
            MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : " + realException.getMessage(),
                    1229125782, CompletionStatus.COMPLETED_NO);
            marshalError.initCause(realException);
            throw marshalError;
        } catch (OutOfMemoryError outOfMem) {
            Trc.ffdc(outOfMem.toString(), CLASS, "read_value:1578");
            NO_MEMORY noMemError = new NO_MEMORY("Unable to read value from underlying bridge : " + outOfMem.getMessage(), 1229126017, CompletionStatus.COMPLETED_NO);
            noMemError.initCause(outOfMem);
            throw noMemError;
        } catch (Error realError) {
            Trc.ffdc(realError.toString(), CLASS, "read_value:1586");
            MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : " + realError.getMessage(),
                    1229125783, CompletionStatus.COMPLETED_NO);
            marshalError.initCause(realError);
            throw marshalError;
        } finally {
            if (returnVHToPool) { 
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }


        valueIndirection = force_offset;

        addToValueCache(valueObject);
        post_fast_read_value(prevChunk);
        return valueObject;
    }

    public Serializable fast_read_value() {
        Object valueObject = null;

        int value_tag;
        int index;         // absolute indirection
        value_tag = readValueTag();
        if (value_tag == 0) {
            return null;
        }
        index = get_offset();
        
        // Check for the indirection tag (0xFFFFFFFF).  This tag
        // is sent when a value already exists on the stream
        // and the value is being sent again.
        if (value_tag == 0xFFFFFFFF) {
            return readIndirection(index);
        }
        
        // Moves back to the start of the value tag. Value indirections and the value cache both
        // use that offset as the key.
        index -= 4; 
        valueIndirection = index;

        prevIsChunked = isChunked;
        boolean prevChunk = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(value_tag);
        String codebase = null;

        // Read the codebase if present.
        if (RepositoryId.isCodeBasePresent(value_tag)) {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(value_tag) ) {
            case 0: // no type information
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;
            case 2: // single repository ID
                repositoryIDString = read_repositoryId();
                break;
            case 6: // list of repository IDs
                // ignore the rest of the ids because we don't recognize any of them.
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" +
                                       Integer.toHexString(value_tag), 1229125789,
                                       CompletionStatus.COMPLETED_NO);                    
        }

        // Reads the first chunk length of a chunked value and returns at once for an unchunked
        // one. The end_flag decrement below must pair with the increment readEndTag makes under
        // the same nesting rule.
        start_block();
        // Ignore extra chunks
        if (useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;
        
        // WStringValue boxes are read directly as wide strings and class descriptors through
        // readClass. Everything else needs a class lookup.
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            valueObject = read_wstring();
        }        
        else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            valueObject = readClass(index);
        }
        else {
            // Resolve the value class; non-IDL values are left to the value handler.
            RepositoryId repId = RepositoryId.get(repositoryIDString);
         
            boolean isREClassNotFound = false;
            // If the proxy class is not found, the failure is recorded but not raised here.
            // valueClass stays null and the value handler deals with it.
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                 
                } catch (Exception e) {
                    if (Trc.isLoggable(1024L))
                        Trc.warn(e, CLASS, "fast_read_value:1679");
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) e;
                        isREClassNotFound = true;
                    }                   
                }
            } else {
                try {
                    valueClass = repId.getClassFromType(codebase, streamClassLoader);
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    if (Trc.isLoggable(1024L))
                        Trc.warn(e, CLASS, "fast_read_value:1704");
                }                  
            }

            // IDL entities and IDL repository IDs are read here. Anything else goes to the value
            // handler through PENDING_READ.
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass) || 
                (repId != null && repId.isIDLType())) { // is IDL so read from idl.
                valueObject = readIDLValue(index,repositoryIDString, valueClass, codebase);
                // Cleared so an earlier lookup failure is not attached to a later error.
                classNotFound = null;
            } else { // is not IDL so read from VH   
                // A missing class that is neither a proxy nor IDL cannot be read by the value
                // handler. The read fails now, with the lookup failure as the cause.
                if (classNotFound != null && !isREClassNotFound) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1719");
                    MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                                                       1229125786, CompletionStatus.COMPLETED_MAYBE);
                    marshalError.initCause(classNotFound);
                    throw marshalError;
                }
                return PENDING_READ;            
            }
        }

        addToValueCache(valueObject);
        post_fast_read_value2(prevChunk);
        return (Serializable) valueObject;
    }
    
    /**
     * Caches a value at the current value indirection.
     * 
     * @param valueObject
     */
    public void addToValueCache(Object valueObject) {                  
        addToValueCache(valueIndirection, valueObject);
    }
        
    public void addToValueCache(int index, Object valueObject) {
        /*
         * NOTE: cached objects are kept until the cache is cleared,
         * which may keep their classes from being garbage collected.
         */
        if (null != valueObject) {
            // Null values are never cached, so a later indirection to one finds nothing.
            valueCache.put(new Integer(index), valueObject);
        }
    }

    public boolean getOldSUID(){
    	// Three-state cache: -1 means not yet checked, 1 means the old serialVersionUID rules
    	// apply, 0 means they do not.
    	if (oldSUID == -1){
    		if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor())){
    			oldSUID = 1;
    		} else  {
    			oldSUID = 0;
    		}
    	}
    	
    	return oldSUID == 1;
    }
    
    public boolean getPrevIsChunked() {
        return prevIsChunked;
    }
        
    public int getValueIndirection() {
        return valueIndirection;
    }
    
    public void setValueIndirection(int newIndirection) {
        valueIndirection = newIndirection;
    }
    
    public String getRepositoryIDString() {
        return repositoryIDString;
    }
    
    public Class getValueClass() {
        return valueClass;
    }
    
    /** 
     * Finishes a value read by the value handler, skipping any data of the
     * value that was not read.
     */
    public void post_fast_read_value(boolean prevChunk) {
        // Used after a value handler read. For a chunked value, any data the handler left unread
        // is skipped before the end tag is matched. A MARSHAL is swallowed only if it has the
        // minor code that alignAndCheck and availableData raise when data runs out, so a value
        // ending exactly at the end of the stream is still returned.
        try {
            // ensure that we are at the end of the value
            if (isChunked) {
                skipToEndOfValue(); 
            }
            
            end_block();
            readEndTag();
        
            // Reset isChunked to if the previous stream was chunked (needed because
            // end_block and readEndTag both can change the value)
            isChunked = prevChunk;
            // Fetch the next block length
            start_block();
            
        } catch (MARSHAL e) {
            // Non-standard end: the value was fully read but the stream
            // holds no more data to finish it.
            if (e.minor != 1330446344)
                throw e;
            else {
                if (Trc.isLoggable(1024L))
                    Trc.info(1024L, "End of stream after object is fully " + " read :", e.getMessage(), CLASS, "fast_read_value:1833");
            }
        }
    }
    
    /**
     * The same closing steps, but it neither skips unread data nor tolerates end of stream. It is
     * used when this class read the whole body itself.
     */
    public void post_fast_read_value2(boolean prevChunk) {
        // ensure that we are at the end of the value        
        end_block();
        readEndTag();
        
        // Reset isChunked to if the previous stream was chunked (needed because
        // end_block and readEndTag both can change the value)
        isChunked = prevChunk;
        // Fetch the next block length
        start_block();
    }
    
    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    public Object fast_read_abstract_interface(Class clz) {
        boolean isObject;

        isObject = read_boolean();

        if (isObject) {
            return read_Object(clz);
        } else {
            return fast_read_value();
        }
    }

    public Serializable fast_read_value(Class clz) {
        Object valueObject = null;

        int value_tag;
        int index;         // absolute indirection
                
        value_tag = readValueTag();
        if (value_tag == 0) {
            return null;
        }
        index = get_offset();
        // Check for the indirection tag (0xFFFFFFFF).  This tag
        // is sent when a value already exists on the stream
        // and the value is being sent again.
        if (value_tag == 0xFFFFFFFF) {
            return readIndirection(index);
        }
        
        index -= 4; 
        valueIndirection = index;
        String given_repository_id = null;
        if (clz != null) {
            // Derived from the expected class. It is used when the tag carries no type
            // information, and to avoid reloading when the sent ID matches.
            given_repository_id = RepositoryId.createForAnyType(clz, false, getPartnerMajor(), getPartnerMinor());
        }
        prevIsChunked = isChunked;
        boolean prevChunk = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(value_tag);
        String codebase = null;

        // Read the codebase if present.
        if (RepositoryId.isCodeBasePresent(value_tag)) {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(value_tag) ) {
            case 0: // no type information: RMI optimization - use the type expected by the stub.
                if (clz != null) {
                    repositoryIDString = given_repository_id;
                } else {
                    throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784,
                                                CompletionStatus.COMPLETED_NO);
                }
                break;
            case 2: // single repository ID
                repositoryIDString = read_repositoryId();
                break;
            case 6: // list of repository IDs
                // ignore the rest of the ids because we don't recognize any of them.
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag",
                                   1229125785, CompletionStatus.COMPLETED_NO);                    
        }
        start_block();
        // Ignore extra chunks
        if (useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;
         
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            valueObject = read_wstring();
        }        
        else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            valueObject = readClass(index);
        }
        else {            
            // Resolve the value class; non-IDL values are left to the value handler.
            RepositoryId repId = RepositoryId.get(repositoryIDString);

            // The expected class is the first guess. It is replaced only when a proxy or a
            // different repository ID calls for it.
            valueClass = clz;
            boolean isREClassNotFound = false;
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);                    
                } catch (Exception e) {
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) e;  
                        isREClassNotFound = true;
                    }
                    if (Trc.isLoggable(512L))
                        Trc.info(512L, e, CLASS, "fast_read_value:1978");
                }
            } else if (clz == null && repId != null && repId.isIDLType()) {
                // With no expected class, IDL types go straight to a value factory. The check
                // below keeps them off the IDL path.
                valueObject =
                readFactoryValue(index, repositoryIDString, valueClass, codebase);                 
            } else if (clz == null || !given_repository_id.equals(repositoryIDString)) { // may need to update       
                try {
                    valueClass = repId.getClassFromType(valueClass, codebase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                } catch (ClassNotFoundException e) {
                    classNotFound = e; // allows for an exception to be returned if we don't find a value Factory
                    if (Trc.isLoggable(512L))
                        Trc.info(512L, e, CLASS, "fast_read_value:2003");
                }
                // it is really important not to set the classNotFound flag to null in case the ValueHandler is
                // not updated and used *and* we get CNF.
            }

            // Mirrors the factory branch above, so such a value is not read a second time.
            if (clz == null && repId != null && repId.isIDLType() && !repId.isProxy()) {
                // already read through the value factory
            } else if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) { // is IDL so read from idl.
                valueObject = readIDLValue(index,repositoryIDString, valueClass, codebase); 
                classNotFound = null;
            } else { // is not IDL so read from VH
                if (classNotFound != null && !isREClassNotFound) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:2016");
                    MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                                                       1229125786, CompletionStatus.COMPLETED_MAYBE);
                    marshalError.initCause(classNotFound);
                    throw marshalError;
                }
                return PENDING_READ;            
            }
        }

        addToValueCache(valueObject);
        post_fast_read_value2(prevChunk);
        return (Serializable) valueObject;
    }
    
    @Override
    public Serializable read_value(Class clz) {
        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, clz, CLASS, "read_value:2040");  
        
        Serializable valueObject = fast_read_value(clz);
        if (valueObject == PENDING_READ) {
            int force_offset = valueIndirection;
            boolean prevChunk = prevIsChunked;
            
            // Borrow a value handler from the pool if none is in use.
            boolean returnVHToPool = false;
            if (valueHandler == null) {
                returnVHToPool = true;
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            
            try {
                valueObject = 
                    valueHandler.readValue( this,
                                            valueIndirection,
                                            valueClass,
                                            repositoryIDString,
                                            null);
            
            } catch (CancelRequestException e) {
                throw e;
                    
            } catch (NO_IMPLEMENT marshalex) {
                Trc.ffdc(marshalex, CLASS, "read_value:2063");
                if (classNotFound != null) {
                    marshalex.initCause(classNotFound);
                    classNotFound = null;
                }
                throw marshalex;
                
            } catch (Exception realException) {
                Trc.ffdc(realException, CLASS, "read_value:2070");
                MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : " + realException.getMessage(),
                                                   1229125786, CompletionStatus.COMPLETED_NO); 
                marshalError.initCause(realException);
                throw marshalError;        
            } catch (OutOfMemoryError outOfMem) {
                Trc.ffdc(outOfMem.toString(), CLASS, "read_value:2078");
                NO_MEMORY noMemError = new NO_MEMORY("Unable to read value from underlying bridge : " + outOfMem.getMessage(), 1229126018, CompletionStatus.COMPLETED_NO);
                noMemError.initCause(outOfMem);
                throw noMemError;
            } catch (Error realError) {
                Trc.ffdc(realError.toString(), CLASS, "read_value:2086");
                MARSHAL marshalError = new MARSHAL("Unable to read value from underlying bridge : " + realError.getMessage(),
                                                   1229125787, CompletionStatus.COMPLETED_NO);
                marshalError.initCause(realError);

                throw realError;
            } finally {
                if (returnVHToPool) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;          
                }
            }
            valueIndirection = force_offset;
            addToValueCache(valueObject);
            post_fast_read_value(prevChunk);         
        }
        
        // A mismatch is only logged. The value is still returned.
        if ((valueObject != null) && (clz != null)) {
            if (!clz.isAssignableFrom(valueObject.getClass())) {
                Trc.ffdc("returning " + valueObject.getClass().getName() + ", CL:" + valueObject.getClass().getClassLoader() + " is not assignable to:" + clz.getName() + ", CL:" + clz.getClassLoader(), CLASS, "read_value:2115");
            } 
        }
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, valueObject == null ? null : valueObject.getClass().getName(), CLASS, "read_value:2122");
        }
        return valueObject;
    }

    @Override
    public Serializable read_value(BoxedValueHelper factory) {
        int value_tag;
        int index;         // absolute indirection
        
        value_tag = readValueTag();
        if (value_tag == 0) {
            return null;
        }
        index = get_offset();
        // Check for the indirection tag (0xFFFFFFFF).  This tag
        // is sent when a value already exists on the stream
        // and the value is being sent again.
        if (value_tag == 0xFFFFFFFF) {
            return readIndirection(index);
        }
        
        index -= 4; 
        valueIndirection = index;
        
        boolean prevChunk = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(value_tag);
        
        Object vob = null;
        String codebase = null;
        String repository_id = null;
        
        // Read the codebase if present.
        if (RepositoryId.isCodeBasePresent(value_tag)) {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(value_tag)) {
            case 0: // no type information: use the given helper
                break;
            case 2: // single repository ID
                repository_id = read_repositoryId();
                break;
            case 6: // list of repository IDs
                // ignore the rest of the ids because we don't recognize any of them.
                repository_id = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(value_tag) ,
                                       1229125788,
                                       CompletionStatus.COMPLETED_NO);                    
        }
        // A sent ID that differs from the helper's own replaces the helper with one looked up for
        // that ID. With no type information the given helper is used.
        if (repository_id != null && !repository_id.equals(factory.get_id()))
            factory = Utility.getHelper(null, codebase, repository_id);
        
        start_block();
        // Ignore extra chunks
        if (useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;
        

        vob = factory.read_value(this);        

        addToValueCache(vob);
        post_fast_read_value2(prevChunk);
        
        return (Serializable) vob;                
    }
    
    @Override
    public Serializable read_value(Serializable value) {
        // Cached under the current valueIndirection before the body is read, so indirections
        // inside the body back to this value resolve.
        addToValueCache(value);
        
        if (value instanceof StreamableValue) {
            ((StreamableValue)value)._read(this);
        } else {
            if (value instanceof CustomValue) {
                ((CustomValue)value).unmarshal(this);
            } // Otherwise, do nothing.
        }
        return value;
    }

    @Override
    public Serializable read_value(String rep_id) {
        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, rep_id, CLASS, "read_value:2222");
        int value_tag;
        int index;         // absolute indirection
        
        value_tag = readValueTag();
        if (value_tag == 0) {
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L, rep_id, CLASS, "read_value:2228");
            return null;
        }
        index = get_offset();
        // Check for the indirection tag (0xFFFFFFFF).  This tag
        // is sent when a value already exists on the stream
        // and the value is being sent again.
        if (value_tag == 0xFFFFFFFF) {
            Serializable cachedValue = readIndirection(index);
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L,rep_id, CLASS, "read_value:2236");
            return cachedValue;
        }
        
        index -= 4; 
        valueIndirection = index;
        
        boolean prevChunk = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(value_tag);
        
        Object vob = null;
        String codebase = null;
        String repository_id = null;
        
        // Read the codebase if present.
        if (RepositoryId.isCodeBasePresent(value_tag)) {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(value_tag) ) {
            case 0:  // no type information: use the given repository ID
                repository_id = rep_id;
                break;
            case 2: // single repository ID
                repository_id = read_repositoryId();
                break;
            case 6: // list of repository IDs
                // ignore the rest of the ids because we don't recognize any of them.
                repository_id = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag0x" + Integer.toHexString(value_tag) ,
                                       1229125781,
                                       CompletionStatus.COMPLETED_NO);                    
        }
        start_block();
        // Ignore extra chunks
        if (useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;
        
        vob = readFactoryValue(index, repository_id, null, codebase);
              
        addToValueCache(vob);
        post_fast_read_value2(prevChunk);
        if (Trc.isLoggable(1024L))
            Trc.complete(1024L, rep_id, CLASS, "read_value:2290");
        return (Serializable) vob;                
    }
    
    
    public final byte[] readBytesForString(boolean isRepID)  {
        int length = read_long();
        if (isRepID) {
            if (length == -1) {
                return null;
            }
            // get_offset is already past the length, so subtracting 4 records where the string
            // starts. Indirections to the string point at that length field.
            stringIndirection = get_offset() - 4;
        }
        // A zero length gets the shared empty array. Otherwise the length counts a terminating
        // null: "abc" arrives as 4, three bytes are returned and the null octet is consumed.
        if (length == 0)
            return EMPTY_BYTE_ARRAY;
        // the length includes the terminating null, which is not returned
        length--;
        byte[] result = readOctetSequence(length);
        read_octet();  // remove the null - already removed from string.
        return result;
    }

    // Reads a sequence of octets whose length was taken from the stream,
    // growing the result only as far as data is actually present.
    public byte[] readOctetSequence(int length) {
        // The length comes from the stream, so a negative value is rejected before any allocation.
        if (length < 0) {
            throw new MARSHAL("Invalid octet sequence length " + length,
                              1229125858, CompletionStatus.COMPLETED_NO);
        }
        int available = getSize() - getBufferIndex();
        if (length <= available) {
            byte[] result = new byte[length];
            read_octet_array(result, 0, length);
            return result;
        }
        // Data beyond the current buffer is gathered piece by piece, so a large length from the
        // stream only allocates as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(available > 0 ? available : 32);
        int done = 0;
        while (done < length) {
            int n = alignAndCheck(1, length - done);
            // No progress means no more data. This ends the loop instead of spinning.
            if (n <= 0) {
                throw new MARSHAL("Read beyond end of input stream",
                                  1229125858, CompletionStatus.COMPLETED_NO);
            }
            byte[] piece = new byte[n];
            read_octet_array(piece, 0, n);
            out.write(piece, 0, n);
            done += n;
        }
        return out.toByteArray();
    }
    
    private Class readClass(int index) {
        Class clazz = Utility.readClassValue(this);
        // Restored because reading the class descriptor reads nested values that move
        // valueIndirection. The class is then cached under this value's offset.
        valueIndirection = index;
        return clazz;
    }

	private Object readFactoryValue(
		int index,
		String repository_id,
		Class idlClass,
		String codebase) {
		Object vob;
		vob = Utility.getFactory(idlClass, codebase, orb, repository_id).read_value(this);
		// Restored for the same reason: the factory's nested reads move valueIndirection.
		valueIndirection = index;
		return vob;
	}

    private static final Class[] argTypes = {InputStream.class};

    private Object readBoxedIDLEntity(final Class idlClass, String codebase) {
        Object vob;
        try {
            final ClassLoader loader = (idlClass == null) ? null : idlClass.getClassLoader();
            // The helper class is named after the IDL class plus "Helper", and its static
            // read(InputStream) builds the value.
            final Class clz = Utility.loadClassForClass(
													idlClass.getName() + "Helper", 
													codebase, 
													loader, 
													idlClass, 
													loader);

            // The method lookup runs under doPrivileged. A NoSuchMethodException comes back
            // wrapped in PrivilegedActionException.
            Method readValueMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction () {
                public Object run() throws NoSuchMethodException {
                    return clz.getMethod(kReadMethod, argTypes);
                }
            }); 
            
            vob = readValueMethod.invoke(null, new Object[] { this });
        } catch (ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2383");
            MARSHAL boxedValueError = new MARSHAL(e.getMessage(), 1229125790,CompletionStatus.COMPLETED_NO);
            boxedValueError.initCause(e);
            throw boxedValueError;
            
        } catch (PrivilegedActionException e) {
            Exception e0 = e.getException();
            Trc.ffdc(e0, CLASS, "readBoxedIDLEntity:2391");
            MARSHAL boxedValueError = new MARSHAL(e0.getMessage(),1229125791, CompletionStatus.COMPLETED_NO);
            boxedValueError.initCause(e0);
            throw boxedValueError;
            
        } catch (IllegalAccessException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2398");
            MARSHAL boxedValueError = new MARSHAL(e.getMessage(), 1229125792, CompletionStatus.COMPLETED_NO);
            boxedValueError.initCause(e);
            throw boxedValueError;
            
        } catch (InvocationTargetException e) {
            Throwable e0 = e.getTargetException();
            // ThreadDeath is rethrown untouched. Any other failure becomes a MARSHAL with the
            // original cause.
            if (e0 instanceof ThreadDeath) {
                throw (ThreadDeath) e0;
            }
            if (e0 instanceof Exception) {
                Trc.ffdc((Exception) e0, CLASS, "readBoxedIDLEntity:2409");
            } else {
                if (Trc.isLoggable(1024L))
                    Trc.warn(e0.getMessage(), CLASS, "readBoxedIDLEntity:2412");
            }
            MARSHAL boxedValueError = new MARSHAL("InvocationTargetException:" + e0.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
            boxedValueError.initCause(e0);
            throw  boxedValueError;
        }
        return vob;
    }
    
    private Object readIDLValue(int index, String repository_id, Class idlClass, String codebase)  {

        // if no class found, read through the helper for the repository ID
        if (idlClass == null)
            return Utility.getHelper(null, codebase, repository_id).read_value(this);
        
        // Factory values go through a value factory, ValueBase types through their helper, and
        // other IDL entities through the boxed Helper read.
        if (StreamableValue.class.isAssignableFrom(idlClass) ||
            CustomValue.class.isAssignableFrom(idlClass)) { // factory
            return readFactoryValue(index, repository_id, idlClass, codebase);
        } else if (ValueBase.class.isAssignableFrom(idlClass)) {
            return Utility.getHelper(idlClass, codebase, repository_id).read_value(this);
        } else {                     // type safe - yet boxed IDLEntity IFace.Helper class...
            return readBoxedIDLEntity(idlClass,codebase);
        }
    }
        
    /**
     * Resolves a value indirection. index is the offset just after the 0xFFFFFFFF tag, where the
     * relative offset starts. Example: tag at 300, index 304, relative offset -204 gives 100, the
     * tag offset of the earlier value.
     */
    private Serializable readIndirection(final int index)  {
        // read offset
        int idx_back = read_long();  // relative back

        // convert from relative to absolute offset.
        idx_back = index + idx_back; // absolute offset

        // Only values recorded by addToValueCache can be found. A miss raises
        // FastIndirectionException carrying the absolute offset.
        final Serializable value = (Serializable)valueCache.get(new Integer(idx_back));

        if (null == value) {
            throw new FastIndirectionException(idx_back);
        }
        return value;
    }
    
    private static final class PendingReadMarker implements Serializable {
        private static final long serialVersionUID = 1;
    }
    
    private void readEndTag() {
        if (isChunked) {
            int pos = mark();
            int endTag = read_long();
            // One end tag may close several nesting levels at once. A tag that does not match this
            // level is left in the stream for an enclosing value to read, but end_flag still rises
            // by one.
            if (endTag != end_flag) {
                reset(pos);
            }
            // Now that the end tag has been read, increment to value
            if (!useOldNestingDepths())
                end_flag++;
        }

        // Under the old nesting rules end_flag moves for every value, chunked or not. This mirrors
        // the decrement made whenever such a value was started.
        if (useOldNestingDepths())
            end_flag++;
    }


    
    // CustomMarshal methods ................................................................
    
    /**
     * Starts reading a custom marshaled value.
     */
    public void start_value() {
        // Accepts a null tag, or a chunked tag with exactly one repository ID and no codebase. Any
        // other tag is a MARSHAL.
        int value_tag = readValueTag();        
        if (value_tag == 0) {
            customStreamEnd = true;
        } else if (RepositoryId.isChunkedEncoding(value_tag) && 
                   RepositoryId.getTypeInfo(value_tag) == 2
                   && !RepositoryId.isCodeBasePresent(value_tag)) {

            // Custom marshaled data is valid only inside a chunked value.
            if (!isChunked) {
                throw new MARSHAL("start_value called outside of chunked encoding",
                                  1229125868,
                                  CompletionStatus.COMPLETED_MAYBE);
            }

            // The ID is not used, but reading it moves the stream on and registers it for later
            // indirections.
            String id = read_repositoryId();
            start_block();
            // The custom data is a nested chunked value, so nesting goes one level deeper.
            // customStreamLevel then keeps that depth for the checks in alignAndCheck.
            end_flag--;

            if (customStreamStack == null)
                customStreamStack = new Stack();
                
            customStreamStack.push(new Integer(customStreamLevel));
            customStreamLevel = end_flag;
        } 
        else {
            throw new MARSHAL("Invalid start_value valuetag: " +
                                   Integer.toHexString(value_tag),
                                   1229125867,
                                   CompletionStatus.COMPLETED_MAYBE);
        }
    }
    /**
     * Ends reading a custom marshaled value.
     */
    public void end_value() {
        // A null custom value from start_value has no chunk or end tag to consume.
        if (customStreamEnd) {
            customStreamEnd = false;
        } 
        else {
            // Restored before skipping, so reads during the skip are checked against the enclosing
            // level, not the one being closed.
            customStreamLevel = ((Integer) customStreamStack.pop()).intValue();
            skipToEndOfValue();
            end_block();
            readEndTag();
            start_block();
        }
    }
    
    public int readValueTag() {
        int value_tag = read_long();
        // The indirection tag is not logged here.
        if (value_tag != 0xFFFFFFFF) {
            if (Trc.isLoggable(512L))
                Trc.info(512L, "read value tag " + Integer.toHexString(value_tag) + 
                         " index_hex " + Integer.toHexString(get_offset() - 4), CLASS, "readValueTag:2538");
        }
        return value_tag;
    }
    
    public CodeBase getFVDCodeBase() {

        // cbDelegate is cached once set. The runtime codebase fallback is not stored in
        // cbDelegate, so while no codebase IOR is known each call looks again. On that path
        // valueHandler must be set.
        if (cbDelegate == null) {
            Connection connection = getConnection();
            try {
                if (connection != null) {
                    codeBaseServerIOR = connection.getCodeBaseRef();
                } else {
                    // no connection, so get the IOR here
                    codeBaseServerIOR = getCodeBaseRef();
                }

                if (codeBaseServerIOR == null) {
                    // no service context specified.
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    } else { 
                        // get the runtime codebase object from the value handler
                        runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                        return runTimeCodeBase;
                    }
                } else {
                    if (connection != null) {
                        // get it from the connection
                        cbDelegate = connection.getFVDCodeBase();
                    } else {
                        // If connection is null we have no cached codebase delegate
                        // and it must be created.
                        cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                    }                    
                }
            } catch (ClassCastException e) {
                // A codebase of an unexpected type is logged and treated as absent.
                Trc.ffdc(e, CLASS, "getFVDCodeBase:2584");
                return null;
            }                      
        }
        return cbDelegate;
    }
	
	public long read_longlong_from_long() {
		// Combines two 32-bit longs into one 64-bit value, with word order set by the stream's
		// endianness. Example: big-endian words 0x00000001 then 0x00000002 give
		// 0x0000000100000002. The low word is masked so sign extension cannot fill the upper half.
		long value = 0;
		long leastSigBits = 0;
		long mostSigBits = 0;

		if (littleEndian) {
			leastSigBits = 0xFFFFFFFFL & (long) read_long();
			mostSigBits = 0xFFFFFFFF & (long) read_long();
			value = mostSigBits << 32;
		} else {
			mostSigBits = 0xFFFFFFFF & (long) read_long();
			leastSigBits = 0xFFFFFFFFL & (long) read_long();
			value = mostSigBits << 32;
		}
		value |= leastSigBits;
		return value;
	}
	
	/**
	 * Reads a 32-bit float from the stream.
	 * @return A primitive Java float holding the value read.
	 */
	@Override
	public float read_float() {		
		
		int intBits = read_long();
		return Float.intBitsToFloat(intBits);
	}

	// Specified in DataInputStream.
	@Override
	public double read_double() {		
		long longBits = read_longlong();
		return Double.longBitsToDouble(longBits);
	}
	
	protected final String readRepIdOrIndirection() {
		byte buf[] = readBytesForString(true);
		if (buf == null)
			return null; // String index
		if (buf.length == 0)
			return ""; // empty String

		String retval;
		
		// Only the alternative encoding uses the negotiated char code set and escapes the result.
		// Otherwise a fixed converter is used, whatever was negotiated.
		if (getInterop().useAlternativeRepIDEncoding.inUse()) {
			TcsToCharConverter converter = getTcsCConverter();
			retval = RepositoryId.escape(new String(converter.convertFromByte(buf)));
		}
		else {
	        TcsToCharConverter converter = TcsToCharConverter.getConverter(65537);        
	        retval = new String (converter.convertFromByte(buf));
		}

		return retval;
	}

	/**
	 * Reads system exception information from the stream.
	 * @return A SystemException read from the stream.
	 */
    @Override
    public SystemException readSystemException() {
        return Utility.readSystemException(this);        
    }

	/**
	 * Reads a type code from the stream.
	 * @return A TypeCode read from the stream.
	 */
    @Override
    public TypeCode read_TypeCode() {
        //  Utility for complex TypeCode read ...
		return TypeCodeImpl.readTypeCode(this,null);
    }

	/**
	 * Initializes an org.omg.CORBA.Any object from the stream.
	 * @return An Any read from the stream.
	 */
    @Override
    public Any read_any() {
        //       defer to any for read
        Any any = orb.create_any();
        // Utility read the typeCode and set it on the any
        TypeCodeImpl tc = TypeCodeImpl.readTypeCode(this,null); 
        any.read_value(this,tc);
        return any;

    }

	/**
	 * Reads an anonymous IDL primitive type, which can be either an Any, Value or an Object.
	 * @return The resulting Java object.
	 */
	public Object fast_readAnyOpt() { 

		TypeCode tc = null;
		tc = TypeCodeImpl.readTypeCode(this,null);
		
		int kind = tc.kind().value();
        if (kind == TCKind._tk_value)
            return fast_read_value();
        if (kind == TCKind._tk_value_box)
            return fast_read_value();
        if (kind == TCKind._tk_objref)
            return read_Object();
        if (kind == TCKind._tk_abstract_interface)
            return fast_read_abstract_interface();
        // Only value, value box, object reference and abstract interface kinds are accepted here.
        throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Reads an anonymous IDL primitive type, which can be either an Any, Value or an Object.
	 * @return The resulting Java object.
	 */
	@Override
	public Object readAnyOpt() {

		
		int kind = TypeCodeImpl.readTypeCode(this,null).kind().value();
		if (kind == TCKind._tk_value)
		    return read_value();
		if (kind == TCKind._tk_value_box)
		    return read_value();
		if (kind == TCKind._tk_objref)
		    return read_Object();
		if (kind == TCKind._tk_abstract_interface)
		    return read_abstract_interface();
		throw new MARSHAL("Unexpected type " + kind + " in any", 1229125804, CompletionStatus.COMPLETED_NO);
	}

	@Override
	public void read_any_array(AnySeqHolder value, int offset, int length) {
		read_any_array(value.value, offset, length);
	}

	@Override
	public void read_boolean_array(BooleanSeqHolder value, int offset, int length) {
		read_boolean_array(value.value, offset, length);
	}

	@Override
	public void read_char_array(CharSeqHolder value, int offset, int length) {
		read_char_array(value.value, offset, length);
	}
	
	@Override
	public void read_wchar_array(WCharSeqHolder value, int offset, int length) {
		read_wchar_array(value.value, offset, length);
	}
	
	@Override
	public void read_octet_array(OctetSeqHolder value, int offset, int length) {
		read_octet_array(value.value, offset, length);
	}

	@Override
	public void read_short_array(ShortSeqHolder value, int offset, int length) {
		read_short_array(value.value, offset, length);
	}

	@Override
	public void read_ushort_array(UShortSeqHolder value, int offset, int length) {
		read_ushort_array(value.value, offset, length);
	}

	@Override
	public void read_long_array(LongSeqHolder value, int offset, int length) {
		read_long_array(value.value, offset, length);
	}

	@Override
	public void read_ulong_array(ULongSeqHolder value, int offset, int length) {
		read_ulong_array(value.value, offset, length);
	}

	@Override
	public void read_ulonglong_array(ULongLongSeqHolder value, int offset, int length) {
		read_ulonglong_array(value.value, offset, length);
	}

	@Override
	public void read_longlong_array(LongLongSeqHolder value, int offset, int length) {
		read_longlong_array(value.value, offset, length);
	}

	@Override
	public void read_float_array(FloatSeqHolder value, int offset, int length) {
		read_float_array(value.value, offset, length);
	}

	@Override
	public void read_double_array(DoubleSeqHolder value, int offset, int length) {
		read_double_array(value.value, offset, length);
	}
	
	// Specified in DataInputStream.
	@Override
	public Object read_Abstract() {
		return read_abstract_interface();
	}

	// Specified in DataInputStream.
	@Override
	public Serializable read_Value() {
		return read_value();
	}
 
    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
    private static String[] _ids = { _id };
    
    /**
	 * Retrieves the String of IDs which this CDRReader supports.
	 * @return The String of IDs which this CDRReader supports.
	 */
    @Override
    public String[] _truncatable_ids() {
        return _ids;
    }
    
    protected boolean haveCheckedOldNestingDepths = false;
    protected boolean useOldNestingDepths = false;

    protected boolean useOldNestingDepths() {
        // The partner version check runs once per reader.
        if (!haveCheckedOldNestingDepths) {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }
        
        return useOldNestingDepths;        
    }
    
    /**
     * Closes any resources that may have been opened by this InputStream.
     */
    @Override
    public void close() throws IOException {
        // After close the stores and the value cache are null, so the reader must not be used
        // again.
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCache = null;
        
        closeBuffer();
    }
    
    // writeObject is included to prevent java serialization of CDRReaders.
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Always throws, so a reader is never written by Java serialization.
        NotSerializableException e = new NotSerializableException(getClass().getName());
        Trc.ffdc(e, CLASS, "writeObject:3111");
        throw e;
    }

    public long getBlockLength() {
        return blockLength;
    }    
    
    public void setBlockLength(long blockLength) {
        this.blockLength = blockLength;
    }

	public void setCollocated(boolean flag) {
		collocated = flag;
	}

	public boolean getCollocated() {
		return collocated;
	}

    
    private static final long serialVersionUID = 0L;
}
