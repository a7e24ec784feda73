/*
 * Builds a Swing window for managing the libraries held by a librarian unit, talking to it through
 * a LibrarianProtocol. The toolbar and the per-library panels send requests, but they change no
 * local state themselves. The unit's reply packets arrive at LibrarianHandler, which mostly copies
 * packet data into Runnables for the Swing event thread, and those update libraryList,
 * librarySelector and the LibraryPanel kept in libraryPanels for each opened library. protocol
 * stays null until setProtocolHandler has run, so every request path depends on that call coming
 * first. The class also implements MediaFetcher so that composition and editing frames opened from
 * here can call back into it, though many of those methods are empty.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ListChooser;
import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryQueryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagQueryPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianRenameLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledQueryPacket;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.ListRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * One instance per managed librarian; its GUI is built in the constructor and only shown by
 * show().
 */
public class LibrarianManager implements MediaFetcher {

	/**
	 * Assigned in LibrarianHandler.setProtocolHandler and null before that; every create, delete,
	 * rename, query and send call goes through it.
	 */
	LibrarianProtocol protocol;

	/**
	 * Packet callbacks for this window; its setProtocolHandler call supplies protocol and sends
	 * the first library list request.
	 */
	public LibrarianHandler librarianPacketHandler = new LibrarianHandler();

	JFrame frame;
	JPanel libraryPane;
	CardLayout libraryPaneLayout;
	/**
	 * Null until the first library list packet arrives; afterwards it holds the same names in the
	 * same order as librarySelector, because creation and rename handlers use one index for both.
	 */
	List<String> libraryList;
	JComboBox librarySelector;
	/**
	 * Keyed by library name, with an entry added the first time that library is selected; reply
	 * packets for names without an entry are dropped.
	 */
	final Map<String,LibraryPanel> libraryPanels = new HashMap<String,LibraryPanel>();

	DisplayFontManager fontManager;

	/**
	 * Default board size handed to every MessageCompositionFrame and new ImageEditingFrame opened
	 * from this window.
	 */
	int boardWidth = 48;
	int boardHeight = 27;

	/**
	 * Pairs a pending edit action with the item insertion packet that answers it, using the
	 * library name and item title as the two keys.
	 */
	DoubleMappedActionQueue insertionQueue = new DoubleMappedActionQueue();

	OperatingEnvironment environment;

	public LibrarianManager(String librarianName, DisplayFontManager fontManager, OperatingEnvironment env) {
		this.fontManager = fontManager;
		this.environment = env;

		// The frame starts hidden and HIDE_ON_CLOSE keeps it and its panels alive, so a later
		// show() brings back the same state.
		frame = new JFrame(TR.get("Managing Librarian ") + librarianName);
		frame.setVisible(false);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		Container contentPane = frame.getContentPane();
		// The GUI is built before pack() so the first sizing accounts for the toolbar.
		createGui(contentPane);

		frame.pack();
	}


	/**
	 * showOptionDialog returns the index of the chosen option, so "Delete" at index 0 compares
	 * equal to YES_OPTION (0) and "Cancel" does not.
	 */
	private final String[] DELETE_CONFIRMATION_OPTIONS = 
		{TR.get("Delete"),
				TR.get("Cancel")};

