package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.render.FontDescriptionBlock;

import java.util.ArrayList;

/**
 * Either a query for what fonts exist, or a reply listing fonts.
 */
public class MsgLibraryDescription extends SolarNetControlMessage {

    public final static int ID = 24;

    /**
     * Defaults to a query, so a reply must set this to false.
     */
    public boolean query = true;	// If true the client is querying what is available
    public boolean availableFontFamilies;
    
    /**
     * Board dimensions that the font set applies to.
     */
    public int width;
    public int height;
    public String fontFamily;	// If a request, this is the font family requested
    public ArrayList<FontDescriptionBlock> fonts;
    public String fontFamilies[];
    
    @Override
    public void invoke(SolarNetControlPacketHandler h) {
        h.libraryDescription(this);
    }

}
