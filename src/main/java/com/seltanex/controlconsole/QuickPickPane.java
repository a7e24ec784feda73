/*
 * Shows a grid of quick-pick buttons, each previewing one sequence from the librarian's
 * "QuickPicks" library, and lets the user preview a pick with one press and send it to the display
 * with a second. When shown, showPane checks out a renderer per slot, opens a local display-driver
 * client on first use, and asks the librarian for the item list. That reply drives
 * libraryItemListPacket, which labels slots and requests each item, and itemInsertionPacket, which
 * loads it into its renderer. A display-driver query then feeds sequencePacket, which highlights
 * the pick currently showing. The slot indices, sequences and paneVisible are shared between Swing
 * handlers and protocol packet callbacks.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.SignShutdownPacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DrawListener;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** This class maintains the quick pick buttons in the control console. */
public class QuickPickPane extends JPanel implements ControlPane, ActionListener, OperatingEnvironment, Runnable
{
    /**
     * The scheduler and librarian connections are not opened here: these handlers'
     * setProtocolHandler callbacks store the protocol in scheduler and librarian, so that must
     * happen before showPane or readQuickPickSequences use them.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
    
    /**
     * rows is fixed at 2 and columns depends on board width, so qpCount is 6 on boards up to 80
     * wide and 4 on wider ones.
     */
    private final int rows;
    private int columns;
    private final int qpCount;
    private DisplayDriverProtocol displayDriver;
    private SchedulerProtocol scheduler;
    private LibrarianProtocol librarian;
    
    /** The quick picks pane contains mainMenuButton and quick pick buttons */
    private JPanel mainPane;

    /** The button to return to the main menu. */
    private JButton mainMenuButton;

    private JButton blankButton;

    /**
     * qpButtons and qpPanels are parallel arrays with renderers and sequences, and slot i shows
     * sequenceTitles[i] once the title list has been sorted.
     */
    private final JButton[] qpButtons;
    private final BufferJPanel[] qpPanels;
    
    private final LocalDisplayFontManager fontManager;

    private final SequenceRenderer[] renderers;
    
    /**
     * Entries stay null until the librarian delivers that item, and a null entry stops a first
     * press from starting a preview.
     */
    private final Sequence[] sequences;

    /**
     * Null until the first library item list arrives, yet actionPerformed and sequencePacket read
     * its length.
     */
    private String[] sequenceTitles;

    private final int boardWidth;
    
    private final int boardHeight;

    private JLabel instructions;

    /**
     * The index of the currently selected Quick Pick.
     * It is possible for this to hold the index of a QuickPick that isn't the currently displayed
     * QuickPick, in particular, if you click on the same QuickPick twice. If that happens, the code
     * treats that as a request to forcibly activate that QuickPick. When that happens, we issue a
     * warning and/or we set it as the active pick.
     */
    private int currentSequenceIndex = -1;

    /**
     * The index of the QuickPick we last send to the display unit. This does not necessarily
     * reflect the actual QuickPick that the display unit is currently displaying, it only tells
     * us to highlight that QuickPick. (If more than one process is adjusting the display (i.e.,
     * the host and the user on the control console), sometimes you can get a mismatch.)
     */
    private int displayingSequenceIndex = -1;
    /**
     * Gates the one-time creation of the local display-driver client in showPane.
     */
    private boolean haventRequestedItems = true;

    private final MediaFetcher mediaFetcher;

    private final boolean haventInitialized = true;

    /**
     * Written from the scheduler handler callback; volatile so readers on other threads see the
     * latest array.
     */
    private volatile SchedulerPacket[] schedulerPackets = null;
    
    /**
     * Checked by the packet handlers so that replies arriving while the pane is hidden are
     * dropped.
     */
    private volatile boolean paneVisible = false;

    private static final String QP_LIBRARY = "QuickPicks";

    public QuickPickPane(MediaFetcher mf, LocalDisplayFontManager fontManager)
    {
	mediaFetcher = mf;

	this.fontManager = fontManager;

	boardWidth = ControlConsole.boardWidth;

	boardHeight = ControlConsole.boardHeight;

	rows = 2;

	// For example, a board 80 wide gives 3 columns and 6 picks, while a board 96 wide gives 2
	// columns and 4 picks.
	if (boardWidth <= 80)
	    columns = 3;
	else
	    columns = 2;
	
	qpCount = rows * columns;
	
	renderers = new SequenceRenderer[qpCount];
	sequences = new Sequence[qpCount];

	qpButtons = new JButton[qpCount];
	qpPanels = new BufferJPanel[qpCount];
	// Must run after the slot arrays are sized, because it fills qpButtons and qpPanels.
	createGui();
    }

