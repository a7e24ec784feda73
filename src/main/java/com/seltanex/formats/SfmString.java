package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class SfmString extends MessageData
{
	 private final static String LOG_ID = "SFM_STRING";
	
	protected int lineCount;
	protected String text;

	public SfmString()
	{
	}
	
	public SfmString(DataInput in) throws IOException
	{
		lineCount	= in.readUnsignedByte();
		text		= in.readUTF();
	}

	public SfmString(int lines, String s)
	{
		lineCount = lines < 255 ? lines : 255;
		text = s;
	}

	public SfmString(SfmString ss)
	{
		lineCount = ss.lineCount;
		text = ss.text;
	}

	public static int calculateLineCount(int boardHeight, DisplayFont font)
	{
		int vspacing = Math.max(font.spacing_top, font.spacing_bottom);
		return (boardHeight + vspacing) / (font.height + vspacing);
	}

	public static String calculateFontDesignator(DisplayFont f)
	{
		String name = f.name;
		if ("20pxRoadSafety".equals(name)) return "\u0001";
		if ("11pxRoadSafety".equals(name)) return "\u0002";
		if ("7pxRoadSafety-normal".equals(name)) return "\u0003";
		if ("7pxRoadSafety-bold".equals(name)) return "\u0004";
		if ("7pxRoadSafety-narrow".equals(name)) return "\u0005";
		if ("7pxRoadSafety-condensed".equals(name)) return "\u0006";
		if ("5pxRoadSafety".equals(name)) return "\u0007";
		int len = name.length();
		StringBuffer b = new StringBuffer(3 + len);
		b.append('\b');
		if (len > 9)
			b.append(len);
		else
		{
			b.append("0");
			b.append(len);
		}
		b.append(name);
		return b.toString();
	}
	
	public String getFirstFont()
	{
		if (text.length() < 1 || text.charAt(0) > '\b')
		{
			return "7pxRoadSafety-normal";
		}

		char first = text.charAt(0);

		switch (first)
		{
			case '\001': return "20pxRoadSafety";
			case '\002': return "11pxRoadSafety";
			case '\003': return "7pxRoadSafety-normal";
			case '\004': return "7pxRoadSafety-bold";
			case '\005': return "7pxRoadSafety-narrow";
			case '\006': return "7pxRoadSafety-condensed";
			case '\007': return "5pxRoadSafety";
			case '\b':
				try
				{
					int count = Integer.parseInt(text.substring(1, 3));
					return text.substring(3, count + 3);
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
					return "7pxRoadSafety-normal";
				}
		}
		
		return "7pxRoadSafety-normal";
	}

	public String getBody()
	{
		if (text.length() < 1)
			return "";
		
		char first;
		if ((first = text.charAt(0)) > '\b')
			return text;
		else if (first < '\b')
			return text.substring(1);
		else if (first == '\b')
		{
			try
			{
				int count = Integer.parseInt(text.substring(1, 3));
				return text.substring(count + 3);
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
			}
		}
		
		Log.error(LOG_ID, "SfmString.getBody(): we can't get the body");
		return "";
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(5);
		out.writeByte(lineCount);
		out.writeUTF(text);
	}
	
	public LineEffects getLineEffects()
	{
		boolean[]	flash = new boolean[lineCount];
		for (int i = 0; i < lineCount; i++) flash[i] = false;

		int[]		graphics = new int[lineCount];
		for (int i = 0; i < graphics.length; i++) graphics[i] = -1;

		return new LineEffects(flash, graphics);
	}

	public final int getLineCount()
	{ 
		return lineCount;
	}
	
	public final String getText()
	{ 
		return text;
	}

	public final String toString()
	{
		return text;
	}
	
	public final String getTitle()
	{
		return text;
	}
	
	protected static String[] splitIntoLines(String text)
	{
		int text_length = text.length();
		int line_count = 0;
		int pos = 0;
		
		while (pos < text_length)
		{
			if ((pos = text.indexOf('\n', pos)) == -1)
				break;
			line_count++; 
			pos++;
		}
		
		String[] lines = new String[line_count];
		
		pos = 0;
		for (int i = 0; i < line_count; i++)
		{
			int nlpos = text.indexOf('\n', pos);
			if (nlpos == pos) lines[i] = "";
			else lines[i] = text.substring(pos, nlpos);
			pos = nlpos + 1;
		}
		
		return lines;
	}
	
	@Override
	public void dispose()
	{
		displayFrame=null;
		frameIterator=null;
	}
	
	@Override
	public String renderingProblem()
	{
		return null;
	}
	
	@Override
	public void invalidateDisplayCaches()
	{
		frameIterator=null;
	}
	
	@NotSaved
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		FrameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
		{
			Rectangle[][] cc = env.getCharacterCells();
			if(cc==null || cc.length==0 || cc[0].length==0)
				displayBuffer.drawFormattedText(lineCount, text);
			else
				displayBuffer.drawFormattedText(lineCount, text, cc);
			
			displayFrame=new DisplayFrame(displayBuffer.getBuffer(), true);
			displayFrame.setDisplayTime(displayTime);
			ready=true;
		}

		public void reset()
		{
			this.ready=true;
		}

		boolean ready;
		public boolean hasNext()
		{
			return ready;
		}

		public DisplayFrame next()
		{
			ready=false;
			return displayFrame;
		}

		public void remove()
		{
			// Operation not needed
		}
	}
	
	@Transient
	FrameIterator frameIterator=null;
	
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		if(frameIterator==null)
			frameIterator=new FrameIterator(width, height, displayTime, displayBuffer, fontManager, env, drawDelay);
		else
			frameIterator.reset();
		
		return frameIterator;
	}
	
	@Transient
	DisplayFrame displayFrame = null;
	
	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(o instanceof SfmString == false || o instanceof Sfm2String) return false;
		
		SfmString s = (SfmString) o;
		return (lineCount == s.lineCount && text.equals(s.text)) ? true : false;
	}
	
	@Override
	public int hashCode()
	{
		return lineCount ^ text.hashCode();
	}
	
	@Override
	public String getPrettyText()
	{
		String txt = getBody();
		return txt.trim().replaceAll("\n", " / ");
	}
	
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
	{
		String text = getBody().toUpperCase();
		
		MultiBuilder mb = new MultiBuilder();
		StringBuilder sb = new StringBuilder();
		Set<String> supportedMultiTags = mbDisplayInfo.getSupportedMultiTags();
		
		//alignment
		if( supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("jl")) {
			sb.append("[jl3]");
		} else {
			Log.info(LOG_ID, "Multitag [jl] not supported");
		}
		
		//set font
		if( supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("fo")) {
			sb.append("[fo" + getClosestFontMatch(mbDisplayInfo, getFirstFont(), text) + "]");
		} else {
			Log.info(LOG_ID, "Multitag [fo] not supported");
		}
		
		text = text.replaceAll("\n", "[nl]");
		if(text.endsWith("[nl]")) {
			text = text.substring(0, text.length() - 4);
		}
		
		sb.append(text);
		
		return mb.add(sb.toString());
	}
}
