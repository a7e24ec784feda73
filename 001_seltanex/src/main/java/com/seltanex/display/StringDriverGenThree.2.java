package com.seltanex.display;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFrame;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public final class StringDriverGenThree extends StringDriver
{
    private int preparedX1 = 0;
    private int preparedY1 = 0;

    /**
     * Cached copy of the "Intensity Polynomial" configuration string, a
     * comma separated list of coefficients.
     */
    private volatile String cachedIntensityPolynomialCoefficientsString;

    /**
     * The parsed coefficients of cachedIntensityPolynomialCoefficientsString.
     */
    private volatile double[] cachedIntensityPolynomialCoefficients;

    private volatile double displayIntensity = 0.0;

    private volatile double currentDisplayIntensity = 0.0;

    private final int stringNumber;
    private volatile SerialLink serialLink;

    private final SolartechCRC32 crcCalculator = new SolartechCRC32();
    private final InputThread inputThread;
    private volatile boolean signUnreachable = false;
    private volatile boolean signOn = false;
    private volatile boolean testMode = false;
    private volatile boolean resetSignCommunications = true;

    private final Object communicationsLock = new Object();

    /**
     * Notified when the sign is turned back on.
     */
    private final Object offLock = new Object();

    private int moduleType;

    private int stringCount;
    private int modulesPerRow;
    private int moduleCount;
    private int firstRow;
    private int lastRow;

    private int signWidth;
    private int signHeight;

    private int bytesPerModule;

    private int litPixelCount;

    private long lastCompassDataRequest = 0;

    // The expected number of modules on each row.
    private int[] moduleCounts;

    private final ByteBuffer driverBuffer = ByteBuffer.wrap(new byte[ 0x1000 ]).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Tracks which row data is already stored in the device's cache memory,
     * so it does not have to be sent again.
     */
    private DisplayCache displayCache;

    private AtomicLong lastPfdTime = new AtomicLong(0);
    private AtomicLong lastPfdVledLevelTime = new AtomicLong(0);

    private volatile int detectedStringCount = 0;
    private volatile int[] detectedModuleCounts = new int[8];
    private volatile boolean needToRunDynamicPfd = false;

    private static class PacketTooLongException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public PacketTooLongException(Exception e)
        {
            super(e);
        }
    }

    private static class UnexpectedEndOfPacketException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public UnexpectedEndOfPacketException()
        {
        }
    }

    public static boolean confirmNextGenDeviceConnected(int stringNumber, int moduleType, int moduleCount)
    {
        Log.info("STRING3", "confirmNextGenDeviceConnected()");
        ByteBuffer buffer = ByteBuffer.wrap(new byte[ 0x1000 ]).order(ByteOrder.LITTLE_ENDIAN);
        SerialLink serialLink = new SerialLink(stringNumber);
        EncodedByteReader encodedByteReader = new EncodedByteReader(serialLink);
        Watchdog.checkIn(0);

        try
        {
            serialLink.setSpeed(9600);
        } catch (IOException ex)
        {
            Log.error("STRING3", ex);
        }
        serialLink.resetSign();

        // Wait for the sign to reboot after the reset.
        sleeep(3000);

        // Clear out whatever the sign has sent so far.
        clearIncoming(serialLink, 0, 10);

        boolean foundPacket = false;
        boolean isPacketValid = false;
        // Up to ten handshakes are sent. The first one whose device info packet passes the CRC
        // check ends the loop.
        l1: for (int i = 0; i < 10; ++i)
        {
            Log.info("STRING3", "sending handshake");
            byte[] handshake =
            {
                0x5a
            };
            serialLink.transmitData(handshake);

            TimedPacketReader packetReader = new TimedPacketReader(encodedByteReader, buffer, 1, 0);

            try
            {
                // Wait for the device info packet, logging any debug packets
                // that arrive first.
                Log.info("STRING3", "looking for packet");

                packet:
                    while (true)
                    {
                        buffer.clear();

                        packetReader.readPacketId();

                        switch (buffer.get(0))
                        {
                            case (byte) 0x00: // device info
                            {
                                foundPacket = true;
                                break packet;
                            }

                            case (byte) 0xF2: // debug
                            {
                                readAndLogDebugPacket("STRING3", packetReader, buffer);
                            }
                            break;
                        }
                    }
                Watchdog.checkIn(0);
                Log.info("STRING3", "foundPacket? %s", foundPacket);

                if (!foundPacket)
                {
                    // No packet, keep trying.
                    continue;
                }
                packetReader.readPacketData(24);

                // Packet layout: byte 24 is the detected string count, followed by that many
                // bytes. Next comes the row count, then one module count per row, then 11 more
                // bytes that end in the CRC. Each read depends on the count read just before it.
                int detectedStringCount = buffer.get(24) & 0xff;

                packetReader.readPacketData(detectedStringCount + 1);

                int stringCount = buffer.get(24 + detectedStringCount + 1) & 0xff;

                packetReader.readPacketData(stringCount + 12);
                packetReader.flip();

                SolartechCRC32 crcCalculator = new SolartechCRC32();
                boolean crc = isCrcCorrect(crcCalculator, buffer);

                if (crc)
                {
                    Log.info("STRING3", "CRC passed!");
                    isPacketValid = true;
                    break l1;
                }
                else
                {
                    Log.info("STRING3", "CRC failed!");
                }
            } catch (TimeoutException ex)
            {
                // No header, keep trying.
                Log.warn("STRING3", "timed out reading packet");
            } catch (PacketTooLongException ex)
            {
                Log.warn("STRING3", "packet too long");
            } catch (UnexpectedEndOfPacketException ex)
            {
                // Mismatch in the field sizes.
                Log.warn("STRING3", "unexpected end of packet");
            }
        }

        try
        {
            if (!isPacketValid)
            {
                return false;
            }

            // The buffer still holds the packet that passed the CRC check, so these offsets match
            // the parse above.
            int discoveredModuleType = buffer.get(21) & 0xff;

            int detectedStringCount = buffer.get(24) & 0xff;
            int discoveredRowCount = buffer.get(24 + detectedStringCount + 1) & 0xff;
            int discoveredModuleCount = 0;

            for (int i = 0; i < discoveredRowCount; ++i)
            {
                discoveredModuleCount += (buffer.get(24 + detectedStringCount + 2 + i) & 0xff);
            }

            Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d): detected module count %d", stringNumber, discoveredModuleCount);

            if (discoveredModuleCount != moduleCount)
            {
                Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d): detected module count %d is not the expected module count %d",
                        stringNumber, discoveredModuleCount, moduleCount);

                return false;
            }

            // Both the total module count and the module type have to match the configuration.
            if (stringTypeToModuleType(moduleType).intValue() == discoveredModuleType)
            {
                return true;
            }

            // The connected modules are not of the configured type.
            Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d)"
                    + ": apparently the module type has changed (%d, %d).",
                    stringNumber, moduleType, discoveredModuleType);

            return false;
        } finally
        {
            serialLink.close();
        }
    }

    @Override
    public void engage()
    {
        serialLink = new SerialLink(stringNumber);
        testMode = false;
        resetSignCommunications = true;
        inputThread.unpause();
    }

    @Override
    public void disengage()
    {
        Log.info(LOG_ID, "disengage()");
        testMode = true;
        signUnreachable = true;
        inputThread.pause(true);
        clearModules();
        serialLink.close();

        // This is set to full intensity while disengaged.
        this.currentDisplayIntensity = 1.0;
    }

    public static int translateStringDriverType(int nativeModuleType)
    {
        if (nativeModuleType == 0)
        {
            return 19;
        }

        if (nativeModuleType == 1)
        {
            return 20;
        }

        if (nativeModuleType == 2)
        {
            return 21;
        }

        if (nativeModuleType == 3)
        {
            return 22;
        }

        // Unknown module types map to 0.
        return 0;
    }

    @Override
    public int getStringDriverType()
    {
        return translateStringDriverType(moduleType);
    }

    private boolean firstDraw = true;
    private boolean setSignOnAtFirstDraw = true;

    private int encodeModuleBuffer(byte[] streamBuffer, DisplayFrame frame, int x1, int y1)
    {
        // Modules are encoded right to left within a row, starting at the rightmost module's x.
        // Rows are encoded top to bottom.
        int x = x1 + (modulesPerRow - 1) * moduleWidth;
        int y = y1;

        int position = 0;

        for (int i = firstRow; i <= lastRow; ++i)
        {
            for (int j = 0; j < modulesPerRow; ++j)
            {
                position += encodeModule(streamBuffer, position, frame, x, y);
                x -= moduleWidth;
            }

            y += moduleHeight;
            x = x1 + (modulesPerRow - 1) * moduleWidth;
        }

        return position;
    }

    private void runDynamicPixelFailureDetection()
    {
        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }
        Log.info(LOG_ID, "Running dynamic whole sign PFD");
        lastPfdTime.set(System.nanoTime());

        boolean gotPacket = false;

        // The lock is taken before the request goes out, so the input thread cannot signal the
        // report condition before await() starts. If it did, the signal would be missed.
        inputThread.receivedLock.lock();
        try
        {
            synchronized (communicationsLock)
            {
                requestPixelFailureDetection(driverBuffer, (byte) -1, (byte) 0x01);
            }

            // Wait up to one second for the pixel failure report.
            gotPacket = inputThread.receivedPixelFailureReportPacket.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex)
        {
        } finally
        {
            inputThread.receivedLock.unlock();
        }

        Log.info(LOG_ID, "got packet %s", gotPacket);

        // Always restore the normal VLED level.
        synchronized (communicationsLock)
        {
            setVledNormal();
        }
    }

    @Override
    public void draw(DisplayFrame frame, int pixelDensity, int x1, int y1)
    {
        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "draw()");
        }
        dynamicPixelFailureDetectionBeforeFrame();
        prepare(frame, pixelDensity, x1, y1);
        commit(frame);
        pollCompass();
    }

    private void dynamicPixelFailureDetectionBeforeFrame()
    {
        long interval = dynamicPixelFailureDetectionIntervalNanos;
        // An interval of 0 turns periodic PFD off. A request through needToRunDynamicPfd still
        // runs.
        if (!needToRunDynamicPfd && interval == 0)
        {
            return;
        }

        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }

        long now = System.nanoTime();

        // First, switch to the PFD VLED level ten seconds ahead of the test.
        if (needToRunDynamicPfd || ((now - lastPfdTime.get()) > (interval - 10000000000L)))
        {
            if (lastPfdVledLevelTime.get() - lastPfdTime.get() < 0)
            {
                lastPfdVledLevelTime.set(System.nanoTime());
                synchronized (communicationsLock)
                {
                    setVledPfd();
                }
            }
        }

        // Then run the PFD.
        if (needToRunDynamicPfd || (now - lastPfdTime.get() > interval))
        {
            // Only once ten seconds have passed since the VLED level was changed.
            if ((now - lastPfdVledLevelTime.get()) > 10000000000L)
            {
                runDynamicPixelFailureDetection();
            }
        }
    }

    private void pollCompass()
    {
        if (DisplayController.dc.positionalDataGatherer.compassGatherer.isInstallCalibrated())
        {
            long now = System.nanoTime();
            long elapsed_time = now - lastCompassDataRequest;
            // Compass data is requested at most every 100 ms.
            if (elapsed_time > 100000000)
            {
                Log.debug(LOG_ID, "Draw compass timer hit, requesting compass axis data");
                lastCompassDataRequest = now;
                if (!DisplayController.dc.positionalDataGatherer.compassGatherer.isCompassCalibrated())
                {
                    requestCompassCalibration();
                }
                requestCompassReading();
            }
        }
    }

    @Override
    public void prepare(DisplayFrame frame, int pixelDensity, int x1, int y1)
    {
        if (firstDraw)
        {
            // The input thread starts on the first prepare(), and only once.
            firstDraw = false;

            if (setSignOnAtFirstDraw)
            {
                setSignOn(true);
            }
            inputThread.start();
        }

        // While the sign is off or unreachable, this sleeps one frame time, which keeps draw()
        // from spinning.
        if (!signOn || signUnreachable)
        {
            // Nothing to send: wait one frame transmission time instead.
            sleeep(getFrameTransmissionDelay());
            Watchdog.checkIn(0);
            return;
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "prepare(frame, " + pixelDensity + ", " + x1 + ", " + y1 + "):");
            Log.info(LOG_ID, frame.toString());
        }

        // After a sign reset nothing is sent until the input thread has set up communications
        // again.
        if (resetSignCommunications)
        {
            Watchdog.checkIn(0);
            return;
        }

        int rowCount = getRowCount();
        boolean inCache = true;

        if (frame.commCache == null)
        {
            // This frame never had a cache array.
            inCache = false;
            // The frame keeps one cache reference per row. A null element means the row still has
            // to be uploaded.
            frame.commCache = new DisplayCacheBlockQueueReference[rowCount];
            frame.cacheValid = true;
        }

        DisplayCacheBlockQueueReference[] cache = (DisplayCacheBlockQueueReference[]) frame.commCache;

        if (!frame.cacheValid || !(cache.length == rowCount))
        {
            // The array has the wrong size or the cache was invalidated,
            // count as not in cache.
            inCache = false;

            // Release the entries of the old array.
            for (int i = 0; i < cache.length; ++i)
            {
                if (cache[i] != null && cache[i].valid && cache[i].address != 0xFFFFFF)
                {
                    displayCache.invalidate(cache[i]);
                }
            }

            inCache = false;
            frame.commCache = new DisplayCacheBlockQueueReference[rowCount];
            frame.cacheValid = true;
        }
        else
        {
            for (int i = 0; i < rowCount; ++i)
            {
                if (cache[i] == null || !cache[i].valid)
                {
                    inCache = false;
                    break;
                }
            }
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "frame in cache: %s", inCache);
        }

        if (!inCache)
        {
            this.litPixelCount = 0;

            byte[] streamBuffer = new byte[bytesPerModule * moduleCount];
            encodeModuleBuffer(streamBuffer, frame, x1, y1);

            for (int cacheIndex = 0; cacheIndex < rowCount; ++cacheIndex)
            {
                int row = cacheIndex + firstRow;

                // Only missing or invalidated rows are uploaded. Rows already cached keep their
                // device address.
                if (cache[cacheIndex] == null || !cache[cacheIndex].valid)
                {
                    // Each row's slice of the stream buffer is modulesPerRow * bytesPerModule
                    // bytes, starting at the row's index times that size.
                    int position = (row - firstRow) * modulesPerRow * bytesPerModule;
                    int length = modulesPerRow * bytesPerModule;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(streamBuffer, position, length).order(ByteOrder.LITTLE_ENDIAN);

                    // Not in cache or was invalidated, call set cache.
                    boolean blank = true;

                    for (int i = byteBuffer.position(); i < byteBuffer.limit(); ++i)
                    {
                        if (byteBuffer.get(i) != 0)
                        {
                            blank = false;
                            break;
                        }
                    }

                    // An all-zero row is not written to the device. It gets the blank entry, so no
                    // cache memory is used.
                    if (blank)
                    {
                        // All of the lines in this row are blank.
                        cache[cacheIndex] = displayCache.registerBlank();
                        if (PRINT_DEBUG_INFO > 2)
                        {
                            Log.info(LOG_ID, "row %d register blank", row);
                        }
                    }
                    else
                    {
                        int next = displayCache.getNextFreeOffset();
                        boolean success = setCacheData(next, byteBuffer);

                        // When the write fails, the slot stays null. The next prepare() then
                        // treats the frame as not cached and tries again.
                        if (success)
                        {
                            cache[cacheIndex] = displayCache.register(next);
                            if (PRINT_DEBUG_INFO > 2)
                            {
                                Log.info(LOG_ID, "row %d set cache success", row);
                            }
                        }
                        else
                        {
                            if (PRINT_DEBUG_INFO > 2)
                            {
                                Log.info(LOG_ID, "row %d set cache failed", row);
                            }
                        }
                    }
                }
                else
                {
                    if (PRINT_DEBUG_INFO > 2)
                    {
                        Log.info(LOG_ID, "row %d offset %06x", row, cache[cacheIndex].address);
                    }
                }
            }

            // Fraction of lit pixels, scaled by 256.
            pixelDensity = (this.litPixelCount << 8) / (signWidth * signHeight);

            frame.setPixelDensity(pixelDensity);
        }

        preparedX1 = x1;
        preparedY1 = y1;

        currentDisplayIntensity = this.continuousAdjust(this.displayIntensity, pixelDensity);

        Watchdog.checkIn(0);
    }

    @Override
    public void commit(DisplayFrame frame)
    {
        Watchdog.checkIn(0);

        // Any NumberFormatException from the coefficients leaves the duty cycle at 0.
        double pwmDutyCycle = 0; // stays 0 (sign dark) when the polynomial is bad

        try
        {
            pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(getIntensityPolynomialCoefficients(), currentDisplayIntensity));
        } catch (NumberFormatException ex)
        {
            Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
        }

        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }

        int[] streamOffsets = new int[stringCount];

        // Rows before firstRow get the null pointer. This indexes streamOffsets by row, so
        // firstRow must not be greater than stringCount.
        for (int row = 0; row < this.firstRow; ++row)
        {
            streamOffsets[row] = 0xFFFFFF;
        }

        // Each stream offset is the address of a row's data in the device's
        // cache memory. Rows with nothing cached use the null pointer.
        for (int i = 0; i < getRowCount(); ++i)
        {
            int row = i + firstRow;
            DisplayCacheBlockQueueReference[] cache = (DisplayCacheBlockQueueReference[]) frame.commCache;

            if (cache != null && cache[i] != null)
            {
                streamOffsets[row] = cache[i].address;
                // When fewer modules are detected than expected on a row, the offset is moved past
                // the data of the missing modules. For example, with 2 missing modules and 30
                // bytes per module, the offset grows by 60 and only the remaining modules' data is
                // sent. The null pointer is never shifted.
                if (detectedModuleCounts[row] < moduleCounts[row] && streamOffsets[row] != 0xFFFFFF)
                {
                    int missingModules = moduleCounts[row] - detectedModuleCounts[row];
                    streamOffsets[row] += bytesPerModule * missingModules;
                }
            }
            else
            {
                streamOffsets[row] = 0xFFFFFF;
            }
        }

        for (int row = this.lastRow + 1; row < this.stringCount; ++row)
        {
            streamOffsets[row] = 0xFFFFFF;
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "sending display packet, duty cycle %f", pwmDutyCycle);
        }

        synchronized (communicationsLock)
        {

            ByteBuffer buffer = driverBuffer;
            buffer.clear();

            // Display packet layout: command byte, 16-bit duty cycle scaled so 1.0 maps to 65535
            // (0.5 gives 32767), row count, then a 24-bit offset and a one-byte length for each of
            // stringCount rows. Rows outside firstRow..lastRow always carry the 0xFFFFFF null
            // pointer.
            buffer.put((byte) 0x34); // display
            buffer.putShort((short) (65535 * pwmDutyCycle));
            buffer.put((byte) stringCount);

            for (int row = 0; row < this.stringCount; ++row)
            {
                // The length is cast to a byte, so it wraps when detectedModuleCounts[row] *
                // bytesPerModule exceeds 255. It uses the detected module count, not the expected
                // one, so a row with missing modules sends less data.
                byte length = (byte) (detectedModuleCounts[row] * bytesPerModule);

                if (PRINT_DEBUG_INFO > 6)
                {
                    Log.info(LOG_ID, "row %d: %06x %d", row, streamOffsets[row], length);
                }

                put24(buffer, streamOffsets[row]);
                buffer.put(length);
            }

            finishPacket(buffer);

            transmitPacket(buffer);

        }
        Watchdog.checkIn(0);
    }

    private double continuousAdjust(double intensity, int pixelDensity)
    {
        double in = intensity;

        // Above 40% density (pixelDensity/255 > 0.4) intensity is lowered in a straight line. At
        // full density, dense = 0.6 and intensity is scaled by 0.76.
        double dense = (Math.max(0.4D, ((double) pixelDensity / 255)) - 0.4D);
        in *= (1 - (0.4D * dense));

        return in;
    }

    private boolean setCacheData(int offset, ByteBuffer data)
    {
        if (PRINT_DEBUG_INFO > 3)
        {
            Log.info(LOG_ID, "setCacheData(%d, ...)", offset);
        }

        int length = data.remaining();
        // The CRC covers only this row's slice of the shared stream array, from position to limit.
        int crc = crcCalculator.crc(data.array(), data.position(), data.limit() - data.position());

        if (PRINT_DEBUG_INFO > 4)
        {
            Log.info(LOG_ID, "sending set cache data packet");
        }
        boolean cacheWrittenPacketFound = false;

        // The expected reply is filled in and the wait flag is cleared while this monitor is held.
        // The input thread can only set the flag and notify once wait() has released the monitor.
        // A reply matching the offset, length and CRC of this write counts as success; after one
        // second without it the write counts as failed.
        synchronized (inputThread.expectedCacheWrittenPacket)
        {
            ByteBuffer expected = inputThread.expectedCacheWrittenPacket;
            expected.clear();
            // Cache Written
            expected.put((byte) 0x33);
            put24(expected, offset);
            expected.putShort((short) length);
            expected.putInt(crc);

            synchronized (communicationsLock)
            {
                ByteBuffer buffer = driverBuffer;
                buffer.clear();
                // Set Cache Data
                buffer.put((byte) 0x32);
                put24(buffer, offset);
                buffer.putShort((short) length);
                buffer.put(data);

                finishPacket(buffer);

                transmitPacket(buffer);
            }

            inputThread.expectedCacheWrittenPacketFound = false;
            try
            {
                // wait() can also return on a spurious wakeup or a timeout, so success is read
                // only from the flag.
                inputThread.expectedCacheWrittenPacket.wait(1000);
            } catch (Exception ex)
            {
                Log.error(LOG_ID, "Error waiting on expectedCacheWrittenPacket: ", ex);
            }

            cacheWrittenPacketFound = inputThread.expectedCacheWrittenPacketFound;
        }

        if (cacheWrittenPacketFound)
        {
            if (PRINT_DEBUG_INFO > 3)
            {
                Log.info(LOG_ID, "found cache written packet");
            }
        }
        else
        {
            if (PRINT_DEBUG_INFO > 2)
            {
                Log.warn(LOG_ID, "did not find cache written packet");
            }
        }

        return cacheWrittenPacketFound;
    }

    @Override
    public boolean workingPerfectly()
    {
        // A negative module type counts as not working.
        if (moduleType < 0)
        {
            // No known module type.
            return false;
        }

        return this.inputThread.workingPerfectly;
    }

    class DisplayCacheBlockQueueReference
    {
        final int address;
        boolean valid = true;

        DisplayCacheBlockQueueReference prev;
        DisplayCacheBlockQueueReference next;

        DisplayCacheBlockQueueReference(int address)
        {
            this.address = address;
        }
    }

    @Override
    public void setSignOn(boolean on)
    {
        Log.info(LOG_ID, "setSignOn(" + on + ")");

        super.setSignOn(on);

        SerialLink.setSignPowerWithoutReset(this.stringNumber, on);

        if (on)
        {
            // Power-on goes through a communication reset, so prepare() and commit() send nothing
            // until the link is set up again.
            this.resetSignCommunications = true;
            signOn = true;

            // Wake anything waiting for the sign to come back on.
            synchronized (this.offLock)
            {
                this.offLock.notifyAll();
            }

            inputThread.unpause();
        }
        else
        {
            // Power-off clears the device state, so the cache map is reset and every frame's rows
            // must be uploaded again.
            serialLink.resetSign();
            displayCache.reset();
            inputThread.pause(false);
            signOn = false;

            // If the sign is turned off before the first draw, that first draw leaves it off.
            if (firstDraw)
                setSignOnAtFirstDraw = false;
        }
    }

    private double[] getIntensityPolynomialCoefficients() throws NumberFormatException
    {
        String coefficientsString = InformationDaemon.getConfiguration("Intensity Polynomial");
        // The parsed coefficients are reused while the configuration string is unchanged. If the
        // setting is null, split() throws a NullPointerException, which commit() does not catch.
        if (this.cachedIntensityPolynomialCoefficientsString != null
                && this.cachedIntensityPolynomialCoefficientsString.equals(coefficientsString))
        {
            return this.cachedIntensityPolynomialCoefficients;
        }

        String[] stringCoefficients = coefficientsString.split(",");
        double[] coefficients = new double[stringCoefficients.length];

        for (int i = 0; i < coefficients.length; ++i)
        {
            coefficients[i] = Double.parseDouble(stringCoefficients[i]);
        }

        // The array is stored before the string. A reader that sees the new string therefore also
        // sees the new coefficients.
        cachedIntensityPolynomialCoefficients = coefficients;
        cachedIntensityPolynomialCoefficientsString = coefficientsString;

        return coefficients;
    }

    private static double[] staticGetIntensityPolynomialCoefficients() throws NumberFormatException
    {
        String coefficientsString = InformationDaemon.getConfiguration("Intensity Polynomial");
        String[] stringCoefficients = coefficientsString.split(",");
        double[] coefficients = new double[stringCoefficients.length];

        for (int i = 0; i < coefficients.length; ++i)
        {
            coefficients[i] = Double.parseDouble(stringCoefficients[i]);
        }

        return coefficients;
    }

    private static double evaluatePolynomial(double[] coefficients, double x)
    {
        // Coefficients are in ascending powers: "0,1" gives y = x. An empty list gives 0.
        double result = 0.0;
        int order = coefficients.length - 1; // the order of the polynomial
        for (int i = 0; i <= order; ++i)
        {
            double coefficient = coefficients[i];
            double term = coefficient * Math.pow(x, i);

            result += term;
        }

        return result;
    }

    private static double normalizeDutyCycle(double value)
    {
        // The value is clamped to [0, 1]. NaN is not clamped.
        return Math.max(0, Math.min(1, value));
    }

    private long[] pixelFailureTimes = new long[0];
    private byte[] filteredPixelFailureMap;
    private byte[] pixelFailureMap;

    @Override
    public byte[] requestPixelFailureReport()
    {
        if (DisplayDriver.filterPFD)
        {
            long now = System.nanoTime();

            int count = pixelFailureTimes.length;

            for (int i = 0; i < count; ++i)
            {
                // With filtering on, a pixel that has failed is still reported as failed for
                // pixelFailureFilterWindow seconds after pixelFailureTimes[i]. The arrays have to
                // be the same length as pixelFailureTimes.
                if (pixelFailureMap[i] == 0)
                {
                    long elapsed = (now - pixelFailureTimes[i]);
                    long window = DisplayDriver.pixelFailureFilterWindow * 1000000000L;
                    filteredPixelFailureMap[i] = (byte) ((elapsed > window) ? 0 : 1);
                }
                else
                {
                    filteredPixelFailureMap[i] = 1;
                }
            }

            return filteredPixelFailureMap;
        }
        else
        {
            return pixelFailureMap;
        }
    }

    @Override
    public boolean haveIIB()
    {
        return false;
    }

}
