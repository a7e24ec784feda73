package com.seltanex.commandcenter;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.junit.Test;

/**
 * The action queue's cell of a job whose last unit finishes on the worker thread while the cell
 * is being painted: the cell reads the job's state twice (success first, then whether processing
 * is done).
 */
public class MessageBoardActionListRendererTest
{
	@Test
	public void jobFinishingWhilePaintedShowsAGreenBar()
	{
		MessageBoardAction action = new MessageBoardAction(new PowerUnit[0]) {
			@Override
			protected String processUnit(PowerUnit unit)
			{
				return null;
			}
		};
		// still processing when the paint asks for success, done when it draws the bar
		action.processing = new ArrayList<PowerUnit>() {
			private static final long serialVersionUID = 1L;
			private boolean asked;

			@Override
			public boolean isEmpty()
			{
				boolean done = asked;
				asked = true;
				return done;
			}
		};
		action.guiProgressColorIndex = 5; // a step of the running animation

		MessageBoardActionListRenderer renderer = new MessageBoardActionListRenderer();
		renderer.getListCellRendererComponent(new JList<MessageBoardAction>(new DefaultListModel<MessageBoardAction>()), action, 0, false, false);
		renderer.setSize(200, 36);
		BufferedImage image = new BufferedImage(200, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		renderer.paintComponent(g);
		g.dispose();

		boolean green = false;
		for (int y = 0; y < image.getHeight(); y++)
			green |= (image.getRGB(100, y) & 0xffffff) == 0x00ff00;
		assertTrue("no green progress bar", green);
	}
}
