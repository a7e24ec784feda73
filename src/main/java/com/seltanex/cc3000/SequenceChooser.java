/*
 * Shows a Swing window that browses messages held by one or more librarian connections as a tree
 * of librarians, libraries and messages, and lets the user copy, cut, paste, import, export,
 * create, edit, rename, delete and preview them. Requests go out as LibrarianProtocol calls, and
 * the replies arrive later at one LibrarianHandler per librarian, which updates the tree, the
 * clipboard, a message cache and the progress bar and runs callbacks queued under library and
 * message names. Multi-step copies are tracked in copySchedule with names joined by "::::". A
 * command that needs a filled clipboard is stored in actionQueue, Copy runs, and the command is
 * replayed once the progress display returns to idle. A single shared instance, built when the
 * class loads, is configured and shown through the static methods, and it also serves as the
 * MediaFetcher for local libraries.
 */
package com.seltanex.cc3000;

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
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianListener;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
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

import java.awt.Container;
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
import javax.swing.JFrame;
import javax.swing.JList;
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
 * Acts as its own listener for buttons, menu items, the progress clear timer, tree expansion, tree
 * selection and mouse motion; its run method is the Event Dispatch Thread step that redraws the
 * progress bar and replays queued actions.
 */
public class SequenceChooser implements ActionListener, MouseMotionListener, TreeWillExpandListener, TreeSelectionListener, Runnable, MediaFetcher {
	/**
	 * Receives the chosen message when Select Message is used; it is set through setRequester by
	 * the static choose methods.
	 */
	SequenceRequester sequenceHandler;

	/**
	 * The frame is built once in createGui and only hidden on close, so the shared instance keeps
	 * its tree and connections between showings.
	 */
	JFrame frame;
	JPanel mainPane;
	
	/**
	 * Connections keyed by the name shown on the librarian row; the sorted order lets addLibrarian
	 * work out where a new librarian row belongs.
	 */
	private SortedMap<String,LibrarianProtocol> librarians = new TreeMap<String,LibrarianProtocol>();
	private SortedMap<String,Dimension> dimensions = new TreeMap<String,Dimension>();
	/**
	 * Editors used to compose or edit messages for each unit name; New and Edit refuse to act on a
	 * unit that has no entry here.
	 */
	private SortedMap<String,MediaFetcher> mediaFetchers = new TreeMap<String,MediaFetcher>();
	/**
	 * Name-indexed mirror of the Swing nodes: each DataTree holds a tree node as its data and
	 * finds children by name and sorted position, so the handlers locate a library or message row
	 * without walking the Swing model.
	 */
	private SortedMap<String,DataTree> librarianNodes = new TreeMap<String, DataTree>();
	/**
	 * One reply handler per librarian name; its two queues hold callbacks waiting for a particular
	 * item or item list.
	 */
	private SortedMap<String, LibrarianHandler> librarianListeners = new TreeMap<String,LibrarianHandler>();

	JPanel   previewPanel;
	
	JTree    tree = null;
	JList    list = null;
	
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
	JScrollPane  scrollPane;
	
	JButton newButton;
	JButton editButton;
	JButton deleteButton;
	JButton cutButton;
	JButton copyButton;
	JButton pasteButton;
	JButton exportUsbKeyButton;
	JButton exportButton;
	JButton importButton;
		
	private JFileChooser fileChooser;
	private JPopupMenu   popup;
	
	/**
	 * Messages gathered by a copy, keyed "unit::::library::::title", or by an import, keyed by
	 * bare title.
	 */
	private HashMap<String,Sequence> clipboard = new HashMap<String,Sequence>();
	/**
	 * Outstanding copy steps: "unit::::" waits for a library list, "unit::::library::::" waits for
	 * an item list, and "unit::::library::::title" waits for one item; each entry is removed when
	 * the matching packet arrives.
	 */
	private Vector<String> copySchedule = new Vector<String>();
	/**
	 * Events deferred until a copy finishes; run replays them when max returns to -1.
	 */
	private Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();
	
	/**
	 * Set by Cut and cleared by Copy and by every import; Paste reads it to tell a cut clipboard
	 * from a copied one.
	 */
	private volatile boolean copyIsCut = false;

	/**
	 * These are static so that the instance built at class load can use values supplied later
	 * through the setters; they are read at each use.
	 */
	private static OperatingEnvironment env;
	private static DisplayFontManager fontManager;

	/**
	 * Name under which each unloaded library keeps a single placeholder child in the DataTree
	 * mirror; while that child exists, the library's item list has not been loaded.
	 */
	private String uiPlaceholderName = TR.get("[UI Place Holder]");
	
	private HashMap<?, ?> sequencesToRename = new HashMap<Object, Object>();
	
	/**
	 * While true, the Select Message button is shown and follows the selection; chooseSequence and
	 * chooseMessage set it, and hide clears it.
	 */
	private boolean sequenceRequesterMode = false;
	
	/**
	 * Board size for editors opened on local libraries, replaced by setLocalDimensions.
	 */
	private static int localBoardWidth = 48;
	private static int localBoardHeight = 27;
	/**
	 * Size and delay handed to each hover preview; chooseMessage replaces them.
	 */
	private static int previewScreenWidth = 48;
	private static int previewScreenHeight = 27;
	private static int previewDrawDelay = 330;
	
	/**
	 * Latest fetched copy of each message, keyed "unit::::library::::title". It is filled by every
	 * item packet and evicted by insertion and deletion acknowledgements, so a hover preview does
	 * not show outdated content.
	 */
	private HashMap<String,Sequence> messageCache = new HashMap<String,Sequence>(1024);
	
	public SequenceChooser() {
		this(null, TR.get("Choose Selected Sequence"));
	}
	
	public SequenceChooser(SequenceRequester sequenceHandler) {
		this(sequenceHandler, TR.get("Choose Selected Sequence") );
	}
	
	public SequenceChooser(SequenceRequester sequenceHandler, String chooseString) {
		createGui();
	}

