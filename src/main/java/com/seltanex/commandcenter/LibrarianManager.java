/*
 * Builds a Swing window for managing the libraries on a librarian unit. It sends commands through
 * a LibrarianProtocol and applies the unit's replies, which arrive as packets at the inner
 * LibrarianHandler. Once the handler receives the protocol, it asks for the library list. The list
 * reply fills a sorted selector, and picking a library lazily builds a LibraryPanel that queries
 * that library's flags, items, auxiliary libraries and font restrictions. Each later reply is
 * matched by library name to its panel and applied on the Swing thread. The class also serves as
 * the MediaFetcher handed to the composition and editing frames it opens.
 */
package com.seltanex.commandcenter;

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
import com.seltanex.render.LocalDisplayFontManager;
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
 * The toolbar actions and panels all call protocol, so they expect setProtocolHandler to have run
 * first. libraryList and the selector's items are kept in the same sorted order, so an index in
 * one matches the other.
 */
public class LibrarianManager implements MediaFetcher {
	
	/**
	 * Set only by LibrarianHandler.setProtocolHandler and null before that; every request in this
	 * class goes through it.
	 */
	LibrarianProtocol protocol;
	public LibrarianHandler librarianPacketHandler = new LibrarianHandler();
	JFrame frame;
	JPanel libraryPane;
	CardLayout libraryPaneLayout;
	/**
	 * Mirrors the selector's entries index for index. It is null until the first library list
	 * packet is applied, and the dialogs that list libraries read it.
	 */
	List<String> libraryList;
	JComboBox librarySelector;
	/**
	 * Keyed by library name, which is also the card name in libraryPane. A panel exists only for
	 * libraries that have been selected, so replies for other libraries are dropped.
	 */
	final Map<String, LibraryPanel> libraryPanels = new HashMap<String, LibraryPanel>();
	LocalDisplayFontManager fontManager;
	
	/**
	 * The board size passed to every MessageCompositionFrame and to new images, and the default
	 * size getPixelDisplaySizes is worked out for.
	 */
	int boardWidth = 48;
	int boardHeight = 27;
	
	/**
	 * Links an Edit request to its reply. The Edit button queues a handler under the library name
	 * and item title, and the item insertion packet builds a runner under the same pair that
	 * carries the fetched item.
	 */
	DoubleMappedActionQueue insertionQueue = new DoubleMappedActionQueue();
	OperatingEnvironment environment;
	
	/**
	 * The frame starts hidden until show() is called. HIDE_ON_CLOSE keeps the frame and its panels
	 * alive, so reopening shows the same state.
	 */
	public LibrarianManager(String hostname, LocalDisplayFontManager fontManager, OperatingEnvironment env) {
		this.fontManager = fontManager;
		environment = env;
		frame = new JFrame(TR.get("Managing Librarian ") + hostname);
		frame.setVisible(false);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		createGui(frame.getContentPane());
		frame.pack();
	}
	
	/**
	 * Lays out the toolbar at the top and a CardLayout pane in the centre. The card pane has one
	 * card per selected library.
	 */
	private void createGui(Container contentPane) {
		contentPane.setLayout(new BorderLayout());

		JToolBar toolbar = new JToolBar(TR.get("Library Management Toolbar")); 
		contentPane.add(toolbar, BorderLayout.PAGE_START);

		JButton button;
		
		button = new JButton(TR.get("Create Library"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = JOptionPane.showInputDialog(frame, TR.get("Enter a name for the new library: "));
				// showInputDialog returns null on cancel; cancel and an empty name both send
				// nothing.
				if (name == null || name.equals("")) {
					return;
				}
				
				try {
					// The selector is not changed here; it updates only when the unit answers with
					// a library creation packet.
					protocol.createLibrary(name);
				} catch (IOException ex) {
					alert(TR.get("Unable to create library \"")+name+"\": "+ex);
				}
			} 
		});
		toolbar.add(button);

