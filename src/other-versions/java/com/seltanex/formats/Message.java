/*
 * Wraps one MessageData as a single-stage Sequence and gives it a title, a running time in
 * milliseconds and an average luminous intensity. Display, validation, MULTI conversion and
 * disposal calls are forwarded to the wrapped data. When frames are requested, runningTime is
 * passed on as the data's display time. The binary constructor reads a version byte, then the
 * title, time and intensity, then the data's own block, which starts with one of the TYPE_ codes
 * below. Equality and hashing depend on the data alone.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;

/** 
 * A single-stage Sequence wrapping one MessageData, together with its title,
 * running time and average luminous intensity.
 *
 * isStatic is false for data whose frames change on the display (scrolling
 * text, MULTI strings and SFM2 strings). isFlat is always true, since a
 * Message consists of exactly one stage.
**/
@Entity("messages")
public class Message extends Sequence
{
	private int runningTime; // In milliseconds
	/**
	 * -1 marks an unknown value. When written through writeByte it becomes the byte 0xFF, and
	 * Message(DataInput) reads that back through readUnsignedByte as 255.
	 */
	private int averageLuminousIntensity; // As a 0-255 number, where 255 = max average luminous intensity (RGB)
	
	@Embedded
	private MessageData messageData;

	/**
	 * Type codes that each MessageData subclass writes as its first byte and that
	 * Message(DataInput) switches on, so stored data depends on these values staying fixed.
	 */
	final static int TYPE_STATIC_STRING = 0;
	final static int TYPE_DYNAMIC_STRING = 1;
	final static int TYPE_MULTI_STRING = 2;
	final static int TYPE_IMAGE = 3;
	final static int TYPE_LONG_STRING = 4;
	final static int TYPE_SFM_STRING = 5;	
	final static int TYPE_SCROLL_STRING = 6;
	final static int TYPE_SFM2_STRING = 7;
	
	/**
	 * Whether the Message's data stays the same on the display (no scrolling text,
	 * MULTI or SFM2 content).
	**/
	public boolean isStatic = true;
	
	public Message()
	{
	}
	
	/**
	 * Records the owning library before the save, so the persisted document carries the library it
	 * belongs to.
	 */
	@Override
	public void save(Datastore ds, ObjectId libraryID)
	{
		this.libraryID = libraryID;
		ds.save(this);
	}

