package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;

/**
 * Reads GIOP messages
 *
 */
public class MessageReader extends GIOPReadContext implements NextMessageHandler, Runnable
{
	/**
	 * Class name used as the trace source in every Trc call below.
	 */
	static final private String CLASS = MessageReader.class.getName();

	// Buffer size used for initial requests
	private final int bufferSize;

	/**
	 * A GIOP header is 12 bytes and carries the body size; the whole message is this plus msgSize.
	 */
	private final static int GIOP_HDR_LEN = 12;

	// Empty permanent buffer arrays
	private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
	/**
	 * A shared empty array, so buffers is never null before the first read.
	 */
	private static WsByteBuffer[][] EMPTY_SPARES = { EMPTY };

	// Invariant components exist while virtual connection exists
	private VirtualConnection virtualConnection; // Necessary to allow only one read
	private TCPReadRequestContext tcpContext; // One per virtual connection
	private ThreadPool threadPool; //Get it once per message reader
	private String threadPoolName;
	private final GIOPChannelPlugin giopPlugin;
	private final GIOPConnection giopConn; // TODO: make Connection interface for this
	private ORB orb; // External reference

	/////////// State for current message //////////

	// Buffer of the GIOP header of current message
	private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];

	// Buffers holding the received data that has not been handled yet
	private WsByteBuffer[][] spareBufferArrays = EMPTY_SPARES;
	/**
	 * Holds the received bytes not yet handed out as messages; bytesAvailable must always equal
	 * the total remaining() across this array.
	 */
	private WsByteBuffer[] buffers = spareBufferArrays[0];

	///////////// State for all messages //////////////

	// Total number of bytes available in read buffers
	private int bytesAvailable = 0;

	// Whether this is a server or not
	private final boolean isServer;

	// Stores state about the partial read being done - also has
	// state of whole Channel.
	private final TransportConnection transport;

	// Constructor (one per object, never used twice) A virtualConnection,
	// connection and config can be used more than once.
	MessageReader(VirtualConnection vc,
				 TransportConnection transport,
				 TCPReadRequestContext rsc,
				 GIOPConnection connection,
				 GIOPChannelConfig config,
				 GIOPChannelPlugin giopPlugin,
				 String threadPoolName,
				 boolean isServer)
	{
		this.virtualConnection = vc;
		this.transport = transport;
		this.tcpContext = rsc;
		this.giopConn = connection;
		this.orb = config.getOrb();
		this.threadPoolName = threadPoolName;
		this.giopPlugin = giopPlugin;
		this.isServer = isServer;
		this.bufferSize = config.getBufferSize();
	}

	/**
	 * Reads the most recent GIOP message.
	 * 
	 * @return true if the current thread should go on reading, false
	 * if a new read must not be started by it.
	 */
	private boolean readGIOPMessage() throws Exception
	{
		if(Trc.isLoggable(512L)) {
			Trc.begin(512L, CLASS, "readGIOPMessage:201");
		}

		// Stays true when the plugin has nothing for this message, so the same thread reads on.
		boolean readRequired = true;

		try {
			// Null means the header or body is still incomplete; a read has already been
			// scheduled, so this thread must stop reading.
			WsByteBuffer[] justOneMessage = getJustOneMessage();
			if(justOneMessage == null) {
				if(Trc.isLoggable(1024L)) {
					Trc.complete(1024L,
									"waiting for partial message, readRequired=false",
									CLASS, "readGIOPMessage:210");
				}
				return false;
			}
			if(Trc.isLoggable(1024L)) {
				Trc.info(1024L,
						"Got whole message ",
						Trc.array(justOneMessage), " : ",
						Trc.hex(justOneMessage),
						CLASS, "readGIOPMessage:215");
			}

			// Allow plugin to process message first
			WsByteBuffer[] trimmedBuffers = null;
			try {
				trimmedBuffers =
					giopPlugin.processIncomingMsg(giopConn, justOneMessage);
			} catch(CloseConnectionMessageException closureException) {
				// Wait for requests to drain and then close - this can happen
				// on either the client or the server.
				giopConn.markCloseConnection(closureException);
				// Returning false stops this thread from reading after the connection has been
				// told to close.
				giopConn.closeConnection(closureException);

				if(Trc.isLoggable(512L)) Trc.complete(512L,
						"Received GIOPCloseConnection",
						" - closing down connection",
						CLASS, "readGIOPMessage:227");
				return false; // The good news is you're finished!
			}
			// The plugin may hand back the same array or a new one; null means it consumed the
			// message.
			if(trimmedBuffers == justOneMessage) {
				if(Trc.isLoggable(512L)) Trc.info(512L,
						"Plugin returned same array.",
						CLASS, "readGIOPMessage:234");
			} else if(Trc.isLoggable(512L)) {
				Trc.info(512L,
						"Plugin returned different array ",
						Trc.array(trimmedBuffers), " : ",
						Trc.hex(trimmedBuffers),
						CLASS, "readGIOPMessage:240");
			}

			// This might be faster if we called a routine in the interface
			// so that we could use the current thread and this object (to
			// read the next message as soon as we're done with this one).
			if(trimmedBuffers != null) {
				readRequired = dealWithMessage(trimmedBuffers, giopConn,
												this.transport,
												giopPlugin, this, getOrb(),
												isServer);
			} else {
				if(Trc.isLoggable(512L)) {
					Trc.info(512L,
							"Nothing to do for this message",
							CLASS, "readGIOPMessage:250");
				}
			}
			if(Trc.isLoggable(1024L)) {
				Trc.complete(1024L, "readRequired=",
						Trc.str(readRequired), CLASS, "readGIOPMessage:256");
			}
			return readRequired;
		} catch(GIOPVersionException e) {
			Trc.ffdc(e, CLASS, "readGIOPMessage:258");
			sendGIOPExceptionMessage(e);
			// The peer is sent a MessageError first; rethrowing then makes the caller close the
			// connection.
			throw e; // To close connection
		}
	}

	/**
	 * Decode incoming message
	 * @return true if a new message should be started immediately
	 */
	static private boolean dealWithMessage(WsByteBuffer[] message,
											GIOPConnection connection,
											TransportConnection transportConnection,
											  GIOPChannelPlugin plugin,
											  NextMessageHandler nextMessageHandler,
											  ORB orb,
											  boolean isServer)
		throws Exception
	{
		if(Trc.isLoggable(512L))
		{
			Trc.begin1(512L, Trc.array(message),
					CLASS, "dealWithMessage:304");
		}

		// The plugin may do some processing that will affect the
		// returned value
		int nextGrabMustHappenBefore = 0; // Early
		// EARLY starts at 0 so another reader thread is dispatched before this message is handled.
		// LATE starts at Integer.MAX_VALUE, so the countdowns below never reach 0 and no thread is
		// dispatched from here.
		if(plugin.getGiopReadSchedulingPolicy() == GIOPReadSchedulingPolicy.LATE) {
			nextGrabMustHappenBefore = Integer.MAX_VALUE; // Late
		}

		// Is there a thread for the next message to be handled?
		int availableThreads = nextGrabMustHappenBefore - 1;
		if(nextGrabMustHappenBefore == 0) {
			// Dispatch happens before decoding, so the next message can be read in parallel with
			// this one.
			availableThreads = nextMessageHandler.handleNextMessageEarly();
		}

		// Shared between try blocks
		Message messageReceived = null;
		GIOPMessageContext messageContext = null;
		GIOPMessageContext responseMessageContext = null;
		// Set once an error has been reported, so the message is not also routed to the
		// application.
		boolean alreadyHandledError = false;

		boolean readRequired = true; // overwritten when false

		try {
			// Get messageReceived and message context or get out
			try {
				messageContext = createGIOPMessageContext(orb, connection.getConnection(),
														   message);

				// If the earlier dispatch failed (value 0), try again once the message has been
				// decoded. A successful dispatch leaves -1, which becomes -2 here and never
				// retries.
				if(availableThreads-- == 0) {
					// TODO: Really we have to worry about needing to stop reading
					// more than once here
					// Only use up spare thread if really have one and we have't
					// been used used yet. 0 means not present,
					//     <0 means neither present nor already used.
					availableThreads = nextMessageHandler.handleNextMessageEarly();
				}

				messageReceived = messageContext.getMessage();

				if(connection.isCommTraceEnabled()) {
					// Raw inbound bytes are dumped only when comm trace is on for this connection.
					Trace.dump(Utility.getMessage("Trace.inComing"), // Dump header
						        true, true, // rawString, inBound
								WsByteBufferUtils.asByteArray(message), // The bytes
								messageReceived.getSize(), 0, // length, disp
								transportConnection ); //channel connection
				}

			} catch(GIOPVersionException gve) {
				if(Trc.isLoggable(1024L)) {
					Trc.warn(gve, CLASS, "dealWithMessage:341");
				}
				throw gve;
			} catch(IOException e) {
				if(Trc.isLoggable(1024L)) {
					Trc.warn(e, CLASS, "dealWithMessage:346");
				}
				throw e;
			}

			// The first message might have [encryption] negotiating info
			if(!connection.isPostInitialRequestContexts() &&
				messageReceived.getType() == 1)
			{
				// Only the first Request (type 1) on a connection that is not yet post-initial
				// sets the initial request contexts.
				connection.setPostInitialRequestContexts(messageContext);

				// In the post-initial phase we may need to terminate the
				// connection.  We get a chance to do this before handling
				// the request
			}

			try {
				if(messageContext.getServiceContexts() != null) {
					connection.consumeServiceContexts(messageContext);
				}
				// A sending context is filled in here from the connection's code base, because it
				// cannot be fetched asynchronously over this connection later.
				if(messageContext.getSendingContextBytes() == null) {
					// Make sure GIOP has a sending context because it can't use
					// the current connection for getting one asynchronously.
					((GIOPMessageContextBase) messageContext).setSendingContextBytes(
						connection.getCodeBaseRefBytes());
				}
			} catch(UnsupportedOperationException uoe) {
				//as expected from client
			}

			// Do things to the message context before the application 
			// processes it
			responseMessageContext = plugin.processIncomingContext(connection, 
																   messageContext);
		} catch(Exception applicationException) {
			// Send the exception to the client, after preparing it for the
			// client to handle
			if(Trc.isLoggable(1024L)) {
				Trc.warn(applicationException, CLASS, "dealWithMessage:373");
			}

			// After attempting to send back this error, don't try to do anything more
			alreadyHandledError = true;
			// The server reports the error to the peer only if a response is expected. The client
			// hands the error to the request waiting on that request id.
			if(isServer) {
				// Server can send the error in a message
				if(messageContext == null) {
					// The message could not be read: the peer is sent a MessageError, and
					// rethrowing makes the caller close the connection.
					connection.getConnection().sendError();
					throw applicationException;
				}
				if(messageContext.isResponseExpected()) {
					connection.sendExceptionResponse(applicationException,
														  messageContext, -1);
				}
			} else {
				// Client can pass error to application.
				if(messageReceived != null) {
					plugin.routeErrorResponse(connection,
											   messageReceived.getRequestId(),
											   applicationException);
				}
			}
		}
		// Are we at the end of a thread chain?
		if(availableThreads-- == 0)
		{ 
			availableThreads = nextMessageHandler.handleNextMessageEarly();
		}

		// Nothing is routed if there is no response context or if the error was already reported.
		if(!alreadyHandledError && responseMessageContext != null) {
			// Server handling follows client handling
			if(connection.isServerMode(responseMessageContext, true)) {
				// ServerRequest class in GIOP layer
				plugin.routeIncomingRequest(connection, responseMessageContext);
			} else {
				// Client output returned in GIOP layer
				plugin.routeIncomingReply(connection, responseMessageContext);
			}
		}

		// Whether following thread will read
		readRequired = availableThreads >= 0;

		if(Trc.isLoggable(512L)) {
			Trc.complete(512L, "readRequired=",
					Trc.str(readRequired), CLASS, "dealWithMessage:405");
		}

		return readRequired;
	}

	/**
	 * Pass buffers off to the CDR input handler and get back a message
	 * context
	 */
	public static GIOPMessageContext createGIOPMessageContext(ORB orb, Connection connection,
			WsByteBuffer[] buffers)
		throws Exception // CTB find out what it really can throw
	{
		// The handler needs a data handler while the message is being read, for the byte order. It
		// is unset afterwards so it holds no reference to the buffers.
		GIOPCDRInputHandler handler = GIOPCDRInputHandler.getHandler();

		// Set this to the data handler so the message can get the byte-order
		handler.setDataHandler(new MessageHandler(orb, connection, buffers));

		// Get the message (plain or fragmented, actually)
		Message messageReceived = GIOPMessageContextBase.createMessage(handler, buffers);
		// Read the message components
		messageReceived.read(handler);

		// Release reference to data
		handler.unsetDataHandler();

		// Pass in all buffers, if it is not fragmenting it won't need
		// to know for sure
		return messageReceived.createMessageContext(buffers);
	}

	/**
	 * Called by deal with message in case it finds out early
	 * that it will not read
	 * @return -1 if another thread was dispatched to read, 0 otherwise
	 */
	public int handleNextMessageEarly()
	{
		// Stays 0 when dispatch fails or no thread pool is found, so the caller keeps reading on
		// its own thread.
		int result = 0;

		if(Trc.isLoggable(512L)) {
			Trc.begin(512L, CLASS, "handleNextMessageEarly:461");
		}
		try {
			// Start up another thread
			if(getThreadPool().execute(this) == 0) {
				result = -1;
				if(Trc.isLoggable(512L)) {
					Trc.complete(512L, CLASS, "handleNextMessageEarly:467");
				}
			} else {
				if(Trc.isLoggable(1024L)) {
					Trc.warn("Thread dispatch failed", CLASS, "handleNextMessageEarly:470");
				}
			}
		}
		catch(ChannelException e) {
			if(Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "handleNextMessageEarly:474");
			}
		}

		return result;
	}

	/**
	 * After this method each data index in the target array is duplicated from
	 * the original array - if the array elements themselves are not already
	 * set like this, they are loss.
	 */
	private void arrayDuplicate(final WsByteBuffer[] source, final int sourceOffset,
								 final WsByteBuffer[] target, final int targetOffset,
								 final int length)
	{
		// Make sure arrays are long enough
		assert(source.length >= sourceOffset + length);
		// Each target entry is a duplicate with its own position and limit, so slicing one does
		// not move the other.
		assert(target.length >= targetOffset + length);

		for(int n = 0; n < length; ++ n) {
			// Dup each data!
			target[targetOffset + n] = source[sourceOffset + n].duplicate();
		}
	}

	/**
	 * Returns buffers making up a single message, or null if not
	 * fully received.
	 */
	private WsByteBuffer[] getJustOneMessage() throws IOException
	{
		if(Trc.isLoggable(512L)) {
			Trc.info(512L, Trc.str(this.bytesAvailable),
					" bytes available",
					CLASS, "getJustOneMessage:529");
		}

		// Do we have a header yet?
		if(this.bytesAvailable < GIOP_HDR_LEN) {
			int bytesRequired = GIOP_HDR_LEN - this.bytesAvailable;
			// Is it available now?
			if(!retrieveData(bytesRequired)) {
				if(Trc.isLoggable(512L)) {
					Trc.info(512L, Trc.str(bytesRequired),
							" bytes not available for header yet", CLASS,
							"getJustOneMessage:536");
				}
				return null;
			}
		}

		int msgSize;

		// Is the rest of the header included in the current buffer?
		if(this.buffers[0].remaining() < GIOP_HDR_LEN)
		{
			// No, use stuff gotten from another buffer
			peekBuffersInto(this.buffers, this.giopHeaderBytes);
			msgSize = GIOPUtil.msgSize(this.giopHeaderBytes);
		}
		else
		{
			// Yes, use current buffer to get message size
			// There has to be at least 12 bytes in the buffer if we got here
			assert(this.buffers[0].remaining() >= GIOP_HDR_LEN);
			msgSize = GIOPUtil.msgSize(this.buffers[0]);
		}
		if(Trc.isLoggable(512L)) {
			Trc.info(512L,
					"buffers=", Trc.array(this.buffers),
					", msgSize=", Trc.str(msgSize),
					CLASS, "getJustOneMessage:550");
		}

		// The size must be representable together with the header
		if(msgSize < 0 || msgSize > Integer.MAX_VALUE - GIOP_HDR_LEN)
		{
			throw new IOException("invalid GIOP message size " + msgSize);
		}

		// Do we have all the buffers for it
		if(bytesAvailable < GIOP_HDR_LEN + msgSize)
		{
			// No - is it available now?
			int bytesRequired = GIOP_HDR_LEN + msgSize - bytesAvailable;
			if(!retrieveData(bytesRequired))
			{
				if(Trc.isLoggable(512L)) {
					Trc.info(512L,
							Trc.str(bytesRequired),
							" bytes not available for body yet",
							CLASS, "getJustOneMessage:560");
				}
				return null;
			}
		}

		// We have enought information for handle the next message

		WsByteBuffer[] messageBuffers;

		// Does that use up all of the buffers?
		if(GIOP_HDR_LEN + msgSize == bytesAvailable)
		{
			// Yes, return current buffers and reset
			messageBuffers = this.buffers;
			this.buffers = EMPTY;
			bytesAvailable = 0;
		}
		else
		{
			// Go through finding bytes of message
			int bufferIndex = 0;
			int size = GIOP_HDR_LEN + msgSize;
			int bufferBytes = this.buffers[bufferIndex].remaining();

			// Finds the buffer holding the last message byte. Example: 100-byte body (112 in all)
			// over buffers of 50, 50, 50 ends at index 2 with size 12.
			while(size > bufferBytes)
			{
				size -= bufferBytes;
				++ bufferIndex;
				bufferBytes = buffers[bufferIndex].remaining();
			}

			// Set up distinct arrays for message and remainder
			WsByteBuffer[] remainder = null;
			messageBuffers = reserveBufferArray(bufferIndex + 1);

			// Transfer first index of buffers up to and including that matching size
			// Note: this does a dup rather than a get, this is because we need 
			//       to have a separate limit/position to do the slice
			arrayDuplicate(this.buffers, 0, messageBuffers, 0,
					bufferIndex + 1);

			// Transfer remainder first buffers
			int messageBuffersTransferred = this.buffers.length - messageBuffers.length;
			if(size == bufferBytes)
			{
				// Exactly uses all of buffer for message, put other buffers
				// in remainder
				remainder = new WsByteBuffer[messageBuffersTransferred];
				// Note: this does a dup rather than a get, this is because we are
				//       dividing the array for mutiple pieces of data.
				arrayDuplicate(this.buffers, bufferIndex+1, remainder, 0,
						messageBuffersTransferred);
			}
			else
			{
				// Make room for remainder of current buffer
				remainder = new WsByteBuffer[1 + messageBuffersTransferred];

				// Set the message part of buffer up to be the message - the rest
				// will be kept in the remainder
				messageBuffers[bufferIndex].position(size);
				remainder[0] = messageBuffers[bufferIndex].slice();
				messageBuffers[bufferIndex].flip();

				// Transfer remainder of array
				arrayDuplicate(this.buffers, bufferIndex+1, remainder, 1,
						messageBuffersTransferred);
			}

			// Release reference to the spare buffer
			emptyBufferArray(this.buffers);
			this.buffers = remainder;

			// Adjust size
			this.bytesAvailable -= msgSize + GIOP_HDR_LEN;
		}

		return messageBuffers;
	}

	/**
	 * Get another buffer array to work with
	 */
	private WsByteBuffer[] reserveBufferArray(int size)
	{
		return new WsByteBuffer[size];
	}

	/**
	 * Remove all data from buffer array
	 */
	private void emptyBufferArray(WsByteBuffer[] array)
	{
		for(int n = 0; n < array.length; ++n) {
			array[n] = null;
		}
	}

	/**
	 * Release the buffers and remove them from the buffer array
	 */
	private void releaseBufferArray(WsByteBuffer[] array)
	{
		// Releases the buffers to the buffer manager first, then clears the references so they
		// cannot be reused.
		WsByteBufferUtils.releaseBufferArray(array);
		emptyBufferArray(array);
	}

	// --------------------------------------------------------------------------
	//  Callback interface
	// --------------------------------------------------------------------------

	/**
	 * @return the TCP connection context
	 */
	public TCPConnectionContext getInterface()
	{
		return this.giopConn;
	}

	/**
	 * Called by TCP Channel upon completion of read
	 */
	public void complete(VirtualConnection vc,
            TCPReadRequestContext rc)
	{
		if(Trc.isLoggable(1024L)) {Trc.begin(1024L, CLASS, "complete:722");}

		// Read permission must be given back before grabbing buffers or starting another read, or
		// preRead would fail.
		postRead();
		grabNewBuffers();

		try {
			// Start reading next message
			startReading();
		} catch(Exception e) {
			if(Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "complete:735");
			}

			// This is the worker thread for the callbacks so this just is
			// not our problem any more. Make sure we release our resources.
			handleReadError(e);
		}
		if(Trc.isLoggable(1024L)) {Trc.complete(1024L, CLASS, "complete:740");}
	}

	/**
	 * Called by the TCP Channel if the read fails.
	 */
	public void error(VirtualConnection arg0, TCPReadRequestContext arg1, IOException e)
	{
		if(Trc.isLoggable(1024L)) {
			Trc.warn("VC=", arg0, " TCP read=", arg1, e.toString(),
					CLASS, "error:753");
		}

		// Clears the read state so the connection can be closed without a read still counted as
		// active.
		postRead();
		handleReadError(e);

		// There is no sensible way to recover from this, the TransportConnection that we're handling 
		// is probably broken
	}

	// --------------------------------------------------------------------------
	//  Reading internals
	// --------------------------------------------------------------------------

	protected void readFirstMessage() throws Exception
	{
		// Can't forget to get these buffers from TCP Channel or we
		// won't get any buffers! (You could add this into
		// startReading of course)
		grabNewBuffers();

		// Start reading
		try {
			// Buffers must be taken from the TCP context first, or data from the initial read
			// would be lost.
			startReading();
		} catch(Exception e) 
		{
			if(Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "readFirstMessage:773");
			}
			handleReadError(e);
			throw e;
		}
	}

	/**
	 * Start the GIOP READER thread - that is the point at which the
	 * next message will be fetched, or the code that deals with having
	 * no data to get for the next message will be called!
	 */
	private void startReading() throws Exception
	{
		boolean readRequired;

		// Keep processing messages until App. wants us to go get some more
		do {
			// Indicate more data is coming: this keeps the timer manager from
			// closing down the connection.
			this.giopConn.updateActivityIndicator();

			// If no data left we haven't been called because of extra data, it is
			// a new read
			if(this.bytesAvailable == 0) {
				// Asks for a header's worth (GIOP_HDR_LEN) only when nothing is buffered.
				// Otherwise leftover bytes may already hold a message.
				readRequired = retrieveData(GIOP_HDR_LEN);
			} else {
				readRequired = readGIOPMessage();
			}
		} while(readRequired);
	}

	/**
	 * Gets the first bytes in the buffer - returns them into the target
	 * array. Leaves position of each buffer it uses reset to where it
	 * was before
	 */
	private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] bytes)
	{
		assert(buffers != null);
		assert(bytes != null);

		int requiredBytes = bytes.length;
		int retrievedBytes = 0;
		int bufferIndex = 0;

		while(true)
		{
			// Increment byte count, use up all available, bytes
			// TODO: This may get an overwhelming and illegal number from remaining()
			final int bytesRequired = Math.min(requiredBytes - retrievedBytes, 
					buffers[bufferIndex].remaining());
			final int position = buffers[bufferIndex].position();
			// get moves the position; it is put back so the bytes stay in place for the message.
			buffers[bufferIndex].get(bytes, retrievedBytes, bytesRequired);
			buffers[bufferIndex].position(position);

			retrievedBytes += bytesRequired;

			// Our outta here when all bytes are retrieved
			if(retrievedBytes == requiredBytes)
				return;
			++ bufferIndex;
		}
	}

	/**
	 * Ask TCP Channel to get some more buffers - if this finishes a message,
	 * GIOP will be asked by the completion to deal with it. If a full
	 * message is received, readGIOPMessage will be called
	 */
	private boolean retrieveData(int numBytes) throws IOException
	{
		if(Trc.isLoggable(512L)) {
			Trc.begin1(512L,
					"numBytes=", Trc.str(numBytes),
					CLASS, "retrieveData:843");
		}
		boolean result;
		// Zero or less means the bytes are already buffered, as when two messages arrive in one
		// read.
		if(numBytes <= 0) {
			// Fine if zero - nothing to do!  This would happen for
			// instance if two messages arrive at once!
			result = true;
			if(Trc.isLoggable(512L)) {Trc.complete(512L,
					"Nothing to do!", CLASS, "retrieveData:848");}
		} else {
			// Synchronous picks up new buffers itself - so that bytesAvailable
			// is changed.
			preRead(numBytes);
			// A null return means the read went asynchronous; complete() or error() will be called
			// later, so this thread must stop.
			if(tcpContext.read(numBytes, this, false, -1) == null) {
				//just return the buffers from the previous read
				result =  false;
				if(Trc.isLoggable(512L)) {
					Trc.complete(512L,
							"no more bytes yet - call me back later",
							CLASS, "retrieveData:858");
				}
			} else {
				// The read finished synchronously, so the data is taken on this thread.
				postRead();
				if(!grabNewBuffers())
				{
				//just return the buffers from the previous read
				result =  false;
				if(Trc.isLoggable(512L)) {
					Trc.complete(512L,
							"bytes not available unexpectedly",
							" - workaround for a TCPChannel bug",
							CLASS, "retrieveData:866");
				}
				} else {
					result = true;
					if(Trc.isLoggable(512L)) {Trc.complete(512L,
							"bytes were available", CLASS, "retrieveData:871");}
				}
			}
		}

		return result;
	}

	/**
	 * Tell the TCP channel to get some more data from the connection
	 * Do <b>not</b> change the value of bytesAvailable
	 */
	protected void retrieveDataLater(int numBytes) throws IOException
	{
		// Schedule a call-back.  Can just go away and waste resources
		if(Trc.isLoggable(512L)) {
			Trc.info(512L,
					"requested callback: numBytes=", Trc.str(numBytes),
					CLASS, "retrieveDataLater:888");
		}
		preRead(numBytes);
		tcpContext.read(numBytes, this, true, -1);
	}

	/**
	 * Prepares the read context and notifies the virtual connection
	 * that it is reading
	 */
	private void preRead(int numBytes) throws IOException
	{
		// The virtual connection allows only one read at a time; being refused is treated as an
		// I/O error.
		if(!virtualConnection.requestPermissionToRead()) {
			throw new IOException("request to read failed");
		}

		// Asks for at least the configured size, so small header reads still pull in as much data
		// as fits.
		final int jitAllocateSize = Math.max(bufferSize, numBytes);
		// Clearing the buffers makes TCP allocate new ones of the JIT size, not reuse the last
		// ones.
		tcpContext.setBuffers(null);
		tcpContext.setJITAllocateSize(jitAllocateSize);
	}

	/**
	 * Notifies the virtual connection that it is not reading
	 */
	private void postRead()
	{
		virtualConnection.setReadStateToDone();
	}

	/**
	 * Get newly read buffers - as usual the clear null trick is used
	 */
	private boolean grabNewBuffers()
	{
		if(Trc.isLoggable(512L)) {Trc.begin(512L,
				CLASS, "grabNewBuffers:944");}
		boolean result;

		// NOTE: Complete returns TCP read context, synchronous TCP read
		//       returns buffers directly.
		WsByteBuffer[] newBuffers = tcpContext.getBuffers();
		WsByteBuffer[] originalBuffers = this.buffers;
		if(newBuffers != null && newBuffers.length != 0)
		{
			// Prepare data for next get
			if(Trc.isLoggable(16L)) {Trc.info(16L,
					"new buffers retrieved: ",
					Trc.array(newBuffers), CLASS, "grabNewBuffers:956");}
			// TCP leaves the buffers in write mode; flipping exposes the bytes read for getting.
			WsByteBufferUtils.flip(newBuffers);

			// See if buffers already existed, does not matter how many buffers existed, we
			// are about to get a message out of it so we want to get rid of them and decide
			// what to do about the rest of the buffers.
			if(this.bytesAvailable != 0)
			{
				// There are previous buffers.  As calculating remaining bytes with 0 buffers
				// would cost more time than it is worth, we do the following inside the test.
				this.bytesAvailable += WsByteBufferUtils.lengthOf(newBuffers);

				// Append new buffers to old buffers. This involves copying this lot over
				// but there should never be too many of these!
				if(Trc.isLoggable(16L)) {
					Trc.info(16L, "adding ",
							Trc.str(newBuffers.length),
							" new buffers to existing ",
							Trc.str(this.buffers.length),
							CLASS, "grabNewBuffers:967");
				}
				this.buffers =
					reserveBufferArray(originalBuffers.length + newBuffers.length);
				System.arraycopy(originalBuffers, 0, this.buffers, 0, originalBuffers.length);
				if(Trc.isLoggable(16L)) {Trc.info(16L,
						"Copied ", Trc.array(originalBuffers),
						" into ", Trc.array(this.buffers),
						" now working on ", Trc.array(newBuffers),
						CLASS, "grabNewBuffers:984");}
				System.arraycopy(newBuffers, 0, this.buffers,
						originalBuffers.length, newBuffers.length);
			}
			else
			{
				// No previous buffers, just get these new ones
				this.bytesAvailable = WsByteBufferUtils.lengthOf(newBuffers);
				this.buffers = reserveBufferArray(newBuffers.length);
				System.arraycopy(newBuffers, 0, this.buffers, 0, newBuffers.length);
			}
			if(Trc.isLoggable(16L)) {Trc.info(16L,
					"Copied ", Trc.array(newBuffers),
					" into ", Trc.array(this.buffers),
					CLASS, "grabNewBuffers:1002");}

			// Remove references to old arrays and dupable elements as we don't need them
			// spare sets in the elements though they remain.
			emptyBufferArray(originalBuffers);
			emptyBufferArray(newBuffers);

			result = true;

			if(Trc.isLoggable(512L)) {Trc.complete(512L,
					"buffers.length=", Trc.str(this.buffers.length),
					" bytesAvailable=", Trc.str(bytesAvailable),
					CLASS, "grabNewBuffers:1008");}
		} else {
			// TCP Channel returning no data is a bug but we try to compensate
			// anyway
			result = false;
			if(Trc.isLoggable(512L)) {Trc.complete(512L,
					"nothing to do", CLASS, "grabNewBuffers:950");}
		}

		return result;
	}


	/**
	 * @return the orb to use for CDR decoding
	 */
	private ORB getOrb()
	{
		return orb;
	}

	/**
	 * Get a thread pool to use for threading
	 */
	private ThreadPool getThreadPool() throws ChannelException
	{
		if(Trc.isLoggable(1024L)) {Trc.begin1(1024L, this.threadPool,
				CLASS, "getThreadPool:1028");}
		// Only find thread pool if needed
		if(threadPool == null) {
			ChannelFramework cf = ChannelFrameworkFactory.getChannelFramework();
			// Give use pool named in the chain, or default pool if none
			if(threadPoolName != null) {
				this.threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().
									getThreadPool(threadPoolName);
				if(threadPool == null) {
					final String message = threadPoolName + " not found";
					if(Trc.isLoggable(1024L)) {
						Trc.warn(message, CLASS, "getThreadPool:1049");
					}
					throw new ChannelException(message);
				}
			} else
			{
				threadPool = cf.getDefaultThreadPool();
				if(threadPool == null) {
					final String message = "default ThreadPool not found";
					if(Trc.isLoggable(1024L)) {
						Trc.warn(message, CLASS, "getThreadPool:1061");
					}
					throw new ChannelException(message);
				}
			}
		}

		if(Trc.isLoggable(1024L)) {Trc.complete(1024L, this.threadPool,
				CLASS, "getThreadPool:1068");}
		return threadPool;
	}

	/**
	 * At least one thing has gone wrong, clean up
	 */
	private void handleReadError(Exception e)
	{
		// Release resources and close down the connection
		releaseBuffers();
		giopConn.closeConnection(e);
	}

	/**
	 * Release buffer resources we are holding - happens on error
	 */
	private void releaseBuffers()
	{
		if(this.buffers != null)
			releaseBufferArray(this.buffers);
		final WsByteBuffer[] buffers = this.tcpContext.getBuffers();
		if(buffers != null)
			WsByteBufferUtils.releaseBufferArray(buffers);
	}

	/**
	 * Send to the peer information about a bad GIOP message
	 */ 
	private void sendGIOPExceptionMessage(GIOPVersionException e) {
		// Send the peer a message error message
		IIOPOutputStream sw = new IIOPOutputStream(getOrb(), null);
		// Sends a MessageError at the ORB's highest GIOP minor version. A failure to send is only
		// logged, because the caller closes the connection anyway.
		sw.setMessage(new MessageErrorMessage(
			(byte) 1,
			getOrb().getMaxGIOPMinor()));
		try {
			sw.writeTo(giopConn.getWriteInterface());
		} catch (IOException ioe) {
			Trc.ffdc(ioe, CLASS, "sendGIOPExceptionMessage:1116");
		}
	}

	/**
	 * Alternative entry-point for starting up the next read
	 */
	public void run()
	{
		if(Trc.isLoggable(1024L)) {Trc.begin(1024L, CLASS, "run:1126");}
		try {
			// Run by the thread dispatched from handleNextMessageEarly; it carries on the same
			// reading loop.
			startReading();
			if(Trc.isLoggable(1024L)) {Trc.complete(1024L, CLASS, "run:1130");}
		} catch(Exception e) {
			if(Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "run:1133");
			}
			handleReadError(e);
		}
	}
}
