/*
 * Tests how InfoCompactConfigurationPacket turns a map of named configuration strings into packet
 * bytes and back. A static block first loads string-to-byte tables onto the CompactConfiguration
 * constants. Encode cases then pass through one helper that writes the payload into a fresh
 * buffer, compares the bytes, records the variable names and stores the passing value and bytes on
 * each constant. Decode cases pass through a second helper that records the IDs and compares the
 * decoded strings. The z_ tests, which run last by name order, rebuild a whole packet from those
 * stored pairs, and the coverage sets kept across all test instances are reported after the class
 * finishes.
 */
package com.seltanex.protocols.info;

import com.seltanex.protocols.info.config.CompactConfiguration;
import com.seltanex.protocols.info.mocks.MockInfoPacketHandler;
import com.seltanex.protocols.info.mocks.MockInfoProtocol;
import com.seltanex.protocols.info.utils.GISUtil;
import com.seltanex.protocols.info.utils.SolarNetIDUtil;
import com.seltanex.protocols.info.utils.TemperatureUtil;
import com.seltanex.protocols.info.utils.TimeUtil;
import com.seltanex.protocols.info.utils.VoltageUtil;
import com.seltanex.test.utils.ArrayUtil;
import com.seltanex.test.utils.ByteUtil;
import com.seltanex.test.utils.NumberUtil;
import com.seltanex.test.utils.StringUtil;
import com.seltanex.test.utils.TestHelper;
import com.seltanex.util.MessageBoardTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes the z_ tests run last, after the encode tests have stored a test value and
 * test bytes on each CompactConfiguration through copyTestValuesToConfig. Renaming them so they
 * sort earlier would leave those stored values empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoCompactConfigurationPacketTest {
    private static final Set<String> ENCODING_TESTED_VARIABLES = new HashSet<String>();
    /**
     * This set holds the numeric IDs added by the decode helper and by the Location decode test.
     * Like the encode set, it lives across test instances and is read only after the last test.
     */
    private static final Set<Integer> DECODING_TESTED_VARIABLES = new HashSet<Integer>();
    
    /**
     * This is the type expected as the first written byte. It is the same number as the 0x20 that
     * testGetPacketType asserts, which is 32 in decimal.
     */
    private static final int INFO_COMPACT_CONFIG_PACKET_TYPE = 32;
    /**
     * The type sits at index 0, ahead of the variable count, the ID list and the payload, as
     * z_testWrite builds the expected bytes.
     */
    private static final int PACKET_TYPE_POS = 0;
    
    /**
     * These IDs are what the group ID 253 expands to in getConfigKeys, and what calculateIDs
     * returns for the matching variables. Their ascending order is part of what the asserts
     * compare.
     */
    private static final int[] COMPACT_CONFIG_ID_253 = { 
        0, 1, 2, 3, 4, 5, 6, 7, 10, 14, 15, 17, 18, 19, 20
    };
    
    /**
     * These IDs are what the group ID 254 expands to in getConfigKeys. The version 14 and 15
     * support checks also walk this list.
     */
    private static final int[] COMPACT_CONFIG_ID_254 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    
    /**
     * This is the handler method name that the mock handler is expected to report after runHandler
     * dispatches this packet.
     */
    private static final String METHOD_HANDLER_NAME = "compactConfigurationPacket";
    private DataInputStream input;
    /**
     * The write tests and the encode helper share this stream. setUp replaces it and tearDown
     * closes it and sets it to null, so code that runs after a helper's finally block must call
     * setUp again before writing.
     */
    private DataOutputStream output;
    /**
     * This is the buffer behind output. toByteArray on it returns everything written since the
     * last setUp, which is why every case calls setUp first.
     */
    private ByteArrayOutputStream outputReader;
    
    static {
        // On the lines where CATCH_ALL_VALUE is passed, that byte is the one expected for any
        // string not listed. testEncodePayload_ByteConfigID_InvalidValues relies on it through
        // getCatchAllByte.
        CompactConfiguration.RadarGunIsConfigurable.addExpectedValues((byte) 0, CompactConfiguration.CATCH_ALL_VALUE, "NO");
        // Byte 1 has a single string. The expected-values encode test sends YES and expects the
        // one-byte payload {1}.
        CompactConfiguration.RadarGunIsConfigurable.addExpectedValues((byte) 1, "YES");
        
        CompactConfiguration.RadarGunUnits.addExpectedValues((byte) 0, CompactConfiguration.CATCH_ALL_VALUE, "MPH");
        CompactConfiguration.RadarGunUnits.addExpectedValues((byte) 1, "KPH");
        
        // Byte 0 holds the catch-all here, so any string other than on and off is expected to
        // encode as 0. The NotOnAndNotOffIs0 test checks this with random strings.
        CompactConfiguration.NTCIPInterfaceControl.addExpectedValues((byte) 0, CompactConfiguration.CATCH_ALL_VALUE, "disabled");
        CompactConfiguration.NTCIPInterfaceControl.addExpectedValues((byte) 1, "on");
        CompactConfiguration.NTCIPInterfaceControl.addExpectedValues((byte) 2, "off");
        
        // Here null is passed where other configs pass CATCH_ALL_VALUE.
        CompactConfiguration.NTCIPInterfaceStatus.addExpectedValues((byte) 0, null, "inactive");
        CompactConfiguration.NTCIPInterfaceStatus.addExpectedValues((byte) 1, "active");
        
        // ModuleType registers ten bytes, 0 through 9. Its catch-all marker sits on byte 3 beside
        // V3 Gen2, not on byte 0, so an unlisted module name is expected to encode as {3} and not
        // {0}.
        CompactConfiguration.ModuleType.addExpectedValues((byte) 0, "V3");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 1, "V4");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 2, "V5");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 3, CompactConfiguration.CATCH_ALL_VALUE, "V3 Gen2");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 4, "V4 Gen2");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 5, "V5 Gen2");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 6, "V3 HD");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 7, "V4 HD");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 8, "V6 38mm");
        CompactConfiguration.ModuleType.addExpectedValues((byte) 9, "V6 19mm");
        
        // This table has five bytes, 0 to 4. With the catch-all on byte 0, an unknown mode encodes
        // the same as off.
        CompactConfiguration.PowerSavingMode.addExpectedValues((byte) 0, CompactConfiguration.CATCH_ALL_VALUE, "off");
        CompactConfiguration.PowerSavingMode.addExpectedValues((byte) 1, "true");
        CompactConfiguration.PowerSavingMode.addExpectedValues((byte) 2, "on");
        CompactConfiguration.PowerSavingMode.addExpectedValues((byte) 3, "very on");
        CompactConfiguration.PowerSavingMode.addExpectedValues((byte) 4, "max");

        // This table has two bytes with the catch-all on byte 0, so only the exact string on gives
        // byte 1.
        CompactConfiguration.FlashingBeacons.addExpectedValues((byte) 0, CompactConfiguration.CATCH_ALL_VALUE, "off");
        CompactConfiguration.FlashingBeacons.addExpectedValues((byte) 1, "on");
        
        // The PowerSource entries use negative bytes, so any range loop over them must run in
        // signed byte order.
        CompactConfiguration.PowerSource.addExpectedValues((byte) -1, "battery");
        CompactConfiguration.PowerSource.addExpectedValues((byte) -2, "solar");
        
        // Bytes 0 to 5 and byte 15 carry strings, while bytes 6 to 14 carry none. A loop from the
        // lowest to the highest registered byte therefore meets empty bytes, which the encode
        // range loop steps over through its null and length check.
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)0, CompactConfiguration.CATCH_ALL_VALUE, "fullmatrix");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)1, "radartrailer");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)2, "speedtrailer");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)3, "charcell");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)4, "linematrix");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)5, "arrowboard");
        CompactConfiguration.MB_TYPE.addExpectedValues((byte)15, "none");
    }
    
    @Before
    public void setUp() throws Exception {
        // testEncodePayload and testDecodePayload call this method themselves before each case, so
        // every case writes into an empty buffer.
        outputReader = new ByteArrayOutputStream();
        output = new DataOutputStream(outputReader);
    }
    
    @After
    public void tearDown() throws Exception {
        // The null checks let this method run twice in a row. The helpers call it from their
        // finally blocks, and JUnit calls it again after the test, when the fields are already
        // null.
        if (input != null){
            input.close();
            input = null;
        }
        
        if (output != null) {
            // Closing the DataOutputStream also closes the ByteArrayOutputStream under it. Closing
            // a ByteArrayOutputStream has no effect on its contents.
            output.close();
            output = null;
        }
        
        if (outputReader != null){
            outputReader.close();
            outputReader = null;
        }
    }
    
    @AfterClass
    public static void completeAndCheckTestCoverage() throws Exception {
        // This runs once, after every test in the class, so it sees the coverage from all encode
        // and decode cases, including the z_ tests.
        checkForMissingVariableTests();
    }
    
    /**
     * Only prints the configs that no encode or decode case reached. A missing test does not make
     * the run fail.
     */
    private static void checkForMissingVariableTests() {
        CompactConfiguration[] configs = CompactConfiguration.values();
        System.out.printf("\n\n---[ CHECKING FOR ANY MISSING VARIABLE TESTS ]---\n\n");
        
        boolean testMissed = false;
        // Each constant is checked against both sets, so one config can print both an ENCODE line
        // and a DECODE line.
        for (CompactConfiguration config : configs) {
            // Encode coverage is keyed by variable name, because the encode helper records the map
            // keys it was given.
            if (!(ENCODING_TESTED_VARIABLES.contains(config.getVariable()))) {
                System.out.printf("\tConfig variable %s ENCODE not tested\n", config.getVariable());
                testMissed = true;
            }
            
            // Decode coverage is keyed by numeric ID, because the decode helper records the IDs it
            // was given.
            if(!(DECODING_TESTED_VARIABLES.contains(config.getID()))) {
                System.out.printf("\tConfig variable %s DECODE not tested\n", config.getVariable());
                testMissed = true;
            }
        }
        
        // This line prints only when neither check above found a config without coverage.
        if (!testMissed) {
            System.out.println("\tAll variables have been tested!");
        }
    }
    
    @Test(expected = UnsupportedOperationException.class)
    public void testWrite_InvalidProtocolVersion() throws IOException {
        // Version 12 is expected to be rejected with UnsupportedOperationException. The other
        // write tests use versions 13 and 14.
        int invalidVersion = 12;
        // An empty map is enough here, because the version is expected to be rejected whatever the
        // variables are.
        InfoCompactConfigurationPacket packet = new InfoCompactConfigurationPacket(new HashMap<String, String>());
        
        packet.write(output, invalidVersion);
    }
    
    @Test
    public void testWrite_HasValidPacketType() throws Exception {
        InfoCompactConfigurationPacket packet = new InfoCompactConfigurationPacket(new HashMap<String, String>());
        
        // Version 13 is expected to be accepted even with no variables, and the type byte must
        // still come first.
        packet.write(output, 13);
        // The packet type is read from the first byte. It is compared as a signed int, which works
        // because 32 fits in a positive byte.
        int packetType = outputReader.toByteArray()[PACKET_TYPE_POS];
        
        assertEquals(INFO_COMPACT_CONFIG_PACKET_TYPE, packetType);
    }
    
    @Test
    public void testRunHandler() throws Exception {
        // The mock stands in for a packet handler and lets the test ask which handler method the
        // packet chose.
        MockInfoPacketHandler handler = new MockInfoPacketHandler();
        InfoCompactConfigurationPacket packet = new InfoCompactConfigurationPacket(new HashMap<String, String>());
        
        packet.runHandler(handler);
        // Together the two asserts check that runHandler handed this packet to the handler and
        // that the call went to compactConfigurationPacket, not to another handler method.
        assertTrue(handler.hasConsumed(packet));
        assertEquals(METHOD_HANDLER_NAME, handler.getLastMethodFor(packet));
    }
    
    @Test
    public void testGetVariables() throws Exception {
        HashMap<String, String> expected = new HashMap<String, String>();
        
        // Configs with a null variable name are left out. The map then holds one entry per named
        // config, all with the same value.
        for (CompactConfiguration config : CompactConfiguration.values()) {
            if (config.getVariable() != null) {
                expected.put(config.getVariable(), "value");
            }
        }
        
        InfoCompactConfigurationPacket packet = new InfoCompactConfigurationPacket(expected);
        HashMap<String, String> actual = packet.getVariables();
        
        assertEquals(expected, actual);
        // Besides map equality, this checks that iteration order of keys and values is the same,
        // so getVariables must keep the map's ordering.
        assertArrayEquals(expected.keySet().toArray(), actual.keySet().toArray());
        assertArrayEquals(expected.values().toArray(), actual.values().toArray());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void testWritePacket_InvalidProtocolVersion() throws Exception {
        // This is the same invalid version as in testWrite_InvalidProtocolVersion, checked here on
        // the static path.
        int invalidVersion = 12;
        
        // A null variables map is passed because the version check is expected to throw before the
        // map is used.
        InfoCompactConfigurationPacket.writePacket(output, invalidVersion, null);
    }
    
    @Test
    public void testWritePacket_HasValidPacketType() throws Exception {
        // The static writePacket with version 13 and an empty map must still write the type byte
        // first, like the instance write.
        InfoCompactConfigurationPacket.writePacket(output, 13, new HashMap<String, String>());
        int packetType = outputReader.toByteArray()[PACKET_TYPE_POS];
        
        assertEquals(INFO_COMPACT_CONFIG_PACKET_TYPE, packetType);
    }
    
    @Test
    public void testIsConfigVariableSupported_InfoProtocolVer14() throws Exception {
        // Each version test builds its own mock, so the version set on one cannot affect the
        // checks of the other.
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(14);
        
        // The shared helper checks all 21 IDs of group 254 and one unknown name. The three asserts
        // below add the variables that must be rejected at version 14.
        testIsConfigVariableSupported(protocol);
        // At version 14 these three variables are expected to be unsupported, while everything in
        // COMPACT_CONFIG_ID_254 is still supported.
        assertFalse(InfoCompactConfigurationPacket.isConfigVariableSupported(CompactConfiguration.LibrarianRevision.getVariable(), protocol));
        assertFalse(InfoCompactConfigurationPacket.isConfigVariableSupported(CompactConfiguration.SolarNetUnitID.getVariable(), protocol));
        assertFalse(InfoCompactConfigurationPacket.isConfigVariableSupported(CompactConfiguration.MB_TYPE.getVariable(), protocol));
    }
    
    @Test
    public void testIsConfigVariableSupported_InfoProtocolVer15() throws Exception {
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(15);
        
        // Version 15 runs only the shared checks. No named variable is asserted to be unsupported
        // at this version.
        testIsConfigVariableSupported(protocol);
    }
    
    private void testIsConfigVariableSupported(MockInfoProtocol protocol) throws Exception {
        // CompactConfiguration.get must return a constant for each of these IDs. Otherwise
        // getVariable throws NullPointerException before any assert runs.
        for (int id : COMPACT_CONFIG_ID_254) {
            String variable = CompactConfiguration.get(id).getVariable();
            boolean result = InfoCompactConfigurationPacket.isConfigVariableSupported(variable, protocol);
            
            // The name is printed before assertTrue because the assert carries no message, so the
            // output is the only place the failing variable shows up.
            if (!result) {
                System.out.println("The varialbe " + variable + " failed!");
            }
            
            assertTrue(result);
        }
        
        // An unknown variable name must be reported as unsupported at any version.
        assertFalse(InfoCompactConfigurationPacket.isConfigVariableSupported("INVALID-VALUE", protocol));
    }

    @Test
    public void testEncodePayload_ByteConfigID_ExpectedValues() throws Exception {
        // Only Byte-stored configs are listed, since each of their values is a single byte that
        // can be matched against the expected-value table.
        List<CompactConfiguration> byteConfigurations = CompactConfiguration.getForStorageClass(Byte.class);
        
        for (CompactConfiguration config : byteConfigurations) {
            // With a single ID, the payload holds only this config's byte.
            int[] ids = { config.getID() };
            String variable = config.getVariable();
            Byte start = config.getExpectedValuesStartingPos();
            
            // A Byte config with no starting or ending position stops the whole test with a
            // RuntimeException instead of being skipped, so every Byte-stored config must have a
            // table.
            if (start == null) {
                throw new RuntimeException("The expected value starting position is null");
            }
            
            Byte end = config.getExpectedValuesEndingPos();
            
            if (end == null) {
                throw new RuntimeException("The expected value ending position is null");
            }
            
            // The loop runs in signed byte order from the start to the end position of the
            // expected-value table.
            for (byte b = start; b <= (byte)end; b++) {
                String[] strings = config.getExpectedValues(b);

                // Bytes between the two positions that have no registered strings are skipped.
                if (strings != null && strings.length > 0) {
                    // Every string registered for byte b must encode to exactly that one byte. For
                    // RadarGunUnits, for example, b = 1 with KPH must give {1}.
                    byte[] expected = { b };
                    
                    for (String value : strings) {
                        // This is an identity comparison, so only the CATCH_ALL_VALUE marker
                        // object itself is swapped for a random word. That word must then encode
                        // to the same catch-all byte.
                        if (CompactConfiguration.CATCH_ALL_VALUE == value) {
                            value = StringUtil.random(StringUtil.LONGEST_WORD_LENGTH);
                        }
                    
                        // A new single-entry map is built for each string, so each call tests one
                        // variable against one byte.
                        HashMap<String, String> variables = new HashMap<String, String>();
                        variables.put(variable, value);
                        
                        testEncodePayload(variables, ids, expected);
                    }
                }
            }
        }
    }
    
    @Test
    public void testEncodePayload_ByteConfigID_InvalidValues() throws Exception {
        List<CompactConfiguration> byteConfigurations = CompactConfiguration.getForStorageClass(Byte.class);
        
        for (CompactConfiguration config : byteConfigurations) {
            int[] ids = { config.getID() };
            String variable = config.getVariable();
            // 100 random strings are expected to fall back to the catch-all byte. A config with no
            // catch-all byte is skipped.
            Set<String> testSet = StringUtil.randomSet(100); 
            
            // For ModuleType, which has its marker on byte 3, each of the 100 random strings is
            // expected to encode as {3}.
            Byte b = config.getCatchAllByte();
            
            if (b != null) {
                byte[] expected = { b };
                
                for (String value : testSet) {
                    HashMap<String, String> variables = new HashMap<String, String>();
                    variables.put(variable, value);
                    testEncodePayload(variables, ids, expected);
                }
            }
        }
    }
    
    @Test
    public void testEncodePayload_InvalidNumberFormat() throws Exception {
        // Each of these configs parses its string as a number and must reject non-numeric text
        // with NumberFormatException.
        final CompactConfiguration[] configsWithNumberParsing = {
                CompactConfiguration.BatteryVoltage,
                CompactConfiguration.RawPhotocellReading,
                CompactConfiguration.CurrentRuntime,
                CompactConfiguration.LifetimeRuntime,
                CompactConfiguration.Temperature,
                CompactConfiguration.ModuleRowCount,
                CompactConfiguration.ModulesPerRow,
                CompactConfiguration.AdaptiveBlankingLevel,
                CompactConfiguration.CurrentPhotocellLimits,
                CompactConfiguration.LibrarianRevision
        };
        
        // The literal below is the same string as this local. This value must not parse as a
        // number for any config in the list.
        final String value = "XXXX-XXXX";
        final Class<?> expected = NumberFormatException.class;
        boolean expectedExceptionCaught = false;
        
        for (CompactConfiguration config : configsWithNumberParsing) {
            // testEncodePayload is given a null expected array. The call must throw
            // NumberFormatException before that array is compared.
            try {
                HashMap<String, String> variables = new HashMap<String, String>();
                variables.put(config.getVariable(), "XXXX-XXXX");
                // If encoding succeeded instead, assertArrayEquals against the null expected array
                // fails with an AssertionError. That is an Error, not an Exception, so it escapes
                // the catch and fails the test.
                testEncodePayload(variables, new int[] { config.getID() }, null);
                
            } catch (Exception actual) {
                // Only the class of the last exception is kept. The flag is reset after each
                // config so that every config must throw on its own.
                expectedExceptionCaught = expected.equals(actual.getClass());
            }
            
            // The assert sits inside the loop, so the test stops at the first config that did not
            // throw NumberFormatException.
            assertTrue(expectedExceptionCaught);
            expectedExceptionCaught = false;
        }
    }
    
    @Test
    public void testEncodePayload_BatteryVoltage() throws Exception {
        int[] ids = { CompactConfiguration.BatteryVoltage.getID() };
        String variable = CompactConfiguration.BatteryVoltage.getVariable();
        
        // The step of 0.01 adds up floating-point drift. For that reason the expected centivolts
        // come from VoltageUtil.toCentiVolts and are not computed here.
        for (Double voltage = 0D; voltage <= 245; voltage += 0.01) {
            // The expected payload is the two bytes of the short that VoltageUtil computes from
            // the same Double. The test therefore checks that the encoder agrees with that utility
            // over about 24,500 steps from 0 to 245.
            short centivolts = VoltageUtil.toCentiVolts(voltage);
            byte[] expected = ByteUtil.getBytes(centivolts);

            HashMap <String, String> variables = new HashMap<String, String>();
            // The encoder is fed Double.toString of the drifted value, so it parses the same
            // imprecise number that toCentiVolts converted.
            variables.put(variable, voltage.toString());
            testEncodePayload(variables, ids, expected);
            
            variables.clear();
        }
    }
    
    @Test(expected = NumberFormatException.class)
    public void testEncodePayload_BatteryVoltage_InvalidValue() throws Exception {
        int[] ids = { CompactConfiguration.BatteryVoltage.getID() };
        String variable = CompactConfiguration.BatteryVoltage.getVariable();
        
        HashMap <String, String> variables = new HashMap<String, String>();
        // Bad text for Uptime, ProjectedRuntime, CompassReading and PowerSource encodes as a
        // default value. BatteryVoltage, in contrast, is expected to throw.
        variables.put(variable, "INVALID-VALUE");        
        
        // The empty expected array is never reached, because NumberFormatException is expected
        // first.
        testEncodePayload(variables, ids, new byte[0]);
    }
    
    @Test
    public void testEncodePayload_RawPhotocellReading() throws Exception {
        // The numeric helper sends random values of the config's storage class and expects each
        // value's own bytes back.
        testEncodePayload(CompactConfiguration.RawPhotocellReading);
    }
    
    @Test
    public void testEncodePayload_CurrentRuntime() throws Exception {
        testEncodePayload(CompactConfiguration.CurrentRuntime);
    }
    
    @Test
    public void testEncodePayload_LifetimeRuntime() throws Exception {
        testEncodePayload(CompactConfiguration.LifetimeRuntime);
    }
    
    @Test
    public void testEncodePayload_ModuleRowCount() throws Exception {
        // ModuleRowCount and ModulesPerRow share this pattern: the text of a number goes in, and
        // that number's bytes come out.
        testEncodePayload(CompactConfiguration.ModuleRowCount);
    }
    
    @Test
    public void testEncodePayload_ModulesPerRow() throws Exception {
        testEncodePayload(CompactConfiguration.ModulesPerRow);
    }
    
    @Test
    public void testEncodePayload_AdaptiveBlankingLevel() throws Exception {
        testEncodePayload(CompactConfiguration.AdaptiveBlankingLevel);
    }

    @Test
    public void testEncodePayload_LibrarianRevision() throws Exception {
        // LibrarianRevision is also in the number-format list above. Non-numeric text must throw,
        // while numeric text must encode to the number's bytes.
        testEncodePayload(CompactConfiguration.LibrarianRevision);
    }
    
    @Test
    public void testEncodePayload_Uptime_MaxTime() throws Exception {      
        int[] ids = { CompactConfiguration.Uptime.getID() };
        String variable = CompactConfiguration.Uptime.getVariable();       
        // All three fields are Integer.MAX_VALUE. The test asserts that the result is exactly the
        // bytes of -90060.
        String value = String.format("%d days %d hours %d minutes", Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        byte[] expected = ByteUtil.getBytes(-90060);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_Uptime_MinTime() throws Exception {      
        int[] ids = { CompactConfiguration.Uptime.getID() };
        String variable = CompactConfiguration.Uptime.getVariable();       
        // Zero in every field must give the int 0, which is four zero bytes.
        String value = String.format("%d days %d hours %d minutes", 0, 0, 0);
        byte[] expected = ByteUtil.getBytes(0);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_Uptime_InvalidUptimeString() throws Exception {      
        int[] ids = { CompactConfiguration.Uptime.getID() };
        String variable = CompactConfiguration.Uptime.getVariable();       
        // Replacing %d with %s lets words stand in for the numbers. An unparseable uptime must
        // still write its four bytes, as 0.
        String value = String.format("%d days %d hours %d minutes".replace("%d", "%s"), "one", "two", "three");
        byte[] expected = ByteUtil.getBytes(0);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_ProjectedRuntime_Infinity() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        // The infinity sign must encode as Integer.MAX_VALUE.
        String value = "\u221E";
        // Integer.MAX_VALUE is also what the decode test turns back into the infinity sign, so the
        // two tests pin both directions of this mapping.
        byte[] expected = ByteUtil.getBytes(Integer.MAX_VALUE);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "\u221E");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_ProjectedRuntime_WithSpace() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        Integer value = 0;
        // The expected bytes are TimeUtil.getProjectedRuntime applied to the number, not the
        // number itself. The encoder must therefore use the same conversion as that utility.
        byte[] expected = ByteUtil.getBytes(TimeUtil.getProjectedRuntime(value));
        
        HashMap<String, String> variables = new HashMap<String, String>();
        // Anything after the first space must be ignored, so "0 IGNORE" encodes the same as 0.
        variables.put(variable, value.toString() + " IGNORE");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_ProjectedRuntime_MaxValue() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        // The largest value sent here is a literal whose bytes again come from TimeUtil, so
        // agreement is checked at the top of the range as well as at 0.
        Integer value = 1491308;
        byte[] expected = ByteUtil.getBytes(TimeUtil.getProjectedRuntime(value));
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value.toString());
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_ProjectedRuntime_MinValue() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        Integer value = 0;
        byte[] expected = ByteUtil.getBytes(TimeUtil.getProjectedRuntime(value));
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value.toString());
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_ProjectedRuntime_InvalidValue() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        String value = "INVALID-VALUE";
        // An unparseable projected runtime encodes as -1. This differs from Uptime, which writes 0
        // in that case.
        byte[] expected = ByteUtil.getBytes(-1);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "INVALID-VALUE");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_Temperature() throws Exception {
        int[] ids = { CompactConfiguration.Temperature.getID() };
        String variable = CompactConfiguration.Temperature.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // This sweeps the full range in 0.1 steps. The expected byte comes from
        // TemperatureUtil.toByte, so any rounding rule lives there.
        for (double temp = -87; temp <= 134; temp += 0.1) {
            String value = Double.toString(temp);
            // TemperatureUtil.toByte gives one byte per value, so about 2,210 steps from -87 to
            // 134 are packed into a single byte each.
            byte[] expected = { TemperatureUtil.toByte(temp) };
        
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_Temperature_EnsureOffset() throws Exception {
        int[] ids = { CompactConfiguration.Temperature.getID() };
        String variable = CompactConfiguration.Temperature.getVariable();
        // Double.toString turns 60D into "60.0", so the encoder must accept a decimal point in the
        // temperature text.
        Double value = 60D;
        // 60 degrees is expected to encode to a zero byte, so the wire value carries an offset.
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value.toString());
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_RadarGunIsConfigurable_YesValue() throws Exception {
        int[] ids = { CompactConfiguration.RadarGunIsConfigurable.getID() };
        String variable = CompactConfiguration.RadarGunIsConfigurable.getVariable();
        // new byte[1] is a one-byte array holding 0, which is the catch-all byte of this table.
        byte[] expectedZeroByte = new byte[1];
        byte[] expectedOneByte = { 1 };
        
        HashMap<String, String> variables = new HashMap<String, String>();
        // Only the exact uppercase "YES" gives byte 1. Other casings fall back to 0.
        variables.put(variable, "YES");
        testEncodePayload(variables, ids, expectedOneByte);
        
        variables.clear();
        // Lowercase yes is not registered, so it falls to the catch-all byte 0.
        variables.put(variable, "yes");
        testEncodePayload(variables, ids, expectedZeroByte);
        
        variables.clear();
        variables.put(variable, "Yes");
        testEncodePayload(variables, ids, expectedZeroByte);
    }

    @Test
    public void testEncodePayload_RadarGunIsConfigurable_NonYesValue() throws Exception {
        int[] ids = { CompactConfiguration.RadarGunIsConfigurable.getID() };
        String variable = CompactConfiguration.RadarGunIsConfigurable.getVariable();
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.clear();
        // The empty string is not registered either, so it is expected to encode as 0.
        variables.put(variable, "");
        testEncodePayload(variables, ids, expected);
        // put replaces the earlier value under the same key, so the map still holds a single entry
        // here.
        variables.put(variable, "NO");
        testEncodePayload(variables, ids, expected);
        
        variables.clear();
        variables.put(variable, "ABC");
        testEncodePayload(variables, ids, expected);
        
        variables.clear();
        variables.put(variable, "INVALID-VALUE");
        testEncodePayload(variables, ids, expected);
    }

    @Test
    public void testEncodePayload_RadarGunUnits_KPHValue() throws Exception {
        int[] ids = { CompactConfiguration.RadarGunUnits.getID() };
        String variable = CompactConfiguration.RadarGunUnits.getVariable();
        byte[] expectedZeroByte = new byte[1];
        byte[] expectedOneByte = { 1 };
        
        HashMap<String, String> variables = new HashMap<String, String>();
        // Matching is case-sensitive: "kph" gives 0, like any other value.
        variables.put(variable, "KPH");
        testEncodePayload(variables, ids, expectedOneByte);
        
        variables.clear();
        variables.put(variable, "kph");
        testEncodePayload(variables, ids, expectedZeroByte);
    }
    
    @Test
    public void testEncodePayload_RadarGunUnits_NonKPHValue() throws Exception {
        int[] ids = { CompactConfiguration.RadarGunUnits.getID() };
        String variable = CompactConfiguration.RadarGunUnits.getVariable();
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.clear();
        variables.put(variable, "");
        testEncodePayload(variables, ids, expected);
        
        variables.clear();
        variables.put(variable, "MPH");
        testEncodePayload(variables, ids, expected);
        
        // This put replaces MPH under the same key without a clear. mph is not registered, so the
        // catch-all 0 is still expected.
        variables.put(variable, "mph");
        testEncodePayload(variables, ids, expected);
        
        variables.clear();
        variables.put(variable, "ABC");
        testEncodePayload(variables, ids, expected);
        
        variables.clear();
        variables.put(variable, "INVALID-VALUE");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceControl_OnIs1() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceControl.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceControl.getVariable();
        String value = "on";
        // The expected array is the byte 1 that the static block registers for on.
        byte[] expected = { 1 };
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "on");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceControl_OffIs2() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceControl.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceControl.getVariable();
        String value = "off";
        // Here the expected array is built by passing the byte 2, which the static block registers
        // for off, to ByteUtil.getBytes.
        byte[] expected = ByteUtil.getBytes((byte)2);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "off");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceControl_NotOnAndNotOffIs0() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceControl.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceControl.getVariable();
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        // Fifty random strings stand for unregistered values. Each one that is neither on nor off
        // must encode as 0.
        Set<String> values = StringUtil.randomSet(50);
        
        for(String value : values) {
            // The random values are filtered so that "on" and "off", which map to 1 and 2, never
            // appear here.
            if (!value.equals("on") && !value.equals("off")) {
                variables.clear();
                variables.put(variable, value);
                testEncodePayload(variables, ids, expected);
            }
        }
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceStatus_InactiveIs0() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceStatus.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceStatus.getVariable();
        String value = "inactive";
        // Byte 0 is the row registered with null in place of the marker, so this case checks that
        // inactive still maps to it.
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "inactive");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceStatus_ActiveIs1() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceStatus.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceStatus.getVariable();
        String value = "active";
        byte[] expected = { 1 };
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, "active");
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_NTCIPInterfaceStatus_NotActiveAndNotInactiveIs0() throws Exception {
        int[] ids = { CompactConfiguration.NTCIPInterfaceStatus.getID() };
        String variable = CompactConfiguration.NTCIPInterfaceStatus.getVariable();
        byte[] expected = new byte[1];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        Set<String> values = StringUtil.randomSet(50);
        
        for(String value : values) {
            // The filter removes the two registered strings, as in the NTCIPInterfaceControl test,
            // so only unregistered strings remain.
            if (!value.equals("active") && !value.equals("inactive")) {
                variables.clear();
                variables.put(variable, value);
                testEncodePayload(variables, ids, expected);
            }
        }
    }
    /**
     * Covers plain numeric configs. Each random value in the storage class's range, signed or
     * unsigned, must encode to its own bytes unchanged.
     */
    private void testEncodePayload(CompactConfiguration config) throws Exception {
        int[] ids = { config.getID() };
        String variable = config.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // The random set depends on both the storage class and its signedness, so the values stay
        // within what that storage can hold.
        Set<Number> testSet = TestHelper.getRandomNumberTestSet(config.getStorageClass(), config.storageClassIsSigned());
        for (Number value : testSet) {
            variables.clear();
            // NumberUtil.toNumberString is used so the text matches how the encoder parses each
            // storage class.
            variables.put(variable, NumberUtil.toNumberString(value));
            // The expected bytes come from the same Number, so the encoder must write the parsed
            // value unchanged.
            byte[] expected = ByteUtil.getBytes(value);
        
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_Location() throws Exception {
        int[] ids = { CompactConfiguration.Location.getID() };
        String variable = CompactConfiguration.Location.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // The encoder is given the string form of the raw location bytes. The expected bytes come
        // from getLocationBytes, which may differ from the raw bytes.
        Set<Number[]> coordinates = GISUtil.randomCoordinateSet(980);
        for (Number[] coordinate : coordinates) {            
            byte[] expected = GISUtil.getLocationBytes(coordinate);
            
            byte[] rawBytes = GISUtil.getRawLocationBytes(coordinate);
            // toLocationString turns the raw bytes into the text form that is handed to the
            // encoder.
            String value = GISUtil.toLocationString(rawBytes);
            
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_CompassReading() throws Exception {
        int[] ids = { CompactConfiguration.CompassReading.getID() };
        String variable = CompactConfiguration.CompassReading.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();

        // Degrees 1 to 360 are covered. The expected value comes from GISUtil.toDeciDegree.
        for(short degree = 1; degree<= 360; degree++)
        {
            // toDeciDegree gives the short expected on the wire, so each whole degree in the text
            // must encode to its deci-degree short.
            short deciDegree = GISUtil.toDeciDegree(degree);
            byte[] expected = ByteUtil.getBytes(deciDegree);
            // Short.toString produces plain digits such as 90, with no decimal point.
            String value = Short.toString(degree);
            
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_CompassReading_NoHeading() throws Exception{
        int[] ids = { CompactConfiguration.CompassReading.getID() };
        String variable = CompactConfiguration.CompassReading.getVariable();
        // Each value in NO_HEADING_VALUES must encode as the short -1.
        byte[] expected = ByteUtil.getBytes((short) -1);
        HashMap<String, String> variables = new HashMap<String, String>();
        
        for(String value : GISUtil.NO_HEADING_VALUES){
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_CompassReading_InvalidValue() throws Exception{
        int[] ids = { CompactConfiguration.CompassReading.getID() };
        String variable = CompactConfiguration.CompassReading.getVariable();
        // Text that is neither a number nor a no-heading value is expected to encode like no
        // heading, as the short -1.
        String value = "BAD VALUE";
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        byte[] expected = ByteUtil.getBytes((short) -1);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_CurrentPhotoCellLimits() throws Exception {
        int[] ids = { CompactConfiguration.CurrentPhotocellLimits.getID() };
        String variable = CompactConfiguration.CurrentPhotocellLimits.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // Both bounds are shorts, so a pair is four bytes. With steps of 5 there are 851 values
        // from 500 to 4750, which gives 362,526 pairs where the upper limit is at least the lower
        // one.
        short lowerBound = 500;
        short upperBound = 4750;
        
        // Steps of 5 with upper >= lower keep the loop finite. Each pair is written as two shorts,
        // lower first.
        for (short lowerLimit = lowerBound; lowerLimit <= upperBound; lowerLimit += 5) {
            for (short upperLimit = lowerLimit; upperLimit <= upperBound; upperLimit += 5) {
                byte[] expected = ByteUtil.getBytes(lowerLimit, upperLimit);
                // The text puts a space, a hyphen and a space between the limits, as in 500 - 505.
                // The invalid-value test below shows that other shapes are not read as limits.
                String value = String.format("%d - %d", lowerLimit, upperLimit);
                
                variables.clear();
                variables.put(variable, value);
                testEncodePayload(variables, ids, expected);
            }
        }
    }
    
    @Test
    public void testEncodePayload_CurrentPhotoCellLimits_InvalidValue() throws Exception {
        int[] ids = { CompactConfiguration.CurrentPhotocellLimits.getID() };
        String variable = CompactConfiguration.CurrentPhotocellLimits.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // The five strings are an empty string, a word, a pair with the wrong separator, a single
        // negative number and two words, and none of them has the limits pattern.
        String[] values = { "", "N/A", "1234_5678", "-12345678", "BAD VALUE" };
        // Each malformed limits string encodes as two zero shorts, not as an exception.
        byte[] expected = ByteUtil.getBytes((short)0,(short)0);
        
        for (String value : values) {
            variables.clear();
            variables.put(variable, value);    
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_PowerSource_acLine() throws Exception {
        int[] ids = { CompactConfiguration.PowerSource.getID() };
        String variable = CompactConfiguration.PowerSource.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // The end bound is exclusive, so V_MAX itself is not checked here.
        for (byte voltage = VoltageUtil.V_MIN; voltage < VoltageUtil.V_MAX; voltage++) {
            // The expected byte is the voltage itself, so the text from getPowerSourceString must
            // encode back to that same byte.
            byte[] expected = new byte[] { voltage };
            String value = VoltageUtil.getPowerSourceString(voltage);
            
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    @Test
    public void testEncodePayload_PowerSource_acLine_OverVoltage() throws Exception {
        int[] ids = { CompactConfiguration.PowerSource.getID() };
        String variable = CompactConfiguration.PowerSource.getVariable();
        // Any voltage too large for the range above, here 1234, must encode to the single byte
        // 0xFD.
        byte[] expected = new byte[] { (byte)0xFD };
        // This string is built with the acLine (%dV) pattern, while the in-range strings above
        // come from getPowerSourceString.
        String value = String.format("acLine (%dV)", 1234);
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_PowerSource_InvalidValue() throws Exception {
        int[] ids = { CompactConfiguration.PowerSource.getID() };
        String variable = CompactConfiguration.PowerSource.getVariable();
        // An unrecognised power source still writes its byte, as 0.
        byte[] expected = new byte[] { 0 };
        String value = "BAD VALUE";
        
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put(variable, value);
        testEncodePayload(variables, ids, expected);
    }
    
    @Test
    public void testEncodePayload_SolarNetID() throws Exception {
        int[] ids = { CompactConfiguration.SolarNetUnitID.getID() };
        String variable = CompactConfiguration.SolarNetUnitID.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();      
        
        // 128 random IDs are tried, and each is made of three distinct bytes.
        for (int i = 0; i < 128; i++) {
            //Create the SolarNet id bytes
            Set<Number> bytes = NumberUtil.randomSet(3, Byte.class, false);
            
            // A Set drops repeated random bytes, so more are drawn until there are three distinct
            // ones.
            while (bytes.size() != 3) {
                int remaining = 3 - bytes.size();
                bytes.addAll(NumberUtil.randomSet(remaining, Byte.class, false));
            }
            
            Byte[] solarnetBytes = new Byte[bytes.size()];
            solarnetBytes = bytes.toArray(solarnetBytes);
            byte[] sb = ByteUtil.toPrimitive(solarnetBytes);
            
            //Create the test value and expected bytes.
            String value = SolarNetIDUtil.formatSolarNetID(StringUtil.bytesToHex(sb));
            // The expected bytes come from SolarNetIDUtil parsing the formatted text, not from sb,
            // so the encoder is checked against that parser.
            byte[] expected = SolarNetIDUtil.getBytes(value);
            
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, expected);
        }
    }
    
    /**
     * Every encode case goes through here. It records the keys for coverage, resets the streams,
     * and stores the value and bytes on the config only when the assert passes.
     */
    private void testEncodePayload(HashMap<String, String> variables, int[] ids, byte[] expected) throws Exception {
        setUp();
        // Keys are recorded before encoding, so a case that throws, like the number-format cases,
        // still counts as encode coverage.
        ENCODING_TESTED_VARIABLES.addAll(variables.keySet());
        
        try {
            // The expected arrays in every caller hold only config bytes, so encodePayload must
            // write no type, count or ID bytes ahead of them.
            InfoCompactConfigurationPacket.encodePayload(variables, ids, output);
            byte[] actual = outputReader.toByteArray();
        
            assertArrayEquals(expected, actual);
            // The stored pair is what the z_ tests later read back. The last successful case for
            // each config wins.
            copyTestValuesToConfig(variables, expected);
        } finally {
            // The finally block closes the streams even when the assert fails, and the next case
            // starts again from setUp with a new buffer.
            tearDown();
        }
    }
    
    /**
     * Each key is looked up as a variable name, and keys that match no config are skipped. Every
     * key receives the same bytes, which matches the encoded output only when the map holds one
     * variable, as in each encode case.
     */
    private void copyTestValuesToConfig(HashMap<String, String> variables, byte[] bytes) {
        for (String variable : variables.keySet()) {
            CompactConfiguration config = CompactConfiguration.get(variable);
            
            if (config != null) {
                config.setTestValue(variables.get(variable));
                config.setTestBytes(bytes);
            }
        }
    }
    
    @Test
    public void testDecodePayload_ByteConfigID_ExpectedValues() throws Exception {
        List<CompactConfiguration> configurations = CompactConfiguration.getForStorageClass(Byte.class);
        HashMap<String, String> expected = new HashMap<String, String>();
        
        for (CompactConfiguration config : configurations) {
            // Temperature is skipped here because it has its own offset-aware decode test.
            if (config.equals(CompactConfiguration.Temperature)) {
                continue;
            }
            
            // Byte configs with a table are decoded byte by byte. Those without a table use the
            // numeric round trip instead.
            if (config.hasExpectedValue()) {
                int[] ids = { config.getID() };
                String variable = config.getVariable();
                // These Byte positions are unboxed into byte, so they must be non-null whenever
                // hasExpectedValue is true, or this line throws NullPointerException.
                byte startingByte = config.getExpectedValuesStartingPos();
                byte endingByte = config.getExpectedValuesEndingPos();
                
                // The loop runs in signed byte order from startingByte to endingByte. Every string
                // registered for a byte must be the decoded result for that byte.
                for (byte b = startingByte; b <= endingByte; b++) {
                    // Each payload is one byte, decoded once for each real string registered for
                    // it. For RadarGunIsConfigurable, byte 0 is decoded against NO and not against
                    // the marker.
                    byte[] payload = { b };
                    String[] expectedValues = config.getExpectedValues(b);
                    
                    for (String value : expectedValues) {
                        // The catch-all entry stands for any unlisted string, not a decoded result.
                        if (value == CompactConfiguration.CATCH_ALL_VALUE) {
                            continue;
                        }
                        expected.clear();
                        expected.put(variable, value);
                        
                        testDecodePayload(ids, payload, expected);
                    }
                }
            } else {
                testDecodePayload(config);
            }
        }
    }
    
    @Test
    public void testDecodePayload_BatteryVoltage() throws Exception {
        int[] ids = { CompactConfiguration.BatteryVoltage.getID() };
        String variable = CompactConfiguration.BatteryVoltage.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        // The loop uses the same drifted 0.01 steps as the encode test. Here the centivolts are
        // the payload and the formatted volts are the expected text.
        for (double voltage = 0; voltage <= 245.00; voltage += 0.01) {
            short centivolts = VoltageUtil.toCentiVolts(voltage);
            byte[] payload = ByteUtil.getBytes(centivolts);
            // VOLTAGE_FORMAT gives the exact text that the decoder must produce for these volts.
            double expectedVolts = VoltageUtil.toVolts(centivolts);
            
            expected.clear();
            expected.put(variable, VoltageUtil.VOLTAGE_FORMAT.format(expectedVolts));
        
            testDecodePayload(ids, payload, expected);
        }
    }

    
        
    @Test
    public void testDecodePayload_BatteryVoltage_InvalidInput() throws Exception {
        int[] ids = { CompactConfiguration.BatteryVoltage.getID() };
        // The payload is built from a two-character string. The expected text is derived from the
        // same short through VoltageUtil, not written as a literal.
        byte[] payload = ByteUtil.getBytes("\u00ff\u00fa");
        // toShort reads the two-byte payload back, so the expected text is whatever that short
        // converts to.
        short payloadShortValue = ByteUtil.toShort(payload);
        double expectedValue = VoltageUtil.toVolts(payloadShortValue); 
        
        HashMap <String, String> expected = new HashMap<String, String>();
        expected.put(CompactConfiguration.BatteryVoltage.getVariable(), VoltageUtil.VOLTAGE_FORMAT.format(expectedValue));
        
        // The printout shows the payload, its short and the volts in the test log.
        System.out.printf("Payload: %s\tShort: %d\t Double: %f\n", StringUtil.bytesToHex(payload), payloadShortValue, expectedValue);
        
        testDecodePayload(ids, payload, expected);
    }
    
    @Test
    public void testDecodePayload_RawPhotocellReading() throws Exception {
        testDecodePayload(CompactConfiguration.RawPhotocellReading);
    }
    
    @Test
    public void testDecodePayload_Uptime() throws Exception {
        int[] ids = { CompactConfiguration.Uptime.getID() };
        String variable = CompactConfiguration.Uptime.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        for (int i = 0; i < 365; i++) {
            // The upper bound 315360000 is passed to getRandomValue. The expected text comes from
            // TimeUtil.toTimeString.
            Number uptime = NumberUtil.getRandomValue(Integer.class, 0, 315360000);
            // toTimeString supplies the exact text that the decoder must produce for this count.
            String value = TimeUtil.toTimeString(uptime.intValue());
            
            expected.clear();
            expected.put(variable, value);
            // The payload is the count as an int, which is the same width as in the Uptime encode
            // cases.
            byte[] payload = ByteUtil.getBytes(uptime);
            
            testDecodePayload(ids, payload, expected);
        }
    }
    
    @Test
    public void testDecodePayload_CurrentRuntime() throws Exception {
        testDecodePayload(CompactConfiguration.CurrentRuntime);
    }
    
    @Test
    public void testDecodePayload_LifetimeRuntime() throws Exception {
        testDecodePayload(CompactConfiguration.LifetimeRuntime);
    }
    
    @Test
    public void testDecodePayload_ProjectedRuntime() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        for (int i = 0; i < 365; i++) {
            Number runtime = NumberUtil.getRandomValue(Integer.class, 0, TimeUtil.MAX_MINUTES);
            // The payload is the raw runtime. The decoded text must equal the minutes that
            // TimeUtil derives from it.
            Integer projectedRuntime = TimeUtil.getMinutesFromProjectedRuntime(runtime.intValue());
            
            String value = projectedRuntime.toString();            
            expected.clear();
            expected.put(variable, value);
            
            byte[] payload = ByteUtil.getBytes(runtime);
            testDecodePayload(ids, payload, expected);
        }
    }
    
    @Test
    public void testDecodePayload_ProjectedRuntime_Infinity() throws Exception {
        int[] ids = { CompactConfiguration.ProjectedRuntime.getID() };
        String variable = CompactConfiguration.ProjectedRuntime.getVariable();
        
        HashMap <String, String> expected = new HashMap<String, String>();
        expected.put(variable, "\u221E");
        
        // This is the value that the encode side writes for the infinity sign, so this test checks
        // the reverse mapping.
        byte[] payload = ByteUtil.getBytes(Integer.MAX_VALUE);
        testDecodePayload(ids, payload, expected);
    }
    
    @Test
    public void testDecodePayload_Temperature() throws Exception {
        int[] ids = { CompactConfiguration.Temperature.getID() };
        String variable = CompactConfiguration.Temperature.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        for (double temp = -87; temp <= 134.0; temp += 0.1) {
            // Passing through toByte and then toTemperature snaps each input to a value one byte
            // can hold, so many nearby inputs share one expected string.
            byte tempByte = TemperatureUtil.toByte(temp);
            // intValue truncates toward zero, so a byte temperature of -3.7 is expected as "-3"
            // and 3.7 as "3".
            Double fixedTemp = TemperatureUtil.toTemperature(tempByte);
            expected.clear();
            // The decoded temperature is expected as a whole number, the int part of the byte's
            // temperature.
            expected.put(variable, Integer.toString(fixedTemp.intValue()));
            
            byte[] payload = { tempByte };
            testDecodePayload(ids, payload, expected);
        }
    }
    
    @Test
    public void testDecodePayload_ModuleRowCount() throws Exception {
        testDecodePayload(CompactConfiguration.ModuleRowCount);
    }
    
    @Test
    public void testDecodePayload_ModulesPerRow() throws Exception {
        testDecodePayload(CompactConfiguration.ModulesPerRow);
    }
    
    @Test
    public void testDecodePayload_Location() throws Exception {
        int[] ids = { CompactConfiguration.Location.getID() };
        String variable = CompactConfiguration.Location.getVariable();
        // This test calls decodePayload directly, so coverage must be recorded by hand here.
        DECODING_TESTED_VARIABLES.add(ids[0]);
        
        Set<Number[]> testSet = GISUtil.randomCoordinateSet(980);
        for (Number[] coordinates: testSet) {
            // The expected fields come from turning the raw bytes into text and parsing that text,
            // so both sides go through the same text round trip.
            byte[] payload = GISUtil.getRawLocationBytes(coordinates);

            String location = GISUtil.toLocationString(payload);
            Number[] expected = GISUtil.fromLocationString(location);

            HashMap<String, String> results = InfoCompactConfigurationPacket.decodePayload(
                                                            ids,
                                                            payload,
                                                            new HashMap<String, String>());

            // The decoded string is parsed the same way, so the asserts compare fields, not text.
            Number[] actual = GISUtil.fromLocationString(results.get(variable));
            
            // Latitude and longitude use TestHelper.assertEquals, while uncertainty and lock
            // quality use JUnit's exact assertEquals.
            TestHelper.assertEquals(GISUtil.getLatitude(expected), GISUtil.getLatitude(actual));
            TestHelper.assertEquals(GISUtil.getLongitude(expected), GISUtil.getLongitude(actual));
            
            assertEquals(GISUtil.getUncertainty(expected), GISUtil.getUncertainty(actual));
            // The timestamp may differ by up to 10 after the string round trip. The other location
            // fields must match exactly or within TestHelper's tolerance.
            TestHelper.assertWithinThreshold(GISUtil.getTimestamp(expected), GISUtil.getTimestamp(actual), 10L);
            assertEquals(GISUtil.getLockQuality(expected), GISUtil.getLockQuality(actual));
        }
    }
    
    @Test
    public void testDecodePayload_CompassReading() throws Exception {
        int[] ids = { CompactConfiguration.CompassReading.getID() };
        String variable = CompactConfiguration.CompassReading.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();        
        
        for(short degree = 1; degree <= 360; degree++) {
            // The payload is the deci-degree short and the decoded text must be the whole degree
            // again, so these 360 cases check the inverse of the encode test.
            short deciDegree = GISUtil.toDeciDegree(degree);
            String value = Short.toString(degree);
            
            expected.clear();
            expected.put(variable, value);
            
            byte[] payload = ByteUtil.getBytes(deciDegree);
            testDecodePayload(ids, payload, expected);
        }
    }
    
    @Test
    public void testDecodePayload_CompassReading_NoHeading() throws Exception {
        int[] ids = { CompactConfiguration.CompassReading.getID() };
        String variable = CompactConfiguration.CompassReading.getVariable();
        byte[] payload = ByteUtil.getBytes((short) -1);

        // This test calls decodePayload directly with a new map and no streams. Decode coverage
        // for CompassReading is recorded by testDecodePayload_CompassReading.
        HashMap<String, String> results = InfoCompactConfigurationPacket.decodePayload(
                ids,
                payload,
                new HashMap<String, String>());

        String actual = results.get(variable);
        // The no-heading value -1 decodes back to "No Heading".
        assertTrue(actual.equals("No Heading"));
    }
    
    @Test
    public void testDecodePayload_CurrentPhotoCellLimits() throws Exception {
        int[] ids = { CompactConfiguration.CurrentPhotocellLimits.getID() };
        String variable = CompactConfiguration.CurrentPhotocellLimits.getVariable();
        
        HashMap<String, String> expected = new HashMap<String, String>();
        
        short lowerBound = 500;
        short upperBound = 4750;
        
        // These are the same 362,526 pairs as in the encode test, now with the two shorts as
        // payload and the formatted pair as the expected text.
        for (short lowerLimit = lowerBound; lowerLimit <= upperBound; lowerLimit += 5) {
            for (short upperLimit = lowerLimit; upperLimit <= upperBound; upperLimit += 5) {
                String value = String.format("%d - %d", lowerLimit, upperLimit);
                expected.clear();
                expected.put(variable, value);
                
                byte[] payload = ByteUtil.getBytes(lowerLimit, upperLimit);
                testDecodePayload(ids, payload, expected);
            }
        }
    }
    
    @Test
    public void testDecodePayload_LibrarianRevision() throws Exception {
        testDecodePayload(CompactConfiguration.LibrarianRevision);
    }

    @Test
    public void testDecodePayload_SolarNetUnitID() throws Exception {
        int[] ids = { CompactConfiguration.SolarNetUnitID.getID() };
        String variable = CompactConfiguration.SolarNetUnitID.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        // The IDs are built as in the encode test, but the parsed bytes are now the payload and
        // the formatted text is what decoding must return.
        for (int i = 0; i < 128; i++) {
            //Create the SolarNet id bytes
            Set<Number> bytes = NumberUtil.randomSet(3, Byte.class, false);
            
            while (bytes.size() != 3) {
                int remaining = 3 - bytes.size();
                bytes.addAll(NumberUtil.randomSet(remaining, Byte.class, false));
            }
            
            Byte[] solarnetBytes = new Byte[bytes.size()];
            solarnetBytes = bytes.toArray(solarnetBytes);
            byte[] sb = ByteUtil.toPrimitive(solarnetBytes);
            
            //Create the test value and expected bytes.
            String value = SolarNetIDUtil.formatSolarNetID(StringUtil.bytesToHex(sb));
            byte[] payload = SolarNetIDUtil.getBytes(value);
            
            expected.clear();
            expected.put(variable, value);
            
            testDecodePayload(ids, payload, expected);
        }
    }

    /**
     * This is the decode side of the numeric round trip. The payload is the value's bytes, and the
     * expected text is the value as a number string.
     */
    private void testDecodePayload(CompactConfiguration config) throws Exception {
        int[] ids = { config.getID() };
        String variable = config.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        // This uses the same kind of random set as the encode helper, so the two helpers check one
        // mapping in both directions.
        Set<Number> testSet = TestHelper.getRandomNumberTestSet(config.getStorageClass(), config.storageClassIsSigned());
        for (Number value : testSet)  {
            expected.clear();
            expected.put(variable, NumberUtil.toNumberString(value));
            byte[] payload = ByteUtil.getBytes(value);

            testDecodePayload(ids, payload, expected);
        }
    }
    
    private void testDecodePayload(int[] ids, byte[] payload, HashMap<String, String> expected) throws Exception {
        setUp();
        
        // Sorts the caller's ids array in place, so callers must not rely on its order afterwards.
        Arrays.sort(ids);
        for (int id : ids) {
            // IDs are recorded before decoding, so a case that throws still counts as decode
            // coverage.
            DECODING_TESTED_VARIABLES.add(id);
        }
        
        try {
            // Each call gets its own new map, so no entry from an earlier case is carried into
            // this one through the argument.
            HashMap<String, String> actual = InfoCompactConfigurationPacket.decodePayload(ids, payload, new HashMap<String, String>());
        
            Set<String> expectedVariables = expected.keySet();
            Set<String> consumedVariables = new HashSet<String>();
            
            // Only the expected keys are checked. Extra entries in the decoded map do not fail the
            // test.
            for (String variable : expectedVariables) {
                assertEquals(expected.get(variable), actual.get(variable));
                consumedVariables.add(variable);
            }
            
            assertEquals(expectedVariables.size(), consumedVariables.size());
        } finally {
            tearDown();
        }
    }
    
    @Test
    public void testCalculateIDsHashMap() throws Exception {
        // These are fifteen IDs: 0 through 7, 10, 14, 15 and 17 through 20.
        int[] expected = COMPACT_CONFIG_ID_253;
        
        HashMap<String, String> variables = new HashMap<String, String>();
        
        for (int id : expected) {
            // Only the keys matter here. calculateIDs must return the IDs in ascending order
            // whatever the map order is.
            variables.put(CompactConfiguration.get(id).getVariable(), "");
        }
        
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateIDsHashMap_UnexpectedVariables() throws Exception {
        int[] expected = new int[0];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        
        for (int i = 0; i < 5; i++) {
            // Names such as Variable0 match no config, so calculateIDs must drop all of them and
            // return an empty array, not null.
            variables.put("Variable" + i, "");
        }
        
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateIDsHashMap_NullInput() throws Exception {
        int[] expected = new int[0];
        // A null map yields an empty array, not an exception.
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(null);
        
        assertArrayEquals(expected, actual);
    }

    @Test
    public void testCalculateIDsHashMap_EmptyInput() throws Exception {
        int[] expected = new int[0];
        
        HashMap<String, String> variables = new HashMap<String, String>();
        // An empty map must give an empty array, the same result as a null map.
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables);
        
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateIDsStringArrayInfoProtocol_InfoProtocolVer14() throws Exception {
        int[] expected = COMPACT_CONFIG_ID_253;
        
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(14);
        
        // The three extra slots hold variables that version 14 must drop from the result.
        String[] variables = new String[expected.length + 3];
        int index = 0;
        
        for (int id : expected) {
            variables[index++] = CompactConfiguration.get(id).getVariable();
        }
        
        variables[index++] = CompactConfiguration.LibrarianRevision.getVariable();
        variables[index++] = CompactConfiguration.SolarNetUnitID.getVariable();
        variables[index++] = CompactConfiguration.MB_TYPE.getVariable();
        
        // The three extra names come last in the array. The result must still equal the 15 IDs of
        // group 253 alone, in order.
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables, protocol);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateIDsStringArrayInfoProtocol_InfoProtocolVer15() throws Exception {
        // At version 15 the IDs 21, 22 and 23 are accepted as well, appended after the 253 group.
        int[] expected = ArrayUtil.append(COMPACT_CONFIG_ID_253, 21, 22, 23);
        
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(15);
        
        // There are eighteen names: the 15 of group 253 plus those for IDs 21, 22 and 23.
        String[] variables = new String[expected.length];
        int index = 0;
        
        for (int id : expected) {
            variables[index++] = CompactConfiguration.get(id).getVariable();
        }
        
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables, protocol);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateIDsStringArrayInfoProtocol_UnexpectedVariables() throws Exception {
        int[] expected = new int[0];
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(15);
        
        // Five unknown names at version 15 give an empty array, so a supported version does not
        // let unknown names through.
        String[] variables = new String[5];
 
        for (int i = 0; i < 5; i++) {
            variables[i] = "Variable" + i;
        }
        
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables, protocol);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void testCalculateIDsStringArrayInfoProtocol_EmptyInput() throws Exception {
        int[] expected = new int[0];
        
        MockInfoProtocol protocol = new MockInfoProtocol(new Object());
        protocol.setProtocolVersion(15);
        
        // An empty name array must give an empty ID array.
        String[] variables =  new String[0];
        
        int[] actual = InfoCompactConfigurationPacket.calculateIDs(variables, protocol);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testCalculateLengthIntArray() throws Exception {
        int expected = 0;
        int pos = 0;
        
        // The ids array has one slot per constant and is filled in declaration order, so each ID
        // is counted once.
        int[] ids = new int[CompactConfiguration.values().length];
        
        for (CompactConfiguration config : CompactConfiguration.values()) {
            // The total length is the sum of every config's byte count, with each ID counted once.
            expected += config.getByteCount();
            ids[pos++] = config.getID();
        }
        
        int actual = InfoCompactConfigurationPacket.calculateLength(ids);
        assertEquals(expected, actual);
    }
    
    @Test
    public void testCalculateLengthHashMap() {
        HashMap<String, String> variables = new HashMap<String, String>();
        int expected = 0;
        
        for (CompactConfiguration config : CompactConfiguration.values()) {
            // Every value is an empty string, so the length can depend only on which variables are
            // present, not on their text.
            variables.put(config.getVariable(), "");
            expected += config.getByteCount();
        }
        
        int actual = InfoCompactConfigurationPacket.calculateLength(variables);
        assertEquals(expected, actual);
    }
    
    @Test
    public void testGetPacketType() throws Exception {
        assertEquals(0x20, InfoCompactConfigurationPacket.getPacketType());
    }

    @Test
    public void testGetConfigKeys() throws Exception {
        String[] expected = new String[CompactConfiguration.values().length];
        int[] ids = new int[CompactConfiguration.values().length];
        int index = 0;
        
        for (CompactConfiguration config : CompactConfiguration.values()) {
            // IDs and names share an index, so getConfigKeys must return the names in the order of
            // the IDs it is given.
            ids[index] = config.getID();
            expected[index] = config.getVariable();
            index++;
        }
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_EmptyInput() throws Exception {
        int[] ids = new int[0];
        String[] expected = new String[0];
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);

        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_InvalidID() throws Exception {
        // An unknown ID yields an empty result, not a null entry.
        int[] ids = {999};
        String[] expected = new String[0];
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_253() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_253.length];
        // The single group ID 253 must expand to exactly the names of COMPACT_CONFIG_ID_253, in
        // that array's order.
        int[] ids = {253};
        
        for (int i = 0; i < COMPACT_CONFIG_ID_253.length; i++) {
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_253[i]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void testGetConfigKeys_253WithSolarNetUnitID() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_253.length + 1];
        // Group IDs expand in place: keys follow the order of the ids array, so 253 before
        // SolarNetUnitID puts that key last.
        int[] ids = {253, CompactConfiguration.SolarNetUnitID.getID()};
        
        for (int i = 0; i < COMPACT_CONFIG_ID_253.length; i++) {
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_253[i]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        expected[expected.length - 1] = CompactConfiguration.SolarNetUnitID.getVariable();
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_SolarNetUnitIDWith253() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_253.length + 1];
        // With SolarNetUnitID listed first, its key comes before the expanded group.
        int[] ids = {CompactConfiguration.SolarNetUnitID.getID(), 253};
        
        expected[0] = CompactConfiguration.SolarNetUnitID.getVariable();
        
        for (int i = 1; i < expected.length; i++) {
            // The offset i-1 shifts the group's names one place to the right and leaves slot 0 for
            // SolarNetUnitID.
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_253[i-1]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_254() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_254.length];
        // Group 254 must expand to all 21 names for IDs 0 to 20.
        int[] ids = {254};
        
        for (int i = 0; i < COMPACT_CONFIG_ID_254.length; i++) {
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_254[i]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_254WithSolarNetUnitID() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_254.length + 1];
        int[] ids = {254, CompactConfiguration.SolarNetUnitID.getID()};
        
        // The loop stops one slot short of the end and leaves the last slot for SolarNetUnitID,
        // which follows the group in ids.
        for (int i = 0; i < expected.length - 1; i++) {
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_254[i]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        expected[expected.length - 1] = CompactConfiguration.SolarNetUnitID.getVariable();
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testGetConfigKeys_SolarNetUnitIDWith254() throws Exception {
        String[] expected = new String[COMPACT_CONFIG_ID_254.length + 1];
        int[] ids = {CompactConfiguration.SolarNetUnitID.getID(), 254};
        
        expected[0] = CompactConfiguration.SolarNetUnitID.getVariable();
        
        for (int i = 1; i < expected.length; i++) {
            CompactConfiguration configuration = CompactConfiguration.get(COMPACT_CONFIG_ID_254[i-1]);
            
            if (configuration != null) {
                expected[i] = configuration.getVariable();
            }
        }
        
        String[] actual = InfoCompactConfigurationPacket.getConfigKeys(ids);
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void testEncodePayload_MB_TYPE() throws Exception {
        int[] ids = {CompactConfiguration.MB_TYPE.getID()};
        String variable = CompactConfiguration.MB_TYPE.getVariable();
        HashMap<String, String> variables = new HashMap<String, String>();
        
        // Bytes 0 to 5 round-trip through MessageBoardTypes.decodeType. "none" is checked
        // separately as byte 15.
        for(byte b = 0; b <= 5; b++) {
            // decodeType turns each byte into a board-type name, and the encoder must map that
            // name back to the same byte. The test relies on the two agreeing, whatever the names
            // are.
            String value = MessageBoardTypes.decodeType(b);
             
            variables.clear();
            variables.put(variable, value);
            testEncodePayload(variables, ids, new byte[]{b});
        }
        
        variables.clear();
        variables.put(variable, "none");
        testEncodePayload(variables, ids, new byte[] {15});
    }
    
    @Test
    public void testDecodePayload_MB_TYPE() throws Exception {
        int[] ids = { CompactConfiguration.MB_TYPE.getID() };
        String variable = CompactConfiguration.MB_TYPE.getVariable();
        HashMap<String, String> expected = new HashMap<String, String>();
        
        for(byte b = 0; b <= 5; b++) {
            // The same names from decodeType are now the expected decode results, which closes the
            // round trip for bytes 0 to 5.
            String value = MessageBoardTypes.decodeType(b);
            expected.clear();
            expected.put(variable, value);
        
            testDecodePayload(ids, new byte[] {b}, expected);
        }
        
        expected.clear();
        expected.put(variable, "none");
        // Byte 15 is checked on its own, because the loop above stops at 5 and bytes 6 to 14 are
        // not tested here.
        testDecodePayload(ids, new byte[] {15}, expected);
    }
    
    @Test
    public void z_testWrite() throws Exception {
        //Lets make sure the current config has the expected values set.
        HashMap<String, String> variables = new HashMap<String, String>(); 
        
        for (CompactConfiguration config : CompactConfiguration.values()) {
            // Configs whose stored test value is still empty are left out. This relies on the
            // encode tests having run earlier in name order.
            if (!config.getTestValue().equals("")) {
                variables.put(config.getVariable(), config.getTestValue());
            }
        }
        
        List<Byte> expectedBytes = new ArrayList<Byte>();
        expectedBytes.add(NumberUtil.castToByte(INFO_COMPACT_CONFIG_PACKET_TYPE));
        // The second byte is the count of variables, cast to a byte.
        expectedBytes.add(NumberUtil.castToByte(variables.size()));
        
        // The packet lists all IDs first, then each config's bytes in that same ID order.
        int[] ids = InfoCompactConfigurationPacket.calculateIDs(variables);
        
        // With two stored variables whose IDs are 0 and 3, for example, the expected array is 32,
        // 2, 0, 3, then the bytes of ID 0, then the bytes of ID 3.
        for (int id : ids) {
            expectedBytes.add(NumberUtil.castToByte(id));
        }
        
        for (int id : ids) {
            CompactConfiguration config = CompactConfiguration.get(id);
            
            if (config != null) {
                // The stored test bytes stand in for re-encoding, so every config included above
                // must have had a passing encode case.
                for (byte b: config.getTestBytes()) {
                    expectedBytes.add(b);
                }
            }
        }
        
        //Convert the bytes
        Byte[] objByteArr = new Byte[expectedBytes.size()];
        objByteArr = expectedBytes.toArray(objByteArr);
        // ByteUtil.toPrimitive turns the boxed list into the byte[] that assertArrayEquals
        // compares.
        byte[] expected = ByteUtil.toPrimitive(objByteArr);
        
        // The packet is built from the same map as the expected bytes, so its count byte must
        // equal variables.size().
        InfoCompactConfigurationPacket packet = new InfoCompactConfigurationPacket(variables);
        // Version 14 is used. The expected bytes assume that every stored variable is written at
        // that version.
        packet.write(output, 14);
        byte[] actual = outputReader.toByteArray();
        
        assertArrayEquals(expected, actual);
    }
    
    @Test
    public void z_testWritePacket() throws Exception {
        //Lets make sure the current config has the expected values set.
        HashMap<String, String> variables = new HashMap<String, String>(); 
        
        for (CompactConfiguration config : CompactConfiguration.values()) {
            // This uses the same selection as z_testWrite: only configs with a stored test value
            // take part.
            if (!config.getTestValue().equals("")) {
                variables.put(config.getVariable(), config.getTestValue());
            }
        }
        
        List<Byte> expectedBytes = new ArrayList<Byte>();
        expectedBytes.add(NumberUtil.castToByte(INFO_COMPACT_CONFIG_PACKET_TYPE));
        expectedBytes.add(NumberUtil.castToByte(variables.size()));
        
        int[] ids = InfoCompactConfigurationPacket.calculateIDs(variables);
        
        for (int id : ids) {
            expectedBytes.add(NumberUtil.castToByte(id));
        }
        
        for (int id : ids) {
            CompactConfiguration config = CompactConfiguration.get(id);
            
            if (config != null) {
                for (byte b: config.getTestBytes()) {
                    expectedBytes.add(b);
                }
            }
        }
        
        //Convert the bytes
        Byte[] objByteArr = new Byte[expectedBytes.size()];
        objByteArr = expectedBytes.toArray(objByteArr);
        byte[] expected = ByteUtil.toPrimitive(objByteArr);
        
        // Same layout as z_testWrite, but through the static writePacket.
        InfoCompactConfigurationPacket.writePacket(output, 14, variables);
        byte[] actual = outputReader.toByteArray();
        
        assertArrayEquals(expected, actual);
    }
}
