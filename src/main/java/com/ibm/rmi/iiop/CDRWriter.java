package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueOutputStream;

public abstract class CDRWriter extends com.ibm.CORBA.iiop.CDROutputStream
        implements DataOutputStream, ValueOutputStream, 
                PartnerVersion {

    private static final String CLASS = CDRWriter.class.getName();

    // Signifies that a value was not written - see fastWriteVal
    public static final Object PENDING_WRITE = new Object();

    // Used in the fast paths for marshalling Strings as any
    public static final TypeCodeImpl BOX_STRING_TC;

    private static final TypeCodeImpl ABSTRACT_INTERFACE_TC;
    static {
        BOX_STRING_TC = new TypeCodeImpl(null, TCKind._tk_value_box, 
            RepositoryId.createForJavaType(String.class), "",
            TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring));
        
        ABSTRACT_INTERFACE_TC = TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface);
    }

    protected static final byte PAD_BYTE = (byte) 0xbd;

    private static final int CFW_FRAG_SIZE_OFFSET = 16;
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    public final Interop interop;
    
    protected final boolean littleEndian;

    protected final org.omg.CORBA.ORB orb;

    private final int requestedBufLen;
    
    // The offset adjustment which the stream must make to 
    // work out the correct alignment when using GIOP 1.2.
    protected int initialOffset;
    
    // Maximum fragment size 
    private int fragSize = -1;
    
    // Chunking state used by the block calculations.
    protected boolean startNewChunk;
    protected boolean writingChunkMarker;

    private boolean paddingPending = false;

    // The character ("C") code set, and the wide character code set to use.
    protected int tcsChar = -1;
    protected int tcsWChar = -1;

    // CharToByte converters
    protected CharToTcsConverter tcsCConverter = null;
    protected CharToTcsConverter tcsWConverter = null;
    
    // Indirection table for codebase and java.io.Serializable
    private Hashtable codebaseCache = null;
    private IdentityHashtable valueCache = null;
    private Hashtable repositoryIdCache = null;

    protected int end_flag = 0;

    private boolean mustChunk = false;
    private boolean inBlock = false;

    private ValueHandlerImpl valueHandler = null;

    private int firstNullTc = -1;
    private int firstStringTc = -1;

    // Indicate the version of GIOP
    // to use to write the message.
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 2;
    
    // This is true if encoding for an older GIOP (1.1 or older).
    private boolean preGIOP12_CDR = false;

    // This is true if using fragmentation
    private boolean fragmentable = false;

    // non-zero if we need to add an additional 4 bytes for the
    // indirection bytes that appear in the blocksize
    private int addIndirectionBytes = 0;
    
    // The version of the partner ORB.
    // Looked up from the connection info the first time it is
    // needed and then cached.
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    // The stream format version is used to specify how
    // to serialize Objects.
    private byte streamFormatVersion = 1;


    private boolean checkedOptimisedTCVersion = false;
    private boolean optimisedTCVersion;
    
    private boolean checkedOldNullTC = false;
    private boolean oldNullTC;

    // Do we generate SUIDs for RMI-IIOP in the old way for the target VM?
    private int oldSUID = -1;  // -1 means not yet computed, 0=new style, 1=old style
    
    // Used to save the previous mustChunk value during the
    // end tag processing of a custom writeObject call.
    // (The mustChunk value will be adjusted during the writing of
    // the object and will need to be reset to the old value at the end)
    private boolean prevMustChunk = false;
    
    private Object currentObject = null;    // Set by fastWriteVal

    // Whether CFW should be used for reading/writing messages
    protected final boolean useCFW;

    // Connection info (initially an unconnected instance)
    private GIOPConnectionInfo connInfo = ConnectionInfoImpl.unconnected;

    /**
     * Chosen by whether sun.util.calendar.ZoneInfo can be loaded.
     */
    private static final WriteValueTransformerStrategy writeValueTransformer;
    static {
        Class<?> zoneInfoClass = null;
        try {
            zoneInfoClass = Class.forName("sun.util.calendar.ZoneInfo");
        } catch (ClassNotFoundException e) {
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, "Could not load '",
                        "sun.util.calendar.ZoneInfo", "'.", CLASS, "<clinit>:273");
            }
        }
        finally {
            // The assignment sits in finally so the final field is set whether or not the class
            // lookup fails.
            writeValueTransformer = (null == zoneInfoClass) ? 
                    WriteNoopTransformer.INSTANCE : WriteZoneInfoTransformer.INSTANCE;
        }
    }

    //   ***********************************
    //   PUBLIC/PROTECTED METHODS
    //   ***********************************

    /** 
     * Creates a new big endian CDRWriter object.
     * @param orb the orb
     */
    public CDRWriter(org.omg.CORBA.ORB orb) {
        this(orb, false);
    }

    /**
     * Creates a new big endian CDRWriter object and sets its GIOP version.
     * @param orb the orb
     * @param maj GIOP Major Version number
     * @param min GIOP Minor Version number
     */
    public CDRWriter(org.omg.CORBA.ORB orb, byte maj, byte min) {
        this(orb, false);
        setGIOPVersion(maj, min, false);
    }
    
    /**
     * Constructor.
     * @param orb the orb
     * @param littleEndian indicates native byte order
     */
    public CDRWriter(org.omg.CORBA.ORB orb, boolean littleEndian) {
        this(orb, littleEndian, 0);
    }

    /**
     * Constructor
     * @param orb the orb
     * @param littleEndian indicates native byte order
     * @param bufSize length of buffer to be allocated.
     */
    public CDRWriter(org.omg.CORBA.ORB orb, boolean littleEndian, int bufSize) {
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.requestedBufLen = bufSize;
        this.initialOffset = 0;

        if (orb instanceof com.ibm.rmi.ORB) {
            interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
            // Publish this stream as the current thread's partner version source
            ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
            useCFW = ((com.ibm.rmi.ORB)orb).useChannelFramework();  
        } else {
            interop = Interop.NO_IBM_ORB;
            useCFW = false;
        }
    }

    /** 
     * Constructor.  This constructor will set the code set arguments.
     *    Useful for outgoing messages.
     */
    public CDRWriter(org.omg.CORBA.ORB orb, int tcsC, int tcsW) {
        this(orb, false);
        setCodeSets(tcsC, tcsW);
    }
    
    
    /**
     * Creates a writer using the default ORB from ORB.init().
     */
    public CDRWriter() {
        this(org.omg.CORBA.ORB.init(), false, 0);
    }

    /**
     * Constructor used while chunking value types.
     */
    public CDRWriter(CDRWriter wrtr) {
        this(wrtr.orb, wrtr.littleEndian);
        this.typeMap = wrtr.getTypeMap();
        wrtr.alignAndReserve(4,4);  // align wrtr position for the chunk-length
        this.initialOffset = wrtr.get_offset(true) + 4;   // 4 for chunk-length
        
        // Sub-parsed streams must not be fragmentable.
        setGIOPVersion(wrtr.GIOPMajor, wrtr.GIOPMinor, false);
    }
    
        
    /**
     * Updates this stream with connection specific information.
     */
    void setConnectionInfo(GIOPConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    /**
     * Updates this stream with information regarding the connection.
     */
    public void setGIOPVersions(byte GIOPMajor, byte GIOPMinor,
                              short partnerMajor, short partnerMinor,
                              short partnerExtended, byte streamFormat) {
        setGIOPVersions(GIOPMajor, GIOPMinor, partnerMajor, partnerMinor,
                        partnerExtended, streamFormat, false);
    }
    public void setGIOPVersions(byte GIOPMajor, byte GIOPMinor,
                              short partnerMajor, short partnerMinor,
                              short partnerExtended, byte streamFormat,
                              boolean fragmentable) {
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
        setGIOPVersion(GIOPMajor, GIOPMinor, fragmentable);
        
        // streamFormat: Only store known formats
        if ((streamFormat > (byte) 0) && (streamFormat <= (byte) 2))
            setStreamFormatVersion(streamFormat);
    }  
    
    public void setGIOPVersion(byte GIOPMajor, byte GIOPMinor) {
        setGIOPVersion(GIOPMajor, GIOPMinor, false);
    }
    
    /**
     * Set the GIOP Version in this OutputStream.
     */
    public void setGIOPVersion(byte GIOPMajor, byte GIOPMinor,
                               boolean fragmentable) {
        if ((GIOPMajor == 1) && (GIOPMinor <= 2)) {
            this.GIOPMajor = GIOPMajor;
            this.GIOPMinor = GIOPMinor;

            // Set no fragmentation for GIOP 1.1
            if ((GIOPMajor ==1 ) && (GIOPMinor <= 1)) {
                preGIOP12_CDR = true;
                this.fragmentable = false;
                this.fragSize = 0;
            }
            else {
                preGIOP12_CDR = false;
                this.fragmentable = fragmentable;  // Possiblities of fragmentation
            }
            
            // This test repeats the outer one, so the else branch is never taken; the stream
            // format always depends on the partner version.
            if ((GIOPMajor == 1) && (GIOPMinor <= 2)) {
                // The stream format is set according to the partner's level.
            	if (PartnerVersionUtil.useStreamFormat2(getPartnerMajor(), getPartnerMinor()))
            		setStreamFormatVersion((byte) 2);
            	else
            		setStreamFormatVersion((byte) 1);
            }
            else
                setStreamFormatVersion((byte) 2);
        } else {
            BAD_PARAM ex = new BAD_PARAM("Invalid GIOP level: " + GIOPMajor + "." + GIOPMinor);
            Trc.ffdc(ex, CLASS, "setGIOPVersion:402");
            throw ex;
        }
    }

    public byte getGIOPMajor() {
      return GIOPMajor;
    }

    public byte getGIOPMinor() {
      return GIOPMinor;
    }
    
    protected final boolean isPreGiop12() {
        return preGIOP12_CDR;
    }

	/**
	 * Set the stream format version to use for this OutputStream
	 */
	public void setStreamFormatVersion(byte version) {
		streamFormatVersion = version;
		if (Trc.isLoggable(512L)) {
			Trc.info(512L, "custom stream format=", 
                        Trc.str(streamFormatVersion), CLASS,"setStreamFormatVersion:458");
		}
	}

    /**
     * A value of -1 means not yet known; the first call copies it from the connection info, so
     * setConnectionInfo must come before the first lookup.
     */
    public short getPartnerMajor() {
        if (partnerMajor == -1) {
            partnerMajor = connInfo.getPartnerMajor();
        }
        return partnerMajor;
    }

    public short getPartnerMinor() {
        if (partnerMinor == -1) {
            partnerMinor = connInfo.getPartnerMinor();
        }
        return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerExtended == -1) {
            partnerExtended = connInfo.getPartnerExtended();
        }
        return partnerExtended;
    }
    
    /**
     * Set code sets.
     */
    public void setCodeSets(int tcsC, int tcsW) {
    	this.tcsChar = tcsC;
    	this.tcsWChar = tcsW;
    	tcsCConverter = null;
    	tcsWConverter = null;
    }

  /**
   * Only the major and minor versions are unpacked; partnerExtended is left as it was.
   */
  public void setPartnerVersion(int version) {
      partnerMajor = PartnerVersionUtil.unpackMajor(version);
      partnerMinor = PartnerVersionUtil.unpackMinor(version);
  }

    /**
     * Return the StreamFormatVersion for this iiop encoded stream.
     */
    public final byte getStreamFormatVersion() {
        return streamFormatVersion;
        
    }
    
    public int getCharCodeSet() {
        return tcsChar;
    }

    public int getWCharCodeSet() {
        return tcsWChar;
    }

    
    /**
     * With swap set, the shifts run from 0 upward for little-endian order; otherwise the row for
     * the value width is used, so sz must be 2, 4 or 8.
     */
    protected static int[] getByteShifts(int sz, boolean swap) {
    	return (swap ? SWAPBYTE_SHIFTS : NOSWAPBYTES_SHIFTS[sz/4]);
    }
    
    private static final int[] SWAPBYTE_SHIFTS =
        { 0, 8, 16, 24, 32, 40, 48, 56 };
            
    // Indexed first by the byte width / 4 (2, 4 or 8 byte values),
    // second by the byte position within the value.
    private static final int[][] NOSWAPBYTES_SHIFTS =
       { { 8, 0 }, { 24, 16, 8, 0 },
         { 56, 48, 40, 32, 24, 16, 8, 0 } };


    public void addTypePosition(TypeCodeImpl type, int position){
        if (typeMap==null)
            typeMap = new Hashtable(DEFAULT_INITIAL_SIZE);
        typeMap.put(type,new Integer(position));
    }

    public int getTypePosition(TypeCodeImpl type){
        if (typeMap==null)
            return -1;
        Object pos;
        if ((pos = typeMap.get(type))!=null)
            return ((Integer)pos).intValue();
        else
            return -1;
    }

    public void enableLargeDataBufferPool() {} // no-op
    public void disableLargeDataBufferPool () {} // no-op
    
    /**
     * Release this OutputStream's buffer to the buffer pool,
     * if applicable.  The caller has the responsibility of
     * ensuring that the stream is not used after it's been released.
     */
    public abstract void releaseBuffer();

    /**
     * Implement the OutputStream method. This copies off the
     * contents of the stream starting from position 0 to the
     * number of characters specified by getIndex().
     * @return An array of bytes represening the data in the stream.
     */
    public abstract byte[] toByteArray();
    
    //   ***********************************
	//   PRIVATE METHODS and FIELDS
    //   ***********************************
    private static final int DEFAULT_INITIAL_SIZE = 16;

    private Hashtable typeMap = null;

	private Hashtable getTypeMap() {
	    if (typeMap==null)
	        typeMap = new Hashtable(DEFAULT_INITIAL_SIZE);
	    return typeMap;
	}	    	

    /** Mark this OutputStream as having a pending padding operation.
     * Derived classes should call this method on alignment operations
     * so that the call to checkPadding or checkChunkStart will know that
     * padding should be performed.
     */
    void setPaddingPending() {
        paddingPending = true;
    }

    /** Clear the padding pending flag.  This is used when resetting
     * the stream to a clean state so that a stale padding byte is not
     * output.
     */
    void clearPaddingPending() {
        paddingPending = false;
    }

    /** Returns whether or not a padding operation is pending.  This can
     * be used by derived classes to determine whether recalculation
     * of variables is necessary.
     */
    boolean isPaddingPending() {
        return paddingPending;
    }

    /** When padding is pending, this method will align the stream to an 8-byte
     *  boundary and record the body position.
     */
    protected void checkPadding() {
        if (paddingPending) {
            //clear the paddingPending flag so the call to align and the shared
            //recordBodyPosition methods below don't perform the operation again
            paddingPending = false;
            align(8);
            recordBodyPosition();
        }
    }

    /** If fragmentation is needed, excludes stuff written before the body of the CDR encoding
     */
	protected void recordBodyPosition() {}

    protected abstract void pad(int gap);
    
    protected abstract void align(int bound);
    
    protected abstract int alignAndReserve(int bound, int totalSize);

    protected final void completeFragment(int blockLen) {
        if (inBlock && startNewChunk==false && writingChunkMarker==false) {
            end_block(blockLen, true); // Mark end of current block
            sendFragment();
            startNewChunk = true;
            // Now set to start new chunk (in same buffer) 
        } else {
            // All the data has been out at the top level
            // or end_block has already been called
            sendFragment();

            // If writing a chunk marker, ensure there will
            // be space reserved for the block-length at the
            // end of this buffer (on the next alignAndReserve)
            if (writingChunkMarker) {
                align(4);
                rememberBlockSizePosition();
            }
        }
        clearEndFlagMarker();
    }

    /** Save the buffer position at which we will later need to write a block size.
     */
    protected abstract void rememberBlockSizePosition();

    /** Clear the information about the saved buffer position, as we no longer
     * need to fill in a block size.
     */
    protected abstract void forgetBlockSizePosition();

    /** Write the block size to the save position.
     */
    protected abstract void writeBlockSizeHere(int endPos);


    protected abstract void clearEndFlagMarker();

    protected abstract void allocateBuffer();
    
    /** Sends the current fragment; this stream does not support fragmentation.
     */
    protected void sendFragment() {
        throw new MARSHAL("OutputStream fragmentation error", 
                              1229125818, // minor code
                              CompletionStatus.COMPLETED_NO);
    }


    // Writes the endian flag set at creation time of this stream.
    public final void putEndian() throws SystemException {        
        write_boolean(littleEndian);
    }

    public final boolean littleEndian() {
        return this.littleEndian;
    }

    public void write_longdouble(double value) {
        throw new NO_IMPLEMENT ("Long Double Not Implemented (3)", 
                                              1229124492,
                                              CompletionStatus.COMPLETED_MAYBE);
    }


    /**
     * If a new chunk is due, writes its block size marker before
     * any further data.
     */
    protected final void checkChunkStart(){
        if (startNewChunk) {
            writingChunkMarker = true;
            startNewChunk = false;
            writeBlockSizeHere(0);
            writingChunkMarker = false;
            inBlock = true;
        }
    }

    public abstract void write_octet(byte i);

    protected static byte booleanToByte(boolean value){
        return value?(byte)1:(byte)0;
    }

    /**
     * Requests that a boolean be written.
     */
    public void write_boolean(boolean value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1,1);
        writeBoolean(value);
    }

	public abstract Object writePlaceHolderBoolean(boolean value); 
	public abstract void rewriteBoolean(boolean value, Object placeHolderHandle);

	public abstract Object writePlaceHolderOctet(byte value); 
	public abstract void rewriteOctet(byte value, Object placeHolderHandle);

	public abstract Object writePlaceHolderLong(int value); 
	public abstract void rewriteLong(int value, Object placeHolderHandle);

    // NOTE - assumes proper alignment - must be called after alignment check
	protected abstract void writeBoolean(boolean value); 
	
    // NOTE - assumes proper alignment - must be called after alignment check
    protected abstract void writeShort(int value, boolean littleEndian);

    // NOTE - assumes proper alignment - must be called after alignment check
    protected abstract void writeLong(int value, boolean littleEndian);

    // NOTE - assumes proper alignment - must be called after alignment check
    protected abstract void writeLongLong(long value, boolean littleEndian);


    /**
     * Writes a 16-bit signed integer quantity.
     */
    public void write_short(short value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2,2);
        writeShort(value, this.littleEndian);
    }

    /**
     * Writes a 16-bit unsigned integer quantity.
     */
    public void write_ushort(short value) {
        write_short(value);
    }

    public abstract void write_long(int i, boolean littleEndian);


    /**
     * Writes a 64-bit signed int quantity.
     */
    public void write_longlong(long value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8,8);
        writeLongLong(value, this.littleEndian);
    }

    /**
     * Writes a 64-bit unsigned integer quantity.
     */
    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    /**
     * Writes a 32-bit floating point quantity.
     */
    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    /**
     * Writes a 64-bit floating point quantity.
     */
    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }


    /**
     * Writes an array of bytes.
     *
     * The alignment flag controls whether this octet array should be
     * aligned.  It is not always, which makes it different from write_octet_array().
     */
    public abstract void write_octet_array(byte[] value, int offset, int length, 
                                    boolean align);

    public abstract void writeOctetArrayPiece(byte[] value, int offset, int length, 
                            boolean align, int pieceSize);

    /**
     * Writes the size and the name bytes of a Principal to the output stream.
     */
    public void write_Principal(Principal value) {
        write_long(value.name().length);
        write_octet_array(value.name(), 0, value.name().length);
    }

    /**
     * Write an Any to this output stream.
     */
    public void write_any(Any any) {
        if (any == null) {
            throw new BAD_PARAM("Null Param (5) - any",
                                1229124101,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        // Write the type. 
        write_TypeCode(any.type());
        // Write the value 
        any.write_value(this);
    }
    
    /**
     * Write a TypeCode to this output stream.
     */
    public void write_TypeCode(TypeCode tc) {
        if (tc == null) {
            throw new BAD_PARAM("Null Param (6) - TypeCode",
                                1229124102,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        TypeCodeImpl tcImpl;
        if (tc instanceof TypeCodeImpl) {
            tcImpl = (TypeCodeImpl) tc;
        } else {
            tcImpl = new TypeCodeImpl(orb, tc);
        }
        
        tcImpl.write_value(this);
    }

    /**
     * Writes an object as an optimised any, using type code
     * indirections where the partner supports them.
     */
    public void writeAnyOpt(Object obj) {

        final boolean optimise = isOptimisedTCVersion();

        // Check latest additions
        if (obj instanceof String) {
            writeStringAnyOpt((String) obj, optimise);
        } else if (obj == null) {
            writeNullAnyOpt(optimise);
        } else {
        
            final Object value = Utility.autoConnect(obj, orb, false);
            final TypeCodeImpl tc = (TypeCodeImpl) ValueUtility.getTypeCode(orb, value, this);
            if (optimise) {
                // See if we have already written this type
                final int ptr = getTypePosition(tc);
                if (ptr != -1){
                    // It is present, so just turn it into an indirection.
                    writeIndirection(ptr);
                } else {
                    // It is not there, so use this position
                    tc.write_value(this);
                }
            } else {
                tc.write_value(this);
            }

            // Only value, value box, objref and abstract interface kinds can follow; any other
            // kind fails with BAD_PARAM after the TypeCode has already been written.
            final int kind = tc.kind().value();
            if (kind == TCKind._tk_value) {
                this.write_value((Serializable) value);
            } else if (kind == TCKind._tk_value_box) {
                this.write_value((Serializable) value);
            } else if (kind == TCKind._tk_objref) {
                this.write_Object((org.omg.CORBA.Object) value);
            } else if (kind == TCKind._tk_abstract_interface) {
                this.write_abstract_interface(value);
            } else {
                throw new BAD_PARAM("Unexpected type for any", 1229125805, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Version of writeAnyOpt that returns the value written
     * (or PENDING_WRITE) but is otherwise the same.
     */
    public final Object fast_writeAnyOpt(Object obj) {
        final boolean optimise = isOptimisedTCVersion();

        // Check latest additions
        if (obj instanceof String) {
            writeStringAnyOpt((String) obj, optimise);
            return obj;
        } 
        if (obj == null) {
            writeNullAnyOpt(optimise);
            return obj;
        }

        final Object value = Utility.autoConnect(obj, orb, false);

        final TypeCodeImpl tc = (TypeCodeImpl) ValueUtility.getTypeCode(orb, value, this);
        if (optimise) {
            // See if we have already written this type
            final int ptr = getTypePosition(tc);
            if (ptr != -1) {
                // It is present, so just turn it into an indirection.
                writeIndirection(ptr);
            } else {
                // It is not there, so use this position
                tc.write_value(this);
            }
        } else {
            tc.write_value(this);
        }
        final int kind = tc.kind().value();
        if (kind == TCKind._tk_value) {
            return fastWriteVal((java.io.Serializable) value);
        } 
        if (kind == TCKind._tk_value_box) {
            return fastWriteVal((java.io.Serializable) value);
        } 
        if (kind == TCKind._tk_objref) {
            this.write_Object((org.omg.CORBA.Object) value);
            return value;
        } 
        if (kind == TCKind._tk_abstract_interface) {
            return fast_write_abstract_interface(value);
        }
        throw new BAD_PARAM("Unexpected type for any", 1229125811, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Fast path
     */
    private final void writeStringAnyOpt(String s, boolean optimise) {
        
        // The first string any records the position of its boxed TypeCode; later ones point back
        // to it only when the partner accepts optimised TypeCodes.
        if ((firstStringTc != -1) && optimise) {
            writeIndirection(firstStringTc);
        } else {
            firstStringTc = BOX_STRING_TC.writeValueOpt(this);
        }
        
        // Now write the contents
        this.write_value(s);
    }
    
    /**
     * Fast path
     */
    private final void writeNullAnyOpt(boolean optimise) {
        // Writes a null Serializable into an Any.  Once the null
        // type code has been written, later ones are written as
        // an indirection to it.

        if ((firstNullTc != -1) && optimise) {
            writeIndirection(firstNullTc);
            write_abstract_interface(null);
        } else {
            // For older partners the null is written as a null value type rather than a null
            // abstract interface.
            if (useOldNullTC()) {
                // Use the value type null tc
                firstNullTc = TypeCodeImpl.get_primitive_tc(TCKind.tk_value).writeValueOpt(this);
                this.write_value(null);
            } else {
                // Use the abstract interface one.
                firstNullTc = ABSTRACT_INTERFACE_TC.writeValueOpt(this);
                write_abstract_interface(null);
            }
        }
    }

    /**
     * Writes out an indirection, also automatically aligns.
     */
    public final void writeIndirection(int posIndir) {
        checkPadding();
        checkChunkStart();

        // While the tag is reserved, any chunk length that gets rewritten is told about the 8
        // bytes of the indirection, so it stays in one chunk; the count is reset before the second
        // word.
        addIndirectionBytes = 4;                    // Allow for the bytes of the indirection
        alignAndReserve(4,4);

        // Write out the indirection tag
        writeLong(-1, this.littleEndian);

        addIndirectionBytes = 0;                    // Already written
        alignAndReserve(4,4);
        writeLong(posIndir - this.get_offset(), this.littleEndian);
    }


    /**
     * Write an Object reference to the output stream.
     */
    public void write_Object(org.omg.CORBA.Object object) {
        if (object == null) {
            // write a NULL IOR and return
            IOR.NULL.write(this);
            return;
        }

        // A LocalObject cannot be marshalled
        if (object instanceof LocalObject) {
            throw new MARSHAL
                (object.getClass() + " is a LocalObject and " + 
                 "cannot be marshalled",
                 1330446340,
                 CompletionStatus.COMPLETED_MAYBE);
        }

        // Resolve DynamicStubs to the underlying stub
        if (object instanceof DynamicStub) {
            object = ((DynamicStub)object).getStub();
        }

        ObjectImpl oi = (ObjectImpl) object;
        ClientSubcontract sub = null;
        com.ibm.CORBA.iiop.IOR marshalledIOR = null;
        
        // retrieve the delegate from the ObjectImpl
        try {
            Delegate delegate = oi._get_delegate();
            
            // if it is an IBM delegate, the marshaled IOR can be
            // taken from the ClientSubcontract
            if (delegate instanceof ClientSubcontract) {   
                sub = (ClientSubcontract) delegate;
                marshalledIOR = sub.marshal();
            }
            else if (delegate instanceof DisconnectedDelegate) {
                // Just fall through, need special support for uninitialized
                // remote reference.
            } else {
                // non-IBM delegate: only log it
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, "received non-IBM delegate of type", Trc.clz(delegate), CLASS, "write_Object:1066");
                }
            }
        } catch (BAD_OPERATION ex) {
            // object isn't exported, handle below
        } catch (Exception ex) {
            // some other error, log it
            Trc.ffdc(ex, CLASS, "write_Object:1072");
        }
        
        // A Stub is connected to this ORB; any other object is connected through internalConnect,
        // after which its delegate is assumed to be a ClientSubcontract.
        if (sub == null) {
            // A subcontract was not found.
            if (object instanceof Stub) {
                // "connect" the stub and get subcontract
                try {
                    ((Stub) object).connect(orb);
                } catch (RemoteException ex) {
                    Trc.ffdc(ex, CLASS, "write_Object:1083");
                    MARSHAL e = new MARSHAL(object.getClass() +
                                   " is a CORBA Stub, no IOR: servant was not " +
                                   "connected to ORB",
                                   1229125797,
                                   CompletionStatus.COMPLETED_MAYBE);
                    e.initCause(ex);
                    throw e;
                }
            } else {
                // otherwise export it
                ((com.ibm.rmi.corba.ORB)orb).internalConnect(object);
            }
            sub = (ClientSubcontract) oi._get_delegate();
        }
        
        // if we don't have a marshalled IOR yet, get it here ...
        if (marshalledIOR == null) {
            // Special case for client callbacks
            if (sub.isClientCallback()) {
                marshalledIOR =
                    sub.getCallbackIOR(connInfo.getLocalHost(),
                                       connInfo.getLocalPort());
            }
            else {
                // Else use the regular subcontract marshal
                marshalledIOR = sub.marshal();
            }
        }

        // final step to marshall to the target stream.
        marshalledIOR.write(this);
    }


    /**
     * Writes an abstract interface type. The helper classes for all 
     * abstract interfaces will call this method.
     */
    public void write_abstract_interface(java.lang.Object obj){
        // If it is a remote stub write it out as an object.

        if (fast_write_abstract_interface_as_Object(obj))
            return;

        // Otherwise, treat it as a value
        try {
            write_value((java.io.Serializable)obj);
        }
        catch (ClassCastException e) {
            Trc.ffdc(e, CLASS, "write_abstract_interface:1125");
            if (obj instanceof java.io.Serializable)
                throw e;
            else
                Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }
    }

    /**
     * Writes the discriminator: true followed by an IOR for a connected CORBA object, false
     * otherwise. A disconnected stub falls through to be written as a value.
     */
    private final boolean fast_write_abstract_interface_as_Object(Object ref) {
        // If the object is a connected remote stub then write it out as an object.
        if ( ref != null && ref instanceof org.omg.CORBA.Object ) {
            
            // Resolve DynamicStubs to the underlying stub
            if (ref instanceof DynamicStub) {
                ref = ((DynamicStub)ref).getStub();
            }

            final ObjectImpl oi = (ObjectImpl) ref;

			try {
			    if (!(oi._get_delegate() instanceof DisconnectedDelegate)) {
			        this.write_boolean(true);
			        this.write_Object(oi);
			        return true;
			    }
			} catch (BAD_OPERATION ex) {
				// The _get_delegate might not make sense.. 
			}
        }
        this.write_boolean(false);
        return false;
    }

    /**
     * Writes an object as an abstract_interface, where the return
     * value of this function can be used to ascertain what was written.
     */
    public final java.lang.Object fast_write_abstract_interface(final java.lang.Object ref) {
        if (fast_write_abstract_interface_as_Object(ref))
            return ref;
        
        return fastWriteVal((java.io.Serializable)ref);
    }


    /**
     * Writes a value type.
     * Defined in org.omg.CORBA.portable.ValueOutputStream.
     */
    public void write_value(final Serializable object, final Class rep_id_of_type_if_ambiguous) {
        write_value(object);
    }

    /**
     * Write value with explicit runtime type.
     */
    public final void write_value(final Serializable object, final String repository_id) {
        // The handler is taken from the pool only when the stream has none, so a nested
        // write_value reuses the outer handler and only the outermost call returns it to the pool.
        boolean iOwnThis = false;       
        if (fastWriteVal(object, repository_id) != PENDING_WRITE)
            return; // value has already been written
        try {
            // call the value handler
            if (valueHandler == null) {
                iOwnThis = true;
                valueHandler = ValueHandlerPool.getValueHandler(); 
            }

      
            // Save the current mustChunk state
            final boolean saveMustChunk = this.prevMustChunk;
            
            valueHandler.writeValue(this, (java.io.Serializable) currentObject,
                        streamFormatVersion);  // pass the stream format version to use

            postFastWriteVal(saveMustChunk);
        }
        catch( OutOfMemoryError err ) {
            Trc.ffdc("Caught OOM: " + err, CLASS, "write_value:1204");
            throw new NO_MEMORY( 
                        "Unable to write value : " + err.getMessage(),
                        1229126020,
                        CompletionStatus.COMPLETED_NO ) ;
        }
        finally{            
            if (iOwnThis) {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }
    }

    /**
     * Write value without RunTime type, this will only work for
     * value types.
     */
    public void write_value(final Serializable object) {
          write_value(object, (String)null);
    }


    // Finishes a value: writes the end tag and restores the
    // previous chunking state.
    public final void postFastWriteVal( final boolean saveMustChunk ) {
        if (mustChunk) {
            end_block(); // flush this block
            writeEndTag(true);
        } else {
            writeEndTag(false);
        }

        // Restore previous mustChunk state
        mustChunk = saveMustChunk;
        if (mustChunk)
          start_block();  
    }

    public final java.lang.Object fastWriteVal(final java.io.Serializable object) {
        return fastWriteVal(object, null);
    }
    
    /**
     * Returns the object when it was written completely, or PENDING_WRITE for any type that needs
     * the value handler; null is written as a zero tag and a repeated object as an indirection.
     */
    private final java.lang.Object fastWriteValInternal(final java.io.Serializable object, final String repId) {

        // Handle the null object.
        if (object == null) {
            write_long(0);
            return object;  // Fully serialized 
        }   

        // try an indirection
        Object indirection = null;
      
        // valueCache is keyed by identity, so two equal but distinct objects are each written in
        // full.
        if (valueCache != null && (indirection=valueCache.get(object))!=null){
            writeIndirection(((Integer)indirection).intValue());
            return object;
        }

        // Save the current mustChunk state
        final boolean saveMustChunk = this.mustChunk;

        // ensure that we are not inside a block when we start this
        // (this can be the cause when this is a value inside a value field
        // within a value) 
        if (inBlock) {
            end_block(); // flush this block
        }

        if (object instanceof String) {
            writeString((String)object);
        } else if (object instanceof Class) {
            // Class objects are written the same as the com.ibm.org.omg.CORBA.ValueDef_ClassDesc
    	    if (repId == null) {
                final String clsRepId = RepositoryId.kClassDescValueRepID;
                writeClass(clsRepId, (Class) object);
            } else {
                writeClass(repId, (Class) object);
            }
        } else if (object instanceof ValueBase){
            final Class aClass = object.getClass(); // Get class of the value type
            writeValueBase((ValueBase) object, aClass);
        } else if (object instanceof IDLEntity) {
            writeIDLEntity((IDLEntity) object);
        } else {
            // Signify that the value was not fully written.
            return PENDING_WRITE;
        }
        
        postFastWriteVal(saveMustChunk);
        
        return object;            
    }
    
    /**
     * Gives the partner-specific transformer the first chance to replace the value, then tries the
     * direct paths; PENDING_WRITE means only the value tag and repository id have been written and
     * the caller must marshal currentObject and then call postFastWriteVal.
     */
    public final java.lang.Object fastWriteVal(final java.io.Serializable val, final String repositoryId) {
        java.io.Serializable obj = writeValueTransformer.transformValue(val, getPartnerMajor());
        final Object retVal = fastWriteValInternal(obj, repositoryId);
        if (retVal != PENDING_WRITE) {
            return retVal; // Completed
        }
            
        // Save the mustChunk value so that it may used again
        prevMustChunk = mustChunk;
	
        // Must write it out ...
        Class clazz = obj.getClass();
        final String id;
        java.io.Serializable altObj = null; // object before writeReplace
        final java.io.Serializable origObj = obj;      
        
        if (clazz.isArray()) {
            id = RepositoryId.createSequenceRepID(clazz, getOldSUID(), getPartnerMajor(), getPartnerMinor());
            if (mustChunk) {
                updateIndirectionTable(writeValueTag(true,false,clazz),obj,origObj);
                writeRepositoryId(id);
                start_block();
                end_flag--;
            } else {
                updateIndirectionTable(writeValueTag(false,false,clazz),obj,origObj);
                writeRepositoryId(id);
                // Balanced by the increment in writeEndTag(false)
                if (useOldNestingDepths())
                    end_flag--;
            }
            currentObject = obj;
            return PENDING_WRITE;
        }

        altObj = obj;
        // Custom marshalling uses writeReplace to obtain an object
        ObjectStreamClass osc = ObjectStreamClass.lookup(clazz, getPartnerMajor(), getPartnerMinor());
        // A writeReplace result that differs from the original restarts the checks, because the
        // replacement may be null, a String, a Class or an IDL type that is written directly.
        if ((obj=osc.writeReplace(obj))!=altObj) {
            // The object may have changed, and we must then run the
            // value checks over the new object.
            if (obj == null) {
                write_long(0);
                return obj;  // Fully serialized 
            }

            // find the new class of the object
            final Class altClazz = clazz;
            if ((clazz = obj.getClass()) != altClazz) {
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, altClazz, clazz, 
                             CLASS, "fastWriteVal:1364");
                }
                osc = ObjectStreamClass.lookup(clazz, getPartnerMajor(), getPartnerMinor());
            }
            
            // Start again, and check if this is a string etc ...
            Object tryObj = fastWriteValInternal(obj, repositoryId);
            if (tryObj != PENDING_WRITE) {
                return tryObj; // Completed
            }
        }
        // Note - this chunks ALL customIDL value types.
        if (osc.isCustomIDL()){
            mustChunk=true;
        }
        
        id  = RepositoryId.createForJavaType(clazz, getOldSUID(), getPartnerMajor(), getPartnerMinor());

	    if (mustChunk) {
                updateIndirectionTable(writeValueTag(true,false,clazz),obj,origObj);
                writeRepositoryId(id);
                
                // start_block and the value tag do not open a new end tag level of their own, so
                // the depth counter is lowered here; writeEndTag raises it again to keep the two
                // balanced.
                end_flag--;             // This doesn't correspond to a new terminator 
                start_block();
            } else {
                updateIndirectionTable(writeValueTag(false,false,clazz),obj,origObj);
                writeRepositoryId(id);
            // Balanced by the increment in writeEndTag(false)
            if (useOldNestingDepths())
                end_flag--;
            }
        currentObject = obj;
        return PENDING_WRITE;
    }


    /**
     * Boxed values use the helper's repository id and writer, with the same null, indirection and
     * chunking rules as fastWriteVal.
     */
    public void write_value(final Serializable object,final BoxedValueHelper factory) {
        try {
    	    if (object == null){
    		    write_long(0);
                return;
            }

    	    if (valueCache != null && valueCache.containsKey(object)) {
                writeIndirection(valueCache.get(object).intValue());
                return;
            }

            // Save the current mustChunk state
            final boolean saveMustChunk = this.mustChunk;

    	    if (this.mustChunk) {
  		        if (inBlock) {
                    end_block(); // flush this block
                }

  		        final int posVal = writeValueTag(true,false,object.getClass());                    
                writeRepositoryId(factory.get_id());

                // Update the indirection tables for this object
                updateIndirectionTable(posVal, object, object);
                start_block();
                end_flag--;             // This doesn't correspond to a new terminator 
  	        } else {
        		final int posVal = writeValueTag(false,false,object.getClass());

                writeRepositoryId(factory.get_id());

                // Update the indirection tables for this object
                updateIndirectionTable(posVal, object, object);
                
                // Balanced by the increment in writeEndTag(false)
                if (useOldNestingDepths())
                    end_flag--;
    	    }
    	    factory.write_value(this, object);             

            postFastWriteVal(saveMustChunk);
        }
        catch( OutOfMemoryError err ) {
            Trc.ffdc("Caught OOM: " + err, CLASS, "write_value(Serializable,BoxedValueHelper):1439");
            throw new NO_MEMORY( 
                        "Unable to write value : " + err.getMessage(),
                        1229126021,
                        CompletionStatus.COMPLETED_NO ) ;
        }
    }

    public final int get_offset() {
        return get_offset(false);
    }

    public abstract int get_offset(boolean forChunkLength);

    /**
     * Chunk lengths are 4-byte longs, so the stream is aligned before the length position is
     * remembered.
     */
    public final void start_block() {
        checkPadding();
        align(4); // Chunk sizes start on a 4-byte boundary
        rememberBlockSizePosition();
        startNewChunk=true;
        inBlock=true;
    }

    public final void end_block() {
        end_block(0,false);
    }

    /**
     * With more=false and no data written since start_block, the reserved length slot is discarded
     * instead of writing a zero-length chunk.
     */
    public final void end_block(int size, boolean more){
        // If we are not in a block then ignore the end_block()
        if (!inBlock) {
            return;
        }

        if (!more) {
            // In the case where more is false, we are totally completed 
            // with the chunked data for a buffer.
            inBlock=false; // Outputting end tag ...

            // If nothing has been written and we are waiting for 
            // the first block, then we must execute this code
            // to prevent a 0-size chunk from being output
            if (startNewChunk) {
                forgetBlockSizePosition();
                startNewChunk=false;
                // We have no need to do anything else in this case ...
                return;
            }
        }

        // Non-conditional startNewChunk value false.  If we call
        // end-block here, then we know that we have finished the chunk.
        // This flag can be re-set later, but it will be re-set to false
        // at this point.
        startNewChunk = false;

        rewriteBlockSize(size, addIndirectionBytes);
        forgetBlockSizePosition();
    }

    protected abstract void rewriteBlockSize(int size, int addIndirectionBytes);

    public final void start_value(String rep_id) {
        end_block(); // have to close the previous chunk if open
        mustChunk=true;
        writeValueTag(true,false,null);
        writeRepositoryId(rep_id);
        start_block();
        end_flag--;             // This doesn't correspond to a new terminator
    }

    public final void end_value() {
        end_block(); // flush this block
        
        writeEndTag(true);
        start_block();                       // Need back in a valid block state
    }
    

    public final org.omg.CORBA.ORB orb() {
        return orb;
    }

    /**
     * Cached on first use; an ORB set to always use OMG 4796 forces the optimised form whatever
     * the partner is.
     */
    public final boolean isOptimisedTCVersion(){
	    if (!checkedOptimisedTCVersion) {
            if (orb instanceof ORB && ((ORB) orb).getAlwaysUseOMG4796())
                optimisedTCVersion=true;
            else
                optimisedTCVersion=PartnerVersionUtil.isOptimisedTCVersion(getPartnerMajor(), getPartnerMinor());
            
            checkedOptimisedTCVersion=true;
    	}
    	return optimisedTCVersion;
    }

    /**
     * The answer is cached after the first call, so the partner version must be known by then.
     */
    protected final boolean useOldNullTC(){
        if (!checkedOldNullTC) {
            oldNullTC = PartnerVersionUtil.useOldNullTC(getPartnerMajor(), getPartnerMinor());
            checkedOldNullTC = true;
        }
        return oldNullTC;
    }

    /**
     * Writes length booleans of the array starting at offset.
     * The length itself is not written.
     */
    public void write_boolean_array(boolean value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (7) - boolean array", 1229124103,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        // alignAndReserve may grant fewer elements than requested when the buffer or fragment
        // fills, so the loop writes in pieces until the whole length is written.
        int loopCount=0;
        while (loopCount < length){
            final int writeSize = alignAndReserve(1, length - loopCount);
            
            for (int i=0; i< writeSize;i++)
                writeBoolean(value[offset + loopCount++]);
        }
    }


    /**
     * Writes length shorts of the array starting at offset.
     * The length itself is not written.
     */
    public void write_short_array(short value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (10) - short_array", 1229124106,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        int loopCount = 0;
        while (loopCount < length) {
            // The reserve is passed in bytes, but the returned count is used as a number of
            // elements.
            final int writeSize = alignAndReserve(2, 2*(length - loopCount));
            for (int i = 0; i< writeSize; i++)
                writeShort(value[offset+loopCount++], this.littleEndian);
        }
    }

    /**
     * Writes length unsigned shorts of the array starting at offset.
     * The length itself is not written.
     */
    public void write_ushort_array(short value[], int offset, int length) {
        write_short_array(value, offset, length);
    }

    /**
     * Writes length ints of the array starting at offset.
     * The length itself is not written.
     */
    public void write_long_array(int value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (11) - ushort_array", 1229124107,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        int loopCount = 0;
     	
        while (loopCount < length) {
            final int writeSize = alignAndReserve(4, 4*(length - loopCount));
            for (int i = 0; i < writeSize;i++)
                writeLong(value[offset+loopCount++], this.littleEndian);
        }
    }

    /**
     * Writes length unsigned ints of the array starting at offset.
     * The length itself is not written.
     */
    public void write_ulong_array (int value[], int offset, int length) {
  	    write_long_array(value, offset, length);
    }

    /**
     * Writes length longs of the array starting at offset.
     * The length itself is not written.
     */
    public void write_longlong_array(long value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (12) - ulong_array", 1229124108,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        int loopCount = 0;
        while (loopCount < length) {
            final int writeSize = alignAndReserve(8, 8*(length-loopCount));
            for (int i = 0; i< writeSize; i++) 
                writeLongLong(value[offset+loopCount++],this.littleEndian);
        }
    }

    /**
     * Writes length unsigned longs of the array starting at offset.
     * The length itself is not written.
     */
    public void write_ulonglong_array(long value[], int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    /**
     * Writes length floats of the array starting at offset.
     * The length itself is not written.
     */
    public void write_float_array(float value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (13) - ulonglong_array", 1229124109,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        int loopCount = 0;
	    
        while (loopCount < length) {
  	    int numAlignedAndReserved = alignAndReserve(4, 4*(length-loopCount));
            for (int i = 0; i<numAlignedAndReserved; i++) 
                writeLong(Float.floatToIntBits(value[offset + loopCount++]),this.littleEndian);
        }
    }

    /**
     * Writes length doubles of the array starting at offset.
     * The length itself is not written.
     */
    public void write_double_array (double value[], int offset, int length){
        if( value == null )
            throw new BAD_PARAM("Null Param (14) - double_array", 1229124110,
                                CompletionStatus.COMPLETED_MAYBE);

        if( length <= 0 )
            return;

        checkPadding();
        checkChunkStart();

        int loopCount = 0;
	
        while (loopCount < length) {                
      	    int numAlignedAndReserved = alignAndReserve(8, 8*(length-loopCount));
                for (int i = 0; i<numAlignedAndReserved; i++) 
                    writeLongLong(Double.doubleToLongBits(value[offset + loopCount++]),this.littleEndian);
        }
    }


    /**
     * Writes length Strings of the array starting at offset.
     * The length itself is not written.
     */
    public final void write_string_array (java.lang.String value[], int offset, int length) {
        if( value == null )
            throw new BAD_PARAM("Null Param (15) - string_array", 1229124111,
                                CompletionStatus.COMPLETED_MAYBE);

        // Only the strings are written; there is no count, and a null element is passed on to
        // write_string.
        for( int i = 0; i < length; i ++ )
            write_string( value[i+offset] );
    }

    /**
     * Writes length Anys of the array starting at offset.
     * The length itself is not written.
     */
    public final void write_any_array(Any[] value, int offset, int length) {
        for( int i = 0; i < length; i ++ )
            write_any(value[i+offset]);
    }

    protected boolean fragmenting() {      
        return fragmentSize() > 0;
    }
    /**
     * Computed once: -1 means not yet known, and 0 means no fragmentation. A negative ORB setting
     * is treated as 0.
     */
    protected int fragmentSize() { 
    	if (fragSize == -1) {
            fragSize = 0;
	    if (isFragmentable() && orb instanceof ORB) {
	        fragSize = ((ORB) orb).getFragmentSize();
                if (fragSize < 0)  // No fragmentation if less than zero
                    fragSize = 0;
            }
        }
        return fragSize; 
    }
    
    /**
     * With CFW fragmentation the 16-byte CFW header is subtracted. For example, a fragment size of
     * 1024 gives a buffer of 1008.
     */
    protected int bufferSize() {
        if (fragmentSize() > 0) {            
            // When using CFW, the CFW header needs to subtracted from the buffer size
            return this.useCFW ? fragSize - CFW_FRAG_SIZE_OFFSET : fragSize;    

        } else {

            // Take the buffer length determined by the constructor input parameter if specified
            return this.requestedBufLen > 0 ? this.requestedBufLen : DEFAULT_BUFFER_SIZE;
        }
    }
    
    protected final int getTcsC() {
    	if (tcsChar == -1) {
    		tcsChar = connInfo.getCharCodeSet();
        }
    	return tcsChar;
    }

    /**
     * Falls back from the connection to the ORB default and then to 65792 when both are 0.
     */
    protected final int getTcsW() {
    	if (tcsWChar == -1){
    		tcsWChar = connInfo.getWCharCodeSet();
    		if (tcsWChar == 0 && orb instanceof ORB)
    			tcsWChar = ((ORB) orb).getWCharDefault();
    		if (tcsWChar == 0)
    			tcsWChar = 65792; // UTF-16
        }
    	return tcsWChar;
    }

    /**
     * end_flag is cleared only when the subclass actually reset its buffer.
     */
    public final void reset(){
        final boolean reset = resetBufferData();
    	if (reset) {
            end_flag=0;
        }
    }

    protected abstract boolean resetBufferData();
        
    public final boolean getPrevMustChunk(){
        return prevMustChunk;
    }

    public final java.io.Serializable getCurrentObject() {
        return (java.io.Serializable) currentObject;
    }

    public final boolean getOldSUID() {
        if (oldSUID==-1){
            if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor())){
                oldSUID = 1;
            } else {
                oldSUID = 0;
            }
        }
        return (oldSUID==1);
    }
    
    public static int getDefaultBufferSize(){
        return DEFAULT_BUFFER_SIZE;
    }
    
    /**
     * Stack trace elements are not cached for partners that need the old Throwable format, so
     * repeated ones are written again in full.
     */
    private final void updateValueCache(int postVal, Object o){
        // Stack trace elements are not cached for partners that
        // need the old Throwable format.
        if (((o instanceof StackTraceElement[] || o instanceof StackTraceElement)) && 
            PartnerVersionUtil.needOldThrowable(getPartnerMajor(), getPartnerMinor()))
            return; // Do NOT add to cache in this case.
        
        valueCache.put(o,new Integer(postVal));
    }

    /**
     * Both the object and its pre-writeReplace original map to the same value tag position.
     */
    private final void updateIndirectionTable(int postVal,  Object obj, Object origObj){
        if (valueCache == null) {
            valueCache = new IdentityHashtable();
        }
        updateValueCache(postVal, obj);
        if (origObj != obj){ // Contract for streamformatversion 2 writeValue:
            updateValueCache(postVal, origObj);
        }
    }
                
    /**
     * The id is cached under the escaped or unescaped form actually written, and repeats become
     * indirections to the length word; the cached position is offset minus 4.
     */
    private final void writeRepositoryId(String repId){
        boolean altEncoding = interop.useAlternativeRepIDEncoding.inUse();
                
        // With the alternative encoding the id is unescaped and
        // converted using the char code set.
        if (altEncoding) {
            repId = RepositoryId.unescape(repId);
        }
        
        byte[] tmp = null;
        
        // try an indirection ...
        if (repositoryIdCache != null && repositoryIdCache.containsKey(repId)){
            writeIndirection(((Integer) repositoryIdCache.get(repId)).intValue());
            return;
        }

        // The default encoding is Latin-1 bytes plus a terminating NUL, so characters above 0xFF
        // throw INTERNAL. For example, "IDL:A:1.0" gives 10 bytes.
        if (!altEncoding) {
            tmp = RepositoryId.getByteArray(repId);
            if (tmp == null) {
                int tmpLen = repId.length();
                // add one for NULL termination
                tmp = new byte[tmpLen+1];
                char[] tmpBuf = repId.toCharArray();
                for (int i = 0 ; i < tmpBuf.length; i++) {
                    if (tmpBuf[i] > (char)0xFF) {
                        throw new INTERNAL( 
                            "Tried to marshal a Repository ID containing characters " +
                            "that are not part of the ISO Latin-1 character set. " +
                            "Repository ID=" + repId,
                        1229125061,
                        CompletionStatus.COMPLETED_NO);
                    }
                    tmp[i] = (byte)tmpBuf[i];
                }
                // NULL terminate
                tmp[tmpLen] = (byte)0;
                RepositoryId.setByteArray(repId, tmp);
            }
        } else {
            tmp = convertStringToTcsBytes(repId);
        }
        
        final int len = tmp.length; 

        checkPadding();
        checkChunkStart();

        // The length and all id bytes are reserved together so that the id is not split.
        alignAndReserve(4,4+len);
        
        writeLong(len, this.littleEndian);            // Write the length
        
        if (repositoryIdCache == null) {
            repositoryIdCache = new Hashtable();
        }
        repositoryIdCache.put(repId, new Integer(this.get_offset() - 4)); // 4 for len
        write_octet_array(tmp,0,len,false); // Do NOT align (already done by writeLong)
    }

    protected abstract byte[] convertStringToTcsBytes(String s);


        
    /**
     * The codebase is cached by string and points at pos, the offset after the value tag.
     */
    private final void write_codebase(String urlString, int pos){
        // Use an indirection if it is present
        if (codebaseCache != null && codebaseCache.containsKey(urlString)){
            writeIndirection(((Integer) codebaseCache.get(urlString)).intValue());
        } else {
            // Write out the string ...
            write_string(urlString);
            // Cache the URL string
            if (codebaseCache == null)
                codebaseCache = new Hashtable();
            codebaseCache.put(urlString,new Integer(pos));
        }
    }
        
    /**
     * This method closely follows the specification of writing chunks for
     * value types.  
     * @return the position at which the value tag was written.
     */
    private final int writeValueTag(boolean mustChunk, boolean isSingleton, Class clz){
        int valueTag; 
        int postVal;
        String urlString = null;
        if (clz != null 
                    && (!(orb instanceof ORB) ||
                        ((ORB)orb).getCodebaseURLEnabled()) ){
            urlString = Util.getCodebase(clz);
        }
        
        if (mustChunk && isSingleton) {
            if (urlString == null) {    
                valueTag = RepositoryId.kPreComputed_StandardRMIChunked_NoRep;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;
            } else {
                valueTag = RepositoryId.kPreComputed_CodeBaseRMIChunked_NoRep;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;
                write_codebase(urlString,get_offset());
            }
         } else if (mustChunk && !isSingleton) {
            if (urlString == null) {
                valueTag = RepositoryId.kPreComputed_StandardRMIChunked;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;          
            } else {
                valueTag = RepositoryId.kPreComputed_CodeBaseRMIChunked;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;
                write_codebase(urlString,get_offset());
            }
         } else {
            if (urlString == null) {
                valueTag = RepositoryId.kPreComputed_StandardRMIUnchunked;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;              
            } else {
                valueTag = RepositoryId.kPreComputed_CodeBaseRMIUnchunked;
                write_long(valueTag);
                postVal = this.get_offset(true)-4;
                write_codebase(urlString,get_offset());
            }
        }
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, "write value tag ", Trc.hex(valueTag),
                                        " index_hex " , Trc.hex(postVal),
                                        CLASS, "writeValueTag:2003");
        }
        return postVal;
    }
    
    /* Writes an IDLEntity value through the write method of its
     generated Helper class. */
    private void writeIDLEntity(final IDLEntity ent) {
        mustChunk = true;
        // This is a class defined in IDL
        
        final java.lang.Class clz  = ent.getClass(); // Get class of the value type
        final String repositoryIdentifier = RepositoryId.createForJavaType(clz, false, getPartnerMajor(), getPartnerMinor());
        final String urlString = Util.getCodebase(clz);
        final int posVal = writeValueTag(true,false,clz);                    
        
        // Update the indirection tables for this object
        updateIndirectionTable(posVal,  ent, ent);

        writeRepositoryId(repositoryIdentifier);

        end_flag--;             // This doesn't correspond to a new terminator 
        start_block();
        try {
            final ClassLoader defined_loader = clz == null ? null: clz.getClassLoader();
            
            final Class aHelperClass =
                Utility.loadClassForClass(clz.getName() + "Helper",
                                          urlString, defined_loader, clz,defined_loader);
            
            final Class[] argTypes = new Class[2];
            argTypes[0] = OutputStream.class;
            argTypes[1] = clz;
            final Method writeMeth = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction(){
                  public Object run() throws NoSuchMethodException {
                      return aHelperClass.getMethod("write", argTypes);
                  }
                });
            
            writeMeth.invoke(null,this,ent);
        }
        catch( ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "writeIDLEntity:2050");
            MARSHAL mEx = new MARSHAL( "ClassNotFoundException: "
                                        + e.getMessage(),
                                        1229125798,
                                        CompletionStatus.COMPLETED_NO ) ;
            mEx.initCause(e);
            throw mEx;
        }
        catch( PrivilegedActionException e) {
            Exception innerException = e.getException();
            Trc.ffdc(innerException, CLASS, "writeIDLEntity:2058");
            MARSHAL mEx = new MARSHAL( "PrivilegedActionException:"
                                        + innerException.getMessage(),
                                        1229125799,
                                        CompletionStatus.COMPLETED_NO );
            mEx.initCause(innerException);
            throw mEx;
        }
        catch( IllegalAccessException e) {
            Trc.ffdc(e, CLASS, "writeIDLEntity:2065");
            MARSHAL mEx = new MARSHAL( "IllegalAccessException :" 
                                        + e.getMessage(),
                                        1229125800,
                                        CompletionStatus.COMPLETED_NO );
            mEx.initCause(e);
            throw mEx;
        }
        catch( InvocationTargetException invEx) {
            Throwable innerThrowable = invEx.getTargetException();
            if (innerThrowable instanceof ThreadDeath) {
                throw (ThreadDeath) innerThrowable;
            }
    
            // System exceptions thrown by the helper are rethrown; other Throwables become
            // MARSHAL, and ThreadDeath is rethrown.
            if (innerThrowable instanceof Exception) {

                // Exceptions from the helper are logged and passed to the caller.
                Trc.ffdc((Exception) innerThrowable, CLASS, "writeIDLEntity:2076");
                if (innerThrowable instanceof SystemException) {
                    throw (SystemException) innerThrowable;
                }
            }
            else {
                Trc.ffdc(innerThrowable + ":" + innerThrowable.getMessage(),
                         CLASS, "writeIDLEntity:2078");
            }
            MARSHAL mEx = new MARSHAL( "InvocationTargetException:" + 
                                        innerThrowable.getMessage(),
                                        1229125801,
                                        CompletionStatus.COMPLETED_NO ) ;
            mEx.initCause(innerThrowable);
            throw mEx;
        }
    }

    private void writeIDLValue(final java.io.Serializable object, final String repo_id){
        if (object instanceof StreamableValue)
            ((StreamableValue)object)._write(this);
        else if (object instanceof CustomValue)
            ((CustomValue)object).marshal(this);
        else 
            Utility.getHelper(object.getClass(),null,repo_id).write_value(this, object);
    }

    protected abstract void writeEndTag(int end_flag);

    /**
     * Under old nesting depths the counter goes up for every value, chunked or not; otherwise only
     * when an end tag is sent.
     */
    private void writeEndTag(final boolean send_end_tag) {
        if (send_end_tag) {
            writeEndTag(end_flag);
            if (!useOldNestingDepths())
                end_flag++;
        }
        if (useOldNestingDepths())
            end_flag++;
    }



    private void writeClass(final String repId, final Class aClass) {
        if (mustChunk) {
            updateIndirectionTable(writeValueTag(true,false,null), aClass, aClass); // no code base
                if (repId != null)
                    writeRepositoryId(repId);
                else
                    writeRepositoryId(RepositoryId.kClassDescValueRepID);
                start_block();
                end_flag--;             // This doesn't correspond to a new terminator 
                Utility.writeClassValue(this, aClass);
            } else {
            updateIndirectionTable(writeValueTag(false,false,null), aClass, aClass); // no code base
                    if (repId != null)
                        writeRepositoryId(repId);
                    else
                        writeRepositoryId(RepositoryId.kClassDescValueRepID);
                // Balanced by the increment in writeEndTag(false)
                if (useOldNestingDepths())
                    end_flag--;
                Utility.writeClassValue(this, aClass);
            }
        }

    private void writeString(final String str) {
        if (mustChunk) {
            updateIndirectionTable(writeValueTag(true,false,null), str, str); // no code base
                writeRepositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
                start_block();
                end_flag--;             // This doesn't correspond to a new terminator 
            write_wstring(str);       
        } else {
            updateIndirectionTable(writeValueTag(false,false,null), str, str); // no code base
            writeRepositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
            // Balanced by the increment in writeEndTag(false)
            if (useOldNestingDepths())
                   end_flag--;
                   write_wstring(str);
            }
        }

    private void writeValueBase(final ValueBase base, final Class aClass){
        mustChunk = true;
        java.io.Serializable object = base;
        updateIndirectionTable(writeValueTag(true,false,aClass), base, base);
            final String repositoryID = base._truncatable_ids()[0];
            writeRepositoryId(repositoryID);

        end_flag--;             // This doesn't correspond to a new terminator
        start_block();
        writeIDLValue(object, repositoryID);
    }

        
    // Wrappers for ValueOutputStream
    public void writeSystemException(SystemException ex){
        com.ibm.rmi.util.Utility.writeSystemException(ex, this);
    }

    public void write_Abstract(Object obj){ write_abstract_interface(obj);}
    public void write_Value(Serializable obj){ write_value(obj); }
        
    // DataOutputStream implementations ...
    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
    private static String[] _ids = new String [] { _id };
    
    public String[] _truncatable_ids(){ return _ids; }
    

    /**
     * Prints this buffer out on the standard output
     * stream (Useful for debugging).
     */
    public abstract void printBuffer();
        
    protected boolean haveCheckedOldNestingDepths;    
    protected boolean useOldNestingDepths;    
        
    protected boolean useOldNestingDepths(){
        if (!haveCheckedOldNestingDepths){
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());      
            haveCheckedOldNestingDepths = true;
        }     
        return useOldNestingDepths;
    }

    public final boolean isFragmentable(){
        return fragmentable;
    }

    /**
     * Clears the per-message caches; the repository id and codebase caches are kept.
     */
    public void close(){
        typeMap = null;
        currentObject = null;
        if (valueCache != null){ 
            valueCache.clear();
            valueCache = null;
        }
        if (valueHandler != null) {
            valueHandler.reset();
    	    valueHandler = null;
    	}
    }

    private static final long serialVersionUID = 0L;

    // Streams are not serializable
    private void writeObject(ObjectOutputStream stream) throws IOException {
    	NotSerializableException e = new NotSerializableException(this.getClass().getName());
    	Trc.ffdc(e, CLASS, "writeObject:2277");
        throw e;
    }

}
