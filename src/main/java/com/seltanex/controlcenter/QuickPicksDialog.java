/*
 * Runs a non-modal Swing dialog for moving messages between the full message list and the
 * "QuickPicks" library over the Librarian protocol, with a live preview of the selected message.
 * showDialog must run first: it stores the pane, builds the GUI and registers the inner packet
 * handler, which then receives every Librarian reply. Button presses and list selections send
 * requests, and the handler posts follow-up work onto the Swing event thread through keyed action
 * queues and runnables. Shared state carries a request to its reply: addList and removeList hold
 * pending titles, and deletedLibrary/deletedSequence hold the last deletion until run() applies
 * it.
 */
package com.seltanex.controlcenter;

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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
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

/** Dialog that let the user to add messages to quick picks. **/
public class QuickPicksDialog implements ActionListener, WindowListener, SequenceRequester, Runnable, AugmentedRunnable, ListSelectionListener
{
    JFrame parentFrame;
    String username, password;
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    JProgressBar progressBar;
    
    /**
     * Receives Librarian packets once showDialog registers it with the pane; windowClosed
     * unregisters it.
     */
    LibrarianHandler librarianPacketHandler = new LibrarianHandler();

    /**
     * Set by showDialog and read throughout, so no other method may run before showDialog.
     */
    CmsUnitManagementPane cmsPane;

    String helpText = TR.get("");

    private BufferJPanel displayPanel;

    /**
     * Points at the same object as cmsPane, which gives the dialog its message boxes, text prompts
     * and new-sequence editor.
     */
    private MediaFetcher mediaFetcher;
    private JList activeLibraryList;
    private JList qpLibraryList;
    private DefaultListModel activeLibraryListModel;
    private DefaultListModel qpLibraryListModel;
    private JButton addButton;
    private JButton newButton;
    private JButton removeButton;
    private javax.swing.JLabel libraryLabel;
    private javax.swing.JLabel qpLabel;
    private SequenceRenderer sequenceRenderer = null;

    /**
     * Assigned only through the handler's setProtocolHandler; valueChanged, insertIntoLibrary and
     * run(Object) send through this field, while the button actions send through
     * cmsPane.librarian.
     */
    private LibrarianProtocol librarian;

    /**
     * Library name that every Quick Picks insert, delete and list request uses, and the only
     * library whose item list is shown in the right-hand list.
     */
    private static final String QP_LIBRARY = "QuickPicks";
    private static final String LOG_ID = "QP";

    private MappedActionQueue itemInsertionQueue = new MappedActionQueue(); // Actions waiting on the Librarian's reply for a requested item, keyed by title.
    private MappedActionQueue insertionActions = new MappedActionQueue();
    /**
     * Dispatches library-insertion packets by library name and then by title.
     */
    private DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();

    /**
     * Filled by deletionAcknowledgementPacket off the event thread and cleared by run() on it;
     * run() does nothing while deletedSequence is null.
     */
    private String deletedLibrary = null;
    private String deletedSequence = null;

    /**
     * Titles still waiting for their item reply before being added to or removed from Quick Picks;
     * each reply consumes one matching entry, so repeated clicks on one title each need their own
     * reply.
     */
    private ArrayList addList = new ArrayList();
    private ArrayList removeList = new ArrayList();
    
    /**
     * Builds no GUI; showDialog must be called to create and show the dialog.
     */
    public QuickPicksDialog(JFrame parent)
    {
        parentFrame = parent;
    }

