/*
 * Lets an operator set a speed limit, display offsets, refresh and flash times, and what happens
 * above the top speed for a radar-driven sign, then reads those settings back from the scheduler
 * and librarian and writes new ones to them. showPane starts a fetch: it requests the schedule
 * list and four named sequences. The two inner packet handlers store each reply in a volatile
 * field and post run() to the Swing event thread, which copies the values into the spinner models
 * and advances a progress count. OK starts the save: implementFieldValues stores the sequences and
 * asks for the schedule list again. The information packet that answers cancels the old "Radar"
 * schedules and sets puttingSchedules, so that run then sends the three new schedules and logs out
 * once the progress count reaches its total. The fetchingSettings flag decides which of these two
 * modes every handler follows, and the two timers push either mode to its end when replies stop
 * arriving.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.events.RadarSource;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the pane the user sees to set up RST V-style radar speed tailers.
 **/
public class RstVPane extends JPanel implements ControlPane, ActionListener, ChangeListener, TextRequester, Runnable
{
    private static final long serialVersionUID = 1L;

    /**
     * Public so they can be attached to the librarian and scheduler protocols. Their
     * setProtocolHandler methods fill the librarian and scheduler fields below, and dispose
     * detaches both handlers again.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    private MediaFetcher mediaFetcher;
    /**
     * Both stay null until the matching handler's setProtocolHandler runs. The OK path checks for
     * null before saving, but setFieldsFromCurrent and dispose call through these fields without
     * checking, so they must be set before showPane is first called.
     */
    private LibrarianProtocol librarian = null;
    private SchedulerProtocol scheduler = null;

    private JButton okButton;
    private JButton cancelButton;
    private JButton passwordButton;
    private JButton settingsButton;

    /**
     * The OK handler checks that these three bounds rise strictly. The defaults 35 < 45 < 55 pass
     * that check.
     */
    private SpinnerNumberModel bound1Model;
    private SpinnerNumberModel bound2Model;
    private SpinnerNumberModel bound3Model;
    private SpinnerNumberModel flashModel;
    private SpinnerNumberModel refreshModel;

    private JSpinner bound1;
    private JSpinner bound2;
    private JSpinner bound3;
    private JSpinner refreshRate;
    private JSpinner flashRate;

    private JTextField lowerBound;
    private JTextField lowerBound2;

    private ButtonGroup extremeButtonGroup = new ButtonGroup();
    private JRadioButton extremeBlank;
    private JRadioButton extremeFlash;
    private JRadioButton extremeAlternate;

    private JLabel radarStatisticsIcon;

    // This controls whether or not the schedulers and librarians we're
    // talking to should get the new settings.
    private volatile boolean fetchingSettings = true;
    /**
     * Set by the scheduler handler once it has processed a schedule-list reply during a save. run
     * clears it and only then sends the new schedules, so the old ones are cancelled first.
     */
    private volatile boolean puttingSchedules = false;
    /**
     * dataReceived counts replies and dataSent counts items sent. Their sum is the position shown
     * in the progress display, out of 7 while fetching and out of
     * IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT while saving.
     */
    private volatile int dataReceived = 0;
    private volatile int dataSent = 0;

    /**
     * Record which of the three schedules this save has already sent, so that the abort timer
     * sends only the ones still missing.
     */
    private volatile boolean overSpeedSent = false;
    private volatile boolean excessiveSpeedSent = false;
    private volatile boolean extremeSpeedSent = false;

    private int abortCount = 0;
    /**
     * Both timers report to actionPerformed. If a fetch or save is not finished 5 s after it
     * starts, the first timer stops itself and starts the second, which then fires every second
     * until it is stopped.
     */
    private Timer noSchedulesTimer = new Timer(5000, this);
    private Timer abortSchedulesTimer = new Timer(1000, this);

    /**
     * Hand-off slots between the packet handlers and run. A handler stores a schedule or sequence
     * here, and run reads it on the Swing thread and sets it back to null so it is applied only
     * once.
     */
    private volatile EventSchedule normalSchedule = null;
    private volatile EventSchedule flashingSchedule = null;
    private volatile EventSchedule maxFlashingSchedule = null;
    private volatile EventSchedule alternatingSchedule = null;
    private volatile Sequence normalSequence = null;
    private volatile Sequence flashingSequence = null;
    private volatile Sequence maxFlashingSequence = null;
    private volatile Sequence alternatingSequence = null;

    private SpinnerNumberModel speedLimitModel;
    private JSpinner speedLimit;
    private JLabel minSpeedLabel;
    private JSpinner lowerOffset;
    private SpinnerNumberModel lowerOffsetModel;
    private SpinnerNumberModel upperOffsetModel;
    private JLabel maxSpeedLabel;
    private JSpinner upperOffset;

    /**
     * This defines the number of steps that it takes to implement settings on
     * the board. It is used to adjust the number of 'divisions' in the progress
     * dialog while it's updating one of these settings files.
     */
    private static final int IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT = 12;

    public static final String LOG_ID = "RST_UI";

    /* These can be used as is for alternating pixels on the RST V. They alternate between two pictures */
    PictureElement panel1[][];

