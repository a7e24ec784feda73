/*
 * Stores a per-unit grid of character cell rectangles as a Morphia entity keyed by unit ID.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.awt.Rectangle;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class CharacterCellLayout
{
    @Id
    String unitID;
    
    @Embedded
    Rectangle[][] characterCells;

    public void save()
    {
        SolarNetServer.getMorphiaDS().save( this );
    }
    
    public static CharacterCellLayout get(String id)
    {
        Query<CharacterCellLayout> query = SolarNetServer.getMorphiaDS().createQuery(CharacterCellLayout.class);
	
        // Nearest read preference may serve a secondary, so a just-saved layout might not be
        // visible yet; get returns null when none is stored.
        query.useReadPreference(ReadPreference.nearest());
    
        query.filter("_id =", id);
    
        return query.get();
    }
}
