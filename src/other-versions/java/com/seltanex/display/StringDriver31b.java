package com.seltanex.display;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;

import java.util.Arrays;
import java.util.Calendar;

public final class StringDriver31b extends StringDriver
{
    private final int boardWidth; 
    private final int boardHeight;
    private final int rowCount;
    private final int modulesPerRow;
    
    /**
     * The string driver number, as numbered on the old driver (i.e. serial port number)
     */
    private final int stringNumber;
    
    private final static int MODULE_WIDTH = 6;
    private final static int MODULE_HEIGHT = 9;
	
	/**
	 * The user adjustable intensity setting for the display.
	 */
	private volatile int displayIntensity;

	/**
	 * The effective display intensity for this driver.
	 */
	private volatile int currentDisplayIntensity;
	
	private SerialLink serialLink;
	
	public StringDriver31b(int boardWidth, int boardHeight, int stringNumber)
	{
		this(boardWidth, boardHeight, stringNumber, new SerialLink(stringNumber));
	}
	
	/**
	 * Construct a new StringDriver31b
	 * @param boardWidth the number of pixels width of the sign.
	 * @param boardHeight the number of pixels height of the sign.
	 */
	public StringDriver31b(int boardWidth, int boardHeight, int stringNumber, SerialLink serialLink)
	{
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.stringNumber = stringNumber;
		
		displayIntensity = 192; // default
		currentDisplayIntensity = 0;
		moduleWidth = MODULE_WIDTH;
		moduleHeight = MODULE_HEIGHT;
		
		this.serialLink = serialLink;

	    rowCount = boardHeight / MODULE_HEIGHT;	    	    
	    modulesPerRow = boardWidth / MODULE_WIDTH;
			
	    setSignOn(false);
	    
	    try
	    {
	    	InformationDaemon.setConfiguration("Scrolling Enabled", "false");
	    }
	    catch(Exception e)
	    {
	    	Log.error("3.1b", e);
	    }
	    
	    // Estimated draw time in ms: each module takes 12 bytes of 10 bits on the line at 9600
	    // baud, plus 20 ms. For example, 4 rows of 8 modules give 32 * 120 = 3840 bits, which is
	    // 400 ms, so the latency is 420.
	    DisplayController.drawLatency = ControlConsole.drawLatency = (((1000 * (rowCount * modulesPerRow * 12 * 10)) / 9600) + 20);  
	}
		
	public static int readModuleCount(int stringNumber)
	{
		SerialLink sl = new SerialLink(stringNumber);
		byte[] inputBuffer =  new byte[2];
		
		// The sign is reset and given 500 ms before probing, and the first read discards whatever
		// the reset produced.
		sl.resetSign();
		sleeep(500);
		sl.receiveData(inputBuffer, 0, 1, 0);

		final byte poweringDownData[] = new byte[]{(byte)0x71, (byte)0x9F};
		sl.transmitData(poweringDownData);

        final byte modetDetectData[] = new byte[]{(byte)0x50, (byte)0x50};
        sl.transmitData(modetDetectData);

		sl.receiveData(inputBuffer, 0, 3, 0);		
		
		int count = 0;
		
		if (inputBuffer[0] == (byte)0x5F)
		{
			int error = (inputBuffer[1] & 0x1F);
			
			// An error reply carries a code in its low five bits, and the count is returned as
			// -(code + 1) so it is always negative and never 0. For example, code 3 gives -4.
			count = (0 - error) - 1;
			System.out.println("Error in modules: calculating count as " + count);
		}
		else if (inputBuffer[0] == (byte)0x50)
		{
			count = 32;
			System.out.println("Modules did not respond, but data got through. Going with default count (=32)");
		}
		else if (inputBuffer[0] == 0 && inputBuffer[1] == 0) // we didn't get anything, so call it zero modules
		{
			count = 0;
		}
		else
		{
			// The low five bits are taken as counting down from 31. For example, 0x1F gives 0
			// modules and 0x00 gives 31.
			count = 31-(inputBuffer[1] & 0x1F);
			System.out.println("calculating count as " + count);
			// Drains what is still pending on the link before it is closed.
			sl.receiveData(inputBuffer, 0, 0, 100);
		}
		
		sl.close();
		
		return count;
	}
	
