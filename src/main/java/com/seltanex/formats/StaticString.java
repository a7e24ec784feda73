package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class StaticString extends MessageData
{
	private String text;
	
	public StaticString()
	{
	}
	
	public StaticString(DataInput in) throws IOException
	{
		text = in.readUTF();
	}

	public StaticString(String s)
	{
		text = s;
	}

	public StaticString(StaticString s)
	{
		text = s.text;
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(0);
		out.writeUTF(text);
	}

	public final String getText()
	{
		return text;
	}

	@Override
	public final String toString()
	{
		return text;
	}
	
	@Override
	public final String getTitle()
	{
		return text;
	}
	
	@Override
	public void dispose()
	{
		frameIterator=null;
		displayFrame=null;
	}
	
	@Override
	public String renderingProblem()
	{
		return null;
	}
	
	@NotSaved
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		FrameIterator(int width, int height, DisplayBuffer displayBuffer, int displayTime, OperatingEnvironment env)
		{
			if(displayFrame == null)
			{
				// Not already cached.
				displayBuffer.drawAutomaticText(text, env.getCharacterCells());
				displayFrame = new DisplayFrame(displayBuffer.getBuffer(), true);
				displayFrame.setDisplayTime(displayTime);
			}
			ready = true;
		}
		
		public void reset()
		{
			ready = true;
		}
		
		boolean ready;
		
		@Override
		public boolean hasNext()
		{
			return ready;
		}
		
		@Override
		public DisplayFrame next()
		{
			ready = false;
			return displayFrame;
		}
		
		@Override
		public void remove()
		{
			// Operation not needed
		}
	}
	
	@Transient
	FrameIterator frameIterator = null;
	
	@Override
	public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		if(frameIterator==null)
			frameIterator=new FrameIterator(width, height, displayBuffer, displayTime, env);
		else
			frameIterator.reset();
		
		return frameIterator;
	}
	
	@Override
	public void invalidateDisplayCaches()
	{
		frameIterator=null;
		displayFrame=null;
	}
	
	@Transient
	DisplayFrame displayFrame = null;
	
	@Override
	public boolean equals(Object o)
	{
		if(o==null) return false;
		if(this == o) return true;
		if(o instanceof StaticString == false) return false;
		return text.equals(((StaticString) o).text);
	}
	
	@Override
	public int hashCode()
	{
		return text.hashCode();
	}
	
	@Override
	public String getPrettyText()
	{
		return text;
	}
	
	private final boolean message_debug = false;
	
	@Override
	
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException
	{
		String text = this.text.toUpperCase();

		// This is the MultiString that will be returned. It is complicated only because of the instructions needed when jumping the line [nl] & new page [np]
		MultiBuilder mb = new MultiBuilder();
		
		//this builder holds the MULTI text built up page by page
		StringBuilder addToMulti = new StringBuilder();
		
		//set of tags the current sign is capable of
		Set<String> supportedMultiTags = mbDisplayInfo.getSupportedMultiTags();

		//alignment
		if(text.length() > 0)
		{
			if(supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("jl"))
			{
				addToMulti.append("[jl3]");
			}
			
			NullDisplayPanel panel = new NullDisplayPanel(mbDisplayInfo.getSignPanelDescription(0).boardWidth, mbDisplayInfo.getSignPanelDescription(0).boardHeight);
			DisplayBuffer db = new DisplayBuffer(panel, mbDisplayInfo.getUnitDisplayFontManager()); //create a buffer for testing to see if a string will fit on a sign
			String[] pages = text.split("\\s+\\|\\s+");
			//loop over the message pages to create a line separator for each one
			for(int page = 0; page < pages.length; page++)
			{
				String current_page = pages[page].trim().replaceAll("\\s+\\/\\s+", " ");
				DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(current_page);

				if(!db.drawAutomaticText(current_page, null, li))
				{
					String msg = "This message will not fit on the selected sign." ;
					throw new TextDoesNotFitOnDisplayException(msg);
				}
				//starting with page 2, use multitag to start new page [np]
				if(page != 0)
				{
					if(supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("np"))
						addToMulti.append("[np]");
				}
				
				//tag fonts
				if(supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("fo"))
					addToMulti.append("[fo" + li.font.ntcipNumericID + "]");

				//compare each character's row with the next one to find where the layout broke the text into lines
				
				int[] yCoords = li.y;
				int lineBreak = 0;
				StringBuilder chars = new StringBuilder();
				
				for(int i=0; i<yCoords.length-1; ++i)
				{
					if(yCoords[i] != yCoords[i+1])
					{
						chars.append(current_page.substring(li.codeToCharPosition(lineBreak),li.codeToCharPosition(i+1)) + "[nl]");
						lineBreak = i+1;
					} //else if it's part of this line, keep adding to the current buffer
				}
				chars.append(current_page.substring(li.codeToCharPosition(lineBreak), current_page.length()));
				
				String s = chars.toString().replaceAll("\\s+\\[nl\\]","[nl]").replaceAll("\\[nl\\]\\s+","[nl]");

				//finally, append the page's text to the MULTI string
				addToMulti.append(s);
			}
			mb.add(addToMulti.toString());
			return mb;
		}
		return mb.add("");
	}
}