    private void readQuickPickSequences()
    {
	try
	{
	    // Both indices are cleared before the new list is requested, because the slot order can
	    // change and an old index would highlight the wrong title.
	    currentSequenceIndex = -1;
	    displayingSequenceIndex = -1;
	    // The request is asynchronous, and its answer arrives in libraryItemListPacket; a failure
	    // here is only printed.
	    librarian.requestLibraryItemList(QP_LIBRARY);
	}
	catch (IOException ex)
	{
	    ex.printStackTrace();
	}
    }
    
    public int getQuickPickCount()
    {
    	return qpCount;
    }
    
    public boolean useLocalServer()
    {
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

    public void addListener(EventsPacketHandler h)
    {
    }

    public void removeListener(EventsPacketHandler h)
    {
    }

    public void subscribeToDataSource(String[] sourceID, String[] argument)
    {
    }

    public void unsubscribeToDataSource(String sourceID, String argument)
    {
    }

    public String getConfiguration(String id)
    {
	return InformationDaemon.getConfiguration(id);
    }

    public boolean canDoLineEffects()
    {
	return true;
    }

    public LibrarianProtocol getLibrarian()
    {
	// Each call registers a new local client with the librarian server, and callers must pass it
	// back to doneWithLibrarian to unregister it.
	LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
	DisplayController.dc.librarianServer.addLocalClient(llp);
	return llp;
    }

    public void doneWithLibrarian(LibrarianProtocol lp)
    {
	if (lp instanceof LocalLibrarianProtocol)
	{
	    DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
	}
	else
	{
	    Log.error("CREATE_SEQUENCE",
		      "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
	}
    }

    public String getMessageBoardType()
    {
	// Only the first display driver is consulted to decide the board type.
	if (DisplayController.dc.displayDrivers[0].isCharacterCell())
	{
	    return "charcell";
	}
	else
	{
	    return "fullmatrix";
	}
    }
    public Rectangle[][] getCharacterCells()
    {
    	return DisplayController.dc.displayDrivers[0].getCharacterCells();
    }

    public javax.swing.JComponent getJComponent()
    {
	return this;
    }
    
    private void createGui()
    {
	Insets insets;
	JPanel pane;

	// Main Pane - Contains the Quick Pick buttons
	mainPane = this;
	mainPane.setOpaque(true);
	mainPane.setVisible(false);
	// The page-axis layout stacks the grid of picks above the button bar.
	mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
	
	pane = new JPanel(new GridLayout(rows, columns));
	mainPane.add(pane);
	
	for (int i = 0 ; i < qpCount ; i++)
	{
	    final int index = i;
	    BufferJPanel displayPanel = new BufferJPanel(boardWidth, boardHeight, 
							 ControlConsole.previewPixelWidth, 
							 ControlConsole.previewLeftPadding, ControlConsole.previewRightPadding);
            qpPanels[index] = displayPanel;
	    // The BufferJPanel is passed as the button's icon, so the preview is painted by the button
	    // rather than being a child component.
	    final JButton button = qpButtons[index]=new JButton(" ", displayPanel);

	    button.setVerticalTextPosition(AbstractButton.BOTTOM);
	    button.setHorizontalTextPosition(AbstractButton.CENTER);
	    button.setVerticalAlignment(AbstractButton.TOP);
	    button.setFocusable(false);
	    
	    pane.add(button);
	    button.addActionListener(this);
	    // Because the panel is only an icon, each rendered frame must repaint the owning button or
	    // the preview would not update.
	    displayPanel.addListener(new DrawListener()
		{
		    public void draw(DisplayFrame frame)
		    {
			button.repaint();
		    }
		});
	}

	// Bottom pane - contains the button to return to the main screen.
	pane = new JPanel();
	pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
	mainPane.add(pane);

	// The classic interface uses fixed 2-pixel margins on the Blank button instead of the
	// console-wide margins.
	insets= ControlConsole.classicInterface ? new Insets(2,2,2,2) : ControlConsole.buttonMargins;

	blankButton = new JButton(TR.get("Blank"));
	blankButton.setMargin(insets);
	pane.add(blankButton);
	
	blankButton.addActionListener(this);
	
	pane.add(instructions = new JLabel(TR.get(" Press once to preview, twice to activate.")));

	pane.add(Box.createHorizontalGlue());

	mainMenuButton = new JButton(TR.get("Finished"));
	mainMenuButton.setMargin(ControlConsole.buttonMargins);
	pane.add(mainMenuButton);

	mainMenuButton.addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	if (source == mainMenuButton){
            ControlConsole.goBack();
        } else if (source == blankButton){
	    ControlConsole.go(51);
            ControlConsole.removeFromHistory(3);
        }
	else
	{
	    // Finds which quick-pick button fired; index keeps its initial 0 if no button matches.
	    int i=0, index = 0;
	    for (i = 0; i < qpCount; i++)
	    {
		if (qpButtons[i] == source)
		{
		    index = i;
		}
	    }
	    
	    // Slots beyond the number of titles are empty, so for 3 titles on 6 slots a press on slot
	    // index 4 is ignored.
	    if (index >= sequenceTitles.length)
	    {
		return;
	    }
	    
	    // A second press on the previewed slot activates it, marking it green and as displayed,
	    // and hands the title to warnIfScheduleActive.
	    if (currentSequenceIndex == index)
	    {
		qpButtons[index].setBackground(Color.green);
		displayingSequenceIndex = index;
		warnIfScheduleActive(sequenceTitles[index]);
	    }
	    else
	    {
		// A first press only previews: rendering starts in yellow when the slot is not already the
		// displayed one and its sequence has loaded.
		currentSequenceIndex = index;
		if ( (index != displayingSequenceIndex) && (sequences[index] != null))
		{
		    renderers[index].setStartSequence(true);
		    renderers[index].setRender(true);
		    qpButtons[index].setBackground(Color.yellow);
		}
	    }
	    
	    // All slots except the previewed and displayed ones stop rendering and lose their colour,
	    // so at most two previews animate at once.
	    for (i = 0; i < qpCount; i++)
	    {
		if (  (i != currentSequenceIndex) && (i != displayingSequenceIndex))
		{
		    renderers[i].setRender(false);
		    qpButtons[i].setBackground(null);
		    renderers[i].setRender(false);
		}
	    }
	    // Queues run() to repeat the same clearing after the current event has been handled.
	    SwingUtilities.invokeLater(this);
	}
    }

    /** This is run on the Swing thread after the button pressed has been updated. */
    public void run()
    {
	for (int i = 0; i < qpCount; i++)
	{
	    // Same rule as the loop in actionPerformed: only the previewed and displayed slots keep
	    // rendering and colour.
	    if (  (i != currentSequenceIndex) && (i != displayingSequenceIndex))
	    {
		renderers[i].setRender(false);
		qpButtons[i].setBackground(null);
		renderers[i].setRender(false);
	    }
	}
    }

    public void showPane(boolean forward)
    {
	try
	{
	    for (int i = 0; i < qpCount; i++)
	    {
		// Each slot takes a renderer thread from the pool, keyed by its button, and binds it to
		// that slot's preview panel; if setup throws, the renderers already checked out are handed
		// back.
		renderers[i] = SequenceRendererThreadPool.checkOutThread(qpButtons[i]);
		renderers[i].setParameters(qpPanels[i], ControlConsole.fontManager, ControlConsole.latency, 
					   ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);
	    }
	} 
	catch (Exception ex)
	{
	    for (SequenceRenderer r : renderers)
	    {
		if (r != null)
		{
		    SequenceRendererThreadPool.returnThread(r);
		}
	    }
	}
	// Paired with removeListener in hidePane, so the librarian handler is registered only while
	// the pane is shown.
	ControlConsole.librarian.addListener(librarianPacketHandler);

	paneVisible = true;
	if (haventRequestedItems)
	{
	    try
	    {
		// Done once: this local display-driver client and MyPacketHandler are how sequencePacket
		// learns which pick the unit is showing.
		displayDriver = new LocalDisplayDriverProtocol(true);
		DisplayController.dc.displayDrivers[0].addLocalClient((LocalDisplayDriverProtocol)displayDriver);
		displayDriver.addListener(new MyPacketHandler());
		for (int i = 0; i < renderers.length; i++)
		{
		    renderers[i].setStartSequence(false);
		}
		scheduler.requestScheduleList();
		haventRequestedItems = false;
	    }
	    catch (IOException ex)
	    {
		ex.printStackTrace();
	    }
	}
	try
	{
	    // The schedule list arrives later through informationPacket; a failure is shown to the
	    // user.
	    scheduler.requestScheduleList();
	}
	catch (IOException ex)
	{
	    mediaFetcher.showText(TR.get("Unable to read schedules: ")+ex);
	}
	ControlConsole.setCenter(this, null);
	// The quick picks are reloaded on each show, so library changes appear the next time the pane
	// opens.
	readQuickPickSequences();
    }

    public void hidePane()
    {
	paneVisible = false;
	ControlConsole.librarian.removeListener(librarianPacketHandler);
        // Hands back every renderer checked out in showPane.
        for (int i = 0; i < renderers.length; i++)//Return all threads in the list
            SequenceRendererThreadPool.returnThread(renderers[i]);
	if (mainPane != null)
	{
	    mainPane.setVisible(false);
	}
    }

    /**
     * Synchronized with setQuickPickSequence because the librarian callback fills sequences while
     * other code reads it.
     */
    public synchronized Sequence getQuickPickSequence(int index)
    {
	return sequences[index];
    }

    public synchronized void setQuickPickSequence(Sequence s, int index)
    {
	sequences[index]=s;
	// The new sequence is loaded in every case, but it only restarts and renders at once when this
	// slot is the one shown on the unit.
	renderers[index].loadSequence(s);
	if (index == displayingSequenceIndex)
	{
	    renderers[index].setStartSequence(true);
	    renderers[index].setRender(true);
	}
    }

    private void warnIfScheduleActive(String messageTitle)
    {
	// When the unit runs schedules, the user is asked about overriding the schedule; otherwise the
	// title becomes the scheduler's default sequence.
	if (DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules())
	{
	    mediaFetcher.askToSetOverrideSchedule(messageTitle, false);
            ControlConsole.removeFromHistory(3);
	}
	else
	{
	    try
	    {
		scheduler.setDefaultSequence(messageTitle);
	    } 
	    catch (IOException ex)
	    {
		mediaFetcher.showText(TR.get("Unable to set default message:") +" "+ ex);
	    }
	}
    }

    /** Updates the text used in the quickpick pane to the current language. **/
    public boolean switchTextLanguage()
    {
	instructions.setText(TR.get(" Press once to preview, twice to activate."));
	blankButton.setText(TR.get("Blank"));
	mainMenuButton.setText(TR.get("Done"));
	return true;
    }

    public void dispose()
    {
	System.out.println("FIXME: implement "+getClass()+".dispose()!");
    }

    private class MyPacketHandler extends PacketHandler
    {
	public void setProtocolHandler(DisplayDriverProtocol p)
	{
	}

	public synchronized void sequencePacket(SequencePacket packet)
	{
	    String seq = packet.getSequenceName();
	    int i;
	    // Both bounds are needed because the library can hold more titles than there are slots.
	    for (i = 0; i < sequenceTitles.length && i < qpCount; i++)
	    {
		if (seq.equals(sequenceTitles[i]))
		{
		    // The matching slot becomes the displayed one; its renderer is restarted only if its
		    // sequence has loaded and it holds a different sequence or is not rendering.
		    displayingSequenceIndex = i;
		    qpButtons[i].setBackground(Color.green);
		    if (   paneVisible && (sequences[i] != null) && 
			   (  (! sequences[i].equals(renderers[i].getSequence())) 
			      || (! renderers[i].getRender())))
		    {
			System.out.println("QuickPickPane.sequencePacket: messing with the sequence renderers.");
			renderers[i].setStartSequence(true);
			// Renderers are touched only while the pane is visible; showPane asks for the
			// current sequence again when it is next shown.
			if (paneVisible)
			{
			    renderers[i].setRender(true);
			}
		    }
		    // The first matching title ends the search.
		    return;
		}
	    }
	}

	public void sequenceQueryPacket(SequenceQueryPacket packet)
	{
	}

	public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet)
	{
	}

	public void capabilitiesPacket(CapabilitiesPacket packet)
	{
	}

	public void setTestModePacket(SetTestModePacket packet)
	{
	}

	public void testModulePacket(TestModulePacket packet)
	{
	}

	public void displayDriverConnectionClosed()
	{
	}

	public void displayIntensityPacket(DisplayIntensityPacket packet)
	{
	}

	public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet)
	{
	}

	public void signShutdownPacket(SignShutdownPacket packet)
	{
	}

	public void everythingWorkingPerfectlyPacket(
						     EverythingWorkingPerfectlyPacket packet)
	{
	}

	public void signStatusPacket(SignStatusPacket packet)
	{
	}
    }

