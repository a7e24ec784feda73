/*
 * Hosts a full-page MessageCompositionPane sized to the console's board. It also acts as that
 * pane's OperatingEnvironment and answers with local-device values: the DisplayController's source
 * daemon, the local server at "localhost", the console's connection manager, and configuration
 * read straight from InformationDaemon. Event listener and data-source subscription calls are
 * accepted and ignored. Focus changes arrive through notify, which steers the on-screen keyboard.
 * The volatile paneVisible flag, set by showPane and cleared by hidePane, decides whether a board
 * panel becomes the keyboard target at once or is only remembered. Every librarian handed out by
 * getLibrarian must be returned through doneWithLibrarian.
 */
package com.seltanex.controlconsole;

import com.seltanex.commandcenter.SequenceItem;
import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ControlPane;
import com.seltanex.util.ObjectNotifiable;

import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * The CreateSequencePane is a container for the full-page
 * MessageCompositionPane used for editing messages.
 */


public class CreateSequencePane extends JPanel implements ControlPane, ObjectNotifiable, OperatingEnvironment {
        private static final long serialVersionUID = 1L;
        MessageCompositionPane mcp;
        /**
         * Holds the last board panel reported through notify. It is kept across hides so that
         * showPane can pass it to setCenter again.
         */
        BoardEditJPanel target = null;
	/**
	 * Declared volatile so that a value written by showPane or hidePane is seen by notify if
	 * notify runs on another thread.
	 */
	volatile boolean paneVisible = false;
        
        public CreateSequencePane(ControlConsole console, DataSourcesListModel dslm) {
		// Create our Message Composition Pane
		mcp = new MessageCompositionPane(ControlConsole.boardWidth, ControlConsole.boardHeight, dslm, ControlConsole.fontManager, console, this, console, this);

		setOpaque(true);

		// A 1x1 GridLayout makes the composition component fill the whole pane.
		setLayout(new GridLayout(1,1));

		add(mcp.getGuiComponent());

		try
		{
			String maxPages = InformationDaemon.getConfiguration("Maximum Message Page Count");

			// An empty setting keeps the composition pane's own page limit. A null or non-numeric
			// value makes parseInt throw NumberFormatException, which is printed and otherwise
			// ignored.
			if (!"".equals(maxPages))
			{
				mcp.setMaximumPages(Integer.parseInt(maxPages));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

        @Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return DisplayController.dc.sourceDaemon;
	}

        @Override
	public boolean useLocalServer()
	{
		return true;
	}

        @Override
	public String getRemoteHostName()
	{
		return "localhost";
	}

        @Override
	public DirectConnectionManager getConnectionManager()
	{
		return ControlConsole.connectionManager;
	}

        @Override
	public boolean useSharedConnection()
	{
		return false;
	}

        @Override
	public void addListener(EventsPacketHandler h)
	{
	}

        @Override
	public void removeListener(EventsPacketHandler h)
	{
	}

        @Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
	}

        @Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
	}

        @Override
	public String getConfiguration(String id)
	{
		return InformationDaemon.getConfiguration(id);
	}

        @Override
	public boolean canDoLineEffects()
	{
		return true;
	}

        @Override
	public String getMessageBoardType() {
		// Only the first display driver is consulted: character-cell boards report "charcell" and
		// all others "fullmatrix".
		if ( DisplayController.dc.displayDrivers[0].isCharacterCell() ){
			return "charcell";
		} else {
			return "fullmatrix";
		}
	}

        @Override
	public Rectangle[][] getCharacterCells() {
		// The cell layout also comes from the first display driver only.
		return DisplayController.dc.displayDrivers[0].getCharacterCells();
	}

	@Override
	public void dispose() {
	}

        @Override
	public void notify(Object o) {
		// The keyboard target is cleared first on every call, so any branch that sets no new
		// target leaves the keyboard with none.
		ScreenKeyboard.getKeyboard().clearTarget();
		if (o instanceof SequenceItem) {
	                Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to sequence item: " + o);
                        SequenceItem i = (SequenceItem) o;
                        if (i.panel instanceof BoardEditJPanel) {
                                target = (BoardEditJPanel) i.panel;
				// While the pane is hidden, the panel is only stored, and showPane passes it to
				// setCenter later.
				if (paneVisible) {
					ScreenKeyboard.getKeyboard().setTarget(target);
				}
                        } else {
                                // A sequence item whose panel is not a board editor sends focus to
                                // the font input instead.
                                mcp.fontInput.requestFocusInWindow();
                        }
                } else if (o instanceof BoardEditJPanel) {
                        target = (BoardEditJPanel) o;
			if (paneVisible) {
				ScreenKeyboard.getKeyboard().setTarget(target);
			}
                } else if (o instanceof JTextComponent) {
        		Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to: " + o);
	                // A text component gets the keyboard even while the pane is hidden, and it
	                // does not replace the stored board target.
	                ScreenKeyboard.getKeyboard().setTarget((JTextComponent) o);
		} else {
	                Log.info("DEBUG DEBUG DEBUG DEBUG", "Don't recognize the component: " + o);
                        mcp.fontInput.requestFocusInWindow();
                }
        }

	public void setSequence(Sequence seq) {
		mcp.setSequence(seq);

	}

        @Override
	public void showPane(boolean forward) {
		paneVisible = true;
	        // Falls back to the pane itself when no board panel has been reported yet.
	        ControlConsole.setCenter(this, (target != null) ? target : this);
	}

        @Override
	public void hidePane() {
		// The flag is cleared before the composition pane is disposed, so later notify calls only
		// store a board panel instead of attaching the keyboard to it.
		paneVisible = false;
		mcp.dispose();
	}

        @Override
	public JComponent getJComponent() { return this; }
        @Override
	public boolean switchTextLanguage() { return false; }

    @Override
    public LibrarianProtocol getLibrarian() {
        // Each call creates and registers a new local client with the librarian server, and it
        // stays registered until it is passed back to doneWithLibrarian.
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        return llp;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
        // Only LocalLibrarianProtocol instances are unregistered. Any other protocol type is
        // logged as an error and left alone.
        if (lp instanceof LocalLibrarianProtocol) {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
        } else {
            Log.error("CREATE_SEQUENCE","doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }

}