	/**
	 * Builds the popup menu, toolbar, tree and progress bar; every menu item and toolbar button
	 * reports to actionPerformed, which maps each button onto its menu item.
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

		menuItemNew = item = new JMenuItem(TR.get("New Message..."));
		item.addActionListener(this);
		popup.add(item);
		
		menuItemEdit = item = new JMenuItem(TR.get("Edit Message..."));
		item.addActionListener(this);
		popup.add(item);

		menuItemDelete = item = new JMenuItem(TR.get("Delete"));
		item.addActionListener(this);
		popup.add(item);

		popup.add(new JSeparator());

		menuItemSave = item = new JMenuItem(TR.get("Export to file..."));
		item.addActionListener(this);
		popup.add(item);

		menuItemSaveToUSBKey = item = new JMenuItem(TR.get("Export to USB drive for controller import..."));
		item.addActionListener(this);
		popup.add(item);

		menuItemInsertFromFile = item = new JMenuItem(TR.get("Import from file..."));
		item.addActionListener(this);
		popup.add(item);
		
		popup.add(new JSeparator());
		
		menuItemNewLibrary = item = new JMenuItem(TR.get("New Library"));
		item.addActionListener(this);
		popup.add(item);
		
		popupListener = new PopupListener();
	
		frame = new JFrame(TR.get("Manage Messages"));
		// Closing only hides the frame, so show can display the same window again.
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		Container pane = mainPane = new JPanel();
		mainPane.setOpaque(true);
		frame.setContentPane(mainPane);
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		JToolBar toolbar = new JToolBar();
		pane.add(toolbar);
		toolbar.setFloatable(false);
		toolbar.setRollover(true);

		JButton button;

		button = newButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
		button.setToolTipText(TR.get("Put a new message in the library"));
		button.addActionListener(this);

		toolbar.add(button);
		button = editButton = new JButton(EasyIcon.getIcon("images/button_edit.png"));
		button.setToolTipText(TR.get("Edit the selected message."));
		button.addActionListener(this);

		toolbar.add(button);
		button = deleteButton = new JButton(EasyIcon.getIcon("images/button_delete.png"));
		button.setToolTipText(TR.get("Delete the selected messages or libraries"));
		button.addActionListener(this);

		toolbar.add(button);
		toolbar.addSeparator();
		
		button = cutButton = new JButton(EasyIcon.getIcon("images/button_cut.png"));
		button.setToolTipText(TR.get("Cut"));
		button.addActionListener(this);

		toolbar.add(button);
		button = copyButton = new JButton(EasyIcon.getIcon("images/button_copy.png"));
		button.setToolTipText(TR.get("Copy"));
		button.addActionListener(this);

		toolbar.add(button);
		button = pasteButton = new JButton(EasyIcon.getIcon("images/button_paste.png"));
		button.setToolTipText(TR.get("Paste"));
		button.addActionListener(this);

		toolbar.add(button);
		toolbar.addSeparator();

		button = exportUsbKeyButton = new JButton(EasyIcon.getIcon("images/button_export_usb_key.png"));
		button.setToolTipText(TR.get("Export to file on a USB drive for import on a controller..."));
		button.addActionListener(this);

		toolbar.add(button);

		button = exportButton = new JButton(EasyIcon.getIcon("images/button_export.png"));
		button.setToolTipText(TR.get("Export to file..."));
		button.addActionListener(this);

		toolbar.add(button);
		button = importButton = new JButton(EasyIcon.getIcon("images/button_import.png"));
		button.setToolTipText(TR.get("Import from file..."));
		button.addActionListener(this);

		toolbar.add(button);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.setMaximumSize(toolbar.getMinimumSize());

		// The root is hidden and librarian rows are its children, with libraries and messages one
		// and two levels below. Selection path lengths 2, 3 and 4 therefore mean librarian,
		// library and message throughout the class.
		rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
		treeModel = new LibraryTreeModel(rootNode);
		tree     = new JTree(treeModel);
		JScrollPane sp = scrollPane = new JScrollPane(tree);
		sp.setPreferredSize(new Dimension(300, 500));
		pane.add(sp);
		sp.setAlignmentX(0.5f);
		// Editing is on so that a name typed into a row reaches
		// LibraryTreeModel.valueForPathChanged as a rename.
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A single click toggles a row, so one click on a library triggers treeWillExpand and its
		// lazy item load.
		tree.setToggleClickCount(1);
		tree.addTreeWillExpandListener(this);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(popupListener);
		tree.addMouseMotionListener(this);
		
		// Hidden until the window is shown in requester mode; valueChanged enables it.
		button = selectButton = new JButton(TR.get("Select Message"));
		pane.add(button);
		button.setAlignmentX(0.5f);
		button.addActionListener(new ChooseSequenceHandler());
		button.setEnabled(false);
		button.setVisible(false);
		
		pane.add(Box.createVerticalStrut(4));
		
		button = new JButton(TR.get("Dismiss"));
		pane.add(button);
		button.setAlignmentX(0.5f);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				hide();
			}
		});
		
		// The idle look is an empty string and value 0, the same state run restores when max
		// returns to -1.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		pane.add(progressBar);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setString(" ");
		progressBar.setStringPainted(true);

		frame.pack();
		// Built after pack with the frame as owner; the messagePreview field has no initializer,
		// so this assignment is the value the hover code uses.
		messagePreview = new MessagePreviewPopup(frame);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		// Each toolbar button is mapped to the matching menu item, so each command below is
		// handled once whatever its origin.
		Object source = ev.getSource();
		
		if (source == newButton)
			source = menuItemNew;
		
		if (source == editButton)
			source = menuItemEdit;
		
		if (source == deleteButton)
			source = menuItemDelete;
		
		if (source == cutButton)
			source = menuItemCut;

		if (source == copyButton)
			source = menuItemCopy;
	
		if (source == pasteButton)
			source = menuItemPaste;
	
		if (source == exportUsbKeyButton)
			source = menuItemSaveToUSBKey;

		if (source == exportButton)
			source = menuItemSave;
	
		if (source == importButton)
			source = menuItemInsertFromFile;
		
		// A replayed action from actionQueue reads the selection as it is at replay time, not when
		// it was queued.
		int selectionCount = tree.getSelectionCount();
		TreePath[] paths = tree.getSelectionPaths();
		
		
		// COPY or CUT
		if (source == menuItemCopy || source == menuItemCut) {
			// Copy and Cut gather messages the same way; only copyIsCut records which one was
			// used.
			if (source == menuItemCut)
				copyIsCut = true;
			else
				copyIsCut = false;
				
			// Progress starts with one step per selected row, and the handlers raise the maximum
			// as libraries and items are discovered. Example: selecting one library of three
			// messages gives a maximum of 1; its item list raises it to 4 with progress 1, and the
			// third arriving item brings progress to 4, which completes the copy.
			initializeProgressDisplay(TR.get("Copying messages..."), selectionCount, true);
			
			// A new copy replaces the clipboard and drops any unfinished steps of an earlier copy.
			clipboard.clear();
			copySchedule.clear();
			for (int i = 0; i < selectionCount; i++) {
				try {
					Object[] path = paths[i].getPath();
					// Index 1 of every selection path is the librarian name, used as the key into
					// librarians.
					LibrarianProtocol librarian = librarians.get(path[1].toString());
					// The path length decides the scope: a librarian row fetches its library list,
					// a library row fetches its item list, and a message row fetches that one
					// item. LibrarianHandler completes each schedule entry.
					if (path.length == 2) {
						// Copies every library of a librarian
						copySchedule.add(path[1] + "::::");
						librarian.requestLibraryList();
						
					} else if (path.length == 3) {
						copySchedule.add(path[1] + "::::" + path[2] + "::::");
						librarian.requestLibraryItemList(path[2].toString());
						
					} else if (path.length == 4) {
						copySchedule.add(path[1] + "::::" + path[2] + "::::" + path[3]);
						librarian.requestLibraryItem(path[2].toString(), path[3].toString());
					} else
					{
						System.out.println("Huh?");
						System.out.print("    selected item: ");
						for (int j = 0; j < path.length; j++) {
							System.out.print(path[j].toString());
							if (j < path.length - 1)
								System.out.print("->");
						}
						System.out.println("");
					}
				} catch (IOException ex) {
					// A failed request clears the clipboard and the whole schedule and resets the
					// progress display, so one failure ends the entire copy.
					abortCopy(ex);
				}
			}
			return;
		}
		
		// PASTE or IMPORT FROM FILE
		if (source == menuItemPaste || source == menuItemInsertFromFile) {
			if (selectionCount < 1) {
				alert("You have not selected a destination library.");
				return;
			}
			
			if (source == menuItemInsertFromFile) {
				
				if (fileChooser == null) {
					fileChooser = new JFileChooser();
					// The chooser is shared with export, and its filter is set only when it is
					// first created, so whichever of import or export runs first decides the
					// filter.
					fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] {"stb", "sti"}));
				}
				
				int ret = fileChooser.showOpenDialog(frame);
				if (ret != JFileChooser.APPROVE_OPTION)
					return;
				
				try {
					File file = fileChooser.getSelectedFile();
					if (!file.exists()) {
						alert(TR.get("Unable to load file: no such file."));
						return;
					}
					String ext = ExtensionFilter.getExtension(file);
					
					// The extension picks the reader. An "sti" file is read whole, converted and
					// passed through an import dialog that may cancel it; an "stb" file is parsed
					// as a bundle of messages; png, jpg and bmp become one new message titled
					// after the file.
					if ("sti".equals(ext)) {
						RandomAccessFile f = new RandomAccessFile(file, "r");
						int len = (int)f.length();
						byte[] b = new byte[len];
						f.readFully(b);
						SequenceBuffer sb = FirstGenerationArchive.convert(b);
						FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(frame, fontManager, env);
						sb = d.getSequence(sb);
						d.dispose();
						if (sb == null)
							return;
						// Imports replace the clipboard and clear copyIsCut. Entries are keyed by
						// title, so when two imported messages share a title, only the last is
						// kept.
						clipboard.clear();
						copyIsCut = false;
						clipboard.put(sb.getTitle(), sb);
						
					} else if ("stb".equals(ext)) {
						FileInputStream in = new FileInputStream(file);
						MessageBundle bundle = new MessageBundle(in);
						in.close();
						Vector<Sequence> messages = bundle.getMessages();
						int count = messages.size();
						clipboard.clear();
						copyIsCut = false;
						for (int i = 0; i < count; i++) {
							Sequence s = messages.get(i);
							clipboard.put(s.getTitle(), s);
						}
					} else if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext)) {
						Image img = Image.getImage(file);
						String title = file.getName();
						// The title is the file name without its last extension; for example,
						// "logo.png" gives "logo".
						int i = title.lastIndexOf('.');
						title = title.substring(0, i);
						Message msg = new Message(img, title, 2000);
						clipboard.clear();
						copyIsCut = false;
						clipboard.put(title, msg);
						
					} else {
						alert(TR.get("Unsupported file format: ") + ext);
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
			} else if (clipboard.size() <= 0) {
				alert(TR.get("There are currently no messages in the clipboard."));
				return;
			}
			// This first pass only checks that at least one selected row is at library or message
			// depth; librarian rows, with path length 2, are ignored.
			Set<String> librariesHit = new HashSet<String>(selectionCount);
			
			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();
				if (path.length < 3)
					continue;
				String name = path[1] + "::::" + path[2];
				librariesHit.add(name);
			}
			if (librariesHit.isEmpty()) {
				alert(TR.get("You have not selected a destination library."));
				return;
			}
			
			// Each message counts twice per target library: once when it is sent and once when its
			// insertion acknowledgement arrives. Example: three clipboard messages pasted into two
			// libraries give 2 × 2 × 3 = 12 steps.
			int progressTotal = 2 * librariesHit.size() * clipboard.size();
			initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);
			
			
			// The set is emptied and reused in the second pass, so the clipboard is sent once per
			// distinct "unit::::library" even when several rows of the same library are selected.
			librariesHit.clear();
			
			Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
			
			for (int i = 0; i < selectionCount; i++) {
				try {
					Object[] path = paths[i].getPath();
					if (path.length < 3)
						continue;
					
					String name = path[1] + "::::" + path[2];
					if (!librariesHit.contains(name)) {
						librariesHit.add(name);
					
						LibrarianProtocol librarian = librarians.get(path[1].toString());
						Iterator<String> j = clipboard.keySet().iterator();
						while (j.hasNext()) {
							String key = j.next().toString();
							Sequence seq = clipboard.get(key);
							// Each message goes to the library at path index 2, so a selected
							// message row targets the library that contains it.
							librarian.sendLibraryItem(path[2].toString(), seq);
							
							updateProgress(1);
							
							if (copyIsCut) {
								messagesInserted.add(path[1] + "::::" + path[2] + "::::" + seq.getTitle());
							}
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					// A failure is reported, and the remaining selected libraries are still
					// processed.
					alert(TR.get("Unable to copy messages: ") + ex);
				}
			}
			
			if (copyIsCut) {
				System.out.println("SequenceChooser.actionPerformed: should have deleted files after a cut-then-paste");
			}
			
			return;
		}
		
		// SAVE as a bundle
		if (source == menuItemSave || source == menuItemSaveToUSBKey) {
			MessageBundle bundle;
			// With an empty clipboard and a selection, this event is queued, Copy runs, and run
			// replays the save once the copy's progress clears; with no selection, the user is
			// told to copy first.
			int count = clipboard.size();
			
			if (count <= 0) {
				if (selectionCount > 0) {
					actionQueue.add(ev);
					actionPerformed(new ActionEvent(menuItemCopy, ActionEvent.ACTION_PERFORMED, ""));
				} else {
					alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
				}
				return;
			}
			
			if (fileChooser == null) {
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));

				// The USB export preselects "messages.stb" only when it is the action that first
				// creates the shared chooser.
				if (source == menuItemSaveToUSBKey) {
					fileChooser.setSelectedFile(new File("messages.stb"));
				}
			}
				
			try {
				// The bundle is built from every clipboard value before the dialog opens, so
				// cancelling simply discards it.
				bundle = new MessageBundle();
				Iterator<Sequence> i = clipboard.values().iterator();
				while (i.hasNext()) {
					Sequence s = i.next();
					System.out.println("Adding " + s);
					
					bundle.addSequence(s);
				}
				
				int ret = fileChooser.showSaveDialog(frame);
				
				if (ret == JFileChooser.APPROVE_OPTION) {
					File f = fileChooser.getSelectedFile();
					
					if (source == menuItemSaveToUSBKey) {
						// USB export always writes "messages.stb" into the directory of the chosen
						// file, whatever name was typed.
						f = new File(f.getParent() + File.separatorChar + "messages.stb");
					} else {
						// Plain export refuses "sti" and appends ".stb" to any other name; for
						// example, "show" becomes "show.stb" and "show.txt" becomes
						// "show.txt.stb".
						String ext = ExtensionFilter.getExtension(f);
						
						if ("sti".equals(ext)) {
							alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
							return;
						} else if (!"stb".equals(ext)) {
							f = new File(f.getPath() + ".stb");
						}
					}
					
					FileOutputStream out = new FileOutputStream(f);
					bundle.write(out, -1);
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				alert(TR.get("Unable to save messages to file: ") + ex);
			}
			return;
		}
		
		// NEW
		if (source == menuItemNew) {
			if (selectionCount < 1) {
				alert(TR.get("You have not selected a library to put the new message into."));
				return;
			}
			// Each selected library or message row adds its unit and library to two parallel
			// lists, so the new message is sent to every target; librarian rows add nothing.
			MediaFetcher mf = null;
			ArrayList<String> units = new ArrayList<String>();
			ArrayList<String> libs = new ArrayList<String>();
			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();
				String unitName = path[1].toString();
				if (path.length >= 3) {
					String libraryName = path[2].toString();
					units.add(unitName);
					libs.add(libraryName);
					// A target unit without a registered media fetcher stops the command; the
					// editor of the first target found is used for all targets.
					if (!mediaFetchers.containsKey(unitName)) {
						alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
						return;
					}

					if (mf == null) {
						mf = mediaFetchers.get(unitName);
					}
				}
			}
			if (mf == null) {
				alert(TR.get("Unable to get the media creation component."));
				return;
			}
			// The handler receives the finished message later and sends it to each collected
			// library.
			mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units, libs));
			return;
		}
		
		// EDIT
		if (source == menuItemEdit) {
			if (selectionCount > 1) {
				alert(TR.get("You may select only one message for editing."));
				return;
			}
			
			if (selectionCount < 1) {
				alert(TR.get("You must select a message in order to edit it."));
				return;
			}

			// Editing needs exactly this message in the clipboard under its full key. Otherwise
			// the event is queued and Copy fetches the selected message, and the replay then takes
			// this branch.
			int count = clipboard.size();
			Object[] path = paths[0].getPath();
			if (count == 1 && path.length == 4 && clipboard.containsKey(path[1] + "::::" + path[2] + "::::" + path[3])) {
				String unitName = path[1].toString();
				ArrayList<String> units = new ArrayList<String>(1);
				ArrayList<String> libraries = new ArrayList<String>(1);
				units.add(unitName);  
				libraries.add(path[2].toString());  
				MediaFetcher mf = mediaFetchers.get(unitName);
				if (mf == null) {
					alert(TR.get("Unable to get the media creation component."));
					return;
				}

				mf.getSequence(TR.get("Edit Sequence"), new EditSequenceHandler(units, libraries), clipboard.get(path[1] + "::::" + path[2] + "::::" + path[3]));
				// Emptying the clipboard means the next edit fetches a fresh copy instead of
				// reusing this one.
				clipboard.clear();
			} else {
				actionQueue.add(ev);
				actionPerformed(new ActionEvent(menuItemCopy, ActionEvent.ACTION_PERFORMED, ""));
			}
			return;
		}
		
		// DELETE
		if (source == menuItemDelete) {
			if (selectionCount < 1) {
				alert(TR.get("You have not selected any messages."));
				return;
			}
			
			int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you wish to delete the selected items?"), TR.get("Delete Confirmation"),
			                                        JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) {
				return;
			}
			
			// One step per selected row. Rows that send nothing lower the maximum by one, and each
			// library or item deletion acknowledgement adds one step of progress.
			initializeProgressDisplay(TR.get("Inserting messages..."), selectionCount, true);
			
			// Records libraries deleted in this pass, so messages inside them are skipped; this
			// applies when the library row comes before its messages in the selection order.
			Set<String> deletedLibraries = new HashSet<String>(selectionCount);
			for (int i = 0; i < selectionCount; i++) {
				Object[] path = paths[i].getPath();
				// Librarian rows cannot be deleted; the alert appears only when such a row is the
				// sole selection, and its progress step is removed either way.
				if (path.length <= 2) {
					// Cannot delete librarian
					if (paths.length == 1) {
						alert(TR.get("You cannot delete a librarian."));
					}
					
					updateMaximum(-1);
				} else {
					String libID = path[1] + "::::" + path[2];
					
					LibrarianProtocol librarian = librarians.get(path[1].toString());
					try {
						if (path.length == 3) {
							// Deleting a library asks a second confirmation naming it; declining
							// removes that row's step and moves on.
							ret = JOptionPane.showConfirmDialog(frame, TR.get("If you delete a library, all messages in it will also be deleted.\n") +
			                                                    TR.get("Are you sure that you wish to delete library \"") + path[2] + "\"?",
			                                                    TR.get("Delete Confirmation"),
			                                                    JOptionPane.YES_NO_OPTION);
							if (ret != JOptionPane.YES_OPTION) {
								updateMaximum(-1);
								continue;
							}
							
							deletedLibraries.add(libID);
							
							librarian.deleteLibrary(path[2].toString());
							
						} else if (path.length == 4) {
							
							if (deletedLibraries.contains(libID)) {
								updateMaximum(-1);
								continue;
							} else {
								librarian.deleteLibraryItem(path[2].toString(), path[3].toString());
							}
						} else {
							System.out.println("SequenceChooser.actionPerformed: huh? we've been asked to delete something which has a path length of " + path.length);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						alert(TR.get("Unable to delete \"") + path[path.length-1] + "\": " + ex);
					}
				}
			}
			return;
		}

		// NEW LIBRARY
		if (source == menuItemNewLibrary) {
			if (selectionCount < 1) {
				alert(TR.get("You have not selected a librarian."));
				return;
			}
			
			// The name is asked once, with the first selection's librarian in the title, and each
			// distinct librarian among the selected rows gets one createLibrary request.
			String lib = JOptionPane.showInputDialog(frame, TR.get("Please provide a name for the new library:"), TR.get("New Library on ") + paths[0].getPath()[1], JOptionPane.PLAIN_MESSAGE);
			if (lib == null || lib.length() <= 0) {
				return;
			}
			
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
			return;
		}

		// PROGRESS CLEAR TIMER, OR SOMETHING WE DIDN'T RECOGNIZE
		if (source == clearTimer) {
			// The repeating clear timer fired. Stopping it, setting max to -1 and scheduling run
			// moves the display to idle, where run replays any queued actions.
			clearTimer.stop();
			max = -1;
			SwingUtilities.invokeLater(this);
		} else {
			System.out.println("Huh? (source == " +source+ ")");
		}

	}
	
	/**
	 * Sends a message returned by an editor to each (unit, library) pair, matched by index in the
	 * two lists.
	 */
	private class EditSequenceHandler implements SequenceRequester {
		ArrayList<String> units;
		ArrayList<String> libraries;

