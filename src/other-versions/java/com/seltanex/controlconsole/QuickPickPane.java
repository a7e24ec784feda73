/*
 * A Swing pane that shows a grid of live preview buttons for the sequences in the QuickPicks
 * library. A first press on a button previews that sequence, and a second press sends it to the
 * sign. showPane checks out one renderer per slot and asks the librarian for the item list.
 * libraryItemListPacket sorts the titles, labels the buttons and requests each item, which
 * itemInsertionPacket stores into its slot. A display-driver sequence query then lets
 * sequencePacket mark the slot that is currently live. currentSequenceIndex (previewed) and
 * displayingSequenceIndex (live) are shared by the button handler, run and the packet handlers,
 * and the renderers exist only between showPane and hidePane.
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
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Acts as a console pane, as the listener for its own buttons, and as the OperatingEnvironment
 * passed to every preview renderer in setParameters. It is also posted to the event queue as a
 * Runnable to repeat the highlight sweep.
 */
public class QuickPickPane extends javax.swing.JPanel implements ControlPane, java.awt.event.ActionListener, OperatingEnvironment, Runnable
{

    /**
     * Added to ControlConsole.librarian in showPane and removed in hidePane; its
     * setProtocolHandler callback is what fills the librarian field used for every item request.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    /**
     * Its setProtocolHandler callback supplies the scheduler field, which showPane and
     * warnIfScheduleActive call without a null check.
     */
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    /**
     * The grid always has two rows; the column count depends on board width, so qpCount is 6 for
     * boards up to 80 wide and 4 for wider ones.
     */
    private final int rows;
    private int columns;
    private final int qpCount;

    private DisplayDriverProtocol displayDriver;
    private SchedulerProtocol scheduler;
    private LibrarianProtocol librarian;

    private JPanel mainPane;
    private final LocalDisplayFontManager fontManager;
    /**
     * These four arrays are indexed by slot number, 0 to qpCount-1, and slot i shows sorted title
     * i.
     */
    private final SequenceRenderer renderers[];
    private final Sequence[] sequences;
    /**
     * Set from each library list reply and sorted, so it may hold more titles than there are
     * slots; only the first qpCount are shown.
     */
    private String[] sequenceTitles;

    private final int boardWidth;
    private final int boardHeight;

    private JButton mainMenuButton;
    private JButton blankButton;
    private final JButton[] qpButtons;
    private final BufferJPanel[] qpPanels;
    private JLabel instructions;

    /**
     * -1 means no slot; currentSequenceIndex is the slot being previewed, displayingSequenceIndex
     * the slot known to be on the sign.
     */
    private int currentSequenceIndex = -1;
    private int displayingSequenceIndex = -1;
    /**
     * Makes the display-driver connection and its handler get created on the first showPane only.
     */
    private boolean haventRequestedItems = true;

    private final MediaFetcher mediaFetcher;

    private final boolean haventInitialized = true;
    /**
     * Volatile so that writes from packet-handler callbacks are seen by other threads; paneVisible
     * gates the librarian handlers and the renderer restarts in sequencePacket.
     */
    private volatile SchedulerPacket[] schedulerPackets = null;
    private volatile boolean paneVisible = false;

    /**
     * Name of the library whose items fill the buttons.
     */
    private final static String QP_LIBRARY = "QuickPicks";

    /**
     * Takes board size from ControlConsole statics and builds the widgets, but no renderers; those
     * are checked out in showPane.
     */
    public QuickPickPane(MediaFetcher fetcher, LocalDisplayFontManager fontManager)
    {
        this.mediaFetcher = fetcher;
        this.fontManager = fontManager;

        boardWidth = ControlConsole.boardWidth;
        boardHeight = ControlConsole.boardHeight;

        rows = 2;

        // For example, an 80-column board gives 3 columns and 6 slots, while a 96-column board
        // gives 2 columns and 4 slots, so wider previews still fit.
        if(boardWidth <= 80)
            columns = 3;
        else
            columns = 2;

        qpCount = rows * columns;

        renderers = new SequenceRenderer[qpCount];
        sequences = new Sequence[qpCount];
        qpButtons = new JButton[qpCount];
        qpPanels = new BufferJPanel[qpCount];

        createGui();
    }

