/*
 * Provides a Sequence with no content that Morphia still stores in the messages collection.
 * Rendering yields no frames and serialization writes no bytes. The stage and data-block lists are
 * empty. Text forms are empty strings, except debugAsText.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;

@Entity( value="messages")
public final class EmptySequence extends Sequence
{
	
	public EmptySequence( String title)
	{
		super();
		this.title = title;		
	}
	
	/**
	 * The no-argument form sets the title to an empty string rather than leaving it null.
	 */
	public EmptySequence()
	{
		super();
		title = "";		
	}
	
	
	public void save( Datastore ds, ObjectId libraryID)
	{
		// libraryID is assigned before ds.save so the stored document carries the given id.
		this.libraryID = libraryID;
		ds.save( this);
	}
	
	public Iterator<DisplayFrame> frameIterator( int width, int height, DisplayBuffer buffer,
												 DisplayFontManager fontManager, 
												 OperatingEnvironment env, int drawDelay)
	{
		return new EmptyIterator();
	}
	
	
	/**
	 * Never yields a frame: hasNext is always false, next returns null instead of throwing, and
	 * remove does nothing.
	 */
	private final class EmptyIterator implements Iterator<DisplayFrame>
	{
		public EmptyIterator() { }
		
		public final boolean hasNext() { return false; }
		
		public final DisplayFrame next() { return null; }

		public final void remove() { }
	}

	public int getDisplayTime() { return 0; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String renderingProblem() { return null; }
	public void invalidateDisplayCaches() { }

	public SequenceStage[] getStages()
	{ 
		return new SequenceStage[0]; 
	}

	public Sequence[] getDataBlocks()
	{ 
		// Returned through the Sequence[] type; Java arrays are covariant, so the runtime element
		// type stays NestedSequence even though the array has length 0.
		return new NestedSequence[0]; 
	}

	/**
	 * Writes nothing for any formatVersion, so the serialized form is zero bytes.
	 */
	public void write( DataOutput out, int formatVersion) throws IOException
	{
	}
	
	@Override
	public void dispose()
	{
	}
	@Override
	public String getMessageText()
	{
		return "";
	}
	@Override
	public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo)
	{
		return new MultiBuilder().add( "");
	}
	@Override
	public String debugAsText()
	{
		return "[empty]";
	}
}
