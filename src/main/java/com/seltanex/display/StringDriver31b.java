package com.seltanex.display;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Driver for a string of serially addressed LED modules, each 6 pixels wide and 9 high. Frames go
 * out as 12-byte 'w' commands, one per module, followed by an 'r' command carrying an intensity
 * level from 0 to 9.
 */
public final class StringDriver31b extends StringDriver
{

	// network variables
	private final int boardWidth;
	private final int boardHeight;
	private final int rowCount;
	private final int modulesPerRow;

	// global variables
	private final int stringNumber;
	private volatile int displayIntensity;
	private volatile int currentDisplayIntensity;
	private SerialLink serialLink;
	private static final int MODULE_WIDTH = 6;
	private static final int MODULE_HEIGHT = 9;

	private final ErrorThread errorThread = new ErrorThread();
	private boolean errorThreadNotStarted = true;
	private volatile byte lastIntensityByte = 0;
	
	private volatile boolean signUnreachable = false;
	private final Object errorLock = new Object();
	private boolean firstDraw = true;
	

	private Tester tester;

	public StringDriver31b(int boardWidth, int boardHeight, int stringNumber)
	{
		this(boardWidth, boardHeight, stringNumber, new SerialLink(stringNumber));
	}

	/**
	 * Creates the driver using the given serial link.
	 */
	public StringDriver31b(int boardWidth, int boardHeight, int stringNumber, SerialLink serialLink)
	{
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.stringNumber = stringNumber;
		displayIntensity = 192;
		currentDisplayIntensity = 0;
		moduleWidth = StringDriver31b.MODULE_WIDTH;
		moduleHeight = StringDriver31b.MODULE_HEIGHT;

		this.serialLink = serialLink;

		// Integer division drops any partial module, so a board height that is not a multiple of 9
		// loses its remaining pixel rows.
		rowCount = boardHeight / StringDriver31b.MODULE_HEIGHT;
		modulesPerRow = boardWidth / StringDriver31b.MODULE_WIDTH;
		
		setSignOn(false);
		
		try
		{
			InformationDaemon.setConfiguration("Scrolling Enabled", "false");
		}
		catch (Exception ex)
		{
			Log.error("3.1b", ex);
		}
		
		// Estimated time to send one frame, assuming about 10 bits per byte at 9600 baud plus a 20
		// ms margin. For example, 4 rows of 8 modules gives 1000*32*12*10/9600 + 20 = 420 ms.
		DisplayController.drawLatency = ControlConsole.drawLatency = (1000*rowCount*modulesPerRow*12*10 / 9600 + 20);
	}
	

	/**
	 * Ask the sign how many modules it has.
	 */
	public static int readModuleCount(int stringNumber)
	{
		SerialLink sl = new SerialLink(stringNumber);
		byte[] inBuf = new byte[2];
		int moduleCount = 0;

		sl.resetSign();
		sleeep(500);

		sl.receiveData(inBuf, 0, 1, 0); // discard 1st byte (error responses
										// from reset)

		// send a "null" command to clear those mysterious "BC" errors that can
		// unfortunately survive a sign reset.
		byte[] data = new byte[] { (byte) 'q', (byte) 0x9f };
		sl.transmitData(data);

		// query the sign for help in figuring out if comms are working
		data[0] = (byte) 'P';
		data[1] = (byte) 'P';

		sl.transmitData(data);

		sl.receiveData(inBuf, 0, 3, 0); // 3 sec timeout

		if (inBuf[0] == (byte) 0x5f)
		{
			// A 0x5f reply becomes a negative count: -(low five bits) - 1. For example, a low
			// value of 3 yields -4, so callers can tell this case apart from a real count.
			moduleCount = 0 - (inBuf[1] & 0x1f) - 1;

			System.out.println("Error in modules: calculating count as " + moduleCount);
		}
		else if (inBuf[0] == (byte) 0x50) // "P"
		{
			// the sign functioned enough to reply to the modulespresent query
			// but it didn't give a useful reply.
			// so we're going to just use a default, and hope that it's okay.
			moduleCount = 32;

			System.out.println("Modules did not respond, but data got through. Going with default count (="
					+ moduleCount + ")");
		}
		else if ((inBuf[0] == 0) && (inBuf[1] == 0))
		{
			// no responses at all
			moduleCount = 0;
		}
		else
		{
			// The low five bits are subtracted from 31. For example, 0x07 gives a count of 24.
			moduleCount = 31 - (inBuf[1] & 0x1f);

			System.out.println("calculating count as " + moduleCount);

			// empty the input queue in case there are any Q9f error responses
			// queued up.
			sl.receiveData(inBuf, 0, 0, 100);
		}

		sl.close();

		return moduleCount;
	}

