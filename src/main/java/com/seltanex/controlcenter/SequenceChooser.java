package com.seltanex.controlcenter;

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
 * Window for managing the message libraries of the connected units. It keeps three kinds of per-unit data, keyed by unit name:
 * <ul>
 * <li>LibrarianProtocol objects, which are connected to units.
 * <li>Dimensions, used to look up the board dimensions of a given unit.
 * <li>MediaFetchers, which create or edit a message. When a user edits a message, the fetcher of the unit the message came from
 * does the work.
 * </ul>
 */
public class SequenceChooser
 implements
  ActionListener,
  MouseMotionListener,
  TreeWillExpandListener,
  TreeSelectionListener,
  Runnable, /* a runnable which updates the UI to indicate progress */
  MediaFetcher {
 
 SequenceRequester sequenceHandler;
 
 JFrame frame;
 JPanel mainPane;
 
 private SortedMap<String, LibrarianProtocol> librarians = new TreeMap<String, LibrarianProtocol>();
 private SortedMap<String, Dimension> dimensions = new TreeMap<String, Dimension>();
 private SortedMap<String, MediaFetcher> mediaFetchers = new TreeMap<String, MediaFetcher>();
 private SortedMap<String, DataTree> librarianNodes = new TreeMap<String, DataTree>();
 private SortedMap<String, LibrarianHandler> librarianListeners = new TreeMap<String, LibrarianHandler>();
 
 JPanel previewPanel;
 JTree tree = null;
 JList list = null;
 DefaultMutableTreeNode rootNode;
 LibraryTreeModel treeModel;
 JButton selectButton;
 JMenuItem menuItemCopy, menuItemCut, menuItemPaste, menuItemSave, menuItemSaveToUSBKey;
 JMenuItem menuItemInsertFromFile;
 JMenuItem menuItemDelete;
 JMenuItem menuItemNewLibrary;
 JMenuItem menuItemEdit, menuItemNew;
 PopupListener popupListener;
 JProgressBar progressBar;
 JScrollPane scrollPane;
 JButton newButton, editButton, deleteButton, cutButton, copyButton, pasteButton, exportUsbKeyButton, exportButton, importButton;
 
 private JFileChooser fileChooser;
 private JPopupMenu popup;
 private HashMap<String, Sequence> clipboard = new HashMap<String, Sequence>();
 
 /**
  * Pending copy requests. Copying a librarian requests its libraries, copying a library requests its items, and each arriving
  * item is put on the clipboard. Entries are removed as the replies arrive.
  */
 private Vector<String> copySchedule = new Vector<String>();
 
 /**
  * Actions that need the selection on the clipboard first. They are performed again once the copy has completed.
  */
 private Vector<ActionEvent> actionQueue = new Vector<ActionEvent>();
 
 /**
  * Did the last call to copy request a deletion of the copied files?
  */
 private volatile boolean copyIsCut = false;
 
 /**
  * The OperatingEnvironment for decoding messages.
  */
 private static OperatingEnvironment env;
 
 /**
  * The LocalDisplayFontManager for loading fonts.
  */
 private static LocalDisplayFontManager fontManager;
 
 /**
  * Name of the placeholder child put under a library until its items have been fetched from the librarian.
  */
 private String uiPlaceholderName = TR.get("[UI Place Holder]");
 
 private HashMap<?, ?> sequencesToRename = new HashMap<Object, Object>();
 
 /**
  * True while the chooser was opened to pick a message for a requester; the select button is shown then.
  */
 private boolean sequenceRequesterMode = false;
 
 /*
  * Board dimensions used when composing messages locally.
  */
 private static int localBoardWidth = 48;
 private static int localBoardHeight = 27;
 
 private static int previewScreenWidth = 48;
 private static int previewScreenHeight = 27;
 private static int previewDrawDelay = 330;
 
 private HashMap<String, Sequence> messageCache = new HashMap<String, Sequence>(1024);
 
 public SequenceChooser() {
  this(null, TR.get("Choose Selected Sequence"));
 } /* end of constructor */
 
 public SequenceChooser(SequenceRequester sequenceHandler) {
  this(sequenceHandler, TR.get("Choose Selected Sequence"));
 }/* end of SequenceChooser() */
 
 public SequenceChooser(SequenceRequester sequenceHandler, String chooseString) {
  createGui();
 } /* end of constructor */
 
 /**
  * Sets up the frame that displays the message libraries.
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
  toolbar.setMaximumSize(toolbar.getMinimumSize());
  
  rootNode = new DefaultMutableTreeNode(TR.get("All Librarians"));
  treeModel = new LibraryTreeModel(rootNode);
  tree = new JTree(treeModel);
  JScrollPane sp = scrollPane = new JScrollPane(tree);
  sp.setPreferredSize(new Dimension(300, 500));
  pane.add(sp);
  sp.setAlignmentX(Component.CENTER_ALIGNMENT);
  
  tree.setEditable(true);
  tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
  tree.setRootVisible(false);
  tree.setShowsRootHandles(true);
  tree.setToggleClickCount(1);
  tree.addTreeWillExpandListener(this);
  tree.addTreeSelectionListener(this);
  tree.addMouseListener(popupListener);
  tree.addMouseMotionListener(this);
  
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
   @Override
   public void actionPerformed(ActionEvent ev) {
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
  
 } /* end of createGui() */
 
 /**
  * Handles the toolbar buttons, the popup menu items and the progress clear timer.
  * 
  * @param ev the event; its source selects the operation
  */
 @Override
 public void actionPerformed(ActionEvent ev) {
  /*
   * The toolbar buttons are all mapped to their menu counterparts.
   */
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
  
  /*
   * Most of these menu items act on the current selection.
   */
  int selectionCount = tree.getSelectionCount();
  TreePath paths[] = tree.getSelectionPaths();
  
  /* Push something to the clipboard if we need to */
  if (source == menuItemCopy || source == menuItemCut) {
   if (source == menuItemCut)
    copyIsCut = true;
   else
    copyIsCut = false;
   
   // The maximum starts at one step per selected node; copied librarians and libraries raise it as
   // their lists come in.
   initializeProgressDisplay(TR.get("Copying messages..."), selectionCount, true);
   
   clipboard.clear();
   copySchedule.clear();
   for (int i = 0; i < selectionCount; i++) {
    try {
     /* Each result will be of one of several forms */
     Object[] path = paths[i].getPath();
     // path[0] is the hidden root, path[1] the unit, path[2] the library and path[3] the message,
     // so the path length tells what kind of node was selected.
     LibrarianProtocol librarian = librarians.get(path[1].toString());
     if (path.length == 2) {
      /* For a librarian node, we need to ask for the libraries. */
      copySchedule.add(path[1] + "::::");
      librarian.requestLibraryList();
     } else if (path.length == 3) {
      /* For a library, we need to request all messages in the library. */
      copySchedule.add(path[1] + "::::" + path[2] + "::::");
      librarian.requestLibraryItemList(path[2].toString());
     } else if (path.length == 4) {
      /* For a message, we just copy the message. */
      copySchedule.add(path[1] + "::::" + path[2] + "::::" + path[3]);
      librarian.requestLibraryItem(path[2].toString(), path[3].toString());
     } else {
      System.out.println("Huh?");
      System.out.print("    selected item: ");
      for (int j = 0; j < path.length; j++) {
       System.out.print(path[j].toString());
       if (j < path.length - 1) {
        System.out.print("->");
       }
      }
      System.out.println("");
     }
    } catch (IOException ex) {
     abortCopy(ex);
    }
   } /* end copy selection loop */
   
  } else if (source == menuItemPaste || source == menuItemInsertFromFile) {
   /* If there are no selections, then we can't paste anything */
   if (selectionCount < 1) {
    alert("You have not selected a destination library.");
    return;
   }
   
   if (source == menuItemInsertFromFile) {
    if (fileChooser == null) {
     fileChooser = new JFileChooser();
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
     
     if ("sti".equals(ext)) {
      RandomAccessFile f = new RandomAccessFile(file, "r");
      int len = (int) f.length();
      byte[] b = new byte[len];
      f.readFully(b);
      f.close();
      SequenceBuffer sb = FirstGenerationArchive.convert(b);
      FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(frame, fontManager, env);
      // The import dialog may return null when nothing is to be imported; nothing is pasted then.
      sb = d.getSequence(sb);
      d.dispose();
      if (sb == null)
       return;
      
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
      com.seltanex.formats.Image img = com.seltanex.formats.Image.getImage(file);
      String title = file.getName();
      int i = title.lastIndexOf('.');
      // The title is the file name without its extension; the extension check above means a dot is
      // present.
      title = title.substring(0, i);
      // An imported picture becomes a single message using the value 2000.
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
   
   /* Now we compute the number of libraries being hit and paste to them. */
   Set<String> librariesHit = new HashSet<String>(selectionCount);
   for (int i = 0; i < selectionCount; i++) {
    Object[] path = paths[i].getPath();
    // path[2] is read here, so every selected node must be a library or a message; a unit node has
    // no third element and stops the paste.
    if (path.length < 3) {
     alert(TR.get("You have not selected a destination library."));
     return;
    }
    String name = path[1] + "::::" + path[2];
    librariesHit.add(name);
   } /* end libraryCount calculation loop */
   // Each message in each destination library counts twice: once when it is sent and once when its
   // insertion acknowledgement arrives. For example 2 libraries and 3 clipboard items give a total
   // of 12.
   int progressTotal = librariesHit.size() * clipboard.size() * 2;
   initializeProgressDisplay(TR.get("Inserting messages..."), progressTotal, true);
   
   // The same set is reused to make sure each library receives the clipboard only once, however
   // many of its nodes are selected.
   librariesHit.clear();
   Set<String> messagesInserted = new HashSet<String>(selectionCount * clipboard.size());
   
   for (int i = 0; i < selectionCount; i++) {
    try {
     Object[] path = paths[i].getPath();
     String name = path[1] + "::::" + path[2];
     if (!librariesHit.contains(name)) {
      /*
       * Each destination library gets every item on the clipboard once.
       */
      librariesHit.add(name);
      LibrarianProtocol librarian = librarians.get(path[1].toString());
      Iterator<String> j = clipboard.keySet().iterator();
      while (j.hasNext()) {
       String key = j.next().toString();
       Sequence seq = clipboard.get(key);
       librarian.sendLibraryItem(path[2].toString(), seq);
       updateProgress(1);
       if (copyIsCut) {
        /* If we are supposed to delete the items, note the item is not needed. */
        messagesInserted.add(path[1] + "::::" + path[2] + "::::" + seq.getTitle());
       }
      }
     }
    } catch (IOException ex) {
     ex.printStackTrace();
     alert(TR.get("Unable to copy messages: ") + ex);
    }
   } /* end of copy selection loop */
   
   if (copyIsCut) {
    System.out.println("SequenceChooser.actionPerformed: should have deleted files after a cut-then-paste");
   }
   
  } else if (source == menuItemSave || source == menuItemSaveToUSBKey) {
   int count = clipboard.size();
   if (count <= 0) {
    if (selectionCount > 0) {
     // With an empty clipboard the save is queued and a copy of the selection started; the save
     // runs again once the copy's progress is cleared.
     actionQueue.add(ev);
     actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
    } else {
     alert(TR.get("You must copy at least one message to the clipboard it order to save it to a file."));
    }
    return;
   }
   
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
    
    int ret = fileChooser.showSaveDialog(frame);
    
    if (ret == JFileChooser.APPROVE_OPTION) {
     File f = fileChooser.getSelectedFile();
     if (source == menuItemSaveToUSBKey) {
      /*
       * For the USB drive the file always goes into the chosen directory under the name "messages.stb".
       */
      f = new File(f.getParent() + File.separatorChar + "messages.stb");
     } else {
      String ext = ExtensionFilter.getExtension(f);
      if ("sti".equals(ext)) {
       alert(TR
         .get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
       return;
      }
      if (!"stb".equals(ext)) {
       // Names without the .stb extension have it appended, so "backup" is written as
       // "backup.stb".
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
    return;
   }
   
   return;
   
  } else if (source == menuItemNew) {
   if (selectionCount < 1) {
    alert(TR.get("You have not selected a library to put the new message into."));
    return;
   }
   
   /*
    * The message is not created here; the MediaFetcher of the first selected unit composes it, and the result is sent to every
    * selected library.
    */
   MediaFetcher mf = null;
   ArrayList<String> units = new ArrayList<String>();
   ArrayList<String> libs = new ArrayList<String>();
   
   for (int i = 0; i < selectionCount; i++) {
    Object[] path = paths[i].getPath();
    String unitName = path[1].toString();
    // Only library and message selections name a destination library; unit selections are ignored.
    if (path.length >= 3) {
     String libraryName = path[2].toString();
     units.add(unitName);
     libs.add(libraryName);
     if (!mediaFetchers.containsKey(unitName)) {
      alert(TR
        .get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
      return;
     }
     // Every selected unit must have a media fetcher, but only the first one composes the message.
     if (mf == null) {
      mf = mediaFetchers.get(unitName);
     }
    }
   }
   
   if (mf == null) {
    alert(TR.get("Unable to get the media creation component."));
    return;
   }
   
   mf.getNewSequence(TR.get("Create a new Message"), new EditSequenceHandler(units, libs));
  } else if (source == menuItemEdit) {
   /* Only a single message can be edited, and it has to be on the clipboard first. */
   if (selectionCount > 1) {
    alert(TR.get("You may select only one message for editing."));
    return;
   } else if (selectionCount < 1) {
    alert(TR.get("You must select a message in order to edit it."));
    return;
   }
   
   int count = clipboard.size();
   Object[] path = paths[0].getPath();
   // Editing requires exactly this message, under its full unit::::library::::title key, to be the
   // only clipboard entry; otherwise a copy is started and this edit runs again after it.
   if (count != 1 || path.length != 4 || clipboard.containsKey(path[1] + "::::" + path[2] + "::::" + path[3]) == false) {
    /* Place this edit in the queue and initiate a copy */
    actionQueue.add(ev);
    actionPerformed(new ActionEvent(menuItemCopy, 1, ""));
    return;
   }
   String unitName = path[1].toString();
   ArrayList<String> units = new ArrayList<String>(1);
   ArrayList<String> libraries = new ArrayList<String>(1);
   units.add(unitName);
   libraries.add(path[2].toString());
   // The edit is done by the media fetcher of the unit the message came from.
   MediaFetcher mf = mediaFetchers.get(unitName);
   if (mf == null) {
    alert(TR
      .get("We don't have the information necessary to create a message on the selected unit. Please ensure that you are connected to it."));
    return;
   }
   mf.getSequence(TR.get("Edit Sequence"), new EditSequenceHandler(units, libraries), clipboard.get(path[1] + "::::" + path[2]
     + "::::" + path[3]));
   
   // The clipboard is cleared so the edited copy is not later pasted or saved in place of the
   // edited message.
   clipboard.clear();
  } else if (source == menuItemDelete) {
   if (selectionCount < 1) {
    alert(TR.get("You have not selected any messages."));
    return;
   }
   
   int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you wish to delete the selected items?"), TR
     .get("Delete Confirmation"), JOptionPane.YES_NO_OPTION);
   if (ret != JOptionPane.YES_OPTION)
    return;
   
   // Progress counts one step per selected node; nodes that will not be deleted lower the maximum
   // instead.
   initializeProgressDisplay(TR.get("Inserting messages..."), selectionCount, true);
   
   /*
    * Libraries being deleted are noted so that items selected inside them are not deleted separately.
    */
   Set<String> deletedLibraries = new HashSet<String>(selectionCount);
   for (int i = 0; i < selectionCount; i++) {
    Object[] path = paths[i].getPath();
    if (path.length <= 2) {
     /* we can't delete a librarian via this mechanism */
     if (paths.length == 1) {
      alert(TR.get("You cannot delete a librarian."));
     }
     updateMaximum(-1);
    } else {
     String libID = path[1] + "::::" + path[2];
     LibrarianProtocol librarian = librarians.get(path[1].toString());
     try {
      if (path.length == 3) {
       /* ask again before deleting a whole library */
       ret = JOptionPane.showConfirmDialog(frame, TR
         .get("If you delete a library, all messages in it will also be deleted.\n")
         + TR.get("Are you sure that you wish to delete library \"") + path[2] + "\"?", TR.get("Delete Confirmation"),
         JOptionPane.YES_NO_OPTION);
       if (ret != JOptionPane.YES_OPTION) {
        updateMaximum(-1);
       } else {
        deletedLibraries.add(libID);
        librarian.deleteLibrary(path[2].toString());
       }
      } else if (path.length == 4) {
       // Items inside a library already deleted in this pass are skipped, counting on the library
       // being selected before its items.
       if (deletedLibraries.contains(libID)) {
        updateMaximum(-1);
       } else {
        librarian.deleteLibraryItem(path[2].toString(), path[3].toString());
       }
      } else {
       System.out.println("SequenceChooser.actionPerformed: huh? we've been asked to delete something which has a path length of "
         + path.length);
      }
     } catch (IOException ex) {
      ex.printStackTrace();
      alert(TR.get("Unable to delete \"") + path[path.length - 1] + "\": " + ex);
     }
    }
   } /* end of deletion selection loop */
   
  } else if (source == menuItemNewLibrary) {
   if (selectionCount < 1) {
    alert(TR.get("You have not selected a librarian."));
    return;
   }
   
   String lib = JOptionPane.showInputDialog(frame, TR.get("Please provide a name for the new library:"), TR
     .get("New Library on ")
     + paths[0].getPath()[1], JOptionPane.PLAIN_MESSAGE);
   if (lib != null && lib.length() > 0) {
    /* Create the library only once per librarian */
    Set<Object> librariansHit = new HashSet<Object>(selectionCount);
    for (int i = 0; i < selectionCount; i++) {
     try {
      Object[] path = paths[i].getPath();
      // A library is created once per unit even when several nodes of that unit are selected.
      if (librariansHit.contains(path[1])) {
       continue;
      }
      librariansHit.add(path[1]);
      LibrarianProtocol librarian = librarians.get(path[1].toString());
      librarian.createLibrary(lib);
     } catch (IOException ex) {
      ex.printStackTrace();
      alert(TR.get("Unable to create new library: ") + ex);
     }
    } /* end of new library selection loop */
   }
  } else if (source == clearTimer) {
   clearTimer.stop();
   max = -1;
   SwingUtilities.invokeLater(this);
  } else {
   System.out.println("Huh? (source == " + source + ")");
  }
 } /* end of actionPerformed() */
 
 private class EditSequenceHandler implements SequenceRequester {
  ArrayList<String> units;
  ArrayList<String> libraries;
  
  public EditSequenceHandler(ArrayList<String> units, ArrayList<String> libs) {
   this.units = units;
   this.libraries = libs;
  }
  
  @Override
  public boolean handleRequestedSequence(Sequence seq) {
   if (seq == null)
    return true;
   
   /* Note that the progress is based on the number of items we need to send */
   boolean success = true;
   // Each send counts twice: once here and once for its insertion acknowledgement.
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
     success = false;
    }
   }
   
   return success;
  }
  
 } /* end class EditSequenceHandler */
 
 /**
  * Sets the operating environment used by all sequence choosers.
  * 
  * @param e the OperatingEnvironment for composing and previewing messages
  */
 public static void setOperatingEnvironment(OperatingEnvironment e) {
  env = e;
 }
 
 /**
  * Set the local font manager.
  * 
  * @param fm The LocalDisplayFontManager for handling messages.
  */
 public static void setFontManager(LocalDisplayFontManager fm) {
  fontManager = fm;
 }
 
 final class ChooseSequenceHandler implements ActionListener {
  @Override
  public void actionPerformed(ActionEvent ev) {
   /*
    * The first selection is expected to be a message node: unit name, library title and item title. We request that item from
    * the unit and queue a listener that hands it to the requester.
    */
   if (tree != null) {
    Object[] path = tree.getSelectionPath().getPath();
    // The listener is queued before the request goes out, so the reply cannot arrive before
    // anything waits for it.
    librarianListeners.get(path[1].toString()).itemQueue.queueAction(path[2].toString(), path[3].toString(),
      new RequesterSatisfier());
    
    LibrarianProtocol librarian = librarians.get(path[1].toString());
    try {
     librarian.requestLibraryItem(path[2].toString(), path[3].toString());
    } catch (IOException ex) {
     alert(TR.get("Unable to fetch sequence from ") + path[1] + ": " + ex);
    }
    
   } else {
    if (SequenceChooser.this.list == null) {
     return;
    }
    Thread.dumpStack();
   }
  }
  
  /**
   * Once the requested item arrives, hands it to the sequence requester and hides the chooser.
   */
  class RequesterSatisfier implements AugmentedRunnable<Object> {
   @Override
   public void run(Object arg) {
    // The requester receives the item carried by the insertion packet; the chooser is then hidden,
    // which also leaves requester mode.
    sequenceHandler.handleRequestedSequence(((LibrarianLibraryItemInsertionPacket) arg).getItem());
    hide();
   }
  }
 } /* end ChooseSequenceHandler */
 
 private final void setRequester(SequenceRequester requester) {
  sequenceHandler = requester;
 }
 
 private static final SequenceChooser globalSequenceChooser = new SequenceChooser();
 
 /**
  * Set up the sequence chooser to use the given librarian as its local library.
  */
 public static void setLocalLibrarian(LibrarianProtocol ll) {
  globalSequenceChooser.addLibrarian(ll, "Local Libraries");
 }
 
 /**
  * Set up the sequence chooser to use the given dimensions for local messages.
  */
 public static void setLocalDimensions(int width, int height) {
  localBoardWidth = width;
  localBoardHeight = height;
  
  /*
   * The local libraries use this chooser as their media fetcher.
   */
  globalSequenceChooser.mediaFetchers.put("Local Libraries", globalSequenceChooser);
 }
 
 public static SequenceChooser chooseSequence(SequenceRequester requester) {
  globalSequenceChooser.setRequester(requester);
  if (requester != null)
   globalSequenceChooser.sequenceRequesterMode = true;
  globalSequenceChooser.show();
  return globalSequenceChooser;
 }
 
 public static SequenceChooser chooseMessage(SequenceRequester requester, int screenWidth, int screenHeight, int drawDelay) {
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
 
 public void addLibrarian(LibrarianProtocol librarian, String name) {
  // Registering the same protocol under the same name again does nothing, so no second listener is
  // attached.
  if (librarians.get(name) == librarian)
   return;
  
  librarians.put(name, librarian);
  
  LibrarianHandler listener = new LibrarianHandler(librarian, name);
  librarianListeners.put(name, listener);
  
  if (tree != null) {
   DefaultMutableTreeNode librarianNode = new DefaultMutableTreeNode(name);
   DataTree dt = new DataTree(librarianNode);
   
   librarianNodes.put(name, dt);
   // The number of names sorting before this one is the index of the new node, so units stay in
   // name order in the tree.
   treeModel.insertNodeInto(librarianNode, rootNode, librarians.headMap(name).size());
   tree.scrollPathToVisible(new TreePath(librarianNode.getPath()));
   
   /* The library list arrives asynchronously */
   try {
    librarian.requestLibraryList();
   } catch (IOException e) {
    alert(TR.get("Unable to fetch library list for library ") + name + ": " + e);
   }
  } else if (list != null) {
   Thread.dumpStack();
  }
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Remove a specific librarian (generally as a result of its unit going off-line) from the system so that we don't go and try and
  * do something with it by accident.
  */
 public static void unsetLibrarian(String name) {
  globalSequenceChooser.removeLibrarian(name);
 }
 
 public void removeLibrarian(String name) {
  if (tree != null) {
   // The name must have been added with addLibrarian while the tree exists; the node is looked up
   // without a null check.
   MutableTreeNode node = (MutableTreeNode) librarianNodes.get(name).getData();
   treeModel.removeNodeFromParent(node);
  }
  LibrarianHandler h = librarianListeners.get(name);
  librarianListeners.remove(name);
  
  LibrarianProtocol protocol = librarians.get(name);
  // The listener is detached from the protocol so later packets from it no longer update this
  // chooser.
  protocol.removeListener(h);
  librarians.remove(name);
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Set the dimensions for a given unit or librarian.
  */
 public static void setDimensions(String name, String panel, int width, int height) {
  globalSequenceChooser.setUnitBoardDimensions(name, panel, width, height);
 }
 
 public void setUnitBoardDimensions(String name, String panel, int width, int height) {
  dimensions.put(name, new Dimension(width, height));
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Set the media fetcher for a given unit or librarian.
  */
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
 
 /* ------------------------------------------------------------------------- */
 public void show() {
  frame.setSize(500, 700);
  
  frame.setVisible(true);
  // The select button is shown only while a requester is waiting for a message.
  selectButton.setVisible(sequenceRequesterMode);
  mainPane.revalidate();
  
 } /* end of show() */
 
 public void hide() {
  sequenceRequesterMode = false;
  selectButton.setVisible(false);
  frame.setVisible(false);
  mainPane.revalidate();
  
 } /* end of hide() */
 
 @Override
 public void valueChanged(TreeSelectionEvent event) {
  /* The select button is only usable while a message is selected */
  if (sequenceRequesterMode) {
   TreePath selectionPath = tree.getSelectionPath();
   Object[] path = null;
   if (selectionPath != null) {
    path = selectionPath.getPath();
   }
   // A path of length four is a message node, the only kind the select button can hand over.
   if (path != null && path.length == 4) {
    selectButton.setEnabled(true);
   } else {
    selectButton.setEnabled(false);
   }
  }
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Tree model that turns in-place edits of library and message names into rename requests on the librarian.
  */
 private final class LibraryTreeModel extends DefaultTreeModel {
  public LibraryTreeModel(TreeNode node) {
   super(node);
  }
  
  @Override
  public void valueForPathChanged(TreePath treePath, Object newValue) {
   Object[] path = treePath.getPath();
   if (path.length == 0) {
    return;
   }
   // path[1] is read before the length check, so a path of length one reaching here would fail.
   String librarianName = path[1].toString();
   String newName = newValue.toString();
   if (path.length == 2) {
    alert(TR.get("You are not permitted to rename units through this interface."));
    return;
   }
   LibrarianProtocol librarian = librarians.get(path[1].toString());
   String library = path[2].toString();
   if (path.length == 3) {
    /* We've got a rename library request */
    /* Verify that no library with this title already exists */
    DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[1];
    boolean alreadyExists = false;
    @SuppressWarnings("rawtypes")
    Enumeration e = n.children();
    while (e.hasMoreElements()) {
     // The check compares against every sibling, including the node being renamed.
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
   String sequence = path[3].toString();
   if (path.length == 4) {
    /* Fetch the message, then resend it under the new name and delete the old one. */
    boolean alreadyExists = false;
    DefaultMutableTreeNode n = (DefaultMutableTreeNode) path[2];
    @SuppressWarnings("rawtypes")
    Enumeration e = n.children();
    while (e.hasMoreElements()) {
     if (newName.equals(e.nextElement().toString())) {
      alreadyExists = true;
     }
    }
    if (alreadyExists) {
     alert(TR.get("A message with that name already exists."));
     return;
    }
    // A message is renamed by fetching it, resending it under the new title and then deleting the
    // old title.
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
  
 } /* end class LibraryTreeModel */
 
 /**
  * This internal class just handles the actual work performed by the renaming of files and notifies the user on specific kinds of
  * failures if they appear.
  */
 private final class ReNamer implements AugmentedRunnable<Object> {
  String sequenceName, newName;
  LibrarianProtocol librarian;
  
  public ReNamer(LibrarianProtocol l, String s, String n) {
   librarian = l;
   sequenceName = s;
   newName = n;
  }
  
  @Override
  public void run(Object arg) {
   System.out.println("SequenceChooser.ReNamer.run(" + arg + ")");
   LibrarianLibraryItemInsertionPacket p = (LibrarianLibraryItemInsertionPacket) arg;
   String library = p.getLibraryName();
   Sequence s = p.getItem();
   // Only NestedSequence and SequenceBuffer titles can be changed here; other message types stop
   // the rename.
   if (s instanceof NestedSequence) {
    ((NestedSequence) s).setTitle(newName);
   } else if (s instanceof SequenceBuffer) {
    ((SequenceBuffer) s).setTitle(newName);
   } else {
    alert(TR
      .get("Unable to complete renaming the message because the message is not of a recognized type."));
    return;
   }
   try {
    librarian.sendLibraryItem(library, s);
    // The old title is deleted only after the resend call returns; a failed send skips the
    // deletion.
    librarian.deleteLibraryItem(library, sequenceName);
   } catch (IOException ex) {
    alert(TR.get("Unable to complete renaming of message") + " \"" + newName + "\": " + ex);
   }
  }
  
 } /* end class ReNamer */
 
 /* ------------------------------------------------------------------------- */
 /**
  * Shows the popup menu with the ways to manage items in the message libraries.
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
    int x = ev.getX();
    int y = ev.getY();
    
    TreePath[] paths = tree.getSelectionPaths();
    TreePath path = tree.getClosestPathForLocation(x, y);
    if (path == null)
     return;
    Object[] pathObjects = path.getPath();
    boolean alreadySelected = false;
    if (paths != null) {
     for (int i = 0; i < paths.length; i++) {
      // Right-clicking a node that is already part of a multiple selection keeps that selection;
      // any other node becomes the sole selection.
      if (Arrays.equals(paths[i].getPath(), pathObjects)) {
       alreadySelected = true;
      }
     }
    }
    if (!alreadySelected)
     tree.setSelectionPath(path);
    
    popup.show(ev.getComponent(), x, y);
   }
  }
 } /* end class PopupListener */
 
 /* ------------------------------------------------------------------------- */
 /**
  * Mouse movement over a message starts a timer that shows a preview of the message.
  */
 @Override
 public void mouseDragged(MouseEvent ev) {
 }
 
 private boolean showingPreview = false;
 private String hoverMessage = null;
 private Point hoverPosition = new Point(0, 0);
 /**
  * The preview appears after the mouse has rested 350 ms on the same message.
  */
 private Timer hoverTimer = new Timer(350, new HoverAction());
 private MessagePreviewPopup messagePreview;
 
 class HoverAction implements ActionListener {
  
  @Override
  public void actionPerformed(ActionEvent ev) {
   if (hoverMessage == null)
    return;
   
   String parts[] = hoverMessage.split("::::");
   String unit = parts[0];
   String library = parts[1];
   String message = parts[2];
   
   // Cached messages are previewed at once; otherwise the message is requested and
   // MessagePreviewer shows it on arrival.
   if (messageCache.containsKey(hoverMessage)) {
    if (!showingPreview) {
     showingPreview = true;
     hoverTimer.stop();
     messagePreview.previewMessage(messageCache.get(hoverMessage), hoverPosition, mediaFetchers.get(unit),
       previewScreenWidth, previewScreenHeight, fontManager, previewDrawDelay, env);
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
 
 class MessagePreviewer implements AugmentedRunnable<Object> {
  private String ms;
  
  public MessagePreviewer(String m) {
   ms = m;
  }
  
  @Override
  public void run(Object o) {
   // A reply for a message the mouse has already left is ignored.
   if (!ms.equals(hoverMessage)) {
    return;
   }
   Sequence seq = ((LibrarianLibraryItemInsertionPacket) o).getItem();
   String[] parts = hoverMessage.split("::::");
   String unit = parts[0];
   if (!showingPreview) {
    showingPreview = true;
    System.out.println("SequenceChooser.MessagePreviewer.run: previewing the message.");
    messagePreview.previewMessage(seq, hoverPosition, mediaFetchers.get(unit), previewScreenWidth, previewScreenHeight,
      fontManager, previewDrawDelay, env);
   }
  }
  
 }
 
 /**
  * Tracks which message the mouse is over and starts, restarts or stops the preview timer accordingly.
  */
 @Override
 public void mouseMoved(MouseEvent ev) {
  TreePath treePath = tree.getPathForLocation(ev.getX(), ev.getY());
  if (treePath != null) {
   Object[] path = treePath.getPath();
   if (path.length == 4) {
    // The hover key has the same form as the cache key, so a fetched message is found again by it.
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
     Rectangle bounds = tree.getPathBounds(treePath);
     Point origin = scrollPane.getViewport().getViewPosition();
     Point screenOrigin = scrollPane.getLocationOnScreen();
     // The preview is placed on screen just right of the node: node bounds less the scroll offset
     // plus the scroll pane's screen position.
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
  // Leaving every message hides any preview that is showing.
  if (showingPreview && hoverMessage == null) {
   messagePreview.hide();
   showingPreview = false;
  }
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Shows an error dialog later on the event dispatch thread.
  */
 void alert(String text) {
  // Alerts are shown later on the event dispatch thread, so they can be raised from librarian
  // callbacks on other threads.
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
 
 @Override
 public void treeWillCollapse(TreeExpansionEvent event) {
 }
 
 /**
  * When a library whose items have not been fetched yet (it still holds the placeholder node) is expanded, the item list is
  * requested from its librarian and loaded into the tree on arrival.
  */
 @Override
 public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
  Object[] path = event.getPath().getPath();
  // If it's a library, we'll request the library data.
  if (path.length != 3) {
   return;
  }
  
  String librarian = path[1].toString();
  String library = path[2].toString();
  DataTree libraryList = librarianNodes.get(librarian).getChild(library);
  // The placeholder child marks a library whose items have not been loaded; once ListLoader
  // removes it, expanding again sends no further request.
  if (libraryList.getChild(uiPlaceholderName) != null) {
   librarianListeners.get(librarian).itemListQueue.queueAction(librarian, library, new ListLoader(librarian, library));
   try {
    librarians.get(librarian).requestLibraryItemList(library);
   } catch (IOException ex) {
    alert(TR.get("Unable to fetch library list for library ") + library + TR.get(" in librarian ") + librarian);
   }
  }
 }
 
 /**
  * Replaces a library's placeholder node with the library's items once the item list arrives.
  */
 class ListLoader implements AugmentedRunnable<Object> {
  String librarian, library;
  
  public ListLoader(String librarian, String library) {
   this.librarian = librarian;
   this.library = library;
  }
  
  /**
   * We call this as the result of pulling a request out of an Action Map. That will give us an Object which should be of type
   * String[] which should contain the contents of the list.
   */
  @Override
  public void run(Object arg) {
   String[] items = (String[]) arg;
   DataTree libraryNode = librarianNodes.get(librarian).getChild(library);
   DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) libraryNode.getData();
   DataTree ph = libraryNode.getChild(uiPlaceholderName);
   // The placeholder is removed from the DataTree and from the tree model, so both stay in step
   // before the items are inserted.
   libraryNode.removeChild(uiPlaceholderName);
   treeModel.removeNodeFromParent((MutableTreeNode) ph.getData());
   
   for (int i = 0; i < items.length; i++) {
    DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(items[i]);
    DataTree dt = new DataTree(itemNode);
    
    libraryNode.addChild(items[i], dt);
    // The model position comes from the DataTree's child order, so the tree shows items in the
    // same order the DataTree keeps them.
    treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(items[i]));
   }
   if (items.length > 0) {
    tree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode) libraryNode.firstChild().getData()).getPath()));
   }
  }
 }
 
 /*
  * ------------------------------------------------------------------------- Listens to one librarian and keeps its part of the
  * tree, the clipboard and the message cache up to date.
  */
 class LibrarianHandler extends LibrarianListener {
  public DoubleMappedActionQueue itemQueue = new DoubleMappedActionQueue();
  public DoubleMappedActionQueue itemListQueue = new DoubleMappedActionQueue();
  public String name;
  private String copyName;
  
  public LibrarianHandler(LibrarianProtocol protocol, String name) {
   protocol.addListener(this);
   this.name = name;
   copyName = name + "::::";
  }
  
  @Override
  public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
   String library = p.getLibraryName();
   Sequence seq = p.getItem();
   String title = seq.getTitle();
   // Cache and clipboard keys have the form unit::::library::::title, the same form the copy
   // schedule and the hover tracking build from tree paths.
   String cn = copyName + library + "::::" + title;
   messageCache.put(cn, seq);
   
   // Only items named in the copy schedule go onto the clipboard; items fetched for a preview, a
   // rename or a requester are only cached.
   if (copySchedule.contains(cn)) {
    /*
     * This item was requested by a copy, so it goes straight onto the clipboard.
     */
    copySchedule.remove(cn);
    clipboard.put(cn, seq);
    updateProgress(1);
   }
   // Queued actions for this library and title (preview, rename, requester) run after the cache
   // and clipboard are updated, so they see the same item.
   itemQueue.runQueue(library, title, p);
  }
  
  @Override
  public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
   String library = p.getLibraryName();
   String title = p.getTitle();
   updateProgress(1);
   String cn = copyName + library + "::::" + title;
   // A message that is being sent again has changed, so its cached copy is dropped and the next
   // hover fetches it afresh.
   if (messageCache.containsKey(cn)) {
    /*
     * If the cache has the message and we're sending it, then we know it got modified so destroy the message.
     */
    messageCache.remove(cn);
   }
   DataTree libraryNode = librarianNodes.get(name).getChild(library);
   // Items are added only to libraries in the tree whose items are loaded and only when the title
   // is not there yet, so a resend of an existing title adds no duplicate node.
   if (libraryNode != null && libraryNode.getChild(uiPlaceholderName) == null && libraryNode.getChild(title) == null) {
    /* If this library has been loaded into the tree, then we'll actually add this now. */
    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) libraryNode.getData();
    DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(title);
    DataTree dt = new DataTree(itemNode);
    
    libraryNode.addChild(title, dt);
    treeModel.insertNodeInto(itemNode, parentNode, libraryNode.getChildPosition(title));
   }
  }
  
  /**
   * The library list for this librarian is coming in. Libraries not yet in the tree are added with a placeholder child.
   */
  @Override
  public void libraryListPacket(LibrarianLibraryListPacket p) {
   String[] libraries = p.getLibraries();
   /* If this is response to a request which is queued up for copying, let's copy */
   DataTree librarianNode = librarianNodes.get(name);
   boolean toCopy = false;
   // The copy schedule holds "unit::::" only when a whole librarian was copied; that entry is
   // consumed here, so a later list reply does not restart the copy.
   if (copySchedule.contains(copyName)) {
    toCopy = true;
    copySchedule.remove(copyName);
   }
   /* Iterate through the given library list. */
   for (int i = 0; i < libraries.length; i++) {
    if (librarianNode.hasChild(libraries[i]) == false) {
     DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraries[i]);
     DataTree dt = new DataTree(libraryNode);
     
     librarianNode.addChild(libraries[i], dt);
     treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode) librarianNode.getData(), librarianNode
       .getChildPosition(libraries[i]));
     DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
     dt.addChild(uiPlaceholderName, new DataTree(ph));
     treeModel.insertNodeInto(ph, libraryNode, 0);
    }
    
    if (toCopy) {
     try {
      /* Each library adds one more step to the copy. */
      updateMaximum(1);
      // Each library is scheduled with a trailing "::::" so that its item list reply is recognised
      // in libraryItemListPacket.
      copySchedule.add(copyName + libraries[i] + "::::");
      protocol.requestLibraryItemList(libraries[i]);
     } catch (IOException ex) {
      abortCopy(ex);
     }
    }
   }
   
   /* Also if it was a copy, we'll note it's done. */
   if (toCopy) {
    // The librarian's own step counts as done once every library request has been sent.
    updateProgress(1);
   }
  }
  
  @Override
  public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
   /*
    * If this list was requested by a copy, request every item in it so they end up on the clipboard.
    */
   String lib = p.getLibraryName();
   String cn = copyName + lib + "::::";
   // Only item lists requested by a copy expand into item requests; lists asked for by tree
   // expansion only reach the loaders below.
   if (copySchedule.contains(cn)) {
    try {
     copySchedule.remove(cn);
     String[] items = p.getItems();
     updateMaximum(items.length);
     // Progress for a copied library: the list reply counts one step, and each item in it adds one
     // step to the maximum that its insertion reply later completes.
     updateProgress(1);
     for (int i = 0; i < items.length; i++) {
      copySchedule.add(cn + items[i]);
      protocol.requestLibraryItem(lib, items[i]);
     }
    } catch (IOException ex) {
     abortCopy(ex);
    }
   }
   /*
    * Hand the item list to any waiting loaders on the event dispatch thread.
    */
   SwingUtilities.invokeLater(new ItemListRunner(p));
  }
  
  /**
   * Runs the actions queued for the library of the given item list.
   */
  class ItemListRunner implements Runnable {
   LibrarianLibraryItemListPacket p;
   
   public ItemListRunner(LibrarianLibraryItemListPacket p) {
    this.p = p;
   }
   
   @Override
   public void run() {
    // Loaders are keyed by librarian name and library name, matching the keys treeWillExpand
    // queues them under.
    itemListQueue.runQueue(name, p.getLibraryName(), p.getItems());
   }
  }
  
  @Override
  public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
   /*
    * We receive a LibraryCreationPacket when a new library is created on a given unit but we'll have to put it in the tree.
    */
   String libraryName = p.getLibraryName();
   System.out.println("SequenceChooser.libraryCreationPacket: " + libraryName);
   
   DataTree librarianNode = librarianNodes.get(name);
   DefaultMutableTreeNode libraryNode = new DefaultMutableTreeNode(libraryName);
   DataTree dt = new DataTree(libraryNode);
   
   librarianNode.addChild(libraryName, dt);
   treeModel.insertNodeInto(libraryNode, (DefaultMutableTreeNode) librarianNode.getData(), librarianNode
     .getChildPosition(libraryName));
   DefaultMutableTreeNode ph = new DefaultMutableTreeNode(TR.get("fetching data..."));
   dt.addChild(uiPlaceholderName, new DataTree(ph));
   treeModel.insertNodeInto(ph, libraryNode, 0);
  }
  
  /**
   * Removes a deleted library from the tree.
   */
  @Override
  public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
   updateProgress(1);
   
   // Deleting a library not shown in the tree changes nothing in the tree but still counts one
   // step of progress.
   String library = p.getLibraryName();
   DataTree librarianNode = librarianNodes.get(name);
   DataTree libraryNode = librarianNode.getChild(library);
   
   if (libraryNode != null) {
    librarianNode.removeChild(library);
    treeModel.removeNodeFromParent((MutableTreeNode) libraryNode.getData());
   }
  }
  
  /**
   * Removes a deleted item from the tree and the message cache.
   */
  @Override
  public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
   updateProgress(1);
   String library = p.getLibrary();
   String title = p.getTitle();
   
   DataTree libraryNode = librarianNodes.get(name).getChild(library);
   // A library not shown in the tree has no nodes to remove, so its message cache entry is left as
   // it is too.
   if (libraryNode == null) {
    return;
   }
   
   libraryNode.getData();
   DataTree item = libraryNode.getChild(title);
   
   if (item != null) {
    libraryNode.removeChild(title);
    treeModel.removeNodeFromParent((MutableTreeNode) item.getData());
   }
   String cn = copyName + library + "::::" + title;
   if (messageCache.containsKey(cn)) {
    messageCache.remove(cn);
   }
  }
 } /* end of class LibrarianHandler */
 
 /* ------------------------------------------------------------------------- */
 /**
  * Progress display state. It may be changed from any thread; run() shows it on the event dispatch thread. Once the progress
  * reaches the maximum, a timer clears the display and the queued actions are performed.
  */
 volatile int progress = -1, max = -1;
 volatile boolean clearOnMax = false;
 private Timer clearTimer;
 
 @Override
 public int initializeProgressDisplay(String label, int max) {
  // The two argument form always clears the display once the maximum is reached.
  return initializeProgressDisplay(label, max, true);
 }
 
 public int initializeProgressDisplay(String label, int max, boolean clearOnMax) {
  this.max = max;
  progress = 0;
  this.clearOnMax = clearOnMax;
  progressBar.setString(label);
  progressBar.setMaximum(max);
  progressBar.setValue(0);
  // No progress id is handed out; clearProgress ignores the id it is given.
  return -1;
 }
 
 @Override
 public void displayProgress(int newProgress) {
  progress = Math.max(newProgress, 0);
  SwingUtilities.invokeLater(this);
 }
 
 public void updateProgress(int change) {
  // Progress never goes below zero.
  progress = Math.max(progress + change, 0);
  SwingUtilities.invokeLater(this);
 }
 
 public void setMaximum(int newMax) {
  max = newMax;
  SwingUtilities.invokeLater(this);
 }
 
 public void updateMaximum(int modification) {
  // A maximum of -1 means no progress display is active; then adjustments are ignored. Otherwise
  // the maximum never drops below the current progress, so 3 of 5 with an adjustment of -4 gives a
  // maximum of 3.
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
 
 @Override
 public void clearProgress(int id) {
  max = -1;
  SwingUtilities.invokeLater(this);
 }
 
 @Override
 public void run() {
  /* We put ourselves in the UI thread and update the progress display */
  if (max != -1) {
   progressBar.setValue(progress);
   // paintImmediately shows the change at once rather than waiting for a later repaint.
   progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
   if (clearOnMax) {
    // With clearOnMax set, reaching the maximum starts a 500 ms timer; its event sets max to -1
    // and the next run clears the bar and replays queued actions.
    if (progress >= max) {
     if (clearTimer == null) {
      clearTimer = new Timer(500, this);
     }
     clearTimer.start();
    }
   }
  } else {
   /* Clear out the display and perform the queued actions */
   progressBar.setValue(0);
   progressBar.setString(" ");
   progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
   ActionEvent[] queued = actionQueue.toArray(new ActionEvent[actionQueue.size()]);
   actionQueue.clear();
   // Replayed actions run once per completed copy; each is taken off the queue before it runs. An
   // action that queues itself again during its replay is dropped, so it does not repeat forever.
   for (int k = 0; k < queued.length; k++) {
    actionPerformed(queued[k]);
   }
   actionQueue.removeAll(Arrays.asList(queued));
  }
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Aborts the copy in progress after an error in the copy chain.
  * 
  * @param ex the error that stopped the copy
  */
 private void abortCopy(Exception ex) {
  // Aborting empties the clipboard and the copy schedule and clears the progress display, which
  // also replays any queued actions.
  clipboard.clear();
  copySchedule.clear();
  clearProgress();
  alert(TR.get("Unable to copy messages: ") + ex);
  ex.printStackTrace();
 }
 
 /* ------------------------------------------------------------------------- */
 /* --- UI OVERRIDE FUNCTIONS --- */
 /* ------------------------------------------------------------------------- */
 @Override
 public void getNewSequence(String prompt, SequenceRequester r) {
  /* Open a message composition window for the local board size */
  new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, env);
 }
 
 @Override
 public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
  /* Open the given message for editing */
  new MessageCompositionFrame(this, localBoardWidth, localBoardHeight, null, fontManager, r, sequence, env);
 }
 
 @Override
 public void getSpecialEffects(final Annotation[] messageAnnotations,
   final Annotation[] pageAnnotations,
   LineEffects lineEffects,
   AnnotationRequester r,
   LineEffectsRequester ler)
 {
  new AnnotationEditingDialog(frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
 }
 
 @Override
 public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
  new LineEffectsDialog(frame, this).editLineEffects(defaults, r);
 }
 
 @Override
 public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
 }
 
 @Override
 public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {
 }
 
 @Override
 public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {
 }
 
 @Override
 public void getLibrarySequence(String prompt, SequenceRequester r) {
  /* Let the user pick a message from the libraries for the requester. */
  chooseSequence(r);
 }
 
 @Override
 public void getString(String prompt, TextRequester r, String text) {
  // The text from the dialog is passed on as it stands, which is null when the dialog is
  // cancelled.
  r.handleText(JOptionPane.showInputDialog(frame, prompt, text));
 }
 
 @Override
 public void getString(JComponent parent, String prompt, TextRequester r, String text) {
  r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
 }
 
 public void getStaticString(String prompt, TextRequester r) {
 }
 
 @Override
 public void getMultiString(String prompt, TextRequester r) {
 }
 
 @Override
 public void getImage(String prompt, ImageRequester r, Image image) {
  if (image == null)
   new ImageEditingFrame(this, r, true, 0, fontManager, localBoardWidth, localBoardHeight, false);
  else
   new ImageEditingFrame(this, r, 0, fontManager, image);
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
  /* Shown as a popup */
  alert(text);
 }
 
 @Override
 public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
 }
 
 @Override
 public void showTemporaryText(String text) {
 }
 
 /* ------------------------------------------------------------------------- */
 /**
  * Fills in the pixel sizes used to draw a display of the given board size; larger boards get smaller pixels.
  * 
  * @param boardWidth The unit board's width
  * @param boardHeight The unit board's height
  * @param sizes An array of three integers which we fill in.
  * @param editing not used here
  */
 @Override
 public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
  // Sizes go down as the board grows; a board above 400 wide or 300 high gets 1, 0, 0, and one of
  // 48 by 27 gets 4, 2, 2.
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
 }
 
} /* end class SequenceChooser */
