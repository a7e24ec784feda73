package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Library Browser. Allows a user to see the contents of the library and pick
 * one of them.
 */
@SuppressWarnings("serial")
public class LibraryBrowsingPane extends JPanel implements ControlPane, ActionListener, Runnable, AugmentedRunnable, OperatingEnvironment {
	
	private static final String LOG_ID = "GUI";
	
	private final BufferJPanel displayPanel;
	
	private final MediaFetcher mediaFetcher;
		
	private SequenceRequester requester;
	
	private final JList activeLibraryList;
	private final DefaultListModel activeLibraryListModel;
	
	private JButton cancelButton;
	private JButton okButton;	
	
	private SequenceRenderer sequenceRenderer = null;
	
	private final LibrarianProtocol librarian;
	
	// receives the packets from the librarian and hands the delivered items
	// to handlers on the AWT event thread.
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
		
	// these will keep track of some things we want to do later, when the
	// requested items have been delivered
	private final MappedActionQueue itemInsertionQueue = new MappedActionQueue();
	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	private boolean haventRequestedItems = true;
	
	// holds on to the name of the message that has been deleted
	private String deletedSequence = null;
	
	private boolean paneVisible = false;
	
	
	// OperatingEnvironment parameters used by the preview renderer of this pane.
	@Override
	public boolean useLocalServer() { return true; }
	@Override
	public String getRemoteHostName() { return "localhost"; }
	@Override
	public DirectConnectionManager getConnectionManager() { return ControlConsole.connectionManager; }
	@Override
	public LocalSourceProvider getLocalSourceProvider() {return null;} //Not applicable for local
	@Override
	public boolean useSharedConnection() { return false; }
	@Override
	public void addListener(EventsPacketHandler h) {}
	@Override
	public void removeListener(EventsPacketHandler h) {}
	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {}
	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {}
	@Override
	public String getConfiguration(String id) { return InformationDaemon.getConfiguration(id); }
	@Override
	public String getMessageBoardType() {
		// The board type is taken from the first display driver only.
		if (DisplayController.dc.displayDrivers[0].isCharacterCell()) return "charcell";
		return "fullmatrix";
	}
	@Override
	public Rectangle[][] getCharacterCells() { return DisplayController.dc.displayDrivers[0].getCharacterCells(); }
	@Override
	public boolean canDoLineEffects() { return true; }
	@Override
	public LibrarianProtocol getLibrarian() {
		// Each call registers a new local client with the librarian server; it stays registered
		// until it is passed back to doneWithLibrarian.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}
	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
		if (lp instanceof LocalLibrarianProtocol) {
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
		} else {
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
		}
	}
	
	
	/**
	 * Class constructor.
	 * 
	 * @param m the media fetcher used to show messages to the user.
	 * @param r the requester that is informed of the chosen sequence.
	 */
	public LibraryBrowsingPane(MediaFetcher m, SequenceRequester r) {
		
		// save the requester and the media fetcher
		requester = r;
		mediaFetcher = m;
		
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		librarian = llp;
		// Items and lists requested through this librarian come back only through this handler, so
		// it must be registered before showPane issues the first request.
		librarian.addListener(librarianPacketHandler);
		
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
				
		JPanel cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.LINE_AXIS));
		cp.add(Box.createHorizontalGlue());
		displayPanel = new BufferJPanel(ControlConsole.boardWidth, ControlConsole.boardHeight, ControlConsole.previewPixelWidth,ControlConsole.previewLeftPadding, ControlConsole.previewRightPadding); 
		displayPanel.setAlignmentX(0.5F);
		cp.add(displayPanel);
		cp.add(Box.createHorizontalGlue());
		
		panel.add(cp);
				
		activeLibraryListModel = new DefaultListModel();
		activeLibraryList = new JList(activeLibraryListModel);
		
		activeLibraryList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if ( ! e.getValueIsAdjusting() ) {
					try {
						Object item = activeLibraryList.getSelectedValue();
						if ( item != null ) {
							// OK starts disabled and is enabled by the first non-null selection;
							// it is not disabled again when the selection is cleared.
							okButton.setEnabled(true);
							// Each settled selection fetches the item, which itemInsertionPacket
							// shows in the preview; selections made while the mouse is still
							// dragging are skipped.
							librarian.requestItem(item.toString());
						}
					} catch (IOException ex) {
						mediaFetcher.showText(TR.get("Error fetching item: ") + ex.toString());
					}
				}
			}
		});
		
		activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane sp = new JScrollPane(activeLibraryList);
		panel.add(sp);
		
		// A very large preferred and maximum size lets the list take up all room the box layout
		// leaves over.
		Dimension d = new Dimension(10000,10000);
		sp.setPreferredSize(d);
		sp.setMaximumSize(d);
				
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		panel.add(bp);
		bp.add(Box.createHorizontalGlue());
		
		JButton button;
		
		cancelButton = button = new JButton(TR.get("Cancel"));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(20));
		
		okButton = button = new JButton(TR.get("OK"));
		button.setBackground(ControlConsole.OK_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		button.setEnabled(false);
		bp.add(button);
		button.addActionListener(this);		
	}
	
	
	// when the cancel (Cancel) button is pressed, stop the preview and hand
	// no sequence to the requester; when the (OK) button is pressed, stop the
	// preview, queue the delivery of the selected item to the requester and
	// ask the librarian for that item.
	@Override
	public void actionPerformed(ActionEvent ev) {
		
		Object source = ev.getSource();
		
		if ( source == cancelButton ) {
			if (sequenceRenderer != null) {
				sequenceRenderer.setRender(false);
			}
			displayPanel.clearBoard();
			// Cancel hands null to the requester to mean no sequence was chosen.
			requester.handleRequestedSequence(null);
		}
		
		if ( source == okButton ) {
			try {
				Object selectedValue = activeLibraryList.getSelectedValue();
				if ( selectedValue != null ) {
					if (sequenceRenderer != null) {
						sequenceRenderer.setRender(false);
					}
					displayPanel.clearBoard();
					// Clearing the flag first keeps the requested item from being drawn into the
					// preview after it has been stopped and cleared.
					paneVisible = false;
					
					String title = selectedValue.toString();
					// The action is queued before the request, so the reply cannot arrive with
					// nothing waiting for its title; run(Object) then hands the sequence to the
					// requester.
					itemInsertionQueue.add(title, (AugmentedRunnable) this);
					librarian.requestItem(title);
				} else {
					mediaFetcher.showText(TR.get("You must select a message before you can edit it."));					
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Cannot set the active message: ") + ex);
			}
		}
	}

	/**
	 * Removes the saved deleted sequence from the list model, if there is one.
	 * 
	 * This is run on the AWT event thread after a deletion acknowledgement arrives.
	 */
	@Override
	public void run() {
		// Clearing the field after removal makes extra scheduled runs do nothing.
		if ( deletedSequence != null ) {
			activeLibraryListModel.removeElement(deletedSequence);
			deletedSequence = null;
		}
	}
	
	
	/**
	 * Informs the requester of the fetched sequence
	 */
	@Override
	public void run(Object o) {
		// A null requester or a value that is not a Sequence is ignored, so nothing is delivered.
		if ( requester != null && o instanceof Sequence ) {
			requester.handleRequestedSequence((Sequence) o);
		}
	}
	
	
	/**
	 * Set the requester that will be informed of the sequence.
	 */
	public void setRequester(SequenceRequester r) {
		requester = r;
	}
	
		
	/**
	 * ControlPane interface method for displaying this pane.
	 */
	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		
		// The renderer is checked out each time the pane is shown and handed back in hidePane, so
		// it is only valid while the pane is visible.
		sequenceRenderer = SequenceRendererThreadPool.checkOutThread(this);
		sequenceRenderer.setParameters(displayPanel, ControlConsole.fontManager, ControlConsole.latency, ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);

		try {			
			// The list and active library are asked for only once per pane; later showings keep
			// the model filled from the first request instead of clearing and reloading it.
			if ( haventRequestedItems ) {
				// request the list of sequences and the active library
				activeLibraryListModel.clear();
				// Two replies fill the model: the item list arrives as one packet, while the
				// active library reply leads to one list packet per auxiliary library.
				librarian.requestItemList();
				librarian.queryActiveLibrary();
				
				haventRequestedItems = false;
			} 		
			
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
			mediaFetcher.showText(TR.get("Unable to read the library:") + " " + ex);
		}
		
		paneVisible = true;
	}
	
	
	@Override
	public void hidePane() {
		paneVisible = false;
		SequenceRendererThreadPool.returnThread(this);
		displayPanel.clearBoard();
		// An index of -1 clears the selection, so the next showing starts with nothing selected.
		activeLibraryList.setSelectedIndex(-1);		
	}
	
	
	/**
	 * ControlPane interface method for returning this Swing Component
	 */
	@Override
	public JComponent getJComponent() {
		return this;
	}
	

	/**
	 * ControlPane interface method for getting notified when the language has changed.
	 */
	@Override
	public boolean switchTextLanguage() {
		okButton.setText(TR.get("OK"));
		cancelButton.setText(TR.get("Cancel"));
		return true;
	}
	
	@Override
	public void dispose() {
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}
	
	
	/**
	 * This class is used to handle packets coming from the Librarian. It either
	 * schedules the packet for additional action on the AWT event thread, or
	 * does it directly.
	 *
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		
		
		// shows the delivered item in the preview while the pane is visible, and
		// runs any action queued for it on the AWT event thread.
		@Override
		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			
			// get the new item and its title, preview it, and schedule
			// it for delivery...
			Sequence seq = p.getItem();
			String seqTitle = seq.getTitle();
			// The preview renderer exists only between showPane and hidePane; paneVisible guards
			// the use of a renderer that may already be returned to the pool.
			if ( paneVisible ) {
				sequenceRenderer.setRender(false);
				sequenceRenderer.setSequence(seq);
			}
			// Runs whatever was queued for this title, such as the OK button's delivery to the
			// requester; an item fetched only for preview can have no queued action.
			SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(seqTitle, seq));
		}
		
		
		// runs any action queued for the delivered library item on the AWT event thread.
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			Sequence sequence = p.getItem();
			SwingUtilities.invokeLater(
				itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence)
			);
		}
		
		
		// deals with deletion acknowledgements from the librarian
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			
			// save the name of the deleted sequence, then schedule run() to
			// remove it from the list model
			deletedSequence = p.getTitle();
			SwingUtilities.invokeLater(LibraryBrowsingPane.this);
		}
		
		
		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {}
		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}
		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}
		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}

		
		// Handles the list of sequences obtained from the librarian, as
		// packaged up in the LibrarianItemListPacket...
		@Override
		public synchronized void itemListPacket(LibrarianItemListPacket p) {
			SwingUtilities.invokeLater(
				new ItemListRunnable(p.getItems())
			);
		}

		final class ItemListRunnable implements Runnable {
			
			String[] sequences;
			
			public ItemListRunnable(String[] s) {
				sequences = s;
			}
			
			public void run() {
				// Each list packet is appended to the model, so the main library and every
				// auxiliary library add their names in arrival order; only each batch is sorted,
				// not the whole list.
				activeLibraryListModel.ensureCapacity(sequences.length+2);
				// Sorts the array that came from the packet in place before adding its names.
				Arrays.sort(sequences);
				for (int i = 0; i < sequences.length; ++i) {
					activeLibraryListModel.addElement(sequences[i]);
				}
			}
		}

		
		// Handles the list of sequences obtained from the librarian, as
		// packaged up in the LibrarianLibraryItemListPacket...
		@Override
		public synchronized void libraryItemListPacket(final LibrarianLibraryItemListPacket p) {
			SwingUtilities.invokeLater( new ItemListRunnable(p.getItems()) );	
		}
		
		
		// asks the librarian for the list of auxiliary libraries of the
		// active library...
		@Override
		public synchronized void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			try {
				librarian.queryAuxiliaryLibraryList(p.getLibraryName());
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Error: ") + ex);
				ex.printStackTrace();
			}
		}
		
		
		// requests the item list of each auxiliary library...
		@Override
		public synchronized void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p) {
			String[] libraries = p.getAuxiliaryLibraries();
			
			// One request is sent per library; a failure on one is reported and the loop continues
			// with the rest.
			for ( int i = 0 ; i < libraries.length ; ++i ) {
				try {
					librarian.requestLibraryItemList(libraries[i]);
				} catch (IOException ex) {
					mediaFetcher.showText(TR.get("Error: ") + ex);
					ex.printStackTrace();
				}
			}
		}
		
		
		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			mediaFetcher.showText(p.getError());
			System.out.println("Librarian Protocol Error: " + p.getError());
		}
		
		
		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			System.out.println("Darn! No such message: " + p.getLibraryName() + ": " + p.getSequenceName());
		}
	}
}
