package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Transient;

/**
 * The sign switched off: a single all-black frame. Its title is "_blank", the name the schedulers
 * and the NTCIP code use for a blank message, and it is written as an empty text Message with that
 * title so that every reader of sequences understands it.
 */
@Entity(value = "messages")
public final class BlankSequence extends Sequence
{
	public static final String TITLE = "_blank";
	private static final int DISPLAY_TIME = 1000;

	/** Board size, when known; otherwise the size asked for by frameIterator is used. */
	private final int width;
	private final int height;

	@Transient
	private DisplayFrame frame = null;

	public BlankSequence()
	{
		this(0, 0);
	}

	public BlankSequence(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.title = TITLE;
	}

	@Override
	public void save(Datastore ds, ObjectId libraryID)
	{
		this.libraryID = libraryID;
		ds.save(this);
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int displayTime)
	{
		int w = (this.width > 0) ? this.width : width;
		int h = (this.height > 0) ? this.height : height;
		if (frame == null || frame.width != w || frame.height != h)
		{
			frame = new DisplayFrame(w, h);
			frame.blank();
			frame.setDisplayTime(DISPLAY_TIME);
		}
		return Collections.singletonList(frame).iterator();
	}

	@Override
	public String renderingProblem()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public SequenceStage[] getStages()
	{
		return new SequenceStage[] { new SequenceStage(0, DISPLAY_TIME, 0, Annotation.NULL_ARRAY, this) };
	}

	@Override
	public Sequence[] getDataBlocks()
	{
		return new Sequence[] { this };
	}

	@Override
	public int getDisplayTime()
	{
		return DISPLAY_TIME;
	}

	@Override
	public void write(DataOutput out, int encoding_version) throws IOException
	{
		new Message(new StaticString(""), TITLE, DISPLAY_TIME).write(out, encoding_version);
	}

	@Override
	public void invalidateDisplayCaches()
	{
		frame = null;
	}

	@Override
	public void dispose()
	{
		frame = null;
	}

	@Override
	public String getMessageText()
	{
		return "";
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
	{
		return new MultiBuilder().add("");
	}

	@Override
	public String debugAsText()
	{
		return "[blank]";
	}
}