		button = new JButton(TR.get("Delete Library"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Offers libraryList as a fixed choice list. Cancelling returns null, which is
				// reported as not deleted.
				String name = (String)JOptionPane.showInputDialog(frame, TR.get("Choose a library to delete:"), TR.get("Delete a Library"), JOptionPane.PLAIN_MESSAGE, null, libraryList.toArray(), "");

				if (name == null || name.equals("")) {
					alert(TR.get("Library not deleted."));
					return;
				}
				
				// The options array makes the buttons Delete and Cancel. Delete is index 0, which
				// equals OK_OPTION. Cancel (1) and closing the dialog (CLOSED_OPTION, -1) both
				// abort.
				int choice = JOptionPane.showOptionDialog(frame, TR.get("Are you sure that you want to delete library \"") + name + "\"?", 
						   TR.get("Delete Library"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, DELETE_CONFIRMATION_OPTIONS, TR.get("Something"));

				if (choice != JOptionPane.OK_OPTION) {
					alert(TR.get("Library not deleted."));
					return;
				}
				
				try {
					// As with creation, the list and selector change only when the library
					// deletion packet comes back.
					protocol.deleteLibrary(name);
				} catch (IOException ex) {
					alert(TR.get("Unable to delete library \"")+name+"\": "+ex);
				}
			} 
		});
		toolbar.add(button);

