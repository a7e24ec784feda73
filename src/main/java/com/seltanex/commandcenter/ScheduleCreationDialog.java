/*
 * Runs a multi-page Swing wizard that builds a Schedule, either new or starting from one being
 * edited, and hands it to a ScheduleRequester. Every page is created up front and shown as a
 * CardLayout card by name. Next asks the current page to name the following page and pushes the
 * current page onto pageStack; pages that build schedules also add themselves to scheduleStack,
 * and Back undoes both in reverse. The message page lists, fetches and saves messages through a
 * librarian protocol that is connected by calling setProtocolHandler on librarianPacketHandler,
 * and a background renderer previews the chosen message. On Finished, the pages in scheduleStack
 * are folded into one nested Schedule, checked for conflicts against the supplied schedule lists,
 * and passed to the requester.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MonthSpinnerEditor;
import com.seltanex.gui.PriorityBar;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.TimeUtilities;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Owns the frame and all wizard state. The pages are inner classes that read and write the shared
 * fields below rather than passing values to one another.
 */
public class ScheduleCreationDialog
{
    /**
     * The wizard window. Disposing it fires windowClosed, which stops the preview renderer.
     */
    private JFrame frame;
    private final ScheduleRequester requester;

    private JPanel mainPanel;
    private CardLayout mainLayout;

    /**
     * Maps each page's name to the page. Every string that a nextPage returns must be a key here:
     * "first", "singleton", "recurrent", "advancedRecurrent", "dataBased", "sequence", "priority"
     * or "finished".
     */
    private final Map<String,WizardPage> pages = new HashMap<String,WizardPage>();
    private WizardPage currentPage;
    /**
     * Pages left with Next, most recent last. Back removes the last one and makes it current
     * again, so an empty stack means Back is disabled.
     */
    private final LinkedList<WizardPage> pageStack = new LinkedList<WizardPage>();
    /**
     * Pages whose getSchedule contributes to the result, in push order. Only the singleton,
     * recurrent, advanced recurrent and data-based pages add themselves here, and each removes the
     * last entry in popSchedule when Back returns to it.
     */
    private final LinkedList<WizardPage> scheduleStack = new LinkedList<WizardPage>();

    /**
     * Next starts disabled and is disabled again after every move; each page's showPage decides
     * whether to re-enable it.
     */
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;

    /**
     * Assigned by LibrarianHandler.setProtocolHandler and null until then.
     */
    private LibrarianProtocol librarian;
    /**
     * Titles of stored messages. ItemListRunnable fills it, and an acknowledged insertion adds to
     * it.
     */
    private JList<String> sequenceList;
    private DefaultListModel<String> sequenceListModel;

    /**
     * Display board size, passed to mediaFetcher.getPixelDisplaySizes and to BufferJPanel for the
     * preview.
     */
    private final int boardWidth;
    private final int boardHeight;
    private final DisplayFontManager fontManager;

    /**
     * Priority chosen on the priority page or taken from the schedule being edited. A value of 0
     * means none was chosen, and currentPriority is used instead.
     */
    private int priority = 0;
    /**
     * Default priority, which follows the schedule kinds pushed so far. It starts at 100;
     * time-based pages cap it at 70 and the data-based page caps it at 30. For example, recurrent
     * then a restricting one-time page gives 100, then 70, and it stays 70.
     */
    private int currentPriority = 100;

    /**
     * Title of the message the schedule displays. It is preset when editing, set when Next leaves
     * the sequence page, and passed as the title argument of getSchedule.
     */
    private String scheduledSequence = null;

    /**
     * Whether the sequence page leads to the priority page before finishing. The recurrent and
     * data-based pages set it, and so does the one-time page when it has an end date.
     */
    private boolean needsPriority = false;

    private final DataSourcesListModel dataSourcesListModel;
    private final OperatingEnvironment environment;
    private final MediaFetcher mediaFetcher;


    /**
     * Title of the message last sent to the library. insertionAcknowledgementPacket adds a title
     * to the list only when it matches this value, and then clears it.
     */
    private String expectingSequence = null;

    /**
     * Public so the owner can register it with the librarian protocol. Its setProtocolHandler call
     * is what lets the dialog list, fetch and save messages.
     */
    public LibrarianHandler librarianPacketHandler = new LibrarianHandler();

    /**
     * Callbacks keyed by message title. They are registered when a title is selected and run by
     * itemInsertionPacket when the library sends an item with that title.
     */
    private final MappedActionQueue<Sequence> itemInsertionQueue = new MappedActionQueue<Sequence>();

    /**
     * The schedule being edited, or null. Conflict checks skip any listed schedule equal to it, so
     * an edit is not reported as conflicting with its own earlier form.
     */
    private Schedule editingSchedule = null;

    /**
     * Existing schedules that a new schedule is checked against: the time-based list first, then
     * the data-based one.
     */
    private final List<Schedule> timeBasedSchedules;
    private final List<Schedule> dataBasedSchedules;


    /**
     * type selects the kinds the first page offers: 0 shows all three, 1 shows one-time and
     * repeating, and 2 shows data-driven only and also opens directly on the data-based page.
     * Priority and message title are copied from the edited schedule before createGui, so later
     * pages can preselect them. The window becomes visible inside this constructor.
     */
    public ScheduleCreationDialog(MediaFetcher fetcher, int type, Schedule schedule, Calendar calendar, ScheduleRequester scheduleRequester, int width, int height, DisplayFontManager fontManager, DataSourcesListModel dataSourcesListModel, List<Schedule> timeBasedSchedules, List<Schedule> dataBasedSchedules, OperatingEnvironment environment)
    {
        this.mediaFetcher = fetcher;
        this.requester = scheduleRequester;
        this.boardWidth = width;
        this.boardHeight = height;
        this.fontManager = fontManager;
        this.dataSourcesListModel = dataSourcesListModel;
        this.environment = environment;

        this.editingSchedule = schedule;

        this.timeBasedSchedules = timeBasedSchedules;
        this.dataBasedSchedules = dataBasedSchedules;

        if(schedule != null)
        {
            this.priority = schedule.getPriority();
            this.scheduledSequence = schedule.getScheduledSequence();
        }

        createGui(type, schedule, calendar);
    }

