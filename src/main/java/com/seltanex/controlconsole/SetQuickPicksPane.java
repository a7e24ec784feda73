/*
 * Lets the operator choose which messages belong to the Quick Picks library: the left list shows
 * every message in the librarian's main library, the right list shows the members of Quick Picks,
 * and a preview panel renders whichever one is selected. Button presses and selections send
 * requests through the librarian protocol, and replies come back on MyLibrarianPacketHandler,
 * which posts the work to the Swing event thread with invokeLater. Adding or removing a title
 * records it in addList or removeList, queues this pane in itemInsertionQueue under that title and
 * fetches the item; run(Object) finishes the change when the item, or a no-such-sequence reply,
 * arrives. showPane registers the handler and checks out the renderer that itemInsertionPacket
 * feeds; hidePane undoes both.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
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
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts both as the pane and as the OperatingEnvironment handed to its own preview renderer, and
 * implements Runnable and AugmentedRunnable so it can be posted to the event thread for deletions
 * and queued per title for add and remove.
 */
public class SetQuickPicksPane extends JPanel implements ControlPane, ActionListener, Runnable, SequenceRequester,AugmentedRunnable,OperatingEnvironment,ListSelectionListener
{
	/**
	 * Receives librarian replies; its setProtocolHandler is the only place the librarian field
	 * below is assigned.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	private final BufferJPanel displayPanel;
	private final MediaFetcher mediaFetcher;
	private final JList activeLibraryList;
	private final JList qpLibraryList;
	private final DefaultListModel activeLibraryListModel;
	private final DefaultListModel qpLibraryListModel;
	private JButton cancelButton;
	private JButton okButton;
	private JButton addButton;
	private JButton newButton;
	private JButton removeButton;
	private JLabel libraryLabel;
	private JLabel qpLabel;
	
	/**
	 * Checked out of the shared pool in showPane and returned in hidePane, so it is null before
	 * the first showPane.
	 */
	private SequenceRenderer sequenceRenderer = null;
	private LibrarianProtocol librarian;

	/**
	 * Name of the library holding Quick Picks; the main library is addressed by the empty name, as
	 * insertionAcknowledgementPacket shows.
	 */
	private static final String QP_LIBRARY = "QuickPicks";
	
	/**
	 * Actions keyed by title, run with the item-insertion or no-such-sequence packet for that
	 * title; add and remove queue this pane here.
	 */
	private final MappedActionQueue itemInsertionQueue = new MappedActionQueue();
	private final MappedActionQueue insertionActions = new MappedActionQueue();
	/**
	 * Actions keyed by library name and title, run with the sequence when a library item insertion
	 * for that pair arrives.
	 */
	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	
	/**
	 * Written by deletionAcknowledgementPacket on the librarian's thread, then consumed and reset
	 * to null by run() on the event thread.
	 */
	private String deletedLibrary = null;
	private String deletedSequence = null;

	/**
	 * Titles waiting for their fetched item before being placed in, or deleted from, Quick Picks;
	 * one entry per button press, removed one occurrence at a time.
	 */
	private final ArrayList addList = new ArrayList();
	private final ArrayList removeList = new ArrayList();