	public Message(MessageData data, String title, int runningTime)
	{
		this.title = title;
		this.runningTime = runningTime;
		this.averageLuminousIntensity = -1;
		this.messageData = data;
		
		isStatic = !(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}
	
	public Message(MessageData data)
	{
		this.title = "";
		this.runningTime = 2000;
		this.averageLuminousIntensity = -1;
		this.messageData = data;
		
		isStatic = !(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}
	
	/**
	 * Copies title, time and intensity, and copies the data through each known type's copy
	 * constructor. Because instanceof also matches subclasses, the first matching branch decides
	 * which copy is made. Data of any other type is shared with the source message, so changes to
	 * it show in both.
	 */
	public Message(Message m)
	{
		this.title = m.title;
		this.runningTime = m.runningTime;
		this.averageLuminousIntensity = m.averageLuminousIntensity;
		
		if (m.messageData instanceof Image)
			this.messageData = new Image((Image)m.messageData);
		else if (m.messageData instanceof StaticString)
			this.messageData = new StaticString((StaticString)m.messageData);
		else if (m.messageData instanceof DynamicString)
			this.messageData = new DynamicString((DynamicString)m.messageData);
		else if (m.messageData instanceof MultiString)
			this.messageData = new MultiString((MultiString)m.messageData);
		else if (m.messageData instanceof Sfm2String)
			this.messageData = new Sfm2String((Sfm2String)m.messageData);
		else if (m.messageData instanceof SfmString)
			this.messageData = new SfmString((SfmString)m.messageData);		
		else if (m.messageData instanceof LongString)
			this.messageData = new LongString((LongString)m.messageData);
		else if (m.messageData instanceof ScrollingText)
			this.messageData = new ScrollingText((ScrollingText)m.messageData);
		else
			this.messageData = m.messageData; // Shared, not copied
		
		isStatic = !(messageData instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}
	
	/**
	 * Accepts only version 0. It reads the title as modified UTF-8, the running time as a 4-byte
	 * int and the intensity as an unsigned byte, then a type byte that picks which MessageData
	 * constructor reads the rest. Any other version or type raises IOException.
	 */
	public Message(DataInput in) throws IOException
	{
		String messageTitle;
		int embeddedDataType;
		
		int fileVersion = in.readUnsignedByte();
		
		switch (fileVersion)
		{
		case 0:
			messageTitle = in.readUTF();
			runningTime = in.readInt();
			averageLuminousIntensity = in.readUnsignedByte();
			
			embeddedDataType = in.readUnsignedByte();
			switch (embeddedDataType)
			{
			case TYPE_STATIC_STRING:
				messageData = new StaticString(in);
				// An empty stored title falls back to the data's own title. For example, a MULTI
				// message saved without a title takes its MULTI text as the title, since
				// MultiString.getTitle returns the text.
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
				
			case TYPE_DYNAMIC_STRING:
				messageData = new DynamicString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;

			case TYPE_MULTI_STRING:
				messageData = new MultiString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;

			case TYPE_IMAGE:
				messageData = new Image(in);
				// Images and scrolling text keep the stored title even when it is empty, with no
				// fallback to the data.
				title = messageTitle;
				break;

			case TYPE_LONG_STRING:
				messageData = new LongString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;

			case TYPE_SFM_STRING:
				messageData = new SfmString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;

			case TYPE_SCROLL_STRING:
				messageData = new ScrollingText(in);
				title = messageTitle;
				break;
				
			case TYPE_SFM2_STRING:
				messageData = new Sfm2String(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
				
			default:
				throw new IOException("Unsupported embedded data type (" + embeddedDataType + ") in message \"" + messageTitle + "\"");
			}
			
			isStatic = !(messageData instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
			break;

		default:
			throw new IOException("Unsupported Message Format (" + fileVersion + ")");
		}
	}
	
	/** 
	 * Writes the message in its binary form. The format version is not used.
	**/
	@Override
	public void write(DataOutput out, int formatVersion) throws IOException 
	{
		// Version byte, matching the only case Message(DataInput) accepts.
		out.writeByte(0);
		out.writeByte(0);
		if (title != null && title.length() > 0) {
			out.writeUTF(title); // Message title
		} else {
			// A zero length prefix is the same pair of bytes writeUTF produces for an empty
			// string. The reader therefore gets an empty title and, for text types, falls back to
			// the data's title.
			out.writeShort(0); // No title
		}
		out.writeInt(runningTime); // Run time (ms)
		out.writeByte(averageLuminousIntensity); // Average luminous intensity
		
		// The data writes its own type byte first, which the reader uses to choose the constructor
		// for the rest of the block.
		messageData.write(out);
	}

	@Override
	public final String getTitle() { return title; }
	public final MessageData getData() { return messageData; }

	 // In milliseconds
	@Override
	public int getDisplayTime() { return runningTime; }
	
	@Override
	public void dispose()
	{		
		// Releases what the data holds for rendering; for a MultiString this disposes its cached
		// renderer.
		messageData.dispose();
	}
	

	
	@Override
	public SequenceStage[] getStages()
	{
		SequenceStage []s = new SequenceStage[1];
		// A single stage built from runningTime and this message, so a Message always reports
		// exactly one stage, just as getDataBlocks returns only this message.
		s[0] = new SequenceStage(0, runningTime, 0, Annotation.NULL_ARRAY, this);
		return s;
	}

	@Override
	public Sequence[] getDataBlocks()
	{
		Sequence []s = new Sequence[1];
		s[0] = this;
		return s;
	}

	/**
	 * If the message cannot be rendered, this method will return the problem,
	 * otherwise it returns null.
	**/
	@Override
	public String renderingProblem()
	{
		// For a MultiString this reports a problem only after its frame iterator has failed to
		// parse or render.
		return messageData.renderingProblem();
	}

	public final boolean isFlat()
	{
		return true;
	}

	@Override
	public void invalidateDisplayCaches()
	{
		messageData.invalidateDisplayCaches();
	}

	@Override
	public final Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		// A MultiString caches the iterator it returns, so repeated calls get the same object
		// reset to its start.
		return messageData.frameIterator(width, height, runningTime, buffer, fontManager, env, drawDelay);
	}

    @Override
	public String toString()
	{
		return messageData.toString();
	}

	
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (!(o instanceof Message))
			return false;
		
		if (this == o)
			return true;
		
		Message m = (Message) o;
		// Only the data is compared, so messages whose titles or running times differ are equal
		// when their data is equal; hashCode follows the same rule.
		return messageData == m.messageData || (messageData != null && messageData.equals(m.messageData));
	}

	@Override
	public int hashCode()
	{
		return messageData.hashCode();
	}

	@Override
	public String getMessageText()
	{
		return messageData.getPrettyText();
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException
	{
		// The data's MULTI form becomes the only content of the builder; for a MultiString that is
		// its raw text.
		return new MultiBuilder().add(messageData.toMulti(mbDisplayInfo));
	}

	@Override
	public String debugAsText()
	{
		return messageData.toString();
	}
	
	

}