	/**
	 * Reopens the serial link and resumes error checking.
	 */
	public void engage()
	{
		serialLink = new SerialLink(stringNumber);
		
		signUnreachable = false;
		
		errorThread.unpause();
	}
	
	/**
	 * Stops error checking and releases the serial link.
	 */
	public void disengage()
	{
		signUnreachable = true;

		// make sure the error thread is paused while we're not in operation.
		errorThread.pause(true);
		
		// close the serial port
		serialLink.close(); // close the serial port so the signControl can use it.
	}
	
	/**
	 * Returns the type of this StringDriver.
	 * @return the type code of this driver
	 */
	public int getStringDriverType()
	{
		return 1;
	}

	/**
	 * All strings will take the same amount of time:
	 * 	2 bytes header
	 *  for each module, 12 bytes of data 
	 * 
	 * @return number of milliseconds to transmit one frame
	 */
	public int getFrameTransmissionDelay()
	{
		// The frame size in bytes is 12 per module plus the 2-byte draw and intensity trailer. For
		// example, 32 modules give 386, the same limit the error thread checks a read against.
		return (12 * rowCount * modulesPerRow) + 2;
	}

	/**
	 * Sets the display intensity for the signs connected to this controller card to the given
	 * intensity. The range of the intensity values is signs 3.1b specific so we just pass through
	 * the intensity.
	 * 
	 * @param intensity The new display intensity.
	 */
	public void setDisplayIntensity(int intensity)
	{
		displayIntensity = intensity;
	}
	
	/**
	 * Not supported by this driver; the table is ignored.
	 * 
	 *  @param table The intensity table.
	 */
	public void setIntensityTable(int[] table)
	{
	}
	
	/**
	 * Returns the number of module rows of this sign.
	 */
	public int getRowCount()
	{
		return rowCount;
	}
	
	/**
	 * Returns the number of character modules in each row of the sign.
	 */
	public int getModulesPerRow()
	{
		return modulesPerRow;
	}
	
