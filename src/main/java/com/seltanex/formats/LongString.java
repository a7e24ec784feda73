package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Plain text laid out automatically, like StaticString, but stored with a four-byte length so that
 * it is not bound to the 64 KB limit of writeUTF (message data type 4).
 */
@Embedded
public class LongString extends MessageData
{
	private String text;

	public LongString()
	{
	}

	public LongString(String s)
	{
		text = s;
	}

	public LongString(LongString s)
	{
		text = s.text;
	}

	public LongString(DataInput in) throws IOException
	{
		int length = in.readInt();
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		text = new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeByte(Message.TYPE_LONG_STRING);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public final String getText()
	{
		return text;
	}

	@Override
	public String getTitle()
	{
		return text;
	}

	@Override
	public String renderingProblem()
	{
		return null;
	}

	@Transient
	private DisplayFrame displayFrame = null;

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int duration, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		if (displayFrame == null)
		{
			buffer.drawAutomaticText(text, env.getCharacterCells());
			displayFrame = new DisplayFrame(buffer.getBuffer(), true);
			displayFrame.setDisplayTime(duration);
		}
		return java.util.Collections.singletonList(displayFrame).iterator();
	}

	@Override
	public void dispose()
	{
		displayFrame = null;
	}

	@Override
	public void invalidateDisplayCaches()
	{
		displayFrame = null;
	}

	@Override
	public String getPrettyText()
	{
		return text;
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
	{
		return new MultiBuilder().add(text);
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof LongString) && text.equals(((LongString) o).text);
	}

	@Override
	public int hashCode()
	{
		return text.hashCode();
	}

	@Override
	public String toString()
	{
		return text;
	}
}
