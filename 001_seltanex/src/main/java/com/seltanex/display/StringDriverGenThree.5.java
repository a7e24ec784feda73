package com.seltanex.display;
import com.seltanex.info.Log;
import com.seltanex.protocols.panel.CompassProtocolGenTwo;
import com.seltanex.util.Utilities;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

////////////////////////////////////////////////////////////////////////////////
//
// Public Interface
//
////////////////////////////////////////////////////////////////////////////////
public final class StringDriverGenThree extends StringDriver {

	////////////////////////////////////////////////////////////////////////////
	//
	// Module Type Checks
	//
	////////////////////////////////////////////////////////////////////////////
	
	static public boolean isGen3StringType(int moduleType) {
		// Only types 19 through 22 count as Gen Three string modules.
		return moduleType == 19
		    || moduleType == 20
		    || moduleType == 21
		    || moduleType == 22;
	}
	

	@Override
	public boolean needsProgramming() {
		// A module type of -1 marks a module that has not been programmed yet.
		return moduleType == -1;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Module Counting and Translation
	//
	////////////////////////////////////////////////////////////////////////////

	public static int driversPerModule(int moduleType) {
		switch(moduleType) {
			case 1:
				return 6;
			case 2:
				return 12;
			case 0:
			case 3:
				return 3;
			// Unknown types, including the Gen Three types, count 3 drivers per module like types
			// 0 and 3.
			default:
				return 3;
		}
	}//driversPerModule(int)
	
	public static String translateModuleCounts(String counts, int from, int to) {
		// An empty string splits into one empty part, which fails to parse, so it comes back as
		// is.
		String[] parts = counts.split("-");
		StringBuilder s = new StringBuilder();
		for(int i = 0;i < parts.length;++i) {
			try {
				int n = Integer.parseInt(parts[i]);
				// Converts a count for one module type into a count for another by the ratio of
				// drivers per module; integer division truncates, e.g. 5 modules of type 1 (6
				// drivers) become 5*6/12 = 2 of type 2.
				n = (n * driversPerModule(from)) / driversPerModule(to);
				
				s.append(n);
				if(i < parts.length - 1) {
					s.append("-");
				}
			} catch(NumberFormatException e) {
				// If any part is not a number, the input is returned unchanged and no part is
				// converted.
				return counts;
			}
		}
		
		return s.toString();
	}//translateModuleCounts(String, int, int)
	
	public static String formatModuleCounts(int[] a) {
		// Null and empty arrays both format as a single dash.
		if(a == null || a.length == 0) {
			return "-";
		}
		
		return formatModuleCounts(a.length, a);
	}//formatModuleCounts(int[])


	/**
	 * Every type but 2 defaults to three strings of 8 modules; type 2, with 12 drivers per module,
	 * defaults to three of 4.
	 */
	public static int[] defaultModuleCounts(int moduleType) {
		if(moduleType == 1) {
			return new int[] {8, 8, 8};
		} else if(moduleType == 2) {
			return new int[] {4, 4, 4};
		} else if(moduleType == 0) {
			return new int[] {8, 8, 8};
		} else if(moduleType == 3) {
			return new int[] {8, 8, 8};
		} else {
			return new int[] {8, 8, 8};
		}
	}//defaultModuleCounts(int)
	
	////////////////////////////////////////////////////////////////////////////
	//
	// VLED Test Patterns
	//
	////////////////////////////////////////////////////////////////////////////
	
	static {
		TEST_patterns[0][0][0] = 0;
		TEST_patterns[0][0][1] = -2;
		TEST_patterns[0][0][2] = -2;
		TEST_patterns[0][0][3] = -2;
		TEST_patterns[0][0][4] = -2;
		TEST_patterns[0][0][5] = -2;
		
		Arrays.fill(TEST_patterns[0][1], (byte)0);
		
		TEST_patterns[0][2][0] = 0;
		TEST_patterns[0][2][1] = -2;
		TEST_patterns[0][2][2] = -126;
		TEST_patterns[0][2][3] = -126;
		TEST_patterns[0][2][4] = -126;
		TEST_patterns[0][2][5] = -2;
		
		TEST_patterns[0][3][0] = 0;
		TEST_patterns[0][3][1] = -58;
		TEST_patterns[0][3][2] = -86;
		TEST_patterns[0][3][3] = -110;
		TEST_patterns[0][3][4] = -86;
		TEST_patterns[0][3][5] = -58;

		TEST_patterns[0][4][0] = 0;
		TEST_patterns[0][4][1] = -58;
		TEST_patterns[0][4][2] = 40;
		TEST_patterns[0][4][3] = 16;
		TEST_patterns[0][4][4] = 40;
		TEST_patterns[0][4][5] = -58;

		TEST_patterns[1][0][0] = -16;
		TEST_patterns[1][0][1] = 31;
		TEST_patterns[1][0][2] = -16;
		TEST_patterns[1][0][3] = 31;
		TEST_patterns[1][0][4] = -16;
		TEST_patterns[1][0][5] = 31;
		TEST_patterns[1][0][6] = -16;
		TEST_patterns[1][0][7] = 31;
		TEST_patterns[1][0][8] = -16;
		TEST_patterns[1][0][9] = 31;
		TEST_patterns[1][0][10] = -16;
		TEST_patterns[1][0][11] = 31;

		Arrays.fill(TEST_patterns[1][1], (byte)0);

		TEST_patterns[1][2][0] = 0;
		TEST_patterns[1][2][1] = 0;
		TEST_patterns[1][2][2] = -32;
		TEST_patterns[1][2][3] = 15;
		TEST_patterns[1][2][4] = 32;
		TEST_patterns[1][2][5] = 8;
		TEST_patterns[1][2][6] = 32;
		TEST_patterns[1][2][7] = 8;
		TEST_patterns[1][2][8] = -32;
		TEST_patterns[1][2][9] = 15;
		TEST_patterns[1][2][10] = 0;
		TEST_patterns[1][2][11] = 0;

		TEST_patterns[1][3][0] = 0;
		TEST_patterns[1][3][1] = 0;
		TEST_patterns[1][3][2] = 96;
		TEST_patterns[1][3][3] = 12;
		TEST_patterns[1][3][4] = -96;
		TEST_patterns[1][3][5] = 11;
		TEST_patterns[1][3][6] = -96;
		TEST_patterns[1][3][7] = 11;
		TEST_patterns[1][3][8] = 96;
		TEST_patterns[1][3][9] = 12;
		TEST_patterns[1][3][10] = 0;
		TEST_patterns[1][3][11] = 0;
		
		TEST_patterns[1][4][0] = 0;
		TEST_patterns[1][4][1] = 0;
		TEST_patterns[1][4][2] = 96;
		TEST_patterns[1][4][3] = 12;
		TEST_patterns[1][4][4] = -128;
		TEST_patterns[1][4][5] = 3;
		TEST_patterns[1][4][6] = -128;
		TEST_patterns[1][4][7] = 3;
		TEST_patterns[1][4][8] = 96;
		TEST_patterns[1][4][9] = 12;
		TEST_patterns[1][4][10] = 0;
		TEST_patterns[1][4][11] = 0;

		TEST_patterns[2][0][0] = -16;
		TEST_patterns[2][0][1] = 31;
		TEST_patterns[2][0][2] = -16;
		TEST_patterns[2][0][3] = 31;
		TEST_patterns[2][0][4] = -16;
		TEST_patterns[2][0][5] = 31;
		TEST_patterns[2][0][6] = -16;
		TEST_patterns[2][0][7] = 31;
		TEST_patterns[2][0][8] = -16;
		TEST_patterns[2][0][9] = 31;
		TEST_patterns[2][0][10] = -16;
		TEST_patterns[2][0][11] = 31;
		TEST_patterns[2][0][12] = -16;
		TEST_patterns[2][0][13] = 31;
		TEST_patterns[2][0][14] = -16;
		TEST_patterns[2][0][15] = 31;
		TEST_patterns[2][0][16] = -16;
		TEST_patterns[2][0][17] = 31;
		TEST_patterns[2][0][18] = -16;
		TEST_patterns[2][0][19] = 31;
		TEST_patterns[2][0][20] = -16;
		TEST_patterns[2][0][21] = 31;
		TEST_patterns[2][0][22] = -16;
		TEST_patterns[2][0][23] = 31;
		
		Arrays.fill(TEST_patterns[2][1], (byte)0);

		TEST_patterns[2][2][0] = 0;
		TEST_patterns[2][2][1] = 0;
		TEST_patterns[2][2][2] = -64;
		TEST_patterns[2][2][3] = 15;
		TEST_patterns[2][2][4] = 64;
		TEST_patterns[2][2][5] = 8;
		TEST_patterns[2][2][6] = 64;
		TEST_patterns[2][2][7] = 8;
		TEST_patterns[2][2][8] = -64;
		TEST_patterns[2][2][9] = 15;
		TEST_patterns[2][2][10] = 0;
		TEST_patterns[2][2][11] = 0;
		TEST_patterns[2][2][12] = 0;
		TEST_patterns[2][2][13] = 0;
		TEST_patterns[2][2][14] = -64;
		TEST_patterns[2][2][15] = 15;
		TEST_patterns[2][2][16] = 64;
		TEST_patterns[2][2][17] = 8;
		TEST_patterns[2][2][18] = 64;
		TEST_patterns[2][2][19] = 8;
		TEST_patterns[2][2][20] = -64;
		TEST_patterns[2][2][21] = 15;
		TEST_patterns[2][2][22] = 0;
		TEST_patterns[2][2][23] = 0;

		TEST_patterns[2][3][0] = 0;
		TEST_patterns[2][3][1] = 0;
		TEST_patterns[2][3][2] = -64;
		TEST_patterns[2][3][3] = 12;
		TEST_patterns[2][3][4] = 64;
		TEST_patterns[2][3][5] = 11;
		TEST_patterns[2][3][6] = 64;
		TEST_patterns[2][3][7] = 11;
		TEST_patterns[2][3][8] = -64;
		TEST_patterns[2][3][9] = 12;
		TEST_patterns[2][3][10] = 0;
		TEST_patterns[2][3][11] = 0;
		TEST_patterns[2][3][12] = 0;
		TEST_patterns[2][3][13] = 0;
		TEST_patterns[2][3][14] = -64;
		TEST_patterns[2][3][15] = 12;
		TEST_patterns[2][3][16] = 64;
		TEST_patterns[2][3][17] = 11;
		TEST_patterns[2][3][18] = 64;
		TEST_patterns[2][3][19] = 11;
		TEST_patterns[2][3][20] = -64;
		TEST_patterns[2][3][21] = 12;
		TEST_patterns[2][3][22] = 0;
		TEST_patterns[2][3][23] = 0;
		
		TEST_patterns[2][4][0] = 0;
		TEST_patterns[2][4][1] = 0;
		TEST_patterns[2][4][2] = -64;
		TEST_patterns[2][4][3] = 12;
		TEST_patterns[2][4][4] = 0;
		TEST_patterns[2][4][5] = 3;
		TEST_patterns[2][4][6] = 0;
		TEST_patterns[2][4][7] = 3;
		TEST_patterns[2][4][8] = -64;
		TEST_patterns[2][4][9] = 12;
		TEST_patterns[2][4][10] = 0;
		TEST_patterns[2][4][11] = 0;
		TEST_patterns[2][4][12] = 0;
		TEST_patterns[2][4][13] = 0;
		TEST_patterns[2][4][14] = -64;
		TEST_patterns[2][4][15] = 12;
		TEST_patterns[2][4][16] = 0;
		TEST_patterns[2][4][17] = 3;
		TEST_patterns[2][4][18] = 0;
		TEST_patterns[2][4][19] = 3;
		TEST_patterns[2][4][20] = -64;
		TEST_patterns[2][4][21] = 12;
		TEST_patterns[2][4][22] = 0;
		TEST_patterns[2][4][23] = 0;

		TEST_patterns[3][0][0] = 0;
		TEST_patterns[3][0][1] = -2;
		TEST_patterns[3][0][2] = -2;
		TEST_patterns[3][0][3] = -2;
		TEST_patterns[3][0][4] = -2;
		TEST_patterns[3][0][5] = -2;
		
		Arrays.fill(TEST_patterns[3][1], (byte)0);
		
		TEST_patterns[3][2][0] = 0;
		TEST_patterns[3][2][1] = -2;
		TEST_patterns[3][2][2] = -126;
		TEST_patterns[3][2][3] = -126;
		TEST_patterns[3][2][4] = -126;
		TEST_patterns[3][2][5] = -2;
		
		TEST_patterns[3][3][0] = 0;
		TEST_patterns[3][3][1] = -58;
		TEST_patterns[3][3][2] = -86;
		TEST_patterns[3][3][3] = -110;
		TEST_patterns[3][3][4] = -86;
		TEST_patterns[3][3][5] = -58;

		TEST_patterns[3][4][0] = 0;
		TEST_patterns[3][4][1] = -58;
		TEST_patterns[3][4][2] = 40;
		TEST_patterns[3][4][3] = 16;
		TEST_patterns[3][4][4] = 40;
		TEST_patterns[3][4][5] = -58;
	}



	////////////////////////////////////////////////////////////////////////////
	//
	//  InputThread
	//
	////////////////////////////////////////////////////////////////////////////

	public class InputThread extends Thread {
		public volatile boolean threadStarted = false;
		
		volatile boolean running = true;
		private volatile int recentErrors = 0;
		
		private long errorStartTime = -1L;
		private long errorWaitTime = -1L;
		
		private volatile int errorRecoveryStage = 0;
		
		private volatile int drawPacketsReceivedCount = 0;
		private volatile int lineErrors = 0;
		private volatile int bitrateUpgrades = 0;
		private volatile int bitrateDowngrades = 0;
		private AtomicLong checkTime = new AtomicLong();
		public volatile boolean workingPerfectly = true;

	    private volatile boolean threadPaused = false;
	    private volatile boolean pauseErrorChecking = false;
	    private int nonPausableCount = 0;

	    private final Object pauseLock = new Object();
		private final Object pausingLock = new Object();
	    		
		/**
		 * Multi-byte fields in received data are read as little-endian.
		 */
		private final ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	    
	    private long pauseTime = System.nanoTime();
	    private volatile boolean expectedCacheWrittenPacketFound = false;
	    private volatile ByteBuffer expectedCacheWrittenPacket = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
	    public final Lock receivedLock = new ReentrantLock();
	    public final Condition receivedPixelFailureReportPacket = receivedLock.newCondition();
	    
	    public class CompassStream {
	    	// Ring buffer; once full, the oldest bytes are dropped.
	    	public class CompassStreamBuffer {
	    		final int size = 512;
	    		final byte[] buf = new byte[size];
	    		int head = 0, tail = 0;
	    		/**
	    		 * Only the low bits of head and tail index the array, so size must stay a power of
	    		 * two for the wrap to work; 512 gives mask 511, e.g. tail 515 writes slot 3.
	    		 */
	    		public int mask(int x) { return x & (size-1); }
	    		public void put(byte b) {
	    			buf[mask(tail++)] = b;
	    			// When more than size bytes are unread the oldest one is overwritten, so head
	    			// moves up by one to keep size() at most 512.
	    			if( tail-head > size )
	    				head++;
	    		}
	    		/**
	    		 * Index i is relative to head, so get(0) is always the oldest unread byte.
	    		 */
	    		public byte get(int i) { return buf[mask(head+i)]; }
	    		public int position() { return head; }
	    		public void position(int p) { head = p; }
    			public int size() { return tail-head; }
    			public void clear() { head = tail = 0; }
	    	}
	    	
	    	CompassStreamBuffer buffer = new CompassStreamBuffer();

	    	public void put( ByteBuffer in) {
	    		in = in.slice();
	    		while( in.hasRemaining() )
	    			buffer.put(in.get());
	    	}
	    	
	    	public void process() {
	    		ByteBuffer packet;
	    		while( (packet=findNextPacket())!=null ) {
	    			if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: Found packet %s", Utilities.arrayToString(packet.array(), packet.arrayOffset(), packet.limit()));
	    			processPacket(packet);
	    		}
	    	}
	    	
	    	public void processPacket(ByteBuffer packet) {
	    		byte packet_type;
	    		try {
	    			// A packet with no bytes would throw here; it is logged and ignored.
	    			packet_type = packet.get(0);
	    		} catch( IndexOutOfBoundsException e) {
	    			Log.error(LOG_ID, "CompassStream.processPacket(): ", e);
	    			return;
	    		}
	    		
	    		switch(packet_type) {
	    			case (byte)0x93:
	    				compassDataPacket(packet);
	    				break;
	    			case (byte)0x94:
	    				compassCalibrationPacket(packet);
	    				break;
	    			// Types other than 0x93 and 0x94 pass the CRC check but are dropped without
	    			// action.
	    			default:
	    				break;
	    		}
	    	}
	    	
	    	/**
	    	 * Scans forward from head for the first byte that starts a known packet type, is fully
	    	 * buffered and passes its CRC, then consumes it and everything before it.
	    	 */
	    	public ByteBuffer findNextPacket() {
	    		// Records where the first incomplete packet began so the scan can come back to it
	    		// once more bytes arrive, and not throw away its prefix.
	    		Integer argh = null;
	    		for( int pos = 0 ; pos < buffer.size() ; ) {
	    			byte packet_type;
	    			try {
		    			packet_type = buffer.get(pos);
	    			} catch (IndexOutOfBoundsException e) {
	    				Log.error(LOG_ID, "CompassStream: ", e);
	    				break;
	    			}
	    			Integer length = CompassProtocolGenTwo.PACKET_LENGTHS.get(packet_type);
	    			if( length == null ) {
	    				Log.warn(LOG_ID, "CompassStream: Unknown packet 0x%02x", packet_type );
	    				// An unknown type byte is skipped one at a time, so the scan can resync
	    				// after noise.
	    				pos++;
	    				continue;
	    			}
	    			// Too few bytes remain for this type, so it may be a partial packet; keep
	    			// scanning in case a complete one follows.
	    			if( buffer.size() - pos < length ) {
	    		    	if( argh == null ) {
	    					// This saves head, not head+pos, so on the return path every byte
	    					// before the partial packet is kept and scanned again.
	    					argh = buffer.position();
	   						if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: returnIndex = %d", argh);
	    		    	}
	    				if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: Need %d bytes for packet type 0x%02x, have %d bytes", length, packet_type, buffer.size() - pos );
	    				pos++;
	    				continue;
	    			}
	    			crcCalculatorGenTwo.reset();
	    			// The CRC covers every byte except the last two, which hold the checksum
	    			// itself.
	    			for( int i = 0 ; i < length-2 ; i++ ) {
	    				crcCalculatorGenTwo.update(buffer.get(pos+i));
	    			}
	    			// The stored checksum is little-endian: the low byte comes first; e.g. bytes
	    			// 0x34, 0x12 give 0x1234.
	    			int crc = ((int)(buffer.get(pos+length-2))&0xff) | (((int)(buffer.get(pos+length-1))&0xff) << 8) ;
	    			if( crc != crcCalculatorGenTwo.digest() ) {
	    				Log.warn(LOG_ID, "CompassStream: CRC %04x did not match %04x", crc, crcCalculatorGenTwo.digest() );
	    				pos++;
	    				continue;
	    			}
	    			ByteBuffer packet = ByteBuffer.allocate(length);
	    			for( int i = 0 ; i < length ; i++ ) {
	    				packet.put(buffer.get(pos+i));
	    			}
		    		packet.flip();
		    		// This advances head past the packet from the old head, not from pos, so bytes
		    		// skipped ahead of a matching packet are dropped too.
		    		buffer.position(buffer.position() + length);
	    			return packet;
	    		}
	    		// With no complete packet found, rewind to the saved partial packet if there was
	    		// one; otherwise nothing in the buffer can become a packet and it is all
	    		// discarded.
	    		if( argh != null ) {
    				Log.warn(LOG_ID, "CompassStream: Returning to %d", argh);
    				buffer.position(argh);
	    		} else {
	    			Log.warn(LOG_ID, "CompassStream: Clearing buffer");
	    			buffer.clear();
	    		}
	    		return null;
	    	}
	    }
	    CompassStream compassStream = new CompassStream();

		public InputThread() {
			super("StringInput-" + stringNumber);
			loadVledErrorMapFromConfigVariable();
		}

		public void check() {
			// Only the first call after checkTime is cleared sets the timestamp; later calls leave
			// the earliest time in place.
			checkTime.compareAndSet(0,System.nanoTime());
		}
	
		public void resetLineCounts() {
			lineErrors = 0;
			drawPacketsReceivedCount = 0;
		}

	    private final class InputThreadPausedException extends Exception {
			private static final long serialVersionUID = 1L;

			public InputThreadPausedException() {}
	    };
	    
		/**
		 * The counter is not guarded by a lock, so these calls must stay on the input thread
		 * itself; every enter must be matched by a leave.
		 */
		private void enterNonPausableSection() {
			nonPausableCount++;
		}
		
		private void leaveNonPausableSection() {
			nonPausableCount--;
		}
		
		/**
		 * Throws only when a pause has been requested and no non-pausable section is open, so a
		 * section in progress runs to its end first.
		 */
		private void checkForPause() throws InputThreadPausedException {
			synchronized( pauseLock ) {
				if( nonPausableCount <= 0 ) {
					if( pauseErrorChecking )
						throw( new InputThreadPausedException() );
				}
			}
		}

		public void pause( boolean waitTillReallyPaused ) {
			Log.info(LOG_ID, "Pausing input thread.");
			synchronized( pauseLock ) {
				pauseTime = System.nanoTime();
				pauseErrorChecking = true;
				pauseLock.notifyAll();
			}
			// Waking threads that wait on errorLock lets them see the pause request right away
			// instead of at the end of their wait.
			synchronized (errorLock) {
				errorLock.notifyAll();
			}
			// Waits at most 60 seconds for the thread to report that it has paused; an interrupt
			// or timeout returns without error.
			if( waitTillReallyPaused ) {
				synchronized (pausingLock) {
					if (!threadPaused) {
						try {
							pausingLock.wait(60*1000);
						} catch (Exception e) { }
					}
				}
			}
		}

		public void unpause() {
			Log.info(LOG_ID, "Unpausing input thread.");
			// Pending input is drained before error checking resumes, so data from the paused
			// period is not read as fresh replies.
			clearIncoming(0, 10);
			// After a pause longer than 90 seconds, which is 90,000,000,000 ns, error counting
			// restarts from now and old VLED errors are cleared.
			if( System.nanoTime() - pauseTime > 90000000000L ) {
				errorStartTime = System.nanoTime();
				recentErrors = 0;
				clearVledErrors();
			}
			synchronized (pauseLock) {
				pauseErrorChecking = false;
				pauseLock.notifyAll();
			}
			synchronized (errorLock) {
				errorLock.notifyAll();
			}
		}
		
		public void reset() {
			recentErrors = 0;
			clearVledErrors();
			setErrorRecoveryStage(0);
			Log.info(LOG_ID, "reset() signUnreachable = false");
			signUnreachable = false;
			needToRunDynamicPfd = false;
		}

	}	
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	//	Class Variables
	//
	////////////////////////////////////////////////////////////////////////////

	private final int stringNumber;

	private final SolartechCRC crcCalculatorGenTwo = new SolartechCRC();
	private volatile boolean signUnreachable = false;
	private final Object errorLock = new Object();
	private int moduleType;
	private volatile boolean needToRunDynamicPfd = false;
	

	private long[] pixelFailureTimes = new long[0];
	private byte[] filteredPixelFailureMap;
	private byte[] pixelFailureMap;
	private static final byte[] junkBuffer = new byte[4096];

	public int[] vledErrorCountMap = new int[256];
	public boolean[] powerSupplyErrorMap = new boolean[256];
	
	private Rectangle[][] characterCells = null;
	
	private boolean isFirstVled = true;
	private boolean[] stringHasVledErrorsFromPfd = new boolean[8];
	private boolean[] stringHasVledErrorsFromVledLevels = new boolean[8];
	
}
