/*
 * Puts a MessageCompositionPane in its own JFrame sized to the board, for creating a new message
 * or editing an existing one. The frame sits between the pane and the caller's SequenceRequester:
 * a finished sequence is passed on, and the frame closes only when the caller accepts it. Through
 * notify it also forwards key events from the frame to board edit panels the pane reports.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.SequenceRequester;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class MessageCompositionFrame implements SequenceRequester,
ObjectNotifiable {
	JFrame frame;
	SequenceRequester requester;
	MessageCompositionPane compositionPane;

	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth,
			int boardHeight, DisplayFontManager fontManager,
			SequenceRequester requester, OperatingEnvironment env) {
		this(fetcher, boardWidth, boardHeight, null, fontManager, requester,
				env);
	}

	/**
	 * This is for "New" messages (instead of editing existing messages.)
	 * 
	 */
	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth,
			int boardHeight, DataSourcesListModel model,
			DisplayFontManager fontManager, SequenceRequester requester,
			OperatingEnvironment env) {
		this.requester = requester;
		frame = new JFrame(TR.get("Create/Edit a Message"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		compositionPane = new MessageCompositionPane(boardWidth, boardHeight,
				model, fontManager, this, this, fetcher, env);
		frame.getContentPane().add(compositionPane.getGuiComponent());

		{
			int[] sizes = new int[3];
			fetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
			// Height is boardHeight times the sum of the three sizes filled in above, plus 130
			// pixels. For example, boardHeight 48 with sizes {4, 1, 1} gives 48 * 6 + 130 = 418.
			int h = boardHeight * (sizes[0] + sizes[1] + sizes[2]) + 80 + 25
					+ 25;

			Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getMaximumWindowBounds();
			// Falls back to the full screen width when the usable window bounds report no width.
			if ( scr.width < 1 )
			{
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				scr.width = d.width;
			}
			// Width is capped at 1400 and kept 20 pixels under the screen width: a 1920-wide
			// screen gives 1400, a 1280-wide one gives 1260.
			int w = Math.min( scr.width - 20, 1400 );
			frame.setSize(w, h);
		}

		frame.setVisible(true);
		compositionPane.getGuiComponent().revalidate();
	}

	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth,
			int boardHeight, DisplayFontManager fontManager,
			SequenceRequester requester, Sequence initialSequence,
			OperatingEnvironment env) {
		this(fetcher, boardWidth, boardHeight, null, fontManager, requester,
				initialSequence, env);
	}

	/**
	 * This one is for editing an existing sequence.
	 * 
	 */
	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth,
			int boardHeight, DataSourcesListModel model,
			DisplayFontManager fontManager, SequenceRequester requester,
			Sequence initialSequence, OperatingEnvironment env) {
		this.requester = requester;

		frame = new JFrame(TR.get("Create/Edit a Message"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		compositionPane = new MessageCompositionPane(boardWidth, boardHeight,
				model, fontManager, this, this, initialSequence, fetcher, env);
		compositionPane.setParent(compositionPane.getGuiComponent());
		frame.getContentPane().add(compositionPane.getGuiComponent());

		{
			int[] sizes = new int[3];
			fetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
			// Adds 100 pixels of margin here, against 130 for a new message.
			int h = boardHeight * (sizes[0] + sizes[1] + sizes[2]) + 80 + 20;
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			int w = Math.min(d.width - 20, 1400);
			frame.setSize(w, h);
		}
		// Centred over the main command center window; the new-message constructor leaves
		// placement to the default.
		frame.setLocationRelativeTo( CommandCenter.frame );
		frame.setVisible(true);
		compositionPane.getGuiComponent().revalidate();
	}

	@Override
	public void notify(Object object) {
		if (object instanceof SequenceItemText) {
			SequenceItemText text = (SequenceItemText) object;
			if (text.panel instanceof BoardEditJPanel) {
				BoardEditJPanel editPanel = (BoardEditJPanel) text.panel;
				// Lets key presses on the frame reach the board edit panel; any other notification
				// is ignored.
				frame.addKeyListener(editPanel);
			}
		}
	}

	@Override
	public boolean handleRequestedSequence(Sequence sequence) {
		// A false answer leaves the frame open so the user can keep editing.
		if (requester.handleRequestedSequence(sequence)) {
			frame.dispose();
			return true;
		}
		return false;
	}

}