    class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
	private MySchedulerPacketHandler()
	{
	}

	public void setProtocolHandler(SchedulerProtocol p)
	{
	    // Supplies the scheduler used by showPane and warnIfScheduleActive.
	    scheduler = p;
	}

	public void sequencePacket(SchedulerSequencePacket p)
	{
	}

	public void informationPacket(SchedulerInformationPacket p)
	{
	    // Keeps the most recent schedule list sent by the scheduler.
	    schedulerPackets = p.getSchedulerPackets();
	}
    }

    private class MyLibrarianPacketHandler extends com.seltanex.protocols.librarian.LibrarianPacketHandler
    {
	public void setProtocolHandler(LibrarianProtocol p)
	{
	    // Supplies the librarian used by readQuickPickSequences and the item requests below.
	    librarian = p;
	}

	public void itemInsertionPacket(LibrarianItemInsertionPacket p)
	{
	    if (! paneVisible)
	    {
		return;
	    }
	    int i,index=0;
	    Sequence item = p.getItem();
	    String title = item.getTitle();

	    // Finds the slot whose title matches the arriving item, so items can arrive in any order.
	    for (i = 0; i < sequenceTitles.length; i++)
	    {
		if (sequenceTitles[i].equals(title))
		{
		    index = i;
		    break;
		}
	    }
	    setQuickPickSequence(item,index);
	}
	
	public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
	{
	    if (! paneVisible)
	    {
		return;
	    }
	    // Sorting fixes slot order, so titles Zoo, Alpha and Menu become #1 Alpha, #2 Menu and #3
	    // Zoo.
	    sequenceTitles = p.getItems();
	    Arrays.sort(sequenceTitles);
	    int count = Math.min(qpCount, sequenceTitles.length);
	    int i;
	    for (i = 0; i < count; i++)
	    {
		renderers[i].setRender(false);
		// Clearing the sequence blocks previews of this slot until its item arrives in
		// itemInsertionPacket.
		sequences[i] = null;
		String title = sequenceTitles[i];
		// Long titles are cut to 11 characters, so "Weekend Specials" shows as "#1 Weekend
		// Spe...".
		if (title.length() > 11)
		{
		    title = title.substring(0, 11) + "...";
		}
		qpPanels[i].clearBoard();
		qpButtons[i].setText("#"+(i+1)+" "+title);
		qpButtons[i].setBackground(null);
		try
		{
		    librarian.requestItem(sequenceTitles[i]);
		}
		catch(IOException ex)
		{
		    ex.printStackTrace();
		    mediaFetcher.showText(TR.get("Error: ")+ex);
		}
	    }
	    // Slots with no title are blanked and stop rendering.
	    for (i = count; i < qpCount; i++)
	    {
		renderers[i].setRender(false);
		qpPanels[i].clearBoard();
		qpButtons[i].setText(" ");
		qpButtons[i].setBackground(null);
	    }
	    try
	    {
		// Asks the display driver what it is showing; the reply reaches sequencePacket, which
		// highlights the matching slot in green.
		displayDriver.querySequence();
	    }
	    catch (IOException ex)
	    {
		ex.printStackTrace();
	    }
	}

	public void errorPacket(LibrarianErrorPacket p)
	{
	    if (! paneVisible)
	    {
		return;
	    }

	    // Librarian errors are shown to the user only while the pane is visible.
	    mediaFetcher.showText(p.getError());
	    System.out.println("Librarian Protocol Error: "+p.getError());
	}

	public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
	{
	    System.out.println("Darn! No such sequence: "+p.getLibraryName()+": "+p.getSequenceName());
	}
    }
}
