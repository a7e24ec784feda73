package com.seltanex.net;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class NtcipCommunicator extends MessageBoardCommunicator
{

    NtcipObjectDefinitions ntcipObjs;
    protected NtcipQuirks quirks = new NtcipQuirks();
    
    NtcipBoardDefaultInfo defaultInfo;

    static ArrayList<String> oidsToTemp = new ArrayList<String>();

    static
    {
        // Each prefix ends in a dot, so a table index can be appended directly to it.
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.2.1.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.4.1.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.3.2.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.8.2.");
    }

    
    
    /**
     * The reads below check this before they use defaultInfo. Until it completes they return empty
     * results or null instead of touching defaultInfo.
     */
    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();

    
    public static class MsgInfoPackage
    {
        public int msgMemType;
        public int msgNum;
        public String msgMultiString;
        public String msgOwner;
        public int msgCrc;
        public int msgBeacon;
        public int msgPixelSvc;
        public int msgRunTimePrio;
        public int msgStatus;

        public MsgInfoPackage(int msgMemType, int msgNum, String msgMultiString, String msgOwner, int msgCrc, int msgBeacon, int msgPixelSvc, int msgRunTimePrio, int msgStatus)
        {
            this.msgMemType = msgMemType;
            this.msgNum = msgNum;
            this.msgMultiString = msgMultiString;
            this.msgOwner = msgOwner;
            this.msgCrc = msgCrc;
            this.msgBeacon = msgBeacon;
            this.msgPixelSvc = msgPixelSvc;
            this.msgRunTimePrio = msgRunTimePrio;
            this.msgStatus = msgStatus;
        }
        /**
         * Needs at least 9 elements in this fixed order. Numbers are parsed from toString(), so
         * either Integer or numeric String values work. Anything else throws
         * NumberFormatException.
         */
        public MsgInfoPackage(Object[] o)
        {
            msgMemType = Integer.parseInt(o[0].toString());
            msgNum = Integer.parseInt(o[1].toString());
            msgMultiString = o[2].toString();
            msgOwner = o[3].toString();
            msgCrc = Integer.parseInt(o[4].toString());
            msgBeacon = Integer.parseInt(o[5].toString());
            msgPixelSvc = Integer.parseInt(o[6].toString());
            msgRunTimePrio = Integer.parseInt(o[7].toString());
            msgStatus = Integer.parseInt(o[8].toString());
        }
    }

    public class MultiInfoPackage
    {
        public int multiIndex;
        public int codeMulti;
        public String currValueMulti;

        public MultiInfoPackage(int multiIndex, int codeMulti, String currValueMulti)
        {
            this.multiIndex = multiIndex;
            this.codeMulti = codeMulti;
            this.currValueMulti = currValueMulti;
        }

    }

    public class PowerInfoPackage
    {
        int powerIndex;
        String powerDesc;
        String powerManufacStat;
        int powerStat;
        int powerVoltStat;
        int powerStatType;
        String powerStatDesc;

        /**
         * Numeric columns are cast straight to Integer, so the row must carry Integer objects, not
         * strings, or a ClassCastException follows. A status code outside 1 to 5 leaves the
         * description empty.
         */
        public PowerInfoPackage(Object[] powerInfo)
        {
            this.powerIndex = (Integer) powerInfo[0];
            this.powerDesc = powerInfo[1].toString();
            this.powerManufacStat = powerInfo[2].toString();
            this.powerStat = (Integer) powerInfo[3];
            switch (powerStat)
            {
                case 1:
                    powerStatDesc = "not used";
                    break;
                case 2:
                    powerStatDesc = "no error";
                    break;
                case 3:
                    powerStatDesc = "power fail";
                    break;
                case 4:
                    powerStatDesc = "voltage out of spec";
                    break;
                case 5:
                    powerStatDesc = "current out of spec";
                    break;
                default:
                    powerStatDesc = "";
                    break;

            }
            this.powerVoltStat = (Integer) powerInfo[4];
            this.powerStatType = (Integer) powerInfo[5];
        }
    }

    public class CcStatInfoPackage
    {

        int ccIndex;
        String ccDesc;
        String ccManufacStat;
        int ccSysErrStat;
        String ccSysErrStatDesc;
        int ccOnStat;
        int ccTestActiv;
        String ccTestActivAbort;
        int ccDeviceType;

        /**
         * Needs 8 columns, with Integer values at 0, 3, 4, 5 and 7. Unknown error codes give an
         * empty description.
         */
        public CcStatInfoPackage(Object[] ccStatInfo)
        {
            this.ccIndex = (Integer) ccStatInfo[0];
            this.ccDesc = ccStatInfo[1].toString();
            this.ccManufacStat = ccStatInfo[2].toString();
            this.ccSysErrStat = (Integer) ccStatInfo[3];
            switch (ccSysErrStat)
            {
                case 1:
                    ccSysErrStatDesc = "other - not used";
                    break;
                case 2:
                    ccSysErrStatDesc = "no error";
                    break;
                case 3:
                    ccSysErrStatDesc = "fail";
                    break;
                case 4:
                    ccSysErrStatDesc = "not monitored";
                    break;
                default:
                    ccSysErrStatDesc = "";
                    break;

            }
            this.ccOnStat = (Integer) ccStatInfo[4];
            this.ccTestActiv = (Integer) ccStatInfo[5];
            this.ccTestActivAbort = ccStatInfo[6].toString();
            this.ccDeviceType = (Integer) ccStatInfo[7];
        }
    }

    public class PixFailInfoPackage
    {

        public int pixFailDetectType;
        public int pixFailIndex;
        public int pixXLoc;
        public int pixYLoc;
        public int pixFailStat;
        public String pixFailStatDesc;

        /**
         * The status is cut to its low 8 bits. bits[i] holds bit (7 - i), so bits[7] is the least
         * significant bit and bits[2] is bit 5. For example, 0x09 sets bits[7] and bits[4], which
         * appends "Stuck on " and "Mechanical error ".
         */
        public PixFailInfoPackage(Object[] pixFailInfo)
        {
            this.pixFailDetectType = (Integer) pixFailInfo[0];
            this.pixFailIndex = (Integer) pixFailInfo[1];
            this.pixXLoc = (Integer) pixFailInfo[2];
            this.pixYLoc = (Integer) pixFailInfo[3];
            this.pixFailStat = (Integer) pixFailInfo[4];
            StringBuilder pixelFailureDesc = new StringBuilder();
            byte b = (byte) pixFailStat;
            int val;
            int[] bits = new int[8];
            for (int i = 0; i < bits.length; i++)
            {
                val = (b >> (7 - i)) & 1;
                bits[i] = val;
            }

            if (bits[7] == 1)
            {
                pixelFailureDesc.append("Stuck on ");
            }
            if (bits[6] == 1)
            {
                pixelFailureDesc.append("Color error ");
            }
            if (bits[5] == 1)
            {
                pixelFailureDesc.append("Electrical error ");
            }
            if (bits[4] == 1)
            {
                pixelFailureDesc.append("Mechanical error ");
            }
            if (bits[3] == 1)
            {
                pixelFailureDesc.append("Stuck off ");
            }
            if (bits[2] == 1)
            {
                pixelFailureDesc.append("Partial failure ");
            }
            // The stored description is taken from element 5 of the row, not from the text built
            // above.
            this.pixFailStatDesc = pixFailInfo[5].toString();
        }
    }

    public class PixBitmapInfoPackage
    {
        public int[] pixBitmapIndexArray;
        public String[] pixBitmapStatusArray;

        public PixBitmapInfoPackage(int[] pixBitmapIndexArray, String[] pixBitmapStatusArray)
        {
            this.pixBitmapIndexArray = pixBitmapIndexArray;
            this.pixBitmapStatusArray = pixBitmapStatusArray;
        }
    }

    public class LampStatInfoPackage
    {
        public int lampIndex;
        public String lampDesc;
        public String lampManufacStat;
        public int lampStat;
        public String lampStatDesc;
        public int lampPixMapTop;
        public int lampPixMapLeft;
        public int lampPixMapBottom;
        public int lampPixMapRight;

        /**
         * Codes other than 2, 3 and 4 give an empty description, including code 1.
         */
        public LampStatInfoPackage(Object[] lampTableInfo)
        {
            this.lampIndex = (Integer) lampTableInfo[0];
            this.lampDesc = lampTableInfo[1].toString();
            this.lampManufacStat = lampTableInfo[2].toString();
            this.lampStat = (Integer) lampTableInfo[3];
            switch (lampStat)
            {
                case 2:
                    this.lampStatDesc = "no error";
                    break;
                case 3:
                    this.lampStatDesc = "stuck off";
                    break;
                case 4:
                    this.lampStatDesc = "stuck on";
                    break;
                default:
                    this.lampStatDesc = "";
                    break;
            }
            this.lampPixMapTop = (Integer) lampTableInfo[4];
            this.lampPixMapLeft = (Integer) lampTableInfo[5];
            this.lampPixMapBottom = (Integer) lampTableInfo[6];
            this.lampPixMapRight = (Integer) lampTableInfo[7];
        }
    }

    public class DrumStatInfoPackage
    {
        public int drumTableIndex;
        public String drumDesc;
        public String drumManufacStat;
        public int drumStat;
        public String drumStatDesc;

        /**
         * Only the first four columns are read. Codes outside 1 to 6 give an empty description.
         */
        public DrumStatInfoPackage(Object[] drumTableInfo)
        {
            this.drumTableIndex = (Integer) drumTableInfo[0];
            this.drumDesc = drumTableInfo[1].toString();
            this.drumManufacStat = drumTableInfo[2].toString();
            this.drumStat = (Integer) drumTableInfo[3];
            switch (drumStat)
            {
                case 1:
                    this.drumStatDesc = "other";
                    break;
                case 2:
                    this.drumStatDesc = "no error";
                    break;
                case 3:
                    this.drumStatDesc = "interlock error";
                    break;
                case 4:
                    this.drumStatDesc = "stuck error";
                    break;
                case 5:
                    this.drumStatDesc = "position error";
                    break;
                case 6:
                    this.drumStatDesc = "position unknown error";
                    break;
                default:
                    this.drumStatDesc = "";
                    break;
            }
        }
    }

    public class LightStatInfoPackage
    {
        public int lightIndex;
        public String lightDesc;
        public int lightCurrRead;
        public int lightStat;
        public String lightStatDesc;

        public LightStatInfoPackage(Object[] lightStatInfo)
        {
            this.lightIndex = (Integer) lightStatInfo[0];
            this.lightDesc = lightStatInfo[1].toString();
            this.lightCurrRead = (Integer) lightStatInfo[2];
            this.lightStat = (Integer) lightStatInfo[3];
            switch (lightStat)
            {
                case 1:
                    lightStatDesc = "other";
                    break;
                case 2:
                    lightStatDesc = "no error";
                    break;
                case 3:
                    lightStatDesc = "fail";
                    break;
                default:
                    lightStatDesc = "";
                    break;

            }
        }
    }

    public class HumidityStatInfoPackage
    {
        public int humidityIndex;
        public String humidityDesc;
        public int humidityCurrRead;
        public int humidityStat;
        public String humidityStatDesc;

        public HumidityStatInfoPackage(Object[] humidityTableInfo)
        {
            this.humidityIndex = (Integer) humidityTableInfo[0];
            this.humidityDesc = humidityTableInfo[1].toString();
            this.humidityCurrRead = (Integer) humidityTableInfo[2];
            this.humidityStat = (Integer) humidityTableInfo[3];
            switch (humidityStat)
            {
                case 1:
                    humidityStatDesc = "other";
                    break;
                case 2:
                    humidityStatDesc = "no error";
                    break;
                case 3:
                    humidityStatDesc = "fail";
                    break;
                default:
                    humidityStatDesc = "";
                    break;
            }
        }
    }

    public class TemperatureStatInfoPackage
    {
        public int temperatureTableIndex;
        public String temperatureDescription;
        public int temperatureCurrRead;
        public int temperatureHighWarn;
        public int temperatureLowWarn;
        public int temperatureHighCrit;
        public int temperatureLowCrit;
        public int temperatureStatus;
        public String temperatureStatusDesc;

        public TemperatureStatInfoPackage(Object[] temperatureTableInfo)
        {
            this.temperatureTableIndex = (Integer) temperatureTableInfo[0];
            this.temperatureDescription = temperatureTableInfo[1].toString();
            this.temperatureCurrRead = (Integer) temperatureTableInfo[2];
            this.temperatureHighWarn = (Integer) temperatureTableInfo[3];
            this.temperatureLowWarn = (Integer) temperatureTableInfo[4];
            this.temperatureHighCrit = (Integer) temperatureTableInfo[5];
            this.temperatureLowCrit = (Integer) temperatureTableInfo[6];
            this.temperatureStatus = (Integer) temperatureTableInfo[7];
            switch (temperatureStatus)
            {
                case 1:
                    temperatureStatusDesc = "other";
                    break;
                case 2:
                    temperatureStatusDesc = "no error";
                    break;
                case 3:
                    temperatureStatusDesc = "fail";
                    break;
                default:
                    temperatureStatusDesc = "";
                    break;
            }
        }
    }

    public class GraphicsInfoPackage
    {
        public int graphicIndex;
        public int graphicNum;
        public String graphicName;
        public int graphicHeight;
        public int graphicWidth;
        public int graphicType;
        public int graphicId;
        public int graphicTransEnable;
        public String graphicTransColor;
        public int graphicStatus;

        /**
         * Needs 10 entries, with Integer values everywhere except the name at 2 and the colour at
         * 8.
         */
        public GraphicsInfoPackage(ArrayList<Object> graphicTableInfo)
        {
            this.graphicIndex = (Integer) graphicTableInfo.get(0);
            this.graphicNum = (Integer) graphicTableInfo.get(1);
            this.graphicName = graphicTableInfo.get(2).toString();
            this.graphicHeight = (Integer) graphicTableInfo.get(3);
            this.graphicWidth = (Integer) graphicTableInfo.get(4);
            this.graphicType = (Integer) graphicTableInfo.get(5);
            this.graphicId = (Integer) graphicTableInfo.get(6);
            this.graphicTransEnable = (Integer) graphicTableInfo.get(7);
            this.graphicTransColor = graphicTableInfo.get(8).toString();
            this.graphicStatus = (Integer) graphicTableInfo.get(9);

        }
    }

    public class GraphicBitmapInfoPackage
    {
        public int graphicBitmapIndex;
        public int graphicBlockNum;
        public String graphicBlockBitmap;

        public GraphicBitmapInfoPackage(Object[] graphicsBitmapTableInfo)
        {
            this.graphicBitmapIndex = (Integer) graphicsBitmapTableInfo[0];
            this.graphicBlockNum = (Integer) graphicsBitmapTableInfo[1];
            this.graphicBlockBitmap = graphicsBitmapTableInfo[2].toString();
        }
    }

    public class FontIndexAndStatus
    {
        int index;
        int status;

        public FontIndexAndStatus(int index, int status)
        {
            this.index = index;
            this.status = status;
        }
    }

    public class RgbColor
    {
        public int red;
        public int green;
        public int blue;

        public RgbColor(int red1, int green1, int blue1)
        {
            this.red = red1;
            this.green = green1;
            this.blue = blue1;
        }

        /**
         * Expects "RR:GG:BB". It reads the characters at 0-1, 3-4 and 6-7 and skips whatever sits
         * at positions 2 and 5. "FF:80:00" gives 255, 128, 0. A string shorter than 8 characters
         * throws.
         */
        public RgbColor(String colorOctetString)
        {
            String octet1 = colorOctetString.substring(0, 2);
            String octet2 = colorOctetString.substring(3, 5);
            String octet3 = colorOctetString.substring(6, 8);
            this.red = (int) Long.parseLong(octet1, 16);
            this.green = (int) Long.parseLong(octet2, 16);
            this.blue = (int) Long.parseLong(octet3, 16);
        }
    }

    public static class PermMsgInfo
    {
        public int msgIndex;
        public String msgMulti;
        public int msgPrio;

        PermMsgInfo()
        {

        }
        
        PermMsgInfo( int index, String s, int prio )
        {
            msgIndex = index;
            msgMulti = s;
            msgPrio = prio;
        }
        
        @Override
        public String toString()
        {
            return "[" + msgIndex + ", " + msgMulti + ", " + msgPrio + "]";
        }
    }

    /**
     * Returns an empty array, and reports status 0, 4, until the default info has been loaded.
     * Otherwise the array is sized to numPermMsgs. Slots whose text is null or empty stay null, so
     * callers must check each entry.
     */
    public PermMsgInfo[] getPermMsgInfo()
    {

        if (!basicDefInfo.isDone())
        {
            invokeOperationStatus( 0, 4 );
            
            return new PermMsgInfo[0];
        }
        
        PermMsgInfo[] permMsgs = new PermMsgInfo[defaultInfo.numPermMsgs];

        OidObject[] permMsgStringOids = new OidObject[permMsgs.length];
        OidObject[] permMsgRunPrioOids = new OidObject[permMsgs.length];

        for (int i = 0; i < permMsgStringOids.length; i++)
        {
            // Permanent messages are read from memory type 2 with 1-based slot numbers. Column 2
            // holds the MULTI text and column 7 holds the run-time priority.
            permMsgStringOids[i] = ntcipObjs.messageTable( 2, i + 1 )[2];
            permMsgRunPrioOids[i] = ntcipObjs.messageTable( 2, i + 1 )[7];
        }

        try
        {
            ArrayList<Object> msgs;
            // If the batch get rejects an object, it is repeated in a mode that tolerates
            // unsupported objects. Those OIDs are recorded so that the next read can skip them.
            try
            {
                msgs = get(permMsgStringOids);
            }
            catch (UnsupportedObjectException e)
            {
                // retry, tolerating unsupported objects, and record them
                msgs = getWithUnsupported(permMsgStringOids, true);
                addUnsupportedOids(msgs, false);
            }

            ArrayList<Object> prios;
            try
            {
                prios = get(permMsgRunPrioOids);
            }
            catch (UnsupportedObjectException e)
            {
                // retry, tolerating unsupported objects, and record them
                prios = getWithUnsupported(permMsgRunPrioOids, true);
                addUnsupportedOids(prios, false);
            }

            for (int i = 0; i < permMsgs.length; i++)
            {
                if (msgs.get(i) != null && msgs.get(i).toString().length() > 0)
                {
                    // The stored index is i + 1, the slot number on the sign, not the array
                    // position. The priority must come back as an Integer, or the cast throws.
                    PermMsgInfo permMsg = new PermMsgInfo(i + 1, msgs.get(i).toString(), (Integer) prios.get(i));
                    permMsgs[i] = permMsg;
                }
            }
        }
        catch (IOException e)
        {
            logError(e.getMessage());
        }

        return permMsgs;
    }

    
    public class NtcipMessage
    {
        int num;
        String text;
        String owner;
        int priority;

        NtcipMessage(int num, String text, String owner, int priority)
        {
            this.num = num;
            this.text = text;
            this.owner = owner;
            this.priority = priority;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

public class MsgLocation
    {
        private final int memoryType;
        private final int messageSlot;

        MsgLocation( int memType, int msgSlot )
        {
            memoryType = memType;
            messageSlot = msgSlot;
        }

        /**
         * Returns a new instance with the same values rather than this object.
         */
        public MsgLocation getMsgLocation()
        {
            return new MsgLocation( memoryType, messageSlot );
        }
    }

    /**
     * Returns null when the default info is not loaded or when no slot holds an exact match of the
     * string. The search stops at the first matching slot.
     */
    private MsgLocation findSlotNumOfMessageString( String libraryName, String msgString ) throws IOException
    {
        if( !basicDefInfo.isDone() )
        {
            invokeOperationStatus( 0, 4 );
            
            return null;
        }

   
        // An empty library name is treated the same as "Working" and searches the changeable
        // messages.
        if( !"Working".equals( libraryName ) && !"".equals( libraryName ) )
        {
            if( "Volatile".equals( libraryName ) )
            {
                int maxVolMsgs = defaultInfo.maxVolatileMsgs;
                
                if( debug )
                {
                    System.out.println( "Maximum volatile messages: " + maxVolMsgs );
                }
                
                // Volatile slots run from 1 to maxVolatileMsgs inclusive, with one device read per
                // slot. The search time grows with the slot count.
                for( int i = 1; i <= maxVolMsgs; i++ )
                {
                    String multiString = getMsgString( 4, i );

                    if( multiString.equals( msgString ) )
                    {
                        return new MsgLocation( 4, i );
                    }
                }

            }
            else if( "Fixed".equals( libraryName ) )
            {
                for( int i = 1; i <= defaultInfo.numPermMsgs; i++ )
                {
                    String multiString = getMsgString( 4, i );
                    if( multiString.equals( msgString ) )
                    {
                        return new MsgLocation( 6, i );
                    }
                }
            }
        }
        else
        {
        	int max = defaultInfo.maxChangeMsgs;
        	if( debug )
        	{
        	    System.out.println( "Maximum changeable messages: " + max );
        	}
            for( int i = 1; i <= max; i++ ) 
            {
            	
            	// Slots listed by the quirks blacklist are never read or returned for this device.
            	if( !quirks.getBlacklistedChangeableMsgs().contains( i ) )
            	{
            		String multiString = getMsgString( 3, i );
            		
            		if( multiString.equals( msgString ) )
            		{
            			return new MsgLocation( 3, i );
              
            		}
            	}
            }
        }      
        return null;
    }

    /**
     * The CRC runs LSB-first: 0x8408 is the bit-reversed form of the x^16+x^12+x^5+1 generator, so
     * the register shifts right instead of left. Changing either constant changes every checksum.
     */
    private final int POLYNOMIAL = 0x8408; // 1000 0100 0000 1000 - x^16+x^12+x^5+1
    private final int PRESET_VALUE = 0xFFFF;

    /**
     * Computes a 16-bit CRC with a preset of 0xFFFF and a final ones' complement masked to 16
     * bits. For an empty array the loop never runs, and ~0xFFFF & 0xFFFF gives 0.
     */
    public int crc16(byte[] data)
    {
        int i, j;
        int current_crc_value = PRESET_VALUE;
        for (i = 0; i < data.length; i++)
        {
            // Masking with 0xFF stops a negative byte from sign-extending into the upper register
            // bits. Without it, 0x80 would be XORed in as 0xFFFFFF80.
            current_crc_value = current_crc_value ^ (data[i] & 0xFF);
            for (j = 0; j < 8; j++)
            {
                if ((current_crc_value & 0x0001) != 0)
                {
                    // The unsigned shift keeps a zero entering the top bit. The register never
                    // goes above 0xFFFF inside the loop, so only the final complement needs
                    // masking.
                    current_crc_value = (current_crc_value >>> 1) ^ POLYNOMIAL;
                }
                else
                {
                    current_crc_value = (current_crc_value >>> 1);
                }
            }
        }
        current_crc_value = ~current_crc_value;
        // After ~ the int has its upper 16 bits set, so this mask is what brings the result back
        // into the range 0 to 0xFFFF.
        current_crc_value = (current_crc_value) & 0xFFFF;
        return current_crc_value;
    }

    private boolean isParsable(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns only the first four hex digits, which are the first two bytes. For {0x1A, 0x2B,
     * 0x3C} it returns "1A2B". An input shorter than two bytes makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String byteArrayToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).substring(0, 4);
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "1A2B" gives {0x1A, 0x2B}. An
     * odd-length string throws at charAt(i + 1).
     */
    public static byte[] hexToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Expects colon-separated two-digit hex octets. The size (length + 1) / 3 counts them:
     * "0A:FF:10" has 8 chars and gives 3 bytes. A plain integer string also passes, and its pieces
     * are still parsed as hex, so "12" becomes {0x12}. Any other input returns four zero bytes
     * instead of throwing.
     */
    public byte[] octetStringToByteArray(String bitmap)
    {
        if (isParsable(bitmap) | isOctet(bitmap))
        {
            byte[] dest = new byte[(bitmap.length() + 1) / 3];

            int i = 0;
            for (String s : bitmap.split(":"))
            {
                dest[i++] = (byte) Integer.parseInt(s, 16);
            }
            return dest;
        }
        else
        {
            // Return a 4 byte zero array if not a parsable string
            byte[] emptyBitmap = new byte[]
            {
                0, 0, 0, 0
            };
            return emptyBitmap;
        }
    }

    /**
     * Expands each byte to 8 ints, most significant bit first, so {0x80} gives [1,0,0,0,0,0,0,0].
     * The result always has 8 * b.length entries.
     */
    public int[] toIntArray(byte[] b)
    {
        int val;
        int[] values = new int[b.length * 8];
        for (int i = 0; i < b.length * 8; i++)
        {
            val = (b[i >> 3] >> (7 - (i & 7)) & 1);
            values[i] = val;
        }
        return values;
    }

    /**
     * The pattern only checks the allowed characters, not the layout of the octets. "::" or "ABC"
     * match, and an empty string does not.
     */
    public boolean isOctet(String s)
    {
        if (s.matches("[0-9A-Fa-f:]+"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Takes characters 69 to 79 of the packet, drops the colons and reads them as hex, so
     * "00:00:00:2A" yields "42". A short packet or bad digits give "unknown" rather than an
     * exception.
     */
    private String getReqId(String pkt){
        String reqId;
        try
        {
            reqId = Integer.parseInt( pkt.substring( 69, 80 ).replace( ":", "" ), 16) + "";
        }
        catch ( Exception e )
        {
            reqId = "unknown";
        }
        
        return reqId;
    }

    /**
     * Lets a lambda that throws RequestFailedException be passed wherever a Consumer is expected,
     * such as forEach. The checked exception comes out as the cause of a RuntimeException, which
     * callers must unwrap.
     */
    @FunctionalInterface
    public static interface ThrowingConsumer<T> extends Consumer<T>
    {

        @Override
        public default void accept(final T elem)
        {
            try
            {
                acceptThrows(elem);
            }
            catch (RequestFailedException e)
            {
                throw new RuntimeException(new RequestFailedException(e.getMessage()));
            }
        }

        void acceptThrows(T elem) throws RequestFailedException;
    }

    /**
     * The supplied cache is ignored.
     */
    @Override
    public void setMessageCache(MessageCache m)
    {
    }

}
