package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.HashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;

/**
 * A single database document mapping font md5 strings to font document IDs, plus in-memory caches
 * of the loaded fonts and their descriptions.
 */
public class FontArchive
{
    private static final String LOG_ID = "FONTS";

    @Id
    String mongoID = "mainArchive"; // There is always exactly one of these, so its ID is constant.

    // Structure describing the mapping between a font's md5 hash (the key, stored as a string), and the
    // ID of the font entry in the database.
    HashMap<String, ObjectId> fontMap;
    
    @Transient
    HashMap<String, DisplayFont> fonts = new HashMap<String, DisplayFont>();

    @Transient
    HashMap<String, FontDescriptionBlock> descriptions = new HashMap<String, FontDescriptionBlock>();
    
    @Transient private Query<FontArchive> updateQuery;

    // This gets the FontArchive object populated with the data fetched from the database out
    // of Morphia.
    public void initialize()
    {
	if( fontMap == null )
	    fontMap = new HashMap<String,ObjectId>();
	
        // A font whose document is missing is cached as null under its key; the loop below skips
        // it.
        for (String key : fontMap.keySet())
        {
            DisplayFont f = SolarNetServer.getMorphiaDS().get( DisplayFont.class, fontMap.get(key) );
            
            fonts.put( key, f );
        }
        
        for (DisplayFont font : fonts.values())
        {
            if (font != null)
            {
                try
                {
                    font.initialize();
                }
                catch (Exception | Error ex)
                {
                    Log.error( LOG_ID, ex );
                }
            }
        }
    }

    private final String identifierToString( byte[] identifier )
    {
	return Utilities.arrayToString( identifier );
    }
    
    public DisplayFont getFont( byte identifier[] )
    {
        synchronized (fonts)
        {
	    return fonts.get( identifierToString(identifier) );
	}
    }

    public FontDescriptionBlock getFontDescription( byte[] identifier )
    {
        String ident = identifierToString( identifier );
        
        FontDescriptionBlock desc;
        
        synchronized (descriptions)
        {
            desc = descriptions.get(ident);
        }
	
	if (desc != null)
	    return desc;

        // A missing description is built from the cached font and kept, so later requests take the
        // fast path above.
        DisplayFont f = getFont( identifier );

	if (f != null)
	{
	    Log.warn( LOG_ID, "Font Description request for a font we don't have cached yet. (%s)", f.name );
	    
	    desc = new FontDescriptionBlock(f);
	    
	    synchronized (descriptions)
            {
		descriptions.put( ident, desc );
	    }

	    return desc;
	}
	
	return null;
    }

    public DisplayFont insertFont( byte identifier[], DisplayFont font )
    {
        Log.info( LOG_ID, "insertFont("+Utilities.arrayToString(identifier)+", "+font+")" );
	
	// Checked after logging, so a null font is still logged before being rejected.
	if (font == null)
	    return null;

	String id = identifierToString( identifier );
	
        synchronized (fonts)
        {
	    // Identical font already registered: skip the database write and the collaborator
	    // notification.
	    if (font.equals( fonts.get(id) ))
		return font;
	}
	
        // Saved first so font.mongoID is assigned before it is stored in fontMap.
        font.save( SolarNetServer.getMorphiaDS(), false );

	synchronized (fonts)
	{
            fontMap.put( id, font.mongoID );

            fonts.put( id, font );

            /* If this is the first font in fontMap, save the entire object; otherwise only
		update the new entry. */
            if( fontMap.size() > 1 )
            {
                UpdateOperations<FontArchive> ops = SolarNetServer.getMorphiaDS().createUpdateOperations(FontArchive.class).set( "fontMap."+id, font.mongoID );
                SolarNetServer.getMorphiaDS().update( getUpdateQuery(), ops );
            }
            else
            {
		SolarNetServer.getMorphiaDS().save( this );
	    }
	}
	
        Log.info( LOG_ID, "Inserted font %s with identifier %s", font, id );

	
	// Called outside the lock; collaborator work cannot block font lookups.
	SolarNetServer.solarnetCollaborator.newFont( identifier, font.mongoID );
	
	return font;
    }

    public void fontHasChanged( byte identifier[], ObjectId fontID )
    {
	Query<DisplayFont> query = SolarNetServer.getMorphiaDS().find(DisplayFont.class).filter("_id =", fontID);
	query.useReadPreference(ReadPreference.primary());
        DisplayFont font = query.get();
        
        if( font == null )
        {
            Log.error( LOG_ID, "Got a notification for font "+fontID+" but it does not exist in the database." );
            return;
        }

        try
        {
            font.initialize();
        }
        catch (Exception | Error ex)
        {
            Log.error( LOG_ID, ex );
        }
        
        String id = identifierToString( identifier );
	
	// Replaces the cached font with the database copy; the cached description for this identifier
	// is left as it was.
	synchronized (fonts)
        {
	    // Points the known font at the correct mongoID for the font.
	    fontMap.put( id, font.mongoID );

	    // Actually loads the new font.
	    fonts.put( id, font );
        }
    }
    
    private Query<FontArchive> getUpdateQuery()
    {
        // The query is built once and reused because it always targets the single archive
        // document.
        if( updateQuery == null )
        {
            updateQuery = SolarNetServer.getMorphiaDS().createQuery(FontArchive.class).field("_id").equal(mongoID);
        }
        return updateQuery;
    }

    public static FontArchive createFontArchive( Datastore morphiaDS )
    {
        FontArchive archive = new FontArchive();
        archive.fontMap = new HashMap<String,ObjectId>();

        morphiaDS.save( archive );

        return archive;
    }

    // Deletes the Named font by receiving the md5 identifier. Returns the name of the Font, or an empty string if there is no deletion taking place.
    public String removeFont( byte[] identifier )
    {
	// Search through the fonts for one that matches identifier.
	DisplayFont font = SolarNetServer.getMorphiaDS().createQuery(DisplayFont.class).filter("md5", identifier).get();
	
	// If a font was found, then we have a font to delete, otherwise we return doing nothing.
	if( font != null )
	{
	    // The font document is deleted before the caches are updated; a failure in between leaves
	    // the archive pointing at a deleted ID.
	    SolarNetServer.getMorphiaDS().delete( font );

	    // Attempt to remove the font from all of the HashMaps in FontArchive. This way we remove the font from the
        //   current runtime, as well as its entry in the database.
        String md5 = Utilities.arrayToString( identifier );
	    synchronized( fontMap )
		{
		if( fontMap.containsKey( md5 ))
		    {
			fontMap.remove(md5);
		    }
		}
	    
	    synchronized( fonts )
		{
		    if( fonts.containsKey( md5 ))
			{
			    fonts.remove(md5);
			}
		}
	    
	    synchronized( descriptions )
		{
		    if( descriptions.containsKey( md5 ))
			{
			    descriptions.remove(md5);
			}
		}

	    // Unlike insertFont, this rewrites the whole archive document to persist the removed
	    // entry.
	    save( SolarNetServer.getMorphiaDS() );
	    
	    return font.name;
	}

	return "";
    }
    
    public void save( Datastore ds )
    {
	ds.save(this);
    }
    
}
