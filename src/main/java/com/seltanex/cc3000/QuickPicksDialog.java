/*
 * Lets the user manage a "QuickPicks" library on a sign unit through the librarian protocol. The
 * left list holds every message and the right list holds the QuickPicks library. Selecting either
 * list requests that item, and the reply is drawn in a preview panel. Adding or removing records
 * the title in itemInsertionQueue and in addList or removeList, then requests the item. When the
 * item or a no-such-sequence reply arrives, run(Object) sends or deletes the library entry on the
 * Swing event thread. Acknowledgement packets reach the list models through invokeLater.
 * showDialog must run first, because building the GUI needs cmsPane and mediaFetcher.
 */
package com.seltanex.cc3000;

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

import javax.swing.AbstractButton;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The listener roles split as follows: button clicks (ActionListener), teardown when the window
 * closes (WindowListener), newly composed messages (SequenceRequester), deletion acknowledgements
 * (Runnable), queued item replies (AugmentedRunnable) and preview requests
 * (ListSelectionListener).
 */
public class QuickPicksDialog
implements
    ActionListener,
    WindowListener,
    SequenceRequester,
    Runnable,
    AugmentedRunnable,
    ListSelectionListener
{
    /**
     * Kept from construction until showDialog builds the dialog, because the GUI cannot be built
     * before cmsPane is known.
     */
    JFrame parentFrame;
    
    String username;
    String password;
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    JProgressBar progressBar;
    /**
     * Created with the dialog but registered on cmsPane only in showDialog, and removed again in
     * windowClosed.
     */
    LibrarianHandler librarianPacketHandler = new LibrarianHandler();
    CmsUnitManagementPane cmsPane;
    /**
     * Text of the read-only information area at the top of the dialog, passed through TR.get.
     */
    String helpText = TR.get("");

    /**
     * Preview surface that sequenceRenderer draws the selected message into.
     */
    private BufferJPanel displayPanel;
    /**
     * Set to cmsPane in showDialog; used for pop-up messages, the new-message prompt, the title
     * prompt and the preview pixel sizes.
     */
    private MediaFetcher mediaFetcher;

    /**
     * Left list: every message reported by the item-list reply, kept in sorted order.
     */
    private JList activeLibraryList;
    /**
     * Right list: the titles in the QuickPicks library, kept in sorted order.
     */
    private JList qpLibraryList;
    private DefaultListModel activeLibraryListModel;
    private DefaultListModel qpLibraryListModel;
    private JButton addButton;
    private JButton newButton;
    private JButton removeButton;
    private JLabel libraryLabel;
    private JLabel qpLabel;

    /**
     * Stays null until createGui runs, which is why windowClosed checks it before stopping
     * rendering.
     */
    private SequenceRenderer sequenceRenderer = null;
    /**
     * Assigned only by the handler's setProtocolHandler; used by selection requests,
     * insertIntoLibrary and run(Object).
     */
    private LibrarianProtocol librarian;
    private static final String QP_LIBRARY = "QuickPicks";

    private static final String LOG_ID = "QP";

    /**
     * Maps a message title to the actions waiting for that title's item reply or no-such-sequence
     * reply; the add and remove buttons register this dialog under the title.
     */
    private MappedActionQueue itemInsertionQueue       = new MappedActionQueue();
    private MappedActionQueue insertionActions         = new MappedActionQueue();
    /**
     * Keyed by library name and then title; the library-item insertion handler posts its entry for
     * the packet's title to the event thread.
     */
    private DoubleMappedActionQueue itemActions   = new DoubleMappedActionQueue();

    /**
     * This field and deletedSequence carry a deletion acknowledgement from the packet handler to
     * run(). run() clears them after updating the list.
     */
    private String deletedLibrary = null;
    private String deletedSequence = null;

    /**
     * Titles waiting for their item reply before being added to QuickPicks. A title can appear
     * more than once, and each reply consumes one entry.
     */
    private ArrayList addList = new ArrayList();
    /**
     * Titles waiting for their item reply before being deleted from QuickPicks; each reply
     * consumes one entry.
     */
    private ArrayList removeList = new ArrayList();

    /*********************************************************************************************************************/
    
    public QuickPicksDialog(JFrame parent)
    {
        // Only stores the parent; nothing is built until showDialog supplies the unit pane.
        parentFrame = parent;
    }


    /**
     * Stacks, top to bottom: the information text, a row with the two labels and the preview, a
     * row with the two lists and the arrow buttons, the Finished button and the progress bar. It
     * dereferences cmsPane and mediaFetcher, so it must not run before showDialog sets them.
     */
    private void createGui(JFrame parent)
    {
        // Modeless, and disposed on close, so closing it fires windowClosed, which stops the
        // renderer and unregisters the handler.
        dialog = new JDialog(parent,TR.get("Manage Quick Picks"),false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        //-- Setup Sign Representation --//
        JPanel cp = new JPanel();
        cp.setLayout(new BoxLayout(cp,BoxLayout.LINE_AXIS));
        contentPane.add(cp);

        JLabel label;
        
        cp.add(label = libraryLabel = new JLabel(TR.get(" Message Library")));
        label.setAlignmentY(1.0f);

        cp.add(Box.createHorizontalGlue());

        int[] pixelSizes = new int[3];
        // Fills the three-element array; the three values become the last three BufferJPanel
        // constructor arguments.
        mediaFetcher.getPixelDisplaySizes(cmsPane.boardWidth(), cmsPane.boardHeight(), pixelSizes, false);
        
        displayPanel = new BufferJPanel(cmsPane.boardWidth(), cmsPane.boardHeight(), pixelSizes[0], pixelSizes[1], pixelSizes[2]);
        displayPanel.setAlignmentY(1.0f);
        cp.add(displayPanel);

        cp.add(Box.createHorizontalGlue());
        
        cp.add(label = qpLabel = new JLabel(TR.get("Current Quick Picks ")));
        label.setAlignmentY(1.0f);

        //-- Setup Sequence Renderer --//
        sequenceRenderer = new SequenceRenderer("QuickPicksRenderer", displayPanel, cmsPane.getFontManager(), 10, cmsPane, new SpecialEffects(), false);
        // Shows a blank sequence the size of the board until the first selected item arrives.
        sequenceRenderer.setSequence(new BlankSequence(cmsPane.boardWidth(),cmsPane.boardHeight()));
        // Started here and told to stop rendering in windowClosed.
        sequenceRenderer.start();

        //-- Sequence Lists --//
        JPanel seqp = new JPanel();
        seqp.setLayout(new BoxLayout(seqp,BoxLayout.LINE_AXIS));
        contentPane.add(seqp);

        activeLibraryListModel = new DefaultListModel();
        activeLibraryList = new JList(activeLibraryListModel);
        // A selection here ends up as requestItem, and the reply is previewed by
        // itemInsertionPacket.
        activeLibraryList.addListSelectionListener(this);

        activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane sp = new JScrollPane(activeLibraryList);
        seqp.add(sp);
        // A very large preferred and maximum size lets both scroll panes grow to fill the row
        // instead of staying at their natural size.
        Dimension d = new Dimension(10000,10000);
        sp.setPreferredSize(d);
        sp.setMaximumSize(d);

        JPanel sbp = new JPanel();
        sbp.setLayout(new BoxLayout(sbp,BoxLayout.PAGE_AXIS));
        seqp.add(sbp);

        sbp.add(Box.createVerticalGlue());

        // Right arrow: copies the selected left-list message into QuickPicks.
        AbstractButton b = addButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
        b.addActionListener(this);
        b.setAlignmentX(0.5f);
        sbp.add(b);

        sbp.add(Box.createVerticalStrut(12));

        // Starts composing a brand-new message that is saved straight into QuickPicks.
        b = newButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
        b.addActionListener(this);
        b.setAlignmentX(0.5f);
        sbp.add(b);

        sbp.add(Box.createVerticalStrut(12));

        // Left arrow: removes the selected message from QuickPicks.
        b = removeButton = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
        b.addActionListener(this);
        b.setAlignmentX(0.5f);
        sbp.add(b);

        sbp.add(Box.createVerticalGlue());

        qpLibraryListModel = new DefaultListModel();
        qpLibraryList = new JList(qpLibraryListModel);
        qpLibraryList.addListSelectionListener(this);

        qpLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sp = new JScrollPane(qpLibraryList);
        seqp.add(sp);
        d = new Dimension(10000,10000);
        sp.setPreferredSize(d);
        sp.setMaximumSize(d);

        //-- End Sequence Lists --//

        // Bottom panel.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        contentPane.add(p);

        p.add(Box.createHorizontalGlue());

        b = okButton = new JButton(TR.get("Finished"));
        b.addActionListener(this);
        p.add(b);

        // Idle until an add or remove starts; it is reset by run() after a deletion or by
        // InsertionAcknowledgementRunnable after an insertion.
        progressBar = new JProgressBar(SwingConstants.HORIZONTAL);
        contentPane.add(progressBar);
        progressBar.setAlignmentY(0.0f);
        progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
        progressBar.setBorderPainted(true);
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(false);

        dialog.setSize(640,500);
    }

    /*********************************************************************************************************************/
    
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        Object source = e.getSource();
        
        // Skipping events still adjusting means a drag or key-repeat sends one request for the
        // final selection rather than one per step.
        if ((source == activeLibraryList) && !e.getValueIsAdjusting()) {
            try {
                Object item = activeLibraryList.getSelectedValue();
                if (item != null)
                    librarian.requestItem(item.toString());
            } catch (IOException ex) {
                // A failed request is only printed; the preview keeps showing the previous
                // sequence.
                System.out.println("Error fetching item: " + ex.toString());
            }
        }

        if ((source == qpLibraryList) && !e.getValueIsAdjusting()) {
            try {
                Object item = qpLibraryList.getSelectedValue();
                if (item != null)
                    librarian.requestItem(item.toString());
            } catch (IOException ex) {
                System.out.println("Error fetching item: " + ex.toString());
            }
        }
    }

    
    /*********************************************************************************************************************/                
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // Each button is tested in turn; only one can match a given event.
        Object source = ev.getSource();

        // Finished disposes the dialog, which triggers windowClosed.
        if (source == okButton) {
            canceled = false;
            dialog.dispose();
        }
        
        if (source == cancelButton) {
            canceled = true;
            dialog.dispose();
        }
        
        if (source == addButton) {
            // The limit depends on board width: a width of 80 gives 6, while a width of 96 gives
            // 4.
            int maxCount = (cmsPane.boardWidth() <= 80 ? 6 : 4);
            // Counts only titles already shown in the right list.
            if (qpLibraryListModel.getSize() >= maxCount) {
                mediaFetcher.showText(maxCount == 6 ? TR.get("You cannot have more than 6 Quick Picks.") : TR.get("You cannot have more than 4 Quick Picks."));
                return;
            }
            Object selectedValue = activeLibraryList.getSelectedValue();
            if (selectedValue == null) {
                mediaFetcher.showText(TR.get("You must select a message."));
                return;
            }
            try {
                // The indeterminate bar runs until the QuickPicks insertion acknowledgement resets
                // it.
                progressBar.setStringPainted(true);
                progressBar.setString(TR.get("Adding message to Quick Picks..."));
                progressBar.setIndeterminate(true);
                String title = selectedValue.toString();
                // The action and the pending title are recorded before the request, so a reply
                // arriving straight away finds both.
                itemInsertionQueue.add(title, (AugmentedRunnable) this);
                addList.add(title);
                // The full Sequence is needed for the library insertion, so it is fetched first;
                // run(Object) then forwards it to sendLibraryItem.
                cmsPane.librarian.requestItem(title);
            } catch (IOException ex) {
                ex.printStackTrace();
                mediaFetcher.showText(TR.get("Error: ") + ex);
            }
        }
        
        if (source == newButton) {
            // Same board-width limit as the add button (6 for width 80 or less, otherwise 4).
            if (qpLibraryListModel.getSize() >= (cmsPane.boardWidth() <= 80 ? 6 : 4)) {
                mediaFetcher.showText(TR.get("Quick Picks is full."));
                return;
            }
            // The composed message, or null on cancel, comes back through handleRequestedSequence.
            mediaFetcher.getNewSequence("New Message", this);
        }
        
        if (source == removeButton) {
            Object selectedValue = qpLibraryList.getSelectedValue();
            if (selectedValue == null) {
                mediaFetcher.showText(TR.get("You must select a message."));
                return;
            }
            try {
                progressBar.setStringPainted(true);
                progressBar.setString(TR.get("Removing message from Quick Picks..."));
                progressBar.setIndeterminate(true);
                // Same pattern as adding, except that the title goes to removeList. Both an item
                // reply and a no-such-sequence reply lead to the deletion in run(Object).
                String title = selectedValue.toString();
                itemInsertionQueue.add(title, (AugmentedRunnable) this);
                removeList.add(title);
                cmsPane.librarian.requestItem(title);
            } catch (IOException ex) {
                ex.printStackTrace();
                mediaFetcher.showText(TR.get("Error: ") + ex);
            }
        }
    }

    /*********************************************************************************************************************/
    
    @Override
    public boolean handleRequestedSequence(Sequence sequence)
    {
        // A null sequence means the new-message prompt was canceled; nothing is sent.
        if (sequence == null)
            return true;// Canceled.

        // Prompt user to change the title if the current title is already in the library.
        String seqTitle = sequence.getTitle();
        // Only a SequenceBuffer can be retitled, so only it gets the title-conflict check against
        // the left list.
        if (sequence instanceof SequenceBuffer && activeLibraryListModel.contains(seqTitle)) {
            
            // Loops through the prompt until the title is free or the user confirms a clash. For
            // example, if "Sale" exists, the first call prompts the user. Entering "Sale" again
            // matches lastText and overwrites the message. Entering "Sale2", which is free,
            // inserts under the new title.
            TextRequester requester = new TextRequester() {

                String lastText = "";                
                
                @Override
                public void handleText(String newText) {
                    // A null reply from the prompt drops the new message.
                    if (newText == null)
                        return;  // canceled
                    if (newText.equals(lastText)) {
                        // The same title was confirmed again, so overwrite the existing message.
                        ((SequenceBuffer)sequence).setTitle(newText);
                        insertIntoLibrary(sequence);
                        return;
                    }
                    lastText = newText;
                    // The prompt is given this requester and the clashing title as its default, so
                    // the user's answer re-enters handleText.
                    if (sequence instanceof SequenceBuffer && activeLibraryListModel.contains(newText)) {
                        // Show dialog again.
                        mediaFetcher.getString(okButton, TR.get("The message")+" \""+newText+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText);
                    }
                    else {
                        // Set the new title and insert the thing.
                        ((SequenceBuffer)sequence).setTitle(newText);
                        insertIntoLibrary(sequence);
                    }
                }
            
            };

            // Handle the given string to cause the whole process to start at the beginning, checking for conflicts, etc.
            requester.handleText(seqTitle);

        }
        else {
            // No conflicts. Save to library and keep it coming.
            return insertIntoLibrary(sequence);
        }

        // On the conflict path the method returns true whatever the title prompt ends with.
        return true;
    }

    /*********************************************************************************************************************/
    
    private boolean insertIntoLibrary(Sequence sequence)
    {
        // The message is stored first and then listed in QuickPicks; the resulting
        // acknowledgements update both lists through insertionAcknowledgementPacket.
        try {
            librarian.sendItem(sequence);
            librarian.sendLibraryItem(QP_LIBRARY, sequence);
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure is only shown to the user; the method still returns true.
            mediaFetcher.showText(TR.get("Unable to save message:") + " " + ex);
        }
        return true;
    }

    /*********************************************************************************************************************/
    
    /**
     * Builds the dialog, requests the library contents and shows it.
     */
    public void showDialog(CmsUnitManagementPane pane)
    {
        // Both fields must be set before createGui, which reads the board size and pixel sizes
        // from them.
        cmsPane = pane;
        mediaFetcher = cmsPane;

        createGui(parentFrame);

        // The handler is registered before the list requests so that their replies are not missed.
        cmsPane.addListener(librarianPacketHandler);

        // Fetch library contents
        try {
            // The replies fill the left list through ItemListRunnable and the right list through
            // LibraryItemListRunnable.
            cmsPane.librarian.requestItemList();
            cmsPane.librarian.requestLibraryItemList(QP_LIBRARY);
        } catch (IOException ex) {
            Log.warn(LOG_ID,ex);
            mediaFetcher.showText(TR.get("Unable to fetch library information: ")+ex);
        }
        
        dialog.show();
    }

    /*********************************************************************************************************************/
    
    // Deletion handler created in response to the deletion acknowledgement packet.
    public void run() {
        // The null check makes a second queued run a no-op once the fields are cleared.
        if (deletedSequence != null) {
            // A deletion from QuickPicks updates the right list. Any other library name, including
            // null, removes the title from the left list instead.
            if (deletedLibrary != null && deletedLibrary.equals(QP_LIBRARY))
                 qpLibraryListModel.removeElement(deletedSequence);
            else activeLibraryListModel.removeElement(deletedSequence);
            deletedSequence = null;
            deletedLibrary = null;
            // Ends the progress indication started by the remove button.
            progressBar.setStringPainted(false);
            progressBar.setIndeterminate(false);
        }
    }

    /*********************************************************************************************************************/
    
    // Invoked through itemInsertionQueue once a requested item (or a no-such-sequence reply) arrives;
    //   finishes a pending addition to or removal from the Quick Picks library.
    public void run(Object o)
    {
        boolean isLibraryInsertion = o instanceof LibrarianLibraryItemInsertionPacket;
        
        // The title comes from the delivered sequence. A pending add sends it into QuickPicks, and
        // a pending remove deletes its QuickPicks entry. Removing by indexOf consumes one matching
        // entry per reply, so a title listed twice needs two replies.
        if (o instanceof LibrarianItemInsertionPacket) {
            LibrarianItemInsertionPacket p = (LibrarianItemInsertionPacket) o;
            Sequence sequence = p.getItem();
            String title = sequence.getTitle();
            if (addList.contains(title)) {
                addList.remove(addList.indexOf(title));
                try {
                    librarian.sendLibraryItem(QP_LIBRARY, sequence);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mediaFetcher.showText(TR.get("Error: ") + ex);
                }
            }
            if (removeList.contains(title)) {
                removeList.remove(removeList.indexOf(title));
                try {
                    librarian.deleteLibraryItem(QP_LIBRARY, title);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mediaFetcher.showText(TR.get("Error: ") + ex);
                }
            }
        }

        // When the message no longer exists, only removals go ahead and the QuickPicks entry is
        // still deleted; pending additions for that title stay in addList.
        if (o instanceof LibrarianNoSuchSequencePacket) {
            LibrarianNoSuchSequencePacket p = (LibrarianNoSuchSequencePacket) o;
            String title = p.getSequenceName();
            if (removeList.contains(title)) {
                removeList.remove(removeList.indexOf(title));
                try {
                    librarian.deleteLibraryItem(QP_LIBRARY, title);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mediaFetcher.showText(TR.get("Error: ") + ex);
                }
            }
        }
        
    }

    
    /*******************************************************************************************************************************/
    //--- WindowListener --- //

    @Override
    public void windowClosed(WindowEvent ev)
    {
        // Stops preview rendering and unregisters the handler, so later packets no longer reach
        // this dialog's disposed widgets.
        if(sequenceRenderer != null){
            sequenceRenderer.setRender(false);
        }

        cmsPane.removeListener(librarianPacketHandler);
    }

    @Override public void windowActivated(WindowEvent ev) { }
    @Override public void windowClosing(WindowEvent ev) { }
    @Override public void windowDeactivated(WindowEvent ev) { }
    @Override public void windowDeiconified(WindowEvent ev) { }
    @Override public void windowIconified(WindowEvent ev) { }
    @Override public void windowOpened(WindowEvent ev) { }

    /*******************************************************************************************************************************/
    
    private class LibrarianHandler extends LibrarianPacketHandler
    {
        /**
         * Supplies the protocol object that the dialog's own requests use.
         */
        @Override
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
        }

        /**
         * Shows the delivered item in the preview. It then posts any queued actions for its title
         * to the event thread, with the packet as the argument that run(Object) receives.
         */
        @Override
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            Sequence seq = p.getItem();
            String seqTitle = seq.getTitle();

            // Display sequence.
            sequenceRenderer.setRender(false);
            sequenceRenderer.setSequence(seq);

            // Run any pending actions for this title on the event thread.
            SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(seqTitle, p));
        }

        @Override
        public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
            Sequence sequence = p.getItem();
            // Posts the actions stored under this library and title to the event thread, with the
            // sequence as their argument.
            SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));
        }

        @Override
        public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
        {
            // Both fields are stored before run() is posted, so run() reads them on the event
            // thread.
            deletedLibrary = p.getLibrary();
            deletedSequence = p.getTitle();
            SwingUtilities.invokeLater(QuickPicksDialog.this);
        }

        /**
         * Request packets need no action from this dialog.
         */
        @Override public void itemRequestPacket(LibrarianItemRequestPacket p) { }
        @Override public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) { }
        @Override public void itemListRequestPacket(LibrarianItemListRequestPacket p) { }
        @Override public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) { }

        @Override
        public void itemListPacket(LibrarianItemListPacket p)
        {
            // Rebuilding the list model is deferred to the event thread.
            SwingUtilities.invokeLater(new ItemListRunnable(p));
        }

        final class ItemListRunnable implements Runnable {

            private final LibrarianItemListPacket p;

            public ItemListRunnable(LibrarianItemListPacket p) { this.p = p; }

            @Override
            public void run()
            {
                String[] sequences = p.getItems();
                // Clearing first lets a later item-list reply replace the contents rather than
                // append to them.
                activeLibraryListModel.clear();
                activeLibraryListModel.ensureCapacity(sequences.length + 2);
                // Sort list.
                Arrays.sort(sequences);

                for (int i=0; i < sequences.length; i++) {
                    activeLibraryListModel.addElement(sequences[i]);
                }
            }

        }

        @Override
        public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
            // Lists for any other library are ignored.
            if (p.getLibraryName().equals(QP_LIBRARY))
                SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
        }

        final class LibraryItemListRunnable implements Runnable {

            private final LibrarianLibraryItemListPacket p;

            public LibraryItemListRunnable(LibrarianLibraryItemListPacket p) { this.p = p; }

            @Override
            public void run()
            {
                String[] sequences = p.getItems();
                qpLibraryListModel.clear();
                qpLibraryListModel.ensureCapacity(sequences.length + 2);
                // Sort list.
                Arrays.sort(sequences);

                for (int i=0; i < sequences.length; i++) {
                    qpLibraryListModel.addElement(sequences[i]);
                }
            }

        }

        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            // The error is both shown and logged; the progress bar is left as it was.
            mediaFetcher.showText(p.getError());
            Log.warn(LOG_ID, "Librarian Protocol Error: " + p.getError());
        }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            // A missing item goes through the same title queue as a delivered one, so run(Object)
            // can finish a pending removal.
            SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(p.getSequenceName(), p));
        }

        @Override
        public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
            String title = p.getTitle();
            String library = p.getLibraryName();
            // A QuickPicks acknowledgement updates the right list; one with an empty library name
            // updates the left list.
            if (QP_LIBRARY.equals(library))
                SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
            else if ("".equals(library)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        int index = 0;

                        // Sorted insertion: the loop moves past every element that sorts at or
                        // before the title. For example, with [A, C] and title B it stops at index
                        // 1, A differs from B, and the result is [A, B, C]. With title C it stops
                        // at 2, the previous element equals C, and nothing is added.
                        while (index < activeLibraryListModel.size() && title.compareTo(activeLibraryListModel.getElementAt(index).toString()) >= 0 ){
                            index++;
                        }

                        if (index > 0){
                            if ( title.compareTo(activeLibraryListModel.getElementAt(index - 1).toString()) != 0) {
                                   activeLibraryListModel.add(index, title);
                            }
                        }else{
                            activeLibraryListModel.add(index, title);
                        }

                        // Selecting the title fires valueChanged, which requests the item and
                        // previews it.
                        activeLibraryList.setSelectedValue(title, true);
                    }
                });
            }
        }

        /**
         * Applies the same sorted, duplicate-skipping insertion to the QuickPicks list and then
         * ends the add progress indication.
         */
        final class InsertionAcknowledgementRunnable implements Runnable {

            String title;
            public InsertionAcknowledgementRunnable(String s) { title = s; }

            @Override
            public void run()
            {
                int index = 0;

                while (index < qpLibraryListModel.size() && title.compareTo(qpLibraryListModel.getElementAt(index).toString()) >= 0 ){
                    index++;
                }

                if (index > 0){
                    if ( title.compareTo(qpLibraryListModel.getElementAt(index - 1).toString()) != 0) {
                           qpLibraryListModel.add(index, title);
                    }
                }else{
                    qpLibraryListModel.add(index, title);
                }

                // Selecting the new entry fires valueChanged, so the added message is previewed.
                qpLibraryList.setSelectedValue(title, true);
                progressBar.setStringPainted(false);
                progressBar.setIndeterminate(false);
            }

        }

    } // LibrarianHandler

}