    /**
     * Needs cmsPane and mediaFetcher already set, because the preview size and renderer come from
     * the pane's board dimensions.
     */
    private void createGui(JFrame parent)
    {
        dialog = new JDialog(parent, TR.get("Manage Quick Picks"), false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // Add help text.

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        // Add labels and preview.
        {
	    JPanel labelPanel = new JPanel();
	    labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.LINE_AXIS));

	    contentPane.add(labelPanel);

	    javax.swing.JLabel labelRef;
	    labelPanel.add(labelRef = libraryLabel = new javax.swing.JLabel(TR.get(" Message Library")));
	    // An alignment of 1.0 makes the labels and the preview panel line up along their bottom
	    // edges in the horizontal box.
	    labelRef.setAlignmentY(1.0f);

	    labelPanel.add(Box.createHorizontalGlue());

	    // getPixelDisplaySizes fills these three values, and they are passed in order to the
	    // BufferJPanel constructor.
	    int[] pixelSizes = new int[3];
	    mediaFetcher.getPixelDisplaySizes(cmsPane.boardWidth(), cmsPane.boardHeight(), pixelSizes, false);

	    displayPanel = new BufferJPanel(cmsPane.boardWidth(), cmsPane.boardHeight(),
					    pixelSizes[0], pixelSizes[1], pixelSizes[2]);
	    displayPanel.setAlignmentY(1.0f);
	    labelPanel.add(displayPanel);

	    labelPanel.add(Box.createHorizontalGlue());

	    labelPanel.add(labelRef = qpLabel = new javax.swing.JLabel(TR.get("Current Quick Picks ")));
	    labelRef.setAlignmentY(1.0f);

	    // The renderer draws into the preview panel; it starts on a blank board-sized sequence,
	    // and itemInsertionPacket later swaps in each fetched message.
	    sequenceRenderer = new SequenceRenderer( displayPanel,
						     cmsPane.getFontManager(),
						     10,
						     cmsPane,
						     new SpecialEffects(),
						     false );
	    sequenceRenderer.setSequence(new BlankSequence(cmsPane.boardWidth(), cmsPane.boardHeight()));
	    sequenceRenderer.start();
        }

