/*
 * Wraps one MessageData payload as a single-stage Sequence: the message keeps the title and
 * display time, and passes rendering, problem checks, MULTI output and cache resets on to the
 * payload. Messages are built directly, deep-copied, read from a versioned binary stream, or
 * stored in the "messages" collection through Morphia. Each constructor except the no-argument one
 * recomputes isStatic after it sets the payload, and the flag is false only for scrolling, MULTI
 * and Sfm2 payloads.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;

@Entity("messages")
public class Message extends Sequence
{
	/**
	 * Display time given to the single stage and passed to the payload's frame iterator as its
	 * duration.
	 */
	private int runningTime;
	private int averageLuminousIntensity;
	
	@Embedded
	private MessageData messageData;

	/**
	 * Type codes read from the stream to choose which payload class parses the rest of the data.
	 */
	final static int TYPE_STATIC_STRING=0;
	final static int TYPE_DYNAMIC_STRING=1;
	final static int TYPE_MULTI_STRING=2;
	final static int TYPE_IMAGE=3;
	final static int TYPE_LONG_STRING=4;
	final static int TYPE_SFM_STRING=5;
	final static int TYPE_SCROLL_STRING=6;
	final static int TYPE_SFM2_STRING=7;
	
	/**
	 * Stays true after the no-argument constructor, since only the other constructors recompute
	 * it.
	 */
	public boolean isStatic = true;

	
	/**
	 * Leaves every field at its default so Morphia can create the object before filling it from
	 * the stored document.
	 */
	public Message()
	{
	}

	public void save(Datastore ds, ObjectId libraryID)
	{
		// libraryID is set before saving so the stored document carries it.
		this.libraryID = libraryID;
		ds.save(this);
	}
	
	public Message(MessageData data, String title, int runningTime) {
		this.title=title;
		this.runningTime=runningTime;
		this.averageLuminousIntensity=-1;
		messageData=data;
		isStatic=(!(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String));
	}
	
	public Message(MessageData data)
	{
		this.title="";
		// The defaults are an empty title, a running time of 2*1000 = 2000 and an intensity of -1.
		this.runningTime=2*1000;
		this.averageLuminousIntensity=-1;
		messageData=data;
		isStatic=(!(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String));
	}
	
	public Message(Message m)
	{
		this.title=m.title;
		this.runningTime=m.runningTime;
		this.averageLuminousIntensity=m.averageLuminousIntensity;
		// Each known payload type is rebuilt through that type's copy constructor, and any other
		// type is shared by reference. The checks run in order, so the first matching instanceof
		// decides which constructor is used.
		if (m.messageData instanceof com.seltanex.formats.Image)
			messageData=new Image((Image)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.StaticString)
			messageData=new StaticString((StaticString)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.DynamicString)
			messageData=new DynamicString((DynamicString)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.MultiString)
			messageData=new MultiString((MultiString)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.Sfm2String)
			messageData=new Sfm2String((Sfm2String)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.SfmString)
			messageData=new SfmString((SfmString)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.LongString)
			messageData=new LongString((LongString)m.messageData);
		else
		if (m.messageData instanceof com.seltanex.formats.ScrollingText)
			messageData=new ScrollingText((ScrollingText)m.messageData);
		else
			this.messageData=m.messageData;
		isStatic=(!(messageData instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String));
	}
	
	public Message(DataInput in) throws IOException
	{
		// The version 0 layout is the title as UTF, the running time as an int, the intensity and
		// payload type as unsigned bytes, then the payload itself. Any other version throws
		// IOException.
		int fileVersion=in.readUnsignedByte();
		switch (fileVersion)
		{
		case 0:
			String messageTitle = in.readUTF();
			runningTime = in.readInt();
			averageLuminousIntensity=in.readUnsignedByte();
			int embeddedDataType=in.readUnsignedByte();
			switch (embeddedDataType)
			{
			case TYPE_STATIC_STRING: 
				messageData=new StaticString(in); 
				
				// An empty stored title falls back to the payload's own title; the image and
				// scrolling cases below keep the stored title even when it is empty.
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_DYNAMIC_STRING: 
				messageData=new DynamicString(in);
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_MULTI_STRING: 
				messageData=new MultiString(in); 
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_IMAGE: 
				messageData=new Image(in); 
				title = messageTitle;
				break;
			case TYPE_LONG_STRING: 
				messageData=new LongString(in); 
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_SFM_STRING: 
				messageData=new SfmString(in); 
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_SCROLL_STRING: 
				messageData=new ScrollingText(in); 
				title = messageTitle;
				break;
			case TYPE_SFM2_STRING: 
				messageData=new Sfm2String(in); 
				if ( messageTitle.length() > 0 )
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;

			default:
				// An unknown type code stops parsing, and the exception names both the code and
				// the title.
				throw new IOException("Unsupported embedded data type ("+embeddedDataType+") in message \""+messageTitle+"\"");
			}
			isStatic=(!(messageData instanceof ScrollingText) && !(messageData instanceof MultiString)  && !(messageData instanceof Sfm2String));
			break;
			
			default: throw new IOException("Unsupported Message Format ("+fileVersion+")");
		}
	}
	
	public void write(DataOutput out, int formatVersion) throws IOException
	{
		// A second zero byte follows the version byte, before the title.
		out.writeByte(0);//version zero currently
		
		// reserved byte
		out.writeByte(0);
	
		// A null or empty title is written as a zero short, which is the same two bytes writeUTF
		// gives for an empty string.
		if ( title != null && title.length() > 0 )
			out.writeUTF(title);
		else
			out.writeShort(0);
		out.writeInt(runningTime);
		// writeByte keeps only the low eight bits, so the constructor default -1 comes back as 255
		// through readUnsignedByte.
		out.writeByte(averageLuminousIntensity);
		// The payload writes its own bytes after this header.
		messageData.write(out);
	}
	
	
	@Override
	public final String getTitle() {
		return title;
	}
	
	@Override
	public final void setTitle(String title) {
		this.title=title;
	}

	public final MessageData getData() {
		return messageData;
	}
	
	@Override
	public int getDisplayTime() {
		return runningTime;
	}

	@Override
	public void dispose() {
		messageData.dispose();
	}

	@Override
	public SequenceStage[] getStages() {
		SequenceStage[] s=new SequenceStage[1]; 
		// One stage runs from time 0 to runningTime, has no annotations and covers the whole
		// message.
		s[0]=new SequenceStage(0, runningTime, 0, Annotation.NULL_ARRAY, this);
		return s;
	}

	@Override
	public Sequence[] getDataBlocks() {
		// A message is its own and only data block.
		Sequence[] s=new Sequence[1]; 
		s[0]=this; 
		return s;
	}
	
	@Override
	public String renderingProblem()
	{ 
		return messageData.renderingProblem();
	}
	
	public final boolean isFlat() { return true; }

	@Override
	public void invalidateDisplayCaches() {
		messageData.invalidateDisplayCaches();
	}

	@Override
	public final Iterator<DisplayFrame> frameIterator(int width, int height,DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		return messageData.frameIterator(width, height, runningTime,buffer, fontManager, env, drawDelay);
	}

	@Override
	public String toString() {
		return messageData.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		
		if (o==null) return false;
		if (!(o instanceof Message)) return false;
		if (this == o) return true;
		Message m=(Message)o;
		// Only the payloads are compared, so title and timing are ignored. The same reference,
		// including both payloads being null, counts as a match; otherwise this payload must be
		// non-null and equal to the other.
		if (this.messageData!=m.messageData)
			if (this.messageData==null || !this.messageData.equals(m.messageData)) return false;
		
		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes the payload alone, which matches equals because it also looks only at the
		// payload.
		return messageData.hashCode();
	}

	@Override
	public String getMessageText() {
		return messageData.getPrettyText();
	}
	
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException
	{
		// Starts a fresh builder that holds just the payload's MULTI text; a
		// TextDoesNotFitOnDisplayException from the payload passes through.
		return new MultiBuilder().add(messageData.toMulti(mbDisplayInfo));
	}

	@Override
	public String debugAsText() {
		return messageData.toString();
	}
}
