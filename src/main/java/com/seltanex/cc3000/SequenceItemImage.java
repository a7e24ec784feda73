/*
 * A sequence item that holds one Image. The constructor and each accepted edit draw the image's
 * first frame on the board panel as a still preview. Editing asks the MediaFetcher for a
 * replacement image, and EditHandler applies it later. Export wraps the current image in a Message
 * titled "Image".
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.MediaFetcher;

import java.util.Iterator;

import javax.swing.JComponent;

public class SequenceItemImage extends SequenceItem
{
	private Image image;

	public SequenceItemImage(MediaFetcher fetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, Image image) 
	{
		super(fetcher, displayTime, transition, annotations, panel, fontManager);
		this.image = image;
		Iterator i = image.frameIterator(panel.boardWidth(), panel.boardHeight(), displayTime, new DisplayBuffer(panel, fontManager), fontManager, null, 20);
		// next() is called once without hasNext(), so the frame iterator must yield at least one
		// frame. Only that first frame is shown.
		panel.draw((DisplayFrame)i.next(), 0xff);
	}

	public void selectItem()
	{
	}

	public boolean handleText(String text)
	{
		return true;
	}

	public boolean edit(JComponent footprint)
	{
		// request an image.
		mediaFetcher.getImage("", new EditHandler(footprint), image);
		// True is returned at once, and the replacement arrives later through
		// EditHandler.handleImage.
		return true;
	}

	class EditHandler implements ImageRequester {
		JComponent container;

		public EditHandler(JComponent container)
		{
			this.container = container;
		}

		public void handleImage(Image newImage) {
			// A null image leaves the current image and the preview unchanged.
			if (newImage != null) {
				image = newImage;
				image = newImage;
				Iterator i = image.frameIterator(panel.boardWidth(), panel.boardHeight(), displayTime, new DisplayBuffer(panel, fontManager), fontManager, null, 20);
				panel.draw((DisplayFrame)i.next(), 0xff);
				container.repaint();
			}
		}
	}

	/**
	 * The display time given at construction is reused for the exported message.
	 */
	public Sequence toSequenceComponent()
	{
		return new Message(image, "Image", displayTime);
	}
}