	public SetQuickPicksPane(MediaFetcher fetcher)
	{
		mediaFetcher = fetcher;

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// first row

		JPanel panel0 = new JPanel();

		panel0.setLayout(new BoxLayout(panel0, BoxLayout.LINE_AXIS));

		add(panel0);

		libraryLabel = new JLabel(TR.get(" Message Library"));
		
		panel0.add(libraryLabel);
		libraryLabel.setAlignmentY(1);
		panel0.add(Box.createHorizontalGlue());

		// Preview of the selected message, sized from the console's board geometry.
		displayPanel = new BufferJPanel(
			ControlConsole.boardWidth,
			ControlConsole.boardHeight,
			ControlConsole.previewPixelWidth,
			ControlConsole.previewLeftPadding,
			ControlConsole.previewRightPadding);
		displayPanel.setAlignmentY(1);
		panel0.add(displayPanel);

		panel0.add(Box.createHorizontalGlue());

		qpLabel = new JLabel(TR.get(" Quick Picks "));
		
		panel0.add(qpLabel);
		qpLabel.setAlignmentY(1);
		
		// second row

		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.LINE_AXIS));
		add(panel1);

		activeLibraryListModel = new DefaultListModel();
		activeLibraryList = new JList(activeLibraryListModel);
		activeLibraryList.addListSelectionListener(this);
		activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scroll = new JScrollPane(activeLibraryList);
		panel1.add(scroll);
		// Oversized preferred and maximum sizes let the two list scroll panes share the row's
		// width instead of staying at their lists' natural size.
		scroll.setPreferredSize(new Dimension(10000, 10000));
		scroll.setMaximumSize(new Dimension(10000, 10000));

		JPanel middleButtonPanel = new JPanel();

		middleButtonPanel.setLayout(new BoxLayout(middleButtonPanel, BoxLayout.PAGE_AXIS));
		panel1.add(middleButtonPanel);

		middleButtonPanel.add(Box.createVerticalGlue());
		addButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		addButton.addActionListener(this);
		addButton.setMargin(ControlConsole.buttonMargins);
		middleButtonPanel.add(addButton);

		middleButtonPanel.add(Box.createVerticalStrut(12));
		
		newButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
		newButton.addActionListener(this);
		newButton.setMargin(ControlConsole.buttonMargins);
		middleButtonPanel.add(newButton);
		// New messages cannot be created when the configuration turns local editing off.
		if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) newButton.setEnabled(false);

		middleButtonPanel.add(Box.createVerticalStrut(12));

		removeButton = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		removeButton.addActionListener(this);
		removeButton.setMargin(ControlConsole.buttonMargins);
		middleButtonPanel.add(removeButton);

		middleButtonPanel.add(Box.createVerticalGlue());

		qpLibraryListModel = new DefaultListModel();
		qpLibraryList = new JList(qpLibraryListModel);
		qpLibraryList.addListSelectionListener(this);
		qpLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scroll = new JScrollPane(qpLibraryList);
		panel1.add(scroll);
		scroll.setPreferredSize(new Dimension(10000, 10000));
		scroll.setMaximumSize(new Dimension(10000, 10000));

		// third row

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
		add(panel2);
		panel2.add(Box.createHorizontalGlue());

		okButton = new JButton(TR.get("Finished"));
		okButton.setMargin(ControlConsole.buttonMargins);
		panel2.add(okButton);
		okButton.addActionListener(this);
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		Object source = e.getSource();

		if(source == activeLibraryList)
		{
			// Only the final event of a selection change is acted on.
			if(e.getValueIsAdjusting() == false)
			{
				try
				{
					Object fileName = activeLibraryList.getSelectedValue();

					if(fileName != null)
					{
						// Clearing the other list keeps one selection at a time; any event this
						// fires for that list finds no selected value there and so requests
						// nothing.
						qpLibraryList.clearSelection();
						// The reply reaches itemInsertionPacket, which loads the item into the
						// preview.
						librarian.requestItem(fileName.toString());
					}
				}
				catch(IOException ex)
				{
					System.out.println("Error fetching item: " + ex.toString());
				}

			}
		}
		if(source == qpLibraryList)
		{
			if(e.getValueIsAdjusting() == false)
			{
				try
				{
					Object fileName = qpLibraryList.getSelectedValue();

					if(fileName != null)
					{
						activeLibraryList.clearSelection();
						librarian.requestItem(fileName.toString());
					}
				}
				catch(IOException ex)
				{
					System.out.println("Error fetching item: " + ex.toString());
				}

			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if(source == cancelButton)
		{
			ControlConsole.goBack();
		}
		if(source == okButton)
		{
			ControlConsole.goBack();
		}
		if(source == addButton)
		{
			// Capacity depends on board width: a board 80 wide holds 6 Quick Picks, one 96 wide
			// holds 4.
			int maxItems = (ControlConsole.boardWidth <= 80) ? 6 : 4;

			if(qpLibraryListModel.getSize() >= maxItems)
			{
				mediaFetcher.showText(TR.get("Quick Picks is full."));
				return;
			}

			Object obj = activeLibraryList.getSelectedValue();

			if(obj == null)
			{
				mediaFetcher.showText(TR.get("You must select a message."));
				return;
			}

			try
			{
				String seqTitle = obj.toString();
				// Queued before the request so the action is in place when the item reply arrives;
				// run(Object) then finds the title in addList and adds it to Quick Picks.
				itemInsertionQueue.add(seqTitle,(AugmentedRunnable) this);
				addList.add(seqTitle);
				librarian.requestItem(seqTitle);
				
			}
			catch(IOException ex)
			{
				ex.printStackTrace();

				mediaFetcher.showText(
					TR.get("Error: ") + ex
				);
			}
			
		}
		if(source == newButton)
		{
			int maxItems = (ControlConsole.boardWidth <= 80) ? 6 : 4;

			if(qpLibraryListModel.getSize() >= maxItems)
			{
				mediaFetcher.showText(TR.get("Quick Picks is full."));
				return;
			}


			// The finished sequence comes back through handleRequestedSequence.
			mediaFetcher.getNewSequence("New Message", this);
		}
		if(source == removeButton)
		{
			Object obj = qpLibraryList.getSelectedValue();

			if(obj == null)
			{
				mediaFetcher.showText(TR.get("You must select a message."));
				return;
			}

			try
			{
				String seqTitle = obj.toString();
				// Same queued action as adding; the removeList entry makes run(Object) delete the
				// title from Quick Picks, whether the item or a no-such-sequence reply arrives.
				itemInsertionQueue.add(seqTitle,(AugmentedRunnable) this);
				removeList.add(seqTitle);
				librarian.requestItem(seqTitle);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();

				mediaFetcher.showText(
					TR.get("Error: ") + ex
				);
			}
		}
	}

	// callback from MediaFetcher
	@Override
	public boolean handleRequestedSequence(final Sequence sequence)
	{
		// Nothing was created, so nothing is saved and true is returned.
		if(sequence == null) return true;

		String seqTitle = sequence.getTitle();

		// A new buffer whose title is already in the main library goes through a title prompt loop
		// before saving; any other sequence is saved at once.
		if(sequence instanceof SequenceBuffer && activeLibraryListModel.contains(seqTitle))
		{
			// Entering the same title twice in a row confirms an overwrite. Trace with existing
			// title A: the first call sees lastText empty, finds A taken and prompts with A as
			// default; if OK returns A it equals lastText and is saved as A; if a free title B is
			// entered it is saved as B; a null answer ends the loop without saving.
			final TextRequester titleRequester = new TextRequester() {
				/* package */ String lastText = "";

				@Override
				public void handleText(String title)
				{
					if(title == null) return;

					if(title.equals(lastText))
					{
						((SequenceBuffer)sequence).setTitle(title);

						insertIntoLibrary(sequence);
					}
					else
					{
						if(sequence instanceof SequenceBuffer && activeLibraryListModel.contains(title))
						{
							// The prompt calls this same requester back with the answer, so the
							// loop goes on until a free title, a repeated title or null.
							mediaFetcher.getString(SetQuickPicksPane.this,
								TR.get("The message")+" \"" + title + "\" "+
								TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
								this, title
							);
						}
						else
						{
							((SequenceBuffer)sequence).setTitle(title);
							insertIntoLibrary(sequence);
						}
					}

					// Remembered so the next answer can be recognised as a confirmation.
					lastText = title;
				}
			};

			titleRequester.handleText(seqTitle);

			return true;
		}
		else
		{
			return insertIntoLibrary(sequence);
		}
	}

	/**
	 * Saves the sequence to the main library and then lists it in Quick Picks; on an IOException
	 * it shows the error and returns false.
	 */
	private boolean insertIntoLibrary(final Sequence sequence)
	{
		try
		{
			librarian.sendItem(sequence);
			librarian.sendLibraryItem(QP_LIBRARY, sequence);
			
		}
		catch(IOException ex)
		{
			ex.printStackTrace();

			mediaFetcher.showText(TR.get("Unable to save message:")+" " + ex);

			return false;
		}

		return true;
	}

	@Override
	public void run()
	{
		// Posted by deletionAcknowledgementPacket; a deletion acknowledged for Quick Picks drops
		// the title from the right list, one for any other library from the left list.
		if(deletedSequence != null)
		{
			if(deletedLibrary != null && deletedLibrary.equals(QP_LIBRARY))
			{
				qpLibraryListModel.removeElement(deletedSequence);
			}
			else
			{
				activeLibraryListModel.removeElement(deletedSequence);
			}

			// Reset so a later run with no new acknowledgement changes nothing.
			deletedSequence = null;
			deletedLibrary = null;
		}
	}

	@Override
	public void run(Object obj)
	{
		boolean isLibraryItemInsertion = obj instanceof LibrarianLibraryItemInsertionPacket;
		
		if(obj instanceof LibrarianItemInsertionPacket)
		{
			LibrarianItemInsertionPacket dip = (LibrarianItemInsertionPacket)obj;

			Sequence sequence = dip.getItem();
			String seqName = sequence.getTitle();
			
			// Removing one occurrence pairs each reply with one button press; a title waiting in
			// both lists is both added and deleted.
			if(addList.contains(seqName))
			{
				addList.remove(addList.indexOf(seqName));
				try
				{
					librarian.sendLibraryItem(QP_LIBRARY,sequence);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					mediaFetcher.showText(TR.get("Error: ") + ex);
				}
			}			
			if(removeList.contains(seqName))
			{
				removeList.remove(removeList.indexOf(seqName));
				try
				{
					librarian.deleteLibraryItem(QP_LIBRARY,seqName);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					mediaFetcher.showText(TR.get("Error: ") + ex);
				}
			}
		}
		// Lets a title missing from the main library still be removed from Quick Picks.
		if(obj instanceof LibrarianNoSuchSequencePacket)
		{
			LibrarianNoSuchSequencePacket dip = (LibrarianNoSuchSequencePacket)obj;
			String seqName = dip.getSequenceName();
			
			if(removeList.contains(seqName))
			{
				removeList.remove(removeList.indexOf(seqName));
				try
				{
					librarian.deleteLibraryItem(QP_LIBRARY,seqName);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					mediaFetcher.showText(TR.get("Error: ") + ex);
				}
			}
		}
	}

	@Override
	public void showPane(boolean forward)
	{
		// Lets librarian replies reach this pane while it is shown.
		ControlConsole.librarian.addListener(librarianPacketHandler);
		ControlConsole.setCenter(this, null);

		// The renderer draws into displayPanel and receives this pane as its operating
		// environment.
		sequenceRenderer = SequenceRendererThreadPool.checkOutThread(this);
		sequenceRenderer.setParameters(
			displayPanel,
			ControlConsole.fontManager,
			ControlConsole.latency,
			ControlConsole.drawLatency,
			this,DisplayController.dc.specialEffects
		);
		
		try
		{
			// The replies refill the two lists through ItemListRunnable and
			// LibraryItemListRunnable.
			librarian.requestItemList();
			librarian.requestLibraryItemList(QP_LIBRARY);
		}
		catch(IOException ex)
		{
			mediaFetcher.showText(
				TR.get("Unable to fetch library information: ")
				+
				ex
			);

			ex.printStackTrace();
			return;
		}
	}

	@Override
	public void hidePane()
	{
		// Stops replies and returns the renderer so the hidden pane holds no pool thread;
		// selections are cleared so the next showing starts with none.
		ControlConsole.librarian.removeListener(librarianPacketHandler);

		SequenceRendererThreadPool.returnThread(this);

		displayPanel.clearBoard();
		activeLibraryList.clearSelection();
		qpLibraryList.clearSelection();
		
	}

	@Override
	public JComponent getJComponent()
	{
		return this;
	}

	@Override
	public boolean switchTextLanguage()
	{
		libraryLabel.setText(TR.get(" Message Library"));
		qpLabel.setText(TR.get("Current Quick Picks "));
		return true;
	}

	@Override
	public void dispose()
	{
		System.out.println("FIXME: implement " + getClass() + ".dispose()!");
	}

	/**
	 * Silly librarian handler.
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			// Sets the protocol that every request in this pane goes through.
			librarian = p;
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			// do nothing
		}

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p)
		{
			// do nothing
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			// do nothing
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
		{
			// do nothing
		}

		@Override
		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			// load the item into the preview renderer without rendering, then run the actions queued for its title
			Sequence seq = p.getItem();
			String seqTitle = seq.getTitle();
			sequenceRenderer.setRender(false);
			sequenceRenderer.setSequence(seq);
			SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(seqTitle,p));
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			// Runs the actions queued in itemActions for this library and title on the event
			// thread, passing the sequence.
			final Sequence sequence = p.getItem();

			SwingUtilities.invokeLater(
				itemActions.getInvokeableQueueRunner(
					p.getLibraryName(), sequence.getTitle(), sequence
				)
			);
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// List models are changed from runnables posted to the event thread, so the refill is
			// posted too.
			SwingUtilities.invokeLater(new ItemListRunnable(p));
		}

		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p)
			{
				this.p = p;
			}

			@Override
			public void run()
			{
				final String[] sequences = p.getItems();

				// Replaces the whole list; sorting in String order matches the compareTo scan used
				// when acknowledgements insert single titles, so the list stays ordered.
				activeLibraryListModel.clear();
				activeLibraryListModel.ensureCapacity(sequences.length + 2);

				// Sorts the array returned by getItems in place.
				Arrays.sort(sequences);

				for(int i = 0; i < sequences.length; i++)
				{
					activeLibraryListModel.addElement(sequences[i]);
				}
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			// Item lists for any other library are ignored.
			if(p.getLibraryName().equals(QP_LIBRARY))
			{
				SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
			}
		}

		final class LibraryItemListRunnable implements Runnable
		{
			private final LibrarianLibraryItemListPacket p;

			public LibraryItemListRunnable(LibrarianLibraryItemListPacket p)
			{
				this.p = p;
			}

			@Override
			public void run()
			{
				final String[] sequences = p.getItems();

				qpLibraryListModel.clear();
				qpLibraryListModel.ensureCapacity(sequences.length + 2);

				Arrays.sort(sequences);

				for(int i = 0; i < sequences.length; i++)
				{
					qpLibraryListModel.addElement(sequences[i]);
				}
			}
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			// Stored for run(), which applies the removal on the event thread.
			deletedLibrary = p.getLibrary();
			deletedSequence = p.getTitle();

			SwingUtilities.invokeLater(SetQuickPicksPane.this);
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			mediaFetcher.showText(p.getError());
			System.out.println("Librarian Protocol Error: " + p.getError());
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			// run the actions queued for this title with the packet, so a missing item can still be removed from Quick Picks
			SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(p.getSequenceName(),p));
		}

		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			public InsertionAcknowledgementRunnable(String title)
			{
				this.title = title;
			}

			@Override
			public void run()
			{
				// Scans for the first element ordered after title. Example: list [A, C] and title
				// B stops at 1 after A; the element before is A, so B goes in between. Title C
				// runs past C to 2, finds C before it and adds nothing.
				int index = 0;
				while(index < qpLibraryListModel.size() && title.compareTo(qpLibraryListModel.getElementAt(index).toString()) >= 0) index++;
				if(index > 0)
				{
					 if(title.compareTo(qpLibraryListModel.getElementAt(index - 1).toString()) != 0) qpLibraryListModel.add(index, title);
				}
				else qpLibraryListModel.add(index, title);
				
				// Selecting also scrolls to the title and, through valueChanged, fetches it for
				// the preview.
				qpLibraryList.setSelectedValue(title, true);
			}
		}

		/**
		 * Adds the acknowledged title in sorted order to the Quick Picks list or,
		 * for the main library (empty library name), to the message library list, and selects it.
		 */
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			final String title = p.getTitle();
			String library = p.getLibraryName();
						
			if(QP_LIBRARY.equals(library))
			{
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
			}
			else if("".equals(library))
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						int index = 0;
						while(index < activeLibraryListModel.size() && title.compareTo(activeLibraryListModel.getElementAt(index).toString()) >= 0) index++;
						if(index > 0)
						{
							 if(title.compareTo(activeLibraryListModel.getElementAt(index - 1).toString()) != 0) activeLibraryListModel.add(index, title);
						}
						else activeLibraryListModel.add(index, title);
						
						activeLibraryList.setSelectedValue(title, true);
					}
				});
			}
		}
	}

	@Override
	public void addListener(EventsPacketHandler listener)
	{
		// Ignore for now
	}

	@Override
	public void removeListener(EventsPacketHandler listener)
	{
		// Ignore for now
	}

	@Override
	public void subscribeToDataSource(String[] dataSources,String[] arguments)
	{
	}

	@Override
	public void unsubscribeToDataSource(String dataSource,String argument)
	{
	}

	@Override
	public String getConfiguration(String parameter)
	{
		return InformationDaemon.getConfiguration(parameter);
	}

	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}

	/**
	 * Fixed answers for the renderer: line effects allowed, and a local server reached at
	 * localhost rather than a shared connection.
	 */
	@Override
	public boolean useSharedConnection()
	{
		return false;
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
	public LocalSourceProvider getLocalSourceProvider()
	{
		return DisplayController.dc.sourceDaemon;
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		// Each call makes a new local protocol registered with the display controller's librarian
		// server; doneWithLibrarian removes it again.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
		if (lp instanceof LocalLibrarianProtocol) {
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		} else {
			// A librarian of any other class is only logged, not removed.
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
		}
	}

	@Override
	public String getMessageBoardType() {
		// The board type is taken from the first display driver alone.
		return DisplayController.dc.displayDrivers[0].isCharacterCell()? "charcell" : "fullmatrix";
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		return DisplayController.dc.displayDrivers[0].getCharacterCells();
	}
}
