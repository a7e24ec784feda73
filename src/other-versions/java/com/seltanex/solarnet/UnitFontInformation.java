/*
 * Keeps, per unit, the font descriptions on the unit together with a digest of that font set and a
 * font set number. getFontInformation looks the record up by unit ID, and save writes the whole
 * document. equals compares unit, digest bytes, font list and set number.
 */
package com.seltanex.solarnet;

import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * Model for holding information about the fonts that are on the units, and the digests for those fonts.
 */
@Entity(noClassnameStored = true)
public class UnitFontInformation {
    @Id
    public ObjectId id;
    
    @Indexed
    public ObjectId unitID;
    
    public byte[] fontsDigest;
    
    /**
     * Starts empty rather than null, so a new record can be filled by adding fonts.
     */
    public ArrayList<FontDescriptionBlock> fonts = new ArrayList<FontDescriptionBlock>();
    
    public int fontSetId = 1;
    
    public static UnitFontInformation getFontInformation(ObjectId unit) {
        Query<UnitFontInformation> query = SolarNetServer.getMorphiaDS().createQuery(UnitFontInformation.class);
        query.filter("unitID =", unit);
        // Returns the first match, or null when the unit has none; the index on unitID serves this
        // lookup.
        return query.get();
    }
    
    public void save() {
        // Locks only this instance, so concurrent saves of the same object do not overlap;
        // separate objects for the same unit are not serialized.
        synchronized (this) {
            SolarNetServer.getMorphiaDS().save(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UnitFontInformation)) return false;
        
        UnitFontInformation ufi = (UnitFontInformation)o;
        
        // Arrays.equals compares the digest bytes by content, whereas plain equals on arrays would
        // compare references.
        return Utilities.safeEquals(unitID, ufi.unitID) &&
                Arrays.equals(fontsDigest, ufi.fontsDigest) &&
                Utilities.safeEquals(fonts, ufi.fonts) &&
                fontSetId == ufi.fontSetId;
    }
}