    /**
     * Both indices are cleared so that old highlights don't carry over to a list whose order may
     * have changed; the reply arrives asynchronously in libraryItemListPacket.
     */
    private void readQuickPickSequences()
    {
        try
        {
            currentSequenceIndex = -1;
            displayingSequenceIndex = -1;
            librarian.requestLibraryItemList(QP_LIBRARY);
        }
        catch(java.io.IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public int getQuickPickCount()
    {
        return qpCount;
    }

    @Override
    public boolean useLocalServer()
    {
        // QuickPickPane always uses the local server.
        return true;
    }

    @Override
    public String getRemoteHostName()
    {
        return "localhost";
    }

    @Override
    public DirectConnectionManager getConnectionManager()
    {
        return ControlConsole.connectionManager;
    }

    @Override
    public LocalSourceProvider getLocalSourceProvider()
    {
        return DisplayController.dc.sourceDaemon;
    }

    @Override
    public boolean useSharedConnection()
    {
        // QuickPickPane uses its own private connection to the
        // render engine rather than the shared one.
        return false;
    }

    @Override
    public void addListener(EventsPacketHandler h)
    {
        // Nothing to do here.
    }

    @Override
    public void removeListener(EventsPacketHandler h)
    {
        // Nothing to do here.    
    }

    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument)
    {
        // Nothing to do here.
    }

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument)
    {
        // Nothing to do here.
    }

    @Override
    public String getConfiguration(String id)
    {
        return InformationDaemon.getConfiguration(id);
    }

    @Override
    public boolean canDoLineEffects()
    {
        return true;
    }

    /**
     * Each call creates a new local librarian client and registers it with the controller's
     * librarian server, and doneWithLibrarian is the matching unregister.
     */
    @Override
    public com.seltanex.protocols.librarian.LibrarianProtocol getLibrarian()
    {
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        return llp;
    }

    @Override
    public void doneWithLibrarian(com.seltanex.protocols.librarian.LibrarianProtocol lp)
    {
        // Only clients made by getLibrarian can be unregistered; anything else is just logged.
        if(lp instanceof LocalLibrarianProtocol)
        {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
        } 
        else
        {
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }

    @Override
    public String getMessageBoardType()
    {
        // The board type and cell layout are taken from the first display driver only.
        if(DisplayController.dc.displayDrivers[0].isCharacterCell())
            return "charcell";
        else
            return "fullmatrix";
    }

    @Override
    public Rectangle[][] getCharacterCells()
    {
        return DisplayController.dc.displayDrivers[0].getCharacterCells();
    }

    @Override
    public javax.swing.JComponent getJComponent()
    {
        return this;
    }

    /**
     * mainPane is this pane itself. The layout stacks the button grid above a row holding Blank,
     * the instructions, flexible glue and the exit button, and the pane starts hidden until the
     * console shows it.
     */
    private void createGui()
    {
        mainPane = this;

        mainPane.setOpaque(true);
        mainPane.setVisible(false);
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));

        JPanel pane = new JPanel(new GridLayout(rows, columns));
        mainPane.add(pane);

        for(int i = 0; i < qpCount; ++i)
        {
            final int index = i;

            final BufferJPanel displayPanel = new BufferJPanel(boardWidth, boardHeight,
                    ControlConsole.previewPixelWidth,
                    ControlConsole.previewLeftPadding,
                    ControlConsole.previewRightPadding);
            qpPanels[index] = displayPanel;

            // The preview panel is passed as the button's icon, so the button face shows whatever
            // the renderer draws into the panel, with the title text beneath it.
            final JButton button = qpButtons[index] = new JButton(" ", displayPanel);

            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);

            button.setVerticalAlignment(SwingConstants.TOP);

            button.setFocusable(false);

            pane.add(button);

