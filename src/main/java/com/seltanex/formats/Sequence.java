/*
 * Abstract base for stored message sequences kept in the Morphia "messages" collection. Subclasses
 * provide saving, serialization, frame rendering, stages, data blocks and conversion to a MULTI
 * builder, while isBlank classifies any sequence as showing nothing.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity(value = "messages")
public abstract class Sequence {
	// It holds a single iteration of all the data displayed. The data could be for one or many displays.
	@Id
    public ObjectId        mongoID;        // for MongoDB.

    @Indexed
    public ObjectId        libraryID;      // only if this object was loaded from a library.
   
    protected String title;
    
	public abstract void save(Datastore ds, ObjectId parentID);
	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int displayTime);
    
    public abstract String renderingProblem();

    public abstract String getTitle();
    public abstract void setTitle(String title);

    public abstract SequenceStage[] getStages();
    public abstract Sequence[] getDataBlocks();
    
    public abstract int getDisplayTime();
    
    /**
     * Defaults to the shared empty annotation array; subclasses override to supply their own.
     */
    public Annotation[] getAnnotations() {
        return Annotation.NULL_ARRAY;
    } 
    
    public abstract void write(DataOutput out, int encoding_version) throws IOException;

    public abstract void invalidateDisplayCaches();
    public abstract void dispose(); // Free up as much memory as possible.
	public abstract String getMessageText();
	
	/**
	 * Counts as blank when the sequence is a BlankSequence or EmptySequence, is titled "_blank",
	 * or holds exactly one Message whose data is a StaticString with empty text or a MultiString
	 * with an empty title.
	 */
	public static boolean isBlank(Sequence s) {
		if(s instanceof BlankSequence || s instanceof EmptySequence) return true;
		if("_blank".equals(s.getTitle())) return true;
		Sequence[] db = s.getDataBlocks();
		// Sequences with several data blocks, or a single block of another kind, are never blank
		// by this test.
		if(db.length == 1) {
			if(db[0] instanceof Message) {
				Message m = (Message)db[0];
				MessageData md = m.getData();
				if(md instanceof StaticString)
					return "".equals(((StaticString)md).getText());
				if(md instanceof MultiString)
					return "".equals(md.getTitle());
			}
		}
		return false;
	}
	
    public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;
    public abstract String debugAsText();
}