		public EditSequenceHandler(ArrayList<String> units, ArrayList<String> libs) {
			this.units = units;
			libraries = libs;
		}

		@Override
		public boolean handleRequestedSequence(Sequence seq) {
			// A null result means the editor was cancelled; nothing is sent and true is returned.
			if (seq == null)
				return true;
			boolean success = true;

			// Two steps per target: the send here and the insertion acknowledgement counted by
			// LibrarianHandler.
			int progressTotal = 2 * units.size();
			initializeProgressDisplay(TR.get("Inserting message..."), progressTotal, true);

			for (int i = 0; i < units.size(); i++) {
				try {
					LibrarianProtocol librarian = librarians.get(units.get(i).toString());

					librarian.sendLibraryItem(libraries.get(i).toString(), seq);

					updateProgress(1);
				} catch (IOException ex) {
					ex.printStackTrace();
					alert(TR.get("Unable to insert message: ") + ex);
					// One failed target makes the result false, but the remaining targets are
					// still sent.
					success = false;
				}
			}
			return success;
		}
	}
	
	public static void setOperatingEnvironment(OperatingEnvironment e) {
		env = e;
	}
	
	public static void setFontManager(DisplayFontManager fm) {
		fontManager = fm;
	}
	
	/**
	 * Handles Select Message, which valueChanged enables only while the first selected row is a
	 * message.
	 */
	final class ChooseSequenceHandler  implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if (tree != null) {
				Object[] path = tree.getSelectionPath().getPath();
				// The callback is queued under library and title before the request goes out, so
				// the reply cannot arrive before the callback is registered.
				librarianListeners.get(path[1].toString()).itemQueue.queueAction(path[2].toString(), path[3].toString(), new RequesterSatisfier());
				LibrarianProtocol librarian = librarians.get(path[1].toString());
				try {
					librarian.requestLibraryItem(path[2].toString(), path[3].toString());
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch sequence from ") + path[1] + ": " + ex);
				}
			} else if (list == null) {
				return;
			} else
				Thread.dumpStack();
		}
		
		/**
		 * Runs when the requested item arrives: it hands the message to sequenceHandler and closes
		 * the window, which also leaves requester mode.
		 */
		class RequesterSatisfier implements AugmentedRunnable<Object> {

			@Override
			public void run(Object arg) {
				sequenceHandler.handleRequestedSequence(((LibrarianLibraryItemInsertionPacket)arg).getItem());
				hide();
			}
			
		}
		
	}
	
	private final void setRequester(SequenceRequester requester) {
		sequenceHandler = requester;
	}
	
	/**
	 * Shared instance built when the class loads; every static method configures or shows this one
	 * window. Static initializers run in textual order, so the board and preview sizes declared
	 * above are already set when it is built.
	 */
	private static final SequenceChooser globalSequenceChooser = new SequenceChooser();
	
	public static void setLocalLibrarian(LibrarianProtocol ll) {
		globalSequenceChooser.addLibrarian(ll, "Local Libraries");
	}
	
	/**
	 * Also registers this chooser as the media fetcher for "Local Libraries", so New and Edit on
	 * local libraries open editors of the given size.
	 */
	public static void setLocalDimensions(int width, int height) {
		localBoardWidth = width;
		localBoardHeight = height;
		globalSequenceChooser.mediaFetchers.put("Local Libraries", globalSequenceChooser);
	}
	
	/**
	 * A non-null requester turns on requester mode, which shows Select Message; the shared window
	 * itself is returned.
	 */
	public static SequenceChooser chooseSequence(SequenceRequester requester)  {
		globalSequenceChooser.setRequester(requester);
		if (requester != null) {
			globalSequenceChooser.sequenceRequesterMode = true;
		}
		globalSequenceChooser.show();
		
		return globalSequenceChooser;
	}
	
	public static SequenceChooser chooseMessage(SequenceRequester requester, int screenWidth, int screenHeight, int drawDelay)  {
		previewScreenWidth = screenWidth;
		previewScreenHeight = screenHeight;
		previewDrawDelay = drawDelay;
		globalSequenceChooser.setRequester(requester);
		if (requester != null)
			globalSequenceChooser.sequenceRequesterMode = true;
		globalSequenceChooser.show();
		
		return globalSequenceChooser;
	}
	
	public static void setLibrarian(LibrarianProtocol librarian, String name) {
		globalSequenceChooser.addLibrarian(librarian, name);
	}
	
	/**
	 * Registering the same connection instance again under the same name does nothing. Otherwise
	 * the connection is stored and a handler attached; once createGui has built the tree, a row is
	 * inserted and the library list requested.
	 */
	public void addLibrarian(LibrarianProtocol librarian, String name) {
		if (librarians.get(name) == librarian) {
			return;
		}
		
		librarians.put(name, librarian);
		
		LibrarianHandler listener = new LibrarianHandler(librarian, name);
		librarianListeners.put(name, listener);
		
		// short-circuit if the tree not set yet
		if (tree != null) {
			DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
			DataTree dt = new DataTree(librarianNode);
			librarianNodes.put(name, dt);
			
			// headMap(name).size() counts the names that sort before this one, which is the row's
			// index among the sorted librarians. Example: with "Alpha" and "Gamma" present, adding
			// "Beta" inserts at index 1.
			treeModel.insertNodeInto(librarianNode, rootNode, librarians.headMap(name).size());
			
			tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
			
			try {
				librarian.requestLibraryList();
			} catch (IOException e) {
				alert(TR.get("Unable to fetch library list for library ") + name + ": " + e);
			}
		} else if (list != null) {
			Thread.dumpStack();
		}
	}

	public static void unsetLibrarian(String name) {
		globalSequenceChooser.removeLibrarian(name);
	}
	
	/**
	 * Removes the librarian row and detaches its handler from the connection, so no further
	 * packets from it reach this window.
	 */
	public void removeLibrarian(String name) {
		if (tree != null) {
			MutableTreeNode node = (MutableTreeNode)librarianNodes.get(name).getData();
			treeModel.removeNodeFromParent(node);
		}
		
		LibrarianHandler h = librarianListeners.get(name);
		librarianListeners.remove(name);
		LibrarianProtocol protocol = librarians.get(name);
		
		protocol.removeListener(h);
		
		librarians.remove(name);
	}
	
	public static void setDimensions(String name, String panel, int width, int height) {
		globalSequenceChooser.setUnitBoardDimensions(name, panel, width, height);
	}
	
	/**
	 * Records the board size under the unit name.
	 */
	public void setUnitBoardDimensions(String name, String panel, int width, int height) {
		dimensions.put(name, new Dimension(width, height));
	}
	
	public static void setMediaFetcher(String name, MediaFetcher fetcher) {
		globalSequenceChooser.setUnitMediaFetcher(name, fetcher);
	}
	
	public static void unsetMediaFetcher(String name) {
		globalSequenceChooser.unsetUnitMediaFetcher(name);
	}
	
	public void setUnitMediaFetcher(String name, MediaFetcher fetcher) {
		mediaFetchers.put(name, fetcher);
	}
	
	public void unsetUnitMediaFetcher(String name) {
		mediaFetchers.remove(name);
	}

	/**
	 * Shows the window at 500 × 700 and shows Select Message only in requester mode.
	 */
	public void show() {
		frame.setSize(500, 700);
		frame.setVisible(true);
		selectButton.setVisible(sequenceRequesterMode);
		mainPane.revalidate();
	}
	
	/**
	 * Clearing requester mode here means a later chooseSequence call with a null requester shows
	 * the window without Select Message.
	 */
	public void hide() {
		sequenceRequesterMode = false;
		selectButton.setVisible(false);
		frame.setVisible(false); 
		mainPane.revalidate();
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent event) {
		// getSelectionPath returns the first selected path, and the button is enabled only when
		// that path is a message row.
		if (sequenceRequesterMode) {
			TreePath selectionPath =  tree.getSelectionPath();
			Object[] path = null;
			if (selectionPath != null) {
				path = selectionPath.getPath();
			}
			if (path != null && path.length == 4) {
				selectButton.setEnabled(true);
			}
			else {
				selectButton.setEnabled(false);
			}
		}

	}
	
	@Override
	public void treeWillExpand (TreeExpansionEvent event) throws ExpandVetoException
	{
		// Only library rows load lazily. The placeholder child stays until the first item list has
		// been inserted, so later expansions send no request.
		Object[] path = event.getPath().getPath();
		if (path.length == 3)
		{
			final String librarian = path[1].toString();
			final String library = path[2].toString();
			if (librarianNodes.get(librarian).getChild(library).getChild(uiPlaceholderName) != null) {
				// The ListLoader is queued under (librarian, library) before the request is sent,
				// matching the keys ItemListRunner uses when the list arrives.
				librarianListeners.get(librarian).itemListQueue.queueAction(librarian, library, new ListLoader(librarian, library));
			
				try
				{
					librarians.get(librarian).requestLibraryItemList(library);
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to fetch library list for library ")+library+TR.get(" in librarian ")+librarian);
				}
			}
		}
	}
	
	/**
	 * Ends a copy by emptying the clipboard and the schedule; clearProgress also moves the display
	 * to idle.
	 */
	private void abortCopy(Exception ex) {
		clipboard.clear();
		copySchedule.clear();
		clearProgress();
		alert(TR.get("Unable to copy messages: ") + ex);
		ex.printStackTrace();
	}
	
	/**
	 * Replaces a library's placeholder with the received item names; it runs on the Event Dispatch
	 * Thread through ItemListRunner.
	 */
	class ListLoader implements AugmentedRunnable<Object>
	{
		String librarian, library;
		public ListLoader(String librarian, String library) {
			this.librarian = librarian;
			this.library   = library;
		}
		
		@Override
		public void run (Object arg)
		{
			String[] items = (String[])arg;
			DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
			
			// drop the left-over placeholder before adding the real items
			DataTree ph = libraryNode.getChild(uiPlaceholderName);
			// Removal goes through both the DataTree mirror and the Swing model, so the two stay
			// in step.
			libraryNode.removeChild(uiPlaceholderName);
			treeModel.removeNodeFromParent((MutableTreeNode)ph.getData());
			
			for (int i = 0; i < items.length; i++)
			{
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);
				DataTree dt = new DataTree(itemNode);
				libraryNode.addChild(items[i], dt);
				
				// getChildPosition gives the item's index among the mirror's sorted children,
				// which is also used as its index under the Swing node, keeping both orders the
				// same.
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
			}
			
			// Scrolls to the first child so the loaded items come into view; an empty library only
			// loses its placeholder.
			if (items.length > 0)
				tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode)libraryNode.firstChild().getData()).getPath()));
		}
	}
	
	@Override
	public void treeWillCollapse (TreeExpansionEvent e) {}
	
	/**
	 * Receives packets from one librarian and maps them onto the tree, clipboard, message cache,
	 * progress display and queued callbacks; every key it builds starts with copyName, which is
	 * the librarian name followed by "::::".
	 */
	class LibrarianHandler extends LibrarianListener {
		/**
		 * itemQueue holds callbacks keyed (library, title) and runs them with the item packet;
		 * itemListQueue holds callbacks keyed (librarian, library) and runs them with the item
		 * names.
		 */
		public DoubleMappedActionQueue itemQueue     = new DoubleMappedActionQueue();
		public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
		public String name;
		private String copyName;
		
		/**
		 * Registers itself on the connection as it is built, so packets reach it from then on.
		 */
		public LibrarianHandler(LibrarianProtocol protocol, String name) {
			protocol.addListener(this);
			this.name = name;
			copyName = name + "::::";
		}
		
		/**
		 * Every fetched item is cached for previews; if a copy was waiting for it, the item moves
		 * into the clipboard and counts one step. Queued callbacks then run with the whole packet,
		 * after the cache already holds the item.
		 */
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			String library = p.getLibraryName();
			Sequence seq = p.getItem();
			String title = seq.getTitle();
			String cn = copyName + library + "::::" + title;

			messageCache.put(cn, seq);
			
			if (copySchedule.contains(cn)) {
				copySchedule.remove(cn);
				clipboard.put(cn, seq);
				updateProgress(1);
			}
			
			itemQueue.runQueue(library, title, p);
		}
		
		/**
		 * Counts the second step of a paste or edit send, evicts the now outdated cache entry and,
		 * when the library is loaded, adds the title as a row.
		 */
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			String library = p.getLibraryName();
			String title = p.getTitle();
			
			updateProgress(1);
			String cn = copyName + library + "::::" + title;
			if (messageCache.containsKey(cn)) {
				messageCache.remove(cn);
			}
			
			DataTree libraryNode = librarianNodes.get(name).getChild(library);
			// A node is added only if the library is shown with its items loaded and the title is
			// not already present, so re-sending an existing title does not create a duplicate.
			if (libraryNode != null && libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null) {
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
				
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
				DataTree dt = new DataTree(itemNode);
				libraryNode.addChild(title, dt);
				
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
			}
		}
		
		/**
		 * Adds a row for each library not yet present, each with a placeholder child, so it can be
		 * expanded and loaded later.
		 */
		@Override
		public void libraryListPacket(LibrarianLibraryListPacket p) {
			String[] libraries = p.getLibraries();
			DataTree librarianNode = librarianNodes.get(name);
			
			boolean toCopy = false;
			
			// A pending "unit::::" entry turns this list into one item-list request per library,
			// including libraries already shown. Each request raises the maximum by one, and the
			// list counts one step at the end. Example: two libraries raise the maximum from 1 to
			// 3 and progress to 1.
			if (copySchedule.contains(copyName)) {
				toCopy = true;
				copySchedule.remove(copyName);
			}

			
			for (int i = 0; i < libraries.length; i++) {
				if (!librarianNode.hasChild(libraries[i])) {
					DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraries[i]);
					DataTree dt = new DataTree(libraryNode);
					librarianNode.addChild(libraries[i], dt);
					
					treeModel.insertNodeInto(libraryNode,
					                         (DefaultMutableTreeNode)librarianNode.getData(),
					                         librarianNode.getChildPosition(libraries[i]));
					DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
					dt.addChild(uiPlaceholderName, new DataTree(ph));
					// The placeholder goes in at index 0 as the new library's only child.
					treeModel.insertNodeInto(ph, libraryNode, 0);
				}
				
				if (toCopy) {
					try {
						updateMaximum(1);
						copySchedule.add(copyName + libraries[i] + "::::");
						protocol.requestLibraryItemList(libraries[i]);
					} catch (IOException ex) {
						abortCopy(ex);
					}
				}
			}
			
			if (toCopy) {
				updateProgress(1);
			}
		}
		
		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String lib = p.getLibraryName();
			String cn = copyName + lib + "::::";
			
			// A pending "unit::::library::::" entry is replaced by one entry and request per item;
			// the maximum grows by the item count, and the list itself counts one step. An empty
			// library therefore completes with no further requests.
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
			
			// The item list is handed to the Event Dispatch Thread, where any ListLoader waiting
			// for this library runs.
			SwingUtilities.invokeLater(new ItemListRunner(p));
		}
		
		class ItemListRunner implements Runnable {
			LibrarianLibraryItemListPacket p;
			public ItemListRunner(LibrarianLibraryItemListPacket p) {
				this.p = p;
			}
			
			@Override
			public void run() {
				
				// Runs every callback queued under this librarian and library with the item names,
				// such as the ListLoader from treeWillExpand.
				itemListQueue.runQueue(name, p.getLibraryName(), p.getItems());
			}
		}
		
		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			String libraryName = p.getLibraryName();
			System.out.println("SequenceChooser.libraryCreationPacket: " + libraryName);
			
			DataTree librarianNode = librarianNodes.get(name);
			
			DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraryName);
			DataTree dt = new DataTree(libraryNode);
			librarianNode.addChild(libraryName, dt);
			
			treeModel.insertNodeInto(libraryNode,
					(DefaultMutableTreeNode)librarianNode.getData(),
					librarianNode.getChildPosition(libraryName));
			DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
			dt.addChild(uiPlaceholderName, new DataTree(ph));
			treeModel.insertNodeInto(ph, libraryNode, 0);
		}
		
		/**
		 * Each library deletion counts one step of a delete command, and the library row is
		 * removed from both the mirror and the Swing model when present.
		 */
		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			updateProgress(1);
			
			String library = p.getLibraryName();
			DataTree librarianNode = librarianNodes.get(name);
			DataTree libraryNode = librarianNode.getChild(library);
			
			if (libraryNode != null) {
				librarianNode.removeChild(library);
				treeModel.removeNodeFromParent((MutableTreeNode)libraryNode.getData());
			}
		}
		
		/**
		 * Counts one delete step, removes the message row when its library is loaded, and evicts
		 * the cached copy. Renames also end here, because ReNamer deletes the old title.
		 */
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			updateProgress(1);
			
			String library = p.getLibrary();
			String title = p.getTitle();
			DataTree libraryNode = librarianNodes.get(name).getChild(library);
			
			if (libraryNode == null)
				return;
			
			libraryNode.getData();
			DataTree item = libraryNode.getChild(title);
			
			if (item != null) {
				libraryNode.removeChild(title);
				treeModel.removeNodeFromParent((MutableTreeNode)item.getData());
			}
			
			
			String cn = copyName + library + "::::" + title;
			if (messageCache.containsKey(cn)) {
				messageCache.remove(cn);
			}
		}
	}
	
	/**
	 * Checks both press and release because Swing reports the popup trigger on different mouse
	 * events on different platforms.
	 */
	class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent ev) {
			showPopupMenu(ev);
		}
		
		@Override
		public void mouseReleased(MouseEvent ev) {
			showPopupMenu(ev);
		}
		
		private void showPopupMenu(MouseEvent ev) {
			if (ev.isPopupTrigger()) {
				int x = ev.getX(), y = ev.getY();
				
				TreePath[] paths = tree.getSelectionPaths();
				// Right-clicking a row outside the selection selects only that row; on a row
				// already selected, the multi-selection is kept, so the menu command applies to
				// all of it.
				TreePath path = tree.getClosestPathForLocation(x, y);
				Object[] pathObjects = path.getPath();
				
				boolean alreadySelected = false;
				
				if (paths != null) {
					for (int i = 0; i < paths.length; i++) {
						// The path node arrays are compared element by element, because paths from
						// two calls are different objects.
						if (Arrays.equals(paths[i].getPath(), pathObjects))
							alreadySelected = true;
					}
				}
				
				if (!alreadySelected) {
					tree.setSelectionPath(path);
				}
				
				popup.show(ev.getComponent(), x, y);
			}
		}
	}
	
	/**
	 * Turns names typed into the editable tree into librarian requests; the superclass method is
	 * not called, so the edit does not by itself change the node's value.
	 */
	private final class LibraryTreeModel extends DefaultTreeModel {
		
		public LibraryTreeModel(TreeNode node) {
			super(node);
		}
		
		@Override
		public void valueForPathChanged(TreePath treePath, Object newValue) {
			Object[] path = treePath.getPath();
			if (path.length == 0)
				return;
			// The librarian name is used later to find the handler whose queue receives the rename
			// callback.
			String librarianName = path[1].toString();
			
			String newName = newValue.toString();
			
			if (path.length == 2) {
				// Not allowed to rename unit
				alert(TR.get("You are not permitted to rename units through this interface."));
				return;
			}
			
			LibrarianProtocol librarian = librarians.get(path[1].toString());
			String library = path[2].toString();
			if (path.length == 3) {
				// Renaming a library
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[1];
				// The new library name is checked against the sibling libraries under the same
				// librarian row, and a match stops the rename.
				boolean alreadyExists = false;
				Enumeration<?> e = n.children();
				while (e.hasMoreElements()) {
					if (newName.equals(e.nextElement().toString()))
						alreadyExists = true;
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
			
			String sequence = path[3].toString();
			if (path.length == 4) {
				// Renaming an item
				boolean alreadyExists = false;
				// A message name is checked against its siblings in the same library; the item is
				// then fetched, and ReNamer finishes the rename when it arrives.
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[2];
				Enumeration<?> e = n.children();
				while (e.hasMoreElements()) {
					if (newName.equals(e.nextElement().toString()))
						alreadyExists = true;
				}
				
				if (alreadyExists) {
					alert(TR.get("A message with that name already exists."));
					return;
				}
				
				// Queued under library and old title before the request, so the reply finds it.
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
	
	// Helper class to rename an item in a library: the fetched item is retitled,
	// re-inserted and the old one deleted
	private final class ReNamer implements AugmentedRunnable<Object> {
		/**
		 * Holds the old title, the new title and the connection for one pending message rename.
		 */
		String sequenceName;
		String newName;
		LibrarianProtocol librarian;
		
		public ReNamer(LibrarianProtocol l, String s, String n) {
			librarian = l;
			sequenceName = s;
			newName = n;
		}
		
		@Override
		public void run(Object arg) {
			System.out.println("SequenceChooser.ReNamer.run("+arg+")");
			// Only NestedSequence and SequenceBuffer titles can be changed; any other type stops
			// the rename with nothing sent.
			LibrarianLibraryItemInsertionPacket p = (LibrarianLibraryItemInsertionPacket)arg;
			String library = p.getLibraryName();
			Sequence s = p.getItem();
			if (s instanceof NestedSequence) {
				((NestedSequence)s).setTitle(newName);
			} else if (s instanceof SequenceBuffer) {
				((SequenceBuffer)s).setTitle(newName);
			} else {
				alert(TR.get("Unable to complete renaming the message because the message is not of a recognized type."));
				return;
			}
			
			// The renamed copy is sent before the old title is deleted, so if the send throws, the
			// delete is skipped and the original message remains.
			try {
				librarian.sendLibraryItem(library, s);
				librarian.deleteLibraryItem(library, sequenceName);
			} catch (IOException ex) {
				alert(TR.get("Unable to complete renaming of message") + " \"" + newName + "\": " + ex);
			}
		}
	}
	
	@Override
	public void mouseDragged(MouseEvent ev) {}
	
	@Override
	public void mouseMoved(MouseEvent ev) {
		// Tracks which message row the pointer is over. Entering a new row hides any preview,
		// records the row and restarts the 350 ms hoverTimer; moving within the same row while no
		// preview is shown restarts it too, so a preview appears only after the pointer stays
		// still that long.
		TreePath treePath = tree.getPathForLocation(ev.getX(), ev.getY());
		if (treePath != null) {
			Object[] path = treePath.getPath();
			if (path.length == 4) {
				String messageName = path[1] + "::::" + path[2] + "::::" + path[3];
				boolean calculatePosition = false;
				if (hoverMessage == null) {
					hoverMessage = messageName;
					hoverTimer.start();
					calculatePosition = true;
				} else if (!hoverMessage.equals(messageName)) {
					hoverMessage = messageName;
					showingPreview = false;
					messagePreview.hide();
					hoverTimer.restart();
					calculatePosition = true;
				} else if (!showingPreview) {
					hoverTimer.restart();
				}
				
				if (calculatePosition) {
					// Places the preview at the row's right edge in screen coordinates: row
					// bounds, minus the viewport scroll offset, plus the scroll pane's screen
					// origin. Example: bounds x 20, width 80, y 40, view position (0, 10) and
					// screen origin (100, 200) give (200, 230).
					Rectangle bounds = tree.getPathBounds(treePath);
					Point origin = scrollPane.getViewport().getViewPosition();
					Point screenOrigin = scrollPane.getLocationOnScreen();
					
					hoverPosition = new Point(bounds.x + bounds.width - origin.x + screenOrigin.x,
						bounds.y - origin.y + screenOrigin.y);
				}
			}
			else {
				hoverMessage = null;
				hoverTimer.stop();
			}
		}  // Mouse not over item at all
		else {
			hoverMessage = null;
			hoverTimer.stop();
		}
		
		// Leaving message rows hides a preview that is showing.
		if (showingPreview && hoverMessage == null) {
			messagePreview.hide();
			showingPreview = false;
		}
	}
	
	/**
	 * Handles hoverTimer ticks. A cached message is previewed at once and the timer stops;
	 * otherwise a MessagePreviewer is queued and the item requested, and the timer keeps repeating
	 * until a preview is shown.
	 */
	class HoverAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			if(hoverMessage==null)
				return;
	
			// The key splits into unit, library and message name, in the order mouseMoved joined
			// them.
			String[] parts = hoverMessage.split("::::");
			String unit = parts[0];
			String library = parts[1];
			String message = parts[2];
			if (messageCache.containsKey(hoverMessage)) {
				if (!showingPreview) {
					showingPreview = true;
					hoverTimer.stop();
					messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit), previewScreenWidth, previewScreenHeight, fontManager, previewDrawDelay, env);
				}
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
	 * Hover state shared by mouseMoved, HoverAction and MessagePreviewer.
	 */
	private boolean showingPreview = false;
	private String hoverMessage = null;
	private Point hoverPosition = new Point(0, 0);
	/**
	 * Field initializers run before the constructor body, so the timer exists before createGui
	 * builds the tree that drives it.
	 */
	private Timer hoverTimer = new Timer(350, new HoverAction());
	private MessagePreviewPopup messagePreview;
	
	class MessagePreviewer implements AugmentedRunnable<Object> {
		private String ms;
		public MessagePreviewer(String m) {
			ms = m;
		}
		
		@Override
		public void run(Object o) {
			// Compared with the current hoverMessage, which mouseMoved replaces or clears as the
			// pointer moves.
			if (!ms.equals(hoverMessage)) {
				// Stale request
				return;
			}
			
			// Uses the packet's item directly; the same packet already filled messageCache in
			// libraryItemInsertionPacket.
			Sequence seq = ((LibrarianLibraryItemInsertionPacket)o).getItem();
			String[] parts = hoverMessage.split("::::");
			String unit = parts[0];
			
			if (!showingPreview) {
				showingPreview = true;
				System.out.println("SequenceChooser.MessagePreviewer.run: previewing the message.");
				messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), previewScreenWidth, previewScreenHeight, fontManager, previewDrawDelay, env);
			}
		}
	}
	
	/**
	 * Queues the dialog on the Event Dispatch Thread, so it can be called from the librarian
	 * handlers and the caller does not wait for the dialog.
	 */
	void alert(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text));
	}
	
	final class AlertPopup implements Runnable {
		String text;
		public AlertPopup(String t)  {text = t;}
		
		@Override
		public void run() {
			JOptionPane.showMessageDialog(frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * A max of -1 means the display is idle. run reads these fields on the Event Dispatch Thread
	 * while handlers may change them elsewhere, which is why they are volatile.
	 */
	volatile int progress = -1;
	volatile int max      = -1;
	volatile boolean clearOnMax = false;
	private Timer clearTimer;
	

	@Override
	public int initializeProgressDisplay(String label, int max) {
		return initializeProgressDisplay(label, max, true);
	}
	
	/**
	 * Sets the label and maximum and resets progress to 0; the return value is always -1.
	 */
	public int initializeProgressDisplay(String label, int max, boolean clearOnMax) {
		this.max = max;
		progress = 0;
		this.clearOnMax = clearOnMax;
		
		progressBar.setString(label);
		progressBar.setMaximum(max);
		progressBar.setValue(0);
		
		return -1;
	}
	
	@Override
	public void displayProgress(int newProgress) {
		// Sets an absolute value floored at 0 and schedules run to redraw.
		progress = Math.max(newProgress, 0);
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 * Adds a signed change, never going below 0, and schedules a redraw.
	 */
	public void updateProgress(int change) {
		progress = Math.max(progress + change, 0);
		SwingUtilities.invokeLater(this);
	}
	
	public void setMaximum(int newMax) {
		max = newMax;
		SwingUtilities.invokeLater(this);
	}
	
	public void updateMaximum(int modification) {
		// While idle (max -1) the maximum is left alone; otherwise it never drops below the
		// progress already made. Example: maximum 3, progress 3 and a change of -1 keep 3, so the
		// operation still completes.
		if (max != -1)
			max = Math.max(max + modification, progress);
		
		SwingUtilities.invokeLater(this);
	}
	
	public int getMaximum() {
		return max;
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	public void clearProgress() {
		clearProgress(-1);
	}
	
	/**
	 * The id is ignored; setting max to -1 makes the next run reset the bar and replay queued
	 * actions.
	 */
	@Override
	public void clearProgress(int id) {
		max = -1;
		SwingUtilities.invokeLater(this);
	}
	
	@Override
	public void run() {
		// Idle branch: resets the bar and replays the actions waiting for a copy to finish.
		if (max == -1) {
			progressBar.setValue(0);
			progressBar.setString(" ");
			// paintImmediately redraws the bar synchronously instead of waiting for a later
			// repaint.
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
			
			// Run pending actions
			ActionEvent[] pending = actionQueue.toArray(new ActionEvent[actionQueue.size()]);
			actionQueue.clear();
			// The queue is emptied before the replay, and an action that re-queues itself during
			// the replay is dropped.
			for (int k = 0; k < pending.length; k++) {
				actionPerformed(pending[k]);
			}
			actionQueue.removeAll(Arrays.asList(pending));
			
			return;
		}
		
		progressBar.setValue(progress);
		progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
		
		// Once progress reaches the maximum, a 500 ms timer that reports to actionPerformed
		// returns the display to idle; the timer is created once and restarted for each operation.
		if(clearOnMax && progress >= max) {
			if (clearTimer == null)
				clearTimer = new Timer (500, this);
			clearTimer.start();
		}
	}
	
	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
		// Opens a composition editor at the local board size, which hands its result to the
		// requester.
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, env);
	}
	
	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, sequence, env);
	}
	
	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		AnnotationEditingDialog d = new AnnotationEditingDialog(frame, this);
		d.editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}
	
	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		new LineEffectsDialog(frame, this).editLineEffects(defaults, r);
	}
	
	@Override
	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {}
	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {}
	/**
	 * Reopens this chooser in requester mode for the given requester.
	 */
	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) { chooseSequence(r); }
	/**
	 * JOptionPane returns null when the dialog is cancelled, and that null is passed on to
	 * handleText.
	 */
	@Override
	public void getString(String prompt, TextRequester r, String text) { r.handleText(JOptionPane.showInputDialog(frame, prompt, text)); }
	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) { r.handleText(JOptionPane.showInputDialog(parent,prompt,text)); }
	public void getStaticString(String prompt, TextRequester r) {}
	@Override
	public void getMultiString(String prompt, TextRequester r) {}
	@Override
	public void getImage(String prompt, ImageRequester r, Image image) {
		// A null image opens a blank editor at the local board size; otherwise the given image is
		// edited.
		if(image==null)
			new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
		else
			new ImageEditingFrame(this, r, 0, fontManager, image);
	}
	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {}
	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {}
	@Override
	public void getLongString(String prompt, TextRequester r) {}
	@Override
	public void getTextAreaBlock(String prompt) {}
	@Override
	public boolean useTooltips() {
		return true;
	}
	@Override
	public boolean framed() {
		return true;
	}

	@Override
	public void showText(String text) { alert(text); }
	
	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {}
	
	@Override
	public void showTemporaryText(String text) { }
	
	/**
	 * Fills the first three entries of sizes from nested bands; a board must fit both the width
	 * and the height of a band to reach the smaller band inside it. Example: 48 × 27 gives 4, 2,
	 * 2, and 120 × 100 gives 3, 1, 1. A board of 80 × 90 also gives 3, 1, 1, because 90 exceeds
	 * 80. The array must hold at least three entries.
	 */
	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		if( boardWidth <= 400 && boardHeight <= 300) {
			if( boardWidth <= 192 && boardHeight <= 180) {
				if( boardWidth <= 140 && boardHeight <= 120) {
					if( boardWidth <= 100 && boardHeight <= 80) {
						if( boardWidth <= 76  && boardHeight <= 60) {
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
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay) {
	}
	
}
