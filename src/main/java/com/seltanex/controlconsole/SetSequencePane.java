/*
 * Runs the operator screen for the message library: a list of stored message titles, a live
 * preview of what the board is showing, and a preview of the selected title, plus buttons to set
 * the default, add, edit, delete, import and export messages. Button handlers send requests
 * through the librarian, scheduler and display-driver protocols. Replies come back on the inner
 * packet handlers, which update the shared volatile fields and post list changes to the Swing
 * event thread with invokeLater. The librarian and scheduler fields are set only by the handlers'
 * setProtocolHandler, so that must happen before showPane. Renderers exist only between showPane
 * and hidePane.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.events.RadarSource;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageBundle;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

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
 * The pane is its own button, list and choice listener, its own Runnable for removing deleted
 * titles on the event thread, its own AugmentedRunnable for the edit queue, and the
 * OperatingEnvironment handed to both renderers in showPane.
 */
public class SetSequencePane
   extends JPanel
   implements ControlPane, SequenceRequester, ActionListener, ListSelectionListener,
              ChoiceRequester, Runnable, AugmentedRunnable, OperatingEnvironment
{
   
   private static final long serialVersionUID = 1L;

   public static final String LOG_ID = "GUI";

   /**
    * Its setProtocolHandler is the only place the librarian field is assigned, and every library
    * request in this pane goes through that field.
    */
   public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

   /**
    * Its setProtocolHandler assigns the scheduler field used by showPane and warnIfScheduleActive.
    */
   public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
   
   /**
    * Created on the first successful pass through showPane's setup block and kept for later shows.
    */
   private DisplayDriverProtocol displayDriver;
   
   private final JList activeLibraryList;
   /**
    * Holds titles as plain strings in case-insensitive order; ItemListRunnable fills it and the
    * two insertion runnables merge into it.
    */
   private final DefaultListModel activeLibraryListModel;
   private BufferJPanel displayBoardDisplayPanel = null;
   private BufferJPanel boardDisplayPanel = null;
   /**
    * Both renderers are checked out of SequenceRendererThreadPool in showPane and returned in
    * hidePane; they are null before the first show.
    */
   private SequenceRenderer displaySequenceRenderer = null;
   private SequenceRenderer sequenceRenderer = null;
   
   private LibrarianProtocol librarian;
   private SchedulerProtocol scheduler;
   
   /**
    * Actions keyed by message title, run with the sequence when an item of that title arrives from
    * the librarian; the edit button queues the pane here.
    */
   private final MappedActionQueue itemInsertionQueue = new MappedActionQueue();
   private final MappedActionQueue insertionActions = new MappedActionQueue();
   
   private final JLabel radarStatisticsIcon;
   
   private JButton returnButton, addButton, setButton, addAndSetButton, editButton, deleteButton, exportButton, importButton, setQPButton;

   /**
    * Stays true until showPane has created the display driver client and sent the first round of
    * requests without an IOException, so a failed setup is tried again on the next show.
    */
   private boolean haventRequestedItems = true;

   /**
    * Hands a title from a packet-handler thread to run(), which removes it from the list model on
    * the event thread and then clears it.
    */
   private String deletedSequence = null;

   private final MediaFetcher mediaFetcher;

   /**
    * Set only by the add-and-set button and consumed by InsertionAcknowledgementRunnable, which
    * then makes the saved title the default.
    */
   private volatile boolean newIsDefault = false;
   private volatile boolean paneVisible = false;
   /**
    * currentSequence is the title shown in the right preview, selectedSequence the title last
    * requested from the list; the preview switches only when an arriving item matches
    * selectedSequence and differs from currentSequence.
    */
   private volatile String currentSequence = "";
   private volatile String selectedSequence = "";
   /**
    * Latest default title reported by the scheduler; delete refuses to remove it.
    */
   private volatile String defaultSequence = "";
   private volatile Sequence currentPreview = null;
   private volatile Sequence currentDisplayPreview = null;

   /**
    * Holds the title between the delete confirmation dialog and chosenOK.
    */
   private volatile String titleToDelete = null;
   private volatile String currentDisplaySequence = "";
   /**
    * False until the first full item list is applied, so per-insertion additions are not made to a
    * list that is about to be replaced wholesale.
    */
   private volatile boolean sequenceListIsIn = false;

   /**
    * Latest schedule set from the scheduler, checked by delete so that a scheduled message is not
    * removed.
    */
   private volatile SchedulerPacket[] schedulerPackets = null;

   /**
    * Opened once in showPane to the mount daemon on the local host; left null when the connection
    * fails, and showPane retries while it is null.
    */
   private Socket mountSocket;
   private InputStream mountSocketIn;
   private OutputStream mountSocketOut;
   
   /**
    * exportCount is the number of titles requested at export start, and receivedCount counts items
    * gathered since then; the export finishes when they meet.
    */
   private int exportCount;
   private int receivedCount;
   private boolean exporting = false;
   private MessageBundle exportBundle = null;

   /**
    * With messageBeingEdited, lets handleRequestedSequence save an edited message under its own
    * title without asking about overwriting.
    */
   private boolean actionIsEditing = false;
   private String messageBeingEdited = "";

   /**
    * Replaced by a new array on each change instead of being changed in place, so a loop over the
    * old array is never disturbed.
    */
   private String [] quickPicks = {};

   /**
    * Builds the layout only: two preview boards side by side, the top toolbar, the scrolling title
    * list and the bottom button row. No protocol is contacted until showPane.
    */
   public SetSequencePane(MediaFetcher mediaFetcher)
   {
      this.mediaFetcher = mediaFetcher;
      JButton button;

      this.setOpaque(true);
      final JPanel panel = this;
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      // add display board Image
      {
         JPanel cp = new JPanel();
         cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
         cp.add(Box.createHorizontalGlue());
         // The left board previews what the display is showing and the right board previews the
         // selected title; they share dimensions and differ only in LED colour.
         displayBoardDisplayPanel = new BufferJPanel(ControlConsole.boardWidth, ControlConsole.boardHeight,
               ControlConsole.previewPixelWidth, ControlConsole.previewLeftPadding,
               ControlConsole.previewRightPadding);
         displayBoardDisplayPanel.setLedColor(255, 0xCC, 0);
         displayBoardDisplayPanel.setAlignmentX(0.5f);
         cp.add(displayBoardDisplayPanel);
         cp.add(Box.createHorizontalGlue());
         boardDisplayPanel = new BufferJPanel(ControlConsole.boardWidth, ControlConsole.boardHeight,
               ControlConsole.previewPixelWidth, ControlConsole.previewLeftPadding,
               ControlConsole.previewRightPadding);
         boardDisplayPanel.setLedColor(102, 187, 255);
         boardDisplayPanel.setAlignmentX(0.5f);
         cp.add(boardDisplayPanel);
         cp.add(Box.createHorizontalGlue());
         panel.add(cp);
      }

      // set, add, edit and delete buttons
      {
         JPanel toolbar = new JPanel();
         panel.add(toolbar);
         toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
         button = setButton = new JButton(EasyIcon.getIcon("images/button_make_default_sequence.png"));
         button.addActionListener(this);
         button.setMargin(ControlConsole.buttonMargins);
         toolbar.add(button);
         button = addButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
         button.addActionListener(this);
         button.setMargin(ControlConsole.buttonMargins);
         toolbar.add(button);
         // Add, add-and-set, edit and delete are disabled when this setting is "on", while set
         // stays enabled; comparing against the literal also copes with a null setting.
         if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) {
            button.setEnabled(false);
         }
         button = addAndSetButton = new JButton(EasyIcon.getIcon("images/button_add_new_default_sequence.png"));
         button.addActionListener(this);
         button.setMargin(ControlConsole.buttonMargins);
         toolbar.add(button);
         if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) {
            button.setEnabled(false);
         }
         button = editButton = new JButton(EasyIcon.getIcon("images/button_edit.png"));
         button.addActionListener(this);
         button.setMargin(ControlConsole.buttonMargins);
         toolbar.add(button);
         if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) {
            button.setEnabled(false);
         }
         button = deleteButton = new JButton(EasyIcon.getIcon("images/button_delete.png"));
         button.addActionListener(this);
         button.setMargin(ControlConsole.buttonMargins);
         toolbar.add(button);
         if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) {
            button.setEnabled(false);
         }
      }

      // sequence list area
      {
         activeLibraryListModel = new DefaultListModel();
         activeLibraryList = new JList(activeLibraryListModel);
         activeLibraryList.addListSelectionListener(this);
         // Single selection means getSelectedValue always names the one title a button acts on.
         activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         final JScrollPane sp = new JScrollPane(activeLibraryList);
         panel.add(sp);
         // The large preferred and maximum size lets the scroll pane take up whatever vertical
         // space the BoxLayout leaves over.
         final Dimension d = new Dimension(10000, 10000);
         sp.setPreferredSize(d);
         sp.setMaximumSize(d);
      }
      
      // Quick Picks/Import/Export/Done buttons
      {
      final JPanel bp = new JPanel();
      bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
      panel.add(bp);
      final Insets margins = ControlConsole.buttonMargins;
      bp.add(Box.createHorizontalStrut(4));
      button = setQPButton = new JButton(TR.get("Set Quick Picks"));
      bp.add(button);
      button.addActionListener(this);
      button.setMargin(margins);
      bp.add(Box.createHorizontalStrut(4));
      button = exportButton = new JButton(TR.get("Export"));
      bp.add(button);
      button.addActionListener(this);
      button.setMargin(margins);
      bp.add(Box.createHorizontalStrut(4));
      button = importButton = new JButton(TR.get("Import"));
      bp.add(button);
      button.addActionListener(this);
      button.setMargin(margins);
      bp.add(Box.createHorizontalGlue());
      button = returnButton = new JButton(TR.get("Finished"));
      bp.add(button);
      button.addActionListener(this);
      button.setMargin(margins);
      bp.add(Box.createHorizontalStrut(4));
      // Shown or hidden in showPane according to RadarSource.lastWriteWasSuccessful.
      radarStatisticsIcon = new JLabel(EasyIcon.getIcon("images/radar_statistics_being_recorded.png"));
      bp.add(radarStatisticsIcon);
      }
      
   }

   // ListSelectionListener
   public void valueChanged (final ListSelectionEvent e)
   {
      // Skips the stream of events sent while the selection is still changing, so only the final
      // choice fetches an item.
      if (e.getValueIsAdjusting()) {
         return;
      }

      // hidePane clears paneVisible before resetting the selection, so that reset arrives here and
      // fetches nothing.
      if(! paneVisible)
         return;

      try {
         final Object item = activeLibraryList.getSelectedValue();
         if(item != null) {
            // Stops the old preview and records selectedSequence before the request, so
            // itemInsertionPacket can match the reply and start the new preview; a cleared
            // selection (null) does nothing.
            sequenceRenderer.setRender(false);
            librarian.requestItem(selectedSequence = item.toString());
         }
      } catch(final IOException ex) {
         System.out.println("Error fetching message: "+ex.toString());
      }
   }

   // OperatingEnvironment
   public boolean useLocalServer()
   {
      // These values tell the renderers to work against the local server on this machine and not
      // to share a connection.
      return true;
   }
   public String getRemoteHostName()
   {
      return "localhost";
   }
   public DirectConnectionManager getConnectionManager()
   {
      return ControlConsole.connectionManager;
   }
   public LocalSourceProvider getLocalSourceProvider()
   {
      return DisplayController.dc.sourceDaemon;
   }
   public boolean useSharedConnection()
   {
      return false;
   }
   /**
    * Event listeners and data-source subscriptions from the renderers are accepted and ignored.
    */
   public void addListener( final EventsPacketHandler h )
   {
   }
   public void removeListener( final EventsPacketHandler h )
   {
   }
   public void subscribeToDataSource( final String [] sourceID, final String [] argument )
   {
   }
   public void unsubscribeToDataSource( final String sourceID, final String argument )
   {
   }
   public String getConfiguration( final String id )
   {
      return InformationDaemon.getConfiguration(id);
   }
   public boolean canDoLineEffects() {
      return true;
   }
   public String getMessageBoardType() {
      // The board type comes from the first display driver: character cell or full matrix.
      if(DisplayController.dc.displayDrivers[0].isCharacterCell()) {
         return "charcell";
      } else {
         return "fullmatrix";
      }
   }
   public LibrarianProtocol getLibrarian()
   {
      // Each call creates and registers a new local librarian client; each one must be handed back
      // to doneWithLibrarian to be unregistered.
      final LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
      DisplayController.dc.librarianServer.addLocalClient(llp);
      return llp;
   }
   public void doneWithLibrarian( final LibrarianProtocol lp )
   {
      // Only a LocalLibrarianProtocol can be removed from the server; anything else is just
      // logged.
      if(lp instanceof LocalLibrarianProtocol) {
         DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
      } else {
         Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
      }
   }

   public void actionPerformed (final ActionEvent ev)
   {
      // Each button is tested by its own if statement; only the one whose source matches acts, so
      // the missing returns have no effect.
      final Object source = ev.getSource();

      if(source == returnButton) {
         ControlConsole.goBack();
      }

      // Set needs a selection; warnIfScheduleActive chooses between an override and a new default.
      // Its IllegalArgumentException or any other exception is caught below and shown.
      if(source == setButton) { 
         try {
            actionIsEditing = false;
            final Object selectedValue = activeLibraryList.getSelectedValue();
            if(selectedValue != null) {
               warnIfScheduleActive(selectedValue.toString());
            } else {
               mediaFetcher.showText(TR.get("You must select a message before it can be made the default message."));
            }
         } catch(Exception ex) {
            Log.error(LOG_ID, ex);
            mediaFetcher.showText(TR.get("Cannot set the default message: ") + ex.toString());
         }
      }

      // The new sequence comes back through handleRequestedSequence; newIsDefault false means it
      // is only saved.
      if(source == addButton) {
         actionIsEditing = false;
         newIsDefault = false;
         mediaFetcher.getNewSequence(TR.get("Create a New Message"), this);
      }

      // Same as add, but newIsDefault makes the later insertion acknowledgement set the saved
      // title as default.
      if(source == addAndSetButton) {
         actionIsEditing = false;
         newIsDefault = true;
         mediaFetcher.getNewSequence(TR.get("Create New Default Message"), this);
      }

      // Edit queues this pane under the title before requesting the item, so the reply cannot
      // arrive first. When it does, the queue runs run(Object) on the event thread to open the
      // editor, and the edited result comes back to handleRequestedSequence with actionIsEditing
      // set, which saves it under the same title.
      if(source == editButton) {
         try {
            actionIsEditing = true;
            final Object selectedValue = activeLibraryList.getSelectedValue();
            if(selectedValue != null) {
               final String title = selectedValue.toString();
               messageBeingEdited = title;
               mediaFetcher.showTemporaryText(TR.get("Loading message..."));
               newIsDefault = false;
               itemInsertionQueue.add(title, (AugmentedRunnable)this);
               librarian.requestItem(title);
            } else {
               mediaFetcher.showText(TR.get("You must select a message before you can edit it."));
            }
         } catch(IOException ex) {
            Log.error(LOG_ID, ex);
            mediaFetcher.showText(TR.get("Cannot set the default message: ")+ex);
         }
      }
      
      // Delete refuses in this order: Quick Picks member, current default, scheduled, currently
      // playing; only the first matching reason is shown. For example, a title that is both
      // default and scheduled reports only the default. Otherwise the title is stored and a
      // confirmation is shown, and chosenOK does the deletion.
      if(source == deleteButton) {
         actionIsEditing = false;
         final Object selectedValue = activeLibraryList.getSelectedValue();
         if(selectedValue != null) {
            final String title = selectedValue.toString();
            boolean qp = false;
            for ( int x = 0; x < quickPicks.length; x++ )
               if ( title.equals ( quickPicks[x] ) )
                  qp = true;
            boolean inASchedule = false;
            if ( schedulerPackets != null ) {
               for ( int x = 0; x < schedulerPackets.length; x++ )
                  if ( title.equals ( schedulerPackets[x].getSchedule().getScheduledSequence() ) )
                     inASchedule = true;
            }
            if ( qp ) {
               mediaFetcher.showText ( TR.get("The message \"")+title+TR.get("\" is being used in the Quick Picks library. Please remove it from the Quick Picks before deleting it here.") );
            } else if ( title.equals ( defaultSequence ) ) {
               mediaFetcher.showText ( TR.get("The message \"") + title + TR.get("\" is the current default message. Please change it before deleting it.") );
            } else if ( inASchedule ) {
               mediaFetcher.showText ( TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message.") );
            } else if ( currentDisplaySequence.equals( title ) ) {
               mediaFetcher.showText ( TR.get("The message you are trying to delete is currently playing. Please select another message for display before deleting \"") + title + TR.get("\".") );
            } else { 
               titleToDelete = title;
               mediaFetcher.presentChoice(TR.get("Are you sure that you would like to delete the message")+" \n\""+title+"\"?", TR.get("Yes"), TR.get("Cancel"), this);
            }
         } else {
            mediaFetcher.showText(TR.get("You must select a message before you can delete it."));
         }
      }

      // Export mounts the drive, removes any old bundle file, then requests every listed title.
      // itemInsertionPacket gathers the replies. The progress total is one more than the title
      // count to leave a step for writing the file: 5 titles give steps 1 to 5 for items and 6
      // once written.
      if(source == exportButton) {
         actionIsEditing = false;
         if(!mountFlashDrive()) {
            mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again."));
            return;
         }
         try {
            final File f = new File("/mnt/messages.stb");
            if(f.exists()) {
               f.delete();
            }
            exportBundle = new MessageBundle();
            receivedCount = 0;
            exporting = true;
            mediaFetcher.initializeProgressDisplay(TR.get("Exporting Messages..."), (exportCount = activeLibraryListModel.getSize())+1);
            for(int i = 0; i < activeLibraryListModel.getSize(); i ++) {
               librarian.requestItem(activeLibraryListModel.getElementAt(i).toString());
            }
         } catch(final IOException ex) {
            // If a request fails, exporting is cleared so later insertion packets are not
            // gathered, and the drive is unmounted.
            exporting = false;
            unmountFlashDrive();
         }
      }
      
      // Import reads the whole bundle and unmounts before sending anything; each sequence is then
      // sent to the librarian, whose insertion acknowledgements add the titles to the list.
      if(source == importButton) {
         actionIsEditing = false;
         if(!mountFlashDrive()) {
            mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again."));
            return;
         }
         try {
            final File f = new File("/mnt/messages.stb");
            if(f.exists()) {
               final BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
               final MessageBundle bundle = new MessageBundle(in);
               in.close();
               unmountFlashDrive();
               Vector<Sequence> msgs = bundle.getMessages();
               mediaFetcher.initializeProgressDisplay(TR.get("Importing Messages..."),msgs.size());
               int i=1;
               for ( Sequence seq: msgs)
               {
                   librarian.sendItem(seq);
                   mediaFetcher.displayProgress(i++);
               }
               mediaFetcher.clearProgress();
            } else {
               unmountFlashDrive();
               mediaFetcher.showText(TR.get("There is no message file on the USB drive."));
            }
         } catch(final IOException ex) {
            unmountFlashDrive();
            mediaFetcher.clearProgress();
            mediaFetcher.showText(TR.get("Importing the message library failed:")+" "+ex);
         }
      }

      // switch to the Quick Picks editor
      if ( source == setQPButton )
         ControlConsole.go(23);
   }

   // ChoiceRequester
   public void chosenOK ()
   {
      // Acts only after a confirmed delete. On failure titleToDelete is kept; on success the title
      // leaves the list later, when a deletion packet arrives and run() handles it.
      if(titleToDelete != null) {
         try {
            librarian.deleteItem(titleToDelete);
            titleToDelete = null;
         } catch(final IOException ex) {
            Log.error(LOG_ID, ex);
            mediaFetcher.showText(TR.get("Unable to delete: ")+ex);
         }
      }
   }
   /**
    * Cancel leaves titleToDelete as it is; the next delete overwrites it before asking again.
    */
   public void chosenCancel () {}

   // AugmentedRunnable
   public void run (final Object o)
   {
      // Called by itemInsertionQueue with the fetched sequence; opens the sequence editor on it
      // with this pane as the requester of the result.
      mediaFetcher.getSequence("", this, (Sequence)o );
   }

   // Runnable
   public void run()
   {
      // Runs on the event thread after a deletion packet; the field is cleared after use, so a
      // second posting removes nothing.
      if(deletedSequence != null) {
         activeLibraryListModel.removeElement(deletedSequence);
         deletedSequence = null;
      }
   }

   // SequenceRequester
   public boolean handleRequestedSequence(final Sequence sequence) {
      // A null sequence clears the selection and the right preview and counts as handled.
      if(sequence == null) {
         activeLibraryList.setSelectedIndex(-1);
         boardDisplayPanel.clearBoard();
         return true;
      }
      final String seqTitle = sequence.getTitle();
      // The sequence being edited keeps its title and overwrites the stored one directly.
      if((actionIsEditing) && (messageBeingEdited.equals(seqTitle))) {
         return insertIntoLibrary(sequence);
      } else {
         // A buffer whose title already exists goes through a prompt loop. If "A" exists, the
         // first call finds "A" in the list and asks for a title, remembering "A". Entering "A"
         // again matches lastText and overwrites; entering an unused "B" saves under "B"; a null
         // answer saves nothing. The method returns true before the save happens.
         if((sequence instanceof SequenceBuffer) && (activeLibraryListModel.contains(seqTitle))) {
            final TextRequester r = new TextRequester() {
               String lastText = "";

               public void handleText (final String newText) {
                  if(newText == null) {
                     return;
                  } else if(newText.equals(lastText)) {
                     ((SequenceBuffer)sequence).setTitle(newText);
                     insertIntoLibrary(sequence);
                     ControlConsole.log("Saved message %s (%s)",newText,sequence.getMessageText());
                  } else if((sequence instanceof SequenceBuffer) && (activeLibraryListModel.contains(newText))) {
                     mediaFetcher.getString(SetSequencePane.this, TR.get("The message")+" \""+newText+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText);
                  } else {
                     ((SequenceBuffer)sequence).setTitle(newText);
                     insertIntoLibrary(sequence);
                     ControlConsole.log("Saved message %s (%s)",newText,sequence.getMessageText());
                  }
                  lastText = newText;
               }

            };
            r.handleText(seqTitle);
            return true;
         } else {
            // Sequences that are not buffers, or have a new title, are saved directly.
            return insertIntoLibrary(sequence);
         }
      }
   }

   /**
    * Returns false only when sending fails, after the error is shown and logged.
    */
   private boolean insertIntoLibrary(final Sequence sequence) {
      final String seqTitle = sequence.getTitle();
      try {
         // Any preview showing this title is stopped and reset, so the saved version is loaded
         // afresh. With currentSequence empty, itemInsertionPacket sees a change and previews the
         // reply.
         if(currentSequence.equals(seqTitle)) {
            sequenceRenderer.setRender(false);
            boardDisplayPanel.clearBoard();
            if(currentPreview != null) {
               currentPreview.dispose();
            }
            currentPreview = null;
            currentSequence = "";
         }
         // Resetting currentDisplaySequence makes the next SequencePacket carrying this name load
         // the saved version again, not just resume rendering.
         if((currentDisplayPreview != null) && (seqTitle.equals(currentDisplayPreview.getTitle()))) {
            displaySequenceRenderer.setRender(false);
            displayBoardDisplayPanel.clearBoard();
            currentDisplayPreview.dispose();
            currentDisplayPreview = null;
            currentDisplaySequence = "";
         }
         librarian.sendItem(sequence);
         ControlConsole.log("Saved message %s (%s)",sequence,sequence.getMessageText());
         return true;
      } catch(final IOException ex) {
         mediaFetcher.showText(TR.get("Unable to insert message into CMS library: ")+ex);
         Log.error(LOG_ID, ex);
      }
      return false;
   }

   // ControlPane
   public void showPane (final boolean forward)
	{
      // The order matters: flags are reset, both renderers are checked out, the pane is painted,
      // then the protocol requests go out, so replies find the renderers ready and paneVisible
      // set.
      paneVisible = true;
      sequenceListIsIn = false;
      // Emptied so the display driver's reply to querySequence is always treated as a new sequence
      // and loaded.
      currentDisplaySequence = "";
      displaySequenceRenderer = SequenceRendererThreadPool.checkOutThread(displayBoardDisplayPanel);
      displaySequenceRenderer.setParameters(displayBoardDisplayPanel, ControlConsole.fontManager,
            ControlConsole.latency, ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);
      
      sequenceRenderer = SequenceRendererThreadPool.checkOutThread(boardDisplayPanel);
		sequenceRenderer.setParameters(boardDisplayPanel, ControlConsole.fontManager,
            ControlConsole.latency, ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);
      // On later shows the existing driver client is queried here; on the first show it does not
      // exist yet and the query is made in the setup block below.
      if(!haventRequestedItems) {
         try {
            displayDriver.querySequence();
         } catch(IOException e){
            System.out.println("SetSequencePane.actionPerformed: Can't get currently displaying sequence: "+e);
         }
      }
      if (RadarSource.lastWriteWasSuccessful)
         radarStatisticsIcon.setVisible(true);
      else
         radarStatisticsIcon.setVisible(false);
		ControlConsole.setCenter(this, null);
		// Paints synchronously, so the pane is drawn before the protocol calls below.
		this.paintImmediately(0,0, getWidth(),  getHeight());
      if(haventRequestedItems) {
         try {
            // On the first show a local client is registered with the first display driver and
            // given a MyPacketHandler, then the title list, the Quick Picks library, the current
            // sequence and a pixel failure report are requested.
            displayDriver = new LocalDisplayDriverProtocol(true);
            DisplayController.dc.displayDrivers[0].addLocalClient((LocalDisplayDriverProtocol)displayDriver);
            displayDriver.addListener(new MyPacketHandler());
            librarian.requestItemList();
            librarian.requestLibraryItemList ( "QuickPicks" );
            displayDriver.querySequence();
            displayDriver.requestPixelFailureReport(false);
            haventRequestedItems = false;
         } catch(final IOException ex) {
            Log.error(LOG_ID, ex);
         }
      } else {
         try {
            // Later shows only refresh the title list and the Quick Picks.
            librarian.requestItemList();
            librarian.requestLibraryItemList ( "QuickPicks" );
         } catch(final IOException ex) {
            mediaFetcher.showText(TR.get("Unable to refresh the list of messages."));
         }
      }
      try {
         // Asked on every show, so the schedule check in delete uses a fresh schedule set.
         scheduler.requestScheduleList ();
      } catch ( final IOException ex ) {
         mediaFetcher.showText ( TR.get("Unable to get list of schedules: ") + ex );
      }
      if(mountSocket == null) {
         try {
            // Kept open across shows; both streams are used by mountFlashDrive and
            // unmountFlashDrive.
            mountSocket = new Socket("127.0.0.1", 3245);
            mountSocketIn = mountSocket.getInputStream();
            mountSocketOut = mountSocket.getOutputStream();
         } catch(final IOException ex) {
            mountSocket = null;
            System.out.println("SetSequencePane: unable to connect to mount daemon: "+ex);
         }
      }
      // Clears any selection when the pane is entered going forward.
      if(forward) {
         activeLibraryList.clearSelection();
      }
	}
   public void hidePane ()
	{
      // paneVisible is cleared first, so the selection reset below does not trigger a fetch in
      // valueChanged, and handlers ignore late item packets.
      paneVisible = false;
      currentDisplaySequence = "";
      currentSequence = selectedSequence = "";
      if ( sequenceRenderer != null ) {
         // Each renderer goes back to the pool and its preview sequence is disposed, so showPane
         // must check out new ones before any preview can run.
         SequenceRendererThreadPool.returnThread(sequenceRenderer);
         if (currentPreview != null)
            currentPreview.dispose();
         currentPreview = null;
         boardDisplayPanel.clearBoard();
         activeLibraryList.setSelectedIndex(-1);
      }
		if ( displaySequenceRenderer != null ) {
         SequenceRendererThreadPool.returnThread( displaySequenceRenderer );
         if ( currentDisplayPreview != null )
            currentDisplayPreview.dispose();
         currentDisplayPreview = null;
         displayBoardDisplayPanel.clearBoard();
      }
	}
	public JComponent getJComponent(){
		return this;
	}   

   /**
    * A unit that uses schedules gets an override through the media fetcher; other units get a new
    * default through the scheduler protocol. Only an IOException is handled here; the null check
    * throws to callers, which catch Exception.
    */
   private void warnIfScheduleActive ( String messageTitle ) {
      // Defend against bogus input.
      if ( messageTitle == null )
         throw new IllegalArgumentException("messageTitle may not be null.");

      // Units that use schedules get an override message; others get a new default message.
      if ( DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules() ) {
         mediaFetcher.askToSetOverrideSchedule(messageTitle, false);
         ControlConsole.log("Setting the override message to \"%s\".", messageTitle);
      } else {
         try {
            scheduler.setDefaultSequence ( messageTitle );
            ControlConsole.log("Setting the default message to \"%s\".", messageTitle);
         } catch ( final IOException ex ) {
            mediaFetcher.showText(TR.get("Unable to set default message:") + " " + ex);
         }
      }
   }
   
   /**
    * Reloads the three bottom labels from TR for the current language and reports success.
    */
   public boolean switchTextLanguage() {
      returnButton.setText(TR.get("Done"));
      exportButton.setText(TR.get("Export"));
      importButton.setText(TR.get("Import"));
      return true;
   }
   
   public void dispose() {
      System.out.println("FIXME: implement " + getClass() + ".dispose()!");
   }
   
   /**
    * Protocol with the mount daemon: a single byte 1 asks to mount and 0 to unmount. The lowest
    * bit of the one-byte reply means success. A read returning -1 at end of stream counts as
    * failure.
    */
   private final boolean mountFlashDrive() {
      // no connection to the mount daemon
      if (mountSocketOut == null || mountSocketIn == null) {
         return false;
      }
      try {
         // Sends the mount request and blocks until the one-byte reply arrives.
         mountSocketOut.write(1);
         int ret = mountSocketIn.read();
         // Reply 3 has the low bit set and counts as success; reply 2 does not; -1 at end of
         // stream fails the first test.
         return ret >= 0 && (ret & 1) == 1;
      } catch(IOException ex) {
         return false;
      }
   }
   
   /**
    * Sends the unmount request and waits for the one-byte reply; every caller ignores the result.
    */
   private final boolean unmountFlashDrive() {
      try {
         mountSocketOut.write(0);
         int ret = mountSocketIn.read();
         return (ret & 1) == 1;
      } catch(IOException ex) {
         return false;
      }
   }
	
   /**
    * Receives display-driver packets for the left board: the sequence now showing and pixel
    * failure reports.
    */
   class MyPacketHandler 
   extends PacketHandler {

   public void sequencePacket ( SequencePacket packet ) 
	{
		// A new name replaces the left preview with a new Message or NestedSequence built from the
		// packet's sequence. The old preview is disposed only after the renderer has the new one.
		// A repeated name only resumes rendering if it had stopped.
		String seq = packet.getSequenceName ();
      if ( !seq.equals ( currentDisplaySequence ) )
      {
         Sequence item = packet.getSequence();
         if(item instanceof Message) {
            item = new Message((Message)item);
         } else {
            item = new NestedSequence(item);
         }
			currentDisplaySequence = seq;
         final Sequence s = currentDisplayPreview;
         currentDisplayPreview = (item);
         // While hidden the preview is stored but not rendered; showPane empties
         // currentDisplaySequence and queries again, so it is reloaded on the next show.
         if(paneVisible) {// If this pane is currently being displayed, then we will immediately start displaying the current sequence
            displaySequenceRenderer.setSequence ( item );
         }
         if ( s != null )
            s.dispose();
		} 
		else
		{
         if ( ! displaySequenceRenderer.getRender() )
         {
            displaySequenceRenderer.setRender ( true );
			}
		}
	}
      public void pixelFailureReportPacket(final PixelFailureReportPacket packet) {
         // Marks the reported failed pixels on the left board.
         displayBoardDisplayPanel.setFailedPixels(packet.reports);
      }
   }

   /**
    * Keeps the scheduler protocol, the default title and the schedule set that delete and set
    * depend on.
    */
   class MySchedulerPacketHandler
   extends SchedulerPacketHandler {

   /**
    * Private, so only the enclosing class creates the single instance held in
    * schedulerPacketHandler.
    */
   private MySchedulerPacketHandler() {
   }
   
   public void setProtocolHandler(final SchedulerProtocol protocol) {
      scheduler = protocol;
   }
   public void sequencePacket(final SchedulerSequencePacket p) {
      defaultSequence = p.getSequenceTitle();
   }

   public void informationPacket ( final SchedulerInformationPacket p ) {
		schedulerPackets = p.getSchedulerPackets();
	}
   
   }
   
   /**
    * Turns librarian replies into preview changes, export progress, queued edit actions and list
    * updates; list model changes are posted to the event thread.
    */
   class MyLibrarianPacketHandler
   extends LibrarianPacketHandler {
      private MyLibrarianPacketHandler() {
      }
      public void setProtocolHandler(final LibrarianProtocol p) {
         librarian = p;
      }
      /**
       * Synchronized so item packets are handled one at a time, keeping export counting and the
       * preview swaps in order; nothing happens while the pane is hidden.
       */
      public synchronized void itemInsertionPacket(final LibrarianItemInsertionPacket p) {
         if(!paneVisible) {
            return;
         }
         final Sequence seq = p.getItem();
         final String seqTitle = seq.getTitle();
         // Needed when a saved message has the same name as the one playing: the left preview is
         // rebuilt from the inserted item, and the old one is disposed after the swap.
         if((seqTitle.equals(currentDisplaySequence)) && 
               ((currentDisplayPreview == null) || (!seqTitle.equals(currentDisplayPreview.getTitle())))) {// This is specifically to cope with inserted messages
            // that have the same name as the currently displayed message
            displaySequenceRenderer.setRender(false);
            final Sequence s = currentDisplayPreview;
            currentDisplayPreview = new NestedSequence(seq);
            displaySequenceRenderer.setSequence ( currentDisplayPreview );
            if ( s != null )
               s.dispose();
         }
         // Selecting "A" sets selectedSequence to "A". Its reply finds currentSequence different
         // and starts the preview; a second "A" reply, such as during export, finds
         // currentSequence already "A" and is skipped.
         if((selectedSequence.equals(seqTitle)) && (!currentSequence.equals(seqTitle))) {
            currentSequence = seqTitle;
            sequenceRenderer.setRender(false);
            if(currentPreview != null) {
               currentPreview.dispose();
            }
            currentPreview = seq;
            sequenceRenderer.setSequence(seq);
         }
         // While exporting, every item packet counts, whatever its title. With exportCount 5, the
         // fifth item triggers writing the bundle, unmounting and the final progress step 6.
         if(exporting && (exportBundle != null)) {
            exportBundle.addSequence(seq);
            receivedCount ++;
            mediaFetcher.displayProgress(receivedCount);
            if(receivedCount >= exportCount) {
               exporting = false;
               try {
                  final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("/mnt/messages.stb"));
                  exportBundle.write(out, -1);
                  out.flush();
                  out.close();
                  unmountFlashDrive();
                  mediaFetcher.displayProgress(exportCount+1);
                  exportBundle = null;
                  mediaFetcher.clearProgress();
               } catch(final IOException ex) {
                  unmountFlashDrive();
                  mediaFetcher.showText(TR.get("Exporting the message library failed:")+" "+ex);
               }
            }
         }
         // Runs the actions waiting for this title, such as opening the editor after the edit
         // button, on the event thread with the arrived sequence.
         if ( itemInsertionQueue.hasActions ( seqTitle ) )
            SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(seqTitle, seq));
         // Titles are merged only after the first full list has arrived, and the "_blank" title is
         // never listed.
         if ( ( sequenceListIsIn ) && (!"_blank".equals(seqTitle)) )
            SwingUtilities.invokeLater(new ItemInsertionRunnable ( seqTitle ));
         }
      /**
       * Inserts before the first entry that sorts after the title, ignoring case, unless the
       * previous entry is the same title ignoring case. For [apple, Cherry], "banana" stops at
       * index 1 and is inserted there; "APPLE" stops at 1, matches "apple" and is not added.
       */
      public class ItemInsertionRunnable implements Runnable {
         String seqTitle;
         public ItemInsertionRunnable ( String title ) {
            this.seqTitle = title;
         }
         public void run () {
            int index = 0;
            for ( ; index < activeLibraryListModel.size(); index ++)
            {
               if ( seqTitle.compareToIgnoreCase ( activeLibraryListModel.getElementAt(index).toString() ) < 0)
                  break;
            }
            if ( index > 0 )
            {
               if ( seqTitle.compareToIgnoreCase ( activeLibraryListModel.getElementAt(index - 1 ).toString() ) != 0 )
                  activeLibraryListModel.add(index, seqTitle );
            }
            else
               activeLibraryListModel.add(index, seqTitle);
         }
      } 
         /**
          * Only deletions from the main library (null or empty library name) remove a title from
          * the list.
          */
         public void deletionAcknowledgementPacket(final LibrarianDeletionAcknowledgementPacket p) {
         final String library = p.getLibrary();
         if((library == null) || ("".equals(library))) {
            deletedSequence = p.getTitle();
            SwingUtilities.invokeLater(SetSequencePane.this);
         }
      }
      /**
       * Removes the named title whatever library it came from, using the same hand-off to run().
       */
      public void itemDeletionPacket(final LibrarianItemDeletionPacket p) {
         deletedSequence = p.getItemName();
         SwingUtilities.invokeLater(SetSequencePane.this);
      }
      /**
       * Request packets are meant for a server and are ignored here.
       */
      public void itemRequestPacket(final LibrarianItemRequestPacket p) {
      }
      public void libraryItemRequestPacket(final LibrarianLibraryItemRequestPacket p) {
      }
      public void itemListRequestPacket(final LibrarianItemListRequestPacket p) {
      }
      public void libraryItemListRequestPacket(final LibrarianLibraryItemListRequestPacket p) {
      }
      /**
       * The full list is applied on the event thread because it replaces the Swing list model.
       */
      public void itemListPacket(final LibrarianItemListPacket p) {
         SwingUtilities.invokeLater(new ItemListRunnable(p));
      }
      final class ItemListRunnable implements Runnable {
         private final LibrarianItemListPacket p;
         public ItemListRunnable(final LibrarianItemListPacket p) {
            this.p = p;
         }
         /**
          * Sorts the packet's array in place, ignoring case, and rebuilds the model. Setting
          * sequenceListIsIn afterwards lets later single insertions merge into it.
          */
         public void run() {
            final String[] sequences = p.getItems();
            activeLibraryListModel.clear();
            activeLibraryListModel.ensureCapacity(sequences.length + 2);
            Arrays.sort(sequences, String.CASE_INSENSITIVE_ORDER);
            for ( int i = 0; i < sequences.length; i ++ ) {
               activeLibraryListModel.addElement(sequences[i]);
            }
            sequenceListIsIn = true;
         }
      }
      /**
       * Only the Quick Picks library is tracked; its title set replaces the current array.
       */
      public void libraryItemListPacket(final LibrarianLibraryItemListPacket p) {
         if ( "QuickPicks".equals ( p.getLibraryName() ) ) {
            quickPicks = p.getItems();
         }
      }
      /**
       * Appends the title unless it is already present: [A, B] plus C gives a new array [A, B, C].
       */
      public void libraryItemInsertionPacket ( final LibrarianLibraryItemInsertionPacket p ) {
         if ( "QuickPicks".equals ( p.getLibraryName() ) ) {
            final String title = p.getItem().getTitle();
            boolean contains = false;
            for ( int x = 0; x < quickPicks.length; x++ ) {
               if ( title.equals ( quickPicks[x] ) ) {
                  contains = true;
               }
            }
            if ( contains )
               return;
            int sz = quickPicks.length;
            final String[] n = new String[sz+1];
            System.arraycopy ( quickPicks, 0, n, 0, sz );
            n[sz] = title;
            quickPicks = n;
         }
      }
      /**
       * Counts the matches first to size the new array, then copies the rest: [A, B, A] minus A
       * gives found 2 and [B].
       */
      public void libraryItemDeletionPacket ( final LibrarianLibraryItemDeletionPacket p ) {
         if ( "QuickPicks".equals ( p.getLibraryName() ) ) {
            final String title = p.getItemName();
            final int len = quickPicks.length;
            int found = 0;
            for ( int x = 0; x < len; x++ ) {
               if ( title.equals ( quickPicks[x] ) ) {
                  found++;
               }
            }
            if ( found < 1 ) {
               return;
            }
            final String[] n = new String[len-found];
            for ( int i = 0, j = 0; i < len; i++ ) {
               if ( !title.equals ( quickPicks[i] ) ) {
                  n[j++] = quickPicks[i];
               }
            }
            quickPicks = n;
         }
      }
      /**
       * Acknowledgements are handled on the event thread, since they change the list and its
       * selection.
       */
      public void insertionAcknowledgementPacket(final LibrarianInsertionAcknowledgementPacket p) {
         final String title = p.getTitle();
         SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
      }
      final class InsertionAcknowledgementRunnable implements Runnable {
         String title;
         public InsertionAcknowledgementRunnable(final String title) {
            this.title = title;
         }
         public void run() {
            // Same sorted, duplicate-free insertion as ItemInsertionRunnable, so a title already
            // merged from its item packet is not added twice.
            int index = 0;
            for ( ; index < activeLibraryListModel.size(); index ++)
            {
               if ( title.compareToIgnoreCase ( activeLibraryListModel.getElementAt(index).toString() ) < 0)
                  break;
            }
            if ( index > 0 )
            {
               if ( title.compareToIgnoreCase ( activeLibraryListModel.getElementAt(index - 1 ).toString() ) != 0 )
                  activeLibraryListModel.add(index, title );
            }
            else
               activeLibraryListModel.add(index, title);
            // Selecting the title fires valueChanged, which requests the item, so the saved
            // message appears in the right preview.
            activeLibraryList.setSelectedValue(title, true );
            // The flag is cleared before use, so only the first acknowledgement after add-and-set
            // changes the default or override.
            if(newIsDefault) {
               newIsDefault = false;
               try {
                  warnIfScheduleActive(title);
               } catch(final Exception ex) {
                  mediaFetcher.showText(TR.get("Unable to set sequence ")+title+TR.get(" as default: ")+ex);
                  Log.error(LOG_ID, ex);
               }
            } 
         }
      }
      /**
       * Librarian errors are shown only while the pane is visible, and are logged then as well.
       */
      public void errorPacket(final LibrarianErrorPacket p) {
         if(paneVisible) {
            mediaFetcher.showText(p.getError());
            Log.warn(LOG_ID, ("Librarian Protocol Error: " + p.getError()));
         }
      }
      /**
       * Only logged; no dialog is shown.
       */
      public void noSuchSequencePacket(final LibrarianNoSuchSequencePacket p) {
         Log.warn(LOG_ID, ("Got a No Such Sequence packet in SetSequencePane!: " + p.getLibraryName() + ": " + p.getSequenceName()));  
      }
   }

   /**
    * Delegates to the first display driver.
    */
   public Rectangle[][] getCharacterCells()
   {
      return DisplayController.dc.displayDrivers[0].getCharacterCells();
   }
}
