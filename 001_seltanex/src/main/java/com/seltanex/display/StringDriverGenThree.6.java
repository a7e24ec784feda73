package com.seltanex.display;
import com.seltanex.info.Log;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public final class StringDriverGenThree extends StringDriver
{
	
	private final int stringNumber;
	
	private volatile SerialLink serialLink;
	
	private volatile boolean signUnreachable = false;
	private volatile boolean signOn = false;
	

	
	private volatile boolean testMode = false;
	private volatile boolean resetSignCommunications = true;
	private final Object communicationsLock = new Object();
	private final Object offLock = new Object();
	
	
	private volatile int maxBitrate;
	
	private int bytesPerModule;
	private DisplayCache displayCache;
	
	
	private AtomicLong lastPfdTime = new AtomicLong(0);
	private AtomicLong setVledTime = new AtomicLong(0);
	private volatile boolean checkVled = false;
	private volatile boolean stringCountsChanged = false;
	private volatile int detectedStringCount = 0;
	private volatile int detectedModuleCounts[] = new int[8];
	private volatile int detectedModulesPerRow = 0;
	
	private volatile boolean needToRunDynamicPfd = false;
	private boolean isFirstVled = true;
	
	private boolean stringHasVledErrorsFromPfd[] = new boolean[8];
	private boolean stringHasVledErrorsFromVledLevels[] = new boolean[8];
	
	public class InputThread extends Thread
	{
		// set to true when the thread is actually up and running
		public volatile boolean threadStarted = false;
		volatile boolean running = true;
		private volatile int recentErrors = 0;
		private AtomicLong checkTime = new AtomicLong();
		public volatile boolean workingPerfectly = true;	// begin in a state of grace,
															// we will cut it down if there is trouble.
		
		private volatile boolean threadPaused = false;
		private volatile boolean pauseErrorChecking = false;
		private final Object pauseLock = new Object();
		private final Object pausingLock = new Object();
		
		private final ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
		
		private final class InputThreadPausedException extends Exception
		{
			private static final long serialVersionUID = 1L;
			public InputThreadPausedException () { super(); }
		}

		
				
		/**
		 * Resets the sign, handshakes at 9600, raises to maxBitrate, then runs PFD if supported,
		 * sets the normal V-LED level and does the compass handshake. Holds communicationsLock per
		 * reset attempt and can leave early through a pause.
		 */
		private void resetSignPanel() throws InputThreadPausedException
		{
			boolean itFailed = true;
			Log.info(LOG_ID, "resetSignPanel() signUnreachable = true");
			signUnreachable = true;	// presume unreachability starting out, can be overridden if we see response.
			stringCountsChanged = false;
			final int max_loop_count = 3;
			displayCache.reset();
			isFirstVled = true;
			// Up to 4 full resets (0 through max_loop_count), each with up to 3 handshakes; the
			// first valid sign description ends both loops.
			outerloop:
			for ( int resetCount = 0; resetCount <= max_loop_count; resetCount++ )
			{
				checkForPause();
				synchronized(communicationsLock)
				{
					Log.info(LOG_ID, "InputThread.resetSignPanel: resetting the sign");
					serialLink.resetSign();
					// Gives the sign time to restart before talking to it at the base rate of
					// 9600.
					sleeep(3000);
					
					try { operatingBitrate(9600); serialLink.setSpeed(9600); }
					catch ( IOException ex ) { Log.error(LOG_ID, ex); }
					// Drops bytes left over from before the reset so the handshake reply is not
					// confused with them.
					clearIncoming(0, 20);
					
					for ( int handshakeTryCount = 0; handshakeTryCount < 3; handshakeTryCount++ )
					{
						checkForPause();
						Log.info(LOG_ID, "InputThread.resetSignPanel:   sending handshake");
						final byte handshake[] = {(byte) 0x5A};
						serialLink.transmitData( handshake );
						try
						{
							readPacket( inputBuffer, (byte) 0, 1, 0 );
						}
						catch ( java.util.concurrent.TimeoutException ex )
						{
							Log.warn(LOG_ID, "InputThread.resetSignPanel: timed out reading packet");
							continue;
						}
						catch ( Exception|Error ex )
						{
							Log.warn(LOG_ID, "InputThread.resetSignPanel: ", ex);
							continue;
						}
						// itFailed stays true if every handshake timed out or threw, which leaves
						// signUnreachable set.
						itFailed = !checkSignDescriptionPacket(inputBuffer);
						if ( !itFailed )
						{
							checkForPause();
							try { Log.info(LOG_ID, "InputThread.resetSignPanel:   setting comm speed (to: "+maxBitrate+")"); tryToSetCommSpeed(9600, maxBitrate, false); }
							catch ( IOException ex ) { Log.error(LOG_ID, ex); }
							checkForPause();
							// Line count changes seen so far are taken to come from the reset
							// itself.
							resetLineCounts();	// presume line count changes were a result of the sign being reset, clear the 'bad' flag
							Log.info(LOG_ID, "InputThread.resetSignPanel:   sign reset is complete.");
							clearIncoming(0, 10);
							
							Log.info(LOG_ID, "detected PFD capability: %s", modulesCanDetectPixelFailures);
							if ( modulesCanDetectPixelFailures )
							{
								checkForPause();
								try
								{
									runWholeSignPixelFailureTest();
								}
								catch ( Exception ex )
								{
									Log.error(LOG_ID, ex);
								}
							}
							
							checkForPause();
							setVledNormal();
							checkForPause();
							compassHandshake();
							checkForPause();
							
							break outerloop;
						}
					}
				}
			}
			if ( itFailed )
			{
				Log.info(LOG_ID, "InputThread.resetSignPanel:    too many tries, giving up.");
			}
			else
			{
				Log.info(LOG_ID, "InputThread.resetSignpanel:    sign reachable");
				Log.info(LOG_ID, "resetSignPanel() signUnreachable = false");
				needToRunDynamicPfd = false;
				signUnreachable = false;
			}
			
			// Cleared even on failure, so the run loop does not retry the reset until something
			// sets it again.
			resetSignCommunications = false;
		}
		
		
		
		/**
		 * Runs the whole-sign open pixel test, and a short test when the open test reports
		 * failures, then tells the display driver the report is complete. Every readPacket failure
		 * here is logged rather than thrown.
		 */
		private void runWholeSignPixelFailureTest()
			throws InputThreadPausedException
		{
			Log.info(LOG_ID, "runWholeSignPixelFailureTest()");
			
			
			// steps:
			//
			//	- set the PFD voltage
			//	- fill the cache with all pixels on
			//	- display it
			//	- wait for the vLED levels to settle
			//	- run whole sign PFD
			
	
			
			Log.info(LOG_ID, "runWholeSignPixelFailureTest: testing open/all");
			
			
			// Each labelled block retries its step up to 5 times; after 5 failures the code falls
			// through to the next step without the expected response.
			required_packet:
			{
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: setting PFD voltage");
					StringDriverGenThree.this.setVledPfd();
	
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for set vled response");
					try
					{
						readPacket( inputBuffer, (byte) 'A', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got set vled response");
						break required_packet;
					}
					catch ( Exception|Error ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading vled respose: ", ex);
						// continue
						continue loop_counter;
					}
				}
	
			}
			
			
	
			required_packet:
			{
				
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: setting cache");
					
					inputBuffer.clear();
					
					inputBuffer.put( (byte) '2' );
					
					// cache address
					put24( inputBuffer, 0 );
					
					// cache size
					inputBuffer.putShort( (short) (detectedModulesPerRow*bytesPerModule) );
					
					// Fills one row of modules with 0xFF so every pixel is lit; the size field
					// above holds the same count, so the two must change together.
					for ( int i = 0; i < detectedModulesPerRow*bytesPerModule; i++ )
					{
						inputBuffer.put( (byte) 0xFF );
					}
					
					finishPacket(inputBuffer);
					transmitPacket(inputBuffer);
					
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for cache written");
					try
					{
						readPacket( inputBuffer, (byte) '3', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got cache written");
						break required_packet;
					}
					catch ( Error|Exception ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading cache written packet: ", ex);
						// continue
						continue loop_counter;
					}
				}
				
			}
	
	
			
			
			required_packet:
			{
				
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: displaying");
	
					
					inputBuffer.clear();
					
					// display!
					inputBuffer.put( (byte) '4' );
					inputBuffer.putShort( (short) 655 );	// pfd related
					inputBuffer.put( (byte) detectedStringCount );	// number of streams
					
					// description of each stream
					for ( int row = 0; row < detectedStringCount; row++ )
					{
						// Every stream reads from cache address 0, so all rows show the same
						// all-on row written above.
						put24( inputBuffer, 0 );		// address in cache
						// The per-stream length is cast to a byte, so
						// detectedModuleCounts[row]*bytesPerModule above 255 wraps.
						inputBuffer.put( (byte) (detectedModuleCounts[row]*bytesPerModule) );
					}
					
					
					finishPacket(inputBuffer);
					transmitPacket(inputBuffer);
					
					
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for display response");
					try
					{
						readPacket( inputBuffer, (byte) 'C', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got display response");
						break required_packet;
					}
					catch ( Error|Exception ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading display response packet: ", ex);
						// continue
						continue loop_counter;
					}
				}
	
			}
			
			
			// Cleared before the settle wait so only levels measured from here on set the level
			// error flags.
			clearVledErrors();
			
			
			// wait for the voltage to come within range before running PFD
			final int WAIT_TRIES = 100;
			for ( int tries = 0; tries < WAIT_TRIES; tries++ )
			{
				if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: requesting vled levels");
				
				inputBuffer.clear();
				
				inputBuffer.put( (byte) 0x3E );
				
				finishPacket(inputBuffer);
				transmitPacket(inputBuffer);
				
				// A timeout of 0 with a 100 delay polls the level; a failed read is logged and the
				// loop still sleeps 50 ms, so up to 100 tries (at least about 5 seconds) pass
				// before PFD runs anyway.
				int timeout = 0;
				
				if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for get vled response");
				try
				{
					readPacket( inputBuffer, (byte) '?', timeout, 100 );
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got get vled response");
					
					short target = inputBuffer.getShort(1);
					if ( tries == 99 || PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: target %d", target);
					
					int length = inputBuffer.get(3);
					
					boolean ready = true;
					
					// At most 8 strings are read, since the per-string flag arrays hold 8 entries;
					// a larger reported length is clipped.
					for ( int i = 0; i < Math.min(length,8); i++ )
					{
						short actual = inputBuffer.getShort( 4 + i*2 );
						if ( tries == 99 || PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: actual %d %d", i, actual);
						
						// Each string must be within 10% of the target, e.g. target 5000 mV
						// accepts actual 4500 to 5500; one string out of range keeps the wait
						// going and sets its error flag.
						float diff = (float) actual / target;
						
						stringHasVledErrorsFromVledLevels[ i ] = diff > 1.10 || diff < 0.90;
						if ( stringHasVledErrorsFromVledLevels[ i ] )
						{
							ready = false;
						}
					}
					
					if ( ready )
					{
						break;
					}
					
				}
				catch ( Error|Exception ex )
				{
					Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading get vled response: ", ex);
					// continue
				}
				
				sleeep(50);
			}
			
	
			
			final byte MODE_PFD_IP_WHOLE = 0x01;
			final byte MODE_PFD_IP_SHORT = 0x02;
			
			
			
			// perform whole screen PFD
			requestPixelFailureDetection( inputBuffer, (byte) 0xFF, MODE_PFD_IP_WHOLE );
			try
			{
				int timeout = 20;
				int delay = 500;
				readPacket( inputBuffer, (byte) '7', timeout, delay );
			}
			catch ( Error|Exception ex )
			{
				Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading PFD report packet: ", ex);
				// On a missing report the method returns before telling the display driver that
				// pixel data is complete.
				return;
			}
			pixelFailureReportPacket(inputBuffer);
			
			// Byte 1 of the whole-screen report decides whether the short test is also run; when
			// it is 0 the short pass is skipped.
			if ( inputBuffer.get(1) != 0 )
			{
				// perform short screen PFD
				Log.info(LOG_ID, "runWholeSignPixelFailureTest: testing short");
				requestPixelFailureDetection( inputBuffer, (byte) 0xFF, MODE_PFD_IP_SHORT );
				try
				{
					int timeout = 20;
					int delay = 500;
					readPacket( inputBuffer, (byte) '7', timeout, delay );
				}
				catch ( Error|Exception ex )
				{
					Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading PFD report packet: ", ex);
					return;
				}
				pixelFailureReportPacket(inputBuffer);
			}
			
			
			// tell the display driver that the pixel data for the whole screen has been received
			displayDriver.completePixelReportDataReceived(stringNumber);
			
			Log.info(LOG_ID, "    runWholeSignPixelFailureTest: done.");
			
		}
		
		
		
		
		
		int[] badPixelsPerModule = new int[256];
		
		
		/**
		 * True if any of the 8 strings has a V-LED error from either PFD or level checks.
		 */
		private boolean hasVledErrors()
		{
			for ( int i = 0; i < 8; i++ )
			{
				if ( stringHasVledErrorsFromPfd[i] || stringHasVledErrorsFromVledLevels[i] )
				{
					return true;
				}
			}
			
			return false;
		}
		
		
		
		
		
		/**
		 * Also sets isFirstVled, so the next V-LED handling treats itself as the first.
		 */
		private void clearVledErrors()
		{
			isFirstVled = true;
			for ( int i = 0; i < 8; i++ )
			{
				stringHasVledErrorsFromPfd[i] = false;
				stringHasVledErrorsFromVledLevels[i] = false;
			}
		}
		
		
		
		
		
		/**
		 * Loop order: honour a pause, block while the sign is off, reset if asked, raise errors,
		 * ping, request V-LED levels, then wait for and dispatch one packet.
		 */
		@Override
		public void run()
		{
			threadStarted = true;
			lastPfdTime.set( System.nanoTime() );
			
			


			while ( running )
			{
				try	// We need this so that even if the sign reset or other thing goes south, we keep the InputThread
					// running so we can reset the sign the next time it's on
				{
					
					// Check to see if we have been paused for some external reason
					synchronized ( pauseLock )
					{
						if ( pauseErrorChecking )
						{
							synchronized ( pausingLock )
							{
								Log.info(LOG_ID, "StringDriverGenThree.InputThread.run: paused");
								threadPaused = true;
								pausingLock.notifyAll();
							}
							// Waits in a loop because wait() can wake early; interrupts are
							// ignored so only clearing pauseErrorChecking ends the pause.
							while ( pauseErrorChecking )
							{
								try
								{
									pauseLock.wait();
								}
								catch ( InterruptedException ex ) {}
							}
							
							threadPaused = false;
	
							// Restarting the PFD clock keeps time spent paused from counting
							// toward the next PFD.
							lastPfdTime.set( System.nanoTime() );
							Log.info(LOG_ID, "StringDriverGenThree.InputThread.run: unpaused");
						}
					}
					
					// if the driver is off, the thread blocks here
					synchronized ( offLock )
					{
						while ( !signOn )
						{
							try
							{
								offLock.wait();
							}
							catch ( InterruptedException ex ) {}
						}
					}
					
					
					if ( resetSignCommunications )
					{
						if ( PRINT_DEBUG_INFO > 1 )
							Log.warn(LOG_ID, "We have triggered a sign comm reset");
						resetSignPanel();
						lastPfdTime.set( System.nanoTime() );
					}
					
					if ( stringCountsChanged || hasVledErrors() )
					{
						error();
					}
					
					
					// A ping goes out only after an error, so a healthy idle link stays quiet.
					if ( !testMode && !pauseErrorChecking && (recentErrors > 0) )
					{
						if ( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "Pinging sign");
						
						synchronized ( communicationsLock )
						{
							inputBuffer.clear();
							inputBuffer.put( (byte) 0x3B );
							inputBuffer.putShort( (short) 0 );
							inputBuffer.putShort( (short) 0 );
							finishPacket(inputBuffer);
							
							transmitPacket(inputBuffer);
						}
					}
					
					
					// Levels are requested only once checkVled is set and more than 60 seconds
					// (60000 ms in ns) have passed since setVledTime.
					if ( checkVled && (System.nanoTime() - setVledTime.get() > 60000*1000000L) )
					{
						if ( PRINT_DEBUG_INFO > 4 ) Log.info(LOG_ID, "Requesting V-LED levels");
						
						synchronized ( communicationsLock )
						{
							inputBuffer.clear();
							inputBuffer.put( (byte) 0x3E );
							finishPacket(inputBuffer);
							
							transmitPacket(inputBuffer);
						}
						
						checkVled = false;
					}
	
	
					
					// wait for the next packet from the sign
					try
					{
						readPacket(inputBuffer, 5, 0);
					}
					catch ( java.util.concurrent.TimeoutException ex )
					{
						// see if we've triggered a check for "is the sign dead yet?"
						// if we've been doing comm with the sign, and we were waiting to send it some display data
						// and the sign doesn't respond (for a second), it will need an error()
						long currentCheckTime = checkTime.get();
						// checkTime of 0 means no check is armed; once armed, 1 second of silence
						// raises error().
						if ( !testMode && !pauseErrorChecking && currentCheckTime != 0 && System.nanoTime() - currentCheckTime > 1000 * 1000000L )
						{
							if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "time for checking");
							error();
						}
						continue;	// nothing to do yet, wait for the next packet or a pause or an unpause or a stop
					}
					catch ( Error|Exception ex )
					{
						Log.warn( LOG_ID, "Error reading packet: ", ex );
						if ( !testMode && !pauseErrorChecking )
							error();
						
						continue;
					}
					
					// Any received packet counts as proof of life and disarms the timeout check.
					recentErrors = 0;
					checkTime.set(0);
					
					// don't handle packets while paused
					synchronized ( pauseLock )
					{
						// The packet was still read, so it is consumed and dropped while paused
						// instead of piling up.
						if ( pauseErrorChecking )
						{
							continue;
						}
					}
					
					byte packet_id = inputBuffer.get(0);
					switch ( packet_id )
					{
						case (byte) 0xF2: debugPacket(inputBuffer); break;
						case (byte) 'C': displayResponsePacket(inputBuffer); break;
						case (byte) 'A': workingPerfectly = true; setVledResponsePacket(inputBuffer); break;
						case (byte) '?': workingPerfectly = true; getVledResponsePacket(inputBuffer); break;
						case (byte) '<': workingPerfectly = true; messageBoardInfoAreaPacket(inputBuffer); break;
						case (byte) ':': workingPerfectly = true; auxiliarySensorStreamPacket(inputBuffer); break;
						case (byte) ' ': invalidPacketReportPacket(inputBuffer); break;
						// A report packet also marks pixel data complete for this string.
						case (byte) '7': workingPerfectly = true; pixelFailureReportPacket(inputBuffer); displayDriver.completePixelReportDataReceived(stringNumber); break;
						case (byte) '3': workingPerfectly = true; cacheWrittenPacket(inputBuffer); break;
						default:
							Log.warn(LOG_ID, "unrecognized packet type: 0x"+Integer.toHexString(packet_id));
					}
				}
				catch ( Exception|Error ex )
				{
					Log.error(LOG_ID, "Exception encountered while processing sign input:", ex );
				}
			}
		}
		
		
		
		
		private void debugPacket(ByteBuffer buffer)
		{
			logDebugPacket(LOG_ID, buffer);
		}
		
		
		
		
		private void displayResponsePacket(ByteBuffer buffer)
		{
			//  uint8: last Streams that failed verification.
			byte mask = buffer.get(1);
			
			if ( PRINT_DEBUG_INFO > 2 )
				Log.info(LOG_ID, "Got Display Response packet, failed streams: %02x", mask);
			// Any set bit in the failed-stream mask is enough to request a dynamic PFD; the loop
			// stops at the first one.
			if ( mask != 0 )
			{
				// find one that failed
				for ( int i = 0; i < 8; i++ )
				{
					if ( (mask & 1<<i) != 0 )
					{
						needToRunDynamicPfd = true;
						Log.warn(LOG_ID, "Stream failed to verify, need to run PFD");
						return;	// we only need one failure to run PFD
					}
				}
			}
		}
		
		
		
		
		private void setVledResponsePacket(ByteBuffer buffer)
		{
			//    uint16     Target voltage in millivolts
			short target_mv = buffer.getShort( 1 );
			
			if ( PRINT_DEBUG_INFO > 2 )
				Log.info(LOG_ID, "Got Set V-led packet, target_mv: %d", target_mv);
			
		}
		
	}
	
	
	
	
	
	
}
