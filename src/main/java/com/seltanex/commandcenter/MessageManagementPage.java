/*
 * Shows every connected librarian as a tree of librarian, library and message rows, and carries
 * out copy, cut, paste, import, export, edit, delete and rename by sending requests over each
 * LibrarianProtocol. It then reacts to the packets that librarian's LibrarianHandler receives.
 * Requests are asynchronous, so outstanding work is tracked in three places: copySchedule holds
 * "librarian::::library::::message" keys, the DoubleMappedActionQueues hold callbacks, and the
 * progress fields hold counts. Each reply removes its key, fills the clipboard or message cache
 * and advances the bar, while tree edits are posted to the Swing thread. An action that needs
 * fresh clipboard data is parked in actionQueue and a copy is started; run() replays the action
 * once the bar clears.
 */
package com.seltanex.commandcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.FirstGenerationArchive;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageBundle;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.DismissableOptionDialog;
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.DataTree;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Implements Runnable so that progress updates can post the page itself with
 * SwingUtilities.invokeLater. run() then either repaints the bar or, once max is -1, clears it and
 * replays parked actions. The MediaFetcher methods at the end let the page stand in as the fetcher
 * for the local pseudo-unit.
 */
public class MessageManagementPage extends JPanel implements ActionListener, TreeWillExpandListener, TreeSelectionListener, Runnable, MediaFetcher, MouseMotionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Tag passed to Log for each warning and error this page writes.
	 */
	private final static String LOG_ID = "MM_PAGE";

	JPanel mainPane;

	/**
	 * Completes a message rename once the librarian returns the message body: it retitles the
	 * sequence, inserts it under the new name, then deletes the old name.
	 * LibraryTreeModel.valueForPathChanged queues it in the librarian's itemQueue before
	 * requesting the item, so the insertion reply runs it.
	 */
	private final class ReNamer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket> {
		String sequenceName;
		String newName;
		LibrarianProtocol librarian;
			
		public ReNamer(LibrarianProtocol l, String s, String n) {
			librarian = l;
			sequenceName = s;
			newName = n;
		}

		public void run(LibrarianLibraryItemInsertionPacket p) {
			System.out.println("MessageManagementPage.ReNamer.run("+p+")");
			String library = p.getLibraryName();
			Sequence s = p.getItem();
			
			// Only NestedSequence and SequenceBuffer are retitled here; any other Sequence type
			// stops the rename before anything is sent, leaving the original untouched.
			if (s instanceof NestedSequence) {
				((NestedSequence)s).setTitle(newName);
			} else if (s instanceof SequenceBuffer) {
				((SequenceBuffer)s).setTitle(newName);
			} else {
				alert(TR.get("Unable to complete renaming the message because the message is not of a recognized type."));
				return;
			}

			// The new copy is inserted before the old name is deleted, so a failed send leaves the
			// original in place; if the send succeeds and the delete fails, both names remain.
			try {
				librarian.sendLibraryItem(library, s);
				librarian.deleteLibraryItem(library, sequenceName);
			} catch (IOException ex) {
				alert(TR.get("Unable to complete renaming of message")+" \""+newName+"\": " + ex);
			}
		}
		
	}

	/**
	 * Shows the hover preview for a message fetched from the librarian. It keeps the key that was
	 * hovered when the request went out and drops the reply if the pointer has since moved to
	 * another message, so a slow reply does not pop up a preview for a row no longer under the
	 * mouse.
	 */
	class MessagePreviewer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket> {

		private final String ms;

		public MessagePreviewer(String m) {
			ms = m;
		}
		
		public void run(LibrarianLibraryItemInsertionPacket o) {
			if (!ms.equals(hoverMessage)) return;
			
			Sequence seq = o.getItem();
			
			// The hover key has the form unit::::library::::message, so its first part selects the
			// unit whose dimensions, fetcher, font manager, draw delay and environment drive the
			// preview.
			String[] parts = hoverMessage.split("::::");
			String unit = parts[0];
			
			showingPreview = true;
			
			Dimension d = dimensions.get(unit);
			messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
		}
	}
	
	/**
	 * Fills a library row with its message names once the item list arrives. treeWillExpand queues
	 * it in the librarian's itemListQueue, and ItemListRunner runs it on the Swing thread.
	 */
	class ListLoader implements AugmentedRunnable<String[]> {
		String librarian;
		String library;
		
		public ListLoader(String librarian, String library) {
			this.librarian = librarian;
			this.library = library;
		}

		public void run(String[] items) {
			DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) libraryNode.getData();

			try {
				// remove the placeholder.
				DataTree ph = libraryNode.getChild(uiPlaceholderName);
				libraryNode.removeChild(uiPlaceholderName);
				treeModel.removeNodeFromParent((MutableTreeNode) ph.getData());
			} catch (Exception e) {
				// ignore this.. the placeholder might not exist.
			}
			
			// Each name goes into the DataTree first, so that getChildPosition reports the index
			// at which the Swing model insert places the matching node.
			for (int i = 0; i < items.length; i++) {
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);
				DataTree dt = new DataTree(itemNode);
				libraryNode.addChild(items[i], dt);
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
			}
			
			// Scrolls to the first loaded message so the freshly filled library is in view; an
			// empty list scrolls nowhere.
			if (items.length > 0) {
				tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode) libraryNode.firstChild().getData()).getPath()));
			}
		}
		
	}


	/**
	 * Per-unit tables keyed by unit name; the local board uses the key " " +
	 * CommandCenter.APP_NAME. librarians is sorted, so headMap(name).size() in addLibrarian gives
	 * a new librarian's row index under the root.
	 */
	private final SortedMap<String, LibrarianProtocol> librarians = new TreeMap<String, LibrarianProtocol>();
	private final SortedMap<String, Dimension> dimensions = new TreeMap<String, Dimension>();
	private final SortedMap<String, MediaFetcher> mediaFetchers = new TreeMap<String, MediaFetcher>();
	private final SortedMap<String, DataTree> librarianNodes = new TreeMap<String, DataTree>();
	/**
	 * One LibrarianHandler per librarian. removeLibrarian uses this map to detach the handler, and
	 * callers reach the handler's itemQueue and itemListQueue through it to register callbacks.
	 */
	private final SortedMap<String, LibrarianHandler> librarianListeners = new TreeMap<String, LibrarianHandler>();
	/**
	 * These per-unit tables are only looked up by name when a preview is drawn, so unlike the maps
	 * above they need no ordering.
	 */
	private final HashMap<String, OperatingEnvironment> environments = new HashMap<String, OperatingEnvironment>();
	private final HashMap<String, DisplayFontManager> fontManagers = new HashMap<String, DisplayFontManager>();
	private final HashMap<String, Integer> drawDelays = new HashMap<String, Integer>();

	/**
	 * Library names never shown in the tree or copied; createExclusionSet fills it and
	 * libraryListPacket checks it.
	 */
	private final Set<String> excludedLibraries = new HashSet<String>();
	
	/**
	 * Message bodies received from librarians, keyed librarian::::library::::message. Hover
	 * previews read from it, and insertion acknowledgements and deletions evict their key, so a
	 * changed or removed message is fetched again on the next hover.
	 */
	private final HashMap<String, Sequence> messageCache = new HashMap<String, Sequence>(1024);
	
	
	JPanel previewPanel;

	/**
	 * Stays null until createGui runs; addLibrarian and removeLibrarian check it before touching
	 * the tree.
	 */
	JTree tree = null;

	/**
	 * Hidden root of the tree, whose children are the librarian rows.
	 */
	DefaultMutableTreeNode rootNode;
	LibraryTreeModel treeModel;
	JButton selectButton;

	JMenuItem menuItemCopy;
	JMenuItem menuItemCut;
	JMenuItem menuItemPaste;
	JMenuItem menuItemSave;
	JMenuItem menuItemSaveToUSBKey;
	JMenuItem menuItemInsertFromFile;
	JMenuItem menuItemDelete;
	JMenuItem menuItemNewLibrary;
	JMenuItem menuItemEdit;
	JMenuItem menuItemNew;
	PopupListener popupListener;
	JProgressBar progressBar;
	JScrollPane scrollPane;
	JButton newButton;
	JButton editButton;
	JButton deleteButton;
	JButton cutButton;
	JButton copyButton;
	JButton pasteButton;
	JButton exportUsbKeyButton;
	JButton exportButton;
	JButton importButton;

	CommandCenter controlCenter;

	private JFileChooser fileChooser;
	private JPopupMenu popup;

	/**
	 * Copied sequences. After a tree copy the keys are full librarian::::library::::message paths,
	 * which the cut step of paste splits to find each original. After a file import the keys are
	 * bare titles.
	 */
	private final HashMap<String, Sequence> clipboard = new HashMap<String, Sequence>();
	/**
	 * True once copy requests have been sent for the current selection; valueChanged clears it.
	 * Export uses it to decide whether the clipboard still matches what is selected.
	 */
	private boolean clipboardIsUpToDate = false;

	/**
	 * Outstanding copy requests, one key per expected reply: "librarian::::" waits for a library
	 * list, "librarian::::library::::" for an item list, and a full three-part key for one message
	 * body. Each reply removes its own key.
	 */
	private final Vector<String> copySchedule = new Vector<String>();
	/**
	 * Events of actions that need a finished copy. run() replays them once the progress display
	 * has cleared.
	 */
	private final Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();
	/**
	 * Records whether the clipboard came from Cut, so that paste deletes the originals afterwards.
	 * Every file import sets it back to false.
	 */
	private volatile boolean copyIsCut = false;

	/**
	 * Static, so they are shared by all instances; the local editing frames opened through the
	 * MediaFetcher methods use them.
	 */
	private static OperatingEnvironment env;
	private static LocalDisplayFontManager fontManager;

	/**
	 * DataTree key of the placeholder child added under each library that has not been loaded yet.
	 * treeWillExpand uses its presence to decide that the library's items still have to be
	 * fetched.
	 */
	private final String uiPlaceholderName = TR.get("[UI Place Holder]");

	private final boolean sequenceRequesterMode = false;

	/**
	 * Size of the local board until setLocalDimensions replaces it; it sizes the local editing
	 * frames.
	 */
	private static int localBoardWidth = 48;
	private static int localBoardHeight = 27;
	/**
	 * Data source list shared by the local composition, dynamic-text and data-source chooser
	 * frames.
	 */
	private final DataSourcesListModel standardDataSourceModel = new SimulatedDataSourcesListModel();
	
	/**
	 * The exclusion set is built before the GUI. The preview popup and the single-shot 350 ms
	 * hover timer are created afterwards, and both must exist before mouse movement over the tree
	 * is handled.
	 */
	public MessageManagementPage(CommandCenter cc) {
		controlCenter = cc;
		createExclusionSet();
		createGui();
		messagePreview = new MessagePreviewPopup(CommandCenter.frame);
		hoverTimer = new Timer(350, new HoverAction());
		hoverTimer.setRepeats(false);
	}
	



	/**
	 * Builds the context menu, the toolbar whose buttons mirror menu items, the library tree and
	 * the progress bar. Every item and button reports to this page's actionPerformed.
	 */
	private void createGui() {
		popup = new JPopupMenu();
		JMenuItem item;

		menuItemCut = item = new JMenuItem(TR.get("Cut"));
		item.addActionListener(this);
		popup.add(item);

		menuItemCopy = item = new JMenuItem(TR.get("Copy"));
		item.addActionListener(this);
		popup.add(item);

		menuItemPaste = item = new JMenuItem(TR.get("Paste"));
		item.addActionListener(this);
		popup.add(item);

		popup.add(new JSeparator());

		menuItemNew = item = new JMenuItem(TR.get("New Message...") );
		item.addActionListener(this);
		popup.add(item);

		menuItemEdit = item = new JMenuItem(TR.get("Edit Message...") );
		item.addActionListener(this);
		popup.add(item);

		menuItemDelete = item = new JMenuItem(TR.get("Delete"));
		item.addActionListener(this);
		popup.add(item);

		popup.add(new JSeparator());

		menuItemSave = item = new JMenuItem(TR.get("Export to file...") );
		item.addActionListener(this);
		popup.add(item);

		menuItemSaveToUSBKey = item = new JMenuItem(TR.get("Export to USB drive for controller import..."));
		item.addActionListener(this);
		popup.add(item);

		menuItemInsertFromFile = item = new JMenuItem(TR.get("Import from file...") );
		item.addActionListener(this);
		popup.add(item);

		popup.add(new JSeparator());

		menuItemNewLibrary = item = new JMenuItem(TR.get("New Library") );
		item.addActionListener(this);
		popup.add(item);

		popupListener = new PopupListener();



		JPanel pane;

		mainPane = pane = this;
		pane.setOpaque(true);
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		JToolBar toolbar = new JToolBar();
		pane.add(toolbar);
		toolbar.setFloatable(false);
		toolbar.setRollover(true);

		JButton button;

		newButton = button = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
		button.setToolTipText(TR.get("Put a new message in the library"));
		button.addActionListener(this);
		toolbar.add(button);
		
		editButton = button = new JButton(EasyIcon.getIcon("images/button_edit.png"));
		button.setToolTipText(TR.get("Edit the selected message."));
		button.addActionListener(this);
		toolbar.add(button);
		
		deleteButton = button = new JButton(EasyIcon.getIcon("images/button_delete.png"));
		button.setToolTipText(TR.get("Delete the selected messages or libraries"));
		button.addActionListener(this);
		toolbar.add(button);

		toolbar.addSeparator();

		cutButton = button = new JButton(EasyIcon.getIcon("images/button_cut.png"));
		button.setToolTipText(TR.get("Cut"));
		button.addActionListener(this);
		toolbar.add(button);

		copyButton = button = new JButton(EasyIcon.getIcon("images/button_copy.png"));
		button.setToolTipText(TR.get("Copy"));
		button.addActionListener(this);
		toolbar.add(button);

		pasteButton = button = new JButton(EasyIcon.getIcon("images/button_paste.png"));
		button.setToolTipText(TR.get("Paste"));
		button.addActionListener(this);
		toolbar.add(button);

		toolbar.addSeparator();
		
		exportUsbKeyButton = button = new JButton(EasyIcon.getIcon("images/button_export_usb_key.png"));
		button.setToolTipText(TR.get("Export to file on a USB drive for import on a controller..."));
		button.addActionListener(this);
		toolbar.add(button);
		
		exportButton = button = new JButton(EasyIcon.getIcon("images/button_export.png"));
		button.setToolTipText(TR.get("Export to file..."));
		button.addActionListener(this);
		toolbar.add(button);
		
		importButton = button = new JButton(EasyIcon.getIcon("images/button_import.png"));
		button.setToolTipText(TR.get("Import from file..."));
		button.addActionListener(this);
		toolbar.add(button);

		toolbar.add(Box.createHorizontalGlue());
		
		// Caps the toolbar's height at its minimum so that BoxLayout gives the spare vertical
		// space to the tree.
		Dimension min = toolbar.getMinimumSize();
		toolbar.setMaximumSize(new Dimension(10000, min.height));
		
		// The root is hidden and its children are librarian rows, so in every selected TreePath
		// index 1 is the librarian, index 2 the library and index 3 the message. Path lengths 2, 3
		// and 4 therefore mean librarian, library and message throughout this page.
		rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
		treeModel = new LibraryTreeModel(rootNode);
		tree = new JTree(treeModel);
		JScrollPane sp = scrollPane = new JScrollPane(tree);
		sp.setPreferredSize(new Dimension(300, 500));
		
		pane.add(sp);
		sp.setAlignmentX(CENTER_ALIGNMENT);


		// In-place editing is turned on so a row can be renamed; each edit reaches
		// LibraryTreeModel.valueForPathChanged.
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A single click toggles a row, and expanding a library row fires treeWillExpand, which
		// loads its messages.
		tree.setToggleClickCount(1);
		tree.addTreeWillExpandListener(this);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(popupListener);
		tree.addMouseMotionListener(this);

		// String painting is on from the start; initializeProgressDisplay sets the label and run()
		// resets it to a single space.
		progressBar = new JProgressBar(0);
		pane.add(progressBar);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setString(" ");
		progressBar.setStringPainted(true);

	}
	
	/**
	 * Handles every menu item, toolbar button and the clear timer. Each toolbar button is first
	 * mapped to its menu item, so every command has a single branch. Later branches read the
	 * selection's paths by length: 2 for a librarian, 3 for a library, 4 for a message.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if (source == newButton) source = menuItemNew;
		if (source == editButton) source = menuItemEdit;
		if (source == deleteButton) source = menuItemDelete;
		if (source == cutButton) source = menuItemCut;
		if (source == copyButton) source = menuItemCopy;
		if (source == pasteButton) source = menuItemPaste;
		if (source == exportUsbKeyButton) source = menuItemSaveToUSBKey;
		if (source == exportButton) source = menuItemSave;
		if (source == importButton) source = menuItemInsertFromFile;
		
		int ret;
		int selectionCount = tree.getSelectionCount();
		TreePath[] paths = tree.getSelectionPaths();

		// Copy and cut only send requests. The clipboard fills later, as LibrarianHandler receives
		// replies whose keys are waiting in copySchedule. A librarian row asks for its library
		// list, a library row for its item list, and a message row for the message itself.
		if (source == menuItemCopy || source == menuItemCut) {

			if (source == menuItemCut) {
				copyIsCut = true;
			} else {
				copyIsCut = false;
			}
			
			// The maximum starts at one step per selected row. libraryListPacket and
			// libraryItemListPacket raise it with updateMaximum as they learn how many libraries
			// and items each row holds.
			initializeProgressDisplay(TR.get("Copying messages..."), selectionCount, true);
			clipboard.clear();
			copySchedule.clear();

			try {

				for (int i = 0; i < selectionCount; i++) {
					Object[] path = paths[i].getPath();
					LibrarianProtocol librarian = librarians.get(path[1].toString());

					if (path.length == 2) {
						// Request list of libraries for each copied librarian.
						copySchedule.add(path[1] + "::::");
						librarian.requestLibraryList();
						
					} else if (path.length == 3) {
						// Request list of messages for each copied library.
						copySchedule.add(path[1] + "::::" + path[2] + "::::");
						librarian.requestLibraryItemList(path[2].toString());

					} else if (path.length == 4) {
						copySchedule.add(path[1] + "::::" + path[2] + "::::" + path[3]);

						librarian.requestLibraryItem(path[2].toString(), path[3].toString());
					} else {
						System.out.println("Huh?");
						System.out.print("    selected item: ");
						for (int j = 0; j < path.length; j++) {
							System.out.print(path[j].toString());
							if (j < path.length - 1) System.out.print("->");
						}
						System.out.println("");
					}
				}
				// Set once all requests are sent, not when the replies arrive. Actions that need
				// the data wait for the progress display to clear through actionQueue.
				clipboardIsUpToDate = true;
			} catch (IOException ex) {
				abortCopy(ex);
			}
			
		} else if (source == menuItemPaste || source == menuItemInsertFromFile) {

			// Paste needs at least one selected row. The loop below further requires that a
			// library or message row is among them.
			if (selectionCount < 1) {
				alert("You have not selected a destination library.");
				return;
			}
			
			if (source == menuItemInsertFromFile) {
				if (fileChooser == null) {
					fileChooser = new JFileChooser();
					fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] { "stb", "sti" }));
				}

				int r = fileChooser.showOpenDialog(CommandCenter.frame);
				if (r != JFileChooser.APPROVE_OPTION) return;

				try {
					File file = fileChooser.getSelectedFile(); 
					if (!file.exists()) {
						alert(TR.get("Unable to load file: no such file."));
						return;
					}
					
					final String ext = ExtensionFilter.getExtension(file);
					
					// A .sti file is read into memory whole, converted, then passed through
					// FirstGenGraphicImportDialog. If the dialog returns null, the import stops
					// and the clipboard is left as it was.
					if ("sti".equals(ext)) {
						// this is an old, first generation sequence
						RandomAccessFile f = new RandomAccessFile(file, "r");
						try {
							int len = (int) f.length();
							byte[] b = new byte[len];
							f.readFully(b);
							
							SequenceBuffer sb = FirstGenerationArchive.convert(b);
							FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(CommandCenter.frame, fontManager, env);
							// TODO: Check to see if the given dimensions match the dimensions of the current screen, and warn the user if not.
							
							sb = d.getSequence(sb);
							d.dispose();
							
							if (sb == null) return;
							
							clipboard.clear();
							copyIsCut = false;
							// The import replaces the clipboard with this single sequence, keyed
							// by its title, and clears copyIsCut so that the paste does not try to
							// delete an original.
							clipboard.put(sb.getTitle(), sb);
							
						} finally {
							f.close();
						}

						
					} else if ("stb".equals(ext)) {
						// Every message in the bundle goes onto the clipboard keyed by its title,
						// so of two messages with the same title only the later one is kept.
						FileInputStream in = new FileInputStream(file);

						MessageBundle bundle = new MessageBundle(in);

						in.close();

						Vector<?> messages = bundle.getMessages();
						int count = messages.size();

						clipboard.clear();
						copyIsCut = false;

						for (int i = 0; i < count; i++) {
							Sequence s = (Sequence) messages.get(i);
							clipboard.put(s.getTitle(), s);
						}
						
					} else if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext)) {

						// file is not a message, but we can create a message out of it!
						
						Image img = Image.getImage(file);
						
						// The image becomes a Message titled with the file name minus its last
						// extension, for example "sign.logo.png" gives "sign.logo". The extension
						// is known to exist because it matched above, so lastIndexOf never returns
						// -1 here.
						String title = file.getName();
						int i = title.lastIndexOf('.');
						title = title.substring(0,i);
						
						Message msg = new com.seltanex.formats.Message(img, title, 2000);
						
						clipboard.clear();
						copyIsCut = false;
						clipboard.put(title, msg);
						
					} else {
						alert(TR.get("Unsupported file format: ")+ext);
						return;
					}
					

				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to read archive file: ") + ex);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to load messages from file: ") + ex);
					return;
				}


				
			} else {
				
				// A plain paste only needs a non-empty clipboard; it does not check whether every
				// copy reply has arrived.
				if (clipboard.size() <= 0) {
					alert(TR.get("There are currently no messages in the clipboard."));
					return;
				}

			}
			// at this point, we have something on the clipboard to insert.

			// count how much stuff we are going to have to insert to the unit.
			Set<String> librariesHit = new HashSet<String>(selectionCount);
			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();
				if (path.length < 3) continue;

				// Every selected library or message row names its library; several rows in one
				// library count once.
				String name = path[1] + "::::" + path[2];

				librariesHit.add(name);
			}
			if (librariesHit.isEmpty()) {
				alert("You have not selected a destination library.");
				return;
			}

			// Each clipboard message is sent once to each distinct destination library, and each
			// send is expected to give two progress steps: one counted after the send and one from
			// the insertion acknowledgement. For example, 3 messages pasted into 2 libraries give
			// a total of 12.
			int progressTotal = 2 * librariesHit.size() * clipboard.size();
			initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);

			// actually insert stuff

			librariesHit.clear(); // reuse the old set rather than creating a new one.
			// During a cut, records each destination key just written, so that the delete step can
			// skip an original that was pasted back over itself in its own library.
			Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
			for (int i = 0; i < selectionCount; i++) {
				try {
					Object[] path = paths[i].getPath();
					if (path.length < 3) continue;

					String name = path[1] + "::::" + path[2];

					// Several selected rows in one library still give only one send per message to
					// that library.
					if (!librariesHit.contains(name)) {
						librariesHit.add(name);
						LibrarianProtocol librarian = librarians.get(path[1].toString());

						for (String key : clipboard.keySet()) {
							Sequence seq = clipboard.get(key);
							librarian.sendLibraryItem(path[2].toString(), seq);
							updateProgress(1);

							if (copyIsCut) {
								messagesInserted.add(path[1] + "::::" + path[2] + "::::" + seq.getTitle());
							}
						}
					}

				} catch (IOException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to copy messages: ") + ex);
				}
			}

			if (copyIsCut) {
				// we were cutting, not copying, so we delete the original sequences from their origional location.
				// remember, keys look like "librarian::::library::::message"

				Set<String> deletedLibraries = new HashSet<String>(selectionCount);

				for (String key : clipboard.keySet()) {
					try {
						String[] path = key.split("::::");

						String libID = path[0] + "::::" + path[1];

						LibrarianProtocol librarian = librarians.get(path[0].toString());

						if (path.length == 2) {
							System.out.println("Deleted " + libID);
							deletedLibraries.add(libID);
							librarian.deleteLibrary(path[2].toString());
							
						} else if (path.length == 3) {
							if (messagesInserted.contains(key)) {
								// pasted back into its own library, so this is now the only copy.
							} else if (deletedLibraries.contains(libID)) {
								// A message inside a library already deleted here needs no delete
								// of its own, so the expected total shrinks by one step.
								updateMaximum(-1);
							} else {
								System.out.println("Deleted " + path[2] + " from " + path[0] + "'s " + path[1]);
								librarian.deleteLibraryItem(path[1].toString(), path[2].toString());
							}
							
						} else {
							// some really weird situation.
							Log.warn(LOG_ID, "MessageManagementPage.actionPerformed: huh? we've been asked to delete something which has a path length of " + path.length);
						}
					} catch (Exception ex) {
						// keep going with the remaining keys
						Log.error(LOG_ID,ex);
					}
				}
			}
		} else if (source == menuItemSave || source == menuItemSaveToUSBKey) {

			// Export needs a non-empty clipboard that, when rows are selected, was copied from the
			// current selection. Otherwise, if rows are selected, the event is parked and a copy
			// is started, and run() replays the export once the copy's progress completes and the
			// bar clears. With nothing selected, the user is told to copy first.
			int count = clipboard.size();
			if (!(count > 0 && (selectionCount <= 0 || clipboardIsUpToDate))) {
				if (selectionCount > 0) {
					actionQueue.add(ev);
					actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
				} else {
					alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
				}
				return;
			}
			

			// The chooser is created once and shared with import, so its filter, and the suggested
			// messages.stb name, come from whichever of import or export runs first.
			if (fileChooser == null) {
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));
				
				if (source == menuItemSaveToUSBKey) {
					fileChooser.setSelectedFile(new File("messages.stb"));
				}
			}

			try {
				MessageBundle bundle = new MessageBundle();

				Iterator<Sequence> i = clipboard.values().iterator();
				while (i.hasNext()) {
					Sequence s = i.next();
					System.out.println("Adding " + s);
					bundle.addSequence(s);
				}

				// The bundle is built before the dialog opens; cancelling the dialog just discards
				// it.
				ret = fileChooser.showSaveDialog(CommandCenter.frame);

				if (ret == JFileChooser.APPROVE_OPTION) {
					File f = fileChooser.getSelectedFile();

					// USB export always writes messages.stb in the chosen folder, whatever name
					// was typed: choosing /media/key/notes.stb writes /media/key/messages.stb.
					if (source == menuItemSaveToUSBKey) {
						f = new File(f.getParent() + File.separatorChar + "messages.stb");
					} else {
						String ext = ExtensionFilter.getExtension(f);

						if ("sti".equals(ext)) {
							alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
							return;
						} else if (!"stb".equals(ext)) {
							// Any other extension gets .stb appended, so backup.txt becomes
							// backup.txt.stb.
							f = new File(f.getPath() + ".stb");
						}
					}

					// ask how to save
					DismissableOptionDialog dod = new DismissableOptionDialog(CommandCenter.frame, CommandCenter.preferences);
					String version = dod.getChoice(TR.get("Save with message format:"), new String[] {
							"Version 2", "Version 1"
						}, "Version 2");

					FileOutputStream out = new FileOutputStream(f);

					// "Version 1" selects write format 0; any other answer, including "Version 2",
					// selects 1.
					if ("Version 1".equals(version)) {
						bundle.write(out, 0);
					} else {
						bundle.write(out, 1);
					}
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				alert(TR.get("Unable to save messages to file: ") + ex);
			}

		} else if (source == menuItemNew) {
			
			// Gathers each selected library row, meaning paths of length 3 or more, and keeps the
			// smallest board among them so the new message fits every target. Two boards where one
			// is wider and the other taller cannot be ordered and abort the command. For example,
			// 96x16 then 80x32 conflict, while 96x16 then 80x16 keeps 80x16 and that unit's
			// fetcher.
			if (selectionCount < 1) {
				alert(TR.get("You have not selected a library to put the new message into."));
				return;
			}

			MediaFetcher mf = null;
			Dimension d = null;
			
			ArrayList<String> units = new ArrayList<String>();
			ArrayList<String> libs = new ArrayList<String>();
			
			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();

				String unitName = path[1].toString();
				
				if (path.length >= 3) {
					String libraryName = path[2].toString();

					units.add(unitName);
					libs.add(libraryName);
					
					// Every selected unit needs a media fetcher; a single missing one stops the
					// whole command.
					if (!mediaFetchers.containsKey(unitName)) {
						alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
						return;
					}
					
					if (d == null) {
						mf = mediaFetchers.get(unitName);
						d = dimensions.get(unitName);
						
					} else {
						// Create a common denominator for all boards that we have selected
						Dimension tmp = dimensions.get(unitName);
						if ((tmp.width < d.width && tmp.height > d.height) || (tmp.width > d.width && tmp.height < d.height)) {
							// The units that we have selected are not of compatible sizes!
							alert(TR.get("The units which you have selected are not of compatible sizes. You cannot create a message on them all at once, and must select them and create the message for them individually."));
							return;
						} else if (tmp.width <= d.width && tmp.height <= d.height) {
							d = tmp;
							mf = mediaFetchers.get(unitName);
						}
					}
				}
			}
			
			// mf stays null when only librarian rows are selected, because rows without a library
			// are skipped above.
			if (mf == null) {
				alert(TR.get("Unable to get the media creation component."));
				return;
			}
			
			// Create a sequence editing session on that media fetcher..
			mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units, libs));


		} else if (source == menuItemEdit) {
			if (selectionCount > 1) {
				alert(TR.get("You may select only one message for editing."));
				return;
			} else if (selectionCount < 1) {
				alert(TR.get("You must select a message in order to edit it."));
				return;
			}

			// Edit needs exactly this message alone on the clipboard, under its full key.
			// Otherwise the event is parked and a copy of the selection is started, and run()
			// replays the edit once the message body has arrived and the progress has cleared.
			int count = clipboard.size();
			Object[] path = paths[0].getPath();
			if (path.length != 4) {
				alert(TR.get("You must select a message in order to edit it."));
				return;
			}
			if (!(count == 1 && path.length == 4 && clipboard.containsKey(path[1] + "::::" + path[2] + "::::" + path[3]))) {
				actionQueue.add(ev);
				actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
				return;
			}
			
			String unitName = path[1].toString();

			ArrayList<String> units = new ArrayList<String>(1);
			ArrayList<String> libraries = new ArrayList<String>(1);
			units.add(unitName);
			libraries.add(path[2].toString());

			MediaFetcher mf = mediaFetchers.get(unitName);
			if (mf == null) {
				alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
				return;
			}
			// The editor gets the copied sequence, and the clipboard is cleared straight after, so
			// the next edit or export fetches fresh data.
			mf.getSequence(TR.get("Edit Sequence"), new EditSequenceHandler(units, libraries), clipboard.get(path[1]+"::::"+path[2]+"::::"+path[3]));
			clipboard.clear();

		} else if (source == menuItemDelete) {
			if (selectionCount < 1) {
				alert(TR.get("You have not selected any messages."));
				return;
			}

			ret = JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("Are you sure that you wish to delete the selected items?"), TR.get("Delete Confirmation"), JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) return;

			// One step per selected row. Each delete reply advances it through
			// libraryDeletionPacket or deletionAcknowledgementPacket, and each row that sends
			// nothing shrinks the maximum instead.
			initializeProgressDisplay(TR.get("Inserting messages..."), selectionCount, true);

			Set<String> deletedLibraries = new HashSet<String>(selectionCount);

			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();

				if (path.length <= 2) {
					// you are trying to delete a librarian.
					if (paths.length == 1) {
						alert(TR.get("You cannot delete a librarian."));
					}
					// Librarian rows are never deleted, so each one removes its step from the
					// expected total. The alert only appears when a single row is selected.
					updateMaximum(-1);
				} else {

					String libID = path[1] + "::::" + path[2];
					LibrarianProtocol librarian = librarians.get(path[1].toString());

					try {
						if (path.length == 3) {
							// you are trying to delete a library.
							ret = JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("If you delete a library, all messages in it will also be deleted.\n") + TR.get("Are you sure that you wish to delete library \"") + path[2] + "\"?", TR.get("Delete Confirmation"), JOptionPane.YES_NO_OPTION);
					
							if (ret != JOptionPane.YES_OPTION) {
								updateMaximum(-1);
							} else {
								// Recording the library lets message rows inside it be skipped,
								// since deleting the library removes them too. Only message rows
								// that come after the library in the selection array are skipped
								// this way.
								deletedLibraries.add(libID);
								librarian.deleteLibrary(path[2].toString());
							}
						} else if (path.length == 4) {

							if (deletedLibraries.contains(libID)) {
								updateMaximum(-1);
							} else {
								librarian.deleteLibraryItem(path[2].toString(), path[3].toString());
							}
						} else {
							System.out.println("MessageManagementPage.actionPerformed: huh? we've been asked to delete something which has a path length of " + path.length);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						alert(TR.get("Unable to delete \"") + path[path.length - 1] + "\": " + ex);
					}
				}
			}
		} else if (source == menuItemNewLibrary) {
			if (selectionCount < 1) {
				alert(TR.get("You have not selected a librarian."));
				return;
			}

			// The prompt names the first selected row's unit, but the library is then created once
			// on each distinct unit among the selected rows, whatever their depth.
			String lib = JOptionPane.showInputDialog(CommandCenter.frame, TR.get("Please provide a name for the new library:"), TR.get("New Library on ")+paths[0].getPath()[1], JOptionPane.PLAIN_MESSAGE);
			if (lib == null || lib.length() <= 0) return;

			Set<Object> librariansHit = new HashSet<Object>(selectionCount);

			for (int i = 0; i < selectionCount; i++) {
				try {
					Object[] path = paths[i].getPath();

					if (!librariansHit.contains(path[1])) {
						librariansHit.add(path[1]);
						LibrarianProtocol librarian = librarians.get(path[1].toString());
						librarian.createLibrary(lib);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to create new library: ") + ex);
				}
			}
		}

		else if (source == clearTimer) {
			// The clear timer fires 500 ms after progress reached its maximum. Setting max to -1
			// and posting run() clears the bar and replays parked actions.
			clearTimer.stop();
			max = -1;
			SwingUtilities.invokeLater(this);
		} else {
			System.out.println("Huh? (source == " + source + ")");
		}
	}

	/**
	 * Receives the result of a composition session and sends it to libraries.get(i) on
	 * units.get(i) for each index, so the two lists must be the same length and in step. A null
	 * sequence sends nothing and reports true.
	 */
	private class EditSequenceHandler implements SequenceRequester {
		ArrayList<String> units;
		ArrayList<String> libraries;
		
		public EditSequenceHandler(ArrayList<String> units, ArrayList<String> libs) {
			this.units = units;
			this.libraries = libs;
		}
		
		public boolean handleRequestedSequence(Sequence seq) {
			if (seq == null) return true;
			
			boolean success = true;

			// the message is inserted into every selected library.
			int progressTotal = 2 * units.size();

			// Two steps per target, as in paste: one after each send and one from the insertion
			// acknowledgement.
			initializeProgressDisplay(TR.get("Inserting message..."), progressTotal, true);

			for (int i = 0; i < units.size(); i++) {
				try {
					LibrarianProtocol librarian = librarians.get(units.get(i).toString());
					librarian.sendLibraryItem(libraries.get(i).toString(), seq);
					updateProgress(1);
				} catch (IOException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to insert message: ") + ex);
					success = false;
				}
			}
			

			// False if any send failed; the remaining targets are still tried.
			return success;
		}
	}


	/**
	 * Sets the static environment used by the local editing frames and registers it under the
	 * local pseudo-unit key, which previews of local messages look up.
	 */
	public void setOperatingEnvironment(OperatingEnvironment e) {
		env = e;
		environments.put(" " + CommandCenter.APP_NAME, e);
	}

	public void setFontManager(LocalDisplayFontManager fm) {
		fontManager = fm;
		fontManagers.put(" " + CommandCenter.APP_NAME, fm);
	}

	/**
	 * setLocalDimensions later replaces this entry with the page itself, so whichever of the two
	 * is called last decides the local fetcher.
	 */
	public void setLocalMediaFetcher(MediaFetcher mf) {
		mediaFetchers.put(" " + CommandCenter.APP_NAME, mf);
	}

	public void setLocalLibrarian(LibrarianProtocol ll) {
		addLibrarian(ll, " " + CommandCenter.APP_NAME);
	}

	/**
	 * Makes the local board a pseudo-unit: the page becomes its media fetcher, its size is
	 * recorded for previews and for new-message sizing, and its draw delay is set to 10.
	 */
	public void setLocalDimensions(int width, int height) {
		localBoardWidth = width;
		localBoardHeight = height;
		mediaFetchers.put(" " + CommandCenter.APP_NAME, this);
		// consider the local board a pseudo display unit.
		dimensions.put(" " + CommandCenter.APP_NAME, new Dimension(width, height));
		drawDelays.put(" " + CommandCenter.APP_NAME, 10);
	}

	public void setLibrarian(LibrarianProtocol librarian, String name) {
		addLibrarian(librarian, name);
	}

	/**
	 * Registers a librarian under a name and shows it as a row. Adding the same protocol object
	 * again under the same name does nothing, while a different protocol under an existing name
	 * replaces the map entries. A new LibrarianHandler attaches itself to the protocol on each
	 * accepted call.
	 */
	public void addLibrarian(LibrarianProtocol librarian, final String name) {
		synchronized (librarians) {
			if (librarians.get(name) == librarian) {
				return;
			}
		}

		int location;

		synchronized (librarians) {
			librarians.put(name, librarian);
			LibrarianHandler listener = new LibrarianHandler(librarian, name);
			librarianListeners.put(name, listener);
			// headMap(name).size() counts the names that sort before this one, which is the new
			// row's index under the root; for example, with "A" and "C" present, adding "B" gives
			// 1.
			location = librarians.headMap(name).size();
		}

		// this is a UI thing; don't do it when there is no tree to display to
		// the user.
		if (tree != null) {
			// Tree work is posted to the Swing thread. The library list is requested there, after
			// the librarian's DataTree entry exists, because libraryListPacket expects to find
			// that entry.
			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							synchronized (tree) {
								DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
								DataTree dt = new DataTree(librarianNode);

								librarianNodes.put(name, dt);

								treeModel.insertNodeInto(librarianNode, rootNode, location);
								tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
								tree.collapseRow(0);
								tree.expandRow(0);

								try {
									librarian.requestLibraryList();
								} catch (IOException e) {
									alert(TR.get("Unable to fetch library list for library ") + name + ": " + e);
								}
								
							}
						} catch (Exception ex) {
							Log.warn(LOG_ID, name+": ", ex);
						}
					}
				});
		}

		// The active library is queried for every added librarian, even with no tree shown.
		// Acknowledgements and deletions that omit a library name fall back to it.
		try {
			librarian.queryActiveLibrary();
		} catch (IOException ex) {
			alert(TR.get("Error in querying active library:") + " " + ex);
		}
	}

	/**
	 * Removes the librarian's row if it is still attached, detaches its handler from the protocol,
	 * and drops its librarians and librarianListeners entries.
	 */
	public void removeLibrarian(String name) {
		if (tree != null) {
			synchronized (tree) {
				// This local DataTree shadows the JTree field inside the block; the lock above is
				// still on the JTree.
				DataTree tree = librarianNodes.get(name);
				if (tree != null) {
					MutableTreeNode node = (MutableTreeNode) tree.getData();
					if (node != null && node.getParent() != null) {
						try {
							treeModel.removeNodeFromParent(node);
						} catch (Exception e) {
							Log.error(LOG_ID, "removeNodeFromParent error", e);
						}
					}
				}
			}
		}
		
		LibrarianHandler h = librarianListeners.get(name);
		librarianListeners.remove(name);
		synchronized (librarians) {
			LibrarianProtocol protocol = librarians.get(name);
			if (h != null) {
				protocol.removeListener(h);
			}
			librarians.remove(name);
		}


	}

	/**
	 * Runs on the Swing thread, removing the librarian and the unit's fetcher, dimensions, font
	 * manager and environment, each under its own map's lock.
	 */
	public void removeUnit(final String name) {
		SwingUtilities.invokeLater(() -> {
			// make sure all the appropriate tables know that this unit is gone.
			removeLibrarian(name);
			
			synchronized (mediaFetchers) {
				mediaFetchers.remove(name);
			}

			synchronized (dimensions) {
				dimensions.remove(name);
			}

			synchronized (fontManagers) {
				fontManagers.remove(name);
			}

			synchronized (environments) {
				environments.remove(name);
			}
		});
	}
	
	/**
	 * The panel argument is not used; only the unit name keys the stored size.
	 */
	public void setDimensions(String name, String panel, int width, int height) {
		setUnitBoardDimensions(name, panel, width, height);
	}

	public void setUnitBoardDimensions(String name, String panel, int width, int height) {
		synchronized (dimensions) {
			dimensions.put(name, new Dimension(width, height));
		}
	}

	public void unsetUnitBoardDimensions(String name) {
		synchronized (dimensions) {
			dimensions.remove(name);
		}
	}

	public void setMediaFetcher(String name, MediaFetcher fetcher) {
		setUnitMediaFetcher(name, fetcher);
	}

	public void setUnitMediaFetcher(String name, MediaFetcher fetcher) {
		synchronized (mediaFetchers) {
			mediaFetchers.put(name, fetcher);
		}
	}

	public void unsetUnitMediaFetcher(String name) {
		synchronized (mediaFetchers) {
			mediaFetchers.remove(name);
		}
	}

	public void setUnitFontManager(String name, DisplayFontManager fm) {
		synchronized (fontManagers) {
			fontManagers.put(name, fm);
		}
	}

	/**
	 * The parameter shadows the static env field, so only the per-unit map changes here.
	 */
	public void setUnitOperatingEnvironment(String name, OperatingEnvironment env) {
		synchronized (environments) {
			environments.put(name, env);
		}
	}

	public void setUnitDrawTime(String name, int delay) {
		synchronized (drawDelays) {
			drawDelays.put(name, delay);
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
		// the selections have changed: so invalidate the clipboard.
		clipboardIsUpToDate = false;
	}

	public void treeWillCollapse(TreeExpansionEvent e) {
	}

	/**
	 * Only library rows, with path length 3, load lazily. If the placeholder is still there, a
	 * ListLoader is queued under this librarian and library before the item list is requested, so
	 * the callback is already registered when the reply arrives. Once the list is loaded the
	 * placeholder is gone, and later expansions send nothing.
	 */
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		// expand just the required sub-node.
		// need to fetch the correct library and lay it out.
		
		Object[] path = event.getPath().getPath();
		if (path.length == 3) {

			String librarian = path[1].toString();
			String library = path[2].toString();
			
			if (librarianNodes.get(librarian).getChild(library).getChild(uiPlaceholderName) != null) {
				// needs to be populated

				librarianListeners.get(librarian).itemListQueue.queueAction(librarian, library, new ListLoader(librarian, library));

				try {
					librarians.get(librarian).requestLibraryItemList(library);
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list for library ") + library + TR.get(" in librarian ") + librarian + ".\n\n" + TR.get("Please reconnect and try again."));
				}

			}
		}
	}

	/**
	 * Drops every trace of a copy in progress: clipboard, outstanding keys and parked actions.
	 * actionQueue is emptied in this call, before the run() posted by clearProgress executes, so
	 * nothing is replayed against a partial clipboard.
	 */
	private void abortCopy(Exception ex) {
		clipboard.clear();
		copySchedule.clear();
		clearProgress();
		actionQueue.clear();
		alert(TR.get("Unable to copy messages: ") + ex + "\n\n" + TR.get("Please reconnect and try again."));
		ex.printStackTrace();
	}

	/**
	 * Receives packets from one librarian and applies them. Replies are matched against
	 * copySchedule to fill the clipboard, messageCache and progress are updated, queued callbacks
	 * run, and tree edits are posted to the Swing thread. The constructor registers the handler on
	 * the protocol.
	 */
	class LibrarianHandler extends LibrarianPacketHandler {

		/**
		 * Used to request item lists and items during a copy of a librarian or library. The
		 * constructor does not set it, so it must be set through setProtocolHandler before such a
		 * copy reaches libraryListPacket or libraryItemListPacket.
		 */
		public LibrarianProtocol protocol;

		public void setProtocolHandler(LibrarianProtocol p) {
			this.protocol = p;
		}
		
		public LibrarianHandler(LibrarianProtocol protocol, String name) {
			protocol.addListener(this);
			this.name = name;
			// Prefix "name::::" that begins every copySchedule and messageCache key belonging to
			// this librarian.
			this.copyName = name + "::::";
		}

		/**
		 * itemQueue holds callbacks keyed by library and message title, run when that message's
		 * body arrives (renames and previews). itemListQueue holds callbacks keyed by librarian
		 * name and library, run with the library's item names.
		 */
		public DoubleMappedActionQueue itemQueue = new DoubleMappedActionQueue();
		public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
		
		public String name;
		private final String copyName;

		/**
		 * Filled by the active-library reply; acknowledgements and deletions with a null or empty
		 * library name are attributed to it.
		 */
		private String activeLibrary = "";

		public void activeLibraryPacket(LibrarianActiveLibraryPacket p ) {
			activeLibrary = p.getLibraryName();
		}

		/**
		 * Runs on the packet's thread. It caches the body under copyName + library + "::::" +
		 * title, for example U::::L::::T, satisfies a pending copy of that exact message, posts
		 * the tree insert, and finally runs the callbacks queued for this library and title.
		 */
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			final String library = p.getLibraryName();
			final Sequence seq = p.getItem();
			final String title = seq.getTitle();
			
			String cn = copyName + library + "::::" + title;
			messageCache.put(cn, seq);
			// Only a scheduled key reaches the clipboard, so other fetches, such as previews and
			// renames, leave it unchanged.
			if (copySchedule.contains(cn)) {
				copySchedule.remove(cn);
				
				clipboard.put(cn, seq);
				updateProgress(1);
			}

			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						
						DataTree libraryNode = librarianNodes.get(name).getChild(library);
						// sanity check: only add the item if its library is shown and it isn't there yet
						if (libraryNode != null && libraryNode.getChild(title) == null) {
							
							DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) libraryNode.getData();
							
							DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
							
							DataTree dt = new DataTree(itemNode);
							
							libraryNode.addChild(title, dt);
							treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
						}
					}
				});
			
			// The callbacks run at once on the calling thread; the tree insert posted above runs
			// later on the Swing thread.
			itemQueue.runQueue(library, title, p);
		}

		/**
		 * Counts the second progress step of a send and evicts any cached body, so the next
		 * preview fetches the new version. The title is added to the library's row only if that
		 * library is loaded (no placeholder) and does not already show it.
		 */
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p ) {
			String library = p.getLibraryName();
			if (library == null || "".equals(library)) library = activeLibrary;
			String title = p.getTitle();

			String cn = copyName + library + "::::" + title;
			if (messageCache.containsKey(cn)) messageCache.remove(cn);
				
			updateProgress(1);
			
			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);
			
			if (libraryNode != null && libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null) {
				
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) libraryNode.getData();
				
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
				
				DataTree dt = new DataTree(itemNode);
				
				libraryNode.addChild(title, dt);
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
			}
			});
		}

		/**
		 * On the Swing thread, adds a row with a placeholder child for each library that is new
		 * and not excluded; existing rows are left alone. If a copy of this whole librarian was
		 * pending, each library is scheduled: the maximum rises by one and its item list is
		 * requested. Then one step is counted for the list itself.
		 */
		public void libraryListPacket(LibrarianLibraryListPacket p) {
			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						
						String[] libraries = p.getLibraries();
						DataTree librarianNode = librarianNodes.get(name);
						boolean toCopy = false;
						if (copySchedule.contains(copyName)) {
							toCopy = true;
							copySchedule.remove(copyName);
						}
						for (String library : libraries) {

							// Excluded libraries are neither shown nor copied.
							if (excludedLibraries.contains(library)) continue;
							
							if (!librarianNode.hasChild(library)) {
								// do insert
								DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(library);
								DataTree dt = new DataTree(libraryNode);
								librarianNode.addChild(library, dt);
								treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode) librarianNode.getData(), librarianNode.getChildPosition(library));

								DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
								dt.addChild(uiPlaceholderName, new DataTree(ph));
								treeModel.insertNodeInto(ph, libraryNode, 0);
							}

							if (toCopy) {
								try {
									updateMaximum(1);
									copySchedule.add(copyName + library + "::::");
									protocol.requestLibraryItemList(library);
								} catch (IOException ex) {
									abortCopy(ex);
								}
							}
						}
						
						if (toCopy) updateProgress(1);
						
					}
				});
		}

		/**
		 * Runs on the packet's thread. If a copy of this library was pending, every listed message
		 * is scheduled and requested: the maximum rises by the item count and one step is counted
		 * for the list. For example, a library of 5 messages adds 5 to the maximum and 1 to
		 * progress, and each message body then adds 1.
		 */
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			
			String lib = p.getLibraryName();
			String cn = copyName + lib + "::::";
			if (copySchedule.contains(cn)) {
				try {
					copySchedule.remove(cn);
					String[] items = p.getItems();
					updateMaximum(items.length);
					updateProgress(1);

					for (int i = 0; i < items.length; i++) {
						copySchedule.add(cn + items[i]);
						protocol.requestLibraryItem(lib, items[i]);
					}
				} catch (IOException ex) {
					abortCopy(ex);
				}
			}

			// Tree changes for the list run on the Swing thread through the librarian's
			// itemListQueue.
			SwingUtilities.invokeLater(new ItemListRunner(p));
			
		}

		/**
		 * Runs the librarian's item-list callbacks, such as ListLoader, on the Swing thread, keyed
		 * by this librarian's name and the packet's library.
		 */
		class ItemListRunner implements Runnable {
			
			LibrarianLibraryItemListPacket p;
			
			public ItemListRunner(LibrarianLibraryItemListPacket p) {
				this.p = p;
			}
			
			public void run() {
				
				itemListQueue.runQueue(name, p.getLibraryName(), p.getItems());
				
			}
			
		}

		/**
		 * Adds the new library with a placeholder child, so expanding it fetches its messages like
		 * any other library.
		 */
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			final String libraryName = p.getLibraryName();
			System.out.println("MessageManagementPage.libraryCreationPacket: " + libraryName);
			SwingUtilities.invokeLater(() -> {

			DataTree librarianNode = librarianNodes.get(name);

			DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraryName);
			DataTree dt = new DataTree(libraryNode);

			librarianNode.addChild(libraryName, dt);
			
			treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode) librarianNode.getData(), librarianNode.getChildPosition(libraryName));
			DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
			dt.addChild(uiPlaceholderName, new DataTree(ph));
			treeModel.insertNodeInto(ph, libraryNode, 0);
			});
		}

		/**
		 * Counts one progress step for a deleted library and removes its row, if it is shown, on
		 * the Swing thread.
		 */
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			updateProgress(1);

			String library = p.getLibraryName();
			SwingUtilities.invokeLater(() -> {
			DataTree librarianNode = librarianNodes.get(name);
			DataTree libraryNode = librarianNode.getChild(library);

			if (libraryNode != null) {
				librarianNode.removeChild(library);
				treeModel.removeNodeFromParent((MutableTreeNode) libraryNode.getData());
			}
			});
		}

		/**
		 * Counts one progress step, evicts the cached body, and removes the message row on the
		 * Swing thread. An empty library name means the active library.
		 */
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			updateProgress(1);
			String library = p.getLibrary();
			if (library == null || "".equals(library)) library = activeLibrary;
			String title = p.getTitle();

			
			String cn = copyName + library + "::::" + title;
			if (messageCache.containsKey(cn)) messageCache.remove(cn);

			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);

			if (libraryNode == null) {
				return;
			}

			libraryNode.getData();
			DataTree item = libraryNode.getChild(title);

			if (item != null) {
				libraryNode.removeChild(title);
				treeModel.removeNodeFromParent((MutableTreeNode) item.getData());
			}
			});
		}


		/**
		 * Same cache and tree effect as the deletion acknowledgement, but it counts no progress
		 * step.
		 */
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			String library = p.getLibraryName();
			if (library == null || "".equals(library)) library = activeLibrary;
			String title = p.getItemName();

			String cn = copyName + library + "::::" + title;
			if (messageCache.containsKey(cn)) messageCache.remove(cn);

			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);

			if (libraryNode == null) {
				return;
			}

			libraryNode.getData();
			DataTree item = libraryNode.getChild(title);

			if (item != null) {
				libraryNode.removeChild(title);
				treeModel.removeNodeFromParent((MutableTreeNode) item.getData());
			}
			});
		}

	}

	/**
	 * Shows the context menu on the popup trigger, checked on both press and release because
	 * platforms differ in which one carries it. A left double-click on a message row becomes Edit.
	 */
	class PopupListener extends MouseAdapter {

		public void mousePressed(MouseEvent ev) {
			showPopupMenu(ev);
			
			if (!ev.isPopupTrigger() && ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2) {
				doubleClick(ev);
			}
		}

		public void mouseReleased(MouseEvent ev) {
			showPopupMenu(ev);
		}

		private void showPopupMenu(MouseEvent ev) {
			if (ev.isPopupTrigger()) {

				int x = ev.getX();
				int y = ev.getY();

				TreePath[] paths = tree.getSelectionPaths();

				TreePath path = tree.getClosestPathForLocation(x, y);
				Object[] pathObjects = path.getPath();
				
				// check to see if this path is already selected.. if it is; keep the old selection.
				// if it isn't, eliminate the current selection and select only that item.

				boolean alreadySelected = false;
				if (paths != null) {
					for (int i = 0; i < paths.length; i++) {
						if (Arrays.equals(paths[i].getPath(), pathObjects)) {
							alreadySelected = true;
						}
					}
				}

				// A popup outside the current selection replaces it with the clicked row, so the
				// menu acts on what was clicked; a popup inside it keeps a multi-row selection.
				if (!alreadySelected) {
					tree.setSelectionPath(path);
				}

				popup.show(ev.getComponent(), x, y);
			}
		}

		/**
		 * Uses the row closest to the pointer. Only message rows lead to Edit, which goes through
		 * actionPerformed as if the edit button were pressed.
		 */
		private void doubleClick(MouseEvent ev) {
			int x = ev.getX();
			int y = ev.getY();

			TreePath path = tree.getClosestPathForLocation(x, y);
			Object[] pathObjects = path.getPath();
				
			// we only care about messages.
			if (pathObjects.length == 4) {
				tree.setSelectionPath(path);
				actionPerformed(new ActionEvent(editButton, 0, "clicked"));
			}
		}

	}

	/**
	 * Intercepts in-place edits. Instead of changing the node it sends rename requests, and the
	 * row text changes only when reply packets update the tree.
	 */
	private final class LibraryTreeModel extends DefaultTreeModel {
		
		private static final long serialVersionUID = 1L;

		public LibraryTreeModel(TreeNode node) {
			super(node);
		}

		public void valueForPathChanged(TreePath treePath, Object newValue) {
			Object[] path = treePath.getPath();
			if (path.length == 0) {
				return;
			}

			final String librarianName = path[1].toString();
			final String newName = newValue.toString();

			if (path.length == 2) {
				alert(TR.get("You are not permitted to rename units through this interface."));
				return;
			}

			LibrarianProtocol librarian = librarians.get(path[1].toString());

			final String library = path[2].toString();
			if (path.length == 3) {
				// rename library.
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[1];

				boolean alreadyExists = false;
				Enumeration<?> e = n.children();

				while (e.hasMoreElements()) {
					if (newName.equals(e.nextElement().toString())) {
						alreadyExists = true;
					}
				}

				if (alreadyExists) {
					alert(TR.get("A library with that name already exists."));
					return;
				}

				try {
					librarian.renameLibrary(library, newName);
				} catch (IOException ex) {
					alert(TR.get("Unable to rename library: ") + ex);
					ex.printStackTrace();
				}
				return;
			}

			final String sequence = path[3].toString();
			// Renaming a message needs its body. A ReNamer is queued under the library and old
			// title, the item is requested, and the insertion reply runs the ReNamer.
			if (path.length == 4) {
				// rename sequence.

				boolean alreadyExists = false;
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[2];
				Enumeration<?> e = n.children();

				while (e.hasMoreElements()) {
					if (newName.equals(e.nextElement().toString())) {
						alreadyExists = true;
					}
				}

				if (alreadyExists) {
					alert(TR.get("A message with that name already exists."));
					return;
				}
				
				ReNamer r = new ReNamer(librarian, sequence, newName);
				librarianListeners.get(librarianName).itemQueue.queueAction(library, sequence, r);

				try {
					librarian.requestLibraryItem(library, sequence);
				} catch (IOException ex) {
					alert(TR.get("Unable to rename message: ") + ex);
					ex.printStackTrace();
				}

				return;
			}

		}

	}




	/**
	 * Dragging does nothing; only plain moves drive the hover preview.
	 */
	public void mouseDragged(MouseEvent ev) {
	}

	/**
	 * Tracks the message row under the pointer. Moving to a new message hides any preview and
	 * restarts the timer, while resting on the same one keeps restarting it until a preview shows,
	 * so the preview appears once the pointer stays still for 350 ms. Leaving message rows stops
	 * the timer and hides the preview.
	 */
	public void mouseMoved(MouseEvent ev) {
		TreePath treePath = tree.getPathForLocation(ev.getX(), ev.getY());
		if (treePath != null) {
			
			Object[] path = treePath.getPath();

			if (path.length == 4) {
				String messageName = path[1]+"::::"+path[2]+"::::"+path[3];

				boolean calculatePosition = false;
				
				if (hoverMessage == null) {
					hoverMessage = messageName;
					hoverTimer.start();
					calculatePosition = true;
					
				} else if (!hoverMessage.equals(messageName)) {
					hoverMessage = messageName;
					messagePreview.hide();
					hoverTimer.restart();
					calculatePosition = true;
					
				} else {
					if (!showingPreview) hoverTimer.restart();
				}

				if (calculatePosition) {
					Rectangle bounds = tree.getPathBounds(treePath);
					Point origin = scrollPane.getViewport().getViewPosition();
					Point screenOrigin = scrollPane.getLocationOnScreen();

					// Anchors the preview at the row's right edge, moved from tree coordinates to
					// screen coordinates by removing the scroll offset and adding the scroll
					// pane's screen position. For example, a row at x 20 with width 80, view x 0
					// and the pane at screen x 300 gives screen x 400.
					hoverPosition = new Point(bounds.x + bounds.width - origin.x + screenOrigin.x, bounds.y - origin.y + screenOrigin.y);
				}
			} else {
				hoverMessage = null;
				hoverTimer.stop();
			}
		} else {
			hoverMessage = null;
			hoverTimer.stop();
		}

		
		if (showingPreview && hoverMessage == null) {
			messagePreview.hide();
		}
	}

	
	/**
	 * Fires when the hover timer expires. A cached body is previewed at once. Otherwise a
	 * MessagePreviewer is queued under library and title and the body is requested, and the
	 * preview appears when the reply arrives, provided the pointer is still on that message.
	 */
	class HoverAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			if (hoverMessage == null) return;
			String[] parts = hoverMessage.split("::::");
			String unit = parts[0];
			String library = parts[1];
			String message = parts[2];
			
			if (messageCache.containsKey(hoverMessage)) {
				showingPreview = true;
				Dimension d = dimensions.get(unit);
				messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit), d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
				
			} else {
				LibrarianProtocol librarian = librarians.get(unit);
				if (librarian != null) {
					librarianListeners.get(unit).itemQueue.queueAction(library, message, new MessagePreviewer(hoverMessage));
					
					try {
						librarian.requestLibraryItem(parts[1], parts[2]);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				
				
			}
		}
	}

	/**
	 * Set when a preview is shown; while it is true, resting on the same message no longer
	 * restarts the timer.
	 */
	private boolean showingPreview = false;
	private String hoverMessage = null;
	private Point hoverPosition = new Point(0,0);

	private final Timer hoverTimer;
	private final MessagePreviewPopup messagePreview;

	/**
	 * Posts an error dialog to the Swing thread, so packet handlers running on other threads can
	 * call it.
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
			JOptionPane.showMessageDialog(CommandCenter.frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	// progress bar stuff
	volatile int progress = -1;
	/**
	 * -1 means no progress display, and run() treats it as the signal to clear the bar and replay
	 * actionQueue. These fields are volatile because packet threads change progress and max while
	 * run() reads them on the Swing thread.
	 */
	volatile int max = -1;
	volatile boolean clearOnMax = false;

	private Timer clearTimer;
	/**
	 * Incremented by each initializeProgressDisplay. clearProgress with an older id does nothing,
	 * while -1 clears unconditionally.
	 */
	private int progressID = 0;
	private int clearID = -1;

	
	public int initializeProgressDisplay(String label, int max) {
		return initializeProgressDisplay(label, max, true);
	}
	
	/**
	 * Resets progress to 0 with the given maximum and label. The returned id is masked to 28 bits,
	 * so it stays non-negative and never reaches -1, the value clearProgress uses for an
	 * unconditional clear.
	 */
	public int initializeProgressDisplay(String label, int max, boolean clearOnMax) {
		this.max = max;
		this.progress = 0;
		this.clearOnMax = clearOnMax;

		progressBar.setString(label);
		progressBar.setMaximum(max);
		progressBar.setValue(0);
		
		return progressID = progressID + 1 & 0xFFFFFFF;
	}
	
	public void displayProgress(int newProgress) {
		this.progress = Math.max(newProgress, 0);
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Clamps progress at zero; each call posts run() to repaint.
	 */
	public void updateProgress(int change) {
		this.progress = Math.max(this.progress+change, 0);
		SwingUtilities.invokeLater(this);
	}

	public void setMaximum(int newMax) {
		this.max = newMax;
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Ignored while no display is active (max is -1). The maximum never drops below the current
	 * progress, so shrinking it can at most fill the bar and start the clear. For example, max 5
	 * with progress 4 and a modification of -3 gives 4.
	 */
	public void updateMaximum(int modification) {
		if (this.max != -1) this.max = Math.max(this.max + modification, progress);
		SwingUtilities.invokeLater(this);
	}

	public int getMaximum() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	public void clearProgress() {
		clearProgress(-1);
	}

	public void clearProgress(int id) {
		clearID = id;
		max = -1;
		SwingUtilities.invokeLater(this);
	}


	/**
	 * Runs on the Swing thread. While a display is active it repaints, and once progress reaches
	 * max with clearOnMax set, it starts the shared clear timer. With no display, it resets the
	 * bar unless an id-specific clear is stale, then replays parked actions.
	 */
	public void run() {
		if (max != -1) {
			progressBar.setValue(progress);
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

			if (clearOnMax && progress >= max) {
				// Created lazily with this page as its listener; actionPerformed recognizes it as
				// the source and stops it.
				if (clearTimer == null) clearTimer = new Timer(500, this);
				clearTimer.start();
			}
		} else {
			if (clearID != -1 && clearID != progressID) {
				return;
			}
			
			progressBar.setValue(0);
			progressBar.setString(" ");
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
			// The queue is emptied before the events are replayed, because a replayed action may
			// queue itself again.
			ActionEvent[] queued = actionQueue.toArray(new ActionEvent[0]);
			actionQueue.clear();
			for (ActionEvent ev : queued) {
				actionPerformed(ev);
			}
		}
	}
	
	/**
	 * The MediaFetcher methods serve the local pseudo-unit. Each opens an editor sized to the
	 * local board with the static font manager and environment, and the result is handed back
	 * through the requester.
	 */
	public void getNewSequence(String prompt, SequenceRequester r) {
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, env);
	}

	public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, sequence, env);
	}

	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		(new AnnotationEditingDialog(CommandCenter.frame, this)).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}

	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		(new LineEffectsDialog(CommandCenter.frame, this)).editLineEffects(defaults, r);
	}

	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
        ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, fontManager, localBoardWidth, r, top, scroll, bottom, pps);
        d.show();
	}
	
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {
	}

	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {
	}
	
	/**
	 * The prompt is not used; the choice is left to SequenceChooser.
	 */
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		System.out.println("yes, at least...");
		SequenceChooser.chooseSequence(r);
	}

	/**
	 * The requester receives null if the dialog is cancelled.
	 */
	public void getString(String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(CommandCenter.frame, prompt, text));
	}
	
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}
	
	public void getStaticString(String prompt, TextRequester r) {
	}

	public void getMultiString(String prompt, TextRequester r) {
	}

	/**
	 * A null image opens a blank editor at the local board size; otherwise the given image is
	 * edited.
	 */
	public void getImage(String prompt, ImageRequester r, Image image) {
		if (image == null) {
			new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
		} else {
			new ImageEditingFrame(this, r, 0, fontManager, image );
		}
	}

	public void getDynamicString(String prompt, TextRequester r, String ds) {
		new DynamicTextEditorFrame(this, env, r, standardDataSourceModel, localBoardWidth, localBoardHeight, fontManager, ds);
	}
	
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {
		new DataSourceChooserFrame(this, standardDataSourceModel, r, ds);
	}
	
	public void getLongString(String prompt, TextRequester r) {
		// Not supported in message management.
	}
	
	public void getTextAreaBlock(String prompt) {
		// Not supported in message management.
	}

	public boolean useTooltips() {
		return true;
	}

	public boolean framed() {
		return true;
	}

	public void showText(String text) {
		alert(text);
	}

	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		// TODO: Implement this.
	}

	public void showTemporaryText(String text) {
		// TODO Implement this.
	}

	/**
	 * Fills sizes[0] to sizes[2] from the board size, with smaller boards getting larger values
	 * and editing allowing larger values than preview. A board falls in a tier only if both width
	 * and height fit it. For example, editing a 96x16 board fails the 76x60 tier on width but fits
	 * 100x80, giving 4, 1, 1; previewing it gives 2, 1, 0.
	 */
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		
		if (editing) {
			if (boardWidth <= 400 && boardHeight <= 300) {
				if (boardWidth <= 192 && boardHeight <= 180) {
					if (boardWidth <= 140 && boardHeight <= 120) {
						if (boardWidth <= 100 && boardHeight <= 80) {
							if (boardWidth <= 76 && boardHeight <= 60) {
								sizes[0] = 4;
								sizes[1] = 2;
								sizes[2] = 2;
							} else {
								sizes[0] = 4;
								sizes[1] = 1;
								sizes[2] = 1;
							}
						} else {
							sizes[0] = 3;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					} else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 0;
					}
				} else {
					sizes[0] = 2;
					sizes[1] = 0;
					sizes[2] = 0;
				}
			} else {
				sizes[0] = 1;
				sizes[1] = 0;
				sizes[2] = 0;
			}
			
		} else {
			if (boardWidth <= 192 && boardHeight <= 180) {
				if (boardWidth <= 140 && boardHeight <= 120) {
					if (boardWidth <= 76 && boardHeight <= 60) {
						sizes[0] = 3;
						sizes[1] = 1;
						sizes[2] = 1;
					} else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 0;
					}
				} else {
					sizes[0] = 1;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			} else {
				sizes[0] = 1;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}

	}
	
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay) {
	}
	

	/**
	 * Adds nothing when App.hasThePower is set. Otherwise it hides QuickPicks and the two NTCIP
	 * libraries, plus Clipart when SolartechVsAgile.solartech is set.
	 */
	private void createExclusionSet() {
		if (App.hasThePower) return;
		
		if (SolartechVsAgile.solartech) {
			excludedLibraries.add("Clipart");
		}
		excludedLibraries.add("QuickPicks");
		excludedLibraries.add("NTCIP Graphics");
		excludedLibraries.add("NTCIP Messages");
	}


}