            button.addActionListener(this);
            // The button is repainted on each frame the renderer draws, which keeps the preview
            // animating.
            displayPanel.addListener(new DrawListener()
            {
                @Override
                public void draw(DisplayFrame f)
                {
                    button.repaint();
                }
            });
        }

        pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
        mainPane.add(pane);

        // The classic interface gets tight 2-pixel margins on Blank; otherwise the console-wide
        // margins apply.
        Insets insets = ControlConsole.classicInterface ? new Insets(2, 2, 2, 2) : ControlConsole.buttonMargins;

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

    @Override
    public void actionPerformed(java.awt.event.ActionEvent ev)
    {
        Object source = ev.getSource();

        if(source == mainMenuButton)
        {
            ControlConsole.goBack();
        } else if(source == blankButton)
        {
            ControlConsole.go(51);
            ControlConsole.removeFromHistory(3);
        } else
        {
            // The pressed slot is found by comparing the event source with each button by
            // identity.
            int index = 0;

            for(int i = 0; i < qpCount; ++i)
            {
                if(qpButtons[i] == source)
                    index = i;
            }

            // Presses on slots past the loaded titles are ignored; with 3 titles and 6 buttons, a
            // press on slot 4 does nothing.
            if(index < sequenceTitles.length)
            {
                // A second press on the slot already being previewed makes it live: green,
                // recorded as displaying, and handed to warnIfScheduleActive to reach the sign.
                if(currentSequenceIndex == index)
                {
                    qpButtons[index].setBackground(Color.green);
                    displayingSequenceIndex = index;

                    warnIfScheduleActive(sequenceTitles[index]);
                } else
                {
                    // A first press selects the slot, and its preview restarts from the beginning
                    // only if it is not already live and its sequence has arrived; yellow marks
                    // preview.
                    currentSequenceIndex = index;

                    if(index != displayingSequenceIndex && sequences[index] != null)
                    {
                        renderers[index].setStartSequence(true);
                        renderers[index].setRender(true);

                        qpButtons[index].setBackground(Color.yellow);
                    }
                }

                // Every other slot stops rendering and loses its colour, while the previewed slot
                // and the live slot keep theirs.
                for(int i = 0; i < qpCount; ++i)
                {
                    if(i == currentSequenceIndex || i == displayingSequenceIndex)
                        continue;

                    renderers[i].setRender(false);
                    qpButtons[i].setBackground(null);
                    renderers[i].setRender(false);
                }

                // Queues run so the same sweep is repeated on the event thread after this event
                // finishes.
                SwingUtilities.invokeLater(this);
            }
        }
    }

    /**
     * Repeats the sweep from actionPerformed: all slots except the previewed and live ones stop
     * rendering and lose their highlight.
     */
    @Override
    public void run()
    {
        for(int i = 0; i < qpCount; ++i)
        {
            if(i == currentSequenceIndex || i == displayingSequenceIndex)
                continue;

            renderers[i].setRender(false);
            qpButtons[i].setBackground(null);
            renderers[i].setRender(false);
        }
    }

    @Override
    public void showPane(boolean forward)
    {
        try
        {
            // One pooled renderer per slot, tied to its button, drawing into its panel with this
            // pane as its environment and the console's font manager and latencies.
            for(int i = 0; i < qpCount; ++i)
            {
                renderers[i] = SequenceRendererThreadPool.checkOutThread(qpButtons[i]);
                renderers[i].setParameters(
                        qpPanels[i], ControlConsole.fontManager,
                        ControlConsole.latency, ControlConsole.drawLatency,
                        this,
                        DisplayController.dc.specialEffects);
            }
        } catch(Exception ex)
        {
            // If any checkout or setup fails, the renderers already obtained go back to the pool.
            for(SequenceRenderer r : renderers)
            {
                if(r != null)
                    SequenceRendererThreadPool.returnThread(r);
            }
        }

        ControlConsole.librarian.addListener(librarianPacketHandler);

        // Set before the requests below so that their replies are not dropped by the paneVisible
        // checks.
        paneVisible = true;

        if(haventRequestedItems)
        {
            try
            {
                // On the first show only, a private local display-driver client is registered so
                // MyPacketHandler learns which sequence is live, and the renderers are set not to
                // restart their sequences.
                LocalDisplayDriverProtocol lddp;

                displayDriver = lddp = new LocalDisplayDriverProtocol(true);

                DisplayController.dc.displayDrivers[0].addLocalClient(lddp);

                displayDriver.addListener(new MyPacketHandler());

                for(int i = 0; i < renderers.length; ++i)
                    renderers[i].setStartSequence(false);

                scheduler.requestScheduleList();
                haventRequestedItems = false;
            } catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }

        // The schedule list is requested on every show; its reply is stored by the scheduler
        // handler's informationPacket.
        try
        {
            scheduler.requestScheduleList();
        } catch(java.io.IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to read schedules: ") + ex);
        }

        ControlConsole.setCenter(this, null);

        // Asking for the item list last starts the chain that fills the buttons.
        readQuickPickSequences();
    }

    @Override
    public void hidePane()
    {
        // Cleared first so librarian replies that arrive after this point are ignored rather than
        // touching returned renderers.
        paneVisible = false;

        ControlConsole.librarian.removeListener(librarianPacketHandler);

        for(int i = 0; i < renderers.length; ++i)
        {
            // Every slot's renderer goes back to the pool, and showPane checks out new ones on the
            // next show.
            SequenceRendererThreadPool.returnThread(renderers[i]);
        }

        if(mainPane != null)
            mainPane.setVisible(false);
    }

    /**
     * Synchronized on the pane, like setQuickPickSequence, so a reader sees either the old or the
     * new sequence of a slot.
     */
    public synchronized Sequence getQuickPickSequence(int index)
    {
        return sequences[index];
    }

    /**
     * Receives display-driver packets; only sequencePacket acts, and all other callbacks are
     * empty.
     */
    private class MyPacketHandler extends com.seltanex.protocols.displaydriver.PacketHandler
    {

        @Override
        public synchronized void sequencePacket(com.seltanex.protocols.displaydriver.SequencePacket packet)
        {
            String seq = packet.getSequenceName();

            for(int i = 0; i < sequenceTitles.length && i < qpCount; ++i)
            {
                if(seq.equals(sequenceTitles[i]))
                {
                    displayingSequenceIndex = i;
                    qpButtons[i].setBackground(Color.green);

                    // The live slot's preview is restarted only while the pane is visible, its
                    // sequence has been loaded, and its renderer is not already rendering that
                    // same sequence, so a running preview is left alone.
                    if(paneVisible && sequences[i] != null && (!sequences[i].equals(renderers[i].getSequence()) || !renderers[i].getRender()))
                    {
                        System.out.println("QuickPickPane.sequencePacket: messing with the sequence renderers.");
                        renderers[i].setStartSequence(true);
                        // Renderers are touched only while the pane is visible; showPane asks for
                        // the current sequence again when it is next shown.
                        if(paneVisible)
                            renderers[i].setRender(true);
                    }
                    return;
                }
            }
        }

        @Override
        public void setProtocolHandler(DisplayDriverProtocol p)
        {
        }

        @Override
        public void sequenceQueryPacket(SequenceQueryPacket packet)
        {
        }

        @Override
        public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet)
        {
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet)
        {
        }

        @Override
        public void displayIntensityPacket(DisplayIntensityPacket packet)
        {
        }

        @Override
        public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet)
        {
        }

        @Override
        public void signShutdownPacket(SignShutdownPacket packet)
        {
        }

        @Override
        public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet)
        {
        }

        @Override
        public void signStatusPacket(SignStatusPacket packet)
        {
        }

        @Override
        public void displayDriverConnectionClosed()
        {
        }

        @Override
        public void setTestModePacket(SetTestModePacket packet)
        {
        }

        @Override
        public void testModulePacket(TestModulePacket packet)
        {
        }
    }

    /**
     * Stores the sequence and loads it into the slot's renderer. If the slot was already marked
     * live, rendering starts at once, which covers sequencePacket having found the slot before its
     * sequence arrived.
     */
    public synchronized void setQuickPickSequence(Sequence s, int index)
    {
        sequences[index] = s;
        renderers[index].loadSequence(s);

        if(index == displayingSequenceIndex)
        {
            renderers[index].setStartSequence(true);
            renderers[index].setRender(true);
        }
    }

    /**
     * On a unit that runs schedules, the operator is asked about an override schedule instead of
     * changing anything directly. Otherwise the title becomes the scheduler's default sequence,
     * and any failure is shown as text.
     */
    private void warnIfScheduleActive(String messageTitle)
    {
        if(DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules())
        {
            mediaFetcher.askToSetOverrideSchedule(messageTitle, false);
            ControlConsole.removeFromHistory(3);
        } else
        {
            try
            {
                scheduler.setDefaultSequence(messageTitle);
            } catch(IOException ex)
            {
                mediaFetcher.showText(TR.get("Unable to set default message:") + " " + ex);
            }
        }
    }

    /**
     * Keeps the scheduler connection and the most recent list of schedule entries; sequence
     * packets are ignored.
     */
    private class MySchedulerPacketHandler extends SchedulerPacketHandler
    {

        @Override
        public void setProtocolHandler(SchedulerProtocol protocol)
        {
            scheduler = protocol;
        }

        @Override
        public void informationPacket(SchedulerInformationPacket p)
        {
            schedulerPackets = p.getSchedulerPackets();
        }

        @Override
        public void sequencePacket(SchedulerSequencePacket p)
        {
        }
    }

    /**
     * Fills the slots from librarian replies, which are acted on only while the pane is visible
     * (errors and items included), apart from the no-such-sequence log.
     */
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {

        @Override
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
        }

        /**
         * Places each returned sequence in the slot whose title matches, using the first match in
         * sorted order.
         */
        @Override
        public void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            if(!paneVisible)
                return;

            Sequence item = p.getItem();
            String title = item.getTitle();
            int index = 0;

            for(int i = 0; i < sequenceTitles.length; ++i)
            {
                if(sequenceTitles[i].equals(title))
                {
                    index = i;
                    break;
                }
            }

            setQuickPickSequence(item, index);
        }

        /**
         * Rebuilds every slot from a new item list; each requested item comes back later through
         * itemInsertionPacket.
         */
        @Override
        public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
            if(!paneVisible)
                return;

            sequenceTitles = p.getItems();

            // Sorting fixes slot order no matter how the librarian orders its list; for example,
            // Sale, Closed, Open become #1 Closed, #2 Open and #3 Sale.
            Arrays.sort(sequenceTitles);

            // check to be sure cannot go over qpCount, read sequenceTitles and insert into frame buttons
            int count = Math.min(qpCount, sequenceTitles.length);

            int i;
            for(i = 0; i < count; ++i)
            {
                // Rendering stops and the sequence is dropped so the old preview can't show under
                // a new title before the new item arrives.
                renderers[i].setRender(false);
                sequences[i] = null;

                String title = sequenceTitles[i];

                // Long titles are cut to 11 characters plus an ellipsis; "Grand Opening Day" shows
                // as "#1 Grand Openi...".
                if(title.length() > 11)
                {
                    title = title.substring(0, 11) + "...";
                }

                qpPanels[i].clearBoard();
                qpButtons[i].setText("#" + (i + 1) + " " + title);
                qpButtons[i].setBackground(null);

                try
                {
                    librarian.requestItem(sequenceTitles[i]);
                } catch(java.io.IOException ex)
                {
                    ex.printStackTrace();
                    mediaFetcher.showText(TR.get("Error: ") + ex);
                }
            }

            // Slots beyond the list are blanked, with the text kept as a space.
            for(i = count; i < qpCount; ++i)
            {
                renderers[i].setRender(false);
                qpPanels[i].clearBoard();
                qpButtons[i].setText(" ");
                qpButtons[i].setBackground(null);
            }

            // Asked after all item requests so that the reply, handled by sequencePacket, can mark
            // the live slot among the new titles.
            try
            {
                displayDriver.querySequence();
            } catch(java.io.IOException ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            if(!paneVisible)
                return;

            // The error is shown to the operator and also printed.
            mediaFetcher.showText(p.getError());
            System.out.println("Librarian Protocol Error: " + p.getError());
        }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            // Only logged, with no change to the slots.
            System.out.println("Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
        }
    }

    /**
     * Reapplies translated text to the fixed labels after a language change and reports that the
     * pane handled it.
     */
    @Override
    public boolean switchTextLanguage()
    {
        instructions.setText(TR.get(" Press once to preview, twice to activate."));
        blankButton.setText(TR.get("Blank"));
        mainMenuButton.setText(TR.get("Done"));

        return true;
    }

    @Override
    public void dispose()
    {
        System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
    }
}