		button = new JButton(TR.get("Rename Library"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String oldName = (String)JOptionPane.showInputDialog(frame, TR.get("Choose a library to rename:"), TR.get("Rename a Library"), JOptionPane.PLAIN_MESSAGE, null, libraryList.toArray(), "");

				if (oldName == null || oldName.equals("")) {
					return;
				}
				
				// A null or empty new name cancels the rename; the selector is updated later by
				// the rename packet.
				String newName = JOptionPane.showInputDialog(frame, TR.get("Enter a new name for \"") + oldName + "\":");
				if (newName == null || newName.equals("")) {
					return;
				}

				try {
					protocol.renameLibrary(oldName, newName);
				} catch (IOException ex) {
					alert(TR.get("Unable to rename library \"")+oldName+TR.get(" to \"")+newName+"\": "+ex.toString());
				}
			} 
		});
		toolbar.add(button);

		toolbar.addSeparator();

		button = new JButton(TR.get("Set to Active Library:")); 
		toolbar.add(button);

		// Holds a placeholder entry until the library list packet replaces its contents.
		librarySelector = new JComboBox(new DefaultComboBoxModel());
		librarySelector.addItem(TR.get("Retrieving library data..."));
		librarySelector.addActionListener(new LibrarySelectorActionListener());
		toolbar.add(librarySelector);

		libraryPaneLayout = new CardLayout();
		libraryPane = new JPanel(libraryPaneLayout);
		contentPane.add(libraryPane, BorderLayout.CENTER);
	}
	/**
	 * An instance initializer, so it is set before the constructor body runs createGui, though it
	 * is declared below it.
	 */
	private final String[] DELETE_CONFIRMATION_OPTIONS = {TR.get("Delete"),TR.get("Cancel")};
	
	/**
	 * Shows the card for the selected library, creating the panel and sending its queries only the
	 * first time. Later selections reuse the panel, which stays current through packets rather
	 * than fresh queries.
	 */
	final class LibrarySelectorActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			Object item = librarySelector.getSelectedItem();
			// removeAllItems clears the selection and fires this listener with no selected item.
			if (item == null) {  // this happens while we're updating
				return;
			}
				
			String library = item.toString();
			if (!libraryPanels.containsKey(library)) {
				LibraryPanel panel = new LibraryPanel(library);
				libraryPane.add(panel, library);
				libraryPane.revalidate();
				// The panel is stored before querying so that replies, which run later on the
				// Swing thread, can find it by name.
				libraryPanels.put(library, panel);
				panel.queryLibraryInformation();
			}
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
	 * Can be called from any thread, because the dialog is always shown later on the Swing event
	 * thread.
	 */
	void alert(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	final class AlertPopup implements Runnable {
		String text;
		public AlertPopup(String text) {
			this.text = text;
		}
		
		public void run() {
			JOptionPane.showMessageDialog(frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Receives packets from the protocol, usually off the Swing thread. Handlers that touch
	 * widgets or shared state wrap the work in a Runnable for invokeLater. Packets that carry
	 * requests rather than results are ignored with empty bodies.
	 */
	private class LibrarianHandler extends LibrarianPacketHandler {

		@Override
		public void setProtocolHandler(LibrarianProtocol p) {
			// The protocol is stored before the list request, so the reply and any later toolbar
			// action find it set.
			protocol = p;
			try {
				protocol.requestLibraryList();
			} catch (IOException e) {
				alert(TR.get("Unabled to request list of libraries from unit: ") + e);
			}
		}

		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {}

		@Override
		public void libraryListPacket(LibrarianLibraryListPacket p) {
			// The array is handed over as is and sorted in place on the Swing thread.
			SwingUtilities.invokeLater(new LibraryListPacketHandler(p.getLibraries()));
		}
		
		final class LibraryListPacketHandler implements Runnable {

			String[] libraries;
			
			public LibraryListPacketHandler(String[] l) {
				libraries = l;
			}
			
			/**
			 * Rebuilds libraryList and the selector together in sorted order. For example, [c, a,
			 * b] becomes a, b, c in both.
			 */
			@Override
			public void run() {
				librarySelector.removeAllItems();
				libraryList = new ArrayList<String>(libraries.length);
				Arrays.sort(libraries);
				for (int i=0; i<libraries.length; i++) {
					libraryList.add(libraries[i]);
					// The first addItem into the emptied model becomes the selected item, so the
					// selector's listener shows that library's panel.
					librarySelector.addItem(libraries[i]);
				}

				// Repacks so the window fits the widened selector.
				frame.pack();
			}
			
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			// The queue runner is built from the library name, the item's title and the item
			// itself, matching the key the Edit button queued under.
			SwingUtilities.invokeLater(insertionQueue.getInvokeableQueueRunner(p.getLibraryName(), p.getItem().getTitle(), p.getItem()));
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {}

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}

		@Override
		public void itemListPacket(LibrarianItemListPacket p) {
			p.getItems();
			SwingUtilities.invokeLater(new ItemListRunnable(p));

		}
		
		final class ItemListRunnable implements Runnable {
			
			public ItemListRunnable(LibrarianItemListPacket p) {
			}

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
				// Only a panel that has been selected and created receives its item list.
				LibraryPanel panel = libraryPanels.get(p.getLibraryName());
				if (panel != null) {
					panel.setList(p.getItems());
				}
			}
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			// Updates the panel with the title the unit acknowledged, rather than the title that
			// was sent.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(p.getLibraryName(), p.getTitle()));
		}

		final class InsertionAcknowledgementRunnable implements Runnable {

			String library;
			String title;

			public InsertionAcknowledgementRunnable(String library, String title) {

				this.library = library;
				this.title = title;
			}

			public void run() {
				LibraryPanel panel = libraryPanels.get(library);
				if (panel != null) {
					// addItemToList keeps the list sorted and skips titles already present.
					panel.addItemToList(title);
				}
			}

		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			// Shows the unit's error text in a dialog and also prints it to the console.
			alert(p.getError());
			System.out.println("Librarian Protocol Error: "+p.getError());
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			System.out.println("FIXME: mark item as deleted");
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {}

		@Override
		public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p) {} 

		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {}

		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			SwingUtilities.invokeLater(new LibraryCreationRunnable(p.getLibraryName()));
		}

		final class LibraryCreationRunnable implements Runnable {

			String name;

			public LibraryCreationRunnable(String name) {
				this.name = name;
			}

			/**
			 * Finds the first position whose entry sorts after name and inserts there, keeping
			 * both lists sorted. For example, with [alpha, delta], "beta" passes alpha (i becomes
			 * 1), stops at delta and goes in at index 1. An equal name goes after its match.
			 */
			@Override
			public void run() {
				int i;
				for (i = 0; i<libraryList.size() && name.compareTo(libraryList.get(i).toString()) >=0; i++) {
					;
				}

				libraryList.add(i, name);
				librarySelector.insertItemAt(name, i);
				// Selecting the new library fires the selector listener, which creates and shows
				// its panel.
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
				// Removes by value from both lists, keeping them aligned. The library's panel, if
				// any, remains in libraryPanels.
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
				if (panel != null) {
					panel.setFontsList(p.getFontRestrictions());
				}
			}
		}

		@Override
		public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p) {
			// FIXME: implement me!
		}

		@Override
		public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p) {
			// FIXME: implement me!
		}

		@Override
		public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket p) {
			// FIXME: implement me!
		}

		@Override
		public void renameLibraryPacket(LibrarianRenameLibraryPacket p) {
			// The old and new names are captured now; the lists are changed later on the Swing
			// thread.
			SwingUtilities.invokeLater(new RenamingHandler(p.getOriginalName(), p.getNewName()));
		}

		final class RenamingHandler implements Runnable {
			String newName;
			String oldName;

			public RenamingHandler(String oldName, String newName) {
				this.newName = newName;
				this.oldName = oldName;
			}

			@Override
			public void run() {
				// Replaces the name in the same slot of both lists, using the index from
				// libraryList because the two share one order.
				int i = libraryList.indexOf(oldName);
				libraryList.set(i, newName);
				librarySelector.removeItemAt(i);
				librarySelector.insertItemAt(newName, i);
			}
		}

		@Override
		public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p) {
			// The panel lookup and update happen on the calling thread, and a missing panel is
			// only logged.
			LibraryPanel panel = libraryPanels.get(p.getLibraryName());
			if (panel != null) {
				panel.setReadOnly(p.readOnly());
			} else {
				System.out.println("panel \""+p.getLibraryName()+"\"doesn't exist!");
			}
		}

		@Override
		public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket p) {}

		@Override
		public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p) {
			// The result is ignored when no panel has been made for that library.
			LibraryPanel panel = libraryPanels.get(p.getLibraryName());
			if (panel != null) {
				panel.setSeEnabled(p.specialEffectsEnabled());
			}
		}

		@Override
		public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket p) {}

		@Override
		public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p) {
			// The change is made on the Swing thread, and only if the panel and its auxiliary
			// list have already been set by setAuxList.
			final String library = p.getLibraryName();
			final String attach = p.getAttachLibraryName();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LibraryPanel panel = libraryPanels.get(library);
					if (panel != null && panel.auxListModel != null) {
						panel.auxListModel.addElement(attach);
					}
				}
			});
		}

		@Override
		public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p) {
			// Removes the detached name only once the panel's auxiliary list exists, mirroring the
			// attachment handler.
			final String library = p.getLibraryName();
			final String detach = p.getDetachLibraryName();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LibraryPanel panel = libraryPanels.get(library);
					if (panel != null && panel.auxListModel != null) {
						panel.auxListModel.removeElement(detach);
					}
				}
			});
		}

		@Override
		public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p) {}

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
				// Replaces the panel's auxiliary list with the unit's full list, and this creates
				// auxListModel, which the attach and detach handlers need.
				LibraryPanel panel = libraryPanels.get(p.getLibraryName());
				if (panel != null) {
					panel.setAuxList(p.getAuxiliaryLibraries());
				}
			}
		}   

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {}

		@Override
		public void librarianConnectionOpened() {}

		@Override
		public void librarianConnectionClosed() {}

	}

	/**
	 * One card per library. The two check boxes stay disabled, and each list area shows a
	 * placeholder, until the matching reply arrives and one of the setters below replaces it.
	 */
	final class LibraryPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		String libraryName;
		JCheckBox readOnlyBox;
		JCheckBox seEnabledBox;
		JPanel itemsPanel;
		JPanel auxPanel;
		JPanel fontsPanel;
		
		JList itemsList;
		JList auxList;
		JList fontsList;
		
		DefaultListModel itemsListModel;
		DefaultListModel auxListModel;
		DefaultListModel fontsListModel;
		
		JScrollPane itemsListScroll;
		JScrollPane auxListScroll;
		JScrollPane fontsListScroll;
		
		public LibraryPanel(String libraryName) {
			this.libraryName = libraryName;
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			JPanel statusPanel = new JPanel();
			add(statusPanel);
			statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));
			JCheckBox button;
			// The checkbox sends each user change straight to the unit; the unit's own value
			// arrives through setReadOnly.
			button = readOnlyBox = new JCheckBox(TR.get("Read-Only"));
			button.setEnabled(false);
			button.setAlignmentX(.5f);
			statusPanel.add(button);
			button.addItemListener(new ItemListener() {
				boolean reverting;

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (reverting) {
						return;
					}
					boolean readOnly;
					// SELECTED means the box was just ticked, so the library is to be read-only;
					// DESELECTED clears the flag.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						readOnly = true;
					} else {
						readOnly = false;
					}

					try {
						protocol.sendReadOnly(libraryName, readOnly);
					} catch (IOException ex) {
						// The box is reverted when the send fails. The reverting flag keeps the
						// listener from sending again while setSelected runs.
						reverting = true;
						try {
							readOnlyBox.setSelected(!readOnly);
						} finally {
							reverting = false;
						}
						alert(TR.get("Unabled to set library read-ony to ")+readOnly);
					}
				}
			});
			button = seEnabledBox = new JCheckBox(TR.get("Special Effects Enabled"));
			button.setEnabled(false);
			button.setAlignmentX(.5f);
			statusPanel.add(button);
			button.addItemListener(new ItemListener() {
				boolean reverting;

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (reverting) {
						return;
					}
					boolean seEnabled;
					// A tick asks the unit to enable special effects for this library, and
					// clearing it asks to disable them.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						seEnabled = true;
					} else {
						seEnabled = false;
					}

					try {
						protocol.sendSpecialEffectsEnabled(libraryName, seEnabled);
					} catch (IOException ex) {
						// As with the read-only box, the reverting flag keeps the listener from
						// sending again while the check box is reverted.
						reverting = true;
						try {
							seEnabledBox.setSelected(!seEnabled);
						} finally {
							reverting = false;
						}
						alert(TR.get("Unabled to set special effected enabled to ")+seEnabled);
					}
				}
			});

			JPanel listsPanel = new JPanel();
			listsPanel.setLayout(new BoxLayout(listsPanel, BoxLayout.LINE_AXIS));
			add(listsPanel);

			itemsPanel = new JPanel();
			itemsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Items in This Library")));
			listsPanel.add(itemsPanel);
			itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.PAGE_AXIS));
			itemsPanel.add(new JLabel(TR.get("Retrieving data...")));

			auxPanel = new JPanel();
			auxPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Auxiliary Libraries")));
			listsPanel.add(auxPanel);
			auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.PAGE_AXIS));
			auxPanel.add(new JLabel(TR.get("Retrieving data...")));

			fontsPanel = new JPanel();
			fontsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Allowed Fonts")));
			listsPanel.add(fontsPanel);
			fontsPanel.setLayout(new BoxLayout(fontsPanel, BoxLayout.PAGE_AXIS));
			fontsPanel.add(new JLabel(TR.get("Retrieving data...")));
		}

		/**
		 * Sends five queries in a row, each answered later by its own packet. If one send throws,
		 * the rest are not sent and the user is alerted once.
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
				alert(TR.get("Unable to retrieve information: ")+e);
			}		
		}

		/**
		 * Enables the box only once the unit's value is known, so the user never toggles a guessed
		 * state.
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
		 * Rebuilds the item list and its two buttons from scratch on each call, sorting the given
		 * array in place. Replacing itemsListModel means later addItemToList calls update this new
		 * list.
		 */
		public void setList(String[] titles) {
			itemsListModel = new DefaultListModel();
			Arrays.sort(titles);
			for (int i=0; i<titles.length; i++) {
				itemsListModel.addElement(titles[i]);
			}
			itemsList = new JList(itemsListModel);
			itemsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			itemsListScroll = new JScrollPane(itemsList);
			itemsPanel.removeAll();
			itemsPanel.add(itemsListScroll);

			JButton button = new JButton(TR.get("Edit Selected Message"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Nothing happens unless an item is selected.
					Object title = itemsList.getSelectedValue();
					if (title != null) {
						// The handler is queued under the same library and title pair before the
						// request goes out, so the reply's runner has a handler to call.
						insertionQueue.queueAction(libraryName, title.toString(), new LibraryItemInsertionHandler(libraryName));
						try {
							protocol.requestLibraryItem(libraryName, title.toString());
						} catch (IOException ex) {
							alert(TR.get("Unable to retrieve message: ")+ex);
						}
					}
				}
				
				// Runs once the requested item arrives and opens it for editing in a composition
				// frame.
				class LibraryItemInsertionHandler implements AugmentedRunnable<Object> {
					String libraryName;
					
					public LibraryItemInsertionHandler(String l) {
						libraryName = l;
					}
					
					@Override
					public void run(Object arg) {
						// The argument is the item from the insertion packet and is cast to
						// Sequence. Saving from the frame goes back through
						// SequenceRequesterHandler.
						new MessageCompositionFrame(LibrarianManager.this, boardWidth, boardHeight, fontManager, new SequenceRequesterHandler(), (Sequence)arg, environment);
					}
					
					final class SequenceRequesterHandler implements SequenceRequester {

						@Override
						public boolean handleRequestedSequence(Sequence sequence) {
							// A null sequence sends nothing and is reported as handled with true.
							// A failed send returns false and alerts the user.
							if (sequence == null) {
								return true;
							}
							try {
								protocol.sendLibraryItem(libraryName, sequence);
								return true;
							} catch (IOException e) {
								alert(TR.get("Unable to save message: ")+e);
								return false;
							}
						}
						
					}
					
				}
				
			});
			button.setAlignmentX(.5f);
			itemsPanel.add(button);

			button = new JButton(TR.get("Put New Message In Library"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Opens an empty composition frame for the board size; a saved sequence is
					// sent into this panel's library.
					new MessageCompositionFrame(LibrarianManager.this, boardWidth, boardHeight, fontManager, new SequenceRequesterHandler(), environment);
				}
				
				final class SequenceRequesterHandler implements SequenceRequester {

					@Override
					public boolean handleRequestedSequence(Sequence sequence) {
						// As with editing, null sends nothing and returns true, while a send
						// failure returns false after alerting.
						if (sequence == null) {
							return true;
						}
						try {
							protocol.sendLibraryItem(libraryName, sequence);
							return true;
						} catch (IOException e) {
							alert(TR.get("Unable to insert sequence into library: ")+e);
							e.printStackTrace();
							return false;
						}
					}
				}
			});
			button.setAlignmentX(.5f);
			itemsPanel.add(button);
			itemsPanel.revalidate();
			frame.pack();
		}

		/**
		 * Inserts before the first entry that sorts after title. For example, "b" into [a, c]
		 * lands at index 1, and an existing title is not added twice. setList must have run first
		 * to create itemsListModel.
		 */
		public void addItemToList(String title) {
			int index;
			for (index=0; index<itemsListModel.size() && title.compareTo(itemsListModel.getElementAt(index).toString()) >= 0; index++) {
				;
			}
			if (!itemsListModel.contains(title)) {
				itemsListModel.add(index, title);
			}
		}

		public void removeItemFromList(String title) {
			// FIXME: implement me.
		}

		/**
		 * Rebuilds the auxiliary list from the unit's full list, sorting the array in place, and
		 * adds the Choose Libraries button.
		 */
		public void setAuxList(String[] titles) {
			auxListModel = new DefaultListModel();
			Arrays.sort(titles);
			for (int i=0; i<titles.length; i++) {
				auxListModel.addElement(titles[i]);
			}
			auxList = new JList(auxListModel);
			auxList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			auxListScroll = new JScrollPane(auxList);
			auxPanel.removeAll();
			auxPanel.add(auxListScroll);

			JButton button = new JButton(TR.get("Choose Libraries"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The chooser starts with the currently attached libraries. Attached libraries
					// left out of the result are detached and new entries attached, and a null
					// result means the chooser was cancelled.
					new ListChooser(frame, libraryList.toArray(), auxListModel.toArray(), new ListHandler());
				}
				
				final class ListHandler implements ListRequester {
					@Override
					public void handleList(List list) {
						if (list == null) {
							return;
						}
						// Works out the difference between the chosen list and the attached list.
						// Each attached library that is not chosen is detached, and each chosen
						// library that is not attached is attached.
						try {
							for (Object attached : auxListModel.toArray()) {
								if (!list.contains(attached)) {
									// The list model is not changed here; it changes only when the
									// unit answers with attachment and detachment packets.
									protocol.detachAuxiliaryLibrary(libraryName, attached.toString());
								}
							}
							Iterator<?> i = list.iterator();
							while (i.hasNext()) {
								Object chosen = i.next();
								if (!auxListModel.contains(chosen)) {
									protocol.attachAuxiliaryLibrary(libraryName, chosen.toString());
								}
							}
						} catch (IOException e) {
							alert(TR.get("Unable to set auxiliary library list: ")+e);
							e.printStackTrace();
						}
					}
				}
			});
			auxPanel.add(button);
			button.setAlignmentX(.5f);
			auxPanel.revalidate();
			frame.pack();
		}

		/**
		 * An empty array means the library allows every font, so a label replaces the list.
		 * Otherwise the sorted names are shown.
		 */
		public void setFontsList(String[] titles) {
			fontsPanel.removeAll();

			if (titles.length > 0) {
				fontsListModel = new DefaultListModel();
				Arrays.sort(titles);
				for (int i=0; i<titles.length; i++) {
					fontsListModel.addElement(titles[i]);
				}
				fontsList = new JList(fontsListModel);
				fontsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
				fontsListScroll = new JScrollPane(fontsList);
				fontsPanel.add(fontsListScroll);
			} else {
				JLabel label = new JLabel(TR.get("All Fonts Permitted"));
				label.setAlignmentX(.5f);
				fontsPanel.add(label);
				JButton button = new JButton(TR.get("Restrict Fonts"));
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						alert(TR.get("This function has not been implemented."));
						// FIXME: implement me			
					}
				});

				button.setAlignmentX(.5f);
				fontsPanel.add(button);
			}

			fontsPanel.revalidate();
			// The window is repacked after the font area has been rebuilt, so it fits the new
			// contents.
			frame.pack();
		}
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {
		// FIXME: implement me
	}

	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {
		// FIXME: implement me
	}

	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
		// FIXME: implement me
	}

	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
		// FIXME: implement me
	}

	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects,
			AnnotationRequester r, LineEffectsRequester ler) {
		// The dialog is owned by this window and gets this manager as its fetcher; the edited
		// results go to the given requesters.
		new AnnotationEditingDialog(frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}

	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		new LineEffectsDialog(frame, this).editLineEffects(defaults, r);
	}
	
	@Override
	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
		// FIXME: implement me
	}

	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		// Leaves choosing a library sequence to SequenceChooser, which hands the chosen sequence
		// to r.
		SequenceChooser.chooseSequence(r);
	}

	@Override
	public void getString(String prompt, TextRequester r, String text) {
		// The dialog starts with text filled in. On cancel, r receives null.
		r.handleText(JOptionPane.showInputDialog(frame, prompt, text));
	}
	
	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		// Same as the other getString, but the dialog is centred on parent instead of this window.
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));		
	}

	public void getStaticString(String prompt, TextRequester r) {
		// FIXME: implement me
	}

	@Override
	public void getMultiString(String prompt, TextRequester r) {
		// FIXME: implement me
	}

	@Override
	public void getImage(String prompt, ImageRequester r, Image image) {
		// With no image, a new one is made at the manager's board size; otherwise the given image
		// is opened for editing.
		if (image == null) {
			new ImageEditingFrame(this, r, true, 0, fontManager, boardWidth, boardHeight, false);
		} else {
			new ImageEditingFrame(this, r, 0, fontManager, image);
		}
	}

	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {
		// FIXME: implement me
	}

	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {
		// FIXME: implement me
	}

	@Override
	public void getLongString(String prompt, TextRequester r) {
		// FIXME: implement me
	}

	@Override
	public void getTextAreaBlock(String prompt) {
		// FIXME: implement me
		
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
		// FIXME: implement me
	}

	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		// FIXME: implement me
	}

	@Override
	public void showTemporaryText(String text) {
		// FIXME: implement me
	}

	@Override
	public int initializeProgressDisplay(String label, int max) {
		// FIXME: implement me
		System.out.println("FIXME: implement LibrarianManager.initializeProgressDisplay()");
		return -1;
	}

	@Override
	public void displayProgress(int progress) {
		// FIXME: implement me
		System.out.println("FIXME: implement LibrarianManager.displayProgress()");		
	}

	@Override
	public void clearProgress() {
		// Delegates with id -1, the same value initializeProgressDisplay returns.
		clearProgress(-1);
	}

	@Override
	public void clearProgress(int id) {
		// FIXME: implement me
		System.out.println("FIXME: implement LibrarianManager.clearProgress()");
	}

	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		// Fills the first three entries of sizes from the board size, checked from largest to
		// smallest. The first test that either dimension exceeds wins. For example, the default
		// 48x27 passes every test and gets 4, 2, 2, while 150x50 exceeds 140 in width and gets 2,
		// 1, 0. sizes must hold at least three entries.
		if (boardWidth > 400 || boardHeight > 300) {
			sizes[0] = 1;
			sizes[1] = 0;
			sizes[2] = 0;
		} else if (boardWidth > 192 || boardHeight > 180) {
			sizes[0] = 2;
			sizes[1] = 0;
			sizes[2] = 0;			
		} else if (boardWidth > 140 || boardHeight > 120) {
			sizes[0] = 2;
			sizes[1] = 1;
			sizes[2] = 0;			
		} else if (boardWidth > 100 || boardHeight > 80) {
			sizes[0] = 3;
			sizes[1] = 1;
			sizes[2] = 1;			
		} else if (boardWidth > 76 || boardHeight > 60) {
			sizes[0] = 4;
			sizes[1] = 1;
			sizes[2] = 1;			
		} else {
			sizes[0] = 4;
			sizes[1] = 2;
			sizes[2] = 2;			
		}
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay) {
		// FIXME: implement me		
	}

}
