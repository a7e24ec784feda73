package com.seltanex.commandcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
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
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** This class handles the dialog which manages the Optima+ Quick Picks
    library.
    
    It is modeless, so the user can freely switch between managing
 the quick picks list and creating messages, inserting them into the
 main Quick Picks Library (just called "QuickPicks"). The dialog shows
 two lists, one containing the items in the QuickPicks library, the
 other containing all of the messages.

    When the user hits the "Add" button, the selected message is
 requested from the librarian and shown on the display, and then it
 is sent into the QuickPicks library.

    When the user hits the "Remove" button, the selected message is
 requested from the librarian and shown on the display, then it is
 deleted from the QuickPicks library.
 
 */

public class QuickPicksDialog implements ActionListener, WindowListener, SequenceRequester, Runnable, AugmentedRunnable, ListSelectionListener 
  {
  // ==================== Instance variables ====================
  JFrame                   parentFrame;
  
  String                   username;
  String                   password;
  boolean                  canceled;
  JDialog                  dialog;
  JTextField               usernameInput;
  JPasswordField           passwordInput;
  JPasswordField           repeatInput;
  JButton                  okButton;
  JButton                  cancelButton;
  JProgressBar	           progressBar;
  LibrarianHandler         librarianPacketHandler = new LibrarianHandler();
  CmsUnitManagementPane    cmsPane;

  String helpText = TR.get("");

  // ==================== Swing Graphics Items ====================
  private BufferJPanel          displayPanel;
  private MediaFetcher          mediaFetcher;
  private JList                 activeLibraryList;
  private JList                 qpLibraryList;
  private DefaultListModel      activeLibraryListModel;
  private DefaultListModel      qpLibraryListModel;
  private JButton               addButton;
  private JButton               newButton;
  private JButton               removeButton;
  private JLabel                libraryLabel;
  private JLabel                qpLabel;
  private SequenceRenderer      sequenceRenderer = null;
  
  // ==================== Data ====================
  private LibrarianProtocol     librarian;
  
  private static final String QP_LIBRARY = "QuickPicks";
  private static final String LOG_ID = "QP";
  
  // We only actually get items back from the librarian and render
  // them on the sign when we add a new message or remove an old one.
  private MappedActionQueue                   itemInsertionQueue   = new MappedActionQueue();
  
  // Action queues keyed by library (and title) for library insertions.
  private MappedActionQueue                   insertionActions     = new MappedActionQueue();
  private DoubleMappedActionQueue             itemActions          = new DoubleMappedActionQueue();
  
  // This gets filled in by the librarian packet handler when we get
  // acknowledgement that we deleted a sequence. 
  private String deletedLibrary = null;
  private String deletedSequence = null;
  
  private ArrayList addList = new ArrayList();
  private ArrayList removeList = new ArrayList();
  
  // ==================== Constructors ====================
  public QuickPicksDialog(JFrame parent) 
    {
    parentFrame = parent;
    }
  
  // ==================== Instance methods ==================== 
  
  private void createGui(JFrame parent)
    {
    dialog = new JDialog(parent, TR.get("Manage Quick Picks"), false);
    
    // DISPOSE_ON_CLOSE makes windowClosed fire when the dialog is closed from the title bar as
    // well as from the buttons.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(this);

    Container contentPane = dialog.getContentPane();

    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    
    // Create the explanatory text at the top.
    {
      JTextArea info = new JTextArea( helpText );
      info.setEditable(false);
      info.setLineWrap(true);
      info.setWrapStyleWord(true);
      info.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );
      info.setMargin( new Insets( 4, 8, 4, 8 ) );
      contentPane.add(info);
    }

    // Create a panel with some labels and set up the display panel in between them
    {
      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.LINE_AXIS));
        
      contentPane.add(labelPanel);

      JLabel alignedLabel;

      // Add in the left label.
      alignedLabel = libraryLabel = new JLabel(TR.get(" Message Library")); 
      labelPanel.add(libraryLabel);
      alignedLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
  
      labelPanel.add(Box.createHorizontalGlue());

      // Create a BufferedJPanel at the right size for the unit we're
      // talking to. 
      int[] pixelSizes = new int[3];
      // Fills pixelSizes with three values that size the preview panel to the board.
      mediaFetcher.getPixelDisplaySizes(cmsPane.boardWidth(), cmsPane.boardHeight(), pixelSizes, false);
      displayPanel = new BufferJPanel(cmsPane.boardWidth(), cmsPane.boardHeight(),
				      pixelSizes[0], pixelSizes[1], pixelSizes[2] );
      
      displayPanel.setAlignmentY( Component.BOTTOM_ALIGNMENT );
      labelPanel.add( displayPanel );
      
      labelPanel.add(Box.createHorizontalGlue());
      
      // Add in the right label
      alignedLabel = qpLabel = new JLabel(TR.get("Current Quick Picks ")); 
      labelPanel.add(qpLabel);
      alignedLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);

      // start up the graphics renderer which will redraw anything
      // that gets sent to the librarianPacketHandler's
      // sequence handler.
      sequenceRenderer = new SequenceRenderer("QuickPicksRenderer",displayPanel,cmsPane.getFontManager(),10,cmsPane, new SpecialEffects(), false);
      // The renderer starts on a blank board-sized sequence, so the preview has something to draw
      // before any item arrives.
      sequenceRenderer.setSequence(new BlankSequence(cmsPane.boardWidth(), cmsPane.boardHeight()));
      sequenceRenderer.start();
    }
    
    // Create the panel with the two lists and the buttons between
    // them.
    
    {
      JPanel seqp = new JPanel();
      seqp.setLayout(new BoxLayout(seqp, BoxLayout.LINE_AXIS));
      contentPane.add(seqp);
      JScrollPane sp;
	
      // Create the list of items which can be added and removed
      // and put it in a scroller.
      activeLibraryListModel = new DefaultListModel();
      activeLibraryList = new JList(activeLibraryListModel);
      activeLibraryList.addListSelectionListener(this);
      activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      sp = new JScrollPane(activeLibraryList);
      seqp.add(sp);
      // Both scroll panes ask for the same oversized space, so BoxLayout splits the width evenly
      // between the two lists.
      Dimension scrollSize = new Dimension(10000, 10000);
      sp.setPreferredSize(scrollSize);
      sp.setMaximumSize(scrollSize);

      // Make a panel with the buttons in it. 
      {
	JPanel sbp = new JPanel();
	sbp.setLayout(new BoxLayout(sbp, BoxLayout.PAGE_AXIS));
	seqp.add(sbp);
	sbp.add(Box.createVerticalGlue());

	JButton button;
	    
	// Add to the QuickPicks Library. 
	button = addButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
	button.addActionListener(this);
	button.setAlignmentX(Component.CENTER_ALIGNMENT);
	sbp.add(button);

	sbp.add(Box.createVerticalStrut(12));
	
	// Open the authoring environment to make a new message.
	button = newButton = new JButton(com.seltanex.util.EasyIcon.getIcon("images/button_add_new_sequence.png"));
	button.addActionListener(this);
	button.setAlignmentX(Component.CENTER_ALIGNMENT);
	sbp.add(button);

	sbp.add(Box.createVerticalStrut(12));

	// Remove from the QuickPicks Library. 
	button = removeButton = new JButton(com.seltanex.util.EasyIcon.getIcon("images/left_arrow.png"));
	button.addActionListener(this);
	button.setAlignmentX(Component.CENTER_ALIGNMENT);
	sbp.add(button);

	sbp.add(Box.createVerticalGlue());
      }

      // Create the list of items which are currently in the
      // QuickPicks library and put it in a scroller.
      qpLibraryListModel = new DefaultListModel();
      qpLibraryList = new JList(qpLibraryListModel);
      qpLibraryList.addListSelectionListener(this);
      qpLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      sp = new JScrollPane(qpLibraryList);
      seqp.add(sp);
      scrollSize = new Dimension(10000, 10000);
      sp.setPreferredSize(scrollSize);
      sp.setMaximumSize(scrollSize);
    }
    
    // Create the bottom row of buttons.
    {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
      contentPane.add(buttonPanel);

      buttonPanel.add(Box.createHorizontalGlue());
      
      JButton button;

      button = okButton = new JButton(TR.get("Finished"));
      button.addActionListener(this);
      buttonPanel.add(button);
    }
    
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
    contentPane.add(progressBar);
    progressBar.setAlignmentY(Component.TOP_ALIGNMENT);
    progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
    progressBar.setBorderPainted(true);
    progressBar.setIndeterminate(false);
    progressBar.setStringPainted(false);

    dialog.setSize(640, 500);
  }

  // List selected callback
  public void valueChanged( ListSelectionEvent e )
    {
      Object source = e.getSource();

      // Events sent while the selection is still being dragged are skipped, so only the final
      // choice requests an item.
      if ( ( source == activeLibraryList ) && !e.getValueIsAdjusting() )
	{
	  try
	    {
	      Object item = activeLibraryList.getSelectedValue();
	      if ( item != null )
		{
		  // Choosing an item only previews it. The reply goes through itemInsertionPacket, and
		  // that changes nothing unless the title is waiting in the queue.
		  librarian.requestItem(item.toString());
		}
	    }
	  catch ( IOException ex )
	    {
	      System.out.println("Error fetching item: " + ex.toString() );
	    }
	}

      if ( ( source == qpLibraryList ) && !e.getValueIsAdjusting() )
	{
	  try
	    {
	      Object item = qpLibraryList.getSelectedValue();
	      if ( item != null )
		{
		  librarian.requestItem(item.toString());
		}
	    }
	  catch ( IOException ex )
	    {
	      System.out.println("Error fetching item: " + ex.toString() );
	    }
	}
    }
  
  // Button press action listener
  public void actionPerformed(ActionEvent ev)
    {
    Object source = ev.getSource();
    
    if (source == okButton)
      {
      // canceled is only set here and at 358 and is not read in this class.
      canceled = false;
      dialog.dispose();
      }
    
    if (source == cancelButton)
      {
      canceled = true;
      dialog.dispose();
      }

    // Add an item to the quickpicks list
    if (source == addButton) {
      // The limit depends on board width. A board 80 or fewer pixels wide allows 6 Quick Picks,
      // and anything wider allows 4. For example, width 80 gives 6 and width 96 gives 4. The "new"
      // button at 402 repeats the same rule, so the two must be changed together.
      int max_count = cmsPane.boardWidth()<=80 ? 6 : 4;

      // The size check runs before the selection check, so a full list reports the limit even when
      // nothing is selected.
      if (qpLibraryListModel.getSize() >= max_count) {
	mediaFetcher.showText(max_count==6? TR.get("You cannot have more than 6 Quick Picks.") : TR.get("You cannot have more than 4 Quick Picks."));
        return;
      }

      Object selectedValue = activeLibraryList.getSelectedValue();
      if(selectedValue==null) {
        mediaFetcher.showText(TR.get("You must select a message."));
        return;
      }
      
      try 
        {
	  progressBar.setStringPainted(true);
	  progressBar.setString(TR.get("Adding message to Quick Picks..."));
	  progressBar.setIndeterminate(true);

	  String title = selectedValue.toString();

	  // Add and remove share this one queue, keyed by title. The action that runs when the item
	  // comes back is chosen in run(Object) by whether the title is in addList or removeList. The
	  // queue entry and the list entry must be added together, and before the request, so the
	  // reply always finds both.
	  itemInsertionQueue.add( title, (AugmentedRunnable) this );
	  addList.add( title );

	  // this will just make the display at the top update ready
	  // to be captured when we print it to the QuickPicks
	  // library.
	  cmsPane.librarian.requestItem( title );
        }
      catch (IOException ex) 
        {
          ex.printStackTrace();
mediaFetcher.showText(TR.get("Error: ")+ex);
        }
    }
    
    // Open the editor so the user can create a new item.
    if (source == newButton) {
      // The same width-based limit as the add button, so a new message cannot push QuickPicks past
      // 6 or 4 entries.
      if (qpLibraryListModel.getSize() >= (cmsPane.boardWidth()<=80 ? 6 : 4)) {
	mediaFetcher.showText(TR.get("Quick Picks is full."));
        return;
      }

      // The edited sequence comes back through handleRequestedSequence, which saves it to both
      // libraries.
      mediaFetcher.getNewSequence("New Message", this);
      }

    // Remove an item from the quickpicks list
    if (source == removeButton) {

      Object selectedValue = qpLibraryList.getSelectedValue();
      if(selectedValue==null) {
        mediaFetcher.showText(TR.get("You must select a message."));
        return;
      }
      
      try 
        {
	  progressBar.setStringPainted(true);
	  progressBar.setString(TR.get("Removing message from Quick Picks..."));
	  progressBar.setIndeterminate(true);

	  String title = selectedValue.toString();

	  // A remove registers on the same title-keyed queue as an add. Only the removeList entry
	  // tells run(Object) to delete rather than insert.
	  itemInsertionQueue.add( title, (AugmentedRunnable) this );
	  removeList.add( title );

	  // This will just make the display at the top update so
	  // that we know what we got rid of. It'll be deleted after
	  // this completes.
	  cmsPane.librarian.requestItem( title );
        }
      catch (IOException ex) 
        {
          ex.printStackTrace();
	  mediaFetcher.showText(TR.get("Error: ")+ex);
        }
    }
  }
  
  // Make sure new and changed messages are inserted into the quick
  // picks library.
  public boolean handleRequestedSequence(Sequence sequence)
    {
    // Null means we canceled the edit - in this case no changes were made
    if (sequence == null) {
      // Returns true even when nothing was saved. A cancelled edit is not treated as a failure.
      return true;
    }
    
    String seqTitle=sequence.getTitle();
    // Only editable buffers whose title already exists in the message list go through the title
    // prompt. Everything else is inserted at once under its own title.
    if(sequence instanceof SequenceBuffer && activeLibraryListModel.contains(seqTitle)) {
      TextRequester r = new TextRequester() {
          // The initial "" ensures the first call, made with the sequence's own title, is never
          // taken as a confirmation.
          String lastText = "";

          public void handleText(String newText) {
            // Null means the prompt was cancelled, so nothing is saved.
            if (newText == null) {
              return;
            }
            // Entering the same title twice in a row means overwrite. For example, if "Detour"
            // exists, the first call prompts. When the user returns "Detour" unchanged, it equals
            // lastText and is saved over the existing message.
            if (newText.equals(lastText)) {
              ((SequenceBuffer)sequence).setTitle(newText);

              insertIntoLibrary(sequence);
              return;
            }
            
            lastText = newText;
            
            // A new title is checked again. Only a name not already in the list, or one confirmed
            // by repeating it, gets saved.
            if (sequence instanceof SequenceBuffer && activeLibraryListModel.contains(newText)) {
              mediaFetcher.getString(okButton, TR.get("The message")+" \""+newText+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText);
              return;
            }
            else {
              ((SequenceBuffer)sequence).setTitle(newText);
              insertIntoLibrary(sequence);
              return;
            }
          }
          
          
        };
      r.handleText(seqTitle);
      return true;
    }
    
    return insertIntoLibrary(sequence);
  }
  
  /**
   *  We have a sequence which needs to go into the main library and
   *  the quickpicks library, so insert it.
   */
  private boolean insertIntoLibrary(Sequence sequence)
    {
    try 
      {
        // The message goes to the main library first and then to QuickPicks. If the first send
        // throws, the second is skipped and the error is shown. The method returns true in every
        // case.
        librarian.sendItem(sequence);
        librarian.sendLibraryItem(QP_LIBRARY, sequence);
      }
    catch (IOException ex) 
      {
        ex.printStackTrace();
	mediaFetcher.showText(TR.get("Unable to save message:")+" "+ex);
      }
    
    return true;
  }
  
  /** This is used when we want to make a QuickPicksDialog and put it
   * on the screen.
   */
  public void showDialog(CmsUnitManagementPane newCmsPane) 
    {
    // cmsPane and mediaFetcher have to be set before createGui, because building the display panel
    // reads board size, fonts and pixel sizes from them.
    cmsPane = newCmsPane;
    mediaFetcher = cmsPane;
    createGui(parentFrame);
    // The handler is registered before the lists are requested, so replies that come back quickly
    // still reach this dialog.
    cmsPane.addListener(librarianPacketHandler);

    // fill in the current list of message and current QuickPicks info
    try {
      cmsPane.librarian.requestItemList();
      cmsPane.librarian.requestLibraryItemList(QP_LIBRARY);
    }
    catch (IOException ex) {
      Log.warn(LOG_ID, ex);
mediaFetcher.showText(TR.get("Unable to fetch library information: ")+ex);
    }

    dialog.show();
    }

  /**
   * This is fired on the swing thread when the librarian has
   * acknowledged a deletion. It removes the deleted title from the
   * matching list.
   */
  public void run()
    {
      // run() does nothing unless a deletion is pending. The library name decides which list loses
      // the title, and any library other than QuickPicks falls through to the message list.
      if ( deletedSequence != null )
	{
	  // This is deleting a sequence from a list.
	  if ( deletedLibrary != null && deletedLibrary.equals( QP_LIBRARY ) )
	    {
	      qpLibraryListModel.removeElement( deletedSequence );
	    }
	  else
	    {
	      activeLibraryListModel.removeElement( deletedSequence );
	    }
	  
	  deletedSequence = null;
	  deletedLibrary = null;
	  
	  // Clearing the bar here ends the busy state started by the remove button.
	  progressBar.setStringPainted(false);
	  progressBar.setIndeterminate(false);

	  return;
	}
    }
  
  /**
   *  This is fired on the swing thread when we have gotten a
   * librarian insertion packet and the sequence is rendered. We just
   * fling the sequence data into the quickpicks library, target which
   * is implied by the contents of the add and remove lists. 
   */
  public void run( Object o )
    {
      boolean isLibraryInsertion = (o instanceof LibrarianLibraryItemInsertionPacket);

      // Only item packets carry a sequence to copy into QuickPicks. The library insertion flag
      // worked out above is not used in this method.
      if ( o instanceof LibrarianItemInsertionPacket )
	{
	  LibrarianItemInsertionPacket p = (LibrarianItemInsertionPacket)o;
	  Sequence sequence = p.getItem();
	  String title = sequence.getTitle();
	  
	  // Check to see if we're adding anything to the QuickPicks
	  // library.
	  if ( addList.contains( title ) )
	    {
	      // Removes a single occurrence. If the same title was queued twice, each returning item
	      // uses up one entry.
	      addList.remove( addList.indexOf ( title ) );

	      try 
		{
		  librarian.sendLibraryItem( QP_LIBRARY, sequence );
		}
	      catch (IOException ex) 
		{
		  ex.printStackTrace();
		  mediaFetcher.showText(TR.get("Error: ")+ex);
		}
	    }

	  // This is not an else branch. A title that sits in both addList and removeList is inserted
	  // and then deleted for the same returning item.
	  if ( removeList.contains( title ) )
	    {
	      removeList.remove( removeList.indexOf( title ) );

	      try 
		{
		  librarian.deleteLibraryItem( QP_LIBRARY, title );
		}
	      catch (IOException ex) 
		{
		  ex.printStackTrace();
		  mediaFetcher.showText(TR.get("Error: ")+ex);
		}
	    }
	}

      // A missing sequence still gets its pending removal carried out, so a title the librarian no
      // longer has can be taken out of QuickPicks. Pending adds for a missing title stay in
      // addList.
      if ( o instanceof LibrarianNoSuchSequencePacket )
	{
	  LibrarianNoSuchSequencePacket p = (LibrarianNoSuchSequencePacket)o;
	  
	  String title = p.getSequenceName();

	  // we had an error when trying to get the requested
	  // sequence which we meant to remove from the library, so
	  // delete it from the library anyway.
	  if ( removeList.contains( title ) )
	    {
	      removeList.remove( removeList.indexOf( title ) );

	      try 
		{
		  librarian.deleteLibraryItem( QP_LIBRARY, title );
		}
	      catch (IOException ex) 
		{
		  ex.printStackTrace();
		  mediaFetcher.showText(TR.get("Error: ")+ex);
		}
	    }

	}
    }

  // Window event listeners
  public void windowActivated(WindowEvent ev) { /* Intentionally left blank */}
  /**
   * Stops the preview renderer and detaches the packet handler, so a disposed dialog no longer
   * reacts to librarian traffic.
   */
  public void windowClosed(WindowEvent ev)
    {
      if (sequenceRenderer != null)
        {
          sequenceRenderer.setRender(false);
        }
      cmsPane.removeListener(librarianPacketHandler);
    }
  public void windowClosing(WindowEvent ev) { /* Intentionally left blank */ }
  public void windowDeactivated(WindowEvent ev) { /* Intentionally left blank */ }
  public void windowDeiconified(WindowEvent ev) { /* Intentionally left blank */ }
  public void windowIconified(WindowEvent ev) { /* Intentionally left blank */ }
  public void windowOpened(WindowEvent ev) { /* Intentionally left blank */ }
  
  // ==================== Interior Classes ====================

  
  /**
   * This handles incoming packets from the librarian.
   */
  private class LibrarianHandler
    extends LibrarianPacketHandler
    {
      /**
       * The librarian field is filled in only through this callback. valueChanged,
       * insertIntoLibrary and run(Object) use it, while the add and remove buttons use
       * cmsPane.librarian.
       */
      public void setProtocolHandler(LibrarianProtocol p)
        {
          librarian = p;
          }
      
      // The librarian sent us an item.
      public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
          Sequence seq = p.getItem();
	  String seqTitle = seq.getTitle();

	  // Show the sequence on the display, then run any action
	  // queued for this title.
          sequenceRenderer.setRender(false);
          sequenceRenderer.setSequence(seq);
	  
	  // Packets arrive off the Swing thread. Queued actions and list model changes are passed to
	  // the event thread, so the Swing models are only touched there.
	  SwingUtilities.invokeLater( itemInsertionQueue.getInvokeableQueueRunner( seqTitle, p ) );
        }
      
      // Hand off any insertion packets into one of the two libraries
      // to the appropriate insertion queue.
      public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
          Sequence sequence = p.getItem();

          // Library insertions are keyed by both library name and title, and are kept separate
          // from the title-only item queue.
          SwingUtilities.invokeLater( itemActions.getInvokeableQueueRunner( p.getLibraryName(), sequence.getTitle(), sequence ) );
          }

      public void deletionAcknowledgementPacket( LibrarianDeletionAcknowledgementPacket p )
        {
	  // Both fields are read later by run() on the Swing thread, which clears them once it has
	  // handled them.
	  deletedLibrary = p.getLibrary();
	  deletedSequence = p.getTitle();
	  SwingUtilities.invokeLater( QuickPicksDialog.this );
        }

      public void itemRequestPacket(LibrarianItemRequestPacket p)
        {
          // We are not the Librarian, so ignore
          }
      public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p)
        {
          // We are not the Librarian, so ignore
          }
      public void itemListRequestPacket(LibrarianItemListRequestPacket p)
        {
          // We are not the Librarian, so ignore
          }
      public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
        {
          // We are not the Librarian, so ignore
          }
      
      final class ItemListRunnable
        implements Runnable
        {
          private final LibrarianItemListPacket p;
          
          public ItemListRunnable(LibrarianItemListPacket p)
            {
              this.p = p;
            }
          
          public void run()
            {
              String[] sequences = p.getItems();
              activeLibraryListModel.clear();
              activeLibraryListModel.ensureCapacity(sequences.length + 2);
              // Sorting in place keeps both lists alphabetical, which the insertion runnables rely
              // on when they look for a position.
              Arrays.sort(sequences);
              for (int i=0; i < sequences.length; i++)
                {
                  activeLibraryListModel.addElement(sequences[i]);
                }
            }
        }
      public void itemListPacket(LibrarianItemListPacket p)
        {
          SwingUtilities.invokeLater(new ItemListRunnable(p));
        }
      
      final class LibraryItemListRunnable
        implements Runnable
        {
          private final LibrarianLibraryItemListPacket p;
          
          public LibraryItemListRunnable(LibrarianLibraryItemListPacket p)
            {
              this.p = p;
            }
          
          public void run()
            {
              String[] sequences = p.getItems();
              qpLibraryListModel.clear();
              qpLibraryListModel.ensureCapacity(sequences.length + 2);
              Arrays.sort(sequences);
              for (int i=0; i < sequences.length; i++)
                {
                  qpLibraryListModel.addElement(sequences[i]);
                }
            }
        }
      /**
       * List replies for other libraries are ignored, so the right-hand list only ever reflects
       * QuickPicks.
       */
      public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
          // We only care about the QuickPicks Library
          if (p.getLibraryName().equals(QP_LIBRARY))
            {
              SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
            }
        }
      
      public void errorPacket(LibrarianErrorPacket p)
        {
mediaFetcher.showText(p.getError());
          Log.warn(LOG_ID, "Librarian Protocol Error: "+p.getError());
        }
      
      public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
	{
	  SwingUtilities.invokeLater( itemInsertionQueue.getInvokeableQueueRunner( p.getSequenceName(), p ) );
        }
      
      final class InsertionAcknowledgementRunnable
        implements Runnable
        {
          String title;
          
	  public InsertionAcknowledgementRunnable(String s) 
            {
              title = s;
            }
      
          public void run()
            {
	      int i = 0;
	      // Finds the first index whose entry sorts after the title, so the new title goes after
	      // every equal or smaller entry. This depends on the list already being sorted. For
	      // example, with [A, C], "B" stops at i=1 and is inserted there. "C" stops at i=2, where
	      // entry 1 equals "C", so nothing is added.
	      for ( ; i < qpLibraryListModel.size() && title.compareTo( qpLibraryListModel.getElementAt(i).toString() ) >= 0 ; ++i );

	      // Make sure we don't add duplicates
	      if ( i > 0 )
		{
		  if ( title.compareTo( qpLibraryListModel.getElementAt(i-1).toString() ) != 0 )
		    {
		      qpLibraryListModel.add( i, title );
		    }
		}
	      else
		{
		  qpLibraryListModel.add( i, title );
		}
	      
	      // Selecting the new title also fires valueChanged, which requests the item so it shows
	      // on the display.
	      qpLibraryList.setSelectedValue( title, true);
	  
	      // Ends the busy state that the add button started.
	      progressBar.setStringPainted(false);
	      progressBar.setIndeterminate(false);
	    }
        };

      public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
	  String title = p.getTitle();
	  String library = p.getLibraryName();

	  // Add the new title to the list 
	  if ( QP_LIBRARY.equals( library ) )
	    {
	      SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
	    }
	  else if ( "".equals( library ) )
	    {
	      SwingUtilities.invokeLater(new Runnable() { 
		  public void run() 
		    {
		      
		      int i = 0;
		      // Same sorted, duplicate-free insertion as the QuickPicks list, applied to the
		      // message list. For example, with [A, C], "A" stops at i=1 and matches entry 0, so
		      // the list is unchanged.
		      for ( ; i < activeLibraryListModel.size() && title.compareTo( activeLibraryListModel.getElementAt(i).toString() ) >= 0 ; ++i );

		      // Make sure we don't add duplicates
		      if ( i > 0 )
			{
			  if ( title.compareTo( activeLibraryListModel.getElementAt(i-1).toString() ) != 0 )
			    {
			      activeLibraryListModel.add( i, title );
			    }
			}
		      else
			{
			  activeLibraryListModel.add( i, title );
			}

		      activeLibraryList.setSelectedValue( title, true);

		    }} );
	    }
        }
      };
  }
