/*
 * Shows every connected unit's message libraries as a Swing tree of unit, library and message
 * rows. It turns toolbar and context-menu actions into librarian protocol requests for copy, cut,
 * paste, delete, rename, import, export and editing. Requests are sent from the calling thread,
 * and replies arrive at a per-unit LibrarianHandler that fills the clipboard, the preview cache
 * and the tree, posting tree changes to the Swing event thread. Items in flight are named by
 * "unit::::library::::title" keys, with "unit::::" and "unit::::library::::" prefixes for whole
 * units and libraries, shared by copySchedule, clipboard, messageCache and the hover preview. A
 * progress bar counts sent requests and received replies; on reaching its maximum it clears itself
 * and replays queued actions, which lets edit and export run a copy first and then resume.
 */
package com.seltanex.controlcenter;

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
 * Implements Runnable so the page itself can be posted with invokeLater to refresh the progress
 * bar, MouseMotionListener so hovering over a message row can open a preview, and MediaFetcher so
 * the page can open message editors for the local unit.
 */
public class MessageManagementPage
    extends JPanel
    implements ActionListener, TreeWillExpandListener, TreeSelectionListener, Runnable,
    MediaFetcher,
    MouseMotionListener
{
    private final static long serialVersionUID = 1L;

    private final static String LOG_ID = "MM_PAGE";

    JPanel mainPane;
    
                    /* Connected librarians and their per-unit data, keyed by
                     * unit name. The librarians are kept sorted so that the
                     * order of their tree nodes is repeatable. */

    private final SortedMap<String, LibrarianProtocol> librarians                        = new TreeMap<>();
    /**
     * Board size per unit name. The new-message action picks the editor board from these sizes,
     * and hover previews use them for the preview size.
     */
    private final SortedMap<String, Dimension>         dimensions                        = new TreeMap<>();
    /**
     * Editor provider per unit name. New and edited messages for a unit are refused when its name
     * has no entry here.
     */
    private final SortedMap<String, MediaFetcher>      mediaFetchers                     = new TreeMap<>();
    /**
     * Name-keyed mirror of the Swing nodes, per unit. Handlers use it to find a library or item
     * node by name and to get its sorted insertion index through getChildPosition.
     */
    private final SortedMap<String, DataTree>          librarianNodes                    = new TreeMap<>();
    /**
     * Packet handler per unit, holding the item and item-list action queues that renames, previews
     * and tree expansion wait on.
     */
    private final SortedMap<String, LibrarianHandler>  librarianListeners                = new TreeMap<>();
    private final HashMap<String,OperatingEnvironment> environments                      = new HashMap<>();
    private final HashMap<String,DisplayFontManager>   fontManagers                      = new HashMap<>();
    /**
     * Per-unit value handed to the message preview; the local unit gets 10 in setLocalDimensions.
     */
    private final HashMap<String,Integer>              drawDelays                        = new HashMap<>();
    /**
     * Library names that libraryListPacket skips, so they get no tree row and are also left out
     * when a whole unit is copied.
     */
    private final Set<String>                          excludedLibraries                 = new HashSet<>();

    /**
     * Last received item per "unit::::library::::title" key, filled by every item insertion packet
     * and read by the hover preview. Insertion and deletion acknowledgements drop the entry, so
     * the next preview of that message fetches it again.
     */
    private final HashMap<String, Sequence>            messageCache                      = new HashMap<String, Sequence>(1024);

    JPanel previewPanel;

    /**
     * addLibrarian and removeLibrarian check this for null before touching the tree, and both
     * synchronize on it while changing nodes.
     */
    JTree tree = null;
    DefaultMutableTreeNode rootNode;
    LibraryTreeModel treeModel;
    JButton selectButton;
    
    JMenuItem menuItemCopy, menuItemCut, menuItemPaste;
    JMenuItem menuItemSave, menuItemSaveToUSBKey, menuItemInsertFromFile;
    JMenuItem menuItemDelete, menuItemNewLibrary, menuItemEdit, menuItemNew;
    PopupListener popupListener;

    JProgressBar progressBar;
    JScrollPane scrollPane;

    JButton newButton, editButton, deleteButton;
    JButton cutButton, copyButton, pasteButton;
    JButton exportUsbKeyButton, exportButton, importButton;

    ControlCenter controlCenter;

    /**
     * Created by whichever of import or export runs first and reused by both afterwards, so its
     * file filter and any default file name are those set at that first creation.
     */
    private JFileChooser fileChooser;
    
    private JPopupMenu popup;

                    /* Maps library paths (or titles) to Sequences
                     * representing the items in those libraries. */

    private final HashMap<String, Sequence> clipboard = new HashMap<String, Sequence>();

                    /* Whether the clipboard is up-to-date for the current
                     * selection. */

    private boolean clipboardIsUpToDate = false;
    
                    /* A set of library items that are yet to be copied. */

    private final Vector<String> copySchedule = new Vector<String>();

                    /* A queue of actions which are to be run once a progress
                     * display has finished. */

    private final Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();

    /**
     * Volatile because the clear that replays queued actions may read it on another pass; true
     * only while the clipboard holds a cut. Every file import sets it back to false so imports
     * never delete anything.
     */
    private volatile boolean copyIsCut = false;

    /**
     * Static, so every page instance shares them; they are set by setOperatingEnvironment and
     * setFontManager and used by the local editors and by the first-generation import dialog.
     */
    private static OperatingEnvironment env;
    private static LocalDisplayFontManager fontManager;
    /**
     * Key under which each library's "fetching data..." placeholder is stored in its DataTree. A
     * library that still has this child has not had its item list loaded yet.
     */
    private final String uiPlaceholderName = TR.get("[UI Place Holder]");
    private final boolean sequenceRequesterMode = false;


    /**
     * The instance initializer that builds standardDataSourceModel runs before this body. The
     * exclusion set is filled before any librarian can list its libraries, and the hover timer is
     * one-shot, so each rest of the mouse over a message fires HoverAction a single time.
     */
    public MessageManagementPage(ControlCenter cc)
    {
	controlCenter = cc;
	createExclusionSet();
	createGui();
	messagePreview = new MessagePreviewPopup(ControlCenter.frame);
	hoverTimer = new Timer(350, new HoverAction());
	hoverTimer.setRepeats(false);
    }
    
    /**
     * Every menu item and toolbar button registers this page as its listener; actionPerformed maps
     * each button to its matching menu item, so both reach one code path.
     */
    private void createGui()
    {
                    /* Menus and such */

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

                    /* GUI */
	
	JPanel pane;
	JButton button;

        mainPane = this;

	pane = this;
	pane.setOpaque(true);
	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		
	JToolBar toolbar = new JToolBar();
	pane.add(toolbar);
	toolbar.setFloatable(false);
	toolbar.setRollover(true);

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
	
	// The toolbar is capped at its minimum height so the vertical BoxLayout hands all spare height
	// to the tree's scroll pane.
	Dimension min = toolbar.getMinimumSize();
	toolbar.setMaximumSize(new Dimension(10000, min.height));
    
	rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
	treeModel = new LibraryTreeModel(rootNode);
	tree = new JTree( treeModel );
	JScrollPane sp = scrollPane = new JScrollPane(tree);
	sp.setPreferredSize(new Dimension(300,500));
	pane.add(sp);
	sp.setAlignmentX(0.5f);

	// An editable tree sends every finished edit to LibraryTreeModel.valueForPathChanged, which
	// turns it into a library or message rename request.
	tree.setEditable(true);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	// The root is hidden so unit rows appear at the top level; addLibrarian collapses and
	// re-expands row 0 after inserting a unit.
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	// A single click toggles expansion, which triggers treeWillExpand and with it the item-list
	// fetch for a library.
	tree.setToggleClickCount(1);
	tree.addTreeWillExpandListener(this);
	tree.addTreeSelectionListener(this);
	tree.addMouseListener(popupListener);
	tree.addMouseMotionListener(this);

	progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
	pane.add(progressBar);
	progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
	progressBar.setBorderPainted(true);
	progressBar.setIndeterminate(false);
	// A single space is the idle label; run() restores it when the progress display clears.
	progressBar.setString(" ");
	progressBar.setStringPainted(true);
    }
    

    /**
     * Dispatches every toolbar, menu and clear-timer action. Paths are read as root, unit,
     * library, message, so a path's length tells which kind of row was selected.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
	// Buttons are first rewritten to their menu items, so each branch below tests only menu items.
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
	
	// getSelectionPaths is null when nothing is selected; every branch that indexes paths either
	// loops over selectionCount or returns first when it is below one.
	int selectionCount = tree.getSelectionCount();
	TreePath[] paths = tree.getSelectionPaths();

                    /* Copy or cut button. */
	
	if (source == menuItemCopy || source == menuItemCut)
	{
	    if (source == menuItemCut)
		copyIsCut = true;
	    else
		copyIsCut = false;

	    // The maximum starts at one per selected row. Example: one library with three items is 1;
	    // its item list arrives and adds 3 and advances 1, then three item packets advance to 4 of
	    // 4, and the bar clears.
	    initializeProgressDisplay(TR.get("Copying messages..."), selectionCount, true);
	    clipboard.clear();
	    copySchedule.clear();
	    
	    try
	    {
		for (int i=0; i<selectionCount; i++)
		{
		    Object[] path = paths[i].getPath();
		
                                // Path is: All Libraries -> Librarian -> Library -> Sequence
		
		    LibrarianProtocol librarian = librarians.get(path[1].toString());

                        // Librarian
		
		    if (path.length == 2)
		    {
                            // Request the library list from the server
                            copySchedule.add(path[1] + "::::");
                            // The "unit::::" entry is consumed by libraryListPacket, which
                            // schedules and requests every listed library of the unit in turn.
                            librarian.requestLibraryList();
		    }

                        // Library
		    
		    else if (path.length == 3)
		    {
                // Add library name to copySchedule
                copySchedule.add(path[1] + "::::" + path[2] + "::::");
                // Server-requested list of items in the library
                librarian.requestLibraryItemList(path[2].toString());
		    }

                        // Sequence
		    
		    else if (path.length == 4)
		    {
            // Copy selected sequence
            copySchedule.add(path[1] + "::::" + path[2] + "::::" + path[3]);
            // The full key is matched by libraryItemInsertionPacket, which moves the received item
            // into the clipboard.
            librarian.requestLibraryItem(path[2].toString(), path[3].toString());
		    }
		
		    else
		    {
			// Rows at any other depth make no request; only the path is printed.
			System.out.println("Huh?");
			System.out.print("    selected item: ");
			for (int j=0; j<path.length; j++)
			{
			    System.out.print(path[j].toString());
			    if (j < (path.length-1))
				System.out.print("->");
			}
			System.out.println("");
		    }
		}
		// Set once all requests have gone out; the clipboard itself fills as replies arrive, and
		// any selection change clears the flag again.
		clipboardIsUpToDate = true;
	    }
	    catch (IOException ex)
	    {
		// A failed request empties the clipboard, the schedule, the progress display and the
		// queued actions, so a pending edit or export is dropped.
		abortCopy(ex);
	    }            
	} // End of cut or copy.

                    /* Paste or insert from file button. */
	
	else if (source == menuItemPaste || source == menuItemInsertFromFile)
	{
	    // Paste and import share one path: import only replaces the clipboard from a file, then
	    // the same insertion code runs.
	    if (selectionCount < 1)
	    {
		alert("You have not selected a destination library.");
		return;
	    }

                    /* Load from file if have option selected and file chooser
                     * configured.  We don't check the clipboard if they want
                     * to insert from file, as the file load provides the
                     * contents of the clipboard . */
	    
	    if (source == menuItemInsertFromFile)
	    {
		// The filter lists stb and sti bundles; the extension test below decides how the chosen
		// file is read.
		if (fileChooser == null)
		{
		    fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] { "stb", "sti"}));
		}
		
		int ret = fileChooser.showOpenDialog(ControlCenter.frame);
		if (ret != JFileChooser.APPROVE_OPTION)
		    return;
		
		try
		{
		    File file = fileChooser.getSelectedFile();
		    if (!file.exists())
		    {
			alert(TR.get("Unable to load file: no such file."));
			return;
		    }
		    String ext = ExtensionFilter.getExtension(file);
		    if ("sti".equals(ext))
		    {
			// A first-generation archive is read whole into memory and converted; the length is
			// cast to int, so the archive is assumed to fit in one array.
			RandomAccessFile f = new RandomAccessFile(file, "r");		    
			try
			{
			    int len = (int) f.length();
			    
			    byte[] b = new byte[len];
			    f.readFully(b);
			    SequenceBuffer sb = FirstGenerationArchive.convert(b);
			    
			    FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(ControlCenter.frame, fontManager, env);
			    // The import dialog returns null when the user does not accept, and then the
			    // clipboard is left as it was.
			    sb = d.getSequence(sb);
			    d.dispose();

			    if (sb == null)
				return;

			    // Imported content replaces the clipboard, keyed by title rather than by a unit
			    // and library path.
			    clipboard.clear();
			    copyIsCut = false;
			    clipboard.put(sb.getTitle(), sb);
			}
			finally
			{
			    f.close();
			}
		    }
		    else if ("stb".equals(ext))
		    {
			FileInputStream in = new FileInputStream(file);
			// Every message in the bundle goes into the clipboard under its title; when two share
			// a title, the later one replaces the earlier.
			MessageBundle bundle = new MessageBundle(in);
			in.close();
			
			Vector<?> messages = bundle.getMessages();
			int count = messages.size();

			clipboard.clear();
			copyIsCut = false;
			
			for (int i=0; i<count; i++)
			{
			    Sequence s = (Sequence) messages.get(i);
			    clipboard.put(s.getTitle(), s);
			}
		    }
		    else if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext))
		    {
			// An image file becomes one Message titled by the file name without its extension, for
			// example "logo.png" becomes "logo".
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
			// Any other extension is refused without touching the clipboard.
			alert(TR.get("Unsupported file format: ") + ext);
			return;
		    }
		}
		catch (IllegalArgumentException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to read archive file: ") + ex);
		    return;
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to load messages from file: ") + ex);
		    return;
		}
	    }
	    else if (clipboard.size() <= 0)
	    {
		alert(TR.get("There are currently no messages in the clipboard."));
		return;
	    }
	    
	                    /* Figure out how many libraries we will be copying to. */

	    Set<String> librariesHit = new HashSet<String>(selectionCount);

	    // First pass counts distinct destination libraries as "unit::::library". Selecting two
	    // messages in the same library, or the library row and one of its messages, counts that
	    // library once.
	    for (int i=0; i<selectionCount; i++)
	    {
		Object[] path = paths[i].getPath();
		// Librarian rows have no library in their path, so they are not destinations.
		if (path.length < 3)
		    continue;
		String name = path[1] + "::::" + path[2];
		librariesHit.add(name);
	    }

	    if (librariesHit.isEmpty())
	    {
		alert("You have not selected a destination library.");
		return;
	    }

                    /* Set up the progress display: each item counts once when
                     * it is sent and once when its insertion is acknowledged. */

            // Progress: select library size x # of clipboard items x 2
                        
	    int progressTotal = (2 * librariesHit.size() * clipboard.size());

            // Each item counts once when sent and once when its insertion is acknowledged.
            // Example: two destination libraries and three clipboard items give 2 × 2 × 3 = 12.
            initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);

                    /* Now, perform the insertion of the messages into the
                     * libraries. */
	    
	    librariesHit.clear();
	    
                    // Hold the items that were inserted for cut operations.
            
            Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
		
	    // Second pass sends every clipboard item to each destination once; librariesHit is reused
	    // to skip libraries already served.
	    for (int i=0; i<selectionCount; i++)
	    {
		try
		{
                    // Path is: All Libraries -> Librarian -> Library -> Sequence
		
		    Object[] path = paths[i].getPath();
		    if (path.length < 3)
			continue;
		    String name = path[1] + "::::" + path[2];

                    // Only copy once to a library.
		    
		    if (!librariesHit.contains(name))
                    {
                        // Add to cache that a copy has been done
			librariesHit.add(name);

                        // Get this librarian
			LibrarianProtocol librarian = librarians.get(path[1].toString());

                        // Loop through clipboard keys
			
                        for (String key : clipboard.keySet()) {
                            // Get clipboard item
                            Sequence seq = clipboard.get(key);
                            
                            // Paste to Librarian -> Library
                            librarian.sendLibraryItem(path[2].toString(), seq); 
                            
                            // Update the progress bar
                            updateProgress(1);
                            
                            // Save this item if operation is Cut.
                            if (copyIsCut) {
                                // Recorded as a full key in the same form as the copied keys, so
                                // the deletion pass below can compare the two.
                                messagesInserted.add(path[1] + "::::" + path[2] + "::::" + seq.getTitle());
                            }
        		}
                    }
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    alert(TR.get("Unable to copy messages: ") + ex);
		}
	    }
        
                    /* Now, if we are doing a cut, delete the pasted messages
                     * from the original libraries. */
            
            if (copyIsCut)
            {
                // For a cut, the source items are deleted after all inserts have been sent;
                // deletedLibraries holds libraries removed in this pass, so their items are not
                // deleted again one by one.
                Set<String> deletedLibraries = new HashSet<>(selectionCount);

                for (String key : clipboard.keySet())
		{
		    // A message pasted back under its own key is the new copy, so it is kept.
		    if (messagesInserted.contains(key))
			continue;
		    try
		    {                        
                        // Copied keys split into unit, library and title; String.split drops
                        // trailing empty strings, so a "unit::::library::::" key gives two parts.
                        String[] path = key.split("::::");
                        
                        String libID = (path[0]+"::::"+path[1]);

                            // Get the librarian
			
                        LibrarianProtocol librarian = librarians.get(path[0].toString());
			
                            // Whole library
			
                        if (path.length == 2) {
                            System.out.println("Deleted " + libID);
                            deletedLibraries.add(libID);
                            librarian.deleteLibrary(path[2].toString());
                        } 
                        
                            // Library item
                    
                        else if (path.length == 3) 
                        {
                            // An item whose library was already deleted in this loop sends no
                            // request, so the progress maximum is lowered by one instead.
                            if (deletedLibraries.contains(libID)) {
                                updateMaximum(-1);
                            } else {
                                System.out.println("Deleted " + path[2] + " from " + path[0] + "'s " + path[1]);
                                librarian.deleteLibraryItem(path[1].toString(), path[2].toString());
                            }
                        }
			
                        else
                        {
                            Log.warn(LOG_ID, "MessageManagementPage.actionPerformed: huh? we've been asked "
                                    + "to delete something which has a path length of " + path.length);
                        }
		    }
                    catch (Exception ex) {
                        // Any failure on one key is logged and the loop goes on with the next key.
                        Log.error(LOG_ID, ex);
		    }
		}
	    }
	} // End of paste.

                    /* Delete items or libraries. */
	
	else if (source == menuItemDelete)
	{
	    // Deletes every selected library and message after confirmation, counting one progress
	    // step per row.
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected any messages."));
		return;
	    }
	    int ret;

                    /* Ensure the user is confident in wishing to do what they
                     * are apparently about to do. */
	    
	    ret = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you wish to delete the selected items?"), TR.get("Delete Confirmation"), JOptionPane.YES_NO_OPTION);
	    // Any answer other than Yes, including closing the dialog, cancels the whole delete.
	    if (ret != JOptionPane.YES_OPTION)
		return;

	    // Rows that produce no request lower the maximum by one, so the bar can still reach its
	    // maximum from the acknowledgements that do arrive.
	    initializeProgressDisplay(TR.get("Inserting messages..."),selectionCount, true);

                    // Track the libraries that we delete, so that their
                    // items are not deleted separately.
            
	    Set< String > deletedLibraries = new HashSet<String>(selectionCount);


	    for (int i=0; i<selectionCount; i++)
	    {
		Object[] path = paths[i].getPath(); // All Libs->Librarian->Library->Graphic

                        // Librarians cannot be deleted.
		
                if (path.length <= 2)
		{
		    // The librarian warning is shown only when a single row is selected; otherwise such
		    // rows are skipped without a message.
		    if (paths.length == 1)
			alert(TR.get("You cannot delete a librarian."));
		    updateMaximum(-1);
		}
		else
		{
		    String libID = (path[1] + "::::" + path[2]);
                    // Get the Librarian
		    LibrarianProtocol librarian = librarians.get(path[1].toString());

		    try
		    {
                            /* If we have a library, make sure we actually want
                             * to delete it. */
			
			if (path.length == 3)
			{
			    // Each library gets its own confirmation, since deleting it removes all its
			    // messages; declining lowers the maximum and leaves it alone.
			    ret = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("If you delete a library, all messages in it will also be deleted.\n")
                                    + TR.get("Are you sure that you wish to delete library \"")
                                    + path[2] + "\"?", TR.get("Delete Confirmation"), JOptionPane.YES_NO_OPTION);
			    if (ret != JOptionPane.YES_OPTION)
				updateMaximum(-1);
			    else {
				deletedLibraries.add( libID );
				librarian.deleteLibrary(path[2].toString());
			    }
			}
			
			else if (path.length == 4)
			{
			    // A message is skipped when its library was deleted earlier in this loop; this
			    // only works when the library row comes before the message in the selection array.
			    if ( deletedLibraries.contains( libID ) )
				updateMaximum(-1);
			    else
				librarian.deleteLibraryItem(path[2].toString(), path[3].toString());
			}
			
			else
			{
			    System.out.println("MessageManagementPage.actionPerformed: huh? we've been asked to delete something which has a path length of " + path.length);
			}
			    
		    }
		    catch (IOException ex)
		    {
			ex.printStackTrace();
			alert(TR.get("Unable to delete \"") + path[path.length-1] + "\": " + ex);
		    }
		}
	    }
	} // End of do item delete.
	
                    /* Create a new library. */

	else if (source == menuItemNewLibrary)
	{
	    // One name is asked for, then the library is created once on each distinct unit among the
	    // selected rows; a cancelled or empty name does nothing.
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected a librarian."));
		return;
	    }
	    // The dialog title names the unit of the first selected row only, even when several units
	    // are selected.
	    String lib = JOptionPane.showInputDialog(ControlCenter.frame, TR.get("Please provide a name for the new library:"), TR.get("New Library on ") + paths[0].getPath()[1], JOptionPane.PLAIN_MESSAGE);
	    if (lib != null && lib.length() > 0)
	    {
		Set<Object> librariansHit = new HashSet<Object>(selectionCount);
		for (int i=0; i<selectionCount; i++)
		{
		    try
		    {
			Object[] path = paths[i].getPath();
			if (!librariansHit.contains(path[1]))
			{
			    librariansHit.add(path[1]);
			    LibrarianProtocol librarian = librarians.get(path[1].toString());
			    librarian.createLibrary(lib);
			}
		    }
		    catch (IOException ex)
		    {
			ex.printStackTrace();
			alert(TR.get("Unable to create new library: ") + ex);
		    }
		}
	    }
	}

                    /* Create a new graphic. */

	else if (source == menuItemNew)
	{
	    // Collects the unit and library of every selected library or message row into parallel
	    // lists; unit rows are skipped.
	    if (selectionCount < 1)
	    {
		alert(TR.get("You have not selected a library to put the new message into."));
		return;
	    }

	    MediaFetcher mf = null;
	    Dimension d = null;
	    ArrayList<String> units = new ArrayList<String>();
	    ArrayList<String> libs  = new ArrayList<String>();
	    for (int i=0; i<selectionCount; i++)
	    {
		Object[] path = paths[i].getPath();
		String unitName = path[1].toString();
		// Board sizes are compared so the editor uses the smallest selected board. Example: 96×32
		// then 80×24 switches to 80×24; 96×32 then 80×40 is refused because one is narrower but
		// taller; 96×32 then 120×40 keeps 96×32.
		if (path.length >= 3)
		{
		    String libraryName = path[2].toString();
		    units.add(unitName);
		    libs.add(libraryName);
		    if (!mediaFetchers.containsKey(unitName))
		    {
			alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
			return;
		    }
		    if (d == null)
		    {
			mf = mediaFetchers.get(unitName);
			d = dimensions.get(unitName);
		    }
		    else
		    {
			Dimension tmp = dimensions.get(unitName);
			if ((tmp.width < d.width && tmp.height > d.height) || (tmp.width > d.width && tmp.height < d.height))
			{
			    alert(TR.get("The units which you have selected are not of compatible sizes. You cannot create a message on them all at once, and must select them and create the message for them individually."));
			    return;
			}
			if (tmp.width <= d.width && tmp.height <= d.height)
			{
			    d = tmp;
			    mf = mediaFetchers.get(unitName);
			}
		    }
		}
	    }
	    
	    // Stays null when no selected row reaches library depth, which is reported here.
	    if (mf == null)
	    {
		alert(TR.get("Unable to get the media creation component."));
		return;
	    }

	    // The editor calls EditSequenceHandler with the finished message, which then sends it to
	    // every collected unit and library pair.
	    mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units, libs));
	}

                    /* Edit a message. */

	else if (source == menuItemEdit)
	{
	    // Editing needs exactly one message row.
	    if (selectionCount > 1) {
		alert(TR.get("You may select only one message for editing."));
		return;
	    } else if (selectionCount < 1) {
		alert(TR.get("You must select a message in order to edit it."));
		return;
	    }
	    
	    int count = clipboard.size();
	    Object[] path = paths[0].getPath();
	    if (path.length != 4)
	    {
		alert(TR.get("You must select a message in order to edit it."));
		return;
	    }
	    // The clipboard must hold just this message under its full key; otherwise the event is
	    // queued, a copy is started, and run() replays the event after the copy's progress clears.
	    if (count != 1 || path.length != 4 || !(clipboard.containsKey(path[1] + "::::" + path[2] + "::::" + path[3])))
	    {
                        /* The selected message isn't in the clipboard yet, so
                         * copy it there first and repost this action once the
                         * copy has finished. */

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
	    if (mf == null)
	    {
		alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
		return;
	    }
	    mf.getSequence(TR.get("Edit Sequence"), new EditSequenceHandler(units, libraries), clipboard.get(path[1] + "::::" + path[2] + "::::" + path[3]));
	    // Emptied once the editor has its message, so the next edit copies afresh from the unit.
	    clipboard.clear();
	}

                    /* Save the clipboard contents to a file. */

	else if (source == menuItemSave || source == menuItemSaveToUSBKey)
	{
	    // A selection newer than the clipboard triggers the same queue-copy-replay as edit; with
	    // no selection, the current clipboard, such as an imported bundle, is saved as it is.
	    int count = clipboard.size();
	    if (count <= 0 || (selectionCount > 0 && !clipboardIsUpToDate))
	    {
		if (selectionCount > 0)
		{
		    actionQueue.add(ev);
		    actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
		}
		else
		    alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
		return;
	    }
	    
	    try
	    {
		if (fileChooser == null)
		{
		    fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));

                            /*
                             * If saving to the USB drive, default the file name
                             * when the file chooser is first created.
                             */
		    if ((source == menuItemSaveToUSBKey)) {
			// Sets the default file name only when the USB export creates the chooser; a chooser
			// made earlier keeps its own state.
			fileChooser.setSelectedFile(new File("messages.stb"));
		    }
		}

		// The bundle is built from all clipboard values before the save dialog appears.
		MessageBundle bundle = new MessageBundle();
		Iterator<Sequence> i = clipboard.values().iterator();

		while (i.hasNext())
		{
		    Sequence s = i.next();
		    System.out.println("Adding " + s);
		    bundle.addSequence(s);
		}
		
		int ret = fileChooser.showSaveDialog(ControlCenter.frame);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
		    File f = fileChooser.getSelectedFile();

                            // If they want to save the file onto the USB
                            // key, make sure we name it right.
			
                    if ((source == menuItemSaveToUSBKey)){
			// USB exports always go to "messages.stb" in the chosen file's parent folder, whatever
			// name was typed.
			f = new File(f.getParent() + File.separatorChar + "messages.stb");
		    } else {                
			String ext = ExtensionFilter.getExtension(f);
			if ("sti".equals(ext))
			{
			    alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
			    return;
			}
			// Any other extension gets ".stb" appended, for example "backup.txt" becomes
			// "backup.txt.stb".
			if (!"stb".equals(ext))
			    f = new File(f.getPath() + ".stb");
		    }
		    
		    DismissableOptionDialog dod = new DismissableOptionDialog(ControlCenter.frame, ControlCenter.preferences);
		    String version = dod.getChoice(TR.get("Save with message format:"), new String[] { "Version 2", "Version 1" }, "Version 2");
		    
		    FileOutputStream out = new FileOutputStream(f);
		    // "Version 1" writes with argument 0; any other answer, including the "Version 2"
		    // default, writes with 1.
		    if ("Version 1".equals(version))
			bundle.write(out, 0);
		    else
			bundle.write(out, 1);
		    out.close();
		}
	    }
	    catch (IOException ex)
	    {
		ex.printStackTrace();
		alert(TR.get("Unable to save messages to file: ") + ex);
	    }
	}

        else if (source == clearTimer)
        {
            // The clear timer fires half a second after progress reaches its maximum; clearing max
            // lets run() reset the bar and replay queued actions.
            clearTimer.stop();
            max = -1;
            SwingUtilities.invokeLater(this);
        }
	
	else System.out.println("Huh? (source == " + source + ")");
	
    }


    /**
     * Receives a message from an editor and sends it to each unit and library pair; the two lists
     * are parallel, index by index.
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

	@Override
	public boolean handleRequestedSequence(Sequence seq)
	{
	    // A null message means the editor was cancelled; true is returned and nothing is sent.
	    if (seq == null)
		return true;

	    boolean success = true;
	    
	    // Two steps per destination: one when sent, one when its insertion acknowledgement
	    // arrives.
	    int progressTotal = 2 * units.size();
	    initializeProgressDisplay(TR.get("Inserting message..."), progressTotal, true);
	    
	    for (int i=0; i<units.size(); i++)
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
		    alert(TR.get("Unable to insert message: ") + ex);
		    success = false;
		}
	    }

	    // False when any send failed; the other destinations are still tried.
	    return success;
	}
    }
    
    
    /**
     * The local unit is registered under a space followed by the application name; the leading
     * space sorts it ahead of unit names that begin with a letter or digit.
     */
    public void setOperatingEnvironment(OperatingEnvironment e) { env = e; environments.put(" " + ControlCenter.APP_NAME, e); }
    
    public void setFontManager(LocalDisplayFontManager fm) { fontManager = fm; fontManagers.put(" " + ControlCenter.APP_NAME, fm); }
    
    public void setLocalMediaFetcher(MediaFetcher mf) { mediaFetchers.put(" " + ControlCenter.APP_NAME, mf); }
    
    public void setLocalLibrarian(LibrarianProtocol ll) { addLibrarian(ll, " " + ControlCenter.APP_NAME); }
    
    /**
     * Local board size used by every editor this page opens; replaced by setLocalDimensions.
     */
    private static int localBoardWidth  = 48;
    private static int localBoardHeight = 27;
    
    /**
     * Also registers this page as the local unit's media fetcher, so new and edited local messages
     * open the editors defined below.
     */
    public void setLocalDimensions(int width, int height)
    {
	localBoardWidth  = width;
	localBoardHeight = height;
	mediaFetchers.put(" " + ControlCenter.APP_NAME, this);
	dimensions.put(" " + ControlCenter.APP_NAME, new Dimension(width, height));
	drawDelays.put(" " + ControlCenter.APP_NAME, 10);
    }

    public void setLibrarian(LibrarianProtocol librarian, String name) { addLibrarian(librarian, name); }

    /**
     * Registering the same protocol object again under the same name returns early; a different
     * object under an existing name replaces the old one.
     */
    public void addLibrarian(LibrarianProtocol librarian, String name)
    {
	synchronized (librarians)
	{
	    if (librarians.get(name) == librarian)
		return;
	}

	final int location;
	
	synchronized (librarians)
	{
	    librarians.put(name, librarian);
	    LibrarianHandler listener = new LibrarianHandler(librarian, name);
	    librarianListeners.put(name, listener);
	    // The new unit's row index is the count of names sorting before it. Example: with "A" and
	    // "C" present, adding "B" gives headMap("B") of size 1.
	    location = librarians.headMap(name).size();
	}
	
	// The tree node, its DataTree and the first library list request are made on the Swing event
	// thread, so libraryListPacket finds the node only once this has run.
	if (tree != null)
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
                public void run() {
            try {
            synchronized (tree)
                {
                    DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
            
                    DataTree dt = new DataTree(librarianNode);
                    librarianNodes.put(name, dt);
                    
                    treeModel.insertNodeInto(librarianNode, rootNode, location);
                    tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
                
                    // Collapsing and re-expanding the first row refreshes the top level so the new
                    // unit row is shown.
                    tree.collapseRow(0);
                    tree.expandRow(0);
                    
                    try
                    {
                        librarian.requestLibraryList();
                    }
                    catch (IOException e)
                    {
                        alert(TR.get("Unable to fetch library list for library ") + name + ": " + e);
                    }
                    
                } 
            }  catch(Exception ex) {
                        Log.warn(LOG_ID, name + ": ", ex);
                    }
        }}); 
	
	
			try
			{
				// The reply sets the handler's activeLibrary, the fallback for acknowledgements
				// that carry no library name.
				librarian.queryActiveLibrary();
			}
			catch (IOException ex)
			{
				alert(TR.get("Error in querying active library:") + " " + ex);
			}
    }
    
    /**
     * Removes the unit's row, then detaches and forgets its packet handler and protocol.
     */
    public void removeLibrarian(String name)
    {
	if (tree != null)
	{
	    synchronized (tree)
	    {
		// This local DataTree shadows the JTree field for the rest of this block.
		DataTree tree = librarianNodes.get(name);
		if (tree != null)
		{
		    MutableTreeNode node = (MutableTreeNode) tree.getData();
		    if (node != null)
		    {
			if (node.getParent() != null)
			{
			    treeModel.removeNodeFromParent(node);
			}
		    }
		}
	    }
	}
	
	LibrarianHandler h = librarianListeners.get(name);
	librarianListeners.remove(name);
	synchronized (librarians)
	{
	    LibrarianProtocol protocol = librarians.get(name);
	    // The handler is detached before the protocol is dropped, so later packets from that
	    // protocol no longer reach this page.
	    if (h != null)
		protocol.removeListener(h);
	    librarians.remove(name);
	}
    }

    /**
     * Runs on the Swing event thread so the tree change happens there; each per-unit map is
     * cleared under its own lock.
     */
    public void removeUnit(final String name)
    {
	SwingUtilities.invokeLater(() -> {
		removeLibrarian(name);
		synchronized (mediaFetchers)	{ mediaFetchers.remove(name); }
		synchronized (dimensions)	{ dimensions   .remove(name); }
		synchronized (fontManagers)	{ fontManagers .remove(name); }
		synchronized (environments)	{ environments .remove(name); }
	    });
    }    
    
    public void setDimensions(String name, String panel, int width, int height) { setUnitBoardDimensions(name, panel, width, height); }
    
    /**
     * The panel argument is not stored.
     */
    public void setUnitBoardDimensions(String name, String panel, int width, int height)
    {
	synchronized (dimensions)
	{
	    dimensions.put(name, new Dimension(width, height));
	}
    }

    public void unsetUnitBoardDimensions(String name)
    {
	synchronized (dimensions)
	{
	    dimensions.remove(name);
	}
    }
    
    public void setMediaFetcher(String name, MediaFetcher fetcher) { setUnitMediaFetcher(name, fetcher); }
    
    public void setUnitMediaFetcher(String name, MediaFetcher fetcher)
    {
	synchronized (mediaFetchers)
	{
	    mediaFetchers.put(name, fetcher);
	}
    }
    public void unsetUnitMediaFetcher(String name)
    {
	synchronized (mediaFetchers)
	{
	    mediaFetchers.remove(name);
	}
    }

    public void setUnitFontManager(String name, DisplayFontManager fm)
    {
	synchronized (fontManagers)
	{
	    fontManagers.put(name, fm);
	}
    }
    
    public void setUnitOperatingEnvironment(String name, OperatingEnvironment env)
    {
	synchronized (environments)
	{
	    environments.put(name, env);
	}
    }
    
    public void setUnitDrawTime(String name, int delay)
    {
	synchronized (drawDelays)
	{
	    drawDelays.put(name, delay);
	}
    }
    
    
    /**
     * Any selection change marks the clipboard stale, so the next export copies the new selection
     * first.
     */
    @Override
    public void valueChanged(TreeSelectionEvent ev)
    {
	clipboardIsUpToDate = false;
    }
    
    
    /**
     * Only library rows fetch items. The ListLoader is queued before the request is sent, so the
     * reply, run through ItemListRunner, finds it waiting under the same unit and library pair.
     */
    @Override
    public void treeWillExpand(TreeExpansionEvent ev)
	throws ExpandVetoException
    {
	Object[] path = ev.getPath().getPath();
	if (path.length == 3)
	{
	    String librarian = path[1].toString();
	    String library = path[2].toString();

                    // Only fetch the item list while the placeholder is still shown.

	    if (librarianNodes.get(librarian).getChild(library).getChild(uiPlaceholderName) != null) {
		        librarianListeners.get(librarian).itemListQueue.queueAction(librarian, library, new ListLoader(librarian, library));
                        try {
                            librarians.get(librarian).requestLibraryItemList(library);
                        } catch (IOException ex) {
                            alert(TR.get("Unable to fetch library list for library ") + library + TR.get(" in librarian ") + librarian + ".\n\n"
                                    + TR.get("Please reconnect and try again."));
                        }
		    }            
	}
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent ev) {}


    /**
     * Drops all copy state and queued actions together, so a pending edit or export does not
     * replay against a partly filled clipboard.
     */
    private void abortCopy(Exception ex)
    {
	clipboard.clear();
	copySchedule.clear();
	clearProgress();
	actionQueue.clear();
	alert(TR.get("Unable to copy messages: ") + ex + "\n\n" + TR.get("Please reconnect and try again."));
	ex.printStackTrace();
    }

    
    /**
     *  Fills in a library's items once its item list arrives after the tree
     *  node was expanded.
     */

    class ListLoader implements AugmentedRunnable<String[]>
    {
	String librarian;
	String library;

	public ListLoader(String librarian, String library)
	{
	    this.librarian = librarian;
	    this.library = library;
	}

	/**
	 * Runs on the Swing event thread through ItemListRunner. The placeholder is removed first, so
	 * later insertion acknowledgements know the library is loaded.
	 */
	@Override
	public void run(String[] items)
	{
	    DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
	    DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode) libraryNode.getData());

	    try
	    {
		// If the placeholder is already gone, the exception is ignored and the items are still
		// added.
		DataTree ph = libraryNode.getChild(uiPlaceholderName);
		libraryNode.removeChild(uiPlaceholderName);
		treeModel.removeNodeFromParent((MutableTreeNode) ph.getData());
	    }
	    catch (Exception ex)
	    {
	    }

	    for (int i=0; i<items.length; i++)
	    {
		DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);

		DataTree dt = new DataTree(itemNode);
		libraryNode.addChild(items[i], dt);
		// Each item goes in at its sorted position from the DataTree, keeping the tree in name
		// order.
		treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
	    }
	    if (items.length > 0)
	    {
		// Scrolls to the first item so the freshly loaded library is in view.
		tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode) libraryNode.firstChild().getData()).getPath()));
	    }
	}

    }

    
    /** Handles the packets that a librarian sends and keeps the tree and
     *  the clipboard in step with them.
     */
    
    @SuppressWarnings("synthetic-access")
	class LibrarianHandler extends LibrarianPacketHandler
    {
	/**
	 * The protocol field is assigned here; the constructor only registers the handler as a
	 * listener.
	 */
	@Override
		public void setProtocolHandler(LibrarianProtocol p)
	{
	    this.protocol = p;
	}

	public LibrarianProtocol protocol;
	public DoubleMappedActionQueue itemQueue = new DoubleMappedActionQueue();
	public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
	public String name;
	private final String copyName;
	/**
	 * Library named by the last active-library reply; acknowledgements with an empty or null
	 * library name are filed under it.
	 */
	private String activeLibrary = "";
	
	/**
	 * copyName is the "unit::::" prefix that starts every key this handler builds.
	 */
	public LibrarianHandler(LibrarianProtocol protocol, String name)
	{
	    protocol.addListener(this);
	    this.name = name;
	    copyName = name + "::::";
	}
	
	@Override
	public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
	{
		activeLibrary = p.getLibraryName();
	}

	/**
	 * Runs on the protocol's thread. Each received item is cached for previews, moved into the
	 * clipboard when a copy asked for it, added to the tree if missing, and handed to any rename
	 * or preview action waiting for it.
	 */
	@Override
	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
	{
	    final String library = p.getLibraryName();
	    final Sequence seq = p.getItem();
	    final String title = seq.getTitle();

        
		String cn = copyName + library + "::::" + title;
        
	    messageCache.put(cn, seq);
        
	    // Each scheduled key is removed when it arrives, so a duplicate reply neither advances the
	    // progress nor overwrites the clipboard a second time.
	    if (copySchedule.contains(cn))
	    {
		copySchedule.remove(cn);
		clipboard.put(cn, seq);
        
		updateProgress(1);
	    }
        
	    SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run()
		    {
			DataTree libraryNode = librarianNodes.get(name).getChild(library);

			if (libraryNode != null && libraryNode.getChild(title) == null)
			{
			    DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode) libraryNode.getData());
			    DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);

			    DataTree dt = new DataTree(itemNode);
			    libraryNode.addChild(title, dt);
			    treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
			}
		    }
		});
        
	    // Runs the actions queued for this library and title, such as ReNamer and
	    // MessagePreviewer, on this packet thread.
	    itemQueue.runQueue(library, title, p);
	}

	@Override
	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
	{
	    String library = p.getLibraryName();
		if (library == null || "".equals(library))
			library = activeLibrary;
	    final String title = p.getTitle();
	    
		String cn = copyName + library + "::::" + title;
	    if (messageCache.containsKey(cn))
		messageCache.remove(cn);
	    
	    updateProgress(1);

	    final String lib = library;
	    SwingUtilities.invokeLater(() -> {
		DataTree libraryNode = librarianNodes.get(name).getChild(lib);

		// The row is added only for a loaded library; while the placeholder remains, expanding the
		// library fetches the full list instead.
		if (libraryNode != null && libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null)
		{
		    DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode) libraryNode.getData());
		    DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);

		    DataTree dt = new DataTree(itemNode);
		    libraryNode.addChild(title, dt);
		    treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
		}
	    });
	}
        
	/**
	 * Adds rows for libraries not yet shown, each with a placeholder, and when this unit was
	 * scheduled for copying, schedules each listed library.
	 */
	@Override
	public void libraryListPacket(LibrarianLibraryListPacket p)
	{
	    SwingUtilities.invokeLater(new Runnable() {
		    @Override
                    public void run()
		    {
			String[] libraries = p.getLibraries();

			DataTree librarianNode = librarianNodes.get(name);

			// The "unit::::" entry is removed here, so only the first library list after a copy
			// request starts copying.
			boolean toCopy = false;
			if (copySchedule.contains(copyName))
			{
			    toCopy = true;
			    copySchedule.remove(copyName);
			}
			
			for (String library : libraries)
			{
			    if (excludedLibraries.contains(library))
				continue;
	            
			    if (!librarianNode.hasChild(library))
			    {
				DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(library);
	                
				DataTree dt = new DataTree(libraryNode);
				librarianNode.addChild(library, dt);
	                
				treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode) librarianNode.getData(), librarianNode.getChildPosition(library));
	                
				DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
				dt.addChild(uiPlaceholderName, new DataTree(ph));
				treeModel.insertNodeInto(ph, libraryNode, 0);
			    }
	            
			    if (toCopy)
			    {
				try
				{
					// Each library adds one step, which libraryItemListPacket advances when its
					// item list comes back.
					updateMaximum(1);
					copySchedule.add(copyName + library + "::::");
					protocol.requestLibraryItemList(library);
				}
				catch (IOException ex)
				{
				    abortCopy(ex);
				}
			    }
        	    }
        	    // This step stands for the unit row counted when the copy began.
        	    if (toCopy)
        		    updateProgress(1);
        	}
    	});
    }

    	/**
    	 * When a copy scheduled this library, every listed item is scheduled and requested; the
    	 * list is also posted to any ListLoader waiting from a tree expansion.
    	 */
    	@Override
	public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
	{
	    String lib = p.getLibraryName();
	    String cn = copyName + lib + "::::";
	    if (copySchedule.contains(cn))
	    {
                // Copy library named cn
		try
		{
		    copySchedule.remove(cn);
		    String[] items = p.getItems();
		    // Example: five items raise the maximum by 5, and this list counts the library's own
		    // step.
		    updateMaximum(items.length);
		    updateProgress(1);
		    for (int i=0; i<items.length; i++)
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
	    SwingUtilities.invokeLater(new ItemListRunner(p));
	}

	/**
	 * Runs the item-list queue on the Swing event thread, keyed by unit and library as
	 * treeWillExpand queued it.
	 */
	class ItemListRunner implements Runnable
	{
	    LibrarianLibraryItemListPacket p;
	    
	    public ItemListRunner(LibrarianLibraryItemListPacket p)
	    {
		this.p = p;
	    }
	    
	    @Override
	    public void run()
	    {
		itemListQueue.runQueue(name, p.getLibraryName(), p.getItems());
	    }
	}
	
                /* Device added or removed a lib. */
        
	@Override
	public void libraryCreationPacket(LibrarianLibraryCreationPacket p)
	{
	    // Adds the new library in sorted position with a placeholder, so its items load on first
	    // expansion.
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

	@Override
	public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p)
	{
	    // Counts one progress step for the library deletion, then removes its row if shown.
	    updateProgress(1);
	    String library = p.getLibraryName();
	    SwingUtilities.invokeLater(() -> {
	    
	    DataTree librarianNode = librarianNodes.get(name);
	    
	    DataTree libraryNode = librarianNode.getChild(library);
	    
	    if (libraryNode != null)
	    {
		librarianNode.removeChild(library);
		treeModel.removeNodeFromParent((MutableTreeNode) libraryNode.getData());
	    }
	    });
	}


                /* Item deletion acknowledged. */
        
	@Override
	public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
	{
	    // Counts one progress step, drops the cached item so a later preview fetches again, and
	    // removes the row if the library is loaded.
	    updateProgress(1);
	    String library = p.getLibrary();
		        if (library == null || "".equals(library))
				library = activeLibrary;
	    
	    String title = p.getTitle();
	    
		String cn = copyName + library + "::::" + title;
	    if (messageCache.containsKey(cn))
		messageCache.remove(cn);
	    
	    final String lib = library;
	    SwingUtilities.invokeLater(() -> {
	    DataTree libraryNode = librarianNodes.get(name).getChild(lib);
	    
	    if (libraryNode == null)
		return;
	    
	    libraryNode.getData();
	    
	    DataTree item = libraryNode.getChild(title);
	    if (item != null)
	    {
		libraryNode.removeChild(title);
		treeModel.removeNodeFromParent((MutableTreeNode) item.getData());
	    }
	    });
	}

	@Override
	public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
	{
		// Same handling as the deletion acknowledgement, without advancing the progress bar.
		String library = p.getLibraryName();
	        if (library == null || "".equals(library))
			    library = activeLibrary;

	    String title = p.getItemName();

	    String cn = copyName + library + "::::" + title;
	    if (messageCache.containsKey(cn))
		messageCache.remove(cn);

        final String lib = library;
        SwingUtilities.invokeLater(() -> {
        DataTree libraryNode = librarianNodes.get(name).getChild(lib);

	    if (libraryNode == null)
            return;

	    libraryNode.getData();
        
	    DataTree item = libraryNode.getChild(title);
	    if (item != null)
	    {
		libraryNode.removeChild(title);
		treeModel.removeNodeFromParent((MutableTreeNode) item.getData());
	    }
	    });
	}
    }


    
    /**
     * Shows the context menu on a popup trigger and edits a message on
     * double click.
     */
    
    class PopupListener extends MouseAdapter
    {
	/**
	 * The popup trigger is checked on both press and release because the platform decides which
	 * one reports it.
	 */
	@Override
	public void mousePressed(MouseEvent ev)
	{
	    showPopupMenu(ev);
	    if (!ev.isPopupTrigger() && ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2)
		doubleClick(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
	    showPopupMenu(ev);
	}

	/**
	 * Right-clicking a row outside the selection selects only that row; right-clicking inside a
	 * multi-selection keeps it, so the menu acts on all selected rows.
	 */
	private void showPopupMenu(MouseEvent ev)
	{
	    if (ev.isPopupTrigger())
	    {
		int x = ev.getX();
		int y = ev.getY();

		boolean alreadySelected = false;
		TreePath[] paths = tree.getSelectionPaths();
		TreePath path = tree.getClosestPathForLocation(x, y);
		Object[] pathObjects = path.getPath();
		
		if (paths != null)
		    for (int i=0; i<paths.length; i++)
			if (Arrays.equals(paths[i].getPath(), pathObjects))
			    alreadySelected = true;

		if (!alreadySelected)
		    tree.setSelectionPath(path);
		
		popup.show(ev.getComponent(), x, y);
	    }
	}

	/**
	 * Double-clicking a message row selects it and runs the edit action through the edit button's
	 * mapping.
	 */
	private void doubleClick(MouseEvent ev)
	{
	    int x = ev.getX();
	    int y = ev.getY();

	    TreePath path = tree.getClosestPathForLocation(x, y);
	    Object[] pathObjects = path.getPath();

	    if (pathObjects.length == 4)
	    {
		tree.setSelectionPath(path);
		actionPerformed(new ActionEvent(editButton, 0, "clicked"));
	    }
	}
    }


    
    /**
     * Tree model that turns node renames into library and message renames.
     */
    
    private final class LibraryTreeModel extends DefaultTreeModel
    {
		private static final long serialVersionUID = 1L;

		public LibraryTreeModel(TreeNode node)
	{
	    super(node);
	}
 
	/**
	 * Turns finished cell edits into rename requests. The superclass is not called, so the typed
	 * text is not written into the node here.
	 */
	@Override
	public void valueForPathChanged(TreePath treePath, Object newValue)
	{
	    Object[] path = treePath.getPath();

	    if (path.length == 0)
		return;
	    
	    String librarianName = path[1].toString();
	    String newName = newValue.toString();
	    
	    // Unit rows cannot be renamed.
	    if (path.length == 2)
	    {
		alert(TR.get("You are not permitted to rename units through this interface."));
		return;
	    }
	    
	    LibrarianProtocol librarian = librarians.get(path[1].toString());
	    String library = path[2].toString();
	    if (path.length == 3)
	    {
		// The new name is compared with every sibling library under the unit node; an exact match
		// is refused.
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[1];
		@SuppressWarnings("rawtypes")
		Enumeration e = n.children();
		boolean alreadyExists = false;
		while (e.hasMoreElements())
		    if (newName.equals(e.nextElement().toString()))
			alreadyExists = true;
		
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
		    alert(TR.get("Unable to rename library: ") + ex);
		    ex.printStackTrace();
		}
		return;
	    }
	    
	    String sequence = path[3].toString();
	    
	    if (path.length == 4)
	    {
		@SuppressWarnings("rawtypes")
		Enumeration e;
		boolean alreadyExists = false;
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[2];
		
		e = n.children();
		while (e.hasMoreElements())
		    if (newName.equals(e.nextElement().toString()))
			alreadyExists = true;
		if (alreadyExists)
		{
		    alert(TR.get("A message with that name already exists."));
		    return;
		}
		
		// A message rename needs the message body: the ReNamer is queued first, then the item is
		// requested, and the insertion packet hands it to the ReNamer.
		ReNamer r = new ReNamer(librarian, sequence, newName);
		librarianListeners.get(librarianName).itemQueue.queueAction(library, sequence, r);

		try
		{
		    librarian.requestLibraryItem(library, sequence);
		}
		catch (IOException ex)
		{
		    alert(TR.get("Unable to rename message: ") + ex);
		    ex.printStackTrace();
		}
	    }
	}
    }

    
    
    /**
     * Retitles a fetched message and stores it under the new title before deleting the old title,
     * so a failed send leaves the original untouched.
     */
    private final class ReNamer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket>
    {
	String sequenceName, newName;
	LibrarianProtocol librarian;

	public ReNamer(LibrarianProtocol l, String s, String n)
	{
	    this.librarian = l;
	    this.sequenceName = s;
	    this.newName = n;
	}
	
	@Override
	public void run(LibrarianLibraryItemInsertionPacket p)
	{
	    System.out.println("MessageManagementPage.ReNamer.run(" + p + ")");
	    String library = p.getLibraryName();
	    Sequence s = p.getItem();

	    // Only these two sequence types expose setTitle here; any other type aborts the rename
	    // with an alert.
	    if (s instanceof NestedSequence)
	    {
		((NestedSequence) s).setTitle(newName);
	    }
	    else if (s instanceof SequenceBuffer)
	    {
		((SequenceBuffer) s).setTitle(newName);
	    }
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
		alert(TR.get("Unable to complete renaming of message") + " \"" + newName + "\": " + ex);
	    }
	}
    }

    
    
    // mouse functions
    @Override
	public void mouseDragged(MouseEvent e) {}

    /**
     * Starts the hover timer when the pointer reaches a message row, restarts it when the pointer
     * moves to another message, and stops it off message rows. While no preview is shown, movement
     * over the same message restarts the timer, so the preview waits until the pointer rests for
     * 350 ms.
     */
    @Override
	public void mouseMoved(MouseEvent e)
    {
	TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
	if (treePath != null)
	{
	    Object[] path = treePath.getPath();
	    if (path.length == 4)
	    {
		String messageName = (path[1] + "::::" + path[2] + "::::" + path[3]);
        boolean calculatePosition = false;
		if (hoverMessage == null)
        {
            hoverMessage = messageName;
            hoverTimer.start();
            calculatePosition = true;
        }
		else if (!hoverMessage.equals(messageName))
		{
		    hoverMessage = messageName;
		    messagePreview.hide();
		    hoverTimer.restart();
            calculatePosition = true;
		}
		else if (!showingPreview)
		    hoverTimer.restart();
        
        if (calculatePosition)
        {
            Rectangle bounds = tree.getPathBounds(treePath);
            Point origin = scrollPane.getViewport().getViewPosition();
            Point screenOrigin = scrollPane.getLocationOnScreen();
            
            // Places the preview at the row's right edge in screen coordinates. Example: a row at
            // x 20 and width 100, view x 0, scroll pane at screen x 500 gives 620.
            hoverPosition = new Point(bounds.x+bounds.width -((int)origin.getX())+((int)screenOrigin.getX()),
                                      bounds.y           -((int)origin.getY())+((int)screenOrigin.getY()));
        }
	    }
	    else
	    {
		hoverMessage = null;
		hoverTimer.stop();
	    }
	}
	else
	{
	    hoverMessage = null;
	    hoverTimer.stop();
	}

	// Leaving every message row hides any preview that is showing.
	if (showingPreview && hoverMessage == null)
	    messagePreview.hide();

    }

    
    /**
     * Fires once the pointer has rested; a cached message is previewed at once, otherwise it is
     * requested and MessagePreviewer shows it on arrival.
     */
    class HoverAction implements ActionListener
    {
	@SuppressWarnings("boxing")
	@Override
	public void actionPerformed(ActionEvent ev)
	{
        if (hoverMessage == null)
            return;
            
	    String[] parts = hoverMessage.split("::::");
	    String unit = parts[0];
	    String library = parts[1];
	    String message = parts[2];

	    if (messageCache.containsKey(hoverMessage))
	    {
            showingPreview = true;
            Dimension d = dimensions.get(unit);
            messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit), d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
	    }
	    else
	    {
		LibrarianProtocol librarian = librarians.get(unit);
		if (librarian != null)
		{
		    // The previewer is queued before the request, so the reply finds it waiting under this
		    // library and title.
		    librarianListeners.get(unit).itemQueue.queueAction(library, message, new MessagePreviewer(hoverMessage));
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
    private final Timer hoverTimer;
    private final MessagePreviewPopup messagePreview;

    
    /**
     * Shows a fetched message only if the pointer is still over the message it was requested for;
     * a reply for an earlier hover is ignored.
     */
    class MessagePreviewer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket>
    {
	private final String ms;
	
	public MessagePreviewer(String m)
	{
	    this.ms = m;
	}
	
	@SuppressWarnings("boxing") @Override
	public void run(LibrarianLibraryItemInsertionPacket o)
	{
	    if (!ms.equals(hoverMessage))
		return;
	    
	    Sequence seq = o.getItem();
	    String[] parts = hoverMessage.split("::::");
	    String unit = parts[0];
	    showingPreview = true;
        Dimension d = dimensions.get(unit);
        messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
	}
    }

    

    /**
     * Dialogs are posted to the Swing event thread, so packet threads can report errors and the
     * caller carries on at once.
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
	
	@Override
	public void run()
	{
	    JOptionPane.showMessageDialog(ControlCenter.frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}
    }
    
    /**
     * Volatile because packet threads update progress and max while run() reads them on the Swing
     * event thread; max of -1 means no display is active.
     */
    volatile int progress = -1;
    volatile int max = -1;
    volatile boolean clearOnMax = false;
    private Timer clearTimer;
    /**
     * progressID names the current display; clearID is the display a clear was asked for, with -1
     * meaning any display.
     */
    private int progressID = 0;
    private int clearID = -1;
    
    
    @Override
    public int initializeProgressDisplay(String label, int max) { return initializeProgressDisplay(label, max, true); }
    
    /**
     * Sets the Swing bar directly, so it is meant to be called on the Swing event thread.
     */
    public int initializeProgressDisplay(String label, int max, boolean clearOnMax)
    {
	this.max = max;
	this.progress = 0;
	this.clearOnMax = clearOnMax;
	progressBar.setString(label);
	progressBar.setMaximum(max);
	progressBar.setValue(0);
	// The mask keeps the id between 0 and 0x0fffffff as it wraps, so it never equals the -1 that
	// clearProgress uses for any display.
	progressID = (progressID + 1) & 0x0fffffff;
	return progressID;
    }
    
    @Override
    public void displayProgress(int newProgress)
    {
	// Negative values are clamped to zero.
	progress = Math.max(newProgress, 0);
	SwingUtilities.invokeLater(this);
    }
    
    public void updateProgress(int change)
    {
	progress = Math.max(progress + change, 0);
	SwingUtilities.invokeLater(this);
    }
    
    public void setMaximum(int newMax)
    { 
	max = newMax;
	SwingUtilities.invokeLater(this);
    }

    /**
     * Does nothing to max while no display is active, and never lowers max below the current
     * progress. Example: max 5, progress 4, change -3 gives 4.
     */
    public void updateMaximum(int modification)
    {
	if (max != -1)
	    max = Math.max(max+modification, progress);
	SwingUtilities.invokeLater(this);
    }

    public int getMaximum() { return max; }

    public int getProgress() { return progress; }
    
    @Override
    public void clearProgress() { clearProgress(-1); }
    
    @Override
    public void clearProgress(int id)
    {
	// The bar is reset in run() only when this id is -1 or matches the display current at that
	// time.
	clearID = id;
	max = -1;
	SwingUtilities.invokeLater(this);
    }
    
    
    /**
     * With a display active it paints the progress and starts the clear timer once the maximum is
     * reached. After a clear it resets the bar and replays queued actions.
     */
    @Override
	public void run()
    {
	if (max != -1)
	{
	    progressBar.setValue(progress);
	    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

	    if (clearOnMax && progress >= max)
	    {
		if (clearTimer == null)
		    clearTimer = new Timer(500, this);
		
		clearTimer.start();
	    }
	}
	else if (clearID == -1 || clearID == progressID)
	{
	    progressBar.setValue(0);
	    progressBar.setString(" ");
	    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	    
	    // Only events queued before this pass are replayed; an event that queues itself again,
	    // such as edit starting a copy, waits for the next clear instead of looping here.
	    for (int n = actionQueue.size(); n > 0 && !actionQueue.isEmpty(); n--)
	    {
		ActionEvent ev = actionQueue.remove(0);
		actionPerformed(ev);
	    }
	} 
    }

    
    

                    /* MediaFetcher methods. */
    
    @Override
    public void getNewSequence(String prompt, SequenceRequester r)
    {
	// Opens the local editor at the local board size; the requester receives the result.
	new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, env);
    }
    
    @Override
    public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
    {
	new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, sequence, env);
    }
    
    @Override
    public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects,
				  AnnotationRequester r, LineEffectsRequester ler)
    { 
	new AnnotationEditingDialog (
					    ControlCenter.frame, this
					     ).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
    }
    
    @Override
    public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
    { 
	new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(defaults, r);
    }
    
    @Override
    public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
    {
	// The scrolling text dialog takes only the local board width.
	ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame, this, fontManager, localBoardWidth, r, top, scroll, bottom, pps);
	d.show();
    }

                    /* Not supported here. */
    
    @Override
    public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) { }
    
    @Override
    public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) { }
    
    @Override
    public void getLibrarySequence(String prompt, SequenceRequester r)
    {
	System.out.println("yes, at least...");
	SequenceChooser.chooseSequence(r);
    }
    
    @Override
    public void getString(final String prompt,final TextRequester r, final String text)
    {
	// The typed text is passed on as returned by the dialog, which is null if it was cancelled.
	r.handleText(JOptionPane.showInputDialog(ControlCenter.frame, prompt, text));
    }

    @Override
    public void getString(final JComponent parent,final String prompt,final TextRequester r, final String text)
    {
	r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
    }

    public void getStaticString(String prompt, TextRequester r) { }
    
    @Override
    public void getMultiString(String prompt, TextRequester r) { }
    
    @Override
    public void getImage(String prompt, ImageRequester r,
			 com.seltanex.formats.Image image) {
	// A null image opens a blank editor at the local board size; otherwise the given image is
	// edited.
	if (image == null)
	    new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
        else
	    new ImageEditingFrame(this, r, 0, fontManager, image);
    }
    
    /**
     * Assigned in the instance initializer below, which runs before the constructor body.
     */
    private final DataSourcesListModel standardDataSourceModel;

    {
                /* Initialize our standard data source menu. */
        
	standardDataSourceModel = new SimulatedDataSourcesListModel();
    }

    
    @Override
    public void getDynamicString(String prompt, TextRequester r, String ds)
    {
	new DynamicTextEditorFrame( this,
				    r,
				    standardDataSourceModel,
				    localBoardWidth, localBoardHeight,
                                    fontManager, ds );
    }
    
    @Override
    public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds)
    {
	new DataSourceChooserFrame(this, standardDataSourceModel, r, ds);
    }

    @Override
    public void getLongString(String prompt, TextRequester r) { }
    
    @Override
    public void getTextAreaBlock(String prompt) { }
    
    @Override
    public boolean useTooltips() { return true; }
    
    @Override
    public boolean framed() { return true; }
    
    @Override
    public void showText(String text) { alert(text); }
    
    @Override
    public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) { } 
    
    @Override
    public void showTemporaryText(String text) { } // No support.

                    /* Correlate board dimensions to pixel sizes. Only the
                     * first three array elements are set. */
        
    @Override
    public void getPixelDisplaySizes(final int boardWidth, final int boardHeight, final int[] sizes, final boolean editing)
    {
        // Picks entries from nested size bands. Example while editing: 48×27 gives 4, 2, 2; 90×70
        // gives 4, 1, 1; 130×100 gives 3, 1, 1; 160×150 gives 2, 1, 0; 300×200 gives 2, 0, 0;
        // anything beyond 400×300 gives 1, 0, 0.
        if (editing == true) {

          if (boardWidth <= 400 && boardHeight <= 300)        { // Fits the medium monitors.
            if (boardWidth <= 192 && boardHeight <= 180)      { // Fits the small monitors.
              if (boardWidth <= 140 && boardHeight <= 120)    { // Fits the javelin.
                if (boardWidth <= 100 && boardHeight <= 80)   { // Fits the double wides.
                  if (boardWidth <= 76 && boardHeight <= 60)  {
                    sizes[0] = 4; sizes[1] = 2; sizes[2] = 2; // Single wide gets 4x for high-res sign front.
                  } else {
                    sizes[0] = 4; sizes[1] = 1; sizes[2] = 1; // Double wide gets 4x.
                  }
                } else {
                    sizes[0] = 3; sizes[1] = 1; sizes[2] = 1; // Triple wide gets 3x.
                }
              } else {
                    sizes[0] = 2; sizes[1] = 1; sizes[2] = 0; // Javelin gets 2x.
              }
            } else {  // Too big for anything but 2.
                    sizes[0] = 2; sizes[1] = 0; sizes[2] = 0;
            }
          } else { // Too big for anything but 1
                    sizes[0] = 1; sizes[1] = 0; sizes[2] = 0;
          }
        } else {

          // Outside editing the bands are smaller. Example: 48×27 gives 3, 1, 1; 120×100 gives 2,
          // 1, 0; 180×150 gives 1, 1, 0; larger boards give 1, 0, 0.
          if (boardWidth <= 192 && boardHeight <= 180) {      // Fits the small monitors.
            if (boardWidth <= 140 && boardHeight <= 120) {    // Fits the javelin.
              if (boardWidth <= 76 && boardHeight <= 60) {  
                sizes[0] = 3; sizes[1] = 1; sizes[2] = 1;     // Single wide gets 3x.
              } else {
                    sizes[0] = 2; sizes[1] = 1; sizes[2] = 0; // Double and Triple gets 2x.
              }
            } else { 
              sizes[0] = 1; sizes[1] = 1; sizes[2] = 0;       // Javelin, etc,, get 1.
            }
          } else { // Too big for anything but 1
            sizes[0] = 1; sizes[1] = 0; sizes[2] = 0;
          }
        }
    }
    

    @Override
    public void askToSetOverrideSchedule(String sequenceTitle,
					 boolean initateProgressDisplay) {
	
    }

    
    // Libraries hidden unless the user has full access.
    
    private void createExclusionSet()
    {
	// With full access nothing is excluded; otherwise three libraries are always hidden, plus
	// "Clipart" when solartech is set.
	if (App.hasThePower)
	    return;
	
	if (SolartechVsAgile.solartech)
	    excludedLibraries.add("Clipart");
	
	excludedLibraries.add("QuickPicks");
	excludedLibraries.add("NTCIP Graphics");
	excludedLibraries.add("NTCIP Messages");
    }
}