    /**
     * Builds the frame and every page, picks the starting page and shows the window. Each page is
     * registered in pages, added as a card under its name and then given createGui, so each page
     * constructor must set name first. A null calendar becomes the current time; it seeds the
     * default dates and times on the time pages.
     */
    public void createGui(int mode, Schedule s, Calendar calendar)
    {
        if(calendar == null)
            calendar = Calendar.getInstance();

        frame = new JFrame(TR.get("Create a Schedule"));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The root pane gets a vertical box: the card panel on top and the navigation row below
        // it.
        Container pane = frame.getRootPane();

        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

        mainPanel = new JPanel();
        mainLayout = new CardLayout();
        mainPanel.setLayout(mainLayout);
        pane.add(mainPanel);

        WizardPage page;

        // The order of creation fixes the card order in the CardLayout. Only the explicit show
        // calls below decide which card is visible.
        page = new FirstPage(mode);
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new SingletonPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new RecurrentPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new AdvancedRecurrentPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new DataBasedPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new SequencePage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new PriorityPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        page = new FinishedPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(s, calendar);

        // Mode 2, or an edited data-driven schedule, skips the first page. The wizard then starts
        // at dataBased with an empty pageStack, so Back stays disabled and the type choice cannot
        // be reached.
        if(mode == 2 || (s != null && s.isDataDriven()))
        {
            currentPage = pages.get("dataBased");
            mainLayout.show(mainPanel, "dataBased");
        }
        else
        {
            currentPage = pages.get("first");
            mainLayout.show(mainPanel, "first");
        }

        JPanel navButtonPane = new JPanel();

        pane.add(navButtonPane);

        navButtonPane.setLayout(new BoxLayout(navButtonPane, BoxLayout.LINE_AXIS));

        JButton button;

        // Back starts disabled because no page has been pushed yet.
        button = backButton = new JButton(TR.get("Back"));
        navButtonPane.add(button);
        button.addActionListener(new NavigationButtonsListener(false));
        button.setEnabled(false);

        navButtonPane.add(Box.createHorizontalGlue());

        // Cancel closes without calling the requester. Disposing the frame also fires
        // windowClosed, which finishes the renderer.
        button = cancelButton = new JButton(TR.get("Cancel"));
        navButtonPane.add(button);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                frame.dispose();
                // librarian is set only once setProtocolHandler has been called.
                if(librarian != null)
                    librarian.removeListener(ScheduleCreationDialog.this.librarianPacketHandler);
            }
        });

        navButtonPane.add(Box.createHorizontalGlue());

        // Next starts disabled, and the showPage call below lets the starting page enable it. The
        // default showPage enables it at once, while the data-based page waits until a source is
        // selected.
        button = nextButton = new JButton(TR.get("Next"));
        navButtonPane.add(button);
        button.addActionListener(new NavigationButtonsListener(true));
        button.setEnabled(false);
        currentPage.showPage();

        // Fixed initial window size, in pixels.
        frame.setSize(760, 500);
        frame.setVisible(true);
    }

    /**
     * The null check covers calls made while the pages are still being built in createGui, before
     * nextButton exists. For example, reselecting the edited source in DataBasedPage.createGui can
     * fire that list's selection listener, which calls enableNext.
     */
    private final void enableNext()
    {
        if(nextButton != null)
            nextButton.setEnabled(true);
    }

    private final void disableNext()
    {
        if(nextButton != null)
            nextButton.setEnabled(false);
    }

    /**
     * One instance serves Next and another serves Back; the flag tells them apart.
     */
    private final class NavigationButtonsListener implements ActionListener
    {
        boolean next;

        public NavigationButtonsListener(boolean next)
        {
            this.next = next;
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            // An empty page name means the wizard stays put. Either there is nowhere further to
            // go, or the page has already pushed itself from a conflict-dialog callback.
            if(next)
            {
                String np = currentPage.nextPage();
                if(!np.equals(""))
                {
                    goNextPage(np);
                }
            }
            else
            {
                // The previous page becomes current and undoes what its own pushSchedule did, such
                // as removing its scheduleStack entry.
                if(pageStack.size() > 0)
                {
                    currentPage = pageStack.removeLast();
                    currentPage.popSchedule();
                }
            }
            // After either move, Back is enabled exactly when pageStack is non-empty, and Next is
            // disabled. The current page's showPage can then re-enable Next before its card is
            // shown.
            if(pageStack.size() > 0)
            {
                backButton.setEnabled(true);
            }
            else
            {
                backButton.setEnabled(false);
            }
            nextButton.setEnabled(false);
            currentPage.showPage();
            mainLayout.show(mainPanel, currentPage.getName());

        }
    }

    /**
     * The page being left records its contribution with pushSchedule before it goes on pageStack,
     * so Back can later undo both together. The name is looked up in pages, and a name that is not
     * a key yields a null currentPage.
     */
    private void goNextPage(String nextPage)
    {
        currentPage.pushSchedule();
        pageStack.add(currentPage);
        currentPage = pages.get(nextPage);
    }

    /**
     * Base for each wizard step. createGui fills pane once. nextPage names the following page, or
     * returns an empty string to stay. pushSchedule and popSchedule record and undo the page's
     * effect on shared state. getSchedule builds this page's part of the result, wrapping embed
     * when it is not null and otherwise carrying title.
     */
    private abstract class WizardPage
    {
        protected JComponent pane;
        protected String name;

        public WizardPage()
        {
            // Every page gets a 30-pixel empty margin on all sides.
            pane = new JPanel();
            pane.setBorder(BorderFactory.createEmptyBorder(30,30,30,30));
        }

        public abstract void createGui(Schedule s, Calendar calendar);

        public abstract String nextPage();

        public abstract void pushSchedule();

        public abstract void popSchedule();

        public abstract Schedule getSchedule(int priority, Schedule embed, String title);

        /**
         * By default Next is enabled on arrival; pages that need a selection first override this.
         */
        public void showPage()
        {
            enableNext();
        }

        public JComponent getPane()
        {
            return pane;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Lets the user choose the kind of schedule. Only the radio buttons that interfaceType allows
     * are created, so the others stay null, and nextPage checks for that.
     */
    private final class FirstPage extends WizardPage
    {
        JRadioButton singleton;
        JRadioButton recurrent;
        JRadioButton dataBased;

        int interfaceType;

        public FirstPage(int interfaceType)
        {
            super();
            name = "first";
            this.interfaceType = interfaceType;
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

            pane.add(Box.createHorizontalGlue());
            pane.add(p);

            ButtonGroup group = new ButtonGroup();
            AbstractButton button;

            // With an edited schedule, the matching kind is preselected. One-time is chosen for a
            // SingletonSchedule with no embedded schedule. Repeating is chosen for a
            // DayBasedRecurrentSchedule alone or wrapped in a SingletonSchedule. Data-driven is
            // chosen for anything data-driven. With no schedule, one-time is preselected whenever
            // it is offered.
            if(interfaceType == 0 || interfaceType == 1)
            {
                button = singleton = new JRadioButton(TR.get("One-time Schedule"));
                if(s == null || (s instanceof SingletonSchedule && ((SingletonSchedule)s).embededSchedule == null && !s.isDataDriven()))
                    button.setSelected(true);
                group.add(button);
                p.add(button);

                button = recurrent = new JRadioButton(TR.get("Repeating Schedule"));
                if(s != null && (s instanceof DayBasedRecurrentSchedule || (s instanceof SingletonSchedule && ((SingletonSchedule)s).embededSchedule instanceof DayBasedRecurrentSchedule)) && !s.isDataDriven())
                    button.setSelected(true);
                group.add(button);
                p.add(button);
            }

            if(interfaceType == 0 || interfaceType == 2)
            {
                button = dataBased = new JRadioButton(TR.get("Data-driven Event"));
                if(s != null && s.isDataDriven())
                    button.setSelected(true);
                group.add(button);
                p.add(button);
            }

            pane.add(Box.createHorizontalGlue());
        }

        @Override
        public String nextPage()
        {
            // Falls through to dataBased whenever the one-time and repeating buttons are absent or
            // unselected, as with interfaceType 2.
            if(singleton != null && singleton.isSelected())
            {
                return "singleton";
            }
            else if(recurrent != null && recurrent.isSelected())
            {
                return "recurrent";
            }
            else
            {
                return "dataBased";
            }
        }

        /**
         * The first page adds nothing to the result, so push and pop do nothing and getSchedule
         * returns null.
         */
        public void pushSchedule()
        {}
        public void popSchedule()
        {}

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

    }

    /**
     * Values 0 to 11 follow Calendar month numbering, with January as 0.
     */
    private final ComboBoxDataString[] MONTHS = { new ComboBoxDataString(TR.get("January"),   0),
                                                  new ComboBoxDataString(TR.get("February"),  1),
                                                  new ComboBoxDataString(TR.get("March"),     2),
                                                  new ComboBoxDataString(TR.get("April"),     3),
                                                  new ComboBoxDataString(TR.get("May"),       4),
                                                  new ComboBoxDataString(TR.get("June"),      5),
                                                  new ComboBoxDataString(TR.get("July"),      6),
                                                  new ComboBoxDataString(TR.get("August"),    7),
                                                  new ComboBoxDataString(TR.get("September"), 8),
                                                  new ComboBoxDataString(TR.get("October"),   9),
                                                  new ComboBoxDataString(TR.get("November"),  10),
                                                  new ComboBoxDataString(TR.get("December"),  11) };

    /**
     * Labels are the two-digit hours "00" to "23", and each value is the hour 0 to 23. The first
     * loop adds the leading zero for 0 to 9.
     */
    private static final ComboBoxDataString[] HOURS = new ComboBoxDataString[24];
    static {
        for(int i = 0; i < 10; i++)
            HOURS[i]   = new ComboBoxDataString("0"+i, i);
        for(int i = 10; i < 24; i++)
            HOURS[i]   = new ComboBoxDataString(""+i, i);
    }

    /**
     * Collects a start date and time and an optional end. It serves a one-time schedule, and also
     * the date limits of a restricted repeating schedule when reached from the recurrent page.
     */
    private final class SingletonPage extends WizardPage
    {
        private JSpinner
            dayInput,       endDayInput,
            monthInput,     endMonthInput,
            yearInput,      endYearInput,
            hourInput,      endHourInput,
            minuteInput,    endMinuteInput;
        private JRadioButton noEndDate, endDate;

        public SingletonPage()
        {
            super();
            name = "singleton";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            Calendar startCal, endCal;

            // Without an edited SingletonSchedule, the start is the supplied calendar and the end
            // is 600000 ms, or ten minutes, later; for example 14:05 gives 14:15. Stored dates are
            // seconds since the epoch, hence the factor of 1000. A stored end of 0 means no end,
            // and the spinners then also get the ten-minute default.
            if (!(s instanceof SingletonSchedule))
            {
                startCal = calendar;
                endCal = Calendar.getInstance();
                endCal.setTimeInMillis(startCal.getTimeInMillis() + 600000);
            }
            else
            {
                SingletonSchedule ss = (SingletonSchedule)s;

                startCal = Calendar.getInstance();
                startCal.setTimeInMillis(ss.getStartDate() * 1000L);

                endCal = Calendar.getInstance();
                if(ss.getEndDate() == 0)
                    endCal.setTimeInMillis(startCal.getTimeInMillis() + 600000);
                else
                    endCal.setTimeInMillis(ss.getEndDate() * 1000L);
            }

            // The start year is also the year spinner's minimum, so earlier years cannot be
            // picked; the range runs 1000 years ahead.
            int year = startCal.get(Calendar.YEAR);

            JPanel startPane = new JPanel();
            pane.add(startPane);
            startPane.setLayout(new BoxLayout(startPane, BoxLayout.LINE_AXIS));

            startPane.add(new JLabel(TR.get("Starting date: ")));

            SpinnerNumberModel yearInputModel  = new SpinnerNumberModel(year, year, year+1000, 1);
            // Each finer start field is built on the next coarser model: month on year, day on
            // month, hour on day and minute on hour, through SpinnerModels.LinkedNumbers. The day
            // range is 1 to 31 whatever the month.
            SpinnerNumberModel monthInputModel = new SpinnerModels.LinkedNumbers(startCal.get(Calendar.MONTH), Calendar.JANUARY, Calendar.DECEMBER, 1, yearInputModel);
            SpinnerNumberModel dayInputModel   = new SpinnerModels.LinkedNumbers(startCal.get(Calendar.DAY_OF_MONTH), 1, 31, 1, monthInputModel);

            SpinnerNumberModel hourInputModel = new SpinnerModels.LinkedNumbers(startCal.get(Calendar.HOUR_OF_DAY), 0, 23, 1, dayInputModel);
            SpinnerNumberModel minuteInputModel = new SpinnerModels.LinkedNumbers(startCal.get(Calendar.MINUTE), 0, 59, 1, hourInputModel);

            // The month spinner takes the day spinner's preferred size as its maximum size.
            dayInput = new JSpinner(dayInputModel);     startPane.add( dayInput ); dayInput.setMaximumSize(dayInput.getPreferredSize());
            monthInput = new JSpinner(monthInputModel); startPane.add( monthInput ); monthInput.setEditor(new MonthSpinnerEditor(monthInput)); monthInput.setMaximumSize(dayInput.getPreferredSize());
            yearInput = new JSpinner(yearInputModel);   startPane.add( yearInput ); yearInput.setMaximumSize(yearInput.getPreferredSize());

            startPane.add(new JLabel(TR.get(" at ")));

            hourInput = new JSpinner(hourInputModel);       startPane.add( hourInput ); hourInput.setMaximumSize(hourInput.getPreferredSize());
            startPane.add(new JLabel(":"));
            minuteInput = new JSpinner(minuteInputModel);   startPane.add( minuteInput ); minuteInput.setMaximumSize(minuteInput.getPreferredSize());

            // Keeps the 12-hour label beside the start time in step with the hour and minute
            // spinners. The label's first text comes from startCal below.
            final class StartAmPm implements ChangeListener
            {
                JLabel startAmPm;

                StartAmPm(JLabel startAmPm)
                {
                    this.startAmPm = startAmPm;
                }

                public void stateChanged(ChangeEvent ev)
                {
                    int sHour = Integer.parseInt(hourInput.getValue().toString());
                    int sMinute = Integer.parseInt(minuteInput.getValue().toString());
                    startAmPm.setText(" (" + TimeUtilities.formatTimeAmPm(sHour, sMinute) + ")");
                }
            }

            JLabel startAmPm = new JLabel(" (" + TimeUtilities.formatTimeAmPm(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE)) + ")");
            StartAmPm startAmPmInstance = new StartAmPm(startAmPm);
            startPane.add(startAmPm);

            hourInput.addChangeListener(startAmPmInstance);
            minuteInput.addChangeListener(startAmPmInstance);

            startPane.add(Box.createHorizontalGlue());

            JPanel secondPane = new JPanel();
            pane.add(secondPane);
            secondPane.setLayout(new BoxLayout(secondPane, BoxLayout.LINE_AXIS));
            secondPane.setBorder(BorderFactory.createEmptyBorder(25,0,5,0));

            ButtonGroup group = new ButtonGroup();

            // Choosing "No end date" disables every end spinner. Action listeners fire on user
            // clicks and doClick, not on setSelected.
            noEndDate = new JRadioButton(TR.get("No end date"));
            noEndDate.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    if(noEndDate.isSelected())
                    {
                        endDayInput.setEnabled(false);
                        endMonthInput.setEnabled(false);
                        endYearInput.setEnabled(false);
                        endHourInput.setEnabled(false);
                        endMinuteInput.setEnabled(false);
                    }
                }
            });

            secondPane.add(noEndDate);
            group.add(noEndDate);
            secondPane.add(Box.createHorizontalGlue());

            JPanel thirdPane = new JPanel();

            pane.add(thirdPane);
            thirdPane.setLayout(new BoxLayout(thirdPane, BoxLayout.LINE_AXIS));

            // End date is selected by default, so the end spinners start enabled.
            endDate = new JRadioButton(TR.get("End date: "));
            endDate.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    if(endDate.isSelected())
                    {
                        endDayInput.setEnabled(true);
                        endMonthInput.setEnabled(true);
                        endYearInput.setEnabled(true);
                        endHourInput.setEnabled(true);
                        endMinuteInput.setEnabled(true);
                    }
                }
            });
            thirdPane.add(endDate);
            group.add(endDate);
            endDate.setSelected(true);

            year = endCal.get(Calendar.YEAR);

            // Each end field model is tied both to the coarser end field and to the matching start
            // fields. For example, the end month receives the end year, the start year, the end
            // year again and the start month; the rules applied live in SpinnerModels. The end
            // year's minimum is the end calendar's year.
            SpinnerNumberModel endYearInputModel  = new SpinnerModels.LaterNumbers(year, year, year + 1000, 1, yearInputModel);
            SpinnerNumberModel endMonthInputModel = new SpinnerModels.LinkedNumbers(
                    endCal.get(Calendar.MONTH), Calendar.JANUARY, Calendar.DECEMBER, 1, endYearInputModel, yearInputModel, endYearInputModel, monthInputModel);
            SpinnerNumberModel endDayInputModel   = new SpinnerModels.LinkedNumbers(
                    endCal.get(Calendar.DAY_OF_MONTH), 1, 31, 1, endMonthInputModel, monthInputModel, endMonthInputModel, dayInputModel);

            SpinnerNumberModel endHourInputModel = new SpinnerModels.LinkedNumbers(
                    endCal.get(Calendar.HOUR_OF_DAY), 0, 23, 1, endDayInputModel, dayInputModel, endDayInputModel, hourInputModel);
            SpinnerNumberModel endMinuteInputModel = new SpinnerModels.LinkedNumbers(
                    endCal.get(Calendar.MINUTE), 0, 59, 1, endHourInputModel, hourInputModel, endHourInputModel, minuteInputModel);

            endDayInput = new JSpinner(endDayInputModel);
            thirdPane.add( endDayInput ); endDayInput.setMaximumSize(endDayInput.getPreferredSize());

            endMonthInput = new JSpinner(endMonthInputModel);
            endMonthInput.setEditor(new MonthSpinnerEditor(endMonthInput));

            thirdPane.add( endMonthInput ); endMonthInput.setMaximumSize(endDayInput.getPreferredSize());
            endYearInput = new JSpinner(endYearInputModel);
            endYearInput.setMaximumSize(endYearInput.getPreferredSize());
            thirdPane.add( endYearInput );

            thirdPane.add(new JLabel(TR.get(" at ")));

            endHourInput = new JSpinner(endHourInputModel);
            endHourInput.setMaximumSize(endHourInput.getPreferredSize());
            thirdPane.add(endHourInput);
            thirdPane.add(new JLabel(":"));

            endMinuteInput = new JSpinner(endMinuteInputModel);
            endMinuteInput.setMaximumSize(endMinuteInput.getPreferredSize());
            thirdPane.add(endMinuteInput);

            // Same as StartAmPm, but for the end hour and minute.
            final class StopAmPm implements ChangeListener
            {
                JLabel stopAmPm;

                StopAmPm(JLabel stopAmPm)
                {
                    this.stopAmPm = stopAmPm;
                }

                @Override
                public void stateChanged(ChangeEvent ev)
                {
                    int sHour = Integer.parseInt(endHourInput.getValue().toString());
                    int sMinute = Integer.parseInt(endMinuteInput.getValue().toString());
                    stopAmPm.setText(" (" + TimeUtilities.formatTimeAmPm(sHour, sMinute) + ")");
                }
            }

            JLabel stopAmPm = new JLabel(" (" + TimeUtilities.formatTimeAmPm(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE)) + ")");
            thirdPane.add(stopAmPm);

            StopAmPm stopAmPmInstance = new StopAmPm(stopAmPm);
            endHourInput.addChangeListener(stopAmPmInstance);
            endMinuteInput.addChangeListener(stopAmPmInstance);

            // An edited schedule stored with end date 0 reopens with "No end date" selected.
            // doClick is used rather than setSelected so the listener above also disables the end
            // spinners; the 0 argument sets the press time to zero milliseconds.
            if(s instanceof SingletonSchedule && ((SingletonSchedule)s).getEndDate() == 0)
                noEndDate.doClick(0);

            thirdPane.add(Box.createHorizontalGlue());

            pane.add(Box.createVerticalGlue());

        }

        /**
         * Builds a trial schedule from this page, wraps it with each page already on
         * scheduleStack, and checks it against the time-based schedules and then the data-based
         * ones, skipping the edited schedule. The first conflict found ends the search. The trial
         * priority is 70, or 30 when the stack starts with the data-based page.
         */
        @Override
        public String nextPage()
        {
            Schedule conflict = null, schedule;
            int prty = 70;

            if(scheduleStack.size() > 0 && scheduleStack.getFirst() instanceof DataBasedPage)
            {
                prty = 30;
            }

            // This page is not on scheduleStack yet, because goNextPage pushes it only after
            // nextPage returns, so its schedule is innermost in this trial. Coming from a
            // restricted recurrent page, for example, the recurrent schedule wraps this one-time
            // schedule.
            schedule = getSchedule(prty, null, "");

            for(WizardPage p : scheduleStack)
                schedule = p.getSchedule(prty, schedule, scheduledSequence);

            for(Schedule s : timeBasedSchedules)
            {
                if (!s.equals(editingSchedule))
                {
                    if(schedule.conflicts(s))
                    {
                        conflict = s;
                        break;
                    }
                }
            }

            if(conflict == null)
            {
                for(Schedule s : dataBasedSchedules)
                {
                    if(!s.equals(editingSchedule))
                    {
                        if(schedule.conflicts(s))
                        {
                            conflict = s;
                            break;
                        }
                    }
                }
            }

            // On a conflict the user decides. Continue calls goNextPage directly, and the empty
            // return stops the navigation listener from pushing this page a second time. "Change
            // the Dates" does nothing, so the wizard stays here.
            if(conflict != null)
            {
                mediaFetcher.presentChoice(TR.get("The schedule which you are creating conflicts with an existing schedule.\n(You can still resolve this by setting the current schedule's priority higher or lower than the existing schedule.)\nDo you want to continue anyway?"), TR.get("Continue"), TR.get("Change the Dates"), new ChoiceRequester(){

                    @Override
                    public void chosenOK()
                    {
                        goNextPage("sequence");
                    }

                    @Override
                    public void chosenCancel()
                    {
                    }});
                return "";
            }

            // With no conflict, a one-time schedule goes straight to choosing its message.
            return "sequence";
        }

        /**
         * A priority step is requested only when there is an end date; otherwise the flag keeps
         * whatever earlier pages set. The default priority is capped at 70, so 100 becomes 70 and
         * an earlier 30 stays 30.
         */
        @Override
        public void pushSchedule()
        {
            if(!noEndDate.isSelected())
                needsPriority = true;
            if(currentPriority > 70)
                currentPriority = 70;
            scheduleStack.add(this);
        }

        /**
         * Removes the last stack entry, which is this page's own, and resets the default priority
         * to 100.
         */
        @Override
        public void popSchedule()
        {
            scheduleStack.removeLast();
            currentPriority = 100;
        }

        /**
         * Builds the start instant from the spinners in the default time zone and converts it to
         * whole seconds since the epoch; in UTC, ten minutes after the epoch gives 600. Month
         * values run 0 to 11, as Calendar expects. The stop time stays 0 under "No end date", the
         * same marker createGui reads back. With embed, the new schedule wraps it; otherwise it
         * carries title.
         */
        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            long startTime = 0;
            long stopTime = 0;

            int sDay = ((Number) dayInput.getValue()).intValue();
            int sMonth = ((Number) monthInput.getValue()).intValue();
            int sYear = Integer.parseInt(yearInput.getValue().toString());
            int sHour = Integer.parseInt(hourInput.getValue().toString());
            int sMinute = Integer.parseInt(minuteInput.getValue().toString());

            GregorianCalendar c = new GregorianCalendar(sYear, sMonth, sDay, sHour, sMinute);
            startTime = c.getTimeInMillis()/1000;

            if(endDate.isSelected())
            {
                int eDay = ((Number) endDayInput.getValue()).intValue();
                int eMonth = ((Number) endMonthInput.getValue()).intValue();
                int eYear = Integer.parseInt(endYearInput.getValue().toString());
                int eHour = Integer.parseInt(endHourInput.getValue().toString());
                int eMinute = Integer.parseInt(endMinuteInput.getValue().toString());

                c = new GregorianCalendar(eYear, eMonth, eDay, eHour, eMinute);
                stopTime = c.getTimeInMillis()/1000;
            }

            if(embed == null)
                return new SingletonSchedule(priority, startTime, stopTime, title);
            else
                return new SingletonSchedule(priority, startTime, stopTime, embed);
        }
    }

    /**
     * Values run from 0 for Sunday to 6 for Saturday. RecurrentPage adds this value to 7 times the
     * ordinal to form a monthly cycleData.
     */
    private final ComboBoxDataString[] WEEKDAYS = {
            new ComboBoxDataString(TR.get("Sunday         "), 0),
            new ComboBoxDataString(TR.get("Monday"), 1),
            new ComboBoxDataString(TR.get("Tuesday"), 2),
            new ComboBoxDataString(TR.get("Wednesday"), 3),
            new ComboBoxDataString(TR.get("Thursday"), 4),
            new ComboBoxDataString(TR.get("Friday"), 5),
            new ComboBoxDataString(TR.get("Saturday"), 6) };

    /**
     * Labels "1" to "31" carry zero-based values 0 to 30.
     */
    private static final ComboBoxDataString[] DAYS_OF_MONTH = new ComboBoxDataString[31];
    static{
        for (int i = 0; i < 31; i++)
        {
            DAYS_OF_MONTH[i] = new ComboBoxDataString(Integer.toString(i+1), i);
        }
    }

    /**
     * Each value is the zero-based week index times 7 plus the weekday, from 0 to 27; "Third
     * Friday" is 2*7+5 = 19. The recurrent page's monthly encoding uses a one-based ordinal
     * instead, giving 26 for the same day.
     */
    private final ComboBoxDataString[] WEEKDAYS_OF_MONTH = {
            new ComboBoxDataString(TR.get("First Sunday"),     (0*7)+0 ),
            new ComboBoxDataString(TR.get("First Monday"),     (0*7)+1 ),
            new ComboBoxDataString(TR.get("First Tuesday"),    (0*7)+2 ),
            new ComboBoxDataString(TR.get("First Wednesday"),  (0*7)+3 ),
            new ComboBoxDataString(TR.get("First Thursday"),   (0*7)+4 ),
            new ComboBoxDataString(TR.get("First Friday"),     (0*7)+5 ),
            new ComboBoxDataString(TR.get("First Saturday"),   (0*7)+6 ),
            new ComboBoxDataString(TR.get("Second Sunday"),    (1*7)+0 ),
            new ComboBoxDataString(TR.get("Second Monday"),    (1*7)+1 ),
            new ComboBoxDataString(TR.get("Second Tuesday"),   (1*7)+2 ),
            new ComboBoxDataString(TR.get("Second Wednesday"), (1*7)+3 ),
            new ComboBoxDataString(TR.get("Second Thursday"),  (1*7)+4 ),
            new ComboBoxDataString(TR.get("Second Friday"),    (1*7)+5 ),
            new ComboBoxDataString(TR.get("Second Saturday"),  (1*7)+6 ),
            new ComboBoxDataString(TR.get("Third Sunday"),     (2*7)+0 ),
            new ComboBoxDataString(TR.get("Third Monday"),     (2*7)+1 ),
            new ComboBoxDataString(TR.get("Third Tuesday"),    (2*7)+2 ),
            new ComboBoxDataString(TR.get("Third Wednesday"),  (2*7)+3 ),
            new ComboBoxDataString(TR.get("Third Thursday"),   (2*7)+4 ),
            new ComboBoxDataString(TR.get("Third Friday"),     (2*7)+5 ),
            new ComboBoxDataString(TR.get("Third Saturday"),   (2*7)+6 ),
            new ComboBoxDataString(TR.get("Fourth Sunday"),    (3*7)+0 ),
            new ComboBoxDataString(TR.get("Fourth Monday"),    (3*7)+1 ),
            new ComboBoxDataString(TR.get("Fourth Tuesday"),   (3*7)+2 ),
            new ComboBoxDataString(TR.get("Fourth Wednesday"), (3*7)+3 ),
            new ComboBoxDataString(TR.get("Fourth Thursday"),  (3*7)+4 ),
            new ComboBoxDataString(TR.get("Fourth Friday"),    (3*7)+5 ),
            new ComboBoxDataString(TR.get("Fourth Saturday"),  (3*7)+6 ) };

    /**
     * Ordinals run from 1 to 4, unlike the zero-based week index above. RecurrentPage multiplies
     * the chosen value by 7.
     */
    private final ComboBoxDataString[] ORDINAL_CHOICES =    { new ComboBoxDataString(TR.get("first          "), 1),
                                                              new ComboBoxDataString(TR.get("second"), 2),
                                                              new ComboBoxDataString(TR.get("third"), 3),
                                                              new ComboBoxDataString(TR.get("fourth"), 4), };

    /**
     * Labels "0" to "59" have no padding, and each value equals its minute. MINUTE_INITIAL_INDICES
     * holds the same numbers 0 to 59.
     */
    private static final ComboBoxDataString[] MINUTES = new ComboBoxDataString[60];
    private static final int MINUTE_INITIAL_INDICES[] = new int[60];
    static{
        for(int i = 0; i < 60; ++i)
        {
            MINUTES[i] = new ComboBoxDataString(Integer.toString(i), i);
            MINUTE_INITIAL_INDICES[i] = i;
        }
    }

    /**
     * Edits a daily, weekly or monthly repetition that has a start and stop time of day. It can
     * pass on to the one-time page to limit the repetition to a date range.
     */
    private final class RecurrentPage extends WizardPage
    {
        JSpinner
        startHour,    startMinute,
        stopHour,     stopMinute,
        which,        weekday;

        JCheckBox
        sunday,
        monday,
        tuesday,
        wednesday,
        thursday,
        friday,
        saturday,
        restrict;

        JRadioButton
        daily,
        weekly,
        monthly;

        CardLayout recurrenceLayout;
        JPanel recurrencePane;

        public RecurrentPage()
        {
            super();
            name = "recurrent";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            boolean restricted = false;
            DayBasedRecurrentSchedule ss = null;

            int startHourInt, startMinuteInt, stopHourInt, stopMinuteInt;

            // A DayBasedRecurrentSchedule is edited either directly or wrapped inside another
            // schedule. The wrapped form means the repetition was restricted to dates, so restrict
            // starts checked. With neither, start and stop both default to the calendar's current
            // hour and minute.
            if (!(s instanceof DayBasedRecurrentSchedule) &&
                !(s != null && s.getEmbededSchedule() instanceof DayBasedRecurrentSchedule))
            {
                startHourInt = calendar.get(Calendar.HOUR_OF_DAY);
                startMinuteInt = calendar.get(Calendar.MINUTE);

                stopHourInt = calendar.get(Calendar.HOUR_OF_DAY);
                stopMinuteInt = calendar.get(Calendar.MINUTE);
            }
            else
            {
                if(s.getEmbededSchedule() instanceof DayBasedRecurrentSchedule)
                {
                    ss = (DayBasedRecurrentSchedule)(s.getEmbededSchedule());
                    restricted = true;
                }
                else
                {
                    ss = (DayBasedRecurrentSchedule)s;
                }

                startHourInt = ss.startHour;
                startMinuteInt = ss.startMinute;

                stopHourInt = ss.stopHour;
                stopMinuteInt = ss.stopMinute;
            }

            JPanel timePanel = new JPanel();
            pane.add(timePanel);
            timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.LINE_AXIS));

            JSpinner spinner;

            timePanel.add(new JLabel(TR.get("Start time:")));
            // The start hour uses a plain 0 to 23 model, and the other three time models are built
            // on it. The "00" editors pad each value to two digits.
            SpinnerNumberModel startHourModel  = new SpinnerNumberModel(startHourInt, 0, 23, 1);
            spinner = startHour = new JSpinner(startHourModel);            timePanel.add( startHour );
            spinner.setEditor(new JSpinner.NumberEditor(spinner,"00"));      spinner.setMaximumSize(spinner.getPreferredSize());
            timePanel.add(new JLabel(":"));

            SpinnerNumberModel startMinuteModel = new SpinnerModels.LinkedNumbers(startMinuteInt, 0, 59, 1, startHourModel);
            spinner = startMinute = new JSpinner(startMinuteModel); timePanel.add( startMinute );
            spinner.setEditor(new JSpinner.NumberEditor(spinner,"00"));      spinner.setMaximumSize(spinner.getPreferredSize());

            timePanel.add(new JLabel(TR.get("   Stop time:")));
            // The stop hour is a LaterNumbers model tied to the start hour. The stop minute is
            // tied to the stop hour, the start hour, the stop hour again and the start minute;
            // SpinnerModels defines what these ties enforce.
            SpinnerNumberModel stopHourModel  = new SpinnerModels.LaterNumbers(stopHourInt, 0, 23, 1, startHourModel);
            spinner = stopHour = new JSpinner(stopHourModel);            timePanel.add( stopHour );
            spinner.setEditor(new JSpinner.NumberEditor(spinner,"00"));      spinner.setMaximumSize(spinner.getPreferredSize());
            timePanel.add(new JLabel(":"));

            SpinnerNumberModel stopMinuteModel = new SpinnerModels.LinkedNumbers(stopMinuteInt, 0, 59, 1, stopHourModel, startHourModel, stopHourModel, startMinuteModel);
            spinner = stopMinute = new JSpinner(stopMinuteModel); timePanel.add( stopMinute );
            spinner.setEditor(new JSpinner.NumberEditor(spinner,"00"));             spinner.setMaximumSize(spinner.getPreferredSize());

            timePanel.add(Box.createHorizontalStrut(32));

            JPanel rp = new JPanel(); // Recurrence Pattern

            pane.add(rp);
            rp.setLayout(new BoxLayout(rp, BoxLayout.LINE_AXIS));
            rp.setBorder(BorderFactory.createTitledBorder(TR.get("Recurrence Pattern")));

            JPanel patternPanel = new JPanel();
            rp.add(patternPanel);
            patternPanel.setLayout(new BoxLayout(patternPanel, BoxLayout.PAGE_AXIS));

            ButtonGroup group = new ButtonGroup();
            AbstractButton button;

            // cycle types: 0 = daily, 1 = weekly, 2 = monthly
            button = daily = new JRadioButton(TR.get("Daily"));      patternPanel.add(button); group.add(button);
            // Daily is preselected when nothing is being edited, so a new repeating schedule
            // starts as daily.
            if(ss == null || ss.cycleType == 0)
            {
                button.setSelected(true);
            }
            // Each pattern button switches the card on the right to its own panel. The layout and
            // cards are created further down, before any click can happen.
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    recurrenceLayout.show(recurrencePane,"daily");
                }
            });

            button = weekly = new JRadioButton(TR.get("Weekly"));    patternPanel.add(button); group.add(button);
            if(ss != null && ss.cycleType == 1)
            {
                button.setSelected(true);
            }
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    recurrenceLayout.show(recurrencePane,"weekly");
                }
            });

            button = monthly= new JRadioButton(TR.get("Monthly"));   patternPanel.add(button); group.add(button);
            if(ss != null && ss.cycleType == 2)
            {
                button.setSelected(true);
            }
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    recurrenceLayout.show(recurrencePane,"monthly");
                }
            });

            // The daily card is added first, so CardLayout shows it until an edited weekly or
            // monthly schedule switches cards below.
            recurrenceLayout = new CardLayout();
            recurrencePane = new JPanel(recurrenceLayout);
            rp.add(recurrencePane);
            recurrencePane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray));

            JPanel dailyPanel = new JPanel();
            recurrencePane.add(dailyPanel,"daily");

            JPanel weeklyPanel = new JPanel(new FlowLayout());
            recurrencePane.add(weeklyPanel, "weekly");

            weeklyPanel.add(sunday = new JCheckBox(TR.get("Sunday")));
            weeklyPanel.add(monday = new JCheckBox(TR.get("Monday")));
            weeklyPanel.add(tuesday = new JCheckBox(TR.get("Tuesday")));
            weeklyPanel.add(wednesday = new JCheckBox(TR.get("Wednesday")));
            weeklyPanel.add(thursday = new JCheckBox(TR.get("Thursday")));
            weeklyPanel.add(friday = new JCheckBox(TR.get("Friday")));
            weeklyPanel.add(saturday = new JCheckBox(TR.get("Saturday")));

            // Weekly cycleData is a bit mask with Sunday in bit 0 up to Saturday in bit 6. For
            // example, 0x0A ticks Monday (0x02) and Wednesday (0x08).
            if(ss != null && ss.cycleType == 1)
            {
                if((ss.cycleData & 0x01) != 0) sunday.setSelected(true);
                if((ss.cycleData & 0x02) != 0) monday.setSelected(true);
                if((ss.cycleData & 0x04) != 0) tuesday.setSelected(true);
                if((ss.cycleData & 0x08) != 0) wednesday.setSelected(true);
                if((ss.cycleData & 0x10) != 0) thursday.setSelected(true);
                if((ss.cycleData & 0x20) != 0) friday.setSelected(true);
                if((ss.cycleData & 0x40) != 0) saturday.setSelected(true);

                recurrenceLayout.show(recurrencePane,"weekly");
            }

            JPanel monthPanel = new JPanel();
            recurrencePane.add(monthPanel, "monthly");

            monthPanel.add(new JLabel(TR.get("every ")));

            // The monthly choice is an ordinal plus a weekday, as in "every second Tuesday of the
            // month".
            monthPanel.add( which   = new JSpinner(new SpinnerListModel(ORDINAL_CHOICES)) );

            monthPanel.add( weekday = new JSpinner(new SpinnerListModel(WEEKDAYS)) );

            monthPanel.add(new JLabel(TR.get(" of the month.")));

            if(ss != null && ss.cycleType == 2)
            {
                // With an out-of-range cycleData the array index fails; the exception is printed,
                // and the spinners keep their first entries. For example, 26 decodes to 26/7-1 =
                // 2, "third", and 26%7 = 5, Friday.
                try
                {
                    // Decodes cycleData as stored in getSchedule, where the ordinal is 1..4;
                    // ORDINAL_CHOICES starts at index 0 = "first", so one is subtracted.
                    which.setValue(ORDINAL_CHOICES[ss.cycleData / 7 - 1]);
                    weekday.setValue(WEEKDAYS[ss.cycleData % 7]);

                } catch(Exception ex){ ex.printStackTrace(); }

                recurrenceLayout.show(recurrencePane,"monthly");
            }

            // Checking this sends the user on to the one-time page to set a date range; see
            // nextPage.
            pane.add( restrict = new JCheckBox(TR.get("Restrict recurrance to certain dates")) );
            restrict.setAlignmentX(0.9f);
            if(restricted) restrict.setSelected(true);
        }

        /**
         * A restricted repetition continues to the singleton page; otherwise it goes to message
         * selection. Conflict checking follows the same steps as on the one-time page. next_page
         * is captured by the Continue callback, so Continue leads to the page Next would have
         * reached.
         */
        @Override
        public String nextPage()
        {
            String next_page = restrict.isSelected() ? "singleton" : "sequence";

            Schedule conflict = null;
            Schedule schedule;
            int prty = 70;

            if(scheduleStack.size() > 0 && scheduleStack.getFirst() instanceof DataBasedPage)
            {
                prty = 30;
            }

            schedule = getSchedule(prty, null, "");

            for(WizardPage p : scheduleStack)
                schedule = p.getSchedule(prty, schedule, scheduledSequence);

            for(Schedule s : timeBasedSchedules)
            {
                if (!s.equals(editingSchedule))
                {
                    if(schedule.conflicts(s))
                    {
                        conflict = s;
                        break;
                    }
                }
            }

            if(conflict == null)
            {
                for(Schedule s : dataBasedSchedules)
                {
                    if(!s.equals(editingSchedule))
                    {
                        if(schedule.conflicts(s))
                        {
                            conflict = s;
                            break;
                        }
                    }
                }
            }

            if(conflict != null)
            {
                mediaFetcher.presentChoice(TR.get("The schedule which you are creating conflicts with an existing schedule.\n(You can still resolve this by setting the current schedule's priority higher or lower than the existing schedule.)\nDo you want to continue anyway?"), TR.get("Continue"), TR.get("Change the Dates"), new ChoiceRequester() {
                    @Override
                    public void chosenOK()
                    {
                        goNextPage(next_page);
                    }

                    @Override
                    public void chosenCancel()
                    {}
                });

                return "";
            }

            return next_page;
        }

        /**
         * A repeating schedule sets needsPriority, so the priority page follows message selection.
         * The default priority is capped at 70.
         */
        @Override
        public void pushSchedule()
        {
            needsPriority = true;
            if(currentPriority > 70)
                currentPriority = 70;
            scheduleStack.add(this);
        }

        /**
         * Undoes pushSchedule: clears the priority flag, removes this page's stack entry and
         * resets the default to 100.
         */
        @Override
        public void popSchedule()
        {
            needsPriority = false;
            scheduleStack.removeLast();
            currentPriority = 100;
        }

        /**
         * cycleType is 0 for daily, 1 for weekly and 2 for monthly. Daily stores cycleData 0.
         * Weekly ORs one bit per ticked day, so Monday and Friday give 0x02|0x20 = 34. Monthly
         * stores 7 × ordinal + weekday, so second Tuesday gives 7*2+2 = 16, which createGui
         * decodes as 16/7-1 = 1 ("second") and 16%7 = 2 (Tuesday). The times are hours and minutes
         * of the day only.
         */
        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            int cycleData, cycleType = 0;

            int sHour = Integer.parseInt(startHour.getValue().toString());
            int sMinute = Integer.parseInt(startMinute.getValue().toString());

            int eHour = Integer.parseInt(stopHour.getValue().toString());
            int eMinute = Integer.parseInt(stopMinute.getValue().toString());

            if(daily.isSelected())
            {
                cycleType = 0;
                cycleData = 0;
            }
            else if(weekly.isSelected())
            {
                cycleType = 1;
                cycleData = (sunday.isSelected() ? 0x01 : 0)
                        | (monday.isSelected() ? 0x02 : 0)
                        | (tuesday.isSelected() ? 0x04 : 0)
                        | (wednesday.isSelected() ? 0x08 : 0)
                        | (thursday.isSelected() ? 0x10 : 0)
                        | (friday.isSelected() ? 0x20 : 0)
                        | (saturday.isSelected() ? 0x40 : 0);
            }
            else
            {
                cycleType = 2;
                cycleData = (7 * ((ComboBoxDataString)which.getValue()).choice) + ((ComboBoxDataString)weekday.getValue()).choice;
            }

            if(embed == null)
                return new DayBasedRecurrentSchedule(priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, title);
            else
                return new DayBasedRecurrentSchedule(priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, embed);
        }
    }

    /**
     * Presents multi-select lists of months, weekdays, days of the month, weekdays of the month,
     * hours and minutes in a six-column grid. Radio buttons make the three day lists exclusive:
     * choosing one enables its list and disables the other two.
     */
    private final class AdvancedRecurrentPage extends WizardPage
    {
        JList<ComboBoxDataString>
        month,
        dayOfMonth,
        weekdayOfMonth,
        dayOfWeek,
        hour,
        minute;

        JRadioButton
        dayOfMonthButton,
        weekdayOfMonthButton,
        dayOfWeekButton;

        public AdvancedRecurrentPage()
        {
            super();
            name = "advancedRecurrent";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0,4,0,4);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0; c.gridy = 1;
            pane.add(new JLabel(TR.get("Months")), c);

            month   = new JList<ComboBoxDataString>(MONTHS);

            // All twelve months start selected.
            int indices[] = {0,1,2,3,4,5,6,7,8,9,10,11};
            month.setSelectedIndices(indices);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0; c.gridy = 2;
            pane.add(new JScrollPane(month), c);

            ButtonGroup group = new ButtonGroup();

            // Days of the Week is the default, so its list starts enabled and the other two day
            // lists start disabled.
            dayOfWeekButton = new JRadioButton(TR.get("Days of the Week"));
            dayOfWeekButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    if(dayOfWeekButton.isSelected())
                    {
                        dayOfWeek.setEnabled(true);
                        dayOfMonth.setEnabled(false);
                        weekdayOfMonth.setEnabled(false);
                    }
                }
            });

            group.add(dayOfWeekButton);
            dayOfWeekButton.setSelected(true);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1; c.gridy = 1;
            pane.add(dayOfWeekButton, c);

            dayOfWeek = new JList<ComboBoxDataString>(WEEKDAYS);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1; c.gridy = 2;
            pane.add(new JScrollPane(dayOfWeek), c);

            dayOfMonthButton = new JRadioButton(TR.get("Days of the Month"));
            dayOfMonthButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    if(dayOfMonthButton.isSelected())
                    {
                        dayOfWeek.setEnabled(false);
                        dayOfMonth.setEnabled(true);
                        weekdayOfMonth.setEnabled(false);
                    }
                }
            });

            group.add(dayOfMonthButton);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 2; c.gridy = 1;
            pane.add(dayOfMonthButton, c);

            dayOfMonth = new JList<ComboBoxDataString>(DAYS_OF_MONTH);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 2; c.gridy = 2;
            pane.add(new JScrollPane(dayOfMonth), c);

            dayOfMonth.setEnabled(false);

            weekdayOfMonthButton = new JRadioButton(TR.get("Weekdays of the Month"));
            weekdayOfMonthButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    if(weekdayOfMonthButton.isSelected())
                    {
                        dayOfWeek.setEnabled(false);
                        dayOfMonth.setEnabled(false);
                        weekdayOfMonth.setEnabled(true);
                    }
                }
            });

            group.add(weekdayOfMonthButton);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 3; c.gridy = 1;
            pane.add(weekdayOfMonthButton, c);

            weekdayOfMonth = new JList<ComboBoxDataString>(WEEKDAYS_OF_MONTH);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 3; c.gridy = 2;
            pane.add(new JScrollPane(weekdayOfMonth), c);

            weekdayOfMonth.setEnabled(false);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 4; c.gridy = 1;
            pane.add(new JLabel(TR.get("Hours")), c);

            hour    = new JList<ComboBoxDataString>(HOURS);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 4; c.gridy = 2;
            pane.add(new JScrollPane(hour), c);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 5; c.gridy = 1;
            pane.add(new JLabel(TR.get("Minutes")), c);

            minute  = new JList<ComboBoxDataString>(MINUTES);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 5; c.gridy = 2;
            pane.add(new JScrollPane(minute), c);

            c.fill = GridBagConstraints.HORIZONTAL;
            // The instructions span all six columns in row 0, above the headers.
            c.gridx = 0; c.gridy = 0; c.gridwidth = 6; c.insets = new Insets(1,2,6,2);

            JTextArea instructions = new JTextArea(TR.get("Select all times that you want the repeating program to be active. Use shift/control keys to highlight multiple values."));

            pane.add(instructions, c);

            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }

        /**
         * Goes straight to message selection, with no conflict check.
         */
        @Override
        public String nextPage()
        {
            return "sequence";
        }

        /**
         * Caps the default priority at 70, as the other time-based pages do. popSchedule removes
         * the stack entry but leaves the default priority unchanged.
         */
        @Override
        public void pushSchedule()
        {
            if(currentPriority > 70)
                currentPriority = 70;
            scheduleStack.add(this);
        }

        @Override
        public void popSchedule()
        {
            scheduleStack.removeLast();
        }

        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            System.out.println("FIXME: implement complex recurrent schedule creation.");
            return null;
        }
    }

    /**
     * Chooses a data source and a minimum and maximum value for a data-driven event schedule.
     */
    private final class DataBasedPage extends WizardPage
    {
        JList sourceList;
        JTextArea sourceDescription;
        JSpinner min, max;

        public DataBasedPage()
        {
            super();
            name = "dataBased";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            // An EventSchedule is edited either directly or when wrapped in a SingletonSchedule.
            // Without one, both limits start at 0.
            EventSchedule es = null;

            if(s instanceof EventSchedule)
                es = (EventSchedule)s;
            else if(s instanceof SingletonSchedule && ((SingletonSchedule)s).embededSchedule instanceof EventSchedule)
                es = (EventSchedule)((SingletonSchedule)s).embededSchedule;

            int initialMin = 0;
            int initialMax = 0;

            if(es != null)
            {
                initialMin = es.minimum;
                initialMax = es.maximum;
            }

            pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));

            // Rows come from the shared event list model. A row may be an event-description,
            // text-source or graphics-source packet, and each supplies its own description text.
            sourceList = new JList(dataSourcesListModel.eventListModel);
            sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            pane.add(new JScrollPane(sourceList));

            sourceList.addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent ev)
                {
                    // Reacts once per finished selection change. A selection enables Next and
                    // shows the source's description, and a cleared selection disables Next. A row
                    // of another type still enables Next, but only logs its class and leaves the
                    // old description in place.
                    if(!ev.getValueIsAdjusting())
                    {
                        Object value = sourceList.getSelectedValue ();
                        if(value != null)
                        {
                            enableNext();
                            if(value instanceof EventsEventDescriptionPacket)
                            {
                                EventsEventDescriptionPacket p = (EventsEventDescriptionPacket)value;
                                sourceDescription.setText(p.getDescription());
                                sourceDescription.repaint();
                            }
                            else if(value instanceof EventsTextSourceInformationPacket)
                            {
                                EventsTextSourceInformationPacket p = (EventsTextSourceInformationPacket)value;
                                sourceDescription.setText(p.getDescription());
                                sourceDescription.repaint();
                            }
                            else if(value instanceof EventsGraphicsSourceInformationPacket)
                            {
                                EventsGraphicsSourceInformationPacket p = (EventsGraphicsSourceInformationPacket)value;
                                sourceDescription.setText(p.getDescription());
                                sourceDescription.repaint();
                            }
                            else
                            {
                                System.out.println("ScheduleCreationDialog: value is not of a known type: "+value.getClass());
                            }
                        }
                        else
                        {
                            disableNext();
                        }
                    }
                }
            });

            JPanel vPane = new JPanel();
            vPane.setLayout(new BoxLayout(vPane, BoxLayout.PAGE_AXIS));
            pane.add(vPane);

            JPanel limitsPane = new JPanel();
            limitsPane.setLayout(new BoxLayout(limitsPane, BoxLayout.LINE_AXIS));
            vPane.add(limitsPane);

            limitsPane.add(new JLabel(TR.get("Minimum value: ")));

            // The minimum may be any int value. The maximum model is a LaterNumbers tied to the
            // minimum model.
            SpinnerNumberModel minModel = new SpinnerNumberModel(initialMin,Integer.MIN_VALUE,Integer.MAX_VALUE,1);
            JSpinner spinner;
            spinner = min = new JSpinner(minModel);                      limitsPane.add( spinner );

            limitsPane.add(new JLabel(TR.get("Maximum value: ")));

            SpinnerNumberModel maxModel = new SpinnerModels.LaterNumbers(  initialMax, Integer.MIN_VALUE, Integer.MAX_VALUE,1, minModel);
            spinner = max = new JSpinner(maxModel);   limitsPane.add( spinner );

            sourceDescription = new JTextArea(TR.get("Please select a data source."));
            vPane.add(sourceDescription);
            sourceDescription.setEditable(false);
            sourceDescription.setLineWrap(true);
            sourceDescription.setWrapStyleWord(true);
            sourceDescription.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

            // Reselects the edited source by its sourceID. This runs after sourceDescription is
            // created because the selection listener writes into it.
            if(es != null)
                sourceList.setSelectedValue(es.sourceID ,true);
        }

        /**
         * Unlike the default, Next is enabled on arrival only when a source is already selected,
         * as when returning with Back or editing.
         */
        @Override
        public void showPage()
        {
            if(sourceList.getSelectedValue () != null)
            {
                enableNext();
            }
        }

        @Override
        public String nextPage()
        {
            return "sequence";
        }

        /**
         * A data-driven schedule caps the default priority at 30 and leads to the priority page.
         */
        @Override
        public void pushSchedule()
        {
            if(currentPriority > 30)
                currentPriority = 30;
            needsPriority = true;
            scheduleStack.add(this);
        }

        @Override
        public void popSchedule()
        {
            needsPriority = false;
            scheduleStack.removeLast();
            currentPriority = 100;
        }

        /**
         * The selected row's toString identifies the source. The limits are read from the spinner
         * models as ints, so a minimum of 10 and a maximum of 50 go into the schedule as 10 and
         * 50.
         */
        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            if(embed == null)
                return new EventSchedule(priority, sourceList.getSelectedValue().toString(), ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, title);
            else
                return new EventSchedule(priority, sourceList.getSelectedValue().toString(), ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, embed);
        }

    }

    /**
     * Lets the user pick a stored message or create a new one, and previews the chosen message in
     * a renderer. As a SequenceRequester it also receives newly created messages and saves them to
     * the library.
     */
    private final class SequencePage extends WizardPage implements SequenceRequester
    {
        SequenceRenderer renderer;
        BufferJPanel panel;

        public SequencePage()
        {
            super();
            name = "sequence";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            // The three sizes that mediaFetcher.getPixelDisplaySizes fills in are passed unchanged
            // to BufferJPanel.
            int sizes[] = new int[3];

            mediaFetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, false);

            panel = new BufferJPanel(boardWidth, boardHeight, sizes[0], sizes[1], sizes[2]);
            pane.add(panel);

            // The renderer draws into the preview panel and starts at once; the windowClosed
            // listener below stops it.
            renderer = new SequenceRenderer ("ScheduleCreatorRenderer", panel, fontManager, 10, environment, new SpecialEffects(), false);

            renderer.start();
            // The renderer's thread ends with the window, whether it is finished, cancelled or closed.
            frame.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent ev)
                {
                    renderer.finish();
                }
            });

            pane.add(Box.createVerticalStrut(12));

            AbstractButton button;
            // Asks mediaFetcher for a new message, which comes back through
            // handleRequestedSequence.
            button = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
            pane.add(button);
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    mediaFetcher.getNewSequence("New Message",SequencePage.this);
                }
            });

            pane.add(Box.createVerticalStrut(12));

            // A placeholder row is shown until ItemListRunnable replaces the list with the
            // library's titles.
            sequenceListModel = new DefaultListModel<String>();
            sequenceListModel.addElement(TR.get("Retrieving messages..."));
            sequenceList = new JList<String>(sequenceListModel);
            sequenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            pane.add(new JScrollPane(sequenceList));

            sequenceList.addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent ev)
                {
                    // Selecting a title enables Next, registers a callback under that title and
                    // requests the item. When itemInsertionPacket later runs the queue for that
                    // title, the callback hands the sequence to the renderer for preview. A failed
                    // request is only logged.
                    if(!ev.getValueIsAdjusting())
                    {
                        Object value = sequenceList.getSelectedValue ();
                        if(value != null)
                        {
                            enableNext();
                            String title = value.toString();
                            itemInsertionQueue.add(title, new AugmentedRunnable() {
                                @Override
                                public void run(Object param)
                                {
                                    renderer.setSequence((Sequence)param);
                                }});
                            try
                            {
                                librarian.requestItem(title);
                            } catch (IOException ex)
                            {
                                System.out.println("Error fetching item: "+ex.toString());
                            }
                        }
                    }
                }
            });

            pane.add(Box.createVerticalStrut(8));

            JTextArea info = new JTextArea(TR.get("Please select the message which will be displayed when this schedule is active."));
            info.setEditable(false);
            info.setLineWrap(true);
            info.setWrapStyleWord(true);
            info.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            info.setMargin(new Insets(8,8,8,8));
            pane.add(info);
        }

        /**
         * A new buffer whose title is already listed goes through a rename loop before saving; any
         * other sequence is saved directly. The result is true once a direct send succeeds or the
         * rename loop has started, and false if a direct send fails. A null sequence is accepted
         * and ignored.
         */
        public boolean handleRequestedSequence(final Sequence sequence)
        {
            if(sequence == null) return true;

            String seqTitle = sequence.getTitle();
            if((sequence instanceof SequenceBuffer) && sequenceListModel.contains(seqTitle))
            {
                // The requester remembers the last title offered. Giving the same title twice in a
                // row confirms an overwrite, a new free title is saved at once, and a new title
                // that is also taken prompts again. With "Promo" listed, a buffer titled "Promo"
                // prompts; answering "Promo" overwrites it, while "Promo 2" saves under that name.
                // A null answer stops without saving.
                TextRequester r = new TextRequester(){
                    String lastText = "";

                    public void handleText(String newText)
                    {
                        if(newText == null) return;

                        if(newText.equals(lastText))
                        {
                            ((SequenceBuffer)sequence).setTitle(newText);
                            insertIntoLibrary(sequence);
                            return;
                        }
                        else
                        {
                            lastText = newText;

                            if((sequence instanceof SequenceBuffer) && sequenceListModel.contains(newText))
                            {
                                mediaFetcher.getString(pane, TR.get("The message") + " \"" + newText + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText);
                            }
                            else
                            {
                                ((SequenceBuffer)sequence).setTitle(newText);
                                insertIntoLibrary(sequence);
                            }
                            return;
                        }
                    }
                };

                // Starts the loop with the buffer's own title, the one just found in the list.
                r.handleText(seqTitle);
                return true;
            }
            return insertIntoLibrary(sequence);
        }

        /**
         * expectingSequence is set before sendItem, so an acknowledgement that arrives after the
         * send finds the title already recorded. A send failure is shown to the user and returned
         * as false.
         */
        private boolean insertIntoLibrary(Sequence sequence)
        {
            try
            {
                expectingSequence = sequence.getTitle();
                librarian.sendItem(sequence);
                return true;
            }
            catch (IOException ex)
            {
                mediaFetcher.showText(TR.get("Unable to save message:")+" "+ex);
                return false;
            }
        }

        /**
         * needsPriority decides whether the priority page comes before the finish page.
         */
        @Override
        public String nextPage()
        {
            if(needsPriority) return "priority";
            return "finished";
        }

        @Override
        public void showPage()
        {
            if(sequenceList.getSelectedValue () != null)
            {
                enableNext();
            }
        }

        /**
         * The selected title becomes scheduledSequence, which FinishedPage passes as the title of
         * the innermost schedule.
         */
        @Override
        public void pushSchedule()
        {
            scheduledSequence = sequenceList.getSelectedValue().toString();
        }

        /**
         * Going Back to this page forgets the chosen title.
         */
        @Override
        public void popSchedule()
        {
            scheduledSequence = null;
        }

        /**
         * This page contributes its title through scheduledSequence rather than a schedule object.
         * getSchedule is called only on the current time page and on pages in scheduleStack, which
         * this page never joins.
         */
        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

    }

    /**
     * Chooses a priority from 1 to 100. As the instructions text says, a lower number wins where
     * schedules overlap.
     */
    private final class PriorityPage extends WizardPage
    {
        JSpinner spinner;

        public PriorityPage()
        {
            super();
            name = "priority";
        }

        @Override
        public void createGui(Schedule s, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

            pane.add(p);

            p.add(Box.createHorizontalGlue());
            p.add(new JLabel(TR.get("Priority: ")));

            // The spinner steps by 10 within 1 to 100; showPage overwrites its value on every
            // visit. PriorityBar reflects the spinner and listens for its changes.
            p.add( spinner = new JSpinner(new SpinnerNumberModel(100, 1, 100, 10) ));

            PriorityBar bar = new PriorityBar(1, 100, spinner);

            p.add( bar );
            spinner.addChangeListener(bar);
            spinner.setMaximumSize(spinner.getPreferredSize());

            JPanel pn = new JPanel();
            p.add(pn);
            pn.setLayout(new BoxLayout(pn, BoxLayout.PAGE_AXIS));
            pn.add(new JLabel("highest"));
            pn.add(Box.createVerticalGlue());
            pn.add(new JLabel("lowest"));
            p.add(Box.createHorizontalGlue());

            JTextArea instructions = new JTextArea(TR.get("During schedule and/or event overlap, schedules & events with lower priority numbers will be displayed in place of schedules & events with higher priority numbers.  Therefore, the lower the priority number of a schedule/event, the higher it's priority for display."));
            pane.add(instructions);
            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }

        /**
         * Shows the chosen or edited priority if there is one; otherwise it shows the default for
         * the pushed kinds. For example, after the recurrent page the spinner opens at 70, and
         * after the data-based page at 30.
         */
        @Override
        public void showPage()
        {
            if(priority == 0)
                spinner.setValue(new Integer(currentPriority));
            else
                spinner.setValue(new Integer(priority));

            enableNext();
        }

        @Override
        public String nextPage()
        {
            return "finished";
        }

        /**
         * Because the spinner cannot go below 1, priority is non-zero from here on and the default
         * is no longer used. popSchedule leaves it alone, so coming back here reopens at the
         * chosen value.
         */
        @Override
        public void pushSchedule()
        {
            priority = Integer.parseInt(spinner.getValue().toString());
        }

        @Override
        public void popSchedule()
        {}

        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

    }

    /**
     * Holds the Finished button. Pressing it assembles the schedule, checks it for conflicts and
     * hands it over.
     */
    private final class FinishedPage extends WizardPage implements ActionListener
    {
        public FinishedPage()
        {
            super();
            name = "finished";
        }

        @Override
        public void createGui(Schedule s, Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            pane.add(Box.createVerticalGlue());
            JButton button;
            button = new JButton(TR.get("Finished"));
            button.setAlignmentX(0.5f);
            pane.add( button );
            button.addActionListener(this);

            pane.add(Box.createVerticalGlue());
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            Schedule conflict = null;
            WizardPage page;
            Schedule schedule;

            // Reads the stack front-to-back: the first pushed page builds the innermost
            // schedule and each later page wraps the previous result. The stack is left intact,
            // so Back and a second press of Finished still see every page.
            page = scheduleStack.getFirst();
            // With the priority page skipped, priority is still 0 and the computed default is used.
            int prty = priority == 0 ? currentPriority : priority;
            schedule = page.getSchedule(prty, null, scheduledSequence);

            // The iterator starts at index 1 because the first page has already produced the
            // innermost schedule. A restricted repeating schedule, for example, has the stack
            // [recurrent, singleton] and yields a one-time schedule that wraps the recurrent one.
            for(Iterator<WizardPage> i = scheduleStack.listIterator(1); i.hasNext();)
                schedule = i.next().getSchedule(prty, schedule, scheduledSequence);

            // Uses the same conflict search as during navigation, skipping the edited schedule.
            // Here a conflict is final: the user is told to go back, and the wizard stays open.
            for(Schedule s : timeBasedSchedules)
            {
                if (!s.equals(editingSchedule))
                {
                    if(schedule.conflicts(s))
                    {
                        conflict = s;
                        break;
                    }
                }
            }

            if(conflict == null)
            {
                for(Schedule s : dataBasedSchedules)
                {
                    if(!s.equals(editingSchedule))
                    {
                        if(schedule.conflicts(s))
                        {
                            conflict = s;
                            break;
                        }
                    }
                }
            }

            if(conflict != null)
            {
                mediaFetcher.showText(TR.get("The schedule which you are creating conflicts with an existing schedule. You can resolve this by going back and setting the new schedule's priority higher or lower than the existing schedule. You can also go back further and change the new schedule's parameters."));
                return;
            }

            // Only a conflict-free schedule reaches the requester. Disposing the frame then fires
            // windowClosed, which stops the renderer, and the packet handler is removed from the
            // librarian.
            requester.handleRequestedSchedule(schedule);

            frame.dispose();
            librarian.removeListener(librarianPacketHandler);
        }

        /**
         * No page follows this one, so Next stays disabled and the Finished button is the way out.
         */
        @Override
        public void showPage()
        {
            disableNext();
        }

        @Override
        public String nextPage()
        {
            return "";
        }

        @Override
        public void pushSchedule()
        {}

        @Override
        public void popSchedule()
        {}

        @Override
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

    }

    /**
     * Receives librarian protocol callbacks and turns them into updates of the message list and
     * the preview. List refreshes and acknowledgement handling are moved to the Swing event thread
     * with invokeLater. The private constructor leaves creation to the enclosing dialog.
     */
    class LibrarianHandler extends LibrarianPacketHandler
    { 
        private LibrarianHandler()
        {}

        /**
         * Storing the protocol is what enables fetching and saving. The item list is requested at
         * once; if that request fails it is only printed, and the placeholder row stays.
         */
        @Override
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;

            try
            {
                librarian.requestItemList();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void itemListPacket(LibrarianItemListPacket p)
        {
            SwingUtilities.invokeLater(new ItemListRunnable(p));
        }

        /**
         * Replaces the whole list, placeholder included, with the library's titles in natural
         * String order, which puts upper-case letters before lower-case ones. When editing, it
         * then reselects the scheduled title as a further event. That selection fires the list
         * listener, which requests the item for preview.
         */
        final class ItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;

            public ItemListRunnable(LibrarianItemListPacket p)
            {
                this.p = p;
            }

            @Override
            public void run()
            {
                String sequences[] = p.getItems();
                sequenceListModel.clear();
                sequenceListModel.ensureCapacity(sequences.length + 2);

                Arrays.sort(sequences);
                for(int i = 0 ; i < sequences.length; i++)
                {
                    sequenceListModel.addElement(sequences[i]);
                }

                if(scheduledSequence != null)
                {
                    SwingUtilities.invokeLater(new Runnable(){public void run(){
                        sequenceList.setSelectedValue(scheduledSequence, true);
                    }});
                }
            }
        }

        /**
         * Runs the callbacks queued under the item's title, passing the item as the parameter.
         * There is no invokeLater here, so they run on whichever thread delivers the packet.
         */
        @Override
        public void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            itemInsertionQueue.runQueue(p.getItem().getTitle(), p.getItem());
        }

        /**
         * Acknowledgements for titles other than expectingSequence are ignored.
         */
        @Override
        public void insertionAcknowledgementPacket(final LibrarianInsertionAcknowledgementPacket p)
        {
            // Packets arrive off the Swing thread, so the list update runs on the event dispatch
            // thread.
            SwingUtilities.invokeLater(new Runnable(){public void run(){
            String title = p.getTitle();
            // The list is scanned, ignoring case, for the first entry that sorts after the title,
            // and the title is inserted before it. In [Alpha, Delta], "Charlie" stops at Delta,
            // index 1, and goes between them; "Delta" passes Delta, reaches index 2, matches the
            // entry before it and is not added again.
            if(title.equals(expectingSequence))
            {
                expectingSequence = null;

                int index = 0;

                for(index = 0; index < sequenceListModel.size(); index++)
                {
                    if(!(title.compareToIgnoreCase(sequenceListModel.getElementAt(index).toString()) >= 0)) break;
                }

                // Index 0 means the list is empty or the title sorts before every entry, so there
                // is no previous entry to compare and the title goes at the top.
                if(index > 0)
                {
                    if(title.compareToIgnoreCase(sequenceListModel.getElementAt(index-1).toString()) != 0)
                    {
                        sequenceListModel.add(index, title);
                    }
                }
                else
                {
                    sequenceListModel.add(index, title);
                }

                // Selecting the saved title fires the list's selection listener, so the message is
                // fetched and previewed as if the user had chosen it.
                sequenceList.setSelectedValue(title, true);
            }
            }});
        }
    }
}
