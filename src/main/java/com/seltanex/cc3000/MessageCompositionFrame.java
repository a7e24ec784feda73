/*
 * Opens a window that hosts a message composition pane for a board of the given width and height,
 * optionally preloaded with an existing sequence. The window passes itself to the pane twice, as
 * sequence requester and as notification target. Notifications about text items hook their edit
 * panels to the window's key events. A finished sequence is handed on to the caller's requester,
 * and the window closes once that requester accepts it. Each constructor sizes and shows the
 * window before returning.
 */
package com.seltanex.cc3000;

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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JFrame;

public class MessageCompositionFrame implements SequenceRequester, ObjectNotifiable
{
	JFrame frame;
	SequenceRequester requester;
	MessageCompositionPane compositionPane;
	
	
	private static Point scrollPoint=new Point();
	
	List messageTransitions;
	List messageItems;
	List messagePanelButtons;
	
	
	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth, int boardHeight, DisplayFontManager fontManager, SequenceRequester requester, OperatingEnvironment env)
	{
		// Delegates to the full constructor with a null data-source model.
		this(fetcher, boardWidth, boardHeight, null, fontManager, requester, env);
	}

	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth, int boardHeight, DataSourcesListModel model, DisplayFontManager fontManager, SequenceRequester requester, OperatingEnvironment env)
	{
		this.requester=requester;
		frame=new JFrame(TR.get("Create/Edit a Message"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Passes this object for both callback parameters, so the pane's notify and
		// handleRequestedSequence calls land in the methods below.
		compositionPane=new MessageCompositionPane(boardWidth,boardHeight,model,fontManager,this,this, fetcher, env);
		frame.getContentPane().add(compositionPane.getGuiComponent());
		// pack makes the frame displayable; the explicit setSize below then replaces the packed
		// size.
		frame.pack();
		
		int[] sizes=new int[3];
		fetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
		
		// Height is the number of board rows times the sum of the three pixel sizes the fetcher
		// fills in, plus 130 pixels of fixed space. For example, 18 rows with sizes summing to 5
		// give 18*5+130 = 220.
		int h=boardHeight*(sizes[0]+sizes[1]+sizes[2])+80+25+25; // 25=menu, 25=button bar
		Rectangle scr=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Width is the usable screen width less 20, capped at 1400. A 1920-wide area gives 1400,
		// and a 1280-wide one gives 1260.
		int w=Math.min(scr.width-20, 1400);

		frame.setSize(w,h);
		frame.setVisible(true);
		compositionPane.getGuiComponent().revalidate();
	}

	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth, int boardHeight, DisplayFontManager fontManager, SequenceRequester requester, Sequence initialSequence, OperatingEnvironment env)
	{
		this(fetcher, boardWidth, boardHeight, null, fontManager, requester, initialSequence, env);
	}

	public MessageCompositionFrame(MediaFetcher fetcher, int boardWidth, int boardHeight, DataSourcesListModel model, DisplayFontManager fontManager, SequenceRequester requester, Sequence initialSequence, OperatingEnvironment env)
	{
		this.requester=requester;
		frame=new JFrame(TR.get("Create/Edit a Message"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		compositionPane=new MessageCompositionPane(boardWidth,boardHeight,model,fontManager,this,this,initialSequence, fetcher, env);
		frame.getContentPane().add(compositionPane.getGuiComponent());
		frame.pack();
		
		int[] sizes=new int[3];
		fetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
		
		// This path reserves only 100 fixed pixels, 30 fewer than the constructor without an
		// initial sequence. It also measures the full screen size rather than the usable window
		// area.
		int h=boardHeight*(sizes[0]+sizes[1]+sizes[2])+80+20;
		Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		int w=Math.min(d.width-20, 1400);

		frame.setSize(w,h);
		// A null argument centers the window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		compositionPane.getGuiComponent().revalidate();
	}

	@Override
	public void notify(Object o) 
	{
		if(o instanceof SequenceItemText)
		{
			SequenceItemText i=(SequenceItemText)o;
			if(i.panel instanceof BoardEditJPanel)
			{
				BoardEditJPanel p=(BoardEditJPanel)i.panel;
				// Registers the board edit panel as a key listener on this frame, so key events
				// delivered to the frame reach the panel.
				frame.addKeyListener(p);
			}
		}
	}

	@Override
	public boolean handleRequestedSequence(Sequence sequence) 
	{
		// Closes the window only when the outer requester accepts the sequence, and returns that
		// requester's answer. On false the window stays open so the user can keep editing.
		if(requester.handleRequestedSequence(sequence))
		{
			frame.dispose();
			return true;
		}
		return false;
	}

}
