package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.Query;

/**
 * Persisted through Morphia; the listener list is transient, so it starts empty on every load and
 * must be filled by callers.
 */
@Entity
public class SolarNetLibrary
{
	private static final String LOG_ID = "SN_LIBRARY";
	
	@Id
	public ObjectId id;
	
	public String libraryName;

	/**
	 * Defaults used when the stored document lacks these fields and for libraries made by
	 * getNewLibrary.
	 */
	public int displayWidth = 48;
	public int displayHeight = 27;
	public String fontFamily = "US DOT";
	
	// Listeners for library changes
	@Transient private final ArrayList<ClientConnection.SolarNetLibrarian> listeners = new ArrayList<ClientConnection.SolarNetLibrarian>();

	/**
	 * Morphia requires this to exist
	 */
	public SolarNetLibrary()
	{
	}
	
	public void init()
	{
		
	}
	
	/*
	 * delete a library and all of its messages from the database
	 */
	public static void delete(ObjectId libraryID)
	{
		// delete each Sequence
		Query<Sequence> sequenceQuery = SolarNetServer.getMorphiaDS( ).find( Sequence.class ).filter("libraryID =", libraryID);
		// Messages go first, so the library record is never gone while its sequences still point
		// at it.
		SolarNetServer.getMorphiaDS().delete(sequenceQuery);
		
		// delete the library definition
		Query<SolarNetLibrary> libraryQuery = SolarNetServer.getMorphiaDS().createQuery(SolarNetLibrary.class).filter("_id", libraryID);
		SolarNetServer.getMorphiaDS().delete(libraryQuery);
	}
	
	/*
	 * create a new library in the database
	 */
	public static SolarNetLibrary getNewLibrary(String libraryName)
	{
		// The save assigns the id, so the returned object can be used at once to store messages
		// under it.
		SolarNetLibrary library = new SolarNetLibrary();
		library.libraryName = libraryName;
		SolarNetServer.getMorphiaDS().save(library);
		return library;
	}

	public void addListener( ClientConnection.SolarNetLibrarian listener )
	{
		synchronized( listeners )
		{
			// Duplicates are ignored, so a listener is notified at most once per change.
			if( !listeners.contains(listener))
			{
				listeners.add( listener );
			}
		}
	}
	
