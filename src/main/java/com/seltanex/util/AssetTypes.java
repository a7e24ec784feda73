package com.seltanex.util;

/**
 * This class is used to identify different types of asset that can be managed.
 */
public class AssetTypes {
    /**
     * Codes are plain ints, not an enum, so a stored or sent value must keep its number; add new
     * types with new numbers.
     */
    public static final int MESSAGE_BOARD      = 0;
    public static final int PERM_MESSAGE_BOARD = 1;
    public static final int ARROW_BOARD        = 2;
    public static final int SOLAR_TRAK_UNIT    = 3;
    public static final int TRAFIC_CAMERA      = 4;
    public static final int SOLAR_COMM         = 5;
    public static final int SOLAR_COMM_SENSOR  = 6;
}