        {
	    JPanel listsPanel = new JPanel();
	    listsPanel.setLayout(new BoxLayout(listsPanel, BoxLayout.LINE_AXIS));

	    contentPane.add(listsPanel);

	    // Add the library list.

	    activeLibraryListModel = new DefaultListModel();
	    activeLibraryList = new JList(activeLibraryListModel);
	    activeLibraryList.addListSelectionListener(this);
	    activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    JScrollPane scrollPane = new JScrollPane(activeLibraryList);
	    listsPanel.add(scrollPane);

	    // Both scroll panes get the same oversized preferred and maximum size, so the box layout
	    // lets the two lists grow to fill the row side by side.
	    Dimension size = new Dimension(10000, 10000);
	    scrollPane.setPreferredSize(size);
	    scrollPane.setMaximumSize(size);

	    JPanel arrowPanel = new JPanel();
	    arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.PAGE_AXIS));
	    listsPanel.add(arrowPanel);

	    arrowPanel.add(Box.createVerticalGlue());
	    {
		JButton button;
		arrowPanel.add(button = addButton = new JButton(EasyIcon.getIcon("images/right_arrow.png")));
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
	    }
	    arrowPanel.add(Box.createVerticalStrut(12));
	    {
		JButton button;
		arrowPanel.add(button = newButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png")));
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
	    }
	    arrowPanel.add(Box.createVerticalStrut(12));
	    {
		JButton button;
		arrowPanel.add(button = removeButton = new JButton(EasyIcon.getIcon("images/left_arrow.png")));
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
	    }
	    arrowPanel.add(Box.createVerticalGlue());

	    // Add the Quick Picks list.

	    qpLibraryListModel = new DefaultListModel();
	    qpLibraryList = new JList(qpLibraryListModel);
	    qpLibraryList.addListSelectionListener(this);
	    qpLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    scrollPane = new JScrollPane(qpLibraryList);
	    listsPanel.add(scrollPane);

	    size = new Dimension(10000, 10000);
	    scrollPane.setPreferredSize(size);
	    scrollPane.setMaximumSize(size);
        }

        // Add the finished button.
        {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
            contentPane.add(buttonPanel);

            buttonPanel.add(Box.createHorizontalGlue());

            JButton button;
            buttonPanel.add(button = okButton = new JButton(TR.get("Finished")));
            button.addActionListener(this);
        }

        // Stays idle until an add or remove starts; the matching acknowledgement runnable switches
        // it back off.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        contentPane.add(progressBar);
	progressBar.setAlignmentY(0.0f);
        progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
        progressBar.setBorderPainted(true);
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(false);

        dialog.setSize(640,500);
    }

    /**
     * Picking an entry in either list requests that item, and the reply reaches
     * itemInsertionPacket, which shows it in the preview.
     */
    public void valueChanged(ListSelectionEvent e)
    {
	Object source = e.getSource();

	if ( source == activeLibraryList )
	{
	    // Skips the intermediate events fired while a selection is still changing, so each final
	    // choice sends one request.
	    if (!e.getValueIsAdjusting())
	    {
		try
		{
		    Object item = activeLibraryList.getSelectedValue();

		    if ( item != null )
			librarian.requestItem(item.toString());
		}
		catch (IOException ex)
		{
		    System.out.println("Error fetching item: " + ex.toString());
		}
	    }
	}

	if ( source == qpLibraryList )
	{
	    if (!e.getValueIsAdjusting())
	    {
		try
		{
		    Object item = qpLibraryList.getSelectedValue();

		    if ( item != null )
			librarian.requestItem(item.toString());
		}
		catch (IOException ex)
		{
		    System.out.println("Error fetching item: " + ex.toString());
		}
	    }
	}
    }

    /**
     * Add and remove do not touch the lists directly: they send an item request, and the lists
     * change only when the Librarian's acknowledgements arrive.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        if (source == okButton)
        {
            canceled = false;
            dialog.dispose();
        }
        if (source == cancelButton)
        {
            canceled = true;
            dialog.dispose();
        }
	if ( source == addButton )
	{
	    // The cap depends on board width: a width of 80 allows 6 Quick Picks, and a width of 96
	    // allows 4.
	    int max_count = cmsPane.boardWidth() <= 80 ? 6 : 4;

	    if ( qpLibraryListModel.getSize() >= max_count )
	    {
		mediaFetcher.showText((max_count == 6) ? TR.get("You cannot have more than 6 Quick Picks.") : TR.get("You cannot have more than 4 Quick Picks."));

		return;
	    }

	    Object selectedValue = activeLibraryList.getSelectedValue();

	    if ( selectedValue == null )
	    {
		mediaFetcher.showText(TR.get("You must select a message."));

		return;
	    }

	    try
	    {
	        progressBar.setStringPainted(true);
		progressBar.setString(TR.get("Adding message to Quick Picks..."));
		progressBar.setIndeterminate(true);

		String title = selectedValue.toString();

		// Registers this dialog as the action for the title, so the item reply is routed to
		// run(Object), which sees the title in addList and adds it to Quick Picks.
		itemInsertionQueue.add(title, (AugmentedRunnable)this);

		addList.add(title);

		cmsPane.librarian.requestItem(title);
	    }
	    catch ( IOException ex )
	    {
		ex.printStackTrace();

		mediaFetcher.showText(TR.get("Error: ") + ex);
	    }
	}
	if ( source == newButton )
	{
	    // Uses the same width-based cap as the add button, so a newly created message cannot push
	    // Quick Picks past it.
	    if ( qpLibraryListModel.getSize() >= (cmsPane.boardWidth() <= 80 ? 6 : 4) )
	    {
	        mediaFetcher.showText(TR.get("Quick Picks is full."));

	        return;
	    }
	    
	    // Opens the new-message editor; the finished message comes back through
	    // handleRequestedSequence.
	    mediaFetcher.getNewSequence("New Message", this);
	    
	}
	// Removal also starts with an item request; run(Object) deletes the Quick Picks entry once the
	// reply arrives, whether the item is found or reported missing.
	if ( source == removeButton )
	{
	    Object selectedValue = qpLibraryList.getSelectedValue();

	    if ( selectedValue == null )
	    {
		mediaFetcher.showText(TR.get("You must select a message."));

		return;
	    }

	    try
	    {
	        progressBar.setStringPainted(true);
		progressBar.setString(TR.get("Removing message from Quick Picks..."));
		progressBar.setIndeterminate(true);

		String title = selectedValue.toString();

		itemInsertionQueue.add(title, (AugmentedRunnable)this);

		removeList.add(title);

		cmsPane.librarian.requestItem(title);
	    }
	    catch ( IOException ex )
	    {
		ex.printStackTrace();

		mediaFetcher.showText(TR.get("Error: ") + ex);
	    }
	}
    }

    /**
     * Called with the edited message, or with null when the editor is dismissed, in which case
     * nothing is saved. Always returns true.
     */
    public boolean handleRequestedSequence(final Sequence sequence)
    {
        //TODO: Make sure sequence isn't too big for Quickpicks.

	if ( sequence == null )
	{
	    return true;
	}

        String seqTitle = sequence.getTitle();
	// A title clash is checked only against the full message list; a message with a new title is
	// saved at once.
	if ( sequence instanceof SequenceBuffer && activeLibraryListModel.contains(seqTitle))
	{
	    // Keeps the last title it asked about, so entering the same title twice confirms an
	    // overwrite. For example, if "Sale" already exists, the first call stores "Sale" and
	    // prompts; answering "Sale" saves over it, while answering "Promo", which is unused, saves
	    // under that name instead.
	    TextRequester requester = new TextRequester()
		{
		    String lastText = "";

		    public void handleText(final String newText)
		    {
			if ( newText == null )
			{
			    return;
			}

			// Getting back the title that was just warned about counts as confirming the
			// overwrite.
			if ( newText.equals(lastText) )
			{
			    ((SequenceBuffer)sequence).setTitle(newText);
			    insertIntoLibrary(sequence);
			}
			else
			{
			    lastText = newText;

			    // A different title that also exists triggers a new prompt, with this requester
			    // passed again as the callback.
			    if ( sequence instanceof SequenceBuffer && activeLibraryListModel.contains(newText) )
			    {
				mediaFetcher.getString( okButton,
							TR.get("The message") + " \"" + newText + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
							this,
							newText );
			    }
			    else
			    {
				((SequenceBuffer)sequence).setTitle(newText);

				insertIntoLibrary(sequence);
			    }
			}
		    }
		};
            
	    // Starts the check with the editor's own title, which differs from lastText and so goes
	    // through the exists test.
	    requester.handleText(seqTitle);
	}
	else
	{
	    insertIntoLibrary(sequence);
	}

	return true;
    }

    /**
     * Sends the sequence as an item and then as an entry of the Quick Picks library; the
     * acknowledgements for these update the two lists. An I/O failure is reported in a message
     * box, and the method still returns true.
     */
    private boolean insertIntoLibrary( Sequence sequence )
    {
	try
	{
	    librarian.sendItem(sequence);
	    librarian.sendLibraryItem(QP_LIBRARY, sequence);
	}
	catch ( IOException ex )
	{
	    ex.printStackTrace();
	    mediaFetcher.showText(TR.get("Unable to save message:")+" " + ex);
	}

	return true;
    }

    /**
     * The order matters: createGui needs cmsPane and mediaFetcher, and the handler must be
     * registered before the two list requests go out, so that it receives their replies.
     */
    public void showDialog(CmsUnitManagementPane pane)
    {
	this.cmsPane = pane;

        mediaFetcher = cmsPane;

        createGui(parentFrame);
	cmsPane.addListener(librarianPacketHandler);
	try
	{
	    cmsPane.librarian.requestItemList();
	    cmsPane.librarian.requestLibraryItemList(QP_LIBRARY);
	}
	catch ( IOException ex )
	{
	    Log.warn(LOG_ID, ex);
	    mediaFetcher.showText(TR.get("Unable to fetch library information: ")+ex);
	}
        // The dialog is non-modal, so this returns at once; all later work is driven by events and
        // packets.
        dialog.show();
    }

    /**
     * Applies the last deletion acknowledgement on the event thread, removing the title from the
     * Quick Picks list when that library was named and from the full list otherwise.
     */
    public void run()
    {
	if ( deletedSequence != null )
	{
	    if ( deletedLibrary != null && deletedLibrary.equals(QP_LIBRARY) )
	    {
		qpLibraryListModel.removeElement(deletedSequence);
	    }
	    else
	    {
		activeLibraryListModel.removeElement(deletedSequence);
	    }

	    // Clearing both fields makes a repeated call a no-op until the next acknowledgement
	    // arrives.
	    deletedSequence = null;
	    deletedLibrary = null;

            progressBar.setStringPainted(false);
            progressBar.setIndeterminate(false);
	}
    }

    /** Handles the various entries that might be changed in the Librarian. **/
    public void run(Object packet)
    {
	if ( packet instanceof LibrarianLibraryItemInsertionPacket )
	{
	    // The library insertion packet doesn't give us enough information to deal with it in here. It will
	    // have been caught by the handler's libraryItemInsertionPacket method.
	}

        // An item reply for a pending title completes the queued add or remove; each match removes
        // only one entry from its pending list.
        if ( packet instanceof LibrarianItemInsertionPacket )
        {
            LibrarianItemInsertionPacket p = (LibrarianItemInsertionPacket)packet;
	    Sequence sequence = p.getItem();
	    String title = sequence.getTitle();

	    if ( addList.contains(title) )
	    {
		addList.remove(addList.indexOf(title));

		try
		{
		    librarian.sendLibraryItem(QP_LIBRARY, sequence);
		}
		catch ( IOException ex )
		{
		    ex.printStackTrace();

		    mediaFetcher.showText(TR.get("Error: ") + ex);
		}
	    }

	    if ( removeList.contains(title) )
	    {
		removeList.remove(removeList.indexOf(title));

		try
		{
		    librarian.deleteLibraryItem(QP_LIBRARY, title);
		}
		catch ( IOException ex )
		{
		    ex.printStackTrace();

		    mediaFetcher.showText(TR.get("Error: ") + ex);
		}
	    }
        }

        // A missing item can still be dropped from Quick Picks, so only a pending removal reacts
        // here; a pending add for a missing title is left as it is.
        if ( packet instanceof LibrarianNoSuchSequencePacket )
        {
	    LibrarianNoSuchSequencePacket p = (LibrarianNoSuchSequencePacket)packet;
	    String title = p.getSequenceName();

	    if ( removeList.contains(title) )
	    {
		removeList.remove(removeList.indexOf(title));

		try
		{
		    librarian.deleteLibraryItem(QP_LIBRARY, title);
		}
		catch ( IOException ex )
		{
		    ex.printStackTrace();

		    mediaFetcher.showText(TR.get("Error: ") + ex);
		}
	    }
	}
    }

    /**
     * Called after dispose, both from the Finished button and from closing the window, so this is
     * where rendering stops and the handler is unregistered.
     */
    public void windowClosed(WindowEvent ev)
    {
        if (sequenceRenderer != null)
        {
	    sequenceRenderer.setRender(false);
        }

	cmsPane.removeListener(librarianPacketHandler);
    }
    public void windowActivated(WindowEvent ev)   {}
    public void windowClosing(WindowEvent ev)     {}
    public void windowDeactivated(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev)   {}
    public void windowOpened(WindowEvent ev)      {}

    
    /** Handles the librarian protocol packets for this dialog. **/
    private class LibrarianHandler extends LibrarianPacketHandler
    {
        /**
         * Supplies the protocol object that the dialog's librarian field uses.
         */
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
        }

        /**
         * Synchronized, so two replies cannot interleave their preview updates; the preview
         * changes for every fetched item, including the ones requested by add and remove.
         */
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            Sequence seq = p.getItem();
            String seqTitle = seq.getTitle();

	    sequenceRenderer.setRender(false);

	    sequenceRenderer.setSequence(seq);

            // Runs whatever is queued under this title on the event thread, with the packet as its
            // argument.
            SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(seqTitle, p));
        }

	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
	{
	    final Sequence sequence = p.getItem();

	    // Runs the actions queued under this library name and title on the event thread, with the
	    // inserted sequence as their argument.
	    SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));
	}

        /**
         * Stores the deleted library and title for run(), which the outer dialog then runs on the
         * event thread.
         */
        public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
        {
	    deletedLibrary = p.getLibrary();
            deletedSequence = p.getTitle();

	    SwingUtilities.invokeLater(QuickPicksDialog.this);
        }

        public void itemRequestPacket(LibrarianItemRequestPacket p) {}
	public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}
        public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}
	public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}

        public void itemListPacket(LibrarianItemListPacket p)
        {
	    // List replies rebuild the models inside invokeLater so that the Swing models are changed
	    // only on the event dispatch thread.
	    SwingUtilities.invokeLater(new ItemListRunnable(p));
        }

	/**
	 * Replaces the full message list with the reply's titles, in sorted order.
	 */
	final class ItemListRunnable implements Runnable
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

		// Sorting in natural String order keeps the ordered-insert code in the acknowledgement
		// runnables correct, since it assumes each list is already sorted by compareTo.
		java.util.Arrays.sort(sequences);

		for (int i = 0; i < sequences.length; i++)
		{
		    activeLibraryListModel.addElement(sequences[i]);
		}
	    }
	}

	public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
	{
	    // Lists of other libraries are ignored, so the right-hand list shows only Quick Picks.
	    if ( p.getLibraryName().equals(QP_LIBRARY) )
	    {
		SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
	    }
	}

	final class LibraryItemListRunnable implements Runnable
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

		java.util.Arrays.sort(sequences);

		for (int i = 0; i < sequences.length; i++)
		{
		    qpLibraryListModel.addElement(sequences[i]);
		}
	    }
	}

        /**
         * Shows the Librarian's error text to the user and also logs it.
         */
        public void errorPacket(LibrarianErrorPacket p)
        {
            mediaFetcher.showText(p.getError());
            Log.warn(LOG_ID, "Librarian Protocol Error: " + p.getError());
        }

        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
	    // A missing item is passed to the same title-keyed queue as a found one, so run(Object)
	    // can still finish a pending removal.
	    SwingUtilities.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(p.getSequenceName(), p));
        }

	/**
	 * An acknowledgement for Quick Picks updates the right-hand list, and one with an empty
	 * library name updates the full list; any other library is ignored.
	 */
	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
	{
	    String title = p.getTitle();
	    String library = p.getLibraryName();

	    if ( QP_LIBRARY.equals(library) )
	    {
		SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
	    }
	    else if ( "".equals(library) )
	    {
		// Inserts the saved title into the full list in sorted position, unless it is already
		// there, and then selects it, which also triggers a preview request through valueChanged.
		SwingUtilities.invokeLater( new Runnable()
		    {
			public void run()
			{
			    int index;

			    // Finds the first entry that sorts after the title; the loop ends at size() if
			    // there is none.
			    for (index = 0; index < activeLibraryListModel.size(); index++)
			    {
				
				if (title.compareTo(activeLibraryListModel.getElementAt(index).toString()) < 0)
				{
				    break;
				}
			    }

			    // A title equal to the entry just before the insert point is already listed, so it
			    // is only selected and not added twice.
			    if (index > 0)
			    {
				if (title.compareTo(activeLibraryListModel.getElementAt(index-1).toString()) != 0)
				{
				    activeLibraryListModel.add(index, title);
				}
			    }
			    else
			    {
				activeLibraryListModel.add(index, title);
			    }
	    
			    activeLibraryList.setSelectedValue(title, true);
			}
		    } );
	    }
	}

	/**
	 * Inserts an acknowledged Quick Picks title in sorted order, selects it and ends the progress
	 * display of the pending add.
	 */
	final class InsertionAcknowledgementRunnable implements Runnable
	{
	    String title;

	    public InsertionAcknowledgementRunnable(String newTitle)
	    {
		title = newTitle;
	    }

	    public void run()
	    {
		int index;

		// With [A, C, E] and the title D, the loop stops at index 2 (E); the entry at 1 is C, not
		// D, so D goes in at 2. With the title C it also stops at 2, and since the entry at 1 is
		// C, nothing is inserted.
		for (index = 0; index < qpLibraryListModel.size(); index++)
		{
		    
		    if (title.compareTo(qpLibraryListModel.getElementAt(index).toString()) < 0)
		    {
			break;
		    }
		}
	    
		// An index of 0 means the list is empty or the title sorts before every entry, so there is
		// nothing before it to compare and it is inserted at the front.
		if (index > 0)
		{
		    if (title.compareTo(qpLibraryListModel.getElementAt(index-1).toString()) != 0)
		    {
			qpLibraryListModel.add(index, title);
		    }
		}
		else
		{
		    qpLibraryListModel.add(index, title);
		}
	    
		qpLibraryList.setSelectedValue(title, true);

                // Turns the progress bar back off once the add has been acknowledged; deletions do
                // the same in run().
                progressBar.setStringPainted(false);
                progressBar.setIndeterminate(false);
	    }
	}
    }
}
