/*
 * Reads two temperature devices through the display controller's ADC reader plus an optional value
 * from a file, and publishes each as Fahrenheit and Celsius event packets, with a headline value
 * also sent as formatted text. Each pass of run rejects device readings outside -40..150 F, keeps
 * a ten-sample Celsius history per device and sends its average, then reads the file guarded by a
 * lock file, adds the configured offset to the headline and sleeps. Subscription packets store an
 * ID in each packet; -1 means it is not sent. Valid device readings also feed a sum that
 * getAverageTemperature drains.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.TemperatureCharArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TemperatureSource extends DataSource
{
	public static final String SOURCE_ID1   = "TempF";
	public static final String SOURCE_ID2   = "TempC";
	public static final String SOURCE_ID3   = "IntTempF";
	public static final String SOURCE_ID4   = "IntTempC";
	public static final String SOURCE_ID5   = "ExtTempF";
	public static final String SOURCE_ID6   = "ExtTempC";
	public static final String SOURCE_ID7   = "RemoteTempF";
	public static final String SOURCE_ID8   = "RemoteTempC";

	/**
	 * Value stored when a reading is missing; it is below -40, so the history scan stops at it,
	 * and the headline code checks for it before adding the offset.
	 */
	private static final Double ERROR_TEMP = -999.8;
	
	private final EventsEventPacket eventPacket1 = new EventsEventPacket(SOURCE_ID1, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket2 = new EventsEventPacket(SOURCE_ID2, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket3 = new EventsEventPacket(SOURCE_ID3, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket4 = new EventsEventPacket(SOURCE_ID4, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket5 = new EventsEventPacket(SOURCE_ID5, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket6 = new EventsEventPacket(SOURCE_ID6, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket7 = new EventsEventPacket(SOURCE_ID7, -1, 0, 0, 2 * 60000);
	private final EventsEventPacket eventPacket8 = new EventsEventPacket(SOURCE_ID8, -1, 0, 0, 2 * 60000);
	
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET1 = new EventsEventDescriptionPacket(SOURCE_ID1, "The temperature in degrees Fahrenheit", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET2 = new EventsEventDescriptionPacket(SOURCE_ID2, "The temperature in degrees Celcius", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET3 = new EventsEventDescriptionPacket(SOURCE_ID3, "The internal controller temperature in degrees Fahrenheit", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET4 = new EventsEventDescriptionPacket(SOURCE_ID4, "The internal controller temperature in degrees Celcius", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET5 = new EventsEventDescriptionPacket(SOURCE_ID5, "The external temperature in degrees Fahrenheit", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET6 = new EventsEventDescriptionPacket(SOURCE_ID6, "The external temperature in degrees Celcius", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET7 = new EventsEventDescriptionPacket(SOURCE_ID7, "The remote temperature in degrees Fahrenheit", this);
	private final EventsEventDescriptionPacket EVENT_INFO_PACKET8 = new EventsEventDescriptionPacket(SOURCE_ID8, "The remote temperature in degrees Celcius", this);
	

	private final EventsTextDataPacket textPacket1 = new EventsTextDataPacket(SOURCE_ID1, -1, "17");
	private final EventsTextDataPacket textPacket2 = new EventsTextDataPacket(SOURCE_ID2, -1, "17");
	/**
	 * Formatters reused on every pass to build the text for the two headline text packets.
	 */
	private final TemperatureCharArray textPacket1Data = new TemperatureCharArray();
	private final TemperatureCharArray textPacket2Data = new TemperatureCharArray();
	private final EventsTextSourceInformationPacket INFO_PACKET1 = new EventsTextSourceInformationPacket(SOURCE_ID1, 
		TR.get("The temperature in degrees Fahrenheit"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET2 = new EventsTextSourceInformationPacket(SOURCE_ID2, 
		TR.get("The temperature in degrees Celcius"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET3 = new EventsTextSourceInformationPacket(SOURCE_ID3,
		TR.get("The internal controller temperature from in degrees Fahrenheit"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET4 = new EventsTextSourceInformationPacket(SOURCE_ID4,
		TR.get("The internal controller temperature from in degrees Celcius"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET5 = new EventsTextSourceInformationPacket(SOURCE_ID5, 
		TR.get("The external temperature in degrees Fahrenheit"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET6 = new EventsTextSourceInformationPacket(SOURCE_ID6,
		TR.get("The external temperature in degrees Celcius"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET7 = new EventsTextSourceInformationPacket(SOURCE_ID7, 
		TR.get("The remote temperature in degrees Fahrenheit"),
		3, 5, false, this);
	private final EventsTextSourceInformationPacket INFO_PACKET8 = new EventsTextSourceInformationPacket(SOURCE_ID8,
		TR.get("The remote temperature in degrees Celcius"),
		3, 5, false, this);
	
    /**
     * Position i in these arrays matches slot i of tempF and tempC: 0 and 1 are the ADC devices
     * and 2 is the value read from the file.
     */
    private final EventsEventPacket [] tempFEventPackets = {eventPacket3, eventPacket5, eventPacket7}; 
    private final EventsEventPacket [] tempCEventPackets = {eventPacket4, eventPacket6, eventPacket8}; 
    
    //number of physical device that can be read.
    private static final int DEVICE_COUNT = 2;
    
    //number of past reads we keep (for average calculations)
    private static final int READING_COUNT = 10;
    
    private static final String LOG_ID = "TEMP";
    
	public	int			rawData	;
	/**
	 * One slot more than DEVICE_COUNT so slot 2 can hold the file value.
	 */
	private final double[]    	tempF = new double[DEVICE_COUNT+1];
	private final double[]    	tempC = new double[DEVICE_COUNT+1];
	/**
	 * Slot copied into the headline values; it is only ever overwritten, never reset, so it
	 * carries over from one pass to the next.
	 */
	private int valid_index;
	private int sequentialAdcErrors;
	/**
	 * Added to the Fahrenheit headline and, scaled to Celsius, to the Celsius headline; run loads
	 * it once before its loop.
	 */
	public static volatile double temperatureOffset = 0.0;
	/**
	 * Headline values readable from other threads; the Fahrenheit one holds -2000 until the first
	 * pass finishes.
	 */
	public static volatile double currentTempF = -2000.0;
	public static volatile double currentTempC = 0.0;
	
	//temp reading from last n reads 
	private final double[][] readings=new double[DEVICE_COUNT][READING_COUNT];
	//track current reading index
	private final int[] readingIndex=new int[DEVICE_COUNT];
	/**
	 * Running total of the history scan, then replaced by nothing else; the quotient is written
	 * into tempC directly.
	 */
	private double average;
	private double temperatureSum =0; //add up the temps to allow for average temp reporting.
	/**
	 * Number of samples added to temperatureSum since the last getAverageTemperature call.
	 */
	private int temperateSumCount = 0;
	private final Object averageLock = new Object();

	/**
	 * Returns the mean of the valid Fahrenheit device readings collected since the last call and
	 * resets the sum and count under the same lock run uses to add to them; samples 70 and 72 give
	 * 71, and with no samples the count is clamped to 1, so the result is 0.
	 */
	public double getAverageTemperature()
	{
	    double avg = -560;
	    synchronized( averageLock )
	    {
		avg = temperatureSum / Math.max(1,temperateSumCount);
		temperatureSum = 0;
		temperateSumCount = 0;
	    }
	    return avg;
	}
	
	public TemperatureSource(SourceDaemon2 sourceDaemon) throws IOException
	{
		super(sourceDaemon);

		//prefill readings
		for(int i=0;i<DEVICE_COUNT;i++){
			readingIndex[i]=0;
			for(int j=0;j<READING_COUNT;j++){
				// The history starts filled with ERROR_TEMP, which fails the average's validity
				// check, so the averages are built only from real samples.
				readings[i][j]=ERROR_TEMP;
			}
		}
	}

    @Override
	public void run()
	{
		// Declared outside the loops because after the device loop it equals DEVICE_COUNT, which
		// is the slot the file value is written to.
		int i=0;
		makeSourceDaemonConnection();
		// The offset is read once here, not on every pass.
		temperatureOffset = InformationDaemon.getTemperatureOffset();
		while (true)
		{
	            for (i=0; i < DEVICE_COUNT; i++)
		    {
		        try
		        {
		        	if ( i == 0 )
		        	{
		        		// Device 0 gets a Celsius value directly from the ADC reader.
		        		tempC[i] = DisplayController.dc.adcReader.getTemperatureC();
		        	}
		        	else
		        	{
		        		// Device 1 scales the raw external analog input by 0.000477 and subtracts
		        		// 273.15; a raw value of 614000 gives 292.878 - 273.15, about 19.7 C.
		        		tempC[i] = 0.000477 * DisplayController.dc.adcReader.getExternalAnalogInput(0) - 273.15 ; 
		        	}
			        
			        tempF[i] = tempC[i] * 1.8 + 32;
			        		        //sanity checks on the temperature values:
			        if( tempF[i] < -40 || tempF[i] > 150 ) {
			        	// The error counter is shared by both devices and the file read, so
			        	// failures from any of them add up.
			        	sequentialAdcErrors++;
			        	if((sequentialAdcErrors & 31) == 0) //says 'bitwise and'  so This gets executed once per 32 temp reads.
			        		System.out.println("Too many read errors: the latest temperature ("+tempF[i]+"F/"+tempC[i]+"C) is also outside of the sanity check bounds.");
			        	// continue skips the reset at the end of the try, so consecutive
			        	// rejections keep counting.
			        	continue;
			        }
			        valid_index = i;
			        synchronized(averageLock)
				    {
			        	temperatureSum+=tempF[i];
			        	temperateSumCount++;
			    }
			        
			        //track reading.
			        readings[i][readingIndex[i]] = tempC[i];
		        		// The write index wraps after ten samples, so the oldest entry is
		        		// overwritten; after writing slot 9 it returns to 0.
		        		readingIndex[i] = (readingIndex[i]+1)%READING_COUNT;
		        		// find valid readings
		        		int readingsCount=0;
		        		average = 0.0;
		        		// The scan counts from slot 0 and stops at the first entry at or below
		        		// -40, which before the history fills is the first untouched ERROR_TEMP;
		        		// after samples 20, 21 and 22 it averages those three to 21.
		        		for ( readingsCount = 0; readingsCount < READING_COUNT && (readings[i][readingsCount]>-40) ; readingsCount++) {
					average += readings[i][readingsCount];
				}
		        		// set display to average.	
		        		tempC[i]=average/readingsCount;
		        		// The slot now holds the smoothed value, so these packets and the headline
		        		// use the average rather than the raw sample.
		        		tempF[i]=tempC[i]*1.8+32d;
		        		// The cast truncates toward zero, so 71.9 F is sent as 71.
		        		tempFEventPackets[i].setEventValue((int)tempF[i]);
		        	tempFEventPackets[i].setTimeStamp(System.currentTimeMillis());
		        	if(tempFEventPackets[i].getSubscriptionID() != -1)
		                    sendData(tempFEventPackets[i]);
		        		tempCEventPackets[i].setEventValue((int)tempC[i]);
		        	tempCEventPackets[i].setTimeStamp(System.currentTimeMillis());
		        	if(tempCEventPackets[i].getSubscriptionID() != -1)
		                    sendData(tempCEventPackets[i]);
				// Only a reading that passed the checks and was sent resets the error count.
				sequentialAdcErrors = 0;
		        } 
			catch ( Exception ex )
		        {
		        	// A failed read leaves this device's tempC and tempF holding whatever was
		        	// stored there before.
		        	Log.error(LOG_ID,ex);
		        	sequentialAdcErrors++;
		        	// Once the count passes 20, every further failure prints a console message and
		        	// stack trace.
		        	if(sequentialAdcErrors>20) {
		        		System.out.println("Temperature: ERROR! Too many read errors!");
		        		ex.printStackTrace();
		        	}
		        }
		    }
		    // The file value is read only when this marker file exists; otherwise slot 2 is set to
		    // ERROR_TEMP.
		    File f = new File( "/tmp/ext_temp_configured" );
		    if ( f.exists() )
		    {
				// Here i equals DEVICE_COUNT, so the file slot becomes the headline even if the
				// read below fails, in which case the headline is ERROR_TEMP.
				valid_index = i;
				File extTempLockFile = new java.io.File( "/var/lock/ext_temp_lock" );
				File extTempFile = new java.io.File( "/tmp/ext_temp_data" );
				FileInputStream in = null;
				boolean haveLock = false;
				try
				{
					// The lock file stops this from reading while the data file is being written;
					// if the lock already exists, this pass reports an error and the loop goes on.
					haveLock = extTempLockFile.createNewFile();
					if( !haveLock )
						throw new IOException( "Remote temperature data is locked" );
					
				    in = new FileInputStream( extTempFile );
				    // The buffer is sized from the file's current length, and the read loop
				    // repeats until the buffer is full or read returns -1.
				    int len = (int) extTempFile.length();
				    byte[] contents = new byte[len];
				    
				    int ret = 0;
				    int count = 0;
				    while ( count < len && ret != -1 )
				    {
				    	count += ret = in.read( contents, count, len - count );
				    }
				    
				    String fileData = new String( contents,"US-ASCII" );
				    // Only the text before the first comma is parsed as Celsius: "21.5,x" gives
				    // 21.5 C and 70.7 F; with no comma, indexOf returns -1 and substring throws
				    // into the catch.
				    tempC[i] = Double.parseDouble( fileData.substring( 0, fileData.indexOf( "," ) ) );
					tempF[i] = tempC[i] * 1.8 + 32;
					sequentialAdcErrors = 0;
				}
				catch (Exception ex)
				{
		            // On any failure the file slot gets ERROR_TEMP, so the remote packets carry
		            // that value this pass.
		            tempC[i] = ERROR_TEMP;
		            tempF[i] = ERROR_TEMP;
					if ( haveLock )
						extTempLockFile.delete();
					ex.printStackTrace();
					sequentialAdcErrors++;
				}
				finally
				{
					try
					{
						if ( in != null )
							in.close();
					}
					catch ( Exception ex )
					{ 
						ex.printStackTrace();
					}
					// A lock taken here is removed on both success and failure so the next pass
					// can take it.
					if ( haveLock )
						extTempLockFile.delete();
				}
			}
			else
			{
			    tempC[i] = ERROR_TEMP;
			    tempF[i] = ERROR_TEMP;
			}
			
            // The remote packets are sent on every pass, whether the slot holds a parsed value or
            // ERROR_TEMP, which the cast turns into -999.
            tempFEventPackets[i].setEventValue((int)tempF[i]);
	        tempFEventPackets[i].setTimeStamp(System.currentTimeMillis());
	        if(tempFEventPackets[i].getSubscriptionID() != -1)
	            sendData(tempFEventPackets[i]);
            tempCEventPackets[i].setEventValue((int)tempC[i]);
	        tempCEventPackets[i].setTimeStamp(System.currentTimeMillis());
	        if(tempCEventPackets[i].getSubscriptionID() != -1)
	            sendData(tempCEventPackets[i]);
			
			currentTempF = tempF[valid_index];
			// Same lock as the text subscription and cancellation methods, so they cannot change
			// the packet's ID while its data is being set and sent.
			synchronized(textPacket1) {
				// ERROR_TEMP is formatted without the offset, so the text shows the error value
				// itself.
				if(currentTempF != ERROR_TEMP) {
				    textPacket1.setData(textPacket1Data.format(currentTempF + temperatureOffset));
				} else {
				    textPacket1.setData(textPacket1Data.format(currentTempF));
				}
				if(textPacket1.getSubscriptionID() != -1) {
				    sendData(textPacket1);
				}
			}
			currentTempC = tempC[valid_index];
			synchronized(textPacket2) {
			    if(currentTempC != ERROR_TEMP) {
				// The factor scales the Fahrenheit offset to Celsius; an offset of 9 F adds about
				// 5 C.
				textPacket2.setData(textPacket2Data.format(currentTempC + 0.555555555 * temperatureOffset));
			    } else {
				textPacket2.setData(textPacket2Data.format(currentTempC));
			    }
				if(textPacket2.getSubscriptionID() != -1) {
				    sendData(textPacket2);
				}
			}
			// Unlike the text packets, the headline event packets add the offset even when the
			// headline is ERROR_TEMP.
			eventPacket1.setEventValue((int)(currentTempF + temperatureOffset));
			eventPacket1.setTimeStamp(System.currentTimeMillis());
			if(eventPacket1.getSubscriptionID() != -1) {
			    sendData(eventPacket1);
			}
			eventPacket2.setEventValue((int)(currentTempC + 0.555555555 * temperatureOffset));
			eventPacket2.setTimeStamp(System.currentTimeMillis());
			if(eventPacket2.getSubscriptionID() != -1) {
			    sendData(eventPacket2);
			}
		    try
		    {
		    	// With fewer than three consecutive errors the next pass starts after about 52 s,
		    	// otherwise after about 10 s so failing reads are retried sooner.
		    	if (sequentialAdcErrors<3) {
		    		Thread.sleep(52020L);
		    	} else {
		    		Thread.sleep( 10020L );
		    	}
		    	} catch(InterruptedException ie) {}
		}
	}

	@Override
	public synchronized EventsPacket getDataPacket(Argument arg) {
		String sourceID = arg.sourceID;
		if(SOURCE_ID1.equals(sourceID)) {
			return textPacket1;
		} else if(SOURCE_ID2.equals(sourceID)) {
			return textPacket2;
		}
		return null;
	}

	@Override
	public void sendSourceDescriptionsToLocalSourceDaemon(
			EventsPacketHandler h) {
		// All eight event IDs are described, but only the two headline text sources get text
		// source information.
		h.descriptionPacket(EVENT_INFO_PACKET1);
		h.descriptionPacket(EVENT_INFO_PACKET2);
		h.descriptionPacket(EVENT_INFO_PACKET3);
		h.descriptionPacket(EVENT_INFO_PACKET4);
		h.descriptionPacket(EVENT_INFO_PACKET5);
		h.descriptionPacket(EVENT_INFO_PACKET6);
		h.descriptionPacket(EVENT_INFO_PACKET7);
		h.descriptionPacket(EVENT_INFO_PACKET8);
		h.textSourceInformationPacket(INFO_PACKET1);
		h.textSourceInformationPacket(INFO_PACKET2);
	}

	public void sendSourceDescriptionsToSourceDaemon(
			DataSourceSourceDaemonProtocol p) throws IOException {
		
	}

	public void sendSourceDescriptionsToDisplayDriver(
			DataSourceSourceDaemonProtocol p) throws IOException {
		
	}

	@Override
	public void subscriptionPacket(EventsFilterPacket p) {
		// The subscription ID goes to the event packet whose ID matches; an unknown ID changes
		// nothing, and the subscriber gets data on the next pass of run.
		String sourceID = p.getSourceID();
		if(SOURCE_ID1.equals(sourceID)) {
			eventPacket1.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID2.equals(sourceID)) {
			eventPacket2.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID3.equals(sourceID)) {
			    eventPacket3.setSubscriptionID(p.getSubscriptionID());
			} else if(SOURCE_ID4.equals(sourceID)) {
		            eventPacket4.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID5.equals(sourceID)) {
		            eventPacket5.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID6.equals(sourceID)) {
			    eventPacket6.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID7.equals(sourceID)) {
		            eventPacket7.setSubscriptionID(p.getSubscriptionID());
		} else if(SOURCE_ID8.equals(sourceID)) {
		            eventPacket8.setSubscriptionID(p.getSubscriptionID());
		}
	}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
		// Both text packets take whatever ID the subscription packet gives for their source, and a
		// subscribed packet is sent at once so the subscriber does not wait for the next pass.
		synchronized(textPacket1) {
			textPacket1.setSubscriptionID(p.getSubscriptionID(SOURCE_ID1, ""));
			if(textPacket1.getSubscriptionID() != -1) {
				sendData(textPacket1);
			}
		}
		synchronized(textPacket2) {
			textPacket2.setSubscriptionID(p.getSubscriptionID(SOURCE_ID2, ""));
			if(textPacket2.getSubscriptionID() != -1) {
				sendData(textPacket2);
			}
		}
	}

	@Override
	public void subscriptionCancellationPacket(
			EventsSubscriptionCancellationPacket p) {
		// Only the two text packets are compared with the cancelled ID.
		int id = p.getSubscriptionID();
		synchronized(textPacket1) {
			if(id == textPacket1.getSubscriptionID()) {
				textPacket1.setSubscriptionID(-1);
			}
		}
		synchronized(textPacket2) {
			if(id == textPacket2.getSubscriptionID()) {
				textPacket2.setSubscriptionID(-1);
			}
		}
	}

	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
		
	}

}