    /**
     * Mirror image of panel1: the left half is black and the right half is white. Both arrays are
     * filled by initAlternatingRectangles.
     */
    PictureElement panel2[][];

    public RstVPane(MediaFetcher mediaFetcher)
    {
        this.mediaFetcher = mediaFetcher;

        // Builds the two half-panel pictures before any save needs them. They are sized from the
        // board's width and height.
        initAlternatingRectangles(ControlConsole.boardWidth, ControlConsole.boardHeight);

        // Settings models.
        speedLimitModel = new SpinnerNumberModel(55, 5, 150, 1);
        // Each model takes value, minimum, maximum and step. A limit of 55 with offsets of 15
        // below and 20 above gives 40 and 75, which matches the starting text of the minimum and
        // maximum labels.
        lowerOffsetModel = new SpinnerNumberModel(15, 5, 50, 1);
        upperOffsetModel = new SpinnerNumberModel(20, 5, 50, 1);
        bound1Model = new SpinnerNumberModel(35, 5, 148, 1);
        bound2Model = new SpinnerNumberModel(45, 5, 149, 1);
        bound3Model = new SpinnerNumberModel(55, 5, 150, 1);
        refreshModel = new SpinnerNumberModel(2.0, 0.5, 5.0, 0.1);
        flashModel = new SpinnerNumberModel(0.1, 0.1, 1.0, 0.1);

        // These three models drive the derived minimum and maximum labels through stateChanged.
        // The bound, refresh and flash models have no listener.
        lowerOffsetModel.addChangeListener(this);
        speedLimitModel.addChangeListener(this);
        upperOffsetModel.addChangeListener(this);

        this.setOpaque(true);
        JPanel p = this;

        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));

        p.add(Box.createVerticalStrut(48));

        JPanel line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        line.add(Box.createHorizontalGlue());

        line.add(new JLabel(" " + TR.get("Speed Limit: ")));
        speedLimit = new JSpinner(speedLimitModel);
        // The "##0" pattern shows whole numbers only, so the spinner never displays fractions.
        speedLimit.setEditor(new JSpinner.NumberEditor(speedLimit, "##0"));
        speedLimit.setUI(new InlineSpinnerUI(speedLimit));
        line.add(speedLimit);
        line.add(Box.createHorizontalGlue());

        /*
         * This icon tells the user whether or not radar statistics are being recorded.
         */

        radarStatisticsIcon = new JLabel(EasyIcon.getIcon("images/radar_statistics_being_recorded.png"));
        // Whether this icon is visible is decided again each time showPane runs.
        line.add(radarStatisticsIcon);

        p.add(Box.createVerticalStrut(32));

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        p.add(bp);

        JButton b;
        b = passwordButton = new JButton(TR.get("Password"));
        b.setMargin(ControlConsole.buttonMargins);
        b.addActionListener(this);

        bp.add(b);
        bp.add(Box.createHorizontalStrut(8));

        b = settingsButton = new JButton(TR.get("Menu"));
        b.setMargin(ControlConsole.buttonMargins);
        b.addActionListener(this);

        bp.add(b);

        bp.add(Box.createHorizontalGlue());

        b = cancelButton = new JButton(TR.get("Cancel"));
        b.setMargin(ControlConsole.buttonMargins);
        b.setBackground(ControlConsole.CANCEL_COLOR);

        bp.add(b);
        b.addActionListener(this);
        bp.add(Box.createHorizontalStrut(10));

        b = okButton = new JButton(TR.get("OK"));
        b.setMargin(ControlConsole.buttonMargins);
        b.setBackground(ControlConsole.OK_COLOR);
        bp.add(b);
        b.addActionListener(this);

        bp.add(Box.createHorizontalStrut(6));

        // ======================================================================

        p.add(Box.createVerticalStrut(32));
        JLabel advl = new JLabel(TR.get("Advanced"));
        advl.setAlignmentX(0.5f);
        p.add(advl);
        p.add(new JSeparator(JSeparator.HORIZONTAL));

        p.add(Box.createVerticalStrut(16));

        JPanel cards = new JPanel();
        // Declared final so the anonymous button listener below can switch the card shown.
        final CardLayout cardsLayout = new CardLayout();
        cards.setLayout(cardsLayout);
        p.add(cards);

        // ----------------------------------------------------------------

        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        cards.add(p, "default");
        p.add(Box.createVerticalStrut(64));

        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        line.add(Box.createHorizontalGlue());

        b = new JButton(TR.get("Advanced Settings"));
        line.add(b);
        b.setMargin(ControlConsole.buttonMargins);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                // Reveals the advanced controls. No code here switches back to the "default" card.
                cardsLayout.show(cards, "advanced");
            }
        });
        line.add(Box.createHorizontalGlue());

        cardsLayout.show(cards, "default");

        // ----------------------------------------------------------------

        p = new JPanel();
        cards.add(p, "advanced");
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

        // ------------- Minimum display speed area

        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        line.add(new JLabel(" " + TR.get("Minimum Display Speed:")));

        line.add(Box.createHorizontalStrut(32));
        // Starts at 40, the default limit of 55 minus the default lower offset of 15. After that,
        // stateChanged and run keep it up to date.
        line.add(minSpeedLabel = new JLabel("40"));
        minSpeedLabel.setForeground(Color.blue);
        minSpeedLabel.setBorder(BorderFactory.createLineBorder(Color.blue, 5));

        line.add(Box.createHorizontalStrut(32));
        line.add(new JLabel("(" + TR.get("Limit - ") + " "));
        lowerOffset = new JSpinner(lowerOffsetModel);
        lowerOffset.setEditor(new JSpinner.NumberEditor(lowerOffset, "##0"));
        lowerOffset.setUI(new InlineSpinnerUI(lowerOffset));
        line.add(lowerOffset);
        line.add(new JLabel(")"));

        line.add(Box.createHorizontalGlue());

        // ------------- Maximum display speed area

        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        line.add(new JLabel(" " + TR.get("Maximum Display Speed:")));

        line.add(Box.createHorizontalStrut(32));
        line.add(maxSpeedLabel = new JLabel("75"));
        maxSpeedLabel.setForeground(Color.blue);
        maxSpeedLabel.setBorder(BorderFactory.createLineBorder(Color.blue, 5));

        line.add(Box.createHorizontalStrut(32));
        line.add(new JLabel("(" + TR.get("Limit + ") + " "));
        upperOffset = new JSpinner(upperOffsetModel);
        upperOffset.setEditor(new JSpinner.NumberEditor(upperOffset, "##0"));
        upperOffset.setUI(new InlineSpinnerUI(upperOffset));
        line.add(upperOffset);
        line.add(new JLabel(")"));

        line.add(Box.createHorizontalGlue());

        // ----------------------------------------------------------------

        p.add(Box.createVerticalStrut(4));
        // ------------- Refresh Rate
        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        line.add(new JLabel(" " + TR.get("Display Speed Refresh Rate: ")));

        refreshRate = new JSpinner(refreshModel);
        // One decimal place, in step with the model's 0.1 s increment.
        refreshRate.setEditor(new JSpinner.NumberEditor(refreshRate, "#0.0"));
        refreshRate.setUI(new InlineSpinnerUI(refreshRate));
        line.add(refreshRate);

        line.add(new JLabel(" " + TR.get("(seconds)")));
        line.add(Box.createHorizontalGlue());

        // ----------------------------------------------------------------

        p.add(Box.createVerticalStrut(4));
        // ------------- Over Speed Flash Rate
        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        line.add(new JLabel("  " + TR.get("Over Speed Limit Flash Rate: ")));

        flashRate = new JSpinner(flashModel);
        flashRate.setEditor(new JSpinner.NumberEditor(flashRate, "#0.0"));
        flashRate.setUI(new InlineSpinnerUI(flashRate));
        line.add(flashRate);

        line.add(new JLabel(TR.get(" (seconds)")));
        line.add(Box.createHorizontalGlue());

        // ----------------------------------------------------------------
        p.add(Box.createVerticalStrut(8));
        // ------------- Over maximum display speed
        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        line.add(new JLabel(TR.get("Above Max Display Speed:")));

        line.add(Box.createHorizontalStrut(16));
        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalGlue());

        extremeBlank = new JRadioButton(TR.get("Blank the panels"));
        extremeBlank.setMargin(ControlConsole.buttonMargins);
        // Blank is the default choice. When it is selected, sendExtremeSpeedSchedule sends no
        // schedule for speeds above the maximum.
        extremeBlank.setSelected(true);
        extremeButtonGroup.add(extremeBlank);
        line.add(extremeBlank);
        line.add(Box.createHorizontalStrut(8));

        // --------------

        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        line.add(Box.createHorizontalStrut(16));

        line.add(Box.createHorizontalGlue());

        line.add(Box.createHorizontalStrut(16));

        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalStrut(16));
        line.add(Box.createHorizontalGlue());
        line.add(Box.createHorizontalStrut(16));
        line.add(Box.createHorizontalGlue());

        line.add(Box.createHorizontalGlue());

        // Chooses the "RST_max_flashing" sequence, which flashes the fixed top speed rather than
        // the measured one.
        extremeFlash = new JRadioButton(TR.get("Flash the maximum Excessive Speed"));
        extremeFlash.setMargin(ControlConsole.buttonMargins);
        extremeButtonGroup.add(extremeFlash);
        line.add(extremeFlash);
        line.add(Box.createHorizontalStrut(8));

        // -------------

        line = new JPanel();
        p.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        line.add(Box.createHorizontalStrut(16));

        line.add(Box.createHorizontalGlue());

        extremeAlternate = new JRadioButton(TR.get("Alternately flash panels"));
        extremeAlternate.setMargin(ControlConsole.buttonMargins);
        extremeButtonGroup.add(extremeAlternate);
        line.add(extremeAlternate);
        p.add(Box.createVerticalStrut(8));
    }

    /**
     * Recomputes only the labels that depend on the model that changed. Example: limit 55, lower
     * offset 15 and upper offset 20 show 40 and 75. setMinSpeedLabel stops the minimum at 0, so
     * limit 5 with offset 15 shows 0, not -10.
     */
    public void stateChanged(ChangeEvent ev)
    {
        Object source = ev.getSource();
        if (source == speedLimitModel)
        {
            int lower = lowerOffsetModel.getNumber().intValue();
            int speed = speedLimitModel.getNumber().intValue();
            int upper = upperOffsetModel.getNumber().intValue();
            setMinSpeedLabel(speed - lower);
            maxSpeedLabel.setText(Integer.toString(speed + upper));
        }
        if (source == lowerOffsetModel)
        {
            int lower = lowerOffsetModel.getNumber().intValue();
            int speed = speedLimitModel.getNumber().intValue();
            setMinSpeedLabel(speed - lower);
        }
        if (source == upperOffsetModel)
        {
            int speed = speedLimitModel.getNumber().intValue();
            int upper = upperOffsetModel.getNumber().intValue();
            maxSpeedLabel.setText(Integer.toString(speed + upper));
        }
    }

    /**
     * Handles both timers as well as the buttons. Checks are made by comparing the event source,
     * and one event can match only one of them.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        // The first timer is a 5 s deadline. It stops itself so it fires only once, then hands
        // over to the 1 s abort timer.
        if (source == noSchedulesTimer)
        {
            Log.warn(LOG_ID, "noSchedulesTimer went off");
            noSchedulesTimer.stop();
            abortCount = 0;
            abortSchedulesTimer.start();
        }
        // When fetching, each tick adds one step until the 7-step display is full. When saving,
        // the first tick sends whatever was not sent and finishes the save.
        if (source == abortSchedulesTimer)
        {
            if (fetchingSettings)
            {
                Log.info(LOG_ID, "abortSchedulesTimer went off for fetching the settings");
                mediaFetcher.displayProgress(++dataReceived);

                // For example, if 4 replies arrived, three more ticks take dataReceived to 7. The
                // timer then stops and the progress display closes.
                if (dataReceived >= 7)
                {
                    abortSchedulesTimer.stop();
                    mediaFetcher.clearProgress();
                }
            }
            else
            {
                Log.info(LOG_ID, "abortSchedulesTimer went off for implementing the settings");
                // Sends only the schedules whose flags are still false, so a schedule already sent
                // by run is not sent twice.
                if (!overSpeedSent)
                    sendOverSpeedSchedule();
                if (!excessiveSpeedSent)
                    sendExcessiveSpeedSchedule();
                if (!extremeSpeedSent)
                    sendExtremeSpeedSchedule();
                sendSpeedLimitToSecondPanelIfAppropriate();
                // Forces the total to the finishing value: 9 items sent plus 3 equals 12. That
                // lets the run() call below close the progress display and log out.
                dataReceived = 3;
                abortSchedulesTimer.stop();
                puttingSchedules = false;
                run();
            }
        }
        if (source == settingsButton)
        {
            ControlConsole.go(2);
        }
        if (source == cancelButton)
        {
            ControlConsole.logOut();
        }

        if (source == okButton)
        {
            // Cleared before the connection checks, so that packets arriving from here on are
            // handled in save mode.
            fetchingSettings = false;
            if (librarian == null)
            {
                mediaFetcher.showText(TR.get("Unable to save settings because we don't have the internal connection to the librarian. Please turn off the power and turn it back on and try again."));
                return;
            }
            else if (scheduler == null)
            {
                mediaFetcher.showText(TR.get("Unable to save settings because we don't have the internal connection to the scheduler. Please turn off the power and turn it back on and try again."));
                return;
            }

            // These values are only compared with each other. They are not used in what
            // implementFieldValues sends.
            int bound1Value = bound1Model.getNumber().intValue();
            int bound2Value = bound2Model.getNumber().intValue();
            int bound3Value = bound3Model.getNumber().intValue();

            // Equal values are rejected as well as lower ones, so each bound must be at least one
            // above the one before it.
            if (bound2Value <= bound1Value)
            {
                mediaFetcher.showText(TR.get("The upper bound for the over-Speed must be greater than the lower bound."));
            }
            else if (bound3Value <= bound2Value)
            {
                mediaFetcher.showText(TR.get("The upper bound for the excess-Speed condition must be greater than the upper bound for the over-Speed condition."));
            }
            else
            {
                // ----------------------------------------------------------------
                implementFieldValues();
            }
        }

        if (source == passwordButton)
        {
            // The text entered comes back through handleText, because this pane is passed in as
            // the TextRequester.
            mediaFetcher.getString(TR.get("Enter a new password:"), this, "");
        }
    }

    /**
     * A null text leaves every password as it was. Any other text first removes all passwords. An
     * empty string leaves none set, and a non-empty one is added with an empty user name and the
     * level argument 3.
     */
    public void handleText(String text)
    {
        if (text == null)
            return;

        try
        {
            // Clearing comes before adding, so the new password replaces the old ones rather than
            // being added beside them.
            AuthCredential.clearAllPasswords();

            if(!"".equals(text))
            	AuthCredential.addNewUser("", text, 3);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to set password: ") + ex);
            Log.error(LOG_ID, "RstVPane.handleText: unable to set password: " + ex);
        }
    }

    /**
     * Starts a fetch. It resets the counter and the hand-off slots so that values from an earlier
     * fetch cannot be applied, then asks both services for data. A failure on one request is
     * reported, and the other request is still made.
     */
    private void setFieldsFromCurrent()
    {
        dataReceived = 0;

        // Clear all the fields.
        normalSchedule = null;
        flashingSchedule = null;
        maxFlashingSchedule = null;
        alternatingSchedule = null;
        normalSequence = null;
        flashingSequence = null;
        maxFlashingSequence = null;
        alternatingSequence = null;
        // Set after the slots are cleared, so that the handlers store replies in save mode no
        // longer.
        fetchingSettings = true;

        try
        {
            scheduler.requestScheduleList();
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to determine the current settings because we could not communicate with the scheduler: ") + ex);
        }

        try
        {
            // Each of these names is answered either by an insertion packet or by a
            // no-such-sequence packet. Both kinds add one to dataReceived.
            librarian.requestItem("RST_normal");
            librarian.requestItem("RST_flashing");
            librarian.requestItem("RST_max_flashing");
            librarian.requestItem("RST_alternating");
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to determine the current settings because we could not communicate with the librarian: ") + ex);
        }

        // If the replies do not reach 7 within 5 s, actionPerformed fills the progress display
        // through the abort timer.
        noSchedulesTimer.start();
    }

    /**
     * Splits each row at width / 2. Width 10 gives columns 0–4 and 5–9, while width 11 gives the
     * right half 6 columns. The arrays are indexed by row first and then by column.
     */
    private void initAlternatingRectangles(int width, int height)
    {
        int breakIndex = width / 2;
        // Black and white pixels.
        panel1 = new PictureElement[height][width];
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < breakIndex; j++)
            {
                panel1[i][j] = GrayscalePictureElement.WHITE;
            }
            for (int j = breakIndex; j < width; j++)
            {
                panel1[i][j] = GrayscalePictureElement.BLACK;
            }
        }
        panel2 = new PictureElement[height][width];
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < breakIndex; j++)
            {
                panel2[i][j] = GrayscalePictureElement.BLACK;
            }
            for (int j = breakIndex; j < width; j++)
            {
                panel2[i][j] = GrayscalePictureElement.WHITE;
            }
        }
    }

    /**
     * Stores the four display sequences and a blank default, then asks for the schedule list. The
     * schedules themselves are sent later, by run, once the list reply has cancelled the old ones.
     * Each step adds to dataSent even if its send failed, so the progress count still reaches its
     * total.
     */
    private void implementFieldValues()
    {
        dataReceived = 0;
        dataSent = 0;

        fetchingSettings = false;
        overSpeedSent = false;
        excessiveSpeedSent = false;
        extremeSpeedSent = false;

        mediaFetcher.initializeProgressDisplay(TR.get("Saving settings..."), IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT);

        /*
         * Default sequence for the scheduler, shown while no radar schedule
         * is active.
         */
        SequenceBuffer buf = new SequenceBuffer("RST Default");
        // Blank sequence.
        buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
        // Sends the blank default sequence before it is named as the scheduler's default below.
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
        }
        ++dataSent;
        mediaFetcher.displayProgress(dataSent + dataReceived);
        try
        {
            // If this throws, the schedule-list request below is skipped. The timer started after
            // it can still finish the save.
            scheduler.setDefaultSequence("RST Default");
            ++dataSent;
            mediaFetcher.displayProgress(dataSent + dataReceived);
            // The reply is an information packet. Its handler cancels the existing schedules and
            // triggers the sending of new ones.
            scheduler.requestScheduleList();
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
        }
        // Starts the 5 s deadline after which the abort timer completes the save without a
        // schedule-list reply.
        noSchedulesTimer.start();

        // Seconds are turned into milliseconds: a refresh of 2.0 gives 2000 ms and a flash of 0.1
        // gives 100 ms.
        int displayTime = (int) (1000 * refreshModel.getNumber().floatValue());
        int flashTime = (int) (1000 * flashModel.getNumber().floatValue());
        int speed_limit = speedLimitModel.getNumber().intValue();
        int excessive_offset = upperOffsetModel.getNumber().intValue();
        // Top of the displayed range. Limit 55 plus offset 20 gives 75.
        int topSpeed = speed_limit + excessive_offset;

        // Normal speed sequence.
        buf = new SequenceBuffer("RST_normal");
        // A single stage showing the live radar reading, redrawn once every displayTime.
        buf.addStage(new Message(new DynamicString("<Radar>"), "", displayTime), displayTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
        }
        ++dataSent;
        mediaFetcher.displayProgress(dataSent + dataReceived);

        // Excessive speed sequence.
        buf = new SequenceBuffer("RST_flashing");
        // Two stages, the reading then a blank, each lasting flashTime, so the speed blinks.
        buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to load radar speed trailer message: ") + ex);
        }
        ++dataSent;
        mediaFetcher.displayProgress(dataSent + dataReceived);

        // Extreme speed sequence.
        buf = new SequenceBuffer("RST_max_flashing");
        // The fixed top speed, for example "75", blinks instead of the measured speed.
        buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
        }
        ++dataSent;
        mediaFetcher.displayProgress(dataSent + dataReceived);

        // Alternating speed sequence.
        buf = new SequenceBuffer("RST_alternating");
        // Shows panel1 and then panel2, with a 100 ms blank after each, so the two halves of the
        // board light in turn.
        buf.addStage(new Message(new Image(panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0); // flash1
        buf.addStage(new Message(new StaticString(""), "", 100), 100, 0); // flash2 (blank)
        buf.addStage(new Message(new Image(panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0); // flash3
        buf.addStage(new Message(new StaticString(""), "", 100), 100, 0); // flash4 (blank)
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
        }
        ++dataSent;
        mediaFetcher.displayProgress(dataSent + dataReceived);

        // By this point dataSent is 6. run shows that count, and because puttingSchedules is still
        // false it does not finish the save yet.
        run();
    }

    public void showPane(boolean goForward)
    {
        // The 7 steps match the count that run and the abort timer wait for during a fetch.
        mediaFetcher.initializeProgressDisplay(TR.get("Fetching settings..."), 7);

        // Shows the statistics icon only if the radar source's last write succeeded.
        if (RadarSource.lastWriteWasSuccessful)
            radarStatisticsIcon.setVisible(true);
        else
            radarStatisticsIcon.setVisible(false);
        ControlConsole.setCenter(this, null);
        // Called after the pane is centred, so replies are applied to controls that are already on
        // screen.
        setFieldsFromCurrent();
    }

    public void hidePane()
    {
    }

    public JComponent getJComponent()
    {
        return this;
    }

    /**
     * Runs on the Swing thread when the handlers post it with invokeLater, and is also called
     * directly from actionPerformed and implementFieldValues. When fetching, it applies whatever
     * replies have arrived. When saving, it sends the schedules and finishes the save.
     */
    public void run()
    {
        mediaFetcher.displayProgress(dataReceived + dataSent);
        if (fetchingSettings)
        {
            if (normalSchedule != null)
            {
                // The normal schedule covers limit − offset up to limit, so the offset is read
                // back as maximum − minimum. With 40–55 the offset is 15 and the limit 55. The
                // lower offset is set before the limit, so the listener works out the minimum
                // label from the new offset.
                lowerOffsetModel.setValue(normalSchedule.maximum - normalSchedule.minimum);
                setMinSpeedLabel(normalSchedule.minimum);
                speedLimitModel.setValue(normalSchedule.maximum);
                normalSchedule = null;
                mediaFetcher.displayProgress(++dataReceived);
            }
            if (flashingSchedule != null)
            {
                // The excessive schedule covers limit + 1 up to limit + offset, so the offset is
                // maximum − minimum + 1. With 56–75 that is 20.
                upperOffsetModel.setValue(Math.max(1, (flashingSchedule.maximum - flashingSchedule.minimum) + 1));
                maxSpeedLabel.setText(Integer.toString(flashingSchedule.maximum));
                flashingSchedule = null;
                mediaFetcher.displayProgress(++dataReceived);
            }
            if (maxFlashingSchedule != null)
            {
                maxFlashingSchedule = null;
                // A schedule for either extreme sequence selects its radio button. If neither
                // exists, Blank stays selected.
                extremeFlash.setSelected(true);
                mediaFetcher.displayProgress(++dataReceived);
            }
            if (alternatingSchedule != null)
            {
                alternatingSchedule = null;
                extremeAlternate.setSelected(true);
                mediaFetcher.displayProgress(++dataReceived);
            }
            if (normalSequence != null)
            {
                // Takes the first stage's display time in milliseconds: 2000 becomes 2.0 s.
                refreshModel.setValue(new Double(normalSequence.getStages()[0].getDisplayTime() / 1000.0));
                normalSequence = null;
            }
            if (flashingSequence != null)
            {
                flashModel.setValue(new Double(flashingSequence.getStages()[0].getDisplayTime() / 1000.0));
                flashingSequence = null;
            }
            // Once 7 steps are counted, this stops the 5 s deadline so the abort timer never
            // starts.
            if (dataReceived >= 7)
            {
                noSchedulesTimer.stop();
                mediaFetcher.clearProgress();
            }
        }
        else
        {
            if (puttingSchedules)
            {
                // Cleared first, so that a second posted run() cannot send the schedules again.
                puttingSchedules = false;
                noSchedulesTimer.stop();

                // Three steps stand for the schedule-list round trip. With the 6 items sent
                // earlier and the 3 schedule sends below, the total becomes 12.
                dataReceived = 3;
                sendOverSpeedSchedule();
                sendExcessiveSpeedSchedule();
                sendExtremeSpeedSchedule();
                sendSpeedLimitToSecondPanelIfAppropriate();
            }
            mediaFetcher.displayProgress(dataSent + dataReceived);
            // A total of 12 equals the step count: 6 items from implementFieldValues, 3 schedules,
            // and the 3 set above. Reaching it ends the save by logging out.
            if (dataReceived + dataSent >= IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT)
            {
                mediaFetcher.clearProgress();
                dataReceived = 0;
                dataSent = 0;
                ControlConsole.logOut();
            }
        }
    }

    /**
     * Values below 0 are shown as 0. Any exception or error from the label is logged and not
     * passed on.
     */
    private void setMinSpeedLabel(int minimum)
    {
        try
        {
            minSpeedLabel.setText(Integer.toString(Math.max(0, minimum)));
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }

    private void setMaxSpeedLabel(int max)
    {
        try
        {
            maxSpeedLabel.setText(Integer.toString(max));
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Runs only when the display controller reports this board type. It stores a "Speed Limit"
     * sequence showing the limit in the "slt2000" font and makes it the default of the second
     * scheduler. Any failure is logged and does not stop the save.
     */
    private void sendSpeedLimitToSecondPanelIfAppropriate()
    {
        try
        {
            if (DisplayController.isRstV())
            {
                Log.info(LOG_ID, "Sending speed limit to second sign panel.");
                int limit = speedLimitModel.getNumber().intValue();
                // The text is the font designator, then the limit, then a newline, shown in a
                // single 2000 ms stage.
                Message message = new Message(
                        new SfmString(1, SfmString.calculateFontDesignator(DisplayController.dc.fontManager.getFont("slt2000")) + Integer.toString(limit) + "\n"),
                        "Speed Limit", 2000);
                SequenceBuffer sb = new SequenceBuffer("Speed Limit");
                sb.addStage(message, 2000, 0);
                librarian.sendItem(sb);
                // Goes to ControlConsole.scheduler2, not to this pane's scheduler field, while the
                // sequence itself is stored through this pane's librarian.
                ControlConsole.scheduler2.setDefaultSequence("Speed Limit");
                Log.info(LOG_ID, "Sent the speed limit message.");
            }
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Covers speeds from limit − lower offset to the limit. A failed send is reported, but the
     * flag and counter are still advanced, so the save can still finish.
     */
    private void sendOverSpeedSchedule()
    {
        int limit = speedLimitModel.getNumber().intValue();
        int offset = lowerOffsetModel.getNumber().intValue();
        // The lower end stops at 0. Limit 10 with offset 15 gives the range 0–10.
        Schedule schedule = new EventSchedule(30, "Radar", Math.max(0, limit - offset), limit, 0, "RST_normal");

        try
        {
            scheduler.send(schedule);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
        }

        overSpeedSent = true;
        ++dataSent;
        // Posts run() so the progress display shows the new count.
        SwingUtilities.invokeLater(this);
    }

    private void sendExcessiveSpeedSchedule()
    {
        int limit = speedLimitModel.getNumber().intValue();
        int offset = upperOffsetModel.getNumber().intValue();
        // Starts one above the limit, so it does not overlap the normal range. Limit 55 with
        // offset 20 gives 56–75.
        Schedule schedule = new EventSchedule(30, "Radar", limit + 1, limit + offset, 0, "RST_flashing");
        try
        {
            scheduler.send(schedule);
        }
        catch (IOException ex)
        {
            mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
        }
        excessiveSpeedSent = true;
        ++dataSent;
        SwingUtilities.invokeLater(this);
    }

    private void sendExtremeSpeedSchedule()
    {
        // When Blank is selected no schedule is sent, but the flag and counter below still
        // advance, so the total of 12 is still reached.
        if (!extremeBlank.isSelected())
        {
            int limit = speedLimitModel.getNumber().intValue();
            int offset = upperOffsetModel.getNumber().intValue();

            String seq;
            if (extremeFlash.isSelected())
                seq = "RST_max_flashing";
            else
                seq = "RST_alternating";
            // Runs from one above the top speed to 999. Limit 55 with offset 20 gives 76–999.
            Schedule schedule = new EventSchedule(30, "Radar", (limit + offset) + 1, 999, 0, seq);

            try
            {
                scheduler.send(schedule);
            }
            catch (IOException ex)
            {
                mediaFetcher.showText(
                        TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
            }
        }
        extremeSpeedSent = true;
        ++dataSent;
        SwingUtilities.invokeLater(this);
    }

    public boolean switchTextLanguage()
    {
        return false;
    }

    /**
     * Detaches both handlers. This needs librarian and scheduler to be non-null.
     */
    public void dispose()
    {
        librarian.removeListener(librarianPacketHandler);
        scheduler.removeListener(schedulerPacketHandler);
    }

    /**
     * Receives scheduler replies. While fetching, it records the "Radar" schedules. While saving,
     * it cancels the existing ones so that run can send their replacements.
     */
    class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        private MySchedulerPacketHandler()
        {
        }

        /**
         * Synchronized on the handler. It stores the connection that both the OK checks and the
         * send methods use.
         */
        public synchronized void setProtocolHandler(SchedulerProtocol s)
        {
            scheduler = s;
        }

        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            // When saving, any unterminated event schedule that is reported is cancelled, whatever
            // its source or sequence.
            if (!fetchingSettings)
            {
                try
                {
                    scheduler.cancelSchedule(p.getSchedule());
                }
                catch (IOException ex)
                {
                    mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
                }
            }
        }

        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            // We don't want to hear about terminator packets.
        }

        /**
         * Looks only at schedules whose source is "Radar". While fetching, it stores the
         * first-class ones by sequence name. While saving, it counts those and cancels every
         * "Radar" schedule reported.
         */
        private void takeCareOfEventPacket(SchedulerTerminatedEventPacket p)
        {
            Schedule schedule = p.getSchedule();
            // The literal is written first, so a null source ID simply does not match.
            if ("Radar".equals(schedule.getSourceID()))
            {
                String sequenceName = schedule.getScheduledSequence();
                if (fetchingSettings)
                {
                    if ("RST_normal".equals(sequenceName))
                    {
                        // The cast relies on "Radar" schedules being EventSchedule objects, which
                        // are what the send methods create.
                        normalSchedule = (EventSchedule) schedule;
                        ++dataReceived;
                        SwingUtilities.invokeLater(RstVPane.this);
                    }
                    else if ("RST_flashing".equals(sequenceName))
                    {
                        flashingSchedule = (EventSchedule) schedule;
                        ++dataReceived;
                        SwingUtilities.invokeLater(RstVPane.this);
                    }
                    else if ("RST_max_flashing".equals(sequenceName))
                    {
                        maxFlashingSchedule = (EventSchedule) schedule;
                        ++dataReceived;
                        SwingUtilities.invokeLater(RstVPane.this);
                    }
                    else if ("RST_alternating".equals(sequenceName))
                    {
                        alternatingSchedule = (EventSchedule) schedule;
                        ++dataReceived;
                        SwingUtilities.invokeLater(RstVPane.this);
                    }
                }
                else
                {
                    // Counts only the four known names, but the cancel call below covers every
                    // "Radar" schedule.
                    try
                    {
                        if ("RST_normal".equals(sequenceName) || "RST_flashing".equals(sequenceName)
                                || "RST_max_flashing".equals(sequenceName) || "RST_alternating".equals(sequenceName))
                        {
                            ++dataReceived;
                            SwingUtilities.invokeLater(RstVPane.this);
                        }
                        // Cancelling here, before puttingSchedules is set, keeps old ranges from
                        // staying active next to the new ones.
                        scheduler.cancelSchedule(schedule);
                    }
                    catch (IOException ex)
                    {
                        mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
                    }
                }
            }
        }

        /**
         * Handles the schedule-list reply. Every entry is processed before puttingSchedules is
         * raised, so all the cancels go out before run sends new schedules.
         */
        public void informationPacket(SchedulerInformationPacket p)
        {
            SchedulerPacket packets[] = p.getSchedulerPackets();
            for (int i = 0; i < packets.length; ++i)
            {
                if (packets[i] instanceof SchedulerUnterminatedEventPacket)
                    unterminatedEventPacket((SchedulerUnterminatedEventPacket) packets[i]);
                if (packets[i] instanceof SchedulerTerminatedEventPacket)
                    takeCareOfEventPacket((SchedulerTerminatedEventPacket) packets[i]);
            }
            // Only saving continues from here. A fetch is completed by the counts that run checks.
            if (!fetchingSettings)
            {
                puttingSchedules = true;
                SwingUtilities.invokeLater(RstVPane.this);
            }
        }

        /**
         * Only logged. It does not change the counters or flags.
         */
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            Log.warn(LOG_ID, "RstVPane.invalidSchedulePacket()");
        }
    }

    /**
     * Employed to deal with the librarian responses to our queries.
     **/
    class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        private MyLibrarianPacketHandler()
        {
        }

        /**
         * Not synchronized, unlike the scheduler handler. It only assigns the field.
         */
        public void setProtocolHandler(LibrarianProtocol l)
        {
            librarian = l;
        }

        public void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            // We're hearing about an item inserted in the librarian - the
            // result of a query on our part. But we must be fetching the
            // settings to care about this.
            if (fetchingSettings)
            {
                boolean good = false;
                Sequence s = p.getItem();

                String title = s.getTitle();
                if ("RST_normal".equals(title))
                {
                    good = true;
                    normalSequence = s;
                }
                else if ("RST_flashing".equals(title))
                {
                    good = true;
                    flashingSequence = s;
                }
                else if ("RST_max_flashing".equals(title))
                {
                    maxFlashingSequence = s;
                    good = true;
                }
                else if ("RST_alternating".equals(title))
                {
                    alternatingSequence = s;
                    good = true;
                }

                if (good)
                {
                    // Locks the pane while counting, which keeps increments from this handler
                    // apart from one another.
                    synchronized (RstVPane.this)
                    {
                        ++dataReceived;
                    }
                    SwingUtilities.invokeLater(RstVPane.this);
                }
            }
        }

        /**
         * Counts a missing sequence as a reply, so a fetch still reaches 7 steps when the items do
         * not exist. Unlike insertions, this is counted whether or not a fetch is in progress.
         */
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            String title = p.getSequenceName();
            // If the librarian said it was missing, then it's missing.
            if ("RST_normal".equals(title) || "RST_flashing".equals(title) || "RST_max_flashing".equals(title)
                    || "RST_alternating".equals(title))
            {
                synchronized (RstVPane.this)
                {
                    ++dataReceived;
                }
                SwingUtilities.invokeLater(RstVPane.this);
            }
        }
    }
}
