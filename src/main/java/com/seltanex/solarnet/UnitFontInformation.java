/*
 * Holds the font set reported for one unit, with a digest, the font descriptions and a set number,
 * stored as a document looked up by unit id. getFontInformation returns the first document for a
 * unit, save writes while holding this object's monitor, and equals compares content rather than
 * database identity.
 */
package com.seltanex.solarnet;

import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class UnitFontInformation
{
	@Id
	public ObjectId id;
	
	/**
	 * Indexed because getFontInformation filters on this field.
	 */
	@Indexed
	public ObjectId unitID;
	
	public byte[] fontsDigest;
	public ArrayList<FontDescriptionBlock> fonts = new ArrayList<FontDescriptionBlock>();
	public int fontSetId = 1;
	
	public UnitFontInformation()
	{
	}

	
	
	/**
	 * Returns the first matching document, or null when the unit has none.
	 */
	public static UnitFontInformation getFontInformation(ObjectId unit)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitFontInformation> query = ds.createQuery(UnitFontInformation.class);
		
		query.filter("unitID =", unit);
		
		return query.get();
	}
	
	
	public void save()
	{
		// Only code synchronizing on this same instance is held off while the save runs.
		synchronized(this)
		{
			SolarNetServer.getMorphiaDS().save(this);
		}
	}



	@Override
	public boolean equals(Object o)
    {
		if (o == null || !(o instanceof UnitFontInformation))
			return false;
		
		UnitFontInformation ufi = (UnitFontInformation)o;
		
		// The id is ignored, so two documents for the same unit with equal digest bytes, font
		// lists and set number are equal. Arrays.equals compares digest content, and two null
		// digests count as equal.
		if (Utilities.safeEquals(unitID, ufi.unitID) &&
			Arrays.equals(fontsDigest, ufi.fontsDigest) &&
			Utilities.safeEquals(fonts, ufi.fonts) &&
			fontSetId == ufi.fontSetId)
		{
			return true;
		}
		else
		{
			return false;
		}
    }
	
}