	@Override
	public void engage()
	{
		// Opens a fresh link because disengage closed the previous one.
		serialLink = new SerialLink(stringNumber);
		signUnreachable = false;
		errorThread.unpause();
	}

	@Override
	public void disengage()
	{
		signUnreachable = true;
		// Waits (for up to 10 s) until the error thread has stopped reading, so that the link is
		// not closed while a read is in progress.
		errorThread.pause(true);
		serialLink.close();
	}

	/**
	 * Return the type of the string driver.
	 * 
	 * @return 1 for the 3.1b driver
	 */
	@Override
	public int getStringDriverType()
	{
		return 1;
	}

	@Override
	public int getFrameTransmissionDelay()
	{
		// This gives 12 bytes per module plus the 2-byte 'r' command, and is also used as the
		// sleep in milliseconds when the sign is unreachable.
		return(12*rowCount*modulesPerRow + 2);
	}

	@Override
	public void setDisplayIntensity(int intensity)
	{
		displayIntensity = intensity;
	}

	@Override
	public void setIntensityTable(int[] table)
	{
		// no-op on 3.1b displays
	}

	@Override
	public int getRowCount()
	{
		return rowCount;
	}

	@Override
	public int getModulesPerRow()
	{
		return modulesPerRow;
	}

	/**
	 * Draws a single frame to the LED display
	 * 
	 * @param frame
	 *            Frame to send to display
	 * @param pixelDensity
	 *            Density of pixels in the frame. Used to adjust intensity as
	 *            there are fewer LEDs bearing increasingly more current. Use -1
	 *            to use frames internal density value
	 * @param xOffset
	 *            Horizontal offset of the drawing
	 * @param yOffset
	 *            Vertical offset of the drawing
	 */
	@Override
	public void draw(DisplayFrame frame, int pixelDensity, int xOffset, int yOffset)
	{
		byte[] frameData;
		int pos = 0;
		
		// The sign is first powered on and cleared when the first frame is drawn, not in the
		// constructor.
		if(firstDraw)
		{
			firstDraw = false;
			setSignOn(true);
		}

		// While the sign is unreachable, this sleeps for about one frame time so the caller's
		// pacing stays the same, and still checks in with the watchdog.
		if(signUnreachable)
		{
			sleeep(getFrameTransmissionDelay());
			Watchdog.checkIn(0);
			return;
		}

		// Transform frame to pixel density (useful for size and intensity)
		if (pixelDensity == -1)
			pixelDensity = frame.getPixelDensity();
		adjustIntensityForPixelDensity(pixelDensity);

		// The encoded bytes are cached on the frame. A cache hit only patches the trailing
		// intensity byte, because intensity can change between draws while the pixels stay the
		// same.
		if(frame.cacheValid != true || frame.commCache == null)
		{
			int numModules = rowCount * modulesPerRow;
			int topLeftX = xOffset;

			/*
			 * We start at the bottom right and work our way towards the top
			 * left (since the top left module has earlier address).
			 */
			frame.getPixels();
			xOffset += (modulesPerRow - 1) * StringDriver31b.MODULE_WIDTH;
			yOffset += (rowCount - 1) * StringDriver31b.MODULE_HEIGHT;

			// A reused cache is assumed to be a byte[] of exactly 2 + 12*numModules bytes, so a
			// cache left by a different layout or driver would be overwritten or overflow.
			if(frame.commCache == null)
				frameData = new byte[2 + (numModules * 12)];
			else
				frameData = (byte[])frame.commCache;

			// The bottom-right module is written first, using the highest address (128 +
			// numModules - 1). Addresses then count down to 128 at the top left.
			byte serialAddress = (byte) (128 + numModules - 1);
			for (int y = 0; y < rowCount; y++)
			{
				for (int x = 0; x < modulesPerRow; x++)
				{
					frameData[pos++] = 'w';
					frameData[pos++] = serialAddress--;

					// encodeModule fills 10 bytes. Together with the 'w' and address bytes, this
					// makes 12 per module.
					pos += encodeModule(frameData, pos, frame, xOffset, yOffset);

					xOffset -= StringDriver31b.MODULE_WIDTH;
				}
				yOffset -= StringDriver31b.MODULE_HEIGHT;
				xOffset = topLeftX + (modulesPerRow - 1) * StringDriver31b.MODULE_WIDTH;
			}

			frameData[pos++] = 'r';
			frameData[pos++] = translateIntensityToModuleTable();
			
			frame.commCache = frameData;
			frame.cacheValid = true;
		}
		else
		{
			frameData = (byte[])frame.commCache;
			frameData[frameData.length - 1] = translateIntensityToModuleTable();
		}
		
		transmitData(frameData);
		Watchdog.checkIn(0);
		// Records the intensity byte that was sent, so the error thread can match it against the
		// sign's echo.
		lastIntensityByte = frameData[frameData.length-1];
		try
		{
			Thread.sleep(10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void prepare(DisplayFrame frame, int pixelDensity, int xOffset, int yOffset)
	{
		byte[] frameData;
		int pos = 0;
		
		if(firstDraw)
		{
			firstDraw = false;
			setSignOn(true);
		}

		if(signUnreachable)
		{
			sleeep(getFrameTransmissionDelay());
			return;
		}

		// Transform frame to pixel density (useful for size and intensity)
		if (pixelDensity == -1)
			pixelDensity = frame.getPixelDensity();
		adjustIntensityForPixelDensity(pixelDensity);

		// In prepare, the cache is a byte[][] with one slot per string number, so several strings
		// can share one frame. The data is stored in that slot only when commCache is already a
		// byte[][].
		if(frame.cacheValid != true || !(frame.commCache instanceof byte[][]) || ((byte[][])frame.commCache)[stringNumber] == null)
		{
			int x = xOffset;
			int y = yOffset;

			/*
			 * We start at the top left and work our way towards the bottom
			 * right (since this is the order that serially-addressed modules
			 * start at).
			 */
			frame.getPixels();

			if(frame.commCache instanceof byte[][] && ((byte[][])frame.commCache)[stringNumber] != null)
				frameData = ((byte[][])frame.commCache)[stringNumber];
			else
				frameData = new byte[12 * rowCount * modulesPerRow];
			
			// Unlike draw, the top-left module is written first, starting at address 128 and
			// counting up.
			byte serialAddress = (byte) (128);
			for (int moduleY = 0; moduleY < rowCount; moduleY++)
			{
				for (int moduleX = 0; moduleX < modulesPerRow; moduleX++)
				{
					frameData[pos++] = 'w';
					frameData[pos++] = serialAddress++;

					pos += encodeModule(frameData, pos, frame, x, y);

					x += StringDriver31b.MODULE_WIDTH;
				}
				y += StringDriver31b.MODULE_HEIGHT;
				x = xOffset;
			}
			
			if(frame.commCache instanceof byte[][])
			{
				((byte [][])frame.commCache)[stringNumber] = frameData;
				frame.cacheValid = true;
			}
		}
		else
			frameData = ((byte [][])frame.commCache)[stringNumber];

		transmitData(frameData);
	}

	@Override
	public void commit(DisplayFrame frame)
	{
		Watchdog.checkIn(0);

		if(signUnreachable)
			return;

		// Both sends the latch with the current intensity and updates the byte that the error
		// thread expects to see echoed.
		commitData[1] = lastIntensityByte = translateIntensityToModuleTable();
		transmitData(commitData);

		try
		{
			Thread.sleep(10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void adjustIntensityForPixelDensity(int pixelDensity)
	{
		// Adjust intensity according to pixel count (less pixels need more
		// brightness)
		if (pixelDensity >= 191)
		{
			currentDisplayIntensity = displayIntensity - 52;
		}
		else if (pixelDensity >= 128)
		{
			currentDisplayIntensity = displayIntensity - 26;
		}
		else
		{
			currentDisplayIntensity = displayIntensity;
		}
		if (currentDisplayIntensity < 0)
			currentDisplayIntensity = 0;
	}

	private final byte translateIntensityToModuleTable()
	{
		int intensity = currentDisplayIntensity;
		// Maps 0..255 onto module levels 0..9. Levels 6 to 9 are 14-wide bands near the top, and
		// lower values use intensity/35, capped at 5. For example, 200 gives 5, 230 gives 6, and
		// 255 gives 9.
		if(intensity >= 255)
			return 9;
		else if(intensity >= 255-14)
			return 8;
		else if(intensity >= 255-14-14)
			return 7;
		else if(intensity >= 255-14-14-14)
			return 6;
		else
			return (byte)Math.min((intensity / 35), 5);
	}

	/**
	 * Shared buffer, mutated on each commit. It is not safe for concurrent commits.
	 */
	private final byte[] commitData = new byte[]
	{ 'r', 0x00 };

	private void transmitData(byte[] data)
	{
		serialLink.transmitData(data);
	}

	private int receiveData(byte[] buff, int timeOutSeconds, int timeOutMillis)
	{
		return serialLink.receiveData(buff, 0, timeOutSeconds, timeOutMillis);
	}

	/**
	 * Enter or leave test mode.
	 * 
	 * @param testMode
	 */
	@Override
	public void setTestMode(boolean testMode)
	{
		if (testMode)
		{
			setSignOn(true);
			
			tester = new Tester(serialLink, modulesPerRow);
		}
		else
		{
			// reset the sign once test mode is exited
			serialLink.resetSign();
			sleeep(500);
			
			synchronized(errorLock)
			{
				errorLock.notifyAll();
			}
		}
	}
	
	@Override
	public void setSignOn(boolean sign)
	{
		super.setSignOn(sign);
		
		// throw power switch
		SerialLink.setSignPower(stringNumber, sign);
		
		if(sign)
		{
			// wait for the power to settle
			sleeep(1000);
	
			// send a "PP" command before clearing the modules
			byte[] data = new byte[] { (byte) 'P', (byte) 'P' };
			transmitData(data);
			
			clearModules();
		}
	}

	@Override
	public byte[] requestPixelFailureReport()
	{
		/* Simulate that the sign has no partial failures */
		byte [] markers = new byte[boardHeight * boardWidth];
		Arrays.fill(markers, (byte)1);
		return markers;
	}

	/**
	 * Encode serial commands to draw the pixel data for a module.
	 * 
	 * @return the number of bytes written for the module.
	 */
	private static final int encodeModule(byte[] pixelData, int startingPos, DisplayFrame frame, int xOffset,
			int yOffset)
	{
		int pos = startingPos;
		PictureElement framePixels[][] = frame.getPixels();
		// Do case of green pixels
		int parityCount = 0;
		// Green block: each output byte packs one column (y) of the top six rows, with row x
		// stored in bit x. Only the first six of the nine rows are read here.
		for (int y = 0; y < StringDriver31b.MODULE_WIDTH; y++)
		{
			pixelData[pos] = (byte) (0xc0);
			for (int x = 0; x < 6; x++)
				pixelData[pos] |= (squash(framePixels[yOffset + x][xOffset + y].intensity()) << x);
			pos++;
		}

		// Do case of red, bottom row
		pixelData[pos] = (byte) (0xc0);
		for (int x = 0; x < StringDriver31b.MODULE_WIDTH; x++)
			pixelData[pos] |= (squash(framePixels[yOffset + 8][xOffset + x].intensity()) << x);
		pos++;

		// Do case of 6 pairs of red pixels (pixel pairing shows up as a very
		// nice optical illusion)
		parityCount = 0;
		// Rows 6 and 7 are packed as vertical pairs, columns 2 down to 0 in this byte and columns
		// 5 down to 3 in the next, giving two bits per column.
		pixelData[pos] = (byte) (0xc0
				| (squash(framePixels[yOffset + 6][xOffset + 2].intensity()) << 0)
				| (squash(framePixels[yOffset + 7][xOffset + 2].intensity()) << 1)
				| (squash(framePixels[yOffset + 6][xOffset + 1].intensity()) << 2)
				| (squash(framePixels[yOffset + 7][xOffset + 1].intensity()) << 3)
				| (squash(framePixels[yOffset + 6][xOffset + 0].intensity()) << 4)
				| (squash(framePixels[yOffset + 7][xOffset + 0].intensity()) << 5));
		pos++;
		pixelData[pos] = (byte) (0xc0
				| (squash(framePixels[yOffset + 6][xOffset + 5].intensity()) << 0)
				| (squash(framePixels[yOffset + 7][xOffset + 5].intensity()) << 1)
				| (squash(framePixels[yOffset + 6][xOffset + 4].intensity()) << 2)
				| (squash(framePixels[yOffset + 7][xOffset + 4].intensity()) << 3)
				| (squash(framePixels[yOffset + 6][xOffset + 3].intensity()) << 4)
				| (squash(framePixels[yOffset + 7][xOffset + 3].intensity()) << 5));
		pos++;

		// padding
		pixelData[pos++] = (byte) (0xc0);

		return 10;
	}

	// squash an intensity into one bit; a pixel is on only at or above
	// the threshold.
	private final static byte squash(int i)
	{
		// Threshold: 127 and above is on, below is off.
		return (i < 127) ? (byte) 0 : (byte) 1;
	}

	/**
	 * Return the parity of the low 8 bits of a number.
	 * 
	 * @param b
	 *            the number
	 * @return 1 if an odd number of those bits is set, otherwise 0.
	 */
	private final static byte calculateOddParityBit(int b)
	{
		int sum = 0;
		for (int i = 0; i < 8; i++)
		{
			if ((b & (1 << i)) == (1 << i))
				sum = (sum + 1) % 2;
		}
		byte parityBit = (byte) sum;
		return parityBit;
	}

	/**
	 * A 14-byte clear command: 'w', the address, ten blank data bytes, then 's' and the address
	 * again. Bytes 1 and 13 are rewritten for each module.
	 */
	final byte[] moduleClearData = new byte[] { 'w', 0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0,
			(byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, 's', 0 };

	@Override
	public void clearModules()
	{
		// clear each module
		for (int y = 0; y < rowCount; y++)
		{
			for (int x = 0; x < modulesPerRow; x++)
			{
				// Addresses are OR'ed with 0x80. This matches the 128-based addressing used in
				// prepare, counting row by row from the top left.
				moduleClearData[1] = (byte) (0x80 | y * modulesPerRow + x);
				moduleClearData[13] = (byte) (0x80 | y * modulesPerRow + x);
				transmitData(moduleClearData);
			}
		}
	}

	@Override
	public void testModule(int x, int y, int pattern)
	{
		if (tester != null)
			tester.testModule(x, y, pattern);
	}

	public static StringTester getTester(int stringNumber)
	{
		return new Tester(stringNumber);
	}

	@Override
	public StringTester getTester()
	{
		return new Tester(stringNumber);
	}

	private static final class Tester extends StringTester
	{
		final SerialLink sl;

		final byte[] moduleClearData = new byte[] { 'w', 0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0,
				(byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, 's', 0 };
		final byte[] moduleTestData = new byte[] { 'w', 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
				(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 25, 'r' };

		final byte[][] moduleTestDatas = new byte[][]
		{
				{ 'w', 0, (byte) 0xc0, (byte) 0xc6, (byte) 0xf8, (byte) 0xf8, (byte) 0xc6, (byte) 0xc0, (byte) 0xc0,
						(byte) 0xcc, (byte) 0xcc, (byte) 0xc0, 25, 'r' },

				{ 'w', 0, (byte) 0xc0, (byte) 0xc6, (byte) 0xfa, (byte) 0xfa, (byte) 0xc6, (byte) 0xc0, (byte) 0xc0,
						(byte) 0xce, (byte) 0xec, (byte) 0xc0, 25, 'r' },

				{ 'w', 0, (byte) 0xc0, (byte) 0xfe, (byte) 0xc2, (byte) 0xc2, (byte) 0xfe, (byte) 0xc0, (byte) 0xc0,
						(byte) 0xce, (byte) 0xec, (byte) 0xc0, 25, 'r' } };

		byte lastTestedModule = -1;

		final private int modulesPerRow;

		public Tester(SerialLink serialLink, int modulesPerRow)
		{
			this.sl = serialLink;
			this.modulesPerRow = modulesPerRow;
		}
		
		/**
		 * Creates a Tester with its own serial link for the given string, for use
		 * when no StringDriver31b is available to share one.
		 */
		public Tester(int stringNumber)
		{
			this.sl = new SerialLink(stringNumber);
			// With no driver available, a row width of 8 modules is assumed.
			this.modulesPerRow = 8;
			SerialLink.setSignPower(stringNumber, true); // throw power switch
		}

		@Override
		public StringTester duplicate(int newNumber)
		{
			return new Tester(new com.seltanex.display.SerialLink(newNumber), modulesPerRow);
		}

		@Override
		public void testModules(int mode)
		{
			// Sends the command to addresses 128 to 151, which is 24 modules regardless of the
			// actual size. A 15 ms gap separates the commands.
			for (int z = 0; z < 24; z++)
			{
				if (mode == 0)
				{
					moduleTestData[1] = (byte) (128 + z);
					moduleTestData[13] = 'r';
					sl.transmitData(moduleTestData);
				}
				else if (mode == 1)
				{
					moduleClearData[1] = (byte) (128 + z);
					moduleClearData[13] = moduleClearData[1];
					sl.transmitData(moduleClearData);
				}
				else
				{
					// Modes 2 to 4 index moduleTestDatas, so any other mode value throws.
					moduleTestDatas[mode - 2][1] = (byte) (128 + z);
					sl.transmitData(moduleTestDatas[mode - 2]);
				}

				try
				{
					Thread.sleep(15);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}

		/**
		 * @param mode
		 *            0 = white; 1 = black; 2, 3, 4 = fun patterns
		 */
		@Override
		public void testModule(int x, int y, int mode)
		{
			if (mode == 0)
			{
				int newModule = y * modulesPerRow + x;
				// Only one module is lit at a time in mode 0: the previously lit module is cleared
				// before the new one is lit.
				if ((lastTestedModule != newModule) && (lastTestedModule != -1))
				{
					moduleClearData[1] = (byte) (0x80 | lastTestedModule);
					moduleClearData[13] = (byte) (0x80 | lastTestedModule);
					sl.transmitData(moduleClearData);
				}

				lastTestedModule = (byte) newModule;

				moduleTestData[1] = (byte) (0x80 | lastTestedModule);
				sl.transmitData(moduleTestData);
			}
			else if (mode == 1)
			{
				moduleClearData[1] = (byte) (0x80 | (y * modulesPerRow + x));
				moduleClearData[13] = (byte) (0x80 | (y * modulesPerRow + x));
				sl.transmitData(moduleClearData);
			}
			else
			{
				moduleTestDatas[mode - 2][1] = (byte) (0x80 | (y * modulesPerRow + x));
				sl.transmitData(moduleTestDatas[mode - 2]);
			}
		}

		@Override
		public void close()
		{
			byte[] buff = new byte[2048];
			// discard any queued responses to any queued test commands
			sl.receiveData(buff, 0, 0, 10);
			sl.close();
		}

		@Override
		public void setBitrateTo(int bitrate)
		{
			// ignore it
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

	@Override
	public boolean workingPerfectly()
	{
		// Stage 0 means there is no escalation in progress.
		if (errorThread.stage == 0)
			return true;
		return false;
	}

	// 3.1b does not support a IIB.
	@Override
	public boolean haveIIB()
	{
		return(false);
	}

	@Override
	public void startInputThread()
	{
		if (errorThreadNotStarted)
		{
			errorThread.start();
			errorThreadNotStarted = false;
		}
	}

	@Override
	public void setSequenceRenderer(SequenceRenderer sequenceRenderer)
	{
		// nothing to do
	}

	@Override
	public void checkForErrors()
	{
		if(signUnreachable)
			return;

		// receive count
		if (errorThreadNotStarted)
		{
			errorThread.start();
			errorThreadNotStarted = false;
		}
		errorThread.check();
	}

	@Override
	public void resetErrorChecking()
	{
		// nothing to do; errors are tolerated instead of being reset
	}

	@Override
	public int [] getBitrateTimes()
	{
		return new int [] {0, 0, 900000};
	}

	public class ErrorThread extends Thread
	{
		volatile boolean running = true;
		volatile boolean noRead = true;

		int count;
		int errors = 0;
		int recentErrors = 0;
		int[] moduleErrors = new int[32];

		long errorStartTime = -1;
		int stage = 0;

		/**
		 * Sized for 4000 bytes, but the count check below treats more than 386 as impossible.
		 */
		byte[] buff = new byte[500 * 2 * 4];
		StringBuffer sb = new StringBuffer();
		
		// used in pause() and unpause() below
		private volatile boolean threadPaused = false;
		private volatile boolean pauseErrorChecking = false;
		private final Object pauseLock = new Object();
		private final Object pausingLock = new Object();

		public void check()
		{
			noRead = false;
			synchronized (this)
			{
				notify();
			}
		}
		
		/**
		 * Pause error checking.  If waitUntilPaused is true, then don't return
		 * until it is verified that the error checking has completely paused.
		 */
		public void pause(boolean waitUntilPaused)
		{
			synchronized(pauseLock)
			{
				pauseErrorChecking = true;
			}
			if (waitUntilPaused)
			{
				synchronized(pausingLock)
				{
					if (threadPaused == false)
					{
						try
						{
							pausingLock.wait(10000);
						}
						catch(Exception e)
						{
						}
					}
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


		@Override
		public void run()
		{
			while (running)
			{
				synchronized (this)
				{
					// Each check() call triggers one read pass. noRead is cleared before notify,
					// so a check made just before wait is not lost.
					while (noRead)
					{
						try
						{
							wait();
						}
						catch (InterruptedException ex)
						{
						}
					}
					noRead = true;
				}

				synchronized(pauseLock)
				{
					// let whoever paused us know that no communication is active
					synchronized(pausingLock)
					{
						threadPaused = true;
						pausingLock.notifyAll();
					}

					// if still paused, wait
					while (pauseErrorChecking)
					{
						try
						{
							pauseLock.wait();
						}
						catch(InterruptedException ie)
						{
						}
					}
					
					// no longer paused
					threadPaused = false;
				}
				
				// A 34 ms read window collects the replies to the last frame.
				int count = receiveData(buff, 0, 34);

				boolean gotIntensityByte = false;
				boolean gotDrawByte = false;
				boolean printedStream = false;

				if (count > 386)
					System.out.println("StringDriver31b.ErrorThread.run(): This should be impossible. Read " + count
							+ " bytes.");
				
				// Read input for errors or intensity and draw replies
				for (int i = 0; i < count; i++)
				{
					byte b = buff[i];

					// The top two bits classify each reply byte. 00 is an intensity echo. 01 is
					// either an 'r' acknowledgement or an error byte, which is followed by its
					// module number.
					byte b7_6 = (byte) ((b >> 6) & 3);

					if (b7_6 == 0) // 0b00xx_xxxx (intensity value)
					{
						if (b == lastIntensityByte)
						{
							gotIntensityByte = true;
							recentErrors = 0;
							stage = 0;
						}
					}
					else if (b7_6 == 1) // 0b01xx_xxxx
					{
						if (b == (byte) 'r')
						{
							gotDrawByte = true;
							recentErrors = 0;
							stage = 0;
						}
						else if ((b & 0xdf) == 0x5f)
						{
							// This reads the next byte. If the error byte is the last one
							// received, it reads stale buffer contents or goes past count.
							int moduleNumber = buff[i + 1] & 31;
							error(moduleNumber);
						}
					}
				}

				// A pass missing either echo counts as an error for the whole string (-1).
				if (!gotIntensityByte || !gotDrawByte)
				{
					error(-1);
				}
			}
		}

		public void error(int moduleNumber)
		{
			// The first error in a run starts a 15 s grace period. Escalation only begins once
			// errors continue past that point.
			if (recentErrors == 0)
			{
				errorStartTime = System.currentTimeMillis() + 15000; // add 15
																		// seconds
																		// to
																		// current
																		// time
			}

			errors++;
			recentErrors++;

			// Escalation is reset, then power-cycled (10 s apart), then the sign is shut off until
			// the next hour. Each step happens only if errors keep arriving after the previous
			// deadline.
			if (errorStartTime < System.currentTimeMillis())
			{
				if (stage == 0)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 0");

					// drain pending input and reset the sign
					byte[] b = new byte[1];
					receiveData(buff, 0, 10);
					serialLink.resetSign();
					errorStartTime = System.currentTimeMillis() + 10000;
					stage = 1;
				}
				else if (stage == 1)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 1");

					// power cycle the sign
					serialLink.setSignPower(false);
					sleeep(1000);
					serialLink.setSignPower(true);
					errorStartTime = System.currentTimeMillis() + 10000; // add
																			// 10
																			// seconds
																			// to
																			// current
																			// time
					stage = 2;
				}
				else if (stage == 2)
				{
					System.out.println("StringDriver31b.error: Sign " + stringNumber + ": stage 2");
					// shut off sign until the next hour
					serialLink.setSignPower(false);
					
					signUnreachable = true;

					// Check again at top of the hour
					Calendar wakeTime = Calendar.getInstance();
					// Rounds up to the start of the next hour. For example, 14:37:12 becomes
					// 15:00:12, because milliseconds are left unchanged.
					wakeTime.set(Calendar.MINUTE,0);
					wakeTime.set(Calendar.SECOND,0);
					wakeTime.add(Calendar.HOUR_OF_DAY,1);
	
					// Sleep until wakeup (unless terminated by client)
					long wakeup = wakeTime.getTimeInMillis();
					long now = System.currentTimeMillis();

					enteringFailsafe();
					synchronized (errorLock)
					{
						try
						{
							// Woken early by setTestMode(false). If wakeup - now were 0, wait
							// would block with no timeout.
							errorLock.wait(wakeup - now);
						}
						catch(Exception e) { }
					}
					
					serialLink.setSignPower(true);
					leavingFailsafe();
					
					// Allow crude time for the power to cycle
					sleeep(1000);
					
					recentErrors = 0;
					stage = 0;
					
					signUnreachable = false;
				}
			}

		}
	}

	private static void sleeep(long timeToSleep)
	{
		long start = System.currentTimeMillis();

		// Sleeps for the full period despite interrupts. Each retry sleeps the full duration
		// again, so an interrupted call can overshoot.
		while (start + timeToSleep > System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(timeToSleep);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	@Override
	public int getStringNumber()
	{
		return(stringNumber);
	}
}
