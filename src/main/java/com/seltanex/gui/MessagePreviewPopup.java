/*
 * Borderless popup that plays a Sequence on an LED-style board beside a screen point. The
 * constructor starts one SequenceRenderer with its start flag off. previewMessage resizes the
 * board from the media fetcher's pixel sizes, places the popup, points the renderer at the panel
 * and sequence, and turns rendering on. Hiding through hide or setVisible(false) turns rendering
 * off and clears the board, guarded by currentlyPreviewing.
 */
package com.seltanex.gui;

import com.seltanex.formats.Sequence;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class MessagePreviewPopup extends JDialog
{
	private static final long serialVersionUID = 1L;

	BufferJPanel panel;
	SequenceRenderer renderer;
	
	/**
	 * Board size in cells, updated by each previewMessage call; starts at 48 by 27 like the panel.
	 */
	int boardWidth = 48;
	int boardHeight = 27;

	public boolean currentlyPreviewing = false;
	public static final String LOG_ID = "MessagePreviewPopup";
	
	public MessagePreviewPopup(JFrame owner)
	{
		super(owner);
		
		setUndecorated(true);
		
		panel = new BufferJPanel(48, 27);
		
		panel.setLedColor(0x66, 0xBB, 0xFF);
		
		renderer = new SequenceRenderer();
		renderer.setStartSequence(false);
		renderer.start();
		
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createRaisedBevelBorder(), 
				BorderFactory.createLoweredBevelBorder()),
			BorderFactory.createLineBorder(Color.BLACK, 2)));
		
		getContentPane().add(panel);
		
		pack();
	}
	
	public void previewMessage(Sequence sequence, Point location, MediaFetcher mf, 
			int width, int height, DisplayFontManager fm, int minDelay, OperatingEnvironment env)
	{
		int sizes[] = new int[3];
		
		// Fills sizes with three pixel measurements for a width by height board, passed to
		// resizeBoard in that order.
		mf.getPixelDisplaySizes(width, height, sizes, false);

		panel.setType(env.getMessageBoardType());
		panel.resizeBoard(boardWidth=width, boardHeight=height, sizes[0], sizes[1], sizes[2]);
		
		// pack must run before the position math below, which uses the new height.
		pack();
		
		Point position = location;
		int x = position.x;
		int y = position.y;
		// Places the popup 48 pixels right of the point and centred on it vertically, clamped at
		// the top; e.g. y 100 and height 60 give 100 - 30 + 1 = 71.
		x += 48;
		y = Math.max(0, y - (getHeight() >> 1) + 1);
		setLocation(new Point(x, y));

		renderer.setParameters(panel, fm, 1, minDelay, env, new SpecialEffects());
		renderer.setSequence(sequence);
		renderer.setRender(true);
		
		currentlyPreviewing = true;
		setVisible(true);
	}
	
	@Override
	public void hide()
	{
		// The flag is cleared before super.setVisible(false), which in AWT calls hide again, so
		// that nested call does nothing.
		if (currentlyPreviewing)
		{
			renderer.setRender(false);
			currentlyPreviewing = false;
			super.setVisible(false);
			super.hide();
			panel.clearBoard();
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Same cleanup as hide, with the flag cleared first so the nested hide call does nothing.
		if(visible == false && currentlyPreviewing)
		{
			renderer.setRender(false);
			currentlyPreviewing = false;
			panel.clearBoard();
			super.hide();
		}
		super.setVisible(visible);
	}
}
