package com.seltanex.display;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.VledErrorDatum;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StringDriverGenThree extends StringDriver
{
	private volatile double displayIntensity = 0;
	
	private final int stringNumber;
	private volatile SerialLink serialLink;
	private volatile boolean signUnreachable = false;
	private volatile boolean testMode = false;
	private volatile boolean resetSignCommunications = true;
	private final Object communicationsLock = new Object();
	private final Object errorLock = new Object();
	private volatile boolean cancelFailsafeForModuleReprogramming = false;
	private int moduleType;
	private int bytesPerModule;
	
	private volatile boolean stringCountsChanged = false;
	private volatile int detectedStringCount = 0;
	private volatile int[] detectedModuleCounts = new int[8];
	private volatile int detectedModulesPerRow = 0;

	private volatile boolean needToRunDynamicPfd = false;
	public int[] vledErrorCountMap = new int[256];
	public boolean[] powerSupplyErrorMap = new boolean[256];
	private boolean[] stringHasVledErrorsFromPfd = new boolean[8];
	private boolean[] stringHasVledErrorsFromVledLevels = new boolean[8];
	
	public class InputThread extends Thread
	{
		private volatile int recentErrors = 0;
		private long errorStartTime = -1;
		private long errorWaitTime = -1;
		private volatile int errorRecoveryStage = 0;
		private volatile int lineErrors = 0;
		public volatile boolean workingPerfectly = true;
		private volatile boolean pauseErrorChecking = false;
		private final Object pauseLock = new Object();
		private final ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);

	    private final class InputThreadPausedException extends Exception
	    {
			private static final long serialVersionUID = 1L;

			public InputThreadPausedException()
			{
			}
	    }
		
	    /**
	     * Returns true when the failed-pixel count reaches the per-moduleType threshold. Example:
	     * type 2 needs 54 or more. Unknown types use 768. addr must be 0..255 to index the error
	     * maps.
	     */
	    private boolean checkPixelFailureReportForModulePowerSupplyProblems(int addr, int failed_pixel_count)
	    {
			int failed_pixel_threshold;
			switch(moduleType)
			{
				default:
					failed_pixel_threshold = 768;
					break;
					
				case 0:
					failed_pixel_threshold = 20;
					break;
					
				case 1:
					failed_pixel_threshold = 27;
					break;
					
				case 2:
					failed_pixel_threshold = 54;
					break;
					
				case 3:
					failed_pixel_threshold = 20;
					break;
			}
	
			if(failed_pixel_count >= failed_pixel_threshold)
			{
				try
				{
					Log.warn(LOG_ID, "There appears to be a Module Power Supply Problem, since %d pixels (min:%d) have failed on module %d", failed_pixel_count, failed_pixel_threshold, addr);
					// powerSupplyErrorMap marks a module already reported, so the disk log records
					// only the first occurrence. The count in vledErrorCountMap still grows on
					// every report.
					if (!powerSupplyErrorMap[addr])
					{
						//For the first occurence of a PowerSupply problem
						DiskLog.log("There appears to be a Module Power Supply Problem, since %d pixels (min:%d) have failed on module %d", failed_pixel_count, failed_pixel_threshold, addr);
					}
					try
					{
						powerSupplyErrorMap[addr] = true;
						vledErrorCountMap[addr]++;
						setVledErrorConfigVariable();
					}
					catch(Error | Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
				catch(Exception ex)
				{
					Log.error(LOG_ID, "Error attemping to recover from an apparent V-LED failure: ", ex);
				}
				return true;
			}
			else
			{
				// A count below the threshold clears the module's flag, so a later rise is logged
				// to disk again. vledErrorCountMap is not reduced.
				if (powerSupplyErrorMap[addr])
				{
					Log.info(LOG_ID,"The power supply issue appears to have cleared for module %d (%d failed pixels)",addr, failed_pixel_count);
					powerSupplyErrorMap[addr] = false;
				}
				if (failed_pixel_count > 0)
				{
					Log.info(LOG_ID,"The failed pixel count of %d on module %d is below the threshold of %d",failed_pixel_count,addr,failed_pixel_threshold);
				}
				return false;
			}
	    }
	    
	    /*
	     * VLED Errors Config Variable
	     * 
	     */
	    private void setVledErrorConfigVariable()
	    {
	    	try
	    	{
		    	StringBuilder sb = new StringBuilder();
		    	
		    	int max = 255;
		    	// Finds the highest module with a nonzero count so that trailing zeros are not
		    	// stored. If every count is zero, max ends at -1, producing an empty map and an
		    	// empty string.
		    	while(max>=0)
		    	{
			    	if(vledErrorCountMap[max]>0)
			    		break;
			    	max--;
		    	}
		    	
		    	int[] map = new int[max+1];
		    	
		    	for (int i = 0; i <= max; i++)
		    	{
		    		map[i] = vledErrorCountMap[i];
		    		// Stored as "count:" per module from 0 upward, e.g. "0:3:" for module 1 with 3
		    		// errors. The loader splits on ':' and relies on this order.
		    		sb.append(vledErrorCountMap[i]);
		    		sb.append(":");
		    	}
		    	
		    	UnitDataTransmissionScheduler.queueDataForSending(new VledErrorDatum(map));
		    	InformationDaemon.setConfiguration("VLED Errors", sb.toString());
	    	}
	    	catch(IOException ex)
	    	{
	    		Log.error(LOG_ID, ex);
	    	}
	    }
	    
	    private void loadVledErrorMapFromConfigVariable()
	    {
	    	String config = InformationDaemon.getConfiguration("VLED Errors");
	    	if(config==null || "".equals(config))
	    		return;
	    	try
	    	{
		    	String[] parts = config.split(":");
		    	// Entry i fills module i. More than 256 parts throws; that is caught and logged,
		    	// keeping the entries already parsed.
		    	for(int i=0;i<parts.length; i++)
		    	{
		    		vledErrorCountMap[i] = Integer.parseInt(parts[i]);
		    	}
		    }
	    	catch(Exception | Error ex)
	    	{
	    		Log.error(LOG_ID, config + "=\"" + config + "\": ", ex);
	    	}
	    }
	    
		public void error()
		{
			try
			{
				enterNonPausableSection();
			    
				// Errors are ignored entirely while in test mode or paused. They neither count
				// toward recovery nor add to line statistics.
				if(testMode || pauseErrorChecking)
				{
					if(PRINT_DEBUG_INFO > 1)
						Log.info(LOG_ID, "ingoring error()");
					return;
				}
				
				if(PRINT_DEBUG_INFO > 0)
					Log.info(LOG_ID, "error(), recentErrors == %d, stage == %d", recentErrors, errorRecoveryStage);
    
    	        // A burst of errors starts at recentErrors == 0. Stage is reset and the first
    	        // recovery step waits 15 s (15000000000 ns). Later errors in the same burst only
    	        // re-check the elapsed time against this window.
    	        if(recentErrors == 0) {
    	        	setErrorRecoveryStage(0);
    	            errorStartTime = System.nanoTime();
    	            errorWaitTime = 15000000000L; // wait 15 seconds before attempting recovery
    	        }
    	        
    	        boolean goStraightToFailsafe = false;
    	        // String-count changes or known VLED errors skip the reset and power-cycle stages.
    	        // The same call then runs doFailSafe at once, because goStraightToFailsafe
    	        // bypasses the timer.
    	        if(stringCountsChanged || hasVledErrors())
    	        {
    	        	setErrorRecoveryStage(2);
    	        	goStraightToFailsafe = true;
    	        }
    	        
    	        lineErrors++;
    	        commStatisticsHaveChanged();
    	        
    	        recentErrors++;
    	        // Recovery advances at most one stage per error() call, and only after the current
    	        // wait has elapsed. Stage 0 resets the panel and arms a 3 s wait. Stage 1
    	        // power-cycles under communicationsLock. Stage 2 enters failsafe.
    	        if(goStraightToFailsafe || System.nanoTime() - errorStartTime > errorWaitTime)
    	        {
    	        	if(PRINT_DEBUG_INFO > 0)
    					Log.info(LOG_ID, "        attempting error recovery: recentErrors == %d, stage == %d", recentErrors, errorRecoveryStage);
    	        	
    	        	if(errorRecoveryStage == 0)
    	            {
    	            	setErrorRecoveryStage(1);

    	                resetSignPanel();
    	                errorStartTime = System.nanoTime();
    	                errorWaitTime = 3000000000L; // wait 3 seconds before doing next step in recovery
    	            }
    	            else if(errorRecoveryStage == 1)
    	            {
    	            	setErrorRecoveryStage(2);
    	            	
    	            	// Holding communicationsLock keeps other senders off the link during the
    	            	// 10 s power-off and the buffer flush. signUnreachable stays true for that
    	            	// whole span.
    	            	synchronized(communicationsLock)
    	            	{
    	            		Log.info(LOG_ID, "error() signUnreachable = true");
    	            		signUnreachable = true;
    	            		Log.info(LOG_ID, "inputThread.error: stage 1.");
    	            		setSignOn(false);
    	            		sleeep(10000);
    	            		setSignOn(true);
    	            		
    	            		// Wait a bit and clear the incoming buffer.
    	            		clearIncoming(0, 10);
    	            		
    	            		resetSignPanel();
    	            		Log.info(LOG_ID, "error() signUnreachable = false");
    	            		needToRunDynamicPfd = false;
    	            		signUnreachable = false;
    	            	}
    	            }
    	            else if (errorRecoveryStage == 2) 
    	            {
	            		Log.info(LOG_ID, "inputThread.error: stage 2.");
    	        		doFailSafe();
    	        	}
    	        }
    	        else
    	        {
    	        	if(PRINT_DEBUG_INFO >= 1)
    					Log.info(LOG_ID, "Waiting %.2f seconds to engage failsafe.", (errorWaitTime - (System.nanoTime() - errorStartTime)) / 1000000000.0);
    	        }
			}
			catch(InputThreadPausedException ex)
			{
			}
			finally
			{
				leaveNonPausableSection();
			}

		}

		private void setErrorRecoveryStage(int stage)
		{
			if(PRINT_DEBUG_INFO > 0)
				Log.info(LOG_ID, "%s.setErrorRecoveryStage(%d)", Utilities.getCallerCodeLocation(), stage);
			errorRecoveryStage = stage;
		}

		private void doFailSafe()
		{
			try
			{
				// Entering the non-pausable section can throw InputThreadPausedException, which
				// skips failsafe entirely. The finally block always leaves the section.
				enterNonPausableSection();
				
                byte[] patternV7CC = { 0x00,0x00,0x18,0x18,0x00,0x00 };			// pattern for 7CC modules
                byte[] patternV3G3 = { 0x00,0x00,0x00,0x00,0x01,(byte)0x80,0x01,(byte)0x80, // pattern for V3G3 modules
                                       0x00,0x00,0x00,0x00 };
                byte[] patternV4G3 = { 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,	// pattern for V4G3 modules
                                       0x03,(byte)0xc0,0x03,(byte)0xc0,0x03,(byte)0xc0,0x03,(byte)0xc0, 
                                       0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00 };
				byte[] patternV4CCG3 = { 0x00,0x00,0x18,0x18,0x00,0x00 };			// pattern for V4CCG3 modules
				
				if(testMode)
				{
					// Do nothing.
				}
				else
				{
					workingPerfectly = false;
					signUnreachable = true;

					displayDriver.signWorkingPerfectly(false);
					
					synchronized(pauseLock)
					{
						// A pause or a pending communications reset aborts failsafe after the sign
						// has been marked not working. In that case the sign power and stage are
						// left untouched.
						if(pauseErrorChecking || resetSignCommunications)
							return;
					}

					Log.info(LOG_ID, "Entering failsafe.");
					enteringFailsafe();
					setSignOn(false);
					
					if(!"off".equals(InformationDaemon.getConfiguration("Failsafe Behavior")))
					{
						// Wait 10 seconds before engaging the new failsafe behavior.
						retryLoop:
						for(int j=0; ; j++)
						{
							if(j >= 10)
							{
								Log.info(LOG_ID, "New failsafe behavior, engaging power relay and sending packets.");
								try
								{
									SerialLink.setSignPowerWithoutReset(stringNumber, true);
									
									// The handshake and all failsafe frames go out at 9600 bit/s.
									// Both the recorded operating rate and the serial link are
									// switched to match.
									operatingBitrate(9600);
									serialLink.setSpeed(9600);
									sleeep(3000);
									clearIncoming(2, 0);
									
									// Sends up to 10 'Z' handshake bytes until one reply is read.
									// The loop goes on even if every attempt fails.
									for(int b=0; b<10; b++)
									{
										// If the user requested for the failsafe to be cancelled, try to accomodate the user.
										if(cancelFailsafeForModuleReprogramming)
										{
											leavingFailsafe();
											return;
										}
										
										byte packet = (byte)'Z'; // Handshake byte.
										serialLink.transmitData(new byte[] { packet });
										
										try 
										{
											readPacket(inputBuffer, (byte)0, 1, 0);										
											break; // Success!
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
									inputBuffer.clear();
									
									int vledDisableCommand = 0;

									inputBuffer.put((byte)'5');
									inputBuffer.put((byte)vledDisableCommand);
									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									
									for(int k=0; k<5; k++)
									{
										try
										{
											readPacket( inputBuffer, (byte)'A', 1, 0);
											// success!
											break;
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
									
									// Disable VLEDs if needed
									vledDisableCommand = 0;
									// Bit i of the mask is set when string i has VLED errors from
									// either source. Example: errors on strings 0 and 3 give 0x09.
									for(int i = 0; i < 8; i++)
									{
										boolean vledErrors = stringHasVledErrorsFromPfd[i] || stringHasVledErrorsFromVledLevels[i];
										int mask = vledErrors ? 0x01 : 0x00;
										vledDisableCommand |= mask << i;
									}

									Log.info(LOG_ID, "VLED disable mask %02x", vledDisableCommand);
									inputBuffer.clear();
									inputBuffer.put((byte)'@');
									inputBuffer.put((byte)vledDisableCommand);
									finishPacket(inputBuffer);
									transmitPacket(inputBuffer); 

									for(int k=0; k<5; k++)
									{
										try
										{
											readPacket( inputBuffer, (byte)'@', 1, 0);
											// success!
											break;
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
								}
								catch(Exception ex)
								{
									Log.error(LOG_ID, ex);
								}
								
								// Keep sending the failsafe packets for 5 minutes.
	                            long failsafe_start = System.nanoTime();
								do
								{
									if((System.nanoTime() - failsafe_start) >= 300000000000L)
									{
										SerialLink.setSignPowerWithoutReset(stringNumber, false);
										
										synchronized(errorLock)
										{
											try
											{
												errorLock.wait(1000);
												// Breaking out of retryLoop skips the early returns
												// and falls through to the "restoring power" block
												// after the loop. Staying here is only for a
												// module-reprogramming cancel, which returns without
												// restoring power.
												if(!cancelFailsafeForModuleReprogramming)
													break retryLoop;
												leavingFailsafe();
											}
											catch(Exception | Error ex)
											{
												Log.error(LOG_ID, ex);
												break retryLoop;
											}
										}
										return;
									}
									
									double pwmDutyCycle = 0.0;
									try
									{
										double[] polynomialConstants = getIntensityPolynomialCoefficients();
										pwmDutyCycle = evaluatePolynomial(polynomialConstants, displayIntensity);
										pwmDutyCycle = normalizeDutyCycle(pwmDutyCycle);
									}
									catch(NumberFormatException ex)
									{
										Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
									}
									
									// Write PDO data.
									byte[] pattern = patternV7CC;
									// Unknown moduleType values keep the 7CC pattern as the
									// default. Note that the pixel threshold default for unknown
									// types differs (768).
									if(moduleType == 0)
									{
										pattern = patternV7CC;
									}
									else if (moduleType == 1)
									{
										pattern = patternV3G3;
									}
									else if (moduleType == 2)
									{
										pattern = patternV4G3;
									}
									else if (moduleType == 3)
									{
										pattern = patternV4CCG3;
									}
									
									inputBuffer.clear();
									inputBuffer.put((byte)'2');		
									put24(inputBuffer,0);

									// Here we are going to send a generic pdo data.
							        inputBuffer.putShort((short)(detectedModulesPerRow * pattern.length));
                                    for ( int i = 0 ; i < detectedModulesPerRow ; ++i )
                                    {
                                    	inputBuffer.put(pattern);
                                    }

									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									
									inputBuffer.clear();
									inputBuffer.put((byte)'4');	
									
									// The duty cycle scales the 16-bit full range. Example: 0.5
									// gives 0x7FFF. Whether this is in range depends on
									// normalizeDutyCycle keeping it within 0..1.
									inputBuffer.putShort((short)(0xffff * pwmDutyCycle));
									
									inputBuffer.put((byte)detectedStringCount);
									
									for(int i=0; i<detectedStringCount; i++)
                                    {
										put24(inputBuffer,0);
										// Each string's byte count is sent as one byte, so
										// detectedModuleCounts[i] * bytesPerModule wraps above
										// 255. detectedStringCount must not exceed the 8 entries
										// of detectedModuleCounts.
										inputBuffer.put((byte)(detectedModuleCounts[i] * bytesPerModule));
                                    }

									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									synchronized (errorLock) {
										try {
											errorLock.wait(2000);
											if (cancelFailsafeForModuleReprogramming) {// make sure that this wait hasn't been interrupted because the user wants to update software.
												leavingFailsafe();
												return;
											}
										} catch (Exception | Error ex) {
											Log.error(LOG_ID, ex);
										}
									}
								}
								while(!testMode);
								
								Log.info(LOG_ID, "Leaving failsafe prematurely (testMode==%b, pauseErrorChecking=%b)", testMode, pauseErrorChecking);
								leavingFailsafe();
								return;
							}
							
							if(cancelFailsafeForModuleReprogramming)
							{
								leavingFailsafe();
								return;
							}
							
							sleeep(1000);
						}
						
						Log.info(LOG_ID, "inputThread.error: completing stage 2 and restoring power to the sign panel.");
						
						// Return Power to sign.
						setSignOn(true);
						sleeep(3000);
						
						leavingFailsafe();
						
						resetSignPanel();
			
						recentErrors = 0;
						setErrorRecoveryStage(0);
						
						Log.info(LOG_ID, "doFailSafe() signUnreachable = false");
	                    signUnreachable = false;
	                    needToRunDynamicPfd = false;
                        
	                    clearVledErrors();
					}
					else
					{
						// The old behaviour just holds power off for 5 minutes (300000 ms). A
						// notify on errorLock ends the wait early; only a cancel request returns
						// without restoring power.
						if(PRINT_DEBUG_INFO > 0)
							Log.info(LOG_ID, "Old failsafe behavior, sleeping for 5 minutes.");
						Log.info(LOG_ID, "");
						
						synchronized(errorLock)
						{
							try
							{
								errorLock.wait(300000);
								if(cancelFailsafeForModuleReprogramming)
								{
									leavingFailsafe();
									return;
								}
							}
							catch(Exception ex)
							{
							}
						}
						if(testMode)
						{
							Log.info(LOG_ID, "Leaving failsafe prematurely (testMode==%b, pauseErrorChecking=%b)", testMode, pauseErrorChecking);
							leavingFailsafe();
							return;
						}
						
						Log.info(LOG_ID, "inputThread.error: completing stage 2 and restoring power to the sign panel.");
						
						// Return Power to sign.
						setSignOn(true);
						sleeep(3000);
						
						leavingFailsafe();
						
						resetSignPanel();
			
						recentErrors = 0;
						setErrorRecoveryStage(0);
						
						Log.info(LOG_ID, "doFailSafe() signUnreachable = false");
	                    signUnreachable = false;
	                    needToRunDynamicPfd = false;
                        
	                    clearVledErrors();
                        return;
					}
	            }
			}
			catch(InputThreadPausedException ex)
			{
				
			}
			finally
			{
				leaveNonPausableSection();
			}
		}
	}
}
