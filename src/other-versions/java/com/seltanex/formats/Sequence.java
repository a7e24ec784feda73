/*
 * Abstract base for displayable sequences stored in the "messages" collection, each keyed by its
 * own ID and the ID of the library that holds it. Subclasses supply the frames, stages, data
 * blocks, display time and binary form, while this class adds default empty annotations and a
 * shared blank test.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity( value = "messages" )
public abstract class Sequence
{
	@Id
	public ObjectId mongoID;

	/**
	 * Indexed so sequences can be looked up by the library that holds them.
	 */
	@Indexed
	public ObjectId libraryID;

	protected String title;

	public abstract void save(Datastore ds, ObjectId libraryID);

	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment environment, int frameDelay);

	public abstract String renderingProblem();

	public abstract String getTitle();

	public abstract SequenceStage[] getStages();

	public abstract Sequence[] getDataBlocks();

	public abstract int getDisplayTime();

	public Annotation[] getAnnotations()
	{
		return Annotation.NULL_ARRAY;
	}

	public abstract void write(DataOutput out, int maxsize) throws IOException;

	public abstract void invalidateDisplayCaches();

	public abstract void dispose();

	public abstract String getMessageText();

	/**
	 * Checks the cheapest cases first: the two blank types, then the "_blank" title, then a lone
	 * Message's content. s must be non-null, since getTitle is called on it.
	 */
	public static boolean isBlank(Sequence s)
	{
		if(s instanceof BlankSequence || s instanceof EmptySequence)
		{
			return true;
		}
		if("_blank".equals(s.getTitle()))
		{
			return true;
		}
		Sequence[] db = s.getDataBlocks();
		// Only a sequence with exactly one data block can count as blank here; two empty messages
		// still return false.
		if(db.length != 1)
			return false;
		if(!(db[0] instanceof Message))
			return false;
		Message m = (Message)db[0];
		MessageData md = m.getData();
		if(md instanceof StaticString)
			return "".equals(((StaticString)md).getText());
		if(md instanceof MultiString)
			return "".equals(((MultiString)md).getTitle());
		// Message data of any other type is never treated as blank.
		return false;
	}


	public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
		throws TextDoesNotFitOnDisplayException;

	public abstract String debugAsText();
}
