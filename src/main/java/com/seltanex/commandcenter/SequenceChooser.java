/*
 * Presents a Swing window that browses and manages message libraries held by one or more librarian
 * connections, shown as a tree of librarian, library and message. Toolbar buttons, popup items and
 * inline edits send requests through LibrarianProtocol. Replies come back later to a per-librarian
 * LibrarianHandler, which updates the tree, the clipboard and a message cache, and runs callbacks
 * that were queued by library and item name. Copying is a multi-step fetch tracked by copySchedule
 * and the progress bar. Actions that need clipboard contents are held in actionQueue and replayed
 * by run() once the progress bar resets. A static shared instance is set up through the static
 * methods, and it also serves as the MediaFetcher for local libraries, opening editors, dialogs
 * and hover previews.
 */
package com.seltanex.commandcenter;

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

import java.awt.Component;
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
 * Listens to its own buttons and menu items, to tree selection and expansion, and to mouse motion
 * for hover previews; run() is the progress-bar refresh posted through invokeLater, and the
 * MediaFetcher methods let it open editors for the local unit.
 */
public class SequenceChooser
    implements
    ActionListener,
    MouseMotionListener,
    TreeWillExpandListener,
    TreeSelectionListener,
    Runnable,
    MediaFetcher
{
    /**
     * Receives the chosen message when the select button is used in requester mode; assigned by
     * setRequester from chooseSequence and chooseMessage.
     */
    SequenceRequester sequenceHandler;

    JFrame frame;
    JPanel mainPane;

    /**
     * Keyed by unit name, which is also the text of that librarian's tree node and so the second
     * element of every tree path below it; the other per-unit maps use the same key.
     */
    private final SortedMap<String, LibrarianProtocol> librarians = new TreeMap<String, LibrarianProtocol>();
    private final SortedMap<String, Dimension> dimensions = new TreeMap<String, Dimension>();
    private final SortedMap<String, MediaFetcher> mediaFetchers = new TreeMap<String, MediaFetcher>();
    /**
     * Mirrors the Swing tree as librarian, library and message DataTree levels, each wrapping its
     * Swing node in getData, so name lookups and child positions come from here rather than from
     * scanning Swing nodes.
     */
    private final SortedMap<String, DataTree> librarianNodes = new TreeMap<String, DataTree>();
    private final SortedMap<String, LibrarianHandler> librarianListeners = new TreeMap<String, LibrarianHandler>();

    JPanel previewPanel;

    JTree tree = null;
    JList list = null;
    DefaultMutableTreeNode rootNode;
    LibraryTreeModel treeModel;
    JButton selectButton;
    JMenuItem menuItemCopy, menuItemCut, menuItemPaste, menuItemSave, menuItemSaveToUSBKey, menuItemInsertFromFile, menuItemDelete,
	menuItemNewLibrary, menuItemEdit, menuItemNew;
    PopupListener popupListener;
    JProgressBar progressBar;
    JScrollPane scrollPane;
    JButton newButton, editButton, deleteButton, cutButton, copyButton, pasteButton, exportUsbKeyButton, exportButton, importButton;
    
    private JFileChooser fileChooser;
    
    private JPopupMenu popup; 

    /**
     * Messages gathered by copy are keyed "unit::::library::::message", the same key built from
     * tree paths; imported messages are keyed by their title instead.
     */
    private final HashMap<String,Sequence> clipboard = new HashMap<String,Sequence>();
    /**
     * Outstanding copy fetches in three forms: "unit::::" for a whole librarian,
     * "unit::::library::::" for one library, and "unit::::library::::message" for one item; the
     * LibrarianHandler removes an entry when the matching reply arrives.
     */
    private final Vector<String> copySchedule = new Vector<String>();
    /**
     * Events deferred until a copy finishes; run() replays them when max returns to -1.
     */
    private final Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();
    private volatile boolean copyIsCut = false;
    private static OperatingEnvironment env;
    private static LocalDisplayFontManager fontManager;
    /**
     * Key under which a library's placeholder child is stored in its DataTree; while it is present
     * the library's items have not been fetched, and the Swing node itself shows different text.
     */
    private final String uiPlaceholderName = TR.get("[UI Place Holder]");

    private final HashMap<?,?> sequencesToRename = new HashMap<Object,Object>();
    // When this is true we display select buttons so that we can actually return the chosen item
    private boolean sequenceRequesterMode = false;
    
    /**
     * Board size used for the composition and image editors this instance opens for the local
     * unit; replaced by setLocalDimensions.
     */
    private static int localBoardWidth = 48;
    private static int localBoardHeight = 27;
    
    /**
     * Preview settings that each chooseMessage call overwrites and that the hover preview reads
     * when it draws.
     */
    private static int previewScreenWidth = 48;
    private static int previewScreenHeight = 27;
    private static int previewDrawDelay = 330;
    
    /**
     * Items received from any librarian, stored under their full key so hover previews need no new
     * fetch; insertion and deletion acknowledgements drop the matching entry, so the next hover
     * fetches the current content.
     */
    private final HashMap<String,Sequence> messageCache = new HashMap<String,Sequence>(1024);

    public SequenceChooser()
    {
	this(null, TR.get("Choose Selected Sequence"));
    }

    public SequenceChooser(SequenceRequester   sequenceHandler)
    {
	this(sequenceHandler, TR.get("Choose Selected Sequence"));
    }

    /**
     * Only the window is built here; librarians, media fetchers and the requester are attached
     * later through addLibrarian, setUnitMediaFetcher and setRequester.
     */
    public SequenceChooser(SequenceRequester   sequenceHandler,
			   String              chooseString)
    {
	createGui();
    }

    /**
     * Both the popup items and the toolbar buttons report to this object; actionPerformed maps
     * each button onto its menu item so each action has a single handler.
     */
    private void createGui()
    {
	this.popup = new JPopupMenu();
	JMenuItem item;

	popup.add(menuItemCut = item = new JMenuItem(TR.get("Cut")));
	item.addActionListener(this);
	popup.add(menuItemCopy = item = new JMenuItem(TR.get("Copy")));
	item.addActionListener(this);
	popup.add(menuItemPaste = item = new JMenuItem(TR.get("Paste")));
	item.addActionListener(this);

	popup.add(new JSeparator());

	popup.add(menuItemNew = item = new JMenuItem(TR.get("New Message...")));
	item.addActionListener(this);
	popup.add(menuItemEdit = item = new JMenuItem(TR.get("Edit Message...")));
	item.addActionListener(this);
	
	popup.add(menuItemDelete = item = new JMenuItem(TR.get("Delete")));
	item.addActionListener(this);

	popup.add(new JSeparator());

	popup.add(menuItemSave = item = new JMenuItem(TR.get("Export to file...")));
	item.addActionListener(this);
	popup.add(menuItemSaveToUSBKey = item = new JMenuItem(TR.get("Export to USB drive for controller import...")));
	item.addActionListener(this);
	popup.add(menuItemInsertFromFile = item = new JMenuItem(TR.get("Import from file...")));
	item.addActionListener(this);
	
	popup.add(new JSeparator());
	popup.add(menuItemNewLibrary = item = new JMenuItem(TR.get("New Library")));
	item.addActionListener(this);

	popupListener = new PopupListener();

	frame = new JFrame(TR.get("Manage Messages"));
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
	
	toolbar.add(newButton = button = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png")));
	button.setToolTipText(TR.get("Put a new message in the library"));
	button.addActionListener(this);
	
	toolbar.add(editButton = button = new JButton(EasyIcon.getIcon("images/button_edit.png")));
	button.setToolTipText(TR.get("Edit the selected message."));
	button.addActionListener(this);

	toolbar.add(deleteButton = button = new JButton(EasyIcon.getIcon("images/button_delete.png")));
	button.setToolTipText(TR.get("Delete the selected messages or libraries"));
	button.addActionListener(this);

	toolbar.addSeparator();
	
	toolbar.add(cutButton = button = new JButton(EasyIcon.getIcon("images/button_cut.png")));
	button.setToolTipText(TR.get("Cut"));
	button.addActionListener(this);
	toolbar.add(copyButton = button = new JButton(EasyIcon.getIcon("images/button_copy.png")));
	button.setToolTipText(TR.get("Copy"));
	button.addActionListener(this);
	toolbar.add(pasteButton = button = new JButton(EasyIcon.getIcon("images/button_paste.png")));
	button.setToolTipText(TR.get("Paste"));
	button.addActionListener(this);

	toolbar.addSeparator();
	
	toolbar.add(exportUsbKeyButton = button = new JButton(EasyIcon.getIcon("images/button_export_usb_key.png")));
	button.setToolTipText(TR.get("Export to file on a USB drive for import on a controller..."));
	button.addActionListener(this);
	toolbar.add(exportButton = button = new JButton(EasyIcon.getIcon("images/button_export.png")));
	button.setToolTipText(TR.get("Export to file..."));
	button.addActionListener(this);
	toolbar.add(importButton = button = new JButton(EasyIcon.getIcon("images/button_import.png")));
	button.setToolTipText(TR.get("Import from file..."));
	button.addActionListener(this);
	
	toolbar.add(Box.createHorizontalGlue());
	toolbar.setMaximumSize(toolbar.getMinimumSize());
	
	// The root is hidden, so the visible top level holds librarians, and selection paths have
	// length 2 for a librarian, 3 for a library and 4 for a message.
	rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
	treeModel = new LibraryTreeModel(rootNode);
	tree = new JTree(treeModel);
	
	JScrollPane sp = scrollPane = new JScrollPane(tree);
	sp.setPreferredSize(new Dimension(300, 500));
	pane.add(sp);
	sp.setAlignmentX(Component.CENTER_ALIGNMENT);

	// An inline edit does not rename the node directly; it reaches
	// LibraryTreeModel.valueForPathChanged, which sends rename requests to the librarian.
	tree.setEditable(true);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	// A single click toggles a node, so one click on an unloaded library fires treeWillExpand and
	// starts its item fetch.
	tree.setToggleClickCount(1);

	tree.addTreeWillExpandListener(this);
	tree.addTreeSelectionListener(this);
	tree.addMouseListener(popupListener);
	tree.addMouseMotionListener(this);
	
	// Hidden until requester mode is on, and enabled by valueChanged only while a message is
	// selected.
	button = selectButton = new JButton(TR.get("Select Message"));
	pane.add(button);
	button.setAlignmentX(Component.CENTER_ALIGNMENT);
	button.addActionListener(new ChooseSequenceHandler());
	button.setEnabled(false);
	button.setVisible(false);
	

	pane.add(Box.createVerticalStrut(4));
	
	button = new JButton(TR.get("Dismiss"));
	pane.add(button);
	button.setAlignmentX(Component.CENTER_ALIGNMENT);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev)
		{
		    hide();
		}
	    });

	progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
	pane.add(progressBar);
	progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
	progressBar.setBorderPainted(true);
	progressBar.setIndeterminate(false);
	progressBar.setString(" ");
	progressBar.setStringPainted(true);
	
	frame.pack();
	
	messagePreview = new MessagePreviewPopup(frame);
	
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	
	// Toolbar buttons become the equivalent menu item so the branches below only test menu items.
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
	
	int selectionCount = tree.getSelectionCount();
	TreePath[] paths = tree.getSelectionPaths();
	// Copy starts an asynchronous fetch and puts nothing in the clipboard here; the
	// LibrarianHandler packet methods expand the scheduled entries and fill the clipboard. The
	// progress maximum starts at one unit per selected path and is raised as replies reveal
	// libraries and items.
	if (source == menuItemCopy || source == menuItemCut)
	{
	    if (source == menuItemCut)
		copyIsCut = true;
	    else
		copyIsCut = false;
	    initializeProgressDisplay(TR.get("Copying messages..."), selectionCount, true);
	    
	    clipboard.clear();
	    copySchedule.clear();
	    
	    for (int i = 0; i < selectionCount; i++)
	    {
		try
		{
		    Object[] path = paths[i].getPath();
		    LibrarianProtocol librarian = librarians.get(path[1].toString());
		    if (path.length == 2)
		    {
			// A librarian node copies everything it holds; the library-list reply turns this entry
			// into one item-list request per library.
			copySchedule.add(path[1]+"::::");
			librarian.requestLibraryList();
		    }
		    else if (path.length == 3)
		    {
			// The trailing separator marks a whole library, matched by libraryItemListPacket,
			// which then schedules each of its items.
			copySchedule.add(path[1]+"::::"+path[2]+"::::");
			librarian.requestLibraryItemList(path[2].toString());
		    }
		    else if (path.length == 4)
		    {
			// This key equals the one libraryItemInsertionPacket builds from the reply, so the
			// arriving item is recognised as part of the copy.
			copySchedule.add(path[1]+"::::"+path[2]+"::::"+path[3]);
			librarian.requestLibraryItem(path[2].toString(), path[3].toString());
		    }
		    else
		    {
			System.out.println("Huh?");
			System.out.print("    selected item: ");
			for (int j = 0; j < path.length; j++)
			{
			    System.out.print(path[j].toString());
			    if (j < path.length - 1)
				System.out.print("->");
			}
			System.out.println("");
		    }
		}
		catch (IOException ex)
		{
		    // An I/O failure empties the clipboard and schedule, resets the progress bar and
		    // reports the error.
		    abortCopy(ex);
		}
	    }
	}
	else if (source == menuItemPaste || source == menuItemInsertFromFile)
	{
	    // Paste and import both need at least one selected destination before anything is read or
	    // sent.
	    if (selectionCount < 1)
	    {
		alert("You have not selected a destination library.");
		return;
	    }
	    
	    if (source == menuItemInsertFromFile)
	    {
		// The chooser is created once and shared with export, so its file filter and initial file
		// come from whichever action creates it first.
		if (this.fileChooser == null)
		{
		    this.fileChooser = new JFileChooser();
		    this.fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] { "stb", "sti" }));
		}
		
		int ret = this.fileChooser.showOpenDialog(this.frame);
		if (ret != JFileChooser.APPROVE_OPTION)
		    return;
		
		try
		{
		    File file = this.fileChooser.getSelectedFile();
		    if (!file.exists())
		    {
			alert(TR.get("Unable to load file: no such file."));
			return;
		    }
		    String ext = ExtensionFilter.getExtension(file);
		    if ("sti".equals(ext))
		    {
			// The whole file is read into memory and converted, then the import dialog adjusts the
			// result; a null from the dialog means cancel and leaves the clipboard untouched.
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

			clipboard.clear();
			copyIsCut = false;
			clipboard.put(sb.getTitle(), sb);
		    }
		    else if ("stb".equals(ext))
		    {
			// Each message in the bundle goes into the clipboard under its title, so two messages
			// with the same title leave only the later one.
			FileInputStream in = new FileInputStream(file);
			MessageBundle bundle = new MessageBundle(in);
			in.close();
			Vector messages = bundle.getMessages();
			int count = messages.size();
			clipboard.clear();
			copyIsCut = false;
			for (int i = 0; i < count; i++)
			{
			    Sequence s = (Sequence)messages.get(i);
			    clipboard.put(s.getTitle(), s);
			}
		    }
		    else if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext))
		    {
			// An image becomes a single message titled by the file name up to its last dot, so
			// "logo.png" gives "logo".
			Image img = Image.getImage(file);
			String title = file.getName();
			int i = title.lastIndexOf('.');
			title = title.substring(0, i);
			Message msg = new Message(img, title, 2000);
			clipboard.clear();
			copyIsCut = false;
			clipboard.put(title, msg);
		    }
		    else
		    {
			alert(TR.get("Unsupported file format: ")+ext);
			return;
		    }
		}
		catch (IllegalArgumentException ex)
		{
		    // An IllegalArgumentException from reading the file is reported as an unreadable
		    // archive, separately from plain I/O errors.
		    ex.printStackTrace();
		    alert(TR.get("Unable to read archive file: ")+ex);
		    return;
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to load messages from file: ")+ex);
		    return;
		}
	    }
	    else
	    {
		// Paste reuses the clipboard as is and does not empty it, so the same contents can be
		// pasted into several places one after another.
		if (clipboard.size() <= 0)
		{
		    alert(TR.get("There are currently no messages in the clipboard."));
		    return;
		}
	    }
	    
	    // Figure out the maximum progress for the copying operation.
	    Set<String> librariesHit = new HashSet<String>(selectionCount);
	    // A path here must have at least three elements. A librarian node alone (two elements)
	    // names no destination library.
	    for (int i = 0; i < selectionCount; i++)
	    {
		// Every selected path must reach at least a library; a message path counts as the library
		// that holds it.
		Object[] path = paths[i].getPath();
		if (path.length < 3)
		{
		    alert("You have not selected a destination library.");
		    return;
		}
		String name = path[1]+"::::"+path[2];
		librariesHit.add(name);
	    }
	    // Each message is counted twice per destination library: once after it is sent below and
	    // once when insertionAcknowledgementPacket reports it. For example, 2 distinct libraries
	    // and 3 clipboard messages give 2 × 2 × 3 = 12.
	    int progressTotal = 2 * librariesHit.size() * clipboard.size();
	    initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);
	    
	    // The same set is reused in the second pass to skip libraries already sent to.
	    librariesHit.clear();
	    
	    Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
	    for (int i = 0; i < selectionCount; i++)
	    {
		try
		{
		    Object[] path = paths[i].getPath();
		    String name = path[1]+"::::"+path[2];
		    // Selecting a library together with messages inside it, or several messages in one
		    // library, still sends the clipboard to that library once.
		    if (librariesHit.contains(name))
			continue;
		    
		    librariesHit.add(name);
		    
		    LibrarianProtocol librarian = librarians.get(path[1].toString());

		    Iterator<String> j = clipboard.keySet().iterator();

		    while (j.hasNext())
		    {
			String key = j.next().toString();
			Sequence seq = clipboard.get(key);
			librarian.sendLibraryItem(path[2].toString(), seq);
			updateProgress(1);
			if (copyIsCut)
			    messagesInserted.add(path[1]+"::::"+path[2]+"::::"+seq.getTitle());
		    }
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to copy messages: ")+ex);
		}
	    }
	    if (copyIsCut)
	    {
		System.out.println("SequenceChooser.actionPerformed: should have deleted files after a cut-then-paste");
	    }
	}
	else if (source == menuItemSave || source == menuItemSaveToUSBKey)
	{
	    // We save to file.  So let's just double-check that the
	    // clipboard has a bunch of messages.  If not, copy to the
	    // clipboard real quick and then save.

 	    int count = clipboard.size();
	    if (count <= 0)
	    {
		// With an empty clipboard, save queues its own event and starts a copy of the selection;
		// run() replays the event once the copy's progress clears. On that replay the event is
		// still in actionQueue, because run() removes it only after the call returns, so a
		// clipboard that is still empty produces the alert instead of another copy.
		if (selectionCount > 0 && !actionQueue.contains(ev))
		{
		    actionQueue.add(ev);
		    actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
		}
		else
		{
		    alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
		}
		return;
	    }
	    
	    // The default file name is set only when USB export is the action that creates the
	    // chooser.
	    if (this.fileChooser == null)
	    {
		this.fileChooser = new JFileChooser();
		this.fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));
		
		if (source == menuItemSaveToUSBKey)
		    this.fileChooser.setSelectedFile(new File("messages.stb"));
	    }
	    
	    try
	    {
		// The bundle is built from the clipboard before the dialog opens, so cancelling the dialog
		// writes nothing.
		MessageBundle bundle = new MessageBundle();
		Iterator<Sequence> i = clipboard.values().iterator();
		while (i.hasNext())
		{
		    Sequence s = i.next();
		    System.out.println("Adding "+s);
		    bundle.addSequence(s);
		}
		
		int ret = this.fileChooser.showSaveDialog(this.frame);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
		    File f = this.fileChooser.getSelectedFile();
		    if (source == menuItemSaveToUSBKey)
		    {
			// USB export keeps the chosen folder but forces the file name: a file picked in folder
			// K is written as K/messages.stb.
			f = new File(f.getParent()+File.separatorChar+"messages.stb");
		    }
		    else
		    {
			// A .sti name is refused, a .stb name is kept, and any other name gets .stb appended,
			// so "backup" becomes "backup.stb" and "list.txt" becomes "list.txt.stb".
			String ext = ExtensionFilter.getExtension(f);
			if ("sti".equals(ext))
			{
			    alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
			    return;
			}
			else if (!"stb".equals(ext))
			{
			    f = new File(f.getPath()+".stb");
			}
		    }
		    FileOutputStream out = new FileOutputStream(f);
		    bundle.write(out, -1);
		    out.close();
		}
	    }
	    catch (IOException ex)
	    {
		ex.printStackTrace();
		alert(TR.get("Unable to save messages to file: ")+ex);
	    }
	}
	else if (source == menuItemNew)
	{
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected a library to put the new message into."));
		return;
	    }
	    MediaFetcher mf = null;
	    ArrayList<String> units = new ArrayList<String>();
	    ArrayList<String> libs = new ArrayList<String>();
	    // Each path that reaches a library adds a unit and library pair, and librarian-only paths
	    // are skipped. One unit without a media fetcher stops the whole action. The first pair's
	    // fetcher opens the editor, and EditSequenceHandler sends the result to every pair.
	    for (int i = 0; i < selectionCount; i++)
	    {
		Object[] path = paths[i].getPath();
		String unitName = path[1].toString();
		if (path.length < 3)
		    continue;
		String libraryName = path[2].toString();
		units.add(unitName);
		libs.add(libraryName);
		if (!this.mediaFetchers.containsKey(unitName))
		{
		    alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
		    return;
		}
		if (mf == null)
		    mf = this.mediaFetchers.get(unitName);
	    }
	    
	    if (mf == null)
	    {
		alert(TR.get("Unable to get the media creation component."));
		return;
	    }
	    
	    mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units, libs));
	}
	else if (source == menuItemEdit)
	{
	    if (selectionCount > 1)
	    {
		alert(TR.get("You may select only one message for editing."));
		return;
	    }
	    if (selectionCount < 1)
	    {
		alert(TR.get("You must select a message in order to edit it."));
		return;
	    }
	    int count = clipboard.size();
	    Object[] path = paths[0].getPath();
	    // Editing needs the clipboard to hold exactly this message under its full key. Otherwise
	    // the message is copied first and the event is replayed after the copy; if the second
	    // attempt still fails, the alert is shown.
	    if (count != 1
		|| path.length != 4
		|| !clipboard.containsKey(path[1]+"::::"+path[2]+"::::"+path[3]))
	    {
		if (actionQueue.contains(ev))
		{
		    alert(TR.get("You must select a message in order to edit it."));
		    return;
		}
		actionQueue.add(ev);
		actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
		return;
	    }
	    String unitName = path[1].toString();
	    ArrayList<String> units = new ArrayList<String>(1);
	    ArrayList<String> libraries = new ArrayList<String>(1);
	    units.add(unitName);
	    libraries.add(path[2].toString());
	    MediaFetcher mf = this.mediaFetchers.get(unitName);
	    if (mf == null)
	    {
		alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
		return;
	    }
	    // The editor gets the clipboard copy, and the clipboard is emptied so a later edit fetches
	    // the current content again; the result goes back to the same unit and library.
	    mf.getSequence(TR.get("Edit Sequence"), new EditSequenceHandler(units, libraries),
			   clipboard.get(path[1]+"::::"+path[2]+"::::"+path[3]));
	    clipboard.clear();
	}
	else if (source == menuItemDelete)
	{
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected any messages."));
		return;
	    }

	    int ret = JOptionPane.showConfirmDialog(frame,
						    TR.get("Are you sure that you wish to delete the selected items?"),
						    TR.get("Delete Confirmation"),
						    JOptionPane.YES_NO_OPTION);
	    if (ret != JOptionPane.YES_OPTION)
	    {
		return;
	    }
	    // The progress maximum starts at one per selected path and is lowered for each path
	    // skipped; deletion acknowledgements from the LibrarianHandler advance the progress.
	    initializeProgressDisplay(TR.get("Inserting messages..."), selectionCount, true);
	    Set<String> deletedLibraries = new HashSet<String>(selectionCount);
	    
	    for (int i = 0; i < selectionCount; i++)
	    {
		Object[] path = paths[i].getPath();
		// Librarian paths are skipped; the warning appears only when such a path is the only path
		// selected.
		if (path.length <= 2)
		{
		    if (paths.length == 1)
			alert(TR.get("You cannot delete a librarian."));
		    updateMaximum(-1);
		    continue;
		}
		
		String libID = path[1]+"::::"+path[2];
		LibrarianProtocol librarian = librarians.get(path[1].toString());
		try
		{
		    if (path.length == 3)
		    {
			// Each library asks for a second confirmation, and declining skips that library while
			// the remaining paths are still processed.
			ret = JOptionPane.showConfirmDialog(frame,
							    TR.get("If you delete a library, all messages in it will also be deleted.\n")
							    +TR.get("Are you sure that you wish to delete library \"")
							    +path[2]+"\"?",
							    TR.get("Delete Confirmation"),
							    JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION)
			{
			    updateMaximum(-1);
			    continue;
			}
			deletedLibraries.add(libID);
			librarian.deleteLibrary(path[2].toString());
		    }
		    else if (path.length == 4)
		    {
			// A message whose library was deleted earlier in this loop is not sent on its own,
			// since the library deletion covers it; this only works for messages that come after
			// their library in the selection array, and the maximum is lowered so the bar can
			// still complete.
			if (deletedLibraries.contains(libID))
			    updateMaximum(-1);
			else
			    librarian.deleteLibraryItem(path[2].toString(), path[3].toString());
		    }
		    else
		    {
			System.out.println("SequenceChooser.actionPerformed: huh? we've been asked to delete something which has a path length of "+path.length);
		    }
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to delete \"")+path[path.length-1]+"\": "+ex);
		}
	    }
	}
	else if (source == menuItemNewLibrary)
	{
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected a librarian."));
		return;
	    }

	    // The prompt names only the first path's librarian, but the library is created on each
	    // distinct librarian among the selected paths.
	    String lib = JOptionPane.showInputDialog(frame,
						     TR.get("Please provide a name for the new library:"),
						     TR.get("New Library on ")+paths[0].getPath()[1],
						     JOptionPane.PLAIN_MESSAGE);
	    if (lib == null || lib.length() <= 0)
		return;

	    Set<Object> librariansHit = new HashSet<Object>(selectionCount);
	    for (int i = 0; i < selectionCount; i++)
	    {
		try
		{
		    Object[] path = paths[i].getPath();
		    if (librariansHit.contains(path[1]))
			continue;
		    librariansHit.add(path[1]);
		    LibrarianProtocol librarian = librarians.get(path[1].toString());
		    librarian.createLibrary(lib);
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to create new library: ")+ex);
		}
	    }
	}
	else if (source == clearTimer)
	{
	    // The timer fires 500 ms after progress reached its maximum; setting max to -1 and posting
	    // run() resets the bar and replays any deferred actions.
	    clearTimer.stop();
	    max = -1;
	    SwingUtilities.invokeLater(this);
	}
	else
	{
	    System.out.println("Huh? (source == "+source+")");
	}
    }

    /**
     * Sends an edited or new message to parallel lists of targets, where index i pairs
     * units.get(i) with libraries.get(i).
     */
    private class EditSequenceHandler implements SequenceRequester
    {
	ArrayList<String> units;
	ArrayList<String> libraries;
	
	public EditSequenceHandler(ArrayList<String> units, ArrayList<String> libs)
	{
	    this.units = units;
	    this.libraries = libs;
	}
	
	/**
	 * A null sequence means the editor was cancelled; it is treated as success and nothing is
	 * sent. Two progress units per target cover the send and its acknowledgement, so 3 targets
	 * give 6. The result is false if any send failed, but the remaining targets are still tried.
	 */
	public boolean handleRequestedSequence(Sequence seq)
	{
	    if (seq == null)
		return true;
	    boolean success = true;
	    int progressTotal = 2 * units.size();
	    initializeProgressDisplay(TR.get("Inserting message..."), progressTotal, true);
	    for (int i = 0; i < units.size(); i++)
	    {
		try
		{
		    LibrarianProtocol librarian = librarians.get(units.get(i).toString());
		    librarian.sendLibraryItem(libraries.get(i).toString(), seq);
		    updateProgress(1);
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to insert message: ")+ex);
		    success = false;
		}
	    }
	    return success;
	}
	
    }

    /**
     * Environment and font manager are static and shared by every editor and preview this class
     * opens.
     */
    public static void setOperatingEnvironment(OperatingEnvironment e)
    {
	env = e;
    }
    
    static public void setFontManager(LocalDisplayFontManager fm)
    {
	fontManager = fm;
    }
    
    /**
     * Fetches the selected message fresh instead of using the cache; the callback is queued before
     * the request so it is in place when the reply's libraryItemInsertionPacket runs the queue.
     */
    final class ChooseSequenceHandler implements ActionListener
    {
	public void actionPerformed(ActionEvent ev)
	{
	    if (tree != null)
	    {
		// The button is enabled only when the first selected path has four elements, so path[3]
		// exists here.
		Object[] path = tree.getSelectionPath().getPath();
		librarianListeners.get(path[1].toString()).itemQueue.queueAction(path[2].toString(),
										 path[3].toString(),
										 new RequesterSatisfier());
		LibrarianProtocol librarian = librarians.get(path[1].toString());
		try
		{
		    librarian.requestLibraryItem(path[2].toString(), path[3].toString());
		}
		catch (IOException ex)
		{
		    alert(TR.get("Unable to fetch sequence from ")+path[1]+": "+ex);
		}
	    }
	    else if (list != null)
	    {
		Thread.dumpStack();
	    }
	}
	
	class RequesterSatisfier implements AugmentedRunnable<Object>
	{
	    /**
	     * Hands the received item to the requester and then closes the window, which also turns
	     * requester mode off.
	     */
	    public void run(Object arg)
	    {
		sequenceHandler.handleRequestedSequence(((LibrarianLibraryItemInsertionPacket)arg).getItem());
		hide();
	    }
	}
    }
    
    private final void setRequester(SequenceRequester requester)
    {
	sequenceHandler = requester;
    }

    /**
     * The shared instance is built when the class initialises; the static methods below route to
     * it.
     */
    private final static SequenceChooser globalSequenceChooser = new SequenceChooser();
    
    /**
     * The local librarian always uses the fixed unit name "Local Libraries".
     */
    public static void setLocalLibrarian(LibrarianProtocol ll)
    {
	globalSequenceChooser.addLibrarian(ll, "Local Libraries");
    }
    public static void setLocalDimensions(int width, int height)
    {
	localBoardWidth = width;
	localBoardHeight = height;
	// Also registers this chooser as the media fetcher for the local unit, which is what lets New
	// and Edit open editors there sized width by height.
	globalSequenceChooser.mediaFetchers.put("Local Libraries", globalSequenceChooser);
    }
    /**
     * A non-null requester turns on select mode; a null requester leaves the current mode
     * unchanged.
     */
    public static SequenceChooser chooseSequence(SequenceRequester requester)
    {
	globalSequenceChooser.setRequester(requester);
	if (requester != null)
	    globalSequenceChooser.sequenceRequesterMode = true;
	globalSequenceChooser.show();
	return globalSequenceChooser;
    }

    /**
     * Same as chooseSequence, but first stores the preview size and draw delay in static fields
     * that later hover previews also use.
     */
    public static SequenceChooser chooseMessage(SequenceRequester requester,
					   int previewScreenWidth,
					   int previewScreenHeight,
					   int previewDrawDelay)
    {
	SequenceChooser.previewScreenWidth = previewScreenWidth;
	SequenceChooser.previewScreenHeight = previewScreenHeight;
	SequenceChooser.previewDrawDelay = previewDrawDelay;
	globalSequenceChooser.setRequester(requester);
	if (requester != null)
	    globalSequenceChooser.sequenceRequesterMode = true;
	globalSequenceChooser.show();
	return globalSequenceChooser;
    }
    
    public static void setLibrarian(LibrarianProtocol librarian,
					  String name)
    {
	globalSequenceChooser.addLibrarian(librarian, name);
    }
    /**
     * Re-adding the same instance under the same name is ignored. Any other call records the
     * librarian and builds a LibrarianHandler, whose constructor registers it with the protocol.
     */
    public void addLibrarian(LibrarianProtocol librarian,
			     String name)
    {
	if (librarians.get(name) == librarian)
	    return;
	
	// Keep a record of this librarian.
	librarians.put(name, librarian);

	// Register with the librarian for it to call us back.
	LibrarianHandler listener = new LibrarianHandler(librarian, name);
	librarianListeners.put(name, listener);

	// Tree work runs on the event thread. The node goes before the first sibling whose name sorts
	// after it, so adding "Beta" next to "Alpha" and "Delta" gives index 1. The library list is
	// then requested, and its reply uses the librarianNodes entry created here.
	if (tree != null)
	    SwingUtilities.invokeLater(() -> {
		// Create a new node for this librarian.
		DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
		DataTree dt = new DataTree(librarianNode);
		librarianNodes.put(name, dt);
		
		// Attach the node to the root node.
		int index = 0;
		while (index < rootNode.getChildCount()
		       && rootNode.getChildAt(index).toString().compareTo(name) < 0)
		    index++;
		treeModel.insertNodeInto(librarianNode, rootNode, index);
		tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
		
		// Tell the librarian to fetch the library list.
		try
		{
		    System.out.println("Requesting the library list!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    librarian.requestLibraryList();
		}
		catch (IOException e)
		{
		    alert(TR.get("Unable to fetch library list for library ")+name+": "+e);
		}
		
	    });
	else if (list != null)
	{
	    Thread.dumpStack();
        }
    }

    public static void unsetLibrarian(String name)
    {
	globalSequenceChooser.removeLibrarian(name);
    }
    /**
     * Expects the name to have been added, since the node, handler and protocol lookups would
     * otherwise return null; the unit's media fetcher and dimensions stay until they are removed
     * separately.
     */
    public void removeLibrarian(String name)
    {
	if (tree != null)
	{
	    MutableTreeNode node = (MutableTreeNode)librarianNodes.get(name).getData();
	    treeModel.removeNodeFromParent(node);
	}
	LibrarianHandler h = librarianListeners.get(name);
	// need to "dismiss" any listener.
	librarianListeners.remove(name);
	LibrarianProtocol protocol = librarians.get(name);
	protocol.removeListener(h);
	librarians.remove(name);
    }
    
    public static void setDimensions(String name, String panel, int width, int height)
    {
	globalSequenceChooser.setUnitBoardDimensions(name, panel, width, height);
    }
    public void setUnitBoardDimensions(String name, String panel, int width, int height)
    {
	// Only width and height are kept per unit; the panel argument is not stored.
	dimensions.put(name, new Dimension(width, height));
    }
    
    public static void setMediaFetcher(String name, MediaFetcher fetcher)
    {
	globalSequenceChooser.setUnitMediaFetcher(name, fetcher);
    }
    public static void unsetMediaFetcher(String name)
    {
	globalSequenceChooser.unsetUnitMediaFetcher(name);
    }
    public void setUnitMediaFetcher(String name, MediaFetcher fetcher)
    {
	mediaFetchers.put(name, fetcher);
    }
    public void unsetUnitMediaFetcher(String name)
    {
	mediaFetchers.remove(name);
    }
    
    /**
     * Each show resets the frame to 500 by 700, and the select button follows the current
     * requester mode.
     */
    public void show()
    {
	// Resize and display.
	frame.setSize(500, 700);
	frame.setVisible(true);
	selectButton.setVisible(sequenceRequesterMode);
	mainPane.revalidate();
    }

    public void hide()
    {
	// Leaving requester mode here means a later plain show has no select button.
	sequenceRequesterMode = false;
	selectButton.setVisible(false);
	frame.setVisible(false);
	mainPane.revalidate();
    }

    public void valueChanged(TreeSelectionEvent event)
    {
	// Outside requester mode selection changes need no handling, since the select button is
	// hidden.
	if (sequenceRequesterMode)
	{
	    TreePath selectionPath = tree.getSelectionPath();
	    Object[] path = null;
	    if (selectionPath != null)
		path = selectionPath.getPath();
	    if (path == null
		|| path.length != 4)
		selectButton.setEnabled(false);
	    else
		selectButton.setEnabled(true);
	}
    }

    public void treeWillExpand(TreeExpansionEvent event)
	throws ExpandVetoException
    {
	Object[] path = event.getPath().getPath();
	// Only library nodes that still hold the placeholder trigger a fetch; loaded libraries expand
	// without a request. The ListLoader is queued under the same librarian and library pair that
	// ItemListRunner later uses to run the queue.
	if (path.length == 3)
	{
	    String librarian = path[1].toString();
	    String library = path[2].toString();
	    if (librarianNodes.get(librarian).getChild(library).getChild(uiPlaceholderName) != null)
	    {
		librarianListeners.get(librarian).itemListQueue.queueAction(librarian,
									    library,
									    new ListLoader(librarian, library));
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
    
    private void abortCopy(Exception ex)
    {
	// Resets the whole copy so a partly filled clipboard is not used later.
	clipboard.clear();
	copySchedule.clear();
	clearProgress();
	alert(TR.get("Unable to copy messages: ")+ex);
	ex.printStackTrace();
    }
    
    /**
     * Runs on the event thread through ItemListRunner after an expand-triggered item list arrives;
     * it swaps the placeholder for the item nodes at the positions DataTree reports and scrolls to
     * the first item.
     */
    class ListLoader implements AugmentedRunnable<Object>
    {
	String librarian;
	String library;
	public ListLoader(String librarian, String library)
	{
	    this.librarian = librarian;
	    this.library = library;
	}
	
	public void run(Object arg)
	{
	    String[] items = (String[])arg;
	    DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
	    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
	    DataTree ph = libraryNode.getChild(uiPlaceholderName);
	    libraryNode.removeChild(uiPlaceholderName);
	    treeModel.removeNodeFromParent((MutableTreeNode)ph.getData());
	    for (int i = 0; i < items.length; i++)
	    {
		DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);
		DataTree dt = new DataTree(itemNode);
		libraryNode.addChild(items[i], dt);
		treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
	    }
	    if (items.length > 0)
		tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode)libraryNode.firstChild().getData()).getPath()));
	}
    }

    public void treeWillCollapse(TreeExpansionEvent e)
    {
    }
    
    // A LibrarianListener for this gui.
    class LibrarianHandler extends LibrarianListener
    {
	// We keep track of what libraries and items we're waiting for.
	public DoubleMappedActionQueue itemQueue = new DoubleMappedActionQueue();
	/**
	 * itemListQueue is keyed by librarian name and library, itemQueue by library and item title;
	 * callbacks queued by the window run when the matching packet arrives.
	 */
	public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
	public String name;
	/**
	 * The "name::::" prefix lets keys built from packets match copySchedule, clipboard and
	 * messageCache keys.
	 */
	private final String copyName;
	
	public LibrarianHandler(LibrarianProtocol protocol, String name)
	{
	    // Registering in the constructor means packets reach this handler as soon as it exists.
	    protocol.addListener(this);
	    this.name = name;
	    this.copyName = name+"::::";
	}
	
	/**
	 * Each received item is cached under "unit::::library::::title", added to the clipboard if a
	 * copy asked for it, and passed to any rename, select or preview callback waiting on that
	 * library and title.
	 */
	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
	{
	    String library = p.getLibraryName();
	    Sequence seq = p.getItem();
	    String title = seq.getTitle();
	    String cn = copyName+library+"::::"+title;
	    messageCache.put(cn, seq);
	    
	    // Only items scheduled by a copy enter the clipboard; fetches for previews, renames or
	    // selection only fill the cache.
	    if (copySchedule.contains(cn))
	    {
		copySchedule.remove(cn);
		clipboard.put(cn, seq);
		updateProgress(1);
	    }
	    
	    itemQueue.runQueue(library, title, p);
	}
	
	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
	{
	    String library = p.getLibraryName();
	    String title = p.getTitle();

	    // This is the second progress unit counted for each inserted message.
	    updateProgress(1);

	    String cn = copyName+library+"::::"+title;
	    // Dropping the cached copy makes the next hover fetch the content the librarian now holds.
	    if (messageCache.containsKey(cn))
		messageCache.remove(cn);
	    
	    SwingUtilities.invokeLater(() -> {
		DataTree libraryNode = librarianNodes.get(name).getChild(library);
		if (libraryNode == null)
		    return;

		// Adds the node only when it is new and the library's items are loaded; a replaced message
		// keeps its existing node.
		if (libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null)
		{
		    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
		    DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
		    DataTree dt = new DataTree(itemNode);
		    libraryNode.addChild(title, dt);
		    treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
		}
	    });
	}
	
	public void libraryListPacket(LibrarianLibraryListPacket p)
	{
	    System.out.println("Got a library list packet!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ("+p.getLibraries().length+" libraries.)");
	    
	    // Missing library nodes are added with a placeholder. If a whole-librarian copy is
	    // pending, one item-list request is sent per library, each raising the maximum by 1, and
	    // the list reply itself counts as 1 unit of progress.
	    final String[] libraries = p.getLibraries();
	    final DataTree librarianNode = SequenceChooser.this.librarianNodes.get(name);
	    boolean toCopy = false;
	    if (copySchedule.contains(copyName))
	    {
		toCopy = true;
		copySchedule.remove(copyName);
	    }
	    
	    for (int i = 0; i < libraries.length; i++)
	    {
		final int index = i;
		System.out.println("        Processing "+libraries[index]);
		// The check runs here, but the node is added later on the event thread.
		if (!librarianNode.hasChild(libraries[i]))
		    SwingUtilities.invokeLater(() -> {
			    DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraries[index]);
			    DataTree dt = new DataTree(libraryNode);
			    librarianNode.addChild(libraries[index], dt);
			    treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode)librarianNode.getData(), librarianNode.getChildPosition(libraries[index]));
			    DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
			    dt.addChild(uiPlaceholderName, new DataTree(ph));
			    treeModel.insertNodeInto(ph, libraryNode, 0);
			});
		if (toCopy)
		{
		    try
		    {
			updateMaximum(1);
			copySchedule.add(copyName+libraries[i]+"::::");
			protocol.requestLibraryItemList(libraries[i]);
		    }
		    catch (IOException ex)
		    {
			abortCopy(ex);
		    }
		}
	    }
	    if (toCopy)
		updateProgress(1);
	}
	
	public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
	{
	    String lib = p.getLibraryName();
	    String cn = copyName + lib + "::::";
	    // For a scheduled library the maximum rises by its item count, the list reply counts 1,
	    // and each item is requested. For example, a copy of one library holding 3 items has max
	    // 1, then 4 with progress 1, and reaches 4 after the three item replies.
	    if (copySchedule.contains(cn))
	    {
		try
		{
		    copySchedule.remove(cn);
		    String[] items = p.getItems();
		    updateMaximum(items.length);
		    updateProgress(1);
		    for (int i = 0; i < items.length; i++)
		    {
			copySchedule.add(cn + items[i]);
			protocol.requestLibraryItem(lib, items[i]);
		    }
		}
		catch (IOException ex)
		{
		    abortCopy(ex);
		}
	    }

	    // Expand callbacks run on the event thread whether or not a copy was involved.
	    SwingUtilities.invokeLater(new ItemListRunner(p));
	}

	class ItemListRunner implements Runnable
	{
	    LibrarianLibraryItemListPacket p;
	    
	    public ItemListRunner(LibrarianLibraryItemListPacket p)
	    {
		this.p = p;
	    }
	    
	    public void run()
	    {
		itemListQueue.runQueue(name, p.getLibraryName(), p.getItems());
	    }
	}
	
	public void libraryCreationPacket(LibrarianLibraryCreationPacket p)
	{
	    String libraryName = p.getLibraryName();
	    System.out.println("SequenceChooser.libraryCreationPacket: "+libraryName);
	    // A new library gets a placeholder child so its first expansion fetches its items.
	    SwingUtilities.invokeLater(() -> {
		DataTree librarianNode = librarianNodes.get(name);
		DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraryName);
		DataTree dt = new DataTree(libraryNode);
		librarianNode.addChild(libraryName, dt);
		treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode)librarianNode.getData(), librarianNode.getChildPosition(libraryName));
		DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
		dt.addChild(uiPlaceholderName, new DataTree(ph));
		treeModel.insertNodeInto(ph, libraryNode, 0);
	    });
	}
	
	public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p)
	{
	    // Counts toward the delete action's one unit per selected library.
	    updateProgress(1);
	    String library = p.getLibraryName();
	    SwingUtilities.invokeLater(() -> {
		DataTree librarianNode = librarianNodes.get(name);
		DataTree libraryNode = librarianNode.getChild(library);
		if (libraryNode != null)
		{
		    librarianNode.removeChild(library);
		    treeModel.removeNodeFromParent((MutableTreeNode)libraryNode.getData());
		}
	    });
	}
	
	public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
	{
	    // Counts toward the delete action's one unit per selected message.
	    updateProgress(1);
	    String library = p.getLibrary();
	    String title = p.getTitle();
	    SwingUtilities.invokeLater(() -> {
		DataTree libraryNode = librarianNodes.get(name).getChild(library);
		if (libraryNode == null)
		    return;
		libraryNode.getData();
		DataTree item = libraryNode.getChild(title);
		if (item != null)
		{
		    libraryNode.removeChild(title);
		    treeModel.removeNodeFromParent((MutableTreeNode)item.getData());
		}
		String cn = copyName+library+"::::"+title;
		// Dropping the cache entry keeps a hover over a reused name from showing the deleted
		// content.
		if (messageCache.containsKey(cn))
		    messageCache.remove(cn);
	    });
	}
    }
    
    class PopupListener extends MouseAdapter
    {
	
	/**
	 * Both press and release are checked because platforms differ over which of them is the popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent ev)
	{
	    showPopupMenu(ev);
	}
	
	public void mouseReleased(MouseEvent ev)
	{
	    showPopupMenu(ev);
	}
	
	private void showPopupMenu(MouseEvent ev)
	{
	    if (ev.isPopupTrigger())
	    {
		int x = ev.getX();
		int y = ev.getY();
		
		TreePath[] paths = tree.getSelectionPaths();
		// The closest row is used, so a click below the last row targets that row.
		TreePath path = tree.getClosestPathForLocation(x, y);
		Object[] pathObjects = path.getPath();
		boolean alreadySelected = false;
		if (paths != null)
		{
		    for (int i = 0; i < paths.length; i++)
		    {
			if (Arrays.equals(paths[i].getPath(), pathObjects))
			{
			    alreadySelected = true;
			}
		    }
		}
		// Right-clicking an unselected row replaces the selection with it; right-clicking a
		// selected row keeps a multi-selection so the menu acts on all of it.
		if (!alreadySelected)
		{
		    tree.setSelectionPath(path);
		}
		
		popup.show(ev.getComponent(), x, y);
	    }
	}
    }

    private final class LibraryTreeModel extends DefaultTreeModel
    {
	public LibraryTreeModel(TreeNode node)
	{
	    super(node);
	}
	
	/**
	 * Turns inline edits into rename requests; this method does not change the node, so any tree
	 * change comes from later librarian packets.
	 */
	public void valueForPathChanged(TreePath treePath, Object newValue)
	{
	    // check to see if what is being renamed is a library or a messsage.
	    Object[] path = treePath.getPath();
	    if (path.length == 0)
		return;
	    
	    String librarianName = path[1].toString();
	    String newName = newValue.toString();
	    // Units cannot be renamed; only libraries and messages reach the requests below.
	    if (path.length == 2)
	    {
		alert(TR.get("You are not permitted to rename units through this interface."));
		return;
	    }
	    LibrarianProtocol librarian = librarians.get(path[1].toString());
	    
	    // If it's a library, make sure the new name doesn't already exist; then rename it.
	    String library = path[2].toString();
	    if (path.length == 3)
	    {
		// The new name is checked against the libraries already under this librarian node.
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[1];
		boolean alreadyExists = false;
		Enumeration<?> e = n.children();
		while (e.hasMoreElements())
		{
		    if (newName.equals(e.nextElement().toString()))
		    {
			alreadyExists = true;
		    }
		}
		if (alreadyExists)
		{
		    alert(TR.get("A library with that name already exists."));
		    return;
		}
		try
		{
		    librarian.renameLibrary(library, newName);
		}
		catch (IOException ex)
		{
		    alert(TR.get("Unable to rename library: ")+ex);
		    ex.printStackTrace();
		}
		return;
	    }
	    
	    // It's a message.  Do the same as the library: make sure
	    // the name is unique; request retrieval and queue
	    // deletion; send the re-named message back.
	    String sequence = path[3].toString();
	    
	    // A message rename fetches the message, then ReNamer sends a retitled copy and deletes the
	    // old one; the duplicate check covers only messages already loaded under this library.
	    if (path.length == 4)
	    {
		boolean alreadyExists = false;
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[2];
		Enumeration<?> e = n.children();
		while (e.hasMoreElements())
		{
		    if (newName.equals(e.nextElement().toString()))
		    {
			alreadyExists = true;
		    }
		}
		if (alreadyExists)
		{
		    alert(TR.get("A message with that name already exists."));
		    return;
		}
		ReNamer r = new ReNamer(librarian, sequence, newName);
		librarianListeners.get(librarianName).itemQueue.queueAction(library,
									    sequence,
									    r);
		try
		{
		    librarian.requestLibraryItem(library, sequence);
		}
		catch (IOException ex)
		{
		    alert(TR.get("Unable to rename message: ")+ex);
		    ex.printStackTrace();
		}
		return;
	    }
	}
    }
    
    /**
     * The retitled copy is sent before the old item is deleted, and if the send throws the delete
     * is skipped, so the original remains.
     */
    private final class ReNamer implements AugmentedRunnable<Object>
    {
	String sequenceName;
	String newName;
	LibrarianProtocol librarian;
	public ReNamer(LibrarianProtocol l, String s, String n)
	{
	    librarian = l;
	    sequenceName = s;
	    newName = n;
	}
	public void run(Object arg)
	{
	    System.out.println("SequenceChooser.ReNamer.run("+arg+")");
	    LibrarianLibraryItemInsertionPacket p =  (LibrarianLibraryItemInsertionPacket)arg;
	    String library = p.getLibraryName();
	    // Only NestedSequence and SequenceBuffer titles can be changed; other types stop the
	    // rename with an alert.
	    Sequence s = p.getItem();
	    if (s instanceof NestedSequence)
		((NestedSequence)s).setTitle(newName);
	    else if (s instanceof SequenceBuffer)
		((SequenceBuffer)s).setTitle(newName);
	    else
	    {
		alert(TR.get("Unable to complete renaming the message because the message is not of a recognized type."));
		return;
	    }
	    try
	    {
		librarian.sendLibraryItem(library, s);
		librarian.deleteLibraryItem(library, sequenceName);
	    }
	    catch (IOException ex)
	    {
		alert(TR.get("Unable to complete renaming of message")+" \""+newName+"\": "+ex);
	    }
	}
    }

    // Here is where we manage the display of large previews of a
    // message on hovering over it in the tree.
    public void mouseDragged(MouseEvent ev)
    {
	
    }
    /**
     * Tracks which message row the pointer rests on and drives the 350 ms hover timer that shows a
     * large preview.
     */
    public void mouseMoved(MouseEvent ev)
    {
	TreePath treePath = tree.getPathForLocation(ev.getX(), ev.getY());
	if (treePath != null)
	{
	    Object[] path = treePath.getPath();
	    if (path.length == 4)
	    {
		final String messageName = path[1]+"::::"+path[2]+"::::"+path[3];
		
		boolean calculatePosition = false;
		// A first hover on a message starts the timer and records where to place the popup.
		if (hoverMessage == null)
		{
		    hoverMessage = messageName;
		    hoverTimer.start();
		    calculatePosition = true;
		}
		else if (!hoverMessage.equals(messageName))
		{
		    // Moving to a different message hides the current preview and restarts the wait.
		    hoverMessage = messageName;
		    showingPreview = false;
		    messagePreview.hide();
		    hoverTimer.restart();
		    calculatePosition = true;
		}
		else if (!showingPreview)
		{
		    // Moving within the same message before a preview shows restarts the timer, so the
		    // preview appears only after the pointer rests for 350 ms.
		    hoverTimer.restart();
		}
		if (calculatePosition)
		{
		    // The popup's origin is the row's right edge in screen coordinates: row x 20 and width
		    // 100, no horizontal scroll and the scroll pane at screen x 400 give x 520; y is the
		    // row top minus the vertical scroll plus the pane's screen y.
		    Rectangle bounds = tree.getPathBounds(treePath);
		    Point origin = scrollPane.getViewport().getViewPosition();
		    Point screenOrigin = scrollPane.getLocationOnScreen();
		    hoverPosition = new Point((int)bounds.getX()+(int)bounds.getWidth()-(int)origin.getX()
					      +(int)screenOrigin.getX(),
					      (int)bounds.getY()-(int)origin.getY()
					      +(int)screenOrigin.getY());
		}
	    }
	    else
	    {
		// Hovering a librarian or library row, or empty space, clears the hover, and any open
		// preview closes below.
		hoverMessage = null;
		hoverTimer.stop();
	    }
	}
	else
	{
	    hoverMessage = null;
	    hoverTimer.stop();
	}

	if (showingPreview && hoverMessage == null)
	{
	    messagePreview.hide();
	    showingPreview = false;
	}
	
    }

    class HoverAction implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
	    if (hoverMessage == null)
		return;
	    
	    // The key is split back into unit, library and message, which assumes none of these names
	    // contains the separator.
	    String[] parts = hoverMessage.split("::::");
	    String unit = parts[0];
	    String library = parts[1];
	    String message = parts[2];
	    
	    // A cached message is previewed at once and the timer is stopped; otherwise a fetch is
	    // sent and MessagePreviewer shows the preview when the item arrives.
	    if (messageCache.containsKey(hoverMessage))
	    {
		if (!showingPreview)
		{
		    showingPreview = true;
		    hoverTimer.stop();
		    messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit), previewScreenWidth, previewScreenHeight, fontManager, previewDrawDelay, env);
		}
	    }
	    else
	    {
		LibrarianProtocol librarian = librarians.get(unit);
		if (librarian != null)
		{
		    librarianListeners.get(unit).itemQueue.queueAction(library,
								       message,
								       new MessagePreviewer(hoverMessage));
		    try
		    {
			librarian.requestLibraryItem(parts[1], parts[2]);
		    }
		    catch (IOException ex)
		    {
			ex.printStackTrace();
		    }
		}
	    }
        }
    }
    private boolean showingPreview = false;
    private String hoverMessage = null;
    private Point hoverPosition = new Point(0,0);
    /**
     * A Swing timer repeats by default, so the hover check fires every 350 ms until it is stopped.
     */
    private final Timer hoverTimer = new Timer(350, new HoverAction());

    private MessagePreviewPopup messagePreview;

    /**
     * Shows a fetched message only if the pointer still rests on it, so late replies for rows
     * already left are ignored.
     */
    class MessagePreviewer implements AugmentedRunnable<Object>
    {
	private final String ms;
	
	public MessagePreviewer(String m)
	{
	    ms = m;
	}
	
	public void run(Object o)
	{
	    if (!ms.equals(hoverMessage))
		return;
	    
	    Sequence seq = ((LibrarianLibraryItemInsertionPacket) o).getItem();
	    String[] parts = hoverMessage.split("::::");
	    String unit = parts[0];
	    
	    if (!showingPreview)
	    {
		showingPreview = true;
		// We are not showing a preview.  Let's fire one off.
		System.out.println("SequenceChooser.MessagePreviewer.run: previewing the message.");
		messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), previewScreenWidth, previewScreenHeight, fontManager, previewDrawDelay, env);
	    }
	}
	
    }

    /**
     * Posts the dialog through invokeLater, so it can be called from code off the event thread and
     * does not block its caller.
     */
    void alert(String text)
    {
	SwingUtilities.invokeLater(new AlertPopup(text));
    }

    final class AlertPopup implements Runnable
    {
	String text;
	public AlertPopup(String text)
	{
	    this.text = text;
	}
	public void run()
	{
	    JOptionPane.showMessageDialog(frame,
					  text,
					  TR.get("Error"),
					  JOptionPane.ERROR_MESSAGE);
	}
    }
    
    /*  MediaFetcher stuff, to get sequences, lists, etc.  */
    
    volatile int progress = -1;
    /**
     * A maximum of -1 means idle; run() then resets the bar and replays deferred actions.
     */
    volatile int max = -1;
    volatile boolean clearOnMax = false;
    private Timer clearTimer; 
    
    public int initializeProgressDisplay(String label, int max)
    {
	return initializeProgressDisplay(label, max, true);
    }

    /**
     * Writes the bar directly rather than posting run(), and returns -1 whatever the arguments.
     */
    public int initializeProgressDisplay(String label, int max, boolean clearOnMax)
    {
	this.max = max;
	this.progress = 0;
	this.clearOnMax = clearOnMax;
	progressBar.setString(label);
	progressBar.setMaximum(max);
	progressBar.setValue(0);
	return -1;
    }

    public void displayProgress(int newProgress)
    {
	this.progress = Math.max(newProgress, 0);
	SwingUtilities.invokeLater(this);
    }

    public void updateProgress(int change)
    {
	this.progress = Math.max(this.progress + change, 0);
	SwingUtilities.invokeLater(this);
    }

    public void setMaximum(int newMax)
    {
	this.max = newMax;
	SwingUtilities.invokeLater(this);
    }

    /**
     * Ignored while idle, and the maximum is never lowered below current progress: max 5, progress
     * 4 and a change of -3 give 4.
     */
    public void updateMaximum(int modification)
    {
	if (this.max != -1)
	    this.max = Math.max(this.max + modification, this.progress);
	
	SwingUtilities.invokeLater(this);
    }

    public int getMaximum()
    {
	return max;
    }

    public int getProgress()
    {
	return progress;
    }

    public void clearProgress()
    {
	clearProgress(-1);
    }

    /**
     * The identifier is not used; any call resets to idle.
     */
    public void clearProgress(int id)
    {
	max = -1;
	SwingUtilities.invokeLater(this);
    }
    
    public void run()
    {
	if (max == -1)
	{
	    // Either we've just started or we just finished.
	    progressBar.setValue(0);
	    progressBar.setString(" ");
	    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	    // Each deferred event is removed only after its replay returns, so actionPerformed still
	    // finds it in the queue and alerts instead of queuing it again.
	    Iterator<ActionEvent> i = actionQueue.iterator();
	    while (i.hasNext())
	    {
		actionPerformed(i.next());
		i.remove();
	    }
	}
	else
	{
	    progressBar.setValue(progress);
	    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	    // Reaching the maximum starts a 500 ms timer whose action is this object's
	    // actionPerformed, which stops the timer and returns to idle.
	    if (clearOnMax && progress >= max)
	    {
		// Set a timer to clear the panel in 500ms.
		if (clearTimer == null)
		    clearTimer = new Timer(500, this);
		clearTimer.start();
	    }
	}
    }
    
    public void getNewSequence(String prompt,
			       SequenceRequester r)
    {
	// Editors opened for the local unit use the local board size set by setLocalDimensions.
	new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, env);
    }
    
    public void getSequence(String prompt,
			    SequenceRequester r,
			    Sequence  sequence)
    {
	new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, sequence, env);
    }
    
    public void getSpecialEffects(Annotation[]       messageAnnotations,
				  Annotation[]       pageAnnotations,
				  LineEffects        lineEffects,
				  AnnotationRequester r,
				  LineEffectsRequester ler)
    {
	new AnnotationEditingDialog(frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
    }
    
    public void getLineEffects(LineEffects        defaults,
			       LineEffectsRequester r)
    {
	new LineEffectsDialog(frame, this).editLineEffects(defaults, r);
    }
    
    public void getScrollingText(ScrollingTextRequester r,
				 String top,
				 String scroll,
				 String bottom,
				 int baseline)
    {
	// unsupported in this context.
    }

    public void manageSchedules(int interfaceType,
				java.util.Set<Schedule> schedules,
				Calendar currentTime)
    {
	// not used in this context.
    }

    public void getSchedule(int interfaceType,
			    Schedule    schedule,
			    Calendar    currentTime,
			    ScheduleRequester r)
    {
	// not used in this context.
    }
    
    public void getLibrarySequence(String prompt,
				   SequenceRequester r)
    {
	// Opens the shared chooser in select mode with this requester.
	chooseSequence(r);
    }
    
    public void getString(String prompt,
			  TextRequester r,
			  String        text)
    {
	// The dialog result is passed on directly, so cancelling hands the requester null.
	r.handleText(JOptionPane.showInputDialog(frame, prompt, text));
    }

    public void getString(JComponent parent,
			  String prompt,
			  TextRequester r,
			  String text)
    {
	r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
    }

    public void getStaticString(String prompt,
				TextRequester r)
    {
	// not used in this context.
    }

    public void getMultiString(String prompt,
			       TextRequester r)
    {
	// unsupported in this context.
    }
    
    public void getImage(String prompt,
			 ImageRequester r,
			 Image image)
    {
	// With no image a blank editor at the local board size opens; otherwise the given image is
	// edited.
	if (image == null)
	    new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
	else
	    new ImageEditingFrame(this, r, 0, fontManager, image);
    }

    public void getDynamicString(String prompt,
				 TextRequester r,
				 String sample)
    {
	// unsupported in this context.
    }
    
    public void chooseDataSource(String prompt,
				 DataSourceRequester r,
				 DataSource ds)
    {
	// unsupported in this context.
    }

    public void getLongString(String prompt,
			      TextRequester r)
    {
	// unsupported in this context.
    }

    public void getTextAreaBlock(String id)
    {
	// unsupported in this context.
    }
    
    public boolean useTooltips()
    {
	return true;
    }
    
    public boolean framed()
    {
	return true;
    }
    
    public void showText(String text)
    {
	alert(text);
    }

    public void presentChoice(String prompt,
			      String option1,
			      String option2,
			      ChoiceRequester r)
    {
	
    }

    public void showTemporaryText(String text)
    {
	
    }
    
    public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean linePreviewOnly)
    {
	// The first band that both dimensions fit chooses the values: 48 by 27 gives 4, 2, 2; 80 by 60
	// gives 4, 1, 1; 120 by 100 gives 3, 1, 1; 150 by 100 gives 2, 1, 0; 300 by 50 gives 2, 0, 0
	// because width alone exceeds 192; 500 by 200 gives 1, 0, 0.
	if (boardWidth <= 400
	    && boardHeight <= 300)
	{
	    if (boardWidth <= 192
		&& boardHeight <= 180)
	    {
		if (boardWidth <= 140
		    && boardHeight <= 120)
		{
		    if (boardWidth <= 100
			&& boardHeight <= 80)
		    {
			if (boardWidth <= 76
			    && boardHeight <= 60)
			{
			    sizes[0] = 4;
			    sizes[1] = 2;
			    sizes[2] = 2;
			}
			else
			{
			    sizes[0] = 4;
			    sizes[1] = 1;
			    sizes[2] = 1;
			}
		    }
		    else
		    {
			sizes[0] = 3;
			sizes[1] = 1;
			sizes[2] = 1;
		    }
		}
		else
		{
		    sizes[0] = 2;
		    sizes[1] = 1;
		    sizes[2] = 0;
		}
	    }
	    else
	    {
		sizes[0] = 2;
		sizes[1] = 0;
		sizes[2] = 0;
	    }
	}
	else
	{
	    sizes[0] = 1;
	    sizes[1] = 0;
	    sizes[2] = 0;
	}
    }


    public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay){
	
	//Do nothing for now.
	
    }

}