	public void removeListener( ClientConnection.SolarNetLibrarian listener )
	{
		synchronized( listeners )
		{
			listeners.remove( listener );
		}
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayParameters( int width, int height, String newFontFamily )
	{
		// A width of -1 leaves both width and height unchanged; height is never checked on its
		// own.
		if( width != -1 )
		{
			displayWidth = width;
			displayHeight = height;
		}
		// A null font family keeps the current one.
		if( newFontFamily != null )
		{
			this.fontFamily = newFontFamily;
		}
		
		// The save comes before the notification, so listeners that reread the database see the
		// new values.
		SolarNetServer.getMorphiaDS().save( this );
		
		notifyOfLibraryChange( );
	}
	
	/**
	 * Notify all listener that library parameters may have been changed.
	 */
	private void notifyOfLibraryChange( )
	{
		
		// Iterates over a snapshot, so listeners may add or remove themselves during a callback.
		for( ClientConnection.SolarNetLibrarian l : getListeners( ) )
		{
			l.notifyOfLibraryChange( id );
		}
	}
	
	/**
	 * Convenience to get a local reference to the listeners.
	 *
	 * @return
	 */
	private ClientConnection.SolarNetLibrarian [] getListeners( )
	{
		synchronized( listeners )
		{
			// Copying under the lock lets callbacks run without holding it.
			return listeners.toArray( ClientConnection.SNL_NULL_ARRAY );
		}
	}

	public Sequence findMessage(String messageName)
	{
		// Returns null when no message in this library has that title; if several share it, only
		// one is returned.
		return SolarNetServer.getMorphiaDS().find( Sequence.class ).filter("libraryID =", id).filter("title =", messageName).get();
	}

	public void putMessage(Sequence message)
	{
		String title = message.getTitle();
		// what if the message object does not have the correct library id?
		Sequence old = SolarNetServer.getMorphiaDS().find( Sequence.class ).filter("libraryID =", id).filter("title =", title).get();
		if(old != null)
		{
			// Reusing the stored id makes the save replace the existing message with that title
			// instead of adding a second one.
			message.mongoID = old.mongoID;
		}
		message.save(SolarNetServer.getMorphiaDS(), id);
		notifyOfMessageChange( message );
	}
	
	/**
	 * Notify all listeners that a message in the library has been created or changed.
	 * @param m
	 */
	public void notifyOfMessageChange( Sequence m )
	{
		for( ClientConnection.SolarNetLibrarian l : getListeners( ) )
		{
			l.notifyOfNewMessage( this, m );
		}
	}

	public Sequence removeMessage( String name )
	{
		Sequence msg = SolarNetServer.getMorphiaDS().find( Sequence.class ).filter("libraryID =", id).filter("title =", name).get();
		// No check for a missing message; listeners are told of the removal either way.
		SolarNetServer.getMorphiaDS().delete(msg);
		notifyOfMessageRemoval( name );
		return msg;
	}

	/**
	 * Notify all listeners that a message has been deleted
	 * @param name
	 */
	public void notifyOfMessageRemoval( String name )
	{
		for( ClientConnection.SolarNetLibrarian l : getListeners( ) )
		{
			l.notifyOfMessageDeletion( this, name );
		}
	}

	public String [] getMessageList( )
	{
		List<Sequence> messages = SolarNetServer.getMorphiaDS().find( Sequence.class ).filter("libraryID =", id).asList();
		String [] list = new String[messages.size( )];
		int pos = 0;
		for( Sequence m : messages )
		{
			list[ pos++ ] = m.getTitle( );
		}
		return list;
	}
	
	/**
	 * Forces a reload of the library from the db and notifies listeners that it changed.
	 *
	 */
	public void reload()
	{
		Query<SolarNetLibrary> query = SolarNetServer.getMorphiaDS().find(SolarNetLibrary.class).filter("_id =", id);
		// Reading from the primary keeps a lagging replica from returning stale values.
		query.queryPrimaryOnly();
		SolarNetLibrary tmp = query.get();
		this.displayWidth = tmp.displayWidth;
		this.displayHeight = tmp.displayHeight;
		this.fontFamily = tmp.fontFamily;
		notifyOfLibraryChange();
	}

	public MsgLibraryDescription getLibraryDescription()
	{
		MsgLibraryDescription description = new MsgLibraryDescription();
		description.query = false;

		description.width =getDisplayWidth();
		description.height= getDisplayHeight();
		description.fontFamily=this.fontFamily;

		// Get the MD5s...
		byte [][] md5s = Fonts.getFontFamilyMD5s( fontFamily );
		//... and get the font descriptions.
		description.fonts= new ArrayList<FontDescriptionBlock>( );
		for( byte[] md5 : md5s )
		{
			FontDescriptionBlock fontDescription = SolarNetServer.fontArchive.getFontDescription( md5 );
			// Fonts missing from the archive are skipped, so the list may hold fewer entries than
			// the family has.
			if( fontDescription != null )
			{
				description.fonts.add( fontDescription );
			}
		}
		return description;
	}

	@Override
	public boolean equals(Object o)
	{
		// The listener list is left out, so two loads of the same record compare equal.
		if(o == null || !(o instanceof SolarNetLibrary))
		{
			return false;
		}
		SolarNetLibrary lib = (SolarNetLibrary)o;
		return Utilities.safeEquals(id, lib.id) &&
				Utilities.safeEquals(libraryName, lib.libraryName) &&
				(displayWidth == lib.displayWidth) &&
				(displayHeight == lib.displayHeight) &&
				Utilities.safeEquals(fontFamily, lib.fontFamily);
	}
}