	private boolean firstDraw = true;
    /**
     * Encodes the DisplayFrame, sends it to the sign together with the intensity byte, and returns
     * after a short pause.
     */
    public void draw(DisplayFrame frame, int pixelDensity, int x1, int y1)
	{
		if(firstDraw)
		{
			firstDraw = false;
			setSignOn(true);
		}
		
        byte[] data;

        // if nothing's working, sleep one frame time to artificially slow the rendering down
        if(signUnreachable)
		{
			sleeep(getFrameTransmissionDelay());
			Watchdog.checkIn(0);
			return;
		}
        
        if(pixelDensity == -1)
            pixelDensity = frame.getPixelDensity();
        
        adjustIntensityForPixelDensity(pixelDensity);
        
		if(frame.cacheValid && frame.commCache!=null)
        {
			data = (byte[])frame.commCache;
			// The cached frame already holds the module bytes, but the intensity may have changed
			// since, so only the final byte is rewritten.
			data[data.length-1] = translateIntensityToModuleTable();
        }
		else
		{
	        int moduleIndex;
	        
	        moduleIndex = (rowCount * modulesPerRow);
	        
	        frame.getPixels();
	        if(frame.commCache == null)
	            data = new byte[2 + (12 * moduleIndex)];
	        else
	        	data = (byte[])frame.commCache;
	                
	        int index = 0;
	        
	        // modules are sent starting from the last one (bottom right)
	        int beginRow = x1 + ((modulesPerRow-1) * MODULE_WIDTH);
	        int beginColumn = y1 + ((rowCount-1) * MODULE_HEIGHT);
	        
	        int currentX = beginRow;
	        int currentY = beginColumn;
	        // Module addresses count down in step with the walk from the bottom right, so address
	        // n always matches the module at that position.
	        int currentModule = moduleIndex-1;
	        
	        for(int row = 0; row < rowCount; row++)
	        {
	            for(int module = 0; module < modulesPerRow; module++, currentModule--)
	            {
	                data[index++] = 0x77;
	               
	                data[index++] = (byte)(128 + currentModule);

	                index += encodeModule(data, index, frame, currentX, currentY);
	                
	                currentX -= MODULE_WIDTH;
	            }
	            
	            currentY -= MODULE_HEIGHT;
	            currentX = beginRow;
	        }
	        
	        data[index] = 0x72;
	        index++;	            

	        data[index] = (byte)translateIntensityToModuleTable();
	       
    		frame.commCache = data;
    		frame.cacheValid = true;
        }
		
        transmitData(data);
        
        Watchdog.checkIn(0);

		// The error thread compares echoed bytes against this value, so it must be the byte
		// actually sent.
		lastIntensityByte = data[data.length-1];

		// keep the next frame from being sent too quickly
        try {
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}      
    
    /**
     * Encodes and sends the frame's module data without the draw command; commit() makes it visible.
     */
    public void prepare(DisplayFrame frame, int pixelDensity, int x1, int y1)
    {
    	if(firstDraw)
		{
			firstDraw = false;
			setSignOn(true);
		}
    	 byte data[];
    	     	
        if(signUnreachable)
        {
            sleeep(getFrameTransmissionDelay());
            return;
        }
        
        if(pixelDensity == -1)
            pixelDensity = frame.getPixelDensity();
        
        adjustIntensityForPixelDensity(pixelDensity);
        
        // The prepare cache is a byte[][] indexed by string number, so several strings can share
        // one frame. With any other cache type the data is rebuilt on every call and not stored.
        if(frame.cacheValid && frame.commCache instanceof byte[][] && ((byte[][])frame.commCache)[this.stringNumber]!=null)
        {
            data = ((byte[][])frame.commCache)[this.stringNumber];
		}
	    else
		{
			frame.getPixels();
			if(frame.commCache instanceof byte[][] && ((byte[][])frame.commCache)[this.stringNumber]!=null)
				data = ((byte[][])frame.commCache)[this.stringNumber];
			else
				data = new byte[12 * rowCount * modulesPerRow];
			
			int index = 0;
			int moduleIndex = 0;
			
			int startRow = x1;
			int startColumn = y1;
			int currentX = startRow;
			int currentY = startColumn;
			
			for(int row = 0; row < rowCount; row++) 
			{
				for(int module = 0; module < modulesPerRow; module++, moduleIndex++)
				{	                    
					// Here modules are sent from the top left with rising addresses, the reverse
					// of the order draw uses.
					data[index++] = 0x77;
					
					data[index++] = (byte)(128 + moduleIndex);
					
					index += encodeModule(data, index, frame, currentX, currentY);
					
					currentX += MODULE_WIDTH;
				}
				
				currentY += MODULE_HEIGHT;
				currentX = startRow;
			}
			
			if(frame.commCache instanceof byte[][])
			{
				((byte[][])frame.commCache)[this.stringNumber] = data;
				frame.cacheValid = true;
			}
		}
        transmitData(data);
    }
    
    /**
     * Shared buffer: byte 1 is overwritten with the current intensity on every commit.
     */
    private final byte[] commitData = {0x72, 0x00};
    /**
     * Updates the display to show the image of the last frame sent.
     */
    public void commit(DisplayFrame frame)
    { 
    	Watchdog.checkIn(0);
    	if(signUnreachable) return;

    	// Recorded so the error thread accepts the echo of this intensity byte.
    	commitData[1] = lastIntensityByte = translateIntensityToModuleTable();
    	transmitData(commitData);
    	
    	// keep the next frame from being sent too quickly
    	try {
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	    
    /**
    * Dims the display as more pixels are lit.
    * @param pixelDensity the pixel density of the frame.
    */
    private final void adjustIntensityForPixelDensity(int pixelDensity)
    {
        // For example, the default intensity 192 becomes 140 at density 191 or more and 166 at
        // density 128 or more. The result is clamped at 0.
        if (pixelDensity >= 191)
            currentDisplayIntensity = displayIntensity - 52;
        else if (pixelDensity >= 128)
            currentDisplayIntensity = displayIntensity - 26;
        else
            currentDisplayIntensity = displayIntensity;
        
        if(currentDisplayIntensity < 0) currentDisplayIntensity = 0;
    }
    
	private final byte translateIntensityToModuleTable()
	{
		int intensity = currentDisplayIntensity;
		// Maps 0..255 onto the module scale 0..9. Below 213 it is intensity / 35, capped at 5. For
		// example, 192 gives 5, 140 gives 4 and 100 gives 2.
		if (intensity >= 255)
			return (byte)0x09;
		else if (intensity >= 241)
			return (byte)0x08;
		else if (intensity >= 227)
			return (byte)0x07;
		else if (intensity >= 213)
			return (byte)0x06;
		else
			return (byte)Math.min((intensity / 35), 5);
	}
	
	private void transmitData(byte[] buffer)
	{
		serialLink.transmitData(buffer);
	}
	
	private int receiveData (byte[] buffer, int timeoutSec, int timeoutms)
	{
		return serialLink.receiveData(buffer, 0, timeoutSec, timeoutms);
	}
	
	private Tester tester;
	public void setTestMode (boolean enable)
	{
		if(enable)
		{
			setSignOn(true);
			
			tester = new Tester(serialLink, this.modulesPerRow);
		}
		else
		{
			serialLink.resetSign();
			
			sleeep(500);
			
			// Wakes an error thread sleeping in stage 2 so recovery resumes right away instead of
			// at the next hour.
			synchronized(errorLock) { errorLock.notifyAll(); } 
		}
	}
	
	public void setSignOn(boolean signOn)
	{
		super.setSignOn(signOn);
		
		SerialLink.setSignPower(this.stringNumber, signOn);
		
		if(signOn)
		{
			// Power is given one second to settle before the mode-detect bytes and the module
			// clears are sent.
			sleeep(1000);
			
			final byte modetDetectData[] = {0x50, 0x50};
			transmitData(modetDetectData);
			
			clearModules();		
		}
	}
	
	/**
	 * Returns a pixel failure report for the sign.
	 * 
	 * @return a byte[boardHeight * boardWidth] array where 0 is a bad pixel and 1 is a good one.
	 */
	public byte[] requestPixelFailureReport()
	{
		byte failureReport[] = new byte[boardHeight * boardWidth];
		
		// Assume all is working since we have no real means of determining that.
		Arrays.fill(failureReport, (byte) 1);
		
		return failureReport;
	}

	// Encode 6x9 bitmap data into 10 bytes
	private static final int encodeModule(byte[] data, int index, DisplayFrame frame, int currentX, int currentY)
	{
		// Every output byte keeps bits 6 and 7 set (0xC0), so only the low six bits carry pixels.
		// Pixels are read as [y][x], and the 6x9 block starting at (currentX, currentY) must lie
		// inside the frame.
		int data_index = index;
		// Write first pattern
		PictureElement[][] pixels = frame.getPixels();
		int bit = 0;
		// Bytes 0 to 5 hold one column each, with rows 0 to 5 in bits 0 to 5.
		for(int x=0;x<6; x++)
		{
			// Set bit 6 and 7 of this byte
			data[data_index] = (byte) 0xc0;
			// For the next six bits
			for(int y=0; y<6; y++)
			{
				// Add this pixel
				data[data_index] |= (squash(pixels[currentY + y][currentX + x].intensity()) << y) & 0xff;
			}
			data_index++;
		}
		// Write second pattern;
		data[data_index] = (byte) 0xc0;
		// Byte 6 holds row 8, with column x in bit x.
		for(int x=0; x<6;x++)
		{
			// Add the pixel
			data[data_index] |= (squash(pixels[currentY + 8][currentX + x].intensity()) << x) & 0xff;
		}
		data_index++;
		// Write third pattern (s)
		bit = 0;
		// Bytes 7 and 8 hold rows 6 and 7 as pairs for columns 2 to 0 and 5 to 3, with row 6 in
		// the even bits.
		data[data_index] = (byte) (0xc0 | (squash(pixels[currentY + 6][currentX + 2].intensity()) << 0)
												   | (squash(pixels[currentY + 7][currentX + 2].intensity()) << 1)
												   | (squash(pixels[currentY + 6][currentX + 1].intensity()) << 2)
												   | (squash(pixels[currentY + 7][currentX + 1].intensity()) << 3)
												   | (squash(pixels[currentY + 6][currentX + 0].intensity()) << 4)
												   | (squash(pixels[currentY + 7][currentX + 0].intensity()) << 5));
		data_index++;
		// Write fourth pattern (r)
		data[data_index] = (byte) (0xc0 | (squash(pixels[currentY + 6][currentX + 5].intensity()) << 0)
												   | (squash(pixels[currentY + 7][currentX + 5].intensity()) << 1)
												   | (squash(pixels[currentY + 6][currentX + 4].intensity()) << 2)
												   | (squash(pixels[currentY + 7][currentX + 4].intensity()) << 3)
												   | (squash(pixels[currentY + 6][currentX + 3].intensity()) << 4)
												   | (squash(pixels[currentY + 7][currentX + 3].intensity()) << 5));
		data_index++;
		// Write final byte
		data[data_index] = (byte) 0xc0;

		// Always 10 bytes, which the 12-byte-per-module sizes elsewhere depend on.
		return 10;
	}

	
	private static final byte squash(int intensity)
	{
	    // Any intensity of 127 or more lights the pixel; below that it is off.
	    return (byte)((intensity < 127) ? 0x00 : 0x01);
	}
	
	private static final byte calculateOddParityBit(int data)
	{
	    byte oddBit = 0;
	
	    for(int i = 0; i < 8; i++ ) // count all on bits in the data byte
	    {
	        if((data & (1 << i)) == (1 << i))
	            oddBit = (byte)((oddBit + 1) % 2);
	    }
	    
	    return oddBit;
	}

	final byte moduleClearData [] = { (byte)0x77, 
										 0, // address, will be | with 0x80 
										 (byte)0xC0,
										 (byte)0xC0,
										 (byte)0xC0,
										 (byte)0xC0,
										 (byte)0xC0, 
										 (byte)0xC0,
										 (byte)0xC0,
										 (byte)0xC0, 
										 (byte)0xC0, 
										 (byte)0xC0,
										 0x73, 0};
	public void clearModules()
	{
		// Clear every module
		for(int y = 0; y < rowCount; y++)
		{
			for(int x = 0; x < modulesPerRow; x++)
			{
				// The address goes both after 0x77 and after the trailing 0x73.
				moduleClearData[1] = (byte) (0x80 | (x + (y * this.modulesPerRow)));
				
				moduleClearData[13] = (byte) (0x80 | (x + (y * this.modulesPerRow)));
				
				transmitData(moduleClearData);
			}
		}
	}
	
	public void testModule(int x, int y, int mode)
	{
		if(tester != null)
			tester.testModule(x, y, mode);
	}
	
	/**
	 * This moves all testing mode functionality into one class.
	 */
	private static final class Tester extends StringTester
	{
		final SerialLink sl;
		
		final byte moduleClearData [] = {	(byte) 0x77,
											0,  // address 
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0, 
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0x73,
											(byte)0x0};	 
		
		final byte moduleTestData[] = {	(byte)0x77,
										0,  // address 
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF, 
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF,
										(byte)0xFF,
										(byte)0x19,
										(byte)0x72 };
		
		final byte moduleTestDatas[][] = {{(byte)0x77,
											0,  // address 
											(byte)0xC0,
											(byte)0xC6,
											(byte)0xF8,
											(byte)0xF8,
											(byte)0xC6,
											(byte)0xC0,
											(byte)0xC0,
											(byte)0xCC,
											(byte)0xCC,
											(byte)0xC0,
											(byte)0x19,
											(byte)0x72 },
											{(byte)0x77,
												0,  // address 
												(byte)0xC0,
												(byte)0xC6,
												(byte)0xFA,
												(byte)0xFA,
												(byte)0xC6,
												(byte)0xC0,
												(byte)0xC0,
												(byte)0xCE,
												(byte)0xEC,
												(byte)0xC0,
												(byte)0x19,
												(byte)0x72 },
											{(byte)0x77,
												0,  // address 
												(byte)0xC0,
												(byte)0xFE,
												(byte)0xC2,
												(byte)0xC2,
												(byte)0xFE,
												(byte)0xC0,
												(byte)0xC0,
												(byte)0xCE,
												(byte)0xEC,
												(byte)0xC0,
												(byte)0x19,
												(byte)0x72 }};
		byte lastTestedModule = -1;
		
		private final int modulesPerRow;
		
		public Tester(SerialLink sl, int modPR)
		{
		    this.sl = sl;
		    modulesPerRow = modPR;
		}
		
	    public Tester(int stringNumber)
	    {
	        sl = new SerialLink(stringNumber);
	        modulesPerRow = 8;
	        
	        SerialLink.setSignPower(stringNumber, true);
	    }
	    
		@Override
		public StringTester duplicate(int newStringNumber)
		{
		    return new Tester(new SerialLink(newStringNumber), this.modulesPerRow);
		}
		
		@Override
	    public void setBitrateTo(int rate) { }
		
		@Override
		public void testModules(int mode)
		{
			int length = 24;
			// Always addresses modules 0 to 23, whatever the string size, with 15 ms between
			// modules.
			for(int currentModule = 0; currentModule < length; currentModule++)
			{
				if (mode == 0)
				{
					// create bitmap
					moduleTestData[1] = (byte)(0x80 | currentModule);
					moduleTestData[13]=(byte)0x72;
					sl.transmitData(moduleTestData);
				}
				else if (mode ==1)
				{
					// create bitmap
					moduleClearData[1] = (byte)(0x80 | currentModule);
					moduleClearData[13] = (byte)(0x80 | currentModule);
					sl.transmitData(moduleClearData);
				}
				else
				{
					// create bitmap
					moduleTestDatas[mode-2][1] = (byte)(0x80 | currentModule);
					sl.transmitData(moduleTestDatas[mode-2]);
				}
				try
				{
					Thread.sleep(15);
				}
				catch (InterruptedException e)
				{
					
				}
			}
			
		}
		
		@Override
		public void testModule(int x, int y, int mode)
		{
			if (mode == 0)
			{
				int currentModule = y * modulesPerRow + x;
				// Only one module is lit at a time: the previously tested one is cleared first. A
				// value of -1 means none has been tested yet.
				if (lastTestedModule != currentModule && lastTestedModule != -1)
				{
					moduleClearData[1] = (byte)(0x80 | lastTestedModule);
					moduleClearData[13]=(byte)(0x80 | lastTestedModule);
					sl.transmitData(moduleClearData);
				}
				
				lastTestedModule = (byte) currentModule;
				// create bitmap
				moduleTestData[1] = (byte)(0x80 | lastTestedModule);
				sl.transmitData(moduleTestData);
			}
			else if (mode ==1)
			{
				// create bitmap
				moduleClearData[1] = (byte)(0x80 | (y * modulesPerRow + x));
				moduleClearData[13]=(byte)(0x80 | (y * modulesPerRow + x));
				sl.transmitData(moduleClearData);
			}
			else
			{
				// create bitmap
				moduleTestDatas[mode-2][1] = (byte)(0x80 | (y * modulesPerRow + x));
				sl.transmitData(moduleTestDatas[mode-2]);
			}
		}
		
		@Override
		public void close()
		{
		    byte[] temp = new byte[2048];
		    
		    sl.receiveData(temp, 0, 0, 10); // drain any pending input
		    				
		    sl.close();
		}
	}
	
	public class ErrorThread extends Thread
	{
		volatile boolean running = true;
		volatile boolean noRead = true;
		int count;
		int errors = 0;
		int recentErrors = 0;
		
		int moduleErrors[] = new int[32];
		
		long errorStartTime=-1;
		int stage=0;
		byte inputBuffer[]=new byte[4000];
		
		StringBuffer sb = new StringBuffer();
		
		private volatile boolean threadPaused = false;
		private volatile boolean pauseErrorChecking = false;
		
		private final Object pauseLock = new Object();
		private final Object pausingLock = new Object();
		
		public void check()
		{
			noRead=false;
			synchronized(this)
			{
				this.notify();
			}
		}
		
		/**
		 * Called when the line is to be disengaged to disable the reception of data and thus disable error recovery.
		 */
		public void pause(boolean wait)
		{
			// ask the thread to pause
			synchronized(pauseLock)
			{	
				pauseErrorChecking = true;
			}
				
			// wait until the thread is actually paused
			if(wait)
			{	
				synchronized(pausingLock)
				{
					// Waits at most 10 s for the thread to reach its pause point. The thread
					// marks itself paused each time it gets past a notification.
					if(!threadPaused) try
					{
						pausingLock.wait(10000);
					}
					catch(Exception e) {}
				}
			}
		}
		
		public void unpause()
		{
			synchronized(pauseLock)
			{
				pauseErrorChecking = false;
				pauseLock.notifyAll();
			}
		}
		
		public void run()
		{
			int count;
			
			while(running)
			{
				// wait for the error thread to be notified
				synchronized(this)
				{
					while(noRead)
					{
						try
						{
							// Nothing is read until check() is called, so reads follow the frames
							// that checkForErrors is called for.
							wait();
						}
						catch(InterruptedException exception) {}
					}
					noRead = true;
				}

				// should we be paused?
				synchronized (pauseLock)
				{
					synchronized (pausingLock)
					{
						threadPaused = true;
						pausingLock.notifyAll();
					}
					
					// so we received a notification, but we are to be paused.
					while(pauseErrorChecking)
					{	
						try
						{
							pauseLock.wait(); // wait until the pauselock is freed
						}
						catch(InterruptedException exception) {}
					}
					
					threadPaused = false;
				}
			
				count=receiveData(inputBuffer,0,34);
				
				boolean gotIntensityByte = false;
				boolean gotDrawByte = false;
				boolean printedStream = false;
				
				if(count > 386) System.out.println("StringDriver31b.ErrorThread.run(): This should be impossible. Read " + count + " bytes.");

				// parse the data that we got from the sign
				for(int i=0; i<count; i++)
				{
					byte data = inputBuffer[i];

					// The top two bits give the byte type. Type 0 bytes are echoed intensity bytes
					// and type 1 bytes are commands or error replies.
					int type = (data >> 6) & 0x3;
					
					if(type == 0)
					{
						if(data == lastIntensityByte)
						{
							gotIntensityByte = true;
							recentErrors = 0;
							stage = 0;
						}
					}
					else if(type == 1)
					{
						if(data == 0x72)
						{
							gotDrawByte = true;
							recentErrors = 0;
							stage = 0;
						}
						else if((data & 0x1f) == 31)
						{
							// For an error reply, the following byte gives the module number in
							// its low five bits.
							int which = inputBuffer[i + 1] & 0x1f;
							error(which);
						}
					}
				}
				
				// A pass with no echo of both the draw byte and the intensity byte counts as an
				// error.
				if(!gotIntensityByte || !gotDrawByte)
				{
					error(-1);
				}
			}
		}
		
		public void error(int which)
		{
			// The first error of a run starts a 15 s grace period; the counter resets whenever a
			// good echo arrives.
			if(recentErrors==0)
			{
				errorStartTime=System.currentTimeMillis()+15*1000;
			}
			errors++;
			recentErrors++;
			
			if(errorStartTime < System.currentTimeMillis()) // grace period is over, escalate recovery
			{
				// Escalation: stage 0 resets the sign, stage 1 power-cycles the string, and stage
				// 2 powers it off until the top of the next hour. Each of the first two stages
				// gets 10 s to recover.
				if(stage == 0)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 0");
					byte[] b = new byte[1];
					receiveData(inputBuffer, 0, 10);
					serialLink.resetSign();
					
					errorStartTime=System.currentTimeMillis()+(10*1000); // give it another 10 seconds to act normal, else move to the next stage
					
					stage = 1;
				}
				else if(stage == 1)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 1");
					serialLink.setSignPower(false); // power down that string
					
					sleeep(1000);
					
					serialLink.setSignPower(true); // power up
					
					errorStartTime=System.currentTimeMillis()+(10*1000); // give it another 10 seconds to act normal, else move to the next stage
					
					stage = 2;
				}
				else if(stage == 2)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 2");
					serialLink.setSignPower(false); // power down that string
					
					signUnreachable = true;
					
					// sleep until the start of the next hour
					java.util.Calendar c = java.util.Calendar.getInstance();
					c.set(java.util.Calendar.MINUTE, 0);
					c.set(java.util.Calendar.SECOND, 0);
					
					c.add(java.util.Calendar.HOUR_OF_DAY, 1);
					
					long sleepUntil = c.getTimeInMillis();
					
					long currentTime = System.currentTimeMillis();
					
					enteringFailsafe();
					
					// Go to sleep!
					synchronized(errorLock)
					{
						try
						{
							// This wait can end early through errorLock, and after it the string
							// is powered back up and the stages start over.
							errorLock.wait(sleepUntil - currentTime);
						}
						catch (Exception e)
						{ }
					}
					
					serialLink.setSignPower(true); // power up
					
					leavingFailsafe();
					
					sleeep(1000);
					
					recentErrors = 0;
					stage = 0;
					
					signUnreachable = false;
				}
			}
		}
	}
	