	private void createGui(Container contentPane) {
		contentPane.setLayout(new BorderLayout());

		{// toolbar
			JToolBar toolbar = new JToolBar(TR.get("Library Management Toolbar"));
			contentPane.add(toolbar, BorderLayout.PAGE_START);

			{//create library
				JButton button = new JButton(TR.get("Create Library"));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// A null result (dialog cancelled) or an empty name sends nothing;
						// libraryList is updated only when the unit's creation packet comes back.
						String name = JOptionPane.showInputDialog(frame, TR.get("Enter a name for the new library: "));
						if(name != null && !name.equals("")) {
							try {
								protocol.createLibrary(name);
							}
							catch(IOException ex) {
								LibrarianManager.this.alert(TR.get("Unable to create library \"") + name + "\": " + ex);
							}
						}
					}
				});
				toolbar.add(button);
			}
			{// delete library
				JButton button = new JButton(TR.get("Delete Library"));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The choices come from libraryList, so only libraries the unit has
						// already reported can be picked.
						String name = (String) JOptionPane.showInputDialog(frame, 
								TR.get("Choose a library to delete:"),
								TR.get("Delete a Library"), JOptionPane.PLAIN_MESSAGE,null, libraryList.toArray(), "");

						//make sure they're sure they want to commit this atrocity...
						if(name!=null && !name.equals("")
								&& JOptionPane.showOptionDialog(frame, 
									TR.get("Are you sure that you want to delete library \"") + name + "\"?",
									TR.get("Delete Library"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
									null, DELETE_CONFIRMATION_OPTIONS, TR.get("Something")) == JOptionPane.YES_OPTION) {
							try {
								protocol.deleteLibrary(name);
							}
							catch(IOException ex) {
								LibrarianManager.this.alert(TR.get("Unable to delete library \"") + name + "\": " + ex);
							}
						}
						else {
							// Reached on any cancel, empty choice or declined confirmation, so
							// this message also appears when the user simply backs out.
							LibrarianManager.this.alert(TR.get("Library not deleted."));
						}
					}
				});
				toolbar.add(button);
			}

			{//rename library
				JButton button = new JButton(TR.get("Rename Library"));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Two dialogs in sequence, first for the existing name and then for the
						// new one; the local list changes only when the rename packet arrives.
						String oldName = (String) JOptionPane.showInputDialog(frame,
								TR.get("Choose a library to rename:"),
								TR.get("Rename a Library"),
								JOptionPane.PLAIN_MESSAGE, null, libraryList.toArray(), "");

						if(oldName != null && !oldName.equals("")) {
							String newName = JOptionPane.showInputDialog(frame,
									TR.get("Enter a new name for \"") + oldName + "\":");
							if(newName != null && !newName.equals("")) {
								try {
									protocol.renameLibrary(oldName,newName);
								}
								catch(IOException ex) {
									LibrarianManager.this.alert(TR.get("Unable to rename library \"") + oldName + TR.get(" to \"") + newName + "\": " + ex.toString());
								}
							}
						}
					}
				});
				toolbar.add(button);
			}

			toolbar.addSeparator();

			{//set active library
				JButton button = new JButton(TR.get("Set to Active Library:"));
				toolbar.add(button);
			}
			{//select library
				// The placeholder is added before the listener is attached, so it never opens a
				// library panel; the first library list packet removes it.
				librarySelector = new JComboBox(new DefaultComboBoxModel());

				librarySelector.addItem(TR.get("Retrieving library data..."));
				librarySelector.addActionListener(new LibrarySelectorActionListener());
				toolbar.add(librarySelector);
			}
		}

		{// library pane
			libraryPaneLayout = new CardLayout();
			libraryPane = new JPanel(libraryPaneLayout);
			contentPane.add(libraryPane,BorderLayout.CENTER);
		}
	}



	final class LibrarySelectorActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Null when removeAllItems has just emptied the selector, which also fires this
			// listener.
			Object item = librarySelector.getSelectedItem();
			if(item == null) return;
			String library = item.toString();

			// Panels are created lazily: the card name equals the library name, and the map entry
			// is made before the queries go out so that replies looking in libraryPanels find the
			// panel.
			if(!libraryPanels.containsKey(library)) {
				LibraryPanel panel = new LibraryPanel(library);
				libraryPane.add(panel,library);
				libraryPane.revalidate();
				libraryPanels.put(library, panel);
				panel.queryLibraryInformation();
			}

			// Shows the card whose name matches the selected library, whether it was just created
			// or already existed.
			libraryPaneLayout.show(libraryPane, library);
		}

	}


	public void show() {
		frame.setVisible(true);
	}

	public void hide() {
		frame.setVisible(false);
	}




	/**
	 * Posts to the Swing thread, so packet callbacks running on other threads can call it; each
	 * call opens its own modal error dialog.
	 */
	void alert(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	final class AlertPopup implements Runnable {
		String text;
		public AlertPopup(String text) {
			this.text = text;
		}
		@Override
		public void run() {
			JOptionPane.showMessageDialog(frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Empty overrides ignore that packet type; the others hand data to the GUI, mostly through
	 * invokeLater.
	 */
	private class LibrarianHandler extends LibrarianPacketHandler {

		@Override
		public void setProtocolHandler(LibrarianProtocol p) {
			LibrarianManager.this.protocol = p;
			try {
				// The list request goes out as soon as the protocol is known; its reply reaches
				// libraryListPacket.
				LibrarianManager.this.protocol.requestLibraryList();
			} catch (IOException e) {
				LibrarianManager.this.alert(TR.get("Unabled to request list of libraries from unit: ") + e);
			}
		}

		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
		}

		@Override
		public void libraryListPacket(LibrarianLibraryListPacket p) {
			// The library names are captured now and applied later on the event thread.
			SwingUtilities.invokeLater(new LibraryListPacketHandler(p.getLibraries()));
		}

		final class LibraryListPacketHandler implements Runnable {
			String[] libraries;
			public LibraryListPacketHandler(String[] l) {
				this.libraries = l;
			}
			@Override
			public void run() {
				// Clears the placeholder or any earlier list; with the model empty, the first
				// addItem below becomes the selection, which fires LibrarySelectorActionListener
				// and opens that library's panel.
				librarySelector.removeAllItems();
				libraryList = new ArrayList<String>(libraries.length);
				// Sorting before filling keeps libraryList and the selector in the same natural
				// String order, which creation and rename rely on.
				Arrays.sort(libraries);
				for(int i=0;i<libraries.length;i++) {
					libraryList.add(libraries[i]);
					librarySelector.addItem(libraries[i]);
				}
				frame.pack();
			}
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// library-specific item insertion is handled instead
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			// The runner is keyed by the same library name and title the Edit button queued its
			// handler under, and the packet's item is passed along as the value for that pair.
			SwingUtilities.invokeLater(insertionQueue.getInvokeableQueueRunner(
					p.getLibraryName(),
					p.getItem().getTitle(),
					p.getItem()));
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
		}

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p) {
			p.getItems();

			SwingUtilities.invokeLater(new ItemListRunnable(p));
		}

		final class ItemListRunnable implements Runnable {
			public ItemListRunnable(LibrarianItemListPacket p) {
			}
			@Override
			public void run() {
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
		}

		final class LibraryItemListRunnable implements Runnable {
			private final LibrarianLibraryItemListPacket p;
			public LibraryItemListRunnable(LibrarianLibraryItemListPacket p) {
				this.p = p;
			}
			@Override
			public void run() {
				// A list for a library whose panel was never opened is dropped here.
				LibraryPanel panel = libraryPanels.get(p.getLibraryName());
				if(panel != null) {
					panel.setList(p.getItems());
				}
			}
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			// Acknowledged insertions are added to the panel's item list in sorted position
			// through addItemToList.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(p.getLibraryName(),p.getTitle()));
		}

		final class InsertionAcknowledgementRunnable implements Runnable {
			String library,title;
			public InsertionAcknowledgementRunnable(String library,String title) {
				this.library = library;
				this.title = title;
			}
			@Override
			public void run() {
				LibraryPanel panel = libraryPanels.get(library);
				if(panel != null) {
					panel.addItemToList(title);
				}
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			// The error text is shown in a dialog and also printed to standard output.
			LibrarianManager.this.alert(p.getError());
			System.out.println("Librarian Protocol Error: " + p.getError());
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			//FIXME: mark item as deleted
			System.out.println("FIXME: mark item as deleted");
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
		}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
		}

		@Override
		public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p) {
		}

		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
		}

		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			SwingUtilities.invokeLater(new LibraryCreationRunnable(p.getLibraryName()));
		}

		final class LibraryCreationRunnable implements Runnable {
			String name;
			public LibraryCreationRunnable(String name) {
				this.name = name;
			}
			@Override
			public void run() {
				int i;
				// Linear scan for the first entry that sorts after name; ">= 0" places a name
				// equal to an existing one after it. Example: list [alpha, delta] and name "beta"
				// gives i=1, so the order becomes [alpha, beta, delta].
				for(i=0;i<libraryList.size() && name.compareTo(libraryList.get(i).toString()) >=0;i++);
				libraryList.add(i, name);
				librarySelector.insertItemAt(name,i);
				// Selecting the new entry fires the selector listener, so a panel for the new
				// library is opened and queried immediately.
				librarySelector.setSelectedIndex(i);
			}
		}


		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			SwingUtilities.invokeLater(new LibraryDeletionRunnable(p.getLibraryName()));
		}

		final class LibraryDeletionRunnable implements Runnable {
			String name;
			public LibraryDeletionRunnable(String name) {
				this.name = name;
			}
			@Override
			public void run() {
				// Removes the name by value from both lists; its panel stays in libraryPanels and
				// libraryPane.
				libraryList.remove(name);
				librarySelector.removeItem(name);
			}
		}

		@Override
		public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket p) {
			SwingUtilities.invokeLater(new FontsListRunnable(p));
		}

		final class FontsListRunnable implements Runnable {
			private final LibrarianLibraryFontRestrictionListPacket p;
			public FontsListRunnable(LibrarianLibraryFontRestrictionListPacket p) {
				this.p = p;
			}
			@Override
			public void run() {
				LibraryPanel panel = libraryPanels.get(p.getLibraryName());
				if(panel != null) {
					panel.setFontsList(p.getFontRestrictions());
				}
			}
		}

		@Override
		public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p) {
		}

		@Override
		public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p) {
		}

		@Override
		public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket p) {
		}

		@Override
		public void renameLibraryPacket(LibrarianRenameLibraryPacket p) {
			SwingUtilities.invokeLater(new RenamingHandler(p.getOriginalName(), p.getNewName()));
		}

		final class RenamingHandler implements Runnable {
			String oldName;
			String newName;
			public RenamingHandler(String oldName,String newName) {
				this.newName = newName;
				this.oldName = oldName;
			}
			@Override
			public void run() {
				// Relies on libraryList and the selector being index-aligned; the new name takes
				// the old name's index rather than a sorted position, and libraryPanels stays
				// keyed by the old name.
				int i = libraryList.indexOf(oldName);
				libraryList.set(i, newName);
				librarySelector.removeItemAt(i);
				librarySelector.insertItemAt(newName, i);
			}
		}

		@Override
		public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p) {
			// Unlike most handlers, this one updates the panel directly on the thread that
			// delivered the packet, without invokeLater.
			LibraryPanel panel = libraryPanels.get(p.getLibraryName());
			if(panel != null) {
				panel.setReadOnly(p.readOnly());
			}
			else {
				System.out.println("panel \"" + p.getLibraryName() + "\"doesn't exist!");
			}
		}

		@Override
		public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket p) {
		}

		@Override
		public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p) {
			// Same direct update as the read-only flag; a packet for a library with no panel is
			// silently ignored.
			LibraryPanel panel = libraryPanels.get(p.getLibraryName());
			if(panel != null) {
				panel.setSeEnabled(p.specialEffectsEnabled());
			}
		}

		@Override
		public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket p) {
		}

		@Override
		public void auxiliaryLibraryAttachmentPacket(final LibrarianAuxiliaryLibraryAttachmentPacket p) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LibraryPanel panel = libraryPanels.get(p.getLibraryName());
					// The panel and its auxListModel only exist after the library was selected
					// and its auxiliary list arrived.
					if(panel != null && panel.auxListModel != null) {
						panel.auxListModel.addElement(p.getAttachLibraryName());
					}
				}
			});
		}

		@Override
		public void auxiliaryLibraryDetachmentPacket(final LibrarianAuxiliaryLibraryDetachmentPacket p) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LibraryPanel panel = libraryPanels.get(p.getLibraryName());
					if(panel != null && panel.auxListModel != null) {
						// removeElement does nothing when the name is not in the model.
						panel.auxListModel.removeElement(p.getDetachLibraryName());
					}
				}
			});
		}

		@Override
		public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p) {
		}

		@Override
		public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p) {
			SwingUtilities.invokeLater(new AuxiliaryLibraryListRunnable(p));
		}


		final class AuxiliaryLibraryListRunnable implements Runnable {
			private final LibrarianAuxiliaryLibraryListPacket p;
			public AuxiliaryLibraryListRunnable(LibrarianAuxiliaryLibraryListPacket p) {
				this.p = p;
			}
			@Override
			public void run() {
				LibraryPanel panel = libraryPanels.get(p.getLibraryName());
				if(panel != null) {
					// Replaces the whole auxiliary area; attach and detach packets edit the model
					// created there.
					panel.setAuxList(p.getAuxiliaryLibraries());
				}
			}
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
		}

		@Override
		public void librarianConnectionOpened() {
		}

		@Override
		public void librarianConnectionClosed() {
		}

	}




	/**
	 * One panel per opened library: a status row with two checkboxes above three list areas
	 * (items, auxiliary libraries, fonts), each showing a placeholder label until its reply packet
	 * rebuilds it.
	 */
	final class LibraryPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		String libraryName;
		JCheckBox readOnlyBox,seEnabledBox;
		JPanel itemsPanel,auxPanel,fontsPanel;
		JList itemsList,auxList,fontsList;
		DefaultListModel itemsListModel,auxListModel,fontsListModel;
		JScrollPane itemsListScroll,auxListScroll,fontsListScroll;

		public LibraryPanel(String libraryName) {
			this.libraryName = libraryName;

			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

			{//status
				JPanel statusPanel = new JPanel();
				add(statusPanel);
				statusPanel.setLayout(new BoxLayout(statusPanel,BoxLayout.LINE_AXIS));

				{// read-only
					JCheckBox button;
					statusPanel.add(button = readOnlyBox = new JCheckBox(TR.get("Read-Only")));
					// Kept disabled until setReadOnly reports the unit's value, so the user cannot
					// toggle it before that value is known.
					button.setEnabled(false);
					button.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
					// Fires for user clicks and for setSelected calls that change the state,
					// including the one in setReadOnly, so a received flag that differs from the
					// box is sent back to the unit.
					button.addItemListener(new ItemListener() {
						boolean reverting;

						@Override
						public void itemStateChanged(ItemEvent e) {
							if(reverting) {
								return;
							}
							boolean readOnly;
							if(e.getStateChange() == ItemEvent.SELECTED) {
								readOnly = true;
							}
							else {
								readOnly = false;
							}
							try {
								protocol.sendReadOnly(libraryName,readOnly);
							} catch (IOException ex) {
								//set box to original value, as setting failed...
								//the reverting flag keeps this listener from sending again
								reverting = true;
								try {
									readOnlyBox.setSelected(!readOnly);
								} finally {
									reverting = false;
								}
								alert(TR.get("Unabled to set library read-ony to ") + readOnly);
							}
						}
					});
				}
				{//se-enabled
					JCheckBox button;
					statusPanel.add(button = seEnabledBox = new JCheckBox(TR.get("Special Effects Enabled")));
					// Disabled until setSeEnabled supplies the unit's value; its listener follows
					// the same send-and-revert pattern as the read-only box.
					button.setEnabled(false);
					button.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
					button.addItemListener(new ItemListener() {
						boolean reverting;

						@Override
						public void itemStateChanged(ItemEvent e) {
							if(reverting) {
								return;
							}
							boolean seEnabled;
							if(e.getStateChange() == ItemEvent.SELECTED) {
								seEnabled = true;
							}
							else {
								seEnabled = false;
							}
							try {
								protocol.sendSpecialEffectsEnabled(libraryName,seEnabled);
							} catch (IOException ex) {
								//set box to original value, as setting failed...
								//the reverting flag keeps this listener from sending again
								reverting = true;
								try {
									seEnabledBox.setSelected(!seEnabled);
								} finally {
									reverting = false;
								}
								alert(TR.get("Unabled to set special effected enabled to ") + seEnabled);
							}
						}
					});
				}
			}

			{//lists!
				JPanel listsPanel = new JPanel();
				listsPanel.setLayout(new BoxLayout(listsPanel,BoxLayout.LINE_AXIS));
				add(listsPanel);

				{//items
					itemsPanel = new JPanel();
					itemsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Items in This Library")));
					listsPanel.add(itemsPanel);
					itemsPanel.setLayout(new BoxLayout(itemsPanel,BoxLayout.PAGE_AXIS));
					itemsPanel.add(new JLabel(TR.get("Retrieving data...")));
				}
				{//aux
					auxPanel = new JPanel();
					auxPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Auxiliary Libraries")));
					listsPanel.add(auxPanel);
					auxPanel.setLayout(new BoxLayout(auxPanel,BoxLayout.PAGE_AXIS));
					auxPanel.add(new JLabel(TR.get("Retrieving data...")));
				}
				{//fonts
					fontsPanel = new JPanel();
					fontsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Allowed Fonts")));
					listsPanel.add(fontsPanel);
					fontsPanel.setLayout(new BoxLayout(fontsPanel,BoxLayout.PAGE_AXIS));
					fontsPanel.add(new JLabel(TR.get("Retrieving data...")));
				}
			}
		}





		/**
		 * Sends five queries in order, and each reply packet fills its own part of the panel; an
		 * IOException stops any remaining queries.
		 */
		public void queryLibraryInformation() {
			try {
				protocol.queryReadOnly(libraryName);
				protocol.querySpecialEffectsEnabled(libraryName);
				protocol.requestLibraryItemList(libraryName);
				protocol.queryAuxiliaryLibraryList(libraryName);
				protocol.queryFontRestrictionList(libraryName);
			} catch (IOException e) {
				e.printStackTrace();
				alert(TR.get("Unable to retrieve information: ") + e);
			}
		}



		/**
		 * The first flag reply enables the box, and setSelected may trigger the listener above
		 * when the value changes.
		 */
		public void setReadOnly(boolean readOnly) {
			readOnlyBox.setEnabled(true);
			readOnlyBox.setSelected(readOnly);
		}



		public void setSeEnabled(boolean seEnabled) {
			seEnabledBox.setEnabled(true);
			seEnabledBox.setSelected(seEnabled);
		}



		/**
		 * Rebuilds the item area from scratch, replacing the placeholder and any earlier list and
		 * buttons; pack() then resizes the frame to the new contents.
		 */
		public void setList(String[] titles) {

			itemsListModel = new DefaultListModel();
			Arrays.sort(titles);
			for(int i=0;i<titles.length;i++) {
				itemsListModel.addElement(titles[i]);
			}
			itemsList = new JList(itemsListModel);
			// Single-interval mode still allows several rows, and getSelectedValue returns the row
			// with the smallest selected index.
			itemsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			itemsListScroll = new JScrollPane(itemsList);
			itemsPanel.removeAll();
			itemsPanel.add(itemsListScroll);
			{
				JButton button = new JButton(TR.get("Edit Selected Message"));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Null when no row is selected, in which case nothing is queued or
						// requested.
						Object title = itemsList.getSelectedValue();
						if(title != null) {

							// The handler is queued before the request goes out, so it is already
							// registered under (libraryName, title) when the unit answers with an
							// item insertion packet.
							insertionQueue.queueAction(libraryName,
									title.toString(),
									new LibraryItemInsertionHandler(libraryName));

							try {
								protocol.requestLibraryItem(libraryName, title.toString());
							} catch (IOException ex) {
								alert(TR.get("Unable to retrieve message: ") + ex);
							}


						}

					}

					class LibraryItemInsertionHandler implements AugmentedRunnable<Object> {
						String libraryName;
						public LibraryItemInsertionHandler(String l) {
							this.libraryName = l;
						}
						@Override
						public void run(Object arg) {
							// arg is the item delivered with the insertion packet and is cast to
							// Sequence for editing; saving goes through SequenceRequesterHandler.
							new MessageCompositionFrame(LibrarianManager.this, 
									boardWidth, boardHeight, fontManager, 
									new SequenceRequesterHandler(), 
									(Sequence) arg,
									environment);

						}
						final class SequenceRequesterHandler implements SequenceRequester {

							@Override
							public boolean handleRequestedSequence(Sequence sequence) {
								// A null sequence sends nothing and still returns true; false
								// comes back only when sending fails.
								if(sequence == null) {
									return true;
								}
								try {
									protocol.sendLibraryItem(libraryName, sequence);
									return true;
								} catch (IOException e) {
									alert(TR.get("Unable to save message: ") + e);
								}
								return false;
							}

						}
					}
				});
				button.setAlignmentX(JButton.CENTER_ALIGNMENT);
				itemsPanel.add(button);
			}
			{
				JButton button = new JButton(TR.get("Put New Message In Library"));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Opens the composition frame without an existing sequence; saving the
						// result goes through the handler below.
						new MessageCompositionFrame(LibrarianManager.this, 
								boardWidth, boardHeight, fontManager, 
								new SequenceRequesterHandler(), 
								environment);
					}

					final class SequenceRequesterHandler implements SequenceRequester {

						@Override
						public boolean handleRequestedSequence(Sequence sequence) {
							// Same contract as the edit handler: null sends nothing and returns
							// true, and an IOException reports false after an alert.
							if(sequence == null) {
								return true;
							}
							try {
								protocol.sendLibraryItem(libraryName, sequence);
								return true;
							} catch (IOException e) {
								alert(TR.get("Unable to insert sequence into library: ") + e);
								e.printStackTrace();
							}
							return false;
						}

					}

				});
				button.setAlignmentX(JButton.CENTER_ALIGNMENT);
				itemsPanel.add(button);
			}
			itemsPanel.revalidate();
			frame.pack();
		}



		public void addItemToList(String title) {
			// Needs itemsListModel to have been created by setList. Example: model [a, c] and
			// title "b" stops at index 1, giving [a, b, c]; a title already present is not added
			// again.
			int index = 0;
			// find the sorted insertion point
			for(;
					index < itemsListModel.size() && title.compareTo(itemsListModel.getElementAt(index).toString()) >= 0;
					index++);

			if(!itemsListModel.contains(title)) {
				itemsListModel.add(index, title);
			}
		}



		public void removeItemFromList(String title) {
		}


		/**
		 * Rebuilds the auxiliary list from a packet. Later attach and detach packets edit this
		 * model, and are skipped while it does not exist yet.
		 */
		public void setAuxList(String[] titles) {
			auxListModel = new DefaultListModel();
			// Sorted so the initial auxiliary list appears in natural String order; later
			// attachments are appended by addElement without re-sorting.
			Arrays.sort(titles);
			for(int i=0;i<titles.length;i++) {
				auxListModel.addElement(titles[i]);
			}
			auxList = new JList(auxListModel);
			auxList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			auxListScroll = new JScrollPane(auxList);
			auxPanel.removeAll();
			auxPanel.add(auxListScroll);

			//include library button
			{
				JButton button = new JButton(TR.get("Choose Libraries"));
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The chooser is given every known library along with the current
						// attachments, and it reports its result to ListHandler.
						new ListChooser(frame,
								libraryList.toArray(), auxListModel.toArray(),
								new ListHandler());
					}
					final class ListHandler implements ListRequester {
						@Override
						public void handleList(List list) {
							// A null list means the chooser was cancelled. Each attached library
							// left out is sent as a separate detach request and each newly chosen
							// one as an attach request, and the loops stop at the first
							// IOException, so some requests may already have gone out.
							if(list == null) return;

							try {
								// Iterates over a snapshot array; the model is not edited here and
								// changes only when attachment or detachment packets come back.
								for(Object attached : auxListModel.toArray()) {
									// contains uses equals, so a match needs the same library name
									// string.
									if(!list.contains(attached))
										protocol.detachAuxiliaryLibrary(libraryName, attached.toString());
								}
								for(Iterator i = list.iterator(); i.hasNext();) {
									Object chosen = i.next();
									if(!auxListModel.contains(chosen))
										protocol.attachAuxiliaryLibrary(libraryName, chosen.toString());
								}
							}
							catch(IOException e) {
								alert(TR.get("Unable to set auxiliary library list: ") + e);
								e.printStackTrace();
							}
						}
					}
				});
				auxPanel.add(button);
				button.setAlignmentX(JButton.CENTER_ALIGNMENT);
			}
			auxPanel.revalidate();
			frame.pack();
		}



		public void setFontsList(String[] titles) {
			fontsPanel.removeAll();
			// An empty restriction list shows "All Fonts Permitted" with a Restrict Fonts button;
			// a non-empty one shows the sorted names without the button.
			if(titles.length > 0) {
				fontsListModel = new DefaultListModel();
				Arrays.sort(titles);
				for(int i=0;i<titles.length;i++) {
					fontsListModel.addElement(titles[i]);
				}
				fontsList = new JList(fontsListModel);
				fontsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
				fontsListScroll = new JScrollPane(fontsList);
				fontsPanel.add(fontsListScroll);
			}
			else {
				JLabel label = new JLabel(TR.get("All Fonts Permitted"));
				label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
				fontsPanel.add(label);


				JButton button = new JButton(TR.get("Restrict Fonts"));
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The button only reports that the function is not available and sends
						// nothing.
						alert(TR.get("This function has not been implemented."));
					}
				});
				button.setAlignmentX(JButton.CENTER_ALIGNMENT);
				fontsPanel.add(button);
			}

			fontsPanel.revalidate();

			frame.pack();
		}
	}








	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {
	}







	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {
	}







	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
	}







	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
	}







	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects,
			AnnotationRequester r, LineEffectsRequester ler) {

		// The dialog is parented on this frame and gets this object as its fetcher; both
		// requesters are passed straight through.
		new AnnotationEditingDialog(frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects,  r, ler);
	}



	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		// Same pattern for line effects alone: parented on this frame, with the requester passed
		// through.
		new LineEffectsDialog(frame, this).editLineEffects(defaults, r);
	}



	@Override
	public void getScrollingText(ScrollingTextRequester r,
			String top, String scroll, String bottom, int pps) {
	}







	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		// The prompt is not passed on; the choice is handed to SequenceChooser with the requester.
		SequenceChooser.chooseSequence(r);
	}







	@Override
	public void getString(String prompt, TextRequester r, String text) {
		// showInputDialog returns null on cancel, and that null goes straight to the requester, so
		// handleText must accept it.
		r.handleText(JOptionPane.showInputDialog(frame, prompt, text));
	}

	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		// Same as the frame-parented variant, but the dialog is centred on the given component.
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	public void getStaticString(String prompt, TextRequester r) {
	}



	@Override
	public void getMultiString(String prompt, TextRequester r) {
	}







	@Override
	public void getImage(String prompt, ImageRequester r, Image image) {
		// A null image opens a new image frame sized to the default board; otherwise the given
		// image is opened in the frame's editing constructor.
		if(image == null) {
			new ImageEditingFrame(this, 
					r, 
					true, 
					0,
					fontManager, 
					boardWidth, 
					boardHeight, 
					false);
		}
		else {
			new ImageEditingFrame(this, 
					r, 
					0,
					fontManager, image);
		}
	}




	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {
	}




	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {
	}




	@Override
	public void getLongString(String prompt, TextRequester r) {
	}



	@Override
	public void getTextAreaBlock(String prompt) {
	}


	@Override
	public boolean useTooltips() {
		return true;
	}



	@Override
	public boolean framed() {
		return true;
	}



	@Override
	public void showText(String text) {
	}


	@Override
	public void presentChoice(String prompt, String ok, String cancel,
			ChoiceRequester r) {
	}

	@Override
	public void showTemporaryText(String text) {
	}

	@Override
	public int initializeProgressDisplay(String label, int max) {
		System.out.println("FIXME: implement LibrarianManager.initializeProgressDisplay()");
		// Returns -1 as the display id, the same value the no-argument clearProgress passes.
		return -1;
	}

	@Override
	public void displayProgress(int progress) {
		System.out.println("FIXME: implement LibrarianManager.displayProgress()");
	}

	@Override
	public void clearProgress() {
		// Uses the same id, -1, that initializeProgressDisplay returns.
		clearProgress(-1);
	}

	@Override
	public void clearProgress(int id) {
		System.out.println("FIXME: implement LibrarianManager.clearProgress()");
	}


	/**
	 * The parameters shadow the boardWidth and boardHeight fields, so only the arguments matter
	 * here; sizes needs at least three slots.
	 */
	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight,
			int[] sizes, boolean editing) {

		// Tiers go from largest to smallest, and a board drops to a smaller tier only when both
		// dimensions fit. Example: 48x27 passes every test and gets {4,2,2}; 80x60 fails the 76
		// width limit and gets {4,1,1}; 150x100 fails at 140 and gets {2,1,0}; 200x50 fails at 192
		// and gets {2,0,0}.
		if(boardWidth <= 400 && boardHeight <= 300) {
			if(boardWidth <= 192 && boardHeight <= 180) {
				if(boardWidth <= 140 && boardHeight <= 120) {
					if(boardWidth <= 100 && boardHeight <= 80) {
						if(boardWidth <= 76 && boardHeight <= 60) {
							sizes[0] = 4;
							sizes[1] = 2;
							sizes[2] = 2;
						}
						else {
							sizes[0] = 4;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else {
						sizes[0] = 3;
						sizes[1] = 1;
						sizes[2] = 1;
					}
				}
				else {
					sizes[0] = 2;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			}
			else {
				sizes[0] = 2;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
		else {
			// Reached when either dimension is above 400 or 300, for example 500x40.
			sizes[0] = 1;
			sizes[1] = 0;
			sizes[2] = 0;
		}

	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle,
			boolean initateProgressDisplay) {
	}

}
