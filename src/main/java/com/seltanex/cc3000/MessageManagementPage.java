/*
 * Shows every connected librarian's libraries and messages as a tree with a hidden root, then
 * librarian, library and message levels, and turns toolbar and popup actions into librarian
 * protocol requests. Each row is identified by a "unit::::library::::title" key. Copy requests are
 * recorded in copySchedule, and the LibrarianHandler registered for each librarian matches
 * incoming packets against it to fill the clipboard; per-item and per-list action queues let
 * renames, hover previews and lazy library loading wait for specific replies. Tree changes caused
 * by packets are posted to the Swing thread, and a shared progress counter drives the progress
 * bar, whose clearing replays actions deferred until a copy finished. The page also acts as the
 * media fetcher for the local unit, opening editors sized to the local board.
 */
package com.seltanex.cc3000;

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
 * Listens to its own buttons, menu items and clear timer as an ActionListener, to tree expansion,
 * selection and mouse motion for previews; run() is the Swing-thread progress refresher that the
 * progress methods post.
 */
public class MessageManagementPage extends JPanel implements ActionListener, TreeWillExpandListener, TreeSelectionListener, Runnable, MediaFetcher, MouseMotionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Tag passed to Log for this page's warnings and errors.
	 */
	private static final String LOG_ID = "MM_PAGE";	
	
	JPanel mainPane;
	
	/**
	 * Completes a message rename once the librarian has sent the message back: queued in the item
	 * queue by LibraryTreeModel.valueForPathChanged, it retitles the received copy, stores it
	 * under the new title and then deletes the old name.
	 */
	private final class ReNamer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket>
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
		public void run(LibrarianLibraryItemInsertionPacket p)
		{
			System.out.println("MessageManagementPage.ReNamer.run("+p+")");
			String library = p.getLibraryName();
			Sequence s = p.getItem();
			// Only these two sequence types expose setTitle here; any other type stops the rename
			// with nothing sent or deleted.
			if (s instanceof NestedSequence)
			{
				((NestedSequence)s).setTitle(newName);
			}
			else if (s instanceof SequenceBuffer)
			{
				((SequenceBuffer)s).setTitle(newName);
			}
			else
			{
				alert(TR.get("Unable to complete renaming the message because the message is not of a recognized type."));
				return;
			}
		
			// Sending before deleting means an IOException on the send skips the delete, so the
			// message stays under its old title instead of disappearing.
			try
			{
				librarian.sendLibraryItem(library,s);
				librarian.deleteLibraryItem(library,sequenceName);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to complete renaming of message")+" \""+newName+"\": "+ex);
			}
		}
	}
	
	/**
	 * Shows a hover preview once a requested message arrives; HoverAction creates it with the
	 * hover key that was current when the request went out.
	 */
	class MessagePreviewer implements AugmentedRunnable<LibrarianLibraryItemInsertionPacket>
	{
		private final String ms;
		
		public MessagePreviewer(String m)
		{
			ms = m;
		}
		
		public void run(LibrarianLibraryItemInsertionPacket o)
		{
			if (!ms.equals(hoverMessage))
			{
				//something must have changed and this message is no longer relevant
				return; 
			}
			
			Sequence seq = o.getItem();
			
			// The hover key has the form unit::::library::::title, so its first part picks the
			// unit's dimensions, fetcher, fonts, draw delay and environment; for example "Sign
			// A::::Main::::Hello" gives unit "Sign A".
			String[] parts = hoverMessage.split("::::");
			String unit = parts[0];
			
			showingPreview = true;
			Dimension d = dimensions.get(unit);
			
			messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), 
					d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
		}
	}
	
	/**
	 * Fills a library node with its message names when the item list arrives; treeWillExpand
	 * queues it in the handler's itemListQueue under librarian and library name, and
	 * ItemListRunner runs it on the Swing thread.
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
		
		public void run(String[] items)
		{
			// remove the placeholder child, if there is one
		
			DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();

			// Any failure here, such as the placeholder already having been removed, is ignored so
			// the items are still added.
			try
			{
				DataTree ph = libraryNode.getChild(uiPlaceholderName);
				libraryNode.removeChild(uiPlaceholderName);
				treeModel.removeNodeFromParent((MutableTreeNode)ph.getData());
			}
			catch (Exception ex)
			{
			}
			
			// Each name gets a Swing node and a matching DataTree entry; the Swing index is read
			// from the DataTree position after adding, so both views keep the same order.
			for (int i=0; i<items.length; i++)
			{
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);
				DataTree dt = new DataTree(itemNode);
				libraryNode.addChild(items[i],dt);
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
			}
			// Scrolls to the first message so a freshly expanded library shows its contents; an
			// empty list leaves the view alone.
			if (items.length>0)
			{
				tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode)libraryNode.firstChild().getData()).getPath()));
			}
		}
				
	}
	
	/**
	 * Per-unit state keyed by unit name. Because this map is sorted, it also decides the index of
	 * each librarian's node in the tree (see addLibrarian).
	 */
	private final SortedMap<String,LibrarianProtocol> librarians = new TreeMap<String,LibrarianProtocol>();
	private final SortedMap<String,Dimension> dimensions = new TreeMap<String,Dimension>();
	private final SortedMap<String,MediaFetcher> mediaFetchers = new TreeMap<String,MediaFetcher>();
	/**
	 * DataTree mirror of the Swing tree keyed by unit name; each level maps a child name to a
	 * DataTree whose data is the matching DefaultMutableTreeNode, which lets packet handlers find
	 * tree nodes by name.
	 */
	private final SortedMap<String,DataTree> librarianNodes = new TreeMap<String,DataTree>();
	/**
	 * One packet handler per unit; its queues are where renames, previews and list loads wait for
	 * replies.
	 */
	private final SortedMap<String,LibrarianHandler> librarianListeners = new TreeMap<String,LibrarianHandler>();
	
	/**
	 * Preview settings per unit, read together with dimensions and mediaFetchers when a preview is
	 * drawn.
	 */
	private final HashMap<String,OperatingEnvironment> environments = new HashMap<String,OperatingEnvironment>();
	private final HashMap<String,DisplayFontManager> fontManagers = new HashMap<String,DisplayFontManager>();
	private final HashMap<String,Integer> drawDelays = new HashMap<String,Integer>();
	
	/**
	 * Library names skipped when a library list arrives; filled once by createExclusionSet.
	 */
	private final Set<String> excludedLibraries = new HashSet<String>();
	
	/**
	 * Last received copy of each message by full unit::::library::::title key, used for instant
	 * hover previews; insertion and deletion packets drop the entry so the next hover fetches it
	 * again.
	 */
	private final HashMap<String,Sequence> messageCache = new HashMap<String,Sequence>(1024);
	
	JPanel previewPanel;
	
	JTree tree = null;
	DefaultMutableTreeNode  rootNode;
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
	
	
	ControlCenter controlCenter = null;
	
	private JFileChooser fileChooser;
	
	private JPopupMenu popup;
	/**
	 * Messages copied from librarians keyed by full key, or imported from a file keyed by title; a
	 * paste sends every value to each destination library.
	 */
	private final HashMap<String,Sequence> clipboard = new HashMap<String,Sequence>();
	/**
	 * Set once a copy has been requested and reset by any tree selection change; Save uses it to
	 * tell whether the clipboard still matches the selection.
	 */
	private boolean clipboardIsUpToDate = false;
	/**
	 * Keys the running copy still waits for: "unit::::" for a whole librarian,
	 * "unit::::library::::" for a library, and a full key for a message. Packet handlers remove a
	 * key when its reply arrives and add keys for the level below.
	 */
	private final Vector<String> copySchedule = new Vector<String>();
	/**
	 * Events deferred until the current copy's progress display clears; run() replays them.
	 */
	private final Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();
	/**
	 * True when the clipboard came from Cut, so a paste deletes the source messages; file imports
	 * reset it.
	 */
	private volatile boolean copyIsCut = false;
	private static OperatingEnvironment env;
	private static DisplayFontManager fontManager;
	/**
	 * Key of the placeholder child each unloaded library carries; while it is present the
	 * library's items have not been fetched.
	 */
	private final String uiPlaceholderName = TR.get("[UI Place Holder]");
	private final boolean sequenceRequesterMode = false;
	/**
	 * Board size used by the local editors until setLocalDimensions replaces it.
	 */
	private static int localBoardWidth = 48;
	private static int localBoardHeight = 27;
	private final DataSourcesListModel standardDataSourceModel;

	/**
	 * The hover timer fires once, 350 ms after mouseMoved last started or restarted it.
	 */
	public MessageManagementPage(ControlCenter cc)
	{
		super();
		controlCenter = cc;
		standardDataSourceModel = new SimulatedDataSourcesListModel();
		createExclusionSet();
		createGui();
		messagePreview = new MessagePreviewPopup(ControlCenter.frame);
		
		hoverTimer = new Timer(350,new HoverAction());
		hoverTimer.setRepeats(false);
	}

	/**
	 * Builds the popup menu, toolbar, librarian tree and progress bar. Each toolbar button has a
	 * matching menu item, and actionPerformed maps buttons onto items so both share one handler.
	 */
	private void createGui()
	{
		JMenuItem item;
		
		
		popup = new JPopupMenu();
		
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
		
		mainPane = this;
		JPanel pane = mainPane;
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
		
		//We don't want the toolbar to change height.
		Dimension min = toolbar.getMinimumSize();
		toolbar.setMaximumSize(new Dimension(10000, min.height));
		
		

		// The root is hidden, so librarian nodes appear as top-level rows and a visible path has
		// length 2 for a librarian, 3 for a library and 4 for a message.
		rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
		treeModel = new LibraryTreeModel(rootNode);
		tree = new JTree(treeModel);
		JScrollPane sp = scrollPane = new JScrollPane(tree);
		sp.setPreferredSize(new Dimension(300, 500));
		pane.add(sp);
		sp.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		// In-place editing lets users rename rows; LibraryTreeModel.valueForPathChanged turns each
		// edit into a librarian request.
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A single click expands a library, which triggers treeWillExpand and the lazy item fetch.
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
		// run() writes this same blank label back when it clears the bar.
		progressBar.setString(" ");
		progressBar.setStringPainted(true);
	}
	
	
	
	/**
	 * Central dispatcher for toolbar buttons, menu items and the progress clear timer. Buttons are
	 * first mapped onto their menu items, then the selection paths choose the units, libraries and
	 * messages involved; replies come back later through LibrarianHandler.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source==newButton) source = menuItemNew;
		if (source==editButton) source = menuItemEdit;
		if (source==deleteButton) source = menuItemDelete;
		if (source==cutButton) source = menuItemCut;
		if (source==copyButton) source = menuItemCopy;
		if (source==pasteButton) source = menuItemPaste;
		if (source==exportUsbKeyButton) source = menuItemSaveToUSBKey;
		if (source==exportButton) source = menuItemSave;
		if (source==importButton) source = menuItemInsertFromFile;
		
		// Both are read once up front; each branch indexes paths only up to selectionCount.
		int selectionCount = tree.getSelectionCount();
		TreePath[] paths = tree.getSelectionPaths();
		
		
		if (source==menuItemCopy || source==menuItemCut)
		{
			if (source==menuItemCut)
			{
				copyIsCut = true;
			}
			else
			{
				copyIsCut = false;
			}
			
			// The maximum starts at one step per selected row and replies raise it as libraries
			// and items are found. Example: one library of three messages starts at max 1; its
			// item list raises max to 4 and completes one step; each message adds one, reaching 4
			// and clearing the bar.
			initializeProgressDisplay(TR.get("Copying messages..."),selectionCount,true);
			clipboard.clear();
			copySchedule.clear();
			try
			{
				// go through all of the selected elements and send copy messages to all of the 
				// associated librarians specifying what we want.
			
				for (int i=0; i<selectionCount; i++)
				{
					// path[1] is the librarian node, whose string is the unit name used as key in
					// librarians.
					Object[] path = paths[i].getPath();
					
					LibrarianProtocol librarian = librarians.get(path[1].toString());
					
					// A whole librarian: its library list reply schedules each library in turn.
					if (path.length==2)
					{
						copySchedule.add(path[1]+"::::");
						librarian.requestLibraryList();
					}
					else if (path.length==3)
					{
						// A library: its item list reply schedules and requests each message.
						copySchedule.add(path[1]+"::::"+path[2]+"::::");
						librarian.requestLibraryItemList(path[2].toString());
						// ask the librarian for a list of the messages in the library
						// iterate through these messages requesting them from the librarian
					}
					else if (path.length==4)
					{
						// A single message, requested directly under its full key.
						copySchedule.add(path[1]+"::::"+path[2]+"::::"+path[3]);
						librarian.requestLibraryItem(path[2].toString(),path[3].toString());
					}
					else
					{
						System.out.println("Huh?");
						System.out.print("    selected item: ");
						for (int j=0; j<path.length; j++)
						{
							System.out.print(path[j].toString());
							if (j<(path.length-1)) System.out.print("->");
						}
						System.out.println("");
					}
				}
				// Marked before the replies arrive; Save and Edit wait for them by deferring
				// through actionQueue.
				clipboardIsUpToDate = true;
			}			
			catch (IOException ex)
			{
				abortCopy(ex);
			}
		}
		else if (source==menuItemPaste || source==menuItemInsertFromFile)
		{
			// Paste and file import share the insertion code below: both need a destination
			// selected, and import first replaces the clipboard with the file's messages.
			if (selectionCount<1)
			{
				alert("You have not selected a destination library.");
				return;
			}
			
			if (source==menuItemInsertFromFile)
			{
				// The chooser is one field shared with export, so whichever creates it first sets
				// its filter.
				if (fileChooser==null)
				{
					fileChooser = new JFileChooser();
					fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"),new String[]{"stb","sti"}));
				}
				int ret = fileChooser.showOpenDialog(ControlCenter.frame);
				if (ret!=JFileChooser.APPROVE_OPTION) return;
				
				try
				{
					File file = fileChooser.getSelectedFile();
					if (!file.exists())
					{
						alert(TR.get("Unable to load file: no such file."));
						return;
					}
					
					String ext = ExtensionFilter.getExtension(file);
					// A .sti file is read whole, converted into one SequenceBuffer and passed
					// through the import dialog; a null result from the dialog returns with the
					// clipboard untouched.
					if ("sti".equals(ext))
					{
			    		RandomAccessFile f = new RandomAccessFile(file, "r");
			    		try
			    		{
							int len = (int)f.length();
							byte[] b = new byte[len];
							f.readFully(b);
							SequenceBuffer sb = FirstGenerationArchive.convert(b);
							FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(ControlCenter.frame, fontManager, env);
							sb = d.getSequence(sb);
							d.dispose();
							if (sb==null) return;
							clipboard.clear();
							copyIsCut = false;
							clipboard.put(sb.getTitle(),sb);
			    		}
			    		finally
			    		{
			    			f.close();
			    		}
					}
					else if ("stb".equals(ext))
					{
		    			// A bundle can hold several messages; each goes in under its title, so two
		    			// messages with the same title keep only the later one.
		    			FileInputStream in = new FileInputStream(file);
		    			MessageBundle bundle = new MessageBundle(in);
		    			in.close();
		    			Vector<?> messages = bundle.getMessages();
		    			int count = messages.size();
		    			clipboard.clear();
		    			copyIsCut = false;
		    			for (int i=0; i<count; i++)
		    			{
		    				Sequence s = (Sequence)messages.get(i);
		    				clipboard.put(s.getTitle(),s);
		    			}
					}
					else if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext))
					{
						Image img = Image.getImage(file);
						String title = file.getName();
						int i = title.lastIndexOf('.');
						title = title.substring(0,i);
						Message msg = new Message(img,title,2000);
						clipboard.clear();
		    			copyIsCut = false;
						clipboard.put(title,msg);
					}
					else
					{
						alert(TR.get("Unsupported file format: ")+ext);
						return;
					}
				}
				catch (IllegalArgumentException ex)
				{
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
				// Plain paste needs a non-empty clipboard from an earlier copy or import.
				if (clipboard.size()<=0)
				{
					alert(TR.get("There are currently no messages in the clipboard."));
					return;
				}
			}
			
			// Every destination must be a library or a message inside one, which stands for its
			// library. Destinations are collected as unit::::library so a library hit by several
			// selected rows counts once.
			Set<String> librariesHit = new HashSet<String>(selectionCount);
			for (int i=0; i<selectionCount; i++)
			{
				Object[] path = paths[i].getPath();
				if (path.length<3)
				{
					alert(TR.get("You have not selected a destination library."));
					return;
				}
				String name = path[1] + "::::" + path[2];
				librariesHit.add(name);
			}

			// Each message counts twice per library: once when sent here and once when the
			// librarian acknowledges it. Example: 3 messages into 2 libraries gives a maximum of
			// 12.
			int progressTotal = 2*librariesHit.size()*clipboard.size();
			
			initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);
			
			// The set is reused to skip repeated libraries in the sending loop.
			librariesHit.clear();
			Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
			
			for (int i=0; i<selectionCount; i++)
			{
				try
				{
					Object[] path = paths[i].getPath();
					String name = path[1] + "::::" + path[2];
					if (librariesHit.contains(name)) continue;
					librariesHit.add(name);
					LibrarianProtocol librarian = librarians.get(path[1].toString());
					
					for (String key : clipboard.keySet())
					{
						Sequence seq = clipboard.get(key);
						librarian.sendLibraryItem(path[2].toString(), seq);
						updateProgress(1);
						// For a cut, records each destination key so the deletion pass leaves
						// alone a message pasted back to the place it came from.
						if (copyIsCut) messagesInserted.add(path[1]+"::::"+path[2]+"::::"+seq.getTitle());
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					alert(TR.get("Unable to copy messages: ")+ex);
				}
			}
			
			// After a cut paste, each clipboard key names a source message; its parts choose the
			// librarian and library to delete it from.
			if (copyIsCut)
			{
				Set<String> deletedLibraries = new HashSet<String>(selectionCount);
				for (String key : clipboard.keySet())
				{
					// A message pasted back under its own key is the new copy, so it is kept.
					if (messagesInserted.contains(key))
						continue;
					try
					{
						String[] path = key.split("::::");
						String libID = path[0]+"::::"+path[1];
						LibrarianProtocol librarian = librarians.get(path[0].toString());
						if (path.length==2)
						{
							System.out.println("Deleted "+libID);
							deletedLibraries.add(libID);
							librarian.deleteLibrary(path[2].toString());
						}
						else if (path.length == 3)
						{
							// check to see if the library was deleted, in which case we don't
							// have to try to delete the items we copied out of it
							if (deletedLibraries.contains(libID))
							{
								updateMaximum(-1);
							}
							else
							{
								librarian.deleteLibraryItem(path[1].toString(),path[2].toString());
							}
						}
						else
						{
							Log.warn(LOG_ID, "MessageManagementPage.actionPerformed: huh? we've been asked to delete something which has a path length of "+path.length);
						}
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
			}
		}
		else if (source==menuItemSave || source==menuItemSaveToUSBKey)
		{
			int count = clipboard.size();
			// Save needs a clipboard matching the selection. If nothing was copied, or the
			// selection changed since the copy, the event is queued and a copy started; run()
			// replays the save when the copy's progress clears.
			if (count<=0 || (selectionCount>0 && !clipboardIsUpToDate))
			{
				//there is nothing in the clipboard; maybe it wasn't copied at all, or maybe
				//the user has changed their selection since the copy.
				if (selectionCount>0)
				{
					// in either case, we'll copy the things that have been selected now.
					
					actionQueue.add(ev);
					actionPerformed(new ActionEvent(menuItemCopy,1,""));
					return;
				}
				else
				{
					alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
					return;
				}
			}
			
			// Created here only if import has not already created the shared chooser; the default
			// messages.stb name is set only in that case.
			if (fileChooser==null)
			{
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"),"stb"));
				if (source==menuItemSaveToUSBKey)
				{
					fileChooser.setSelectedFile(new File("messages.stb"));
				}
			}
			
			try
			{
				MessageBundle bundle = new MessageBundle();
				// The bundle is built before the dialog, from whatever the clipboard holds at this
				// moment.
				for (Iterator<Sequence> i = clipboard.values().iterator(); i.hasNext();)
				{
					Sequence s = i.next();
					System.out.println("Adding "+s);
					bundle.addSequence(s);
				}
				int ret = fileChooser.showSaveDialog(ControlCenter.frame);
				if (ret==JFileChooser.APPROVE_OPTION)
				{
					File f = fileChooser.getSelectedFile();
					// USB export always writes messages.stb in the chosen folder, whatever file
					// name was typed.
					if (source==menuItemSaveToUSBKey)
					{
						f = new File(f.getParent()+File.separatorChar+"messages.stb");
					}
					else
					{
						// Normal export refuses .sti and appends .stb to any other extension:
						// "signs" becomes "signs.stb" and "signs.txt" becomes "signs.txt.stb".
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
					// Only an exact "Version 1" answer writes with format argument 0; any other
					// answer, including the default "Version 2", writes with 1.
					DismissableOptionDialog dod = new DismissableOptionDialog(ControlCenter.frame, ControlCenter.preferences);
					String[] options = {"Version 2", "Version 1"};
					String version = dod.getChoice(TR.get("Save with message format:"), options, "Version 2");

					FileOutputStream out = new FileOutputStream(f);
					if (options[1].equals(version))
					{
						bundle.write(out,0);
					}else{
						bundle.write(out,1);
					}
					out.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				alert(TR.get("Unable to save messages to file: ")+ex);
			}
		}
		else if (source==menuItemNew)
		{
			// The new message goes to every selected library, and librarian rows are skipped. One
			// media fetcher opens the editor, taken from the unit with the smallest board among
			// those selected.
			if (selectionCount<1)
			{
				alert(TR.get("You have not selected a library to put the new message into."));
				return;
			}
			
			MediaFetcher mf = null;
			Dimension d = null;
			ArrayList<String> units = new ArrayList<String>();
			ArrayList<String> libs = new ArrayList<String>();

			
			for (int i=0; i<selectionCount; i++)
			{
				Object[] path = paths[i].getPath();
				String unitName = path[1].toString();
				if (path.length>=3)
				{
					String libraryName = path[2].toString();
					units.add(unitName);
					libs.add(libraryName);
					if (!mediaFetchers.containsKey(unitName))
					{
						alert(TR.get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
						return;
					}
					if (d==null)
					{
						mf = mediaFetchers.get(unitName);
						d = dimensions.get(unitName);
					}
					else
					{
						Dimension tmp = dimensions.get(unitName);
						// Boards are compatible only when one fits inside the other. Example:
						// 96x16 then 48x27 is narrower but taller, so it is refused; 96x32 then
						// 48x27 fits inside and becomes the chosen size.
						if ((tmp.width<d.width && tmp.height>d.height) || (tmp.width>d.width && tmp.height<d.height))
						{
							alert(TR.get("The units which you have selected are not of compatible sizes. You cannot create a message on them all at once, and must select them and create the message for them individually."));
							return;
						}
						else if (tmp.width<=d.width && tmp.height<=d.height)
						{
							d = tmp;
							mf = mediaFetchers.get(unitName);
						}
					}
				}				
			}
			// Null when only librarian rows were selected, since no library set the fetcher.
			if (mf==null)
			{
				alert(TR.get("Unable to get the media creation component."));
				return;
			}
			// The handler sends the finished message to each unit and library pair collected
			// above, matched by list position.
			mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units,libs));
		}
		else if (source==menuItemEdit)
		{
			if (selectionCount>1)
			{
				alert(TR.get("You may select only one message for editing."));
				return;
			}
			
			if (selectionCount<1)
			{
				alert(TR.get("You must select a message in order to edit it."));
				return;
			}
			
			
			// Editing needs exactly this one message in the clipboard. Otherwise the event is
			// queued and a copy started; when the copy's progress clears, run() replays it and the
			// message is then in the clipboard.
			int count = clipboard.size();
			Object[] path = paths[0].getPath();
			if (!(count==1 && path.length==4 && clipboard.containsKey(path[1]+"::::"+path[2]+"::::"+path[3])))
			{
				actionQueue.add(ev);
				actionPerformed(new ActionEvent(menuItemCopy,1,""));
				return;
			}
			else
			{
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
				// The clipboard is cleared once the editor has the message, so the next Edit
				// fetches a fresh copy.
				mf.getSequence(TR.get("Edit Sequence"),new EditSequenceHandler(units,libraries), clipboard.get(path[1]+"::::"+path[2]+"::::"+path[3]));
				clipboard.clear();
			}
		}
		else if (source==menuItemDelete)
		{
			if (selectionCount<1)
			{
				alert(TR.get("You have not selected any messages."));
				return;
			}
			
			int ret = JOptionPane.showConfirmDialog(ControlCenter.frame, 
					TR.get("Are you sure that you wish to delete the selected items?"),
					TR.get("Delete Confirmation"),JOptionPane.YES_NO_OPTION);
			if (ret!=JOptionPane.YES_OPTION) return;
			
			// One step per selected row: each library or message deletion is completed by the
			// librarian's deletion packet, and rows that send nothing lower the maximum instead.
			initializeProgressDisplay(TR.get("Inserting messages..."), selectionCount, true);
			Set<String> deletedLibraries = new HashSet<String>(selectionCount);
			
			for (int i=0; i<selectionCount; i++)
			{
				Object[] path = paths[i].getPath();
				
				// Librarian rows cannot be deleted; the alert shows only when that row is the
				// whole selection, and the maximum still shrinks so the bar can complete.
				if (path.length<=2)
				{
					if (paths.length==1) alert(TR.get("You cannot delete a librarian."));
					updateMaximum(-1);
				}
				else
				{
					String libID = path[1] + "::::" + path[2];
					LibrarianProtocol librarian = librarians.get(path[1].toString());
					try
					{
						// Deleting a library asks again, because its messages go with it.
						if (path.length==3)
						{
							ret = JOptionPane.showConfirmDialog(ControlCenter.frame, 
									TR.get("If you delete a library, all messages in it will also be deleted.\n")+
									TR.get("Are you sure that you wish to delete library \"")+path[2]+"\"?",
									TR.get("Delete Confirmation"),JOptionPane.YES_NO_OPTION);
							if (ret!=JOptionPane.YES_OPTION) 
							{
								updateMaximum(-1);
							}
							else
							{
								deletedLibraries.add(libID);
								librarian.deleteLibrary(path[2].toString());
							}
						}
						else if (path.length==4)
						{
							// A message whose library was deleted earlier in this loop needs no
							// separate request.
							if (deletedLibraries.contains(libID))
							{
								updateMaximum(-1);
							}
							else
							{
								librarian.deleteLibraryItem(path[2].toString(),path[3].toString());
							}
						}
						else
						{
							System.out.println("MessageManagementPage.actionPerformed: huh? we've been asked to delete something which has a path length of "+path.length);
						}
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						alert(TR.get("Unable to delete \"")+path[path.length-1]+"\": "+ex);
					}
				}
			}
		}
		else if (source==menuItemNewLibrary)
		{
			if (selectionCount<1)
			{
				alert(TR.get("You have not selected a librarian."));
				return;
			}
			
			// The dialog title names the first selected librarian, but the library is created on
			// every distinct librarian in the selection.
			String lib = JOptionPane.showInputDialog(ControlCenter.frame,
					TR.get("Please provide a name for the new library:"),
					TR.get("New Library on ")+paths[0].getPath()[1],
					JOptionPane.PLAIN_MESSAGE);

			if (lib==null || lib.length()<=0) return;
			
			// Keyed by the librarian node, so each librarian gets one creation request however
			// many of its rows are selected.
			Set<Object> librariansHit = new HashSet<Object>(selectionCount);
			
			// Create the library on all the different librarians that are used in this operation
			
			for (int i=0; i<selectionCount; i++)
			{
				try
				{
					Object[] path = paths[i].getPath();
					if (librariansHit.contains(path[1])) continue;
					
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
		else if (source==clearTimer)
		{
			clearTimer.stop();
			max=-1;		
			SwingUtilities.invokeLater(this);  // clear the progress
		}
		else
		{
			System.out.println("Huh? (source == "+source+")");
		}
	}
	
	/**
	 * Receives the message from the editor and sends it to each destination; units and libraries
	 * are parallel lists filled together.
	 */
	private class EditSequenceHandler implements SequenceRequester
	{
		ArrayList<String> units;
		ArrayList<String> libraries;

		public EditSequenceHandler(ArrayList<String> units, ArrayList<String> libs)
		{
			this.units = units;
			libraries = libs;
		}
		
		public boolean handleRequestedSequence(Sequence seq)
		{
			// A null sequence means the editor produced nothing; returning true reports no
			// failure.
			if (seq==null) return true;
			boolean success = true;
			// Two steps per destination, as in paste: the send and the librarian's insertion
			// acknowledgement.
			int progressTotal = 2*units.size();
			initializeProgressDisplay(TR.get("Inserting message..."), progressTotal, true);
			for (int i=0;i<units.size();i++) 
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
	 * The local unit is registered under a space followed by the application name; the leading
	 * space sorts it ahead of unit names that begin with any higher character.
	 */
	public void setOperatingEnvironment(OperatingEnvironment e)
	{
		env = e;
		environments.put(" "+ControlCenter.APP_NAME,e);
	}
	
	public void setFontManager(DisplayFontManager fm)
	{
		fontManager = fm;
		fontManagers.put(" "+ControlCenter.APP_NAME, fm);
	}
	
	public void setLocalMediaFetcher(MediaFetcher mf)
	{
		
		mediaFetchers.put(" "+ControlCenter.APP_NAME,mf);
	}
	
	public void setLocalLibrarian(LibrarianProtocol ll)
	{
		addLibrarian(ll," "+ControlCenter.APP_NAME);
	}

	/**
	 * Makes this page the local unit's media fetcher, replacing one set by setLocalMediaFetcher if
	 * that ran first, and records the board size used by the local editors.
	 */
	public void setLocalDimensions(int width, int height)
	{
		localBoardWidth = width;
		localBoardHeight = height;
		mediaFetchers.put(" "+ControlCenter.APP_NAME,this);
		dimensions.put(" "+ControlCenter.APP_NAME,new Dimension(width,height));
		drawDelays.put(" "+ControlCenter.APP_NAME,10);
	}
	
	public void setLibrarian(LibrarianProtocol librarian, String name)
	{
		addLibrarian(librarian,name);
	}
	
	/**
	 * Registers a unit's librarian and creates its packet handler; once the tree exists, adds its
	 * node on the Swing thread and asks for its library list. Re-adding the same protocol object
	 * under the same name does nothing.
	 */
	public void addLibrarian(LibrarianProtocol librarian, String name)
	{
		synchronized (librarians)
		{
			if (librarians.get(name)==librarian) return;
		}
		
		int location;
		
		synchronized (librarians)
		{
			librarians.put(name,librarian);
			LibrarianHandler listener = new LibrarianHandler(librarian,name);
			librarianListeners.put(name,listener);
			// headMap counts the names sorting before this one, which is the node's index among
			// the sorted librarian nodes. Example: with "A" and "C" present, adding "B" gives
			// location 1.
			location = librarians.headMap(name).size();
		}
		
		if (tree!=null)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					synchronized(tree)
					{
						DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
						DataTree dt = new DataTree(librarianNode);
						librarianNodes.put(name,dt);
						treeModel.insertNodeInto(librarianNode, rootNode, location);
						tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
						tree.collapseRow(0);
						tree.expandRow(0);
						
						// The list is requested after the node and its DataTree exist, so the
						// reply, also handled on the Swing thread, can find them.
						try
						{
							librarian.requestLibraryList();
						}
						catch (IOException e)
						{
							alert(TR.get("Unable to fetch library list for library ")+name+": "+e);
						}
					}
				}
			});
		}
		try
		{
			// The handler falls back to the active library when a packet carries an empty library
			// name.
			librarian.queryActiveLibrary();
		}
		catch (IOException ex)
		{
			alert(TR.get("Error in querying active library:")+" "+ex);
		}

	}
	
	/**
	 * Removes the unit's node if it is still attached, then detaches its packet handler from the
	 * protocol and forgets the protocol.
	 */
	public void removeLibrarian(String name)
	{
		if (tree!=null)
		{
			synchronized(tree)
			{
				DataTree tree = librarianNodes.get(name);
				if (tree != null) {
					MutableTreeNode node = (MutableTreeNode)tree.getData();
					if (node!=null && node.getParent() != null) {
						treeModel.removeNodeFromParent(node);
					}
				}
			}
		}
		
		LibrarianHandler h = librarianListeners.get(name);
		librarianListeners.remove(name);
		synchronized (librarians)
		{
			LibrarianProtocol protocol = librarians.get(name);
			if (h!=null)
			{
				protocol.removeListener(h);
			}
			librarians.remove(name);
		}
	}
	
	/**
	 * Also drops the unit's fetcher, board size, fonts and environment.
	 */
	public void removeUnit(String name)
	{
		removeLibrarian(name);
		mediaFetchers.remove(name);
		dimensions.remove(name);
		fontManagers.remove(name);
		environments.remove(name);
	}
	
	public void setDimensions(String name, String panel, int width, int height)
	{
		setUnitBoardDimensions(name,panel,width,height);
	}
	
	public void setUnitBoardDimensions(String name, String panel, int width, int height)
	{
		dimensions.put(name,new Dimension(width,height));
	}
	
	public void unsetUnitBoardDimensions(String name)
	{
		dimensions.remove(name);
	}

	public void setMediaFetcher(String name, MediaFetcher fetcher)
	{
		setUnitMediaFetcher(name,fetcher);
	}
	
	public void setUnitMediaFetcher(String name, MediaFetcher fetcher)
	{
		mediaFetchers.put(name,fetcher);
	}
	
	public void unsetUnitMediaFetcher(String name)
	{
		mediaFetchers.remove(name);
	}
	
	public void setUnitFontManager(String name, DisplayFontManager fm)
	{
		fontManagers.put(name, fm);
	}
	
	public void setUnitOperatingEnvironment(String name, OperatingEnvironment env)
	{
		environments.put(name, env);
	}
	
	public void setUnitDrawTime(String name, int delay)
	{
		drawDelays.put(name, delay);
	}

	
	/**
	 * Any selection change means the clipboard may no longer match what is selected.
	 */
	public void valueChanged(TreeSelectionEvent event)
	{
		clipboardIsUpToDate = false;
	}
	
	/**
	 * Loads a library's messages the first time it is expanded. The ListLoader is queued before
	 * the request so the reply, matched by librarian and library name, finds it; once the
	 * placeholder is gone, later expansions send nothing.
	 */
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
	{
		Object[]  path = event.getPath().getPath();
		
		if (path.length == 3)
		{
			String librarian = path[1].toString();
			String library = path[2].toString();
			// only fetch the items while the library still shows its placeholder
			if (librarianNodes.get(librarian).getChild(library).getChild(uiPlaceholderName)!=null)
			{
				librarianListeners.get(librarian).itemListQueue.queueAction(librarian, library, new ListLoader(librarian,library));
				try
				{
					librarians.get(librarian).requestLibraryItemList(library);
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to fetch library list for library ")+library+TR.get(" in librarian ")+librarian+".\n\n"
					+TR.get("Please reconnect and try again."));
				}
			}
		}		
	}
	
	/**
	 * Abandons the whole copy: the partial clipboard, pending keys, progress display and deferred
	 * Save or Edit events are all dropped.
	 */
	private void abortCopy(Exception ex)
	{
		clipboard.clear();
		copySchedule.clear();
		clearProgress();
		actionQueue.clear();
		
		alert(TR.get("Unable to copy messages: ")+ex+"\n\n"+TR.get("Please reconnect and try again."));
		ex.printStackTrace();
	}
	
	public void treeWillCollapse(TreeExpansionEvent  e)
	{
	}
	
	
	
	
	
	/**
	 * Receives one unit's librarian packets. It completes copy steps by matching copySchedule keys
	 * built from copyName, keeps messageCache and the tree in step with insertions and deletions,
	 * and runs actions waiting in its queues.
	 */
	class LibrarianHandler
		extends LibrarianPacketHandler
	{
		/**
		 * Carries the follow-up requests a copy makes; it is assigned through setProtocolHandler
		 * rather than by the constructor.
		 */
		public  LibrarianProtocol protocol;
		public  void setProtocolHandler(LibrarianProtocol p)
		{
			this.protocol = p;
		}
		/**
		 * itemQueue holds actions waiting for one message by library and title; itemListQueue
		 * holds actions waiting for a library's item list by unit and library.
		 */
		public DoubleMappedActionQueue itemQueue = new DoubleMappedActionQueue();
		public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
		public String name;

		private final String copyName;
		/**
		 * Library named by the last active-library packet, used for packets whose library name is
		 * null or empty.
		 */
		private String activeLibrary = "";
		
		public LibrarianHandler(LibrarianProtocol protocol, String name)
		{
			// Registers itself on the protocol immediately; removeLibrarian takes it off again.
			protocol.addListener(this);
			this.name = name;
			copyName = name+"::::";
		}

		public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
		{
			activeLibrary = p.getLibraryName();
		}

		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			final String library = p.getLibraryName();
			final Sequence seq = p.getItem();
			final String title = seq.getTitle();
			
			// Every received message is cached under its full key for hover previews, whether or
			// not a copy asked for it.
			final String cn = copyName+library+"::::"+title;
			messageCache.put(cn,seq);
			// If a copy waits for this message, it moves into the clipboard and counts one step.
			if (copySchedule.contains(cn))
			{
				copySchedule.remove(cn);
				clipboard.put(cn,seq);
				updateProgress(1);
			}
			
			// Update the tree in the Swing thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DataTree libraryNode = librarianNodes.get(name).getChild(library);
					// Adds the row only when its library is in the tree and has no row of that
					// title yet, so repeated fetches add no duplicate rows.
					if (libraryNode!=null && libraryNode.getChild(title) == null) {
						DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
						
						DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
						DataTree dt = new DataTree(itemNode);
						libraryNode.addChild(title,dt);
						treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
					}
				}
			});

			
			// run any actions waiting for this item
			itemQueue.runQueue(library, title, p);
		}
		
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			String library = p.getLibraryName();

			// An empty library name means the librarian's active library.
			if (library==null || "".equals(library)) library = activeLibrary;
			String title = p.getTitle();
			
			String cn = copyName+library+"::::"+title;
			// Dropping the cached copy makes the next hover fetch the new content.
			if (messageCache.containsKey(cn))
			{
				messageCache.remove(cn);
			}
			
			// Second of the two steps each inserted message contributes to paste and edit
			// progress.
			updateProgress(1);
			
			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);
			
			// A library still holding its placeholder gets no row here, since expanding it fetches
			// the full list.
			if (libraryNode!=null && libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null) {
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)libraryNode.getData();
				
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
				DataTree dt = new DataTree(itemNode);
				libraryNode.addChild(title,dt);
				treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
			}
			});
		}
		
		/**
		 * Runs, on the Swing thread, the list actions queued for this unit and library, passing
		 * them the item names.
		 */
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
		/**
		 * On the Swing thread, adds a node with a placeholder child for each listed library not
		 * yet shown and not excluded. If a copy of this whole librarian is pending, each such
		 * library adds one step to the maximum and has its item list requested; the librarian's
		 * own step completes after the loop.
		 */
		public void libraryListPacket(LibrarianLibraryListPacket  p)
		{
			SwingUtilities.invokeLater(new Runnable()
			{	
				public void run()
				{
					String[] libraries = p.getLibraries();

					DataTree librarianNode = librarianNodes.get(name);

					boolean toCopy = false;
					if (copySchedule.contains(copyName))
					{
						toCopy = true;
						copySchedule.remove(copyName);
					}

					for (String library: libraries)
					{
						// Excluded libraries are neither shown nor copied.
						if (excludedLibraries.contains(library)) continue;
						if (!librarianNode.hasChild(library))
						{
							DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(library);
							DataTree dt = new DataTree(libraryNode);
							librarianNode.addChild(library,dt);
							treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode)librarianNode.getData(), librarianNode.getChildPosition(library));
							
							DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
							dt.addChild(uiPlaceholderName,new DataTree(ph));
							treeModel.insertNodeInto(ph, libraryNode, 0);
						}
						
						if (toCopy)							
						{
							try
							{
								updateMaximum(1);
								copySchedule.add(copyName+library+"::::");							
								protocol.requestLibraryItemList(library);
							}
							catch (IOException ex)
							{
								abortCopy(ex);
							}
						}
					}
					if (toCopy) updateProgress(1);
				}
			});
		}
		/**
		 * If a copy of this library is pending, the maximum grows by one per message, the
		 * library's own step completes, and every message is scheduled and requested. Example: a
		 * list of 5 items adds 5 to the maximum and 1 to progress.
		 */
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			String lib = p.getLibraryName();
			String cn = copyName+lib+"::::";
			if (copySchedule.contains(cn))
			{
				try
				{
					copySchedule.remove(cn);
					String[] items = p.getItems();
					updateMaximum(items.length);
					updateProgress(1);
					for (int i=0; i<items.length; i++)
					{
						copySchedule.add(cn+items[i]);							
						protocol.requestLibraryItem(lib,items[i]);
					}
				}
				catch (IOException ex)
				{
					abortCopy(ex);
				}
			}
			
			// run the queued list actions in the swing thread so they can load the data into the tree
			SwingUtilities.invokeLater(new ItemListRunner(p));
		}
		/**
		 * Adds the new library on the Swing thread with a placeholder, so its messages load on
		 * first expansion like any other library.
		 */
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p)
		{
			String libraryName = p.getLibraryName();
			System.out.println("MessageManagementPage.libraryCreationPacket: "+libraryName);
			SwingUtilities.invokeLater(() -> {
			DataTree librarianNode = librarianNodes.get(name);
			DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraryName);
			DataTree dt = new DataTree(libraryNode);
			librarianNode.addChild(libraryName,dt);
			treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode)librarianNode.getData(), librarianNode.getChildPosition(libraryName));
			
			DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
			dt.addChild(uiPlaceholderName,new DataTree(ph));
			treeModel.insertNodeInto(ph, libraryNode, 0);
			});
		}
		/**
		 * Counts one delete step and removes the library row if it is shown.
		 */
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p)
		{
			updateProgress(1);
			String library = p.getLibraryName();
			SwingUtilities.invokeLater(() -> {
			DataTree librarianNode = librarianNodes.get(name);
			DataTree libraryNode = librarianNode.getChild(library);
			if (libraryNode!=null)
			{
				librarianNode.removeChild(library);
				treeModel.removeNodeFromParent((MutableTreeNode)libraryNode.getData());
			}
			});
		}
		/**
		 * Completes one delete step, drops the cached message and removes its row; as with
		 * insertions, an empty library name means the active library.
		 */
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			updateProgress(1);
			String library = p.getLibrary();
			if (library==null || "".equals(library)) library = activeLibrary;
			String title = p.getTitle();
			
			String cn = copyName+library+"::::"+title;
			if (messageCache.containsKey(cn))
			{
				messageCache.remove(cn);
			}
			
			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);
			if (libraryNode==null) return;
			libraryNode.getData();
			DataTree item = libraryNode.getChild(title);
			if (item!=null)
			{
				libraryNode.removeChild(title);
				treeModel.removeNodeFromParent((MutableTreeNode)item.getData());
			}
			});
		}
		/**
		 * Same cache and tree cleanup as the deletion acknowledgement, without a progress step.
		 */
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
		{
			String library  = p.getLibraryName();
			
			if (library==null || "".equals(library)) library = activeLibrary;
			String title = p.getItemName();
			
			String cn = copyName+library+"::::"+title;
			if (messageCache.containsKey(cn))
			{
				messageCache.remove(cn);
			}
			
			final String lib = library;
			SwingUtilities.invokeLater(() -> {
			DataTree libraryNode = librarianNodes.get(name).getChild(lib);
			if (libraryNode==null) return;
			libraryNode.getData();
			DataTree item = libraryNode.getChild(title);
			if (item!=null)
			{
				libraryNode.removeChild(title);
				treeModel.removeNodeFromParent((MutableTreeNode)item.getData());
			}
			});
		}
	}
	
	/**
	 * Popup triggers are checked on both press and release because platforms differ in which event
	 * reports isPopupTrigger.
	 */
	class PopupListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent ev)
		{
			showPopupMenu(ev);
			if (!ev.isPopupTrigger() && ev.getButton()==MouseEvent.BUTTON1 && ev.getClickCount()==2)
			{
				doubleClick(ev);
			}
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
				TreePath path = tree.getClosestPathForLocation(x,y);
				Object[] pathObjects = path.getPath();
				boolean alreadySelected = false;
				if (paths!=null)
				{
					for (int i=0; i<paths.length; i++)
					{
						if (Arrays.equals(paths[i].getPath(),pathObjects))
						{
							alreadySelected = true;
						}
					}
				}
				// Right-clicking a row outside the selection selects only that row; inside it, the
				// multiple selection is kept for the menu action.
				if (!alreadySelected)
				{
					tree.setSelectionPath(path);
				}
				popup.show(ev.getComponent(),x,y);
			}
		}
		
		/**
		 * Double-clicking a message row selects it and opens the editor through the same path as
		 * the Edit button.
		 */
		private void doubleClick(MouseEvent ev)
		{
			int x = ev.getX();
			int y = ev.getY();
			TreePath path = tree.getClosestPathForLocation(x,y);
			Object[] pathObjects = path.getPath();
			if (pathObjects.length==4)
			{
				tree.setSelectionPath(path);
				actionPerformed(new ActionEvent(editButton,0,"clicked"));
			}
		}
	}


	/**
	 * Turns in-place edits into librarian requests; the super method is not called, so the edited
	 * node keeps its old text here.
	 */
	private final class LibraryTreeModel extends DefaultTreeModel
	{
		private static final long serialVersionUID = 1L;

		public LibraryTreeModel(TreeNode node)
		{
			super(node);
		}
		
		public void valueForPathChanged(TreePath treePath, Object newValue)
		{
			Object[] path = treePath.getPath();
			if (path.length==0) return;
			String librarianName = path[1].toString();
			String newName = newValue.toString();
			// Unit rows cannot be renamed.
			if (path.length==2)
			{
				alert(TR.get("You are not permitted to rename units through this interface."));
				return;
			}
			
			LibrarianProtocol librarian = librarians.get(path[1].toString());
			String library  = path[2].toString();
			// A library rename is refused when a sibling library already has the new name;
			// otherwise the librarian is asked to rename it.
			if (path.length==3)
			{
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[1];
				boolean alreadyExists = false;
				for (Enumeration<?> e = n.children(); e.hasMoreElements();)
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
					librarian.renameLibrary(library,newName);
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to rename library: ")+ex);
					ex.printStackTrace();
				}
				return;
			}

			String sequence  = path[3].toString();
			// A message rename needs the message's content: a ReNamer is queued before the
			// request, and when the message arrives it sends the retitled copy and deletes the old
			// name.
			if (path.length==4)
			{
				boolean alreadyExists = false;
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)path[2];
				for (Enumeration<?> e = n.children(); e.hasMoreElements();)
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
				
				ReNamer r = new ReNamer(librarian,sequence,newName);
				DoubleMappedActionQueue itemQueue = librarianListeners.get(librarianName).itemQueue;
				
				itemQueue.queueAction(library,sequence,r);
				try
				{
					librarian.requestLibraryItem(library,sequence);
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

    // Show a preview of the message when the user hovers over it in the tree.

	@Override
	public void mouseDragged(MouseEvent ev)
	{
		// Do nothing when dragged
	}

	/**
	 * Tracks which message row the pointer is over. A new row hides any preview and restarts the
	 * 350 ms timer; moving within the same row before a preview shows restarts it too, so the
	 * preview waits until the pointer rests. Leaving message rows clears hoverMessage and hides
	 * the preview.
	 */
	@Override
	public void mouseMoved(MouseEvent ev)
	{
		TreePath treePath = tree.getPathForLocation(ev.getX(), ev.getY());
		if (treePath!=null)
		{
			Object[] path = treePath.getPath();
			if (path.length == 4)
			{
				String messageName = path[1]+"::::"+path[2]+"::::"+path[3];
				boolean calculatePosition = false;
				if (hoverMessage==null)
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
				{
					hoverTimer.restart();
				}
				
				if (calculatePosition)
				{
					// Places the preview at the row's right edge in screen coordinates: tree
					// bounds minus the viewport scroll offset plus the scroll pane's screen
					// origin. Example: bounds x 20, width 80, y 100, scrolled to (0,40), pane at
					// (300,200) gives (400,260).
					Rectangle bounds = tree.getPathBounds(treePath);
					
					Point origin = scrollPane.getViewport().getViewPosition();
					Point screenOrigin = scrollPane.getLocationOnScreen();
					hoverPosition = new Point(bounds.x+bounds.width-origin.x+screenOrigin.x, bounds.y-origin.y+screenOrigin.y);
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
		
		if (showingPreview && hoverMessage==null)
		{
			messagePreview.hide();
		}
	}

	/**
	 * Timer callback: previews straight from messageCache when the message is cached, otherwise
	 * queues a MessagePreviewer and requests the message, which libraryItemInsertionPacket caches
	 * and hands to the previewer.
	 */
	class HoverAction implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			if (hoverMessage==null) return;
			String[] parts = hoverMessage.split("::::");
			String unit    = parts[0];
			String library = parts[1];
			String message = parts[2];
			
			if (messageCache.containsKey(hoverMessage))
			{
				showingPreview = true;
				Dimension d = dimensions.get(unit);
				messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit), 
						d.width, d.height, fontManagers.get(unit), drawDelays.get(unit), environments.get(unit));
			}
			else
			{
				LibrarianProtocol librarian = librarians.get(unit);
				if (librarian!=null)
				{
					DoubleMappedActionQueue itemQueue = librarianListeners.get(unit).itemQueue;
					
					itemQueue.queueAction(library, message, new MessagePreviewer(hoverMessage));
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

	/**
	 * Hover state: whether a preview has been shown, the key of the row under the pointer, and
	 * where the preview goes.
	 */
	private boolean showingPreview = false;
	private String hoverMessage = null;
	private Point hoverPosition = new Point(0,0);
	private final Timer hoverTimer;

	private final MessagePreviewPopup messagePreview;
	
// Now to deal with the alert

	void alert(String text)
	{
		// Posted to the Swing thread so packet handlers and other threads can report errors
		// without blocking.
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
			JOptionPane.showMessageDialog(ControlCenter.frame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}	

	
    // Now to deal with the management of the progress monitor.
    
    volatile int progress = -1;
    /**
     * -1 means no progress display is active; progress, max and clearOnMax are volatile because
     * packet handlers change them while run() reads them on the Swing thread.
     */
    volatile int max = -1;
    volatile boolean clearOnMax = false;
    private Timer clearTimer;
    /**
     * progressID numbers each initialized display so clearProgress(id) can clear only the display
     * it started; a clearID of -1 clears any display.
     */
    private int progressID = 0;
    private int clearID = -1;
    
    
	public int initializeProgressDisplay(String label, int max)
	{
		return initializeProgressDisplay(label,max,true);
	}
	
	/**
	 * Sets the bar directly rather than through run(). The returned id is masked to 28 bits so it
	 * stays non-negative: after 0xFFFFFFF the next id is 0.
	 */
	public int initializeProgressDisplay(String label, int max, boolean clearOnMax)
	{
		this.max = max;
		this.progress = 0;
		this.clearOnMax = clearOnMax;
		progressBar.setString(label);
		progressBar.setMaximum(max);
		progressBar.setValue(0);
		progressID = 0xFFFFFFF & (progressID+1);
		return progressID;
	}
	
	public void displayProgress(int progress)
	{
		this.progress = Math.max(progress,0);
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 * Progress never drops below 0; the bar refresh is posted to the Swing thread.
	 */
	public void updateProgress(int change)
	{
		progress = Math.max(progress+change,0);
		SwingUtilities.invokeLater(this);
	}

	public void setMaximum(int newMax)
	{
		max = newMax;
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 * Ignored while no display is active, and never lowers the maximum below current progress, so
	 * shrinking can complete a display. Example: max 5, progress 3, change -4 gives max 3, which
	 * clears the bar.
	 */
	public void updateMaximum(int modification)
	{
		if (max!=-1) max = Math.max(max+modification,progress);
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
	 * Setting max to -1 makes the next run() reset the bar, provided id is -1 or still the current
	 * display's id.
	 */
	public void clearProgress(int id)
	{
		clearID = id;
		max = -1;
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 * Swing-thread refresher, posted by the progress methods and reached through clearTimer. While
	 * active it shows the count and, when a clearing display reaches its maximum, starts a 500 ms
	 * timer; once cleared it blanks the bar and replays deferred actions.
	 */
	public void run()
	{
		if (max!=-1)
		{
			progressBar.setValue(progress);
			progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
			if (clearOnMax && progress>=max)
			{
				if (clearTimer==null)
				{
					clearTimer = new Timer(500,this);
				}
				clearTimer.start();
			}
		}
		else if (clearID==-1 || clearID==progressID)
		{
			progressBar.setValue(0);
			progressBar.setString(" ");
			progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
			
			// Actions deferred by Save or Edit while a copy ran are replayed here once the copy's
			// progress has been cleared; the queue is emptied before they run, because
			// actionPerformed may queue them again.
			ActionEvent[] pending = actionQueue.toArray(new ActionEvent[0]);
			actionQueue.clear();
			for (ActionEvent ev : pending)
			{
				actionPerformed(ev);
			}
			return;
		}
	}

    // Now all of the media fetching code.
    
	public void getNewSequence(String prompt, SequenceRequester r)
	{
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, env);
	}
	
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
	{
		new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, standardDataSourceModel, fontManager, r, sequence, env);
	}
	
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler)
	{
		new AnnotationEditingDialog(ControlCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}
	
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
	{
		new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(defaults, r);
	}
	
	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
	{
		ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame, this, fontManager, localBoardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c)
	{
	}
	
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r)
	{
	}
	
	public void getLibrarySequence(String prompt, SequenceRequester r)
	{
		System.out.println("yes, at least...");
		SequenceChooser.chooseSequence(r);
	}
	
	public void getString(String prompt, TextRequester r, String text)	
	{
		// A cancelled dialog hands null to the requester.
		r.handleText(JOptionPane.showInputDialog(ControlCenter.frame, prompt, text));
	}
	
	public void getString(JComponent parent, String prompt, TextRequester r, String text) 
	{
		// the difference here is the parent
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));

	}
	
	public void getStaticString(String prompt, TextRequester r)
	{
	}
	
	public void getMultiString(String prompt, TextRequester r)
	{
	}	

	/**
	 * A null image opens a blank editor at the local board size; otherwise the given image is
	 * edited.
	 */
	public void getImage(String prompt, ImageRequester r, Image image)
	{
		if (image==null)
		{
			new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
		}
		else
		{
			new ImageEditingFrame(this, r, 0, fontManager, image);
		}
	}
	
	public void getDynamicString(String prompt, TextRequester r, String ds)
	{
		new DynamicTextEditorFrame(this, env, r, standardDataSourceModel, localBoardWidth, localBoardHeight, fontManager, ds);
	}
	
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds)
	{
		new DataSourceChooserFrame(this, standardDataSourceModel, r, ds);
	}
	
	public void getLongString(String prompt, TextRequester r)
	{
	}
	
	public void getTextAreaBlock(String prompt)
	{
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
	
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r)
	{
	}
	
	public void showTemporaryText(String text)
	{
	}
	
	/**
	 * Fills the first three entries of sizes from the board's width and height, so the array needs
	 * at least three. Each tier needs both dimensions within its limits, checked from largest to
	 * smallest. Example: editing 48x27 gives 4, 2, 2; editing 120x64 passes 140x120 but not 100x80
	 * and gives 3, 1, 1; viewing 48x27 gives 3, 1, 1.
	 */
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
	{
		if (editing)
		{
			if (boardWidth<=400 && boardHeight<=300)
			{
				if (boardWidth<=192 && boardHeight <=180)
				{
					if (boardWidth<=140 && boardHeight<=120)
					{
						if (boardWidth<=100 && boardHeight<=80)
						{
							if (boardWidth<=76 && boardHeight<=60)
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
		else
		{
			// Viewing boards larger than 192x180 in either dimension get 1, 0, 0, as editing does
			// above 400x300.
			if (boardWidth<=192 && boardHeight <=180)
			{
				if (boardWidth<=140 && boardHeight<=120)
				{
					if (boardWidth<=76 && boardHeight<=60)
					{
						sizes[0] = 3;
						sizes[1] = 1;
						sizes[2] = 1;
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
					sizes[0] = 1;
					sizes[1] = 1;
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
	}

	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay)
	{
	}

	/**
	 * When App.hasThePower is set every library stays visible; otherwise QuickPicks and both NTCIP
	 * libraries are hidden, plus Clipart when SolartechVsAgile.solartech is set.
	 */
	private void createExclusionSet()
	{
		if (App.hasThePower) return;
		
		if (SolartechVsAgile.solartech)
		{
			excludedLibraries.add("Clipart");
		}
		
		excludedLibraries.add("QuickPicks");
		excludedLibraries.add("NTCIP Graphics");
		excludedLibraries.add("NTCIP Messages");
	}
}