	private final Object errorLock = new Object();
	private final ErrorThread errorThread = new ErrorThread();
	private boolean errorThreadNotStarted = true;
	private volatile byte lastIntensityByte = 0;
	private volatile boolean signUnreachable = false;
	
	public static StringTester getTester(int stringN)
    {
        return new Tester(stringN);
    }
	
	/**
	 * Returns a class that can be used to test the modules of this string.
	 */
	public StringTester getTester()
	{
	    return new Tester(stringNumber);
	}
	
	private static void sleeep(long time)
	{
		long sleepUntil = System.currentTimeMillis()+time;
		// Loops so an interrupt does not end the sleep early. Each pass sleeps the full time
		// again.
		while(sleepUntil > System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(time);
			}
			catch(InterruptedException e) {}
		}
	}

	public int boardWidth()
	{
		return boardWidth;
	}

	public int boardHeight()
	{
		return boardHeight;
	}

	public boolean workingPerfectly()
	{
		// Any recovery stage other than 0 counts as not working perfectly.
		return (errorThread.stage == 0);
	}

	public boolean haveIIB()
	{
		return false;
	}

	public void startInputThread()
	{
		if(errorThreadNotStarted)
		{
			errorThread.start();
			errorThreadNotStarted = false;
		}
	}

	public void setSequenceRenderer(SequenceRenderer renderer)
	{	
	}

	public void checkForErrors()
	{
		if(signUnreachable)
			return;
		
		if(errorThreadNotStarted)
		{
			errorThread.start();
			errorThreadNotStarted = false;
		}
		
		// check to see if the error thread has anything to say.
		errorThread.check();
	}

	public void resetErrorChecking()
	{
		
	}
	
    public int[] getBitrateTimes()
    {
        return new int[] {0, 0, 1000000 - 100000};
    }
}
