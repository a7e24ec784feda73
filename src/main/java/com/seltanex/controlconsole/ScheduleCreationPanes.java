/*
 * Runs a multi-page wizard that builds a schedule for a chosen sequence and hands it to a
 * ScheduleRequester. Each step is a WizardPage stored in pages at its PAGE_ index. Next asks the
 * current page for the next index, has the page push its part onto scheduleStack and pageStack,
 * and switches the console to that page's controlConsoleIndex; Back pops both in reverse.
 * setSchedule resets this shared state and, when editing, loads a nested schedule chain into the
 * page fields and picks the start page. On finishing, the pushed pages build nested schedules in
 * push order, and the result is checked against the schedule list cached by the scheduler handler;
 * the librarian handler fills the sequence list and matches item and insertion replies to titles
 * recorded earlier.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.MonthSpinnerEditor;
import com.seltanex.gui.NavbarLayout;
import com.seltanex.gui.PriorityBar;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.TimeUtilities;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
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
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Plays three roles. It is an ActionListener, an OperatingEnvironment that answers the preview
 * renderer's questions about connections, librarians and the display, and a ChoiceRequester that
 * receives the answer to the conflict prompt shown by SingletonPage.nextPage.
 */
final public class ScheduleCreationPanes implements ActionListener, OperatingEnvironment, ChoiceRequester
{
    /**
     * Public so the scheduler connection can deliver packets to it. It stores the protocol that
     * showPane uses to request schedule lists, and it replaces schedulerPackets with each list
     * that arrives.
     */
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    /**
     * Used for every message shown to the user, the conflict prompt, progress reports while
     * createGui runs, title prompts and creating new sequences.
     */
    private final MediaFetcher mediaFetcher;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Receives the finished schedule, or null when the wizard is cancelled from the finished page
     * or by Back with an empty page stack.
     */
    private final ScheduleRequester requester;

    private JPanel mainPanel;
    private CardLayout mainLayout;

    /**
     * Pages are stored at the PAGE_ constants. The advanced recurrent slot at index 3 is never
     * filled by createGui.
     */
    public final WizardPage[] pages = new WizardPage[16];
    /**
     * The page whose screen is showing. Next calls its nextPage and pushSchedule, and Back
     * replaces it with the page popped from pageStack.
     */
    private WizardPage currentPage;
    /**
     * pageStack holds the pages in visited order for the Back button. scheduleStack holds only the
     * pages that contribute a schedule, in push order.
     */
    private final LinkedList pageStack = new LinkedList();

    /**
     * Pages whose pushSchedule records only a value (FirstPage, SequencePage, PriorityPage,
     * FinishedPage) never add themselves here. Only pages that build a schedule level are iterated
     * when the schedule is assembled.
     */
    private final LinkedList<WizardPage> scheduleStack = new LinkedList<WizardPage>();
    /**
     * Each WizardPage constructor reassigns this, so it refers to the Back button of the page
     * built most recently.
     */
    private JButton backButton;
    /**
     * Set by MyLibrarianPacketHandler.setProtocolHandler. SequencePage uses it to request the item
     * list and single items, and to send new sequences.
     */
    private LibrarianProtocol librarian;
    /**
     * Created by SequencePage.createGui but shared across the class. FirstPage clears its
     * selection, while setSchedule and the librarian handler select titles in it.
     */
    private JList sequenceList;
    /**
     * Refilled by ItemListRunnable from each item list reply, and extended in sorted order by
     * insertionAcknowledgementPacket.
     */
    private DefaultListModel sequenceListModel;
    /**
     * Copied from ControlConsole once, in the constructor. Every rebuild of the preview panel in
     * SequencePage uses these same values.
     */
    private final int boardWidth;
    private final int boardHeight;
    /**
     * Priority the user chose. A value of 0 means none has been chosen yet. setSchedule loads it
     * from an edited schedule, PriorityPage.pushSchedule sets it, and FinishedPage passes it to
     * every page's getSchedule.
     */
    private int priority = 0;
    /**
     * Suggested default for the priority spinner. setSchedule resets it to 100. Each pushSchedule
     * can only lower it, to 70 for date and time pages and to 30 for data-driven pages.
     */
    private int currentPriority = 100;
    /**
     * Title of the sequence the schedule will show. It is set by SequencePage.pushSchedule from
     * the list selection, or by setSchedule from the edited schedule, and it is handed to
     * getSchedule as the title.
     */
    private String scheduledSequence = null;
    /**
     * Read only by SequencePage.nextPage. When true the priority page comes next; otherwise the
     * wizard skips straight to the finished page.
     */
    private boolean needsPriority = false;
    /**
     * SingletonPage.nextPage runs its conflict check only while this is false.
     */
    private boolean conflictDetectionOverride = false;
    /**
     * Page index that chosenOK moves to after the conflict prompt. It is -1 when no override
     * target is set.
     */
    private int conflictOverrideNextPage = -1;
    /**
     * The schedule passed to setSchedule, or null for a new one. Both conflict checks skip any
     * stored schedule equal to it.
     */
    private Schedule editingSchedule = null;
    /**
     * Set by MySchedulerPacketHandler.setProtocolHandler. showPane calls it on every forward move
     * to refresh schedulerPackets.
     */
    private SchedulerProtocol scheduler;
    /**
     * Latest schedule list from the scheduler. It stays null until the first information packet
     * arrives, and while it is null both conflict checks are skipped.
     */
    private SchedulerPacket[] schedulerPackets = null;

    //Title of the sequence whose insertion acknowledgement we are waiting for
    private String expectingSequence = null;
    /**
     * Actions keyed by sequence title. SequencePage queues a preview action before requesting an
     * item, and itemInsertionPacket hands each arriving item to this queue under the item's title.
     */
    private final MappedActionQueue itemInsertionQueue = new MappedActionQueue();

    /**
     * Handed to the librarian connection so that it can deliver the protocol, item lists, items
     * and insertion acknowledgements.
     */
    public MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

    /**
     * Indices into pages. The nextPage methods return them and goNextPage looks pages up by them.
     * They differ from controlConsoleIndex, which is the console screen number from 39 to 46.
     */
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SINGLETON = 1;
    public static final int PAGE_RECURRENT = 2;
    public static final int PAGE_ADVANCED_RECURRENT = 3;
    public static final int PAGE_DATA = 4;
    public static final int PAGE_SEQUENCE = 5;
    public static final int PAGE_PRIORITY = 6;
    public static final int PAGE_FINISHED = 7;

    /**
     * Builds every page at once from the current time, with progress reporting off. This way pages
     * and sequenceList exist before setSchedule is first called.
     */
    public ScheduleCreationPanes(MediaFetcher fetcher, ScheduleRequester requester)
    {
        this.mediaFetcher = fetcher;
        this.requester = requester;

        boardWidth = ControlConsole.boardWidth;
        boardHeight = ControlConsole.boardHeight;

        createGui(Calendar.getInstance(), -1);
    }

    /**
     * Either button sends the console back to its previous screen. No schedule is handed to the
     * requester from here.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if (source == cancelButton)
        {
            ControlConsole.goBack();
        }
        if (source == okButton)
        {
            ControlConsole.goBack();
        }


    }

    /**
     * Builds the pages in a fixed order, with c supplying initial spinner values. A progress of -1
     * turns reporting off. Otherwise each of the eight steps reports one more, so a start value of
     * 10 reports 11 through 18. New page objects replace the old entries in pages.
     */
    @SuppressWarnings("unchecked")
    public void createGui(Calendar c, int progress)
    {
        WizardPage page;

        page = new FirstPage();
        pages[PAGE_FIRST] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        page = new SingletonPage();
        pages[PAGE_SINGLETON] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        page = new RecurrentPage();
        pages[PAGE_RECURRENT] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        page = new DataBasedPage();
        pages[PAGE_DATA] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        // SequencePage.createGui replaces sequenceList and its model. After a rebuild the list
        // shows only the placeholder until the next item list reply arrives.
        page = new SequencePage();
        pages[PAGE_SEQUENCE] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        page = new PriorityPage();
        pages[PAGE_PRIORITY] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        page = new FinishedPage();
        pages[PAGE_FINISHED] = page;
        (page).createGui(c);
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);

        // Building always leaves the first page current; setSchedule picks the real start page
        // later.
        currentPage = pages[PAGE_FIRST];
        if (progress != -1)
            mediaFetcher.displayProgress(++progress);
    }

    /* Returns the ControlConsole index of the page to start on. */
    public int setSchedule(int interfaceType, Schedule s, Calendar c)
    {
        // Resetting the current page, both stacks and the priority state first means an unfinished
        // earlier pass leaves no pushed pages or priority behind. The first page's Next is enabled
        // again as well.
        currentPage = pages[PAGE_FIRST];

        pageStack.clear();
        scheduleStack.clear();
        currentPage.enableNext();

        editingSchedule = s;
        // 100 is the ceiling of the suggestion; pushSchedule calls lower it again while the user
        // moves forward.
        currentPriority = 100;
        priority = 0;

        // A non-null schedule means editing. The pages are filled from its chain and the start
        // page follows the innermost type; a null schedule starts a fresh one from c.
        if (s != null)
        {
            //If this schedule is more then one item, save the others in an array.

            ArrayList<Schedule> family = new ArrayList<Schedule>();

            // The outer schedule comes first and each getEmbededSchedule step goes one level
            // deeper, so the innermost schedule is last in family.
            for (Schedule tmp = s; tmp != null; tmp = tmp.getEmbededSchedule())
            {
                family.add(tmp);
            }

            // Walking from the innermost schedule outwards means the outer schedules set the page
            // fields last. When two levels touch the same field, the outer one decides.
            for (int i = family.size() - 1; i >= 0; i--)
            {
                // For example, with family [singleton, event] the event fields are loaded first
                // and selectedSource's page is set to always. setSingletonPage then selects
                // restrictDates, so the data page later leads to the singleton page again.
                Schedule schedule = family.get(i);

                // DayBasedRecurrentSchedule is tested before RecurrentSchedule, so the general
                // recurrent message appears only for schedules that are not day-based.
                if (schedule instanceof SingletonSchedule)
                {
                    setSingletonPage((SingletonSchedule) schedule);
                } else if (schedule instanceof DayBasedRecurrentSchedule)
                {
                    setRecurringPage((DayBasedRecurrentSchedule) schedule);
                } else if (schedule instanceof RecurrentSchedule)
                {
                    mediaFetcher.showText(TR.get("ControlConsole does not currently support editing complex recurring schedules. You must edit these from ControlCenter.")); //$NON-NLS-1$
                } else if (schedule instanceof EventSchedule)
                {
                    setEventPage((EventSchedule) schedule);
                }
            }

            // Selecting the matching radio button keeps the first page consistent if the user goes
            // back to it.
            FirstPage firstPage = (FirstPage) pages[PAGE_FIRST];

            // The innermost schedule decides which page to start on.

            Schedule last = family.get(family.size() - 1);
            int page_to_start;

            // Values 39 through 46 are the ControlConsole indices of the wizard pages. Each page's
            // controlConsoleIndex holds the same value.
            page_to_start = 39;

            // Besides choosing the returned console index, each branch makes the matching page
            // current, so the first Next press acts on that page.
            if (last instanceof SingletonSchedule)
            {
                firstPage.singleton.setSelected(true);
                page_to_start = 40;
                currentPage = pages[PAGE_SINGLETON];
            } else if (last instanceof DayBasedRecurrentSchedule)
            {
                firstPage.recurrent.setSelected(true);
                page_to_start = 41;
                currentPage = pages[PAGE_RECURRENT];
            } else if (last instanceof RecurrentSchedule)
            {
                //Complex recurring schedules can't be edited here, so fall
                // back to the one-time schedule choice.
                firstPage.singleton.setSelected(true);
                page_to_start = 39;
            } else if (last instanceof EventSchedule)
            {
                firstPage.dataBased.setSelected(true);
                page_to_start = 43;
                currentPage = pages[PAGE_DATA];
            } else
            {
                // An unknown type leaves the first page current and returns 39 after the message.
                mediaFetcher.showText(TR.get("Error: Unrecognized schedule type: ") + last); //$NON-NLS-1$
            }

            //We need the sequence for later
            String seq = s.getScheduledSequence();
            scheduledSequence = seq;
            // Selecting the title here happens before the item list arrives. ItemListRunnable
            // selects scheduledSequence again once the list is filled.
            sequenceList.setSelectedValue(seq, true);

            PriorityPage pp = (PriorityPage) pages[PAGE_PRIORITY];
            // Taken from the outermost schedule too. Any non-zero value makes the priority page
            // keep it instead of currentPriority.
            priority = s.getPriority();
            // A non-zero priority stops PriorityPage.showPage from replacing the value with the
            // default.
            pp.spinner.getModel().setValue(Integer.valueOf(priority));

            return page_to_start;
        } else
        {
            // For a new schedule, both time pages start from c. The singleton page gets no end
            // date, and the recurrent page gets a default stop time and the daily pattern.
            setSingletonPage(c, null);
            setRecurringPage(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);

            // Cleared so that a title left from an earlier pass is not reselected when the item
            // list arrives.
            scheduledSequence = null;

            // Interface type 1 hides the data-driven choice. Type 2 starts directly on the data
            // page. Any other value starts on the first page with every choice shown.
            if (interfaceType == 1)
            {
                ((FirstPage) pages[PAGE_FIRST]).dataBased.setVisible(false);
            } else
            {
                ((FirstPage) pages[PAGE_FIRST]).dataBased.setVisible(true);
            }

            if (interfaceType == 1)
            {
                currentPage = (pages[PAGE_FIRST]);
                return 39;
            } else if (interfaceType == 2)
            {
                currentPage = (pages[PAGE_DATA]);
                return 43;
            } else
            {
                currentPage = pages[PAGE_FIRST];
                return 39;
            }
        }
    }

    /**
     * Loads a stored one-time schedule. Selecting restrict and restrictDates records that this
     * level limits the dates of whatever it wraps. Replaying the wizard from the inner page
     * therefore reaches the singleton page again.
     */
    private void setSingletonPage(SingletonSchedule s)
    {
        Calendar start = Calendar.getInstance();
        // Schedule dates are stored in seconds, while Calendar works in milliseconds. For example,
        // 1,000,000 seconds becomes 1,000,000,000 ms.
        start.setTimeInMillis(s.getStartDate() * 1000L);

        long end = s.getEndDate();
        Calendar endCal;

        // An end date of 0 or less means the schedule has no end.
        if (end > 0)
        {
            endCal = Calendar.getInstance();
            endCal.setTimeInMillis(s.getEndDate() * 1000L);
        } else
        {
            endCal = null;
        }

        setSingletonPage(start, endCal);
        ((RecurrentPage) pages[PAGE_RECURRENT]).restrict.setSelected(true);
        ((DataBasedPage) pages[PAGE_DATA]).restrictDates.setSelected(true);
    }

    /**
     * Copies calendar fields into the spinner models. Month comes from Calendar.MONTH counted from
     * 0, which matches the 0 to 11 month model, and day comes from Calendar.DATE, which starts at
     * 1.
     */
    private void setSingletonPage(Calendar start, Calendar end)
    {
        SingletonPage page = (SingletonPage) pages[PAGE_SINGLETON];

        page.yearInputModel.setValue(Integer.valueOf(start.get(Calendar.YEAR)));
        page.monthInputModel.setValue(Integer.valueOf(start.get(Calendar.MONTH)));
        page.dayInputModel.setValue(Integer.valueOf(start.get(Calendar.DATE)));
        page.hourInputModel.setValue(Integer.valueOf(start.get(Calendar.HOUR_OF_DAY)));
        page.minuteInputModel.setValue(Integer.valueOf(start.get(Calendar.MINUTE)));

        if (end == null)
        {
            // These match what the noEndDate action listener does, because setSelected does not
            // fire a radio button's action listeners.
            page.noEndDate.setSelected(true);
            page.endDayInput.setEnabled(false);
            page.endMonthInput.setEnabled(false);
            page.endYearInput.setEnabled(false);
            page.endHourInput.setEnabled(false);
            page.endMinuteInput.setEnabled(false);
            // When there is no end, the end spinners are set to the start time so that they hold a
            // valid value later on.
            end = start;
        } else
        {
            // Enabling mirrors the endDate listener, for the same reason as the no-end branch.
            page.endDate.setSelected(true);
            page.endDayInput.setEnabled(true);
            page.endMonthInput.setEnabled(true);
            page.endYearInput.setEnabled(true);
            page.endHourInput.setEnabled(true);
            page.endMinuteInput.setEnabled(true);
        }

        page.endYearInputModel.setValue(Integer.valueOf(end.get(Calendar.YEAR)));
        page.endMonthInputModel.setValue(Integer.valueOf(end.get(Calendar.MONTH)));
        page.endDayInputModel.setValue(Integer.valueOf(end.get(Calendar.DATE)));
        page.endHourInputModel.setValue(Integer.valueOf(end.get(Calendar.HOUR_OF_DAY)));
        page.endMinuteInputModel.setValue(Integer.valueOf(end.get(Calendar.MINUTE)));

    }

    /**
     * Loads a stored day-based recurrent schedule. setEnd is false, so the stored stop hour and
     * minute below are the only stop values written.
     */
    private void setRecurringPage(DayBasedRecurrentSchedule s)
    {
        RecurrentPage page = (RecurrentPage) pages[PAGE_RECURRENT];

        setRecurringPage(s.startHour, s.startMinute, false);

        page.stopHourModel.setValue(Integer.valueOf(s.stopHour));
        page.stopMinuteModel.setValue(Integer.valueOf(s.stopMinute));

        // Cycle types 0, 1 and 2 are the daily, weekly and monthly values that
        // RecurrentPage.getSchedule writes. Each branch also shows the matching card, since
        // setSelected does not trigger the card-switching listeners.
        if (s.cycleType == 0)
        {
            page.daily.setSelected(true);
            page.recurrenceLayout.show(page.recurrencePane, "daily");
        } else if (s.cycleType == 1)
        {
            page.weekly.setSelected(true);
            page.recurrenceLayout.show(page.recurrencePane, "weekly");

            // cycleData is a weekday bitmask with Sunday as bit 0 and Saturday as bit 6. For
            // example, 0x22 means Monday and Friday. getSchedule builds the same mask.
            page.sunday.setSelected((s.cycleData & 0x01) != 0);
            page.monday.setSelected((s.cycleData & 0x02) != 0);
            page.tuesday.setSelected((s.cycleData & 0x04) != 0);
            page.wednesday.setSelected((s.cycleData & 0x08) != 0);
            page.thursday.setSelected((s.cycleData & 0x10) != 0);
            page.friday.setSelected((s.cycleData & 0x20) != 0);
            page.saturday.setSelected((s.cycleData & 0x40) != 0);
        } else if (s.cycleType == 2)
        {
            // The monthly branch shows the monthly card and leaves the ordinal and weekday
            // spinners at their current values.
            page.monthly.setSelected(true);
            page.recurrenceLayout.show(page.recurrencePane, "monthly");
        } else
        {
            mediaFetcher.showText(TR.get("Error: unrecognized cycle type in schedule. (Cycle Type: ") + s.cycleType + ")"); //$NON-NLS-1$
        }

        // restrict is cleared here, but an outer singleton level loads after this one and sets it
        // again. restrictTimes records that this level limits the times of an inner event
        // schedule, so the data page leads back to the recurrent page.
        page.restrict.setSelected(false);
        ((DataBasedPage) pages[PAGE_DATA]).restrictTimes.setSelected(true);
    }

    /**
     * Sets the start time. When setEnd is true it also sets a default stop time and the daily
     * pattern.
     */
    private void setRecurringPage(int startHour, int startMinute, boolean setEnd)
    {
        RecurrentPage page = (RecurrentPage) pages[PAGE_RECURRENT];

        page.startHourModel.setValue(Integer.valueOf(startHour));
        page.startMinuteModel.setValue(Integer.valueOf(startMinute));

        if (setEnd)
        {
            // The default stop time is one minute after the start. At a minute of 59 the hour is
            // carried, but the minute value becomes 60, above the spinner range of 0 to 59. For
            // example, 10:59 gives a stop hour of 11 and a stop minute of 60.
            page.stopHourModel.setValue(Integer.valueOf(startHour + (startMinute + 1) / 60));
            page.stopMinuteModel.setValue(Integer.valueOf(startMinute + 1));

            page.daily.setSelected(true);
            page.recurrenceLayout.show(page.recurrencePane, "daily");
        }

        ((DataBasedPage) pages[PAGE_DATA]).always.setSelected(true);
    }

    /**
     * Loads an event schedule's limits and data source. The source list entry equal to s.sourceID
     * is selected and scrolled into view.
     */
    private void setEventPage(EventSchedule s)
    {
        DataBasedPage page = (DataBasedPage) pages[PAGE_DATA];

        // The minimum is set before the maximum because the maximum model is tied to the minimum
        // model.
        page.minModel.setValue(Integer.valueOf(s.minimum));
        page.maxModel.setValue(Integer.valueOf(s.maximum));
        page.sourceList.setSelectedValue(s.sourceID, true);
        page.always.setSelected(true);
    }

    private void setEventPage(DataBasedPage page, EventSchedule s, DayBasedRecurrentSchedule recurrentSchedule)
    {
        setEventPage(s);
        page.restrictTimes.setSelected(true);
    }

    private void setEventPage(DataBasedPage page, EventSchedule s, SingletonSchedule singletonSchedule)
    {
        setEventPage(s);
        page.restrictDates.setSelected(true);
    }

    private void setEventPage(Calendar c)
    {
        DataBasedPage page = (DataBasedPage) pages[PAGE_DATA];

        page.minModel.setValue(Integer.valueOf(0));
        page.maxModel.setValue(Integer.valueOf(1));
        page.sourceList.setSelectedValue(null, false);
    }

    /**
     * One listener class serves every page's Back and Next buttons; next picks the direction. All
     * instances act on the shared currentPage, whichever page's button fired.
     */
    private final class NavigationButtonsListener implements ActionListener
    {
        boolean next;

        public NavigationButtonsListener(boolean next)
        {
            this.next = next;
        }

        public void actionPerformed(ActionEvent ev)
        {
            if (next)
            {
                // -1 keeps the wizard where it is. FinishedPage always returns it, and
                // SingletonPage returns it while its conflict prompt is open.
                int nextPage = currentPage.nextPage();
                if (nextPage != -1)
                {
                    goNextPage(nextPage);
                } else
                {
                    System.out.println("ScheduleCreationPanes.NavigationButtonsListener.actionPerformed: the button isn't disabled, but there's no next page!");
                }
            } else if (pageStack.size() > 0)
            {
                // Going back pops the page from the navigation stack and removes that page's
                // contribution from the schedule state.
                currentPage = (WizardPage) pageStack.removeLast();
                currentPage.popSchedule();
                // currentPage is updated before the console moves back, so the next Next press
                // acts on the page being returned to.
                ControlConsole.goBack();
            } else
            {
                // With no page to return to, Back cancels the wizard by handing null to the
                // requester.
                requester.handleRequestedSchedule(null);
            }
        }
    }

    /**
     * Moves forward to pages[nextPage], recording the page being left so that Back can undo it.
     */
    private void goNextPage(int nextPage)
    {
        // Each page records its part of the schedule before it is put on the stack. The Back
        // button reverses these two steps in the opposite order.
        currentPage.pushSchedule();
        pageStack.add(currentPage);
        currentPage = pages[nextPage];
        // The page switch is deferred to the Swing event queue so that it runs after the current
        // button event has finished.
        final int where = currentPage.controlConsoleIndex;
        SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        ControlConsole.go(where);
                    }
                });
    }

    /**
     * Called through ChoiceRequester when the user accepts the conflict prompt. The singleton page
     * is still current, so goNextPage pushes it just as a Next press would.
     */
    public void chosenOK()
    {
        // This is reached only after a conflict prompt. The override page is cleared after use so
        // that a stale target cannot be reused.
        goNextPage(conflictOverrideNextPage);
        conflictOverrideNextPage = -1;
    }

    /**
     * Declining leaves the singleton page current so the dates can be changed.
     * conflictOverrideNextPage keeps its value until the next prompt overwrites it.
     */
    public void chosenCancel()
    {
    }

    /**
     * Rebuilds every page with the current time so that each TR.get label is looked up again.
     * progress is passed on for the loading display, and the first page becomes current.
     */
    public void switchTextLanguage(int progress)
    {
        createGui(Calendar.getInstance(), progress);
    }

    /**
     * Base of every wizard step. Each instance owns a content pane, a Back/Next bar wrapped around
     * it, a console screen index and a name. Subclasses supply createGui, navigation, the stack
     * steps and the schedule level they build.
     */
    abstract class WizardPage implements ControlPane
    {
        /**
         * Subclasses fill this in createGui. getPane and getJComponent return it, while showPane
         * puts the wrapper mainPane on screen.
         */
        protected JComponent pane = new JPanel();
        /**
         * Starts as null, so the constructor builds the navigation bar and wrapper for each page.
         */
        private JComponent mainPane = null;
        private final JComponent navButtonPane = new JPanel();
        /** This page's own Next button. */
        private JButton nextButton;
        protected String name;
        protected int controlConsoleIndex;

        /**
         * Runs before the subclass constructor sets controlConsoleIndex and name, and before
         * createGui fills pane. The wrapper holds pane under the "main" key and the buttons under
         * "buttons".
         */
        public WizardPage()
        {
            pane.setBorder(BorderFactory.createEmptyBorder(10, 6, 6, 6));

            if (mainPane == null)
            {
                navButtonPane.setLayout(new BoxLayout(navButtonPane, BoxLayout.LINE_AXIS));

                JButton button = backButton = new JButton(TR.get("Back")); //$NON-NLS-1$
                button.setMargin(ControlConsole.buttonMargins);
                navButtonPane.add(button);
                button.addActionListener(new NavigationButtonsListener(false));
                navButtonPane.add(Box.createHorizontalGlue());
                button = nextButton = new JButton(TR.get("Next")); //$NON-NLS-1$
                button.setMargin(ControlConsole.buttonMargins);
                navButtonPane.add(button);
                button.addActionListener(new NavigationButtonsListener(true));

                mainPane = new JPanel();
                mainPane.setLayout(new NavbarLayout());
                mainPane.add(pane, "main");
                mainPane.add(navButtonPane, "buttons");
            }
        }

        final void enableNext()
        {
            nextButton.setEnabled(true);
        }

        final void disableNext()
        {
            nextButton.setEnabled(false);
        }

        /**
         * Returns the pages index to show after this page, or -1 to stay on it.
         */
        public abstract int nextPage();

        /**
         * Records this page's part of the schedule state when Next leaves it. popSchedule undoes
         * that part when Back returns to the page.
         */
        public abstract void pushSchedule();

        public abstract void popSchedule();

        /**
         * Builds this page's schedule level. embed is the level built so far, or null for the
         * first one, which is the only case where title is passed into the schedule.
         */
        public abstract Schedule getSchedule(int priority, Schedule embed, String title);

        /**
         * Fills pane; c supplies the initial date and time values.
         */
        public abstract void createGui(Calendar c);

        /**
         * Default behaviour enables Next. forward tells whether the page was reached by moving
         * forward.
         */
        public void showPage(boolean forward)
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

        /**
         * Puts the wrapper, with its navigation bar, in the console centre and then lets the page
         * refresh itself through showPage.
         */
        public void showPane(boolean forward)
        {
            ControlConsole.setCenter(mainPane, null);
            if (forward)
            {
                try
                {
                    // Moving forward to any page requests a new schedule list, so the conflict
                    // checks can use current data.
                    scheduler.requestScheduleList();
                } catch (IOException ex)
                {
                    mediaFetcher.showText(TR.get("Unable to fetch the list of current schedules: ") + ex); //$NON-NLS-1$
                }
            }
            showPage(forward);
        }

        /**
         * Nothing to release by default. SequencePage overrides this to return its pooled
         * renderer.
         */
        public void hidePane()
        {
        }

        public JComponent getJComponent()
        {
            return pane;
        }
    }

    /**
     * Lets the user choose the kind of schedule. The selected radio button decides which page Next
     * leads to.
     */
    private final class FirstPage extends WizardPage implements ActionListener
    {
        JRadioButton singleton;
        JRadioButton recurrent;
        JRadioButton advancedRecurrent;
        JRadioButton dataBased;

        public FirstPage()
        {
            controlConsoleIndex = 39;
            name = "first"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

            pane.add(Box.createHorizontalGlue());
            pane.add(p);

            ButtonGroup group = new ButtonGroup();
            JComponent s;
            // Each option is half the screen width wide and 30 pixels high.
            Dimension d = new Dimension(ControlConsole.screenDimension.width >> 1, 30);
            // The classic interface uses fixed vertical insets; the other interface uses the
            // console's shared button margins.
            Insets insets = ControlConsole.classicInterface ? new Insets(8, 0, 8, 0) : ControlConsole.buttonMargins;

            AbstractButton button = singleton = new JRadioButton(TR.get("One-Time Schedule")); //$NON-NLS-1$
            button.addActionListener(this);
            button.setMargin(insets);
            button.setSelected(true);
            button.setPreferredSize(d);
            group.add(button);
            p.add(button);

            p.add(s = (JComponent)Box.createRigidArea(new Dimension(1, 8)));
            s.setAlignmentX(0.5f);

            button = recurrent = new JRadioButton(TR.get("Repeating Schedule")); //$NON-NLS-1$
            button.addActionListener(this);
            button.setMargin(insets);
            button.setPreferredSize(d);
            group.add(button);
            p.add(button);

            // The complex option is grouped but not shown
            button = advancedRecurrent = new JRadioButton(TR.get("Complex Repeating Schedule")); //$NON-NLS-1$
            button.addActionListener(this);
            button.setMargin(insets);
            button.setPreferredSize(d);
            group.add(button);

            p.add(s = (JComponent)Box.createRigidArea(new Dimension(1, 8)));
            s.setAlignmentX(0.5f);

            button = dataBased = new JRadioButton(TR.get("Data-Driven Event")); //$NON-NLS-1$
            button.addActionListener(this);
            button.setMargin(insets);
            button.setPreferredSize(d);
            group.add(button);
            p.add(button);

            pane.add(Box.createHorizontalGlue());
        }

        /**
         * Choosing any option enables Next.
         */
        public void actionPerformed(ActionEvent ev)
        {
            enableNext();
        }

        public void showPage(boolean forward)
        {
            enableNext();

            // Clearing the sequence selection on each visit makes the sequence page start with no
            // choice. Its Next then stays disabled until a title is picked or reselected.
            sequenceList.clearSelection();
        }

        /**
         * Checks the options in order and falls through to PAGE_DATA when none of the first three
         * is selected.
         */
        public int nextPage()
        {
            if (singleton.isSelected())
            {
                return PAGE_SINGLETON;
            }
            else if (recurrent.isSelected())
            {
                return PAGE_RECURRENT;
            }
            else if (advancedRecurrent.isSelected())
            {
                return PAGE_ADVANCED_RECURRENT;
            } else
            {
                return PAGE_DATA;
            }
        }

        /**
         * The first page adds no schedule level, so nothing is recorded here.
         */
        public void pushSchedule()
        {
        }

        public void popSchedule()
        {
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Each choice value is the month index counted from 0, the same as Calendar.MONTH.
     */
    private final ComboBoxDataString[] MONTHS = new ComboBoxDataString[] {
        new ComboBoxDataString(TR.get("January"), 0),
        new ComboBoxDataString(TR.get("February"), 1),
        new ComboBoxDataString(TR.get("March"), 2),
        new ComboBoxDataString(TR.get("April"), 3),
        new ComboBoxDataString(TR.get("May"), 4),
        new ComboBoxDataString(TR.get("June"), 5),
        new ComboBoxDataString(TR.get("July"), 6),
        new ComboBoxDataString(TR.get("August"), 7),
        new ComboBoxDataString(TR.get("September"), 8),
        new ComboBoxDataString(TR.get("October"), 9),
        new ComboBoxDataString(TR.get("November"), 10),
        new ComboBoxDataString(TR.get("December"), 11)};

    /**
     * Hour labels with choice values equal to the hour. Hours below 10 get a leading zero, so 7
     * shows as "07".
     */
    private static final ComboBoxDataString[] HOURS = new ComboBoxDataString[24];

    static
    {
        int i = 0;
        while (i < 10)
        {
            HOURS[i] = new ComboBoxDataString("0" + i, i);
            i++;
        }
        while (i < 24)
        {
            HOURS[i] = new ComboBoxDataString(Integer.toString(i), i);
            i++;
        }
    }


    /**
     * February is given 29 days so that leap years are covered.
     */
    private static final int[] DAY_COUNTS = new int[] {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Day labels 1 to 31 with choice values 0 to 30, one less than the label.
     */
    private static final ComboBoxDataString[] DAYS_OF_MONTH = new ComboBoxDataString[31];

    static
    {
        for (int i = 0; i < 31; i++)
            DAYS_OF_MONTH[i] = new ComboBoxDataString(Integer.toString(i + 1), i);
    }

    /**
     * One-time schedule: a start date and time and an optional end. The spinner models are visible
     * to the outer class so that setSingletonPage can write them.
     */
    private final class SingletonPage extends WizardPage
    {
        private JSpinner dayInput;
        private JSpinner endDayInput;
        private JSpinner monthInput;
        private JSpinner endMonthInput;
        private JSpinner yearInput;
        private JSpinner endYearInput;
        private JSpinner hourInput;
        private JSpinner endHourInput;
        private JSpinner minuteInput;
        private JSpinner endMinuteInput;
        private JRadioButton noEndDate;
        private JRadioButton endDate;

        SpinnerNumberModel yearInputModel;
        SpinnerNumberModel monthInputModel;
        SpinnerNumberModel dayInputModel;
        SpinnerNumberModel hourInputModel;
        SpinnerNumberModel minuteInputModel;
        SpinnerNumberModel endYearInputModel;
        SpinnerNumberModel endMonthInputModel;
        SpinnerNumberModel endDayInputModel;
        SpinnerNumberModel endHourInputModel;
        SpinnerNumberModel endMinuteInputModel;

        public SingletonPage()
        {
            controlConsoleIndex = 40;
            name = "singleton"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            // The start year model's minimum is this year, so earlier years cannot be entered; the
            // maximum is 1000 years later.
            int year = c.get(Calendar.YEAR);

            JPanel startPane = new JPanel();

            pane.add(startPane);
            startPane.setLayout(new BoxLayout(startPane, BoxLayout.LINE_AXIS));
            startPane.add(new JLabel(TR.get("Start Date: "))); //$NON-NLS-1$
            startPane.add(Box.createHorizontalGlue());

            startPane = new JPanel();
            pane.add(startPane);
            startPane.setLayout(new BoxLayout(startPane, BoxLayout.LINE_AXIS));
            startPane.add(Box.createHorizontalGlue());

            yearInputModel = new SpinnerNumberModel(year, year, year + 1000, 1);
            // Each LinkedNumbers model is given the model of the next larger unit, chaining minute
            // to hour to day to month to year.
            monthInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MONTH), 0, 11, 1, yearInputModel);
            dayInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.DATE), 1, 31, 1, monthInputModel);

            hourInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.HOUR_OF_DAY), 0, 23, 1, dayInputModel);
            minuteInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MINUTE), 0, 59, 1, hourInputModel);

            dayInput = new JSpinner(dayInputModel);
            // Format "00" pads the day to two digits, so 5 shows as 05; the year below uses
            // "#0000" for four digits.
            dayInput.setEditor(new JSpinner.NumberEditor(dayInput, "00"));
            dayInput.setUI(new InlineSpinnerUI(dayInput));
            startPane.add(dayInput);
            dayInput.setMaximumSize(dayInput.getPreferredSize());
            startPane.add(Box.createHorizontalStrut(6));

            monthInput = new JSpinner(monthInputModel);
            monthInput.setEditor(new MonthSpinnerEditor(monthInput));
            monthInput.setUI(new InlineSpinnerUI(monthInput));
            startPane.add(monthInput);
            monthInput.setMaximumSize(monthInput.getPreferredSize());
            startPane.add(Box.createHorizontalStrut(6));

            yearInput = new JSpinner(yearInputModel);
            yearInput.setEditor(new JSpinner.NumberEditor(yearInput, "#0000"));
            yearInput.setUI(new InlineSpinnerUI(yearInput));
            startPane.add(yearInput);
            yearInput.setMaximumSize(yearInput.getPreferredSize());

            startPane = new JPanel();
            pane.add(startPane);
            startPane.setLayout(new BoxLayout(startPane, BoxLayout.LINE_AXIS));
            startPane.add(Box.createHorizontalGlue());
            startPane.add(new JLabel(TR.get(" at "))); //$NON-NLS-1$

            hourInput = new JSpinner(hourInputModel);
            hourInput.setEditor(new JSpinner.NumberEditor(hourInput, "00"));
            hourInput.setUI(new InlineSpinnerUI(hourInput));
            startPane.add(hourInput);
            hourInput.setMaximumSize(hourInput.getPreferredSize());

            startPane.add(new JLabel(" : ")); //$NON-NLS-1$
            minuteInput = new JSpinner(minuteInputModel);
            minuteInput.setEditor(new JSpinner.NumberEditor(minuteInput, "00"));
            minuteInput.setUI(new InlineSpinnerUI(minuteInput));
            startPane.add(minuteInput);
            minuteInput.setMaximumSize(minuteInput.getPreferredSize());

            //AM/PM form of the start time, updated whenever the spinners change
            final JLabel startAmPm = new JLabel(" (" + TimeUtilities.formatTimeAmPm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + ")"); //$NON-NLS-1$
            startPane.add(startAmPm);
            // Reads both spinners rather than the event source, so one instance can serve the hour
            // and the minute spinner.
            final class StartAmPm implements ChangeListener
            {
                public void stateChanged(ChangeEvent ev)
                {
                    int sHour = Integer.parseInt(hourInput.getValue().toString());
                    int sMinute = Integer.parseInt(minuteInput.getValue().toString());
                    startAmPm.setText(" (" + TimeUtilities.formatTimeAmPm(sHour, sMinute) + ")"); //$NON-NLS-1$
                }
            }
            StartAmPm startAmPmInstance = new StartAmPm();
            hourInput.addChangeListener(startAmPmInstance);
            minuteInput.addChangeListener(startAmPmInstance);

            pane.add(Box.createVerticalGlue());

            JPanel secondPane = new JPanel();
            pane.add(secondPane);
            secondPane.setLayout(new BoxLayout(secondPane, BoxLayout.LINE_AXIS));
            secondPane.setBorder(BorderFactory.createEmptyBorder(25, 0, 5, 0));
            // noEndDate and endDate share a group, so only one can be selected; endDate starts
            // selected.
            ButtonGroup group = new ButtonGroup();

            final Insets insets = new Insets(4, 0, 4, 1);

            noEndDate = new JRadioButton(TR.get("No End Date"));
            noEndDate.setMargin(insets);
            // Disabling the end spinners keeps their values. getSchedule ignores them while
            // noEndDate is selected.
            noEndDate.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            if (noEndDate.isSelected())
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

            endDate = new JRadioButton(TR.get("End Date:")); //$NON-NLS-1$
            endDate.setMargin(insets);
            endDate.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            if (endDate.isSelected())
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
            endDate.setSelected(true); //default
            thirdPane.add(Box.createHorizontalGlue());

            thirdPane = new JPanel();
            pane.add(thirdPane);
            thirdPane.setLayout(new BoxLayout(thirdPane, BoxLayout.LINE_AXIS));
            thirdPane.add(Box.createHorizontalGlue());

            // The end models receive the end model of the next larger unit together with the
            // matching start models. The end year is a LaterNumbers bound to the start year, which
            // ties the end fields to the start fields.
            endYearInputModel = new SpinnerModels.LaterNumbers(year, year, year + 1000, 1, yearInputModel);
            endMonthInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MONTH), 0, 11, 1, endYearInputModel, yearInputModel, endYearInputModel, monthInputModel);
            endDayInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.DATE), 1, 31, 1, endMonthInputModel, monthInputModel, endMonthInputModel, dayInputModel);

            endHourInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.HOUR_OF_DAY), 0, 23, 1, endDayInputModel, dayInputModel, endDayInputModel, hourInputModel);
            endMinuteInputModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MINUTE), 0, 59, 1, endHourInputModel, hourInputModel, endHourInputModel, minuteInputModel);

            endDayInput = new JSpinner(endDayInputModel);
            endDayInput.setEditor(new JSpinner.NumberEditor(endDayInput, "00"));
            endDayInput.setUI(new InlineSpinnerUI(endDayInput));
            thirdPane.add(endDayInput);
            endDayInput.setMaximumSize(endDayInput.getPreferredSize());
            thirdPane.add(Box.createHorizontalStrut(6));

            endMonthInput = new JSpinner(endMonthInputModel);
            endMonthInput.setEditor(new MonthSpinnerEditor(endMonthInput));
            endMonthInput.setUI(new InlineSpinnerUI(endMonthInput));
            thirdPane.add(endMonthInput);
            endMonthInput.setMaximumSize(endMonthInput.getPreferredSize());
            thirdPane.add(Box.createHorizontalStrut(6));
            endYearInput = new JSpinner(endYearInputModel);
            endYearInput.setEditor(new JSpinner.NumberEditor(endYearInput, "#0000"));
            endYearInput.setUI(new InlineSpinnerUI(endYearInput));
            endYearInput.setMaximumSize(endYearInput.getPreferredSize());
            thirdPane.add(endYearInput);
            thirdPane.add(Box.createHorizontalStrut(6));

            thirdPane = new JPanel();
            pane.add(thirdPane);
            thirdPane.setLayout(new BoxLayout(thirdPane, BoxLayout.LINE_AXIS));
            thirdPane.add(Box.createHorizontalGlue());
            thirdPane.add(new JLabel(TR.get(" at "))); //$NON-NLS-1$

            endHourInput = new JSpinner(endHourInputModel);
            endHourInput.setEditor(new JSpinner.NumberEditor(endHourInput, "00"));
            endHourInput.setUI(new InlineSpinnerUI(endHourInput));
            endHourInput.setMaximumSize(endHourInput.getPreferredSize());
            thirdPane.add(endHourInput);

            thirdPane.add(new JLabel(" : ")); //$NON-NLS-1$

            endMinuteInput = new JSpinner(endMinuteInputModel);
            endMinuteInput.setEditor(new JSpinner.NumberEditor(endMinuteInput, "00"));
            endMinuteInput.setUI(new InlineSpinnerUI(endMinuteInput));
            endMinuteInput.setMaximumSize(endMinuteInput.getPreferredSize());
            thirdPane.add(endMinuteInput);

            //AM/PM form of the stop time, updated whenever the spinners change
            final JLabel stopAmPm = new JLabel(" (" + TimeUtilities.formatTimeAmPm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + ")"); //$NON-NLS-1$
            thirdPane.add(stopAmPm);
            // Mirrors StartAmPm for the end spinners and reads both of them on every change.
            final class StopAmPm implements ChangeListener
            {
                public void stateChanged(ChangeEvent ev)
                {
                    int sHour = Integer.parseInt(endHourInput.getValue().toString());
                    int sMinute = Integer.parseInt(endMinuteInput.getValue().toString());
                    stopAmPm.setText(" (" + TimeUtilities.formatTimeAmPm(sHour, sMinute) + ")"); //$NON-NLS-1$
                }
            }
            StopAmPm stopAmPmInstance = new StopAmPm();
            endHourInput.addChangeListener(stopAmPmInstance);
            endMinuteInput.addChangeListener(stopAmPmInstance);

            pane.add(Box.createVerticalGlue());
        }

        /**
         * Always enables Next, since the conflict check runs only when Next is pressed.
         */
        public void showPage(boolean forward)
        {
            enableNext();
        }

        public int nextPage()
        {
            // The check runs only after a schedule list has arrived from the scheduler. Until then
            // schedulerPackets is null and the wizard advances with no check.
            if (schedulerPackets != null && !conflictDetectionOverride)
            {
                Schedule conflict = null;
                // prty is used only for this trial schedule, because the priority the user will
                // choose is not known yet.
                int prty = 70;

                // Data-driven schedules are checked for conflicts at priority 30 and the others at
                // 70, the same values the pages' pushSchedule caps currentPriority at. The check
                // therefore uses the default that the priority page would suggest.
                if (scheduleStack.size() > 0 && scheduleStack.getFirst() instanceof DataBasedPage)
                {
                    prty = 30;
                }

                // This page's own level is built with no embed and an empty title, since no
                // sequence has been chosen yet.
                Schedule schedule = getSchedule(prty, null, "");

                //Wrap the schedule in the schedules of the pages already on the stack
                for (WizardPage p : scheduleStack)
                {
                    // scheduleStack is iterated from the first pushed page to the last. Each
                    // earlier page wraps the schedule built so far, so the schedule being edited
                    // ends up innermost and the first page's schedule is outermost.
                    schedule = p.getSchedule(prty, schedule, scheduledSequence);
                }

                for (int i = 0; i < schedulerPackets.length; i++)
                {
                    Schedule s = schedulerPackets[i].getSchedule();
                    // The schedule being edited must not be reported as conflicting with its own
                    // stored copy, so it is skipped here.
                    if (!s.equals(editingSchedule))
                    {
                        // The first conflict ends the search, because only whether one exists
                        // matters here.
                        if (schedule.conflicts(s))
                        {
                            conflict = s;
                            break;
                        }
                    }
                }

                if (conflict != null)
                {
                    // The prompt returns -1, so the page stays where it is. If the user chooses
                    // Continue, chosenOK advances to conflictOverrideNextPage, which is
                    // PAGE_SEQUENCE.
                    conflictDetectionOverride = false;
                    conflictOverrideNextPage = PAGE_SEQUENCE;
                    mediaFetcher.presentChoice(TR.get("The schedule which you are creating conflicts with an existing schedule. (You can still resolve this by setting the current schedule's priority higher or lower than the existing schedule.) Do you want to continue anyway?"), TR.get("Continue"), TR.get("Change the Dates"), ScheduleCreationPanes.this);
                    return -1;
                }
            }

            // With no conflict, or with no schedule list yet, the sequence page follows.
            return PAGE_SEQUENCE;
        }

        public void pushSchedule()
        {
            // A one-time schedule with no end date does not ask for a priority itself, but keeps
            // the need of an earlier page on the stack, unless a page pushed later sets it to true.
            if (noEndDate.isSelected())
                needsPriority = needsPriority && !scheduleStack.isEmpty();
            else
                needsPriority = true;

            // currentPriority only goes down as pages are pushed. This keeps the suggested
            // priority at the strictest default of all the pages on the stack.
            if (currentPriority > 70)
            {
                currentPriority = 70;
            }

            scheduleStack.add(this);
        }

        /**
         * Unlike the recurrent and data pages, this leaves needsPriority unchanged.
         */
        public void popSchedule()
        {
            scheduleStack.removeLast();
            // Popping resets the suggested priority to 100 and does not restore the value from the
            // page below. The suggestion comes back only when the pages are pushed again.
            currentPriority = 100;
        }

        /**
         * Reads the spinners directly. Day and month are taken as Numbers, and year, hour and
         * minute are parsed from their text.
         */
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            long startTime = 0;
            long stopTime = 0;

            int sDay = ((Number)dayInput.getValue()).intValue();
            int sMonth = ((Number)monthInput.getValue()).intValue();
            int sYear = Integer.parseInt(yearInput.getValue().toString());

            int sHour = Integer.parseInt(hourInput.getValue().toString());
            int sMinute = Integer.parseInt(minuteInput.getValue().toString());

            // The start and stop times are in seconds in the default time zone. GregorianCalendar
            // takes months counted from 0, which matches the month spinner values from 0 to 11.
            startTime = new GregorianCalendar(sYear, sMonth, sDay, sHour, sMinute).getTimeInMillis() / 1000;

            // If no end date is selected, stopTime stays 0. That matches the "no end" value read
            // back in setSingletonPage.
            if (endDate.isSelected())
            {
                int eDay = ((Number)endDayInput.getValue()).intValue();
                int eMonth = ((Number)endMonthInput.getValue()).intValue();
                int eYear = Integer.parseInt(endYearInput.getValue().toString());

                int eHour = Integer.parseInt(endHourInput.getValue().toString());
                int eMinute = Integer.parseInt(endMinuteInput.getValue().toString());

                stopTime = new GregorianCalendar(eYear, eMonth, eDay, eHour, eMinute).getTimeInMillis() / 1000;
            }

            // With no embed this is the innermost level and carries the sequence title; otherwise
            // it wraps embed and the title is not passed.
            if (embed == null)
                return new SingletonSchedule(priority, startTime, stopTime, title);
            else
                return new SingletonSchedule(priority, startTime, stopTime, embed);
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Weekday choices, from 0 for Sunday to 6 for Saturday. The monthly cycleData adds this value
     * to seven times the ordinal.
     */
    private final ComboBoxDataString[] WEEKDAYS = new ComboBoxDataString[] {
        new ComboBoxDataString(TR.get("Sunday         "), 0),
        new ComboBoxDataString(TR.get("Monday"), 1),
        new ComboBoxDataString(TR.get("Tuesday"), 2),
        new ComboBoxDataString(TR.get("Wednesday"), 3),
        new ComboBoxDataString(TR.get("Thursday"), 4),
        new ComboBoxDataString(TR.get("Friday"), 5),
        new ComboBoxDataString(TR.get("Saturday"), 6)};

    /**
     * Choice value is 7 times the ordinal minus one, plus the weekday. Second Tuesday, for
     * example, is 7 + 2 = 9.
     */
    private final ComboBoxDataString[] WEEKDAYS_OF_MONTH = new ComboBoxDataString[] {
        new ComboBoxDataString(TR.get("First Sunday"), 0),
        new ComboBoxDataString(TR.get("First Monday"), 1),
        new ComboBoxDataString(TR.get("First Tuesday"), 2),
        new ComboBoxDataString(TR.get("First Wednesday"), 3),
        new ComboBoxDataString(TR.get("First Thursday"), 4),
        new ComboBoxDataString(TR.get("First Friday"), 5),
        new ComboBoxDataString(TR.get("First Saturday"), 6),
        new ComboBoxDataString(TR.get("Second Sunday"), 7),
        new ComboBoxDataString(TR.get("Second Monday"), 8),
        new ComboBoxDataString(TR.get("Second Tuesday"), 9),
        new ComboBoxDataString(TR.get("Second Wednesday"), 10),
        new ComboBoxDataString(TR.get("Second Thursday"), 11),
        new ComboBoxDataString(TR.get("Second Friday"), 12),
        new ComboBoxDataString(TR.get("Second Saturday"), 13),
        new ComboBoxDataString(TR.get("Third Sunday"), 14),
        new ComboBoxDataString(TR.get("Third Monday"), 15),
        new ComboBoxDataString(TR.get("Third Tuesday"), 16),
        new ComboBoxDataString(TR.get("Third Wednesday"), 17),
        new ComboBoxDataString(TR.get("Third Thursday"), 18),
        new ComboBoxDataString(TR.get("Third Friday"), 19),
        new ComboBoxDataString(TR.get("Third Saturday"), 20),
        new ComboBoxDataString(TR.get("Fourth Sunday"), 21),
        new ComboBoxDataString(TR.get("Fourth Monday"), 22),
        new ComboBoxDataString(TR.get("Fourth Tuesday"), 23),
        new ComboBoxDataString(TR.get("Fourth Wednesday"), 24),
        new ComboBoxDataString(TR.get("Fourth Thursday"), 25),
        new ComboBoxDataString(TR.get("Fourth Friday"), 26),
        new ComboBoxDataString(TR.get("Fourth Saturday"), 27)
    };

    /**
     * Ordinals 1 to 4. RecurrentPage.getSchedule multiplies the chosen value by 7.
     */
    private final ComboBoxDataString[] ORDINAL_CHOICES = new ComboBoxDataString[] {
        new ComboBoxDataString(TR.get("first          "), 1),
        new ComboBoxDataString(TR.get("second"), 2),
        new ComboBoxDataString(TR.get("third"), 3),
        new ComboBoxDataString(TR.get("fourth"), 4)
    };

    /**
     * Minute labels 0 to 59 without padding, each with a choice value equal to the minute.
     */
    private static final ComboBoxDataString[] MINUTES = new ComboBoxDataString[60];
    private static final int[] MINUTE_INITIAL_INDICES = new int[60];

    static
    {
        for (int i = 0; i < 60; i++)
        {
            MINUTES[i] = new ComboBoxDataString(Integer.toString(i), i);
            MINUTE_INITIAL_INDICES[i] = i;
        }
    }

    /**
     * Repeating schedule with daily start and stop times and a daily, weekly or monthly pattern.
     * The restrict box adds a date range by leading on to the singleton page.
     */
    private final class RecurrentPage extends WizardPage
    {
        JSpinner startHour;
        JSpinner startMinute;
        JSpinner stopHour;
        JSpinner stopMinute;
        JSpinner which;
        JSpinner weekday;
        JCheckBox sunday;
        JCheckBox monday;
        JCheckBox tuesday;
        JCheckBox wednesday;
        JCheckBox thursday;
        JCheckBox friday;
        JCheckBox saturday;
        JCheckBox restrict;
        JRadioButton daily;
        JRadioButton weekly;
        JRadioButton monthly;

        CardLayout recurrenceLayout;
        JPanel recurrencePane;

        SpinnerNumberModel startHourModel;
        SpinnerNumberModel startMinuteModel;
        SpinnerNumberModel stopHourModel;
        SpinnerNumberModel stopMinuteModel;

        public RecurrentPage()
        {
            controlConsoleIndex = 41;
            name = "recurrent"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            JPanel p = new JPanel();
            pane.add(p);
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            p.add(new JLabel(TR.get("Start Time: "))); //$NON-NLS-1$

            // The start hour is a plain model, and every other time model on this page is linked
            // back to it.
            startHourModel = new SpinnerNumberModel(c.get(Calendar.HOUR_OF_DAY), 0, 23, 1);
            JSpinner spinner = startHour = new JSpinner(startHourModel);
            p.add(startHour);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
            spinner.setUI(new InlineSpinnerUI(spinner));
            spinner.setMaximumSize(spinner.getPreferredSize());

            p.add(new JLabel(" : ")); //$NON-NLS-1$

            // The start minute model is linked to the start hour model, the same way minute and
            // hour are linked on the singleton page.
            startMinuteModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MINUTE), 0, 59, 1, startHourModel);
            spinner = startMinute = new JSpinner(startMinuteModel);
            p.add(startMinute);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
            spinner.setUI(new InlineSpinnerUI(spinner));
            spinner.setMaximumSize(spinner.getPreferredSize());

            p.add(Box.createHorizontalGlue());

            p = new JPanel();
            pane.add(p);
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            p.add(new JLabel(TR.get("Stop Time: "))); //$NON-NLS-1$

            // The stop hour is a LaterNumbers bound to the start hour. The stop minute gets the
            // stop hour plus the start hour and minute models, which ties the stop time to the
            // start time.
            stopHourModel = new SpinnerModels.LaterNumbers(c.get(Calendar.HOUR_OF_DAY), 0, 23, 1, startHourModel);
            spinner = stopHour = new JSpinner(stopHourModel);
            p.add(stopHour);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
            spinner.setUI(new InlineSpinnerUI(spinner));
            spinner.setMaximumSize(spinner.getPreferredSize());

            p.add(new JLabel(" : ")); //$NON-NLS-1$

            stopMinuteModel = new SpinnerModels.LinkedNumbers(c.get(Calendar.MINUTE), 0, 59, 1, stopHourModel, startHourModel, stopHourModel, startMinuteModel);
            spinner = stopMinute = new JSpinner(stopMinuteModel);
            p.add(stopMinute);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
            spinner.setUI(new InlineSpinnerUI(spinner));
            spinner.setMaximumSize(spinner.getPreferredSize());

            p.add(Box.createHorizontalGlue());

            JPanel rp = new JPanel();
            pane.add(rp);
            rp.setLayout(new BoxLayout(rp, BoxLayout.LINE_AXIS));
            rp.setBorder(BorderFactory.createTitledBorder(TR.get("Recurrence Pattern"))); //$NON-NLS-1$

            p = new JPanel();
            rp.add(p);
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
            ButtonGroup group = new ButtonGroup();

            AbstractButton button = daily = new JRadioButton(TR.get("Daily")); //$NON-NLS-1$
            p.add(button);
            button.setMargin(ControlConsole.buttonMargins);
            group.add(button);
            button.setSelected(true);
            // Each radio button shows the card with the same name that setRecurringPage uses.
            button.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            recurrenceLayout.show(recurrencePane, "daily");
                        }
                    });

            button = weekly = new JRadioButton(TR.get("Weekly")); //$NON-NLS-1$
            p.add(button);
            button.setMargin(ControlConsole.buttonMargins);
            group.add(button);
            button.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            recurrenceLayout.show(recurrencePane, "weekly");
                        }
                    });

            button = monthly = new JRadioButton(TR.get("Monthly")); //$NON-NLS-1$
            p.add(button);
            button.setMargin(ControlConsole.buttonMargins);
            group.add(button);
            button.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            recurrenceLayout.show(recurrencePane, "monthly");
                        }
                    });

            // The card panel is created after the radio listeners, which read recurrenceLayout and
            // recurrencePane only when clicked.
            recurrenceLayout = new CardLayout();
            recurrencePane = new JPanel(recurrenceLayout);
            rp.add(recurrencePane);
            recurrencePane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray));

            // The daily card is empty, because a daily pattern needs no further data.
            p = new JPanel();
            recurrencePane.add(p, "daily"); //$NON-NLS-1$

            // Two-column grid, so the seven day checkboxes fill four rows.
            p = new JPanel(new GridLayout(0, 2));
            recurrencePane.add(p, "weekly"); //$NON-NLS-1$

            p.add(sunday = new JCheckBox(TR.get("Sunday"))); //$NON-NLS-1$
            p.add(monday = new JCheckBox(TR.get("Monday"))); //$NON-NLS-1$
            p.add(tuesday = new JCheckBox(TR.get("Tuesday"))); //$NON-NLS-1$
            p.add(wednesday = new JCheckBox(TR.get("Wednesday"))); //$NON-NLS-1$
            p.add(thursday = new JCheckBox(TR.get("Thursday"))); //$NON-NLS-1$
            p.add(friday = new JCheckBox(TR.get("Friday"))); //$NON-NLS-1$
            p.add(saturday = new JCheckBox(TR.get("Saturday"))); //$NON-NLS-1$

            p = new JPanel();
            recurrencePane.add(p, "monthly"); //$NON-NLS-1$
            // One component per row: the label, the ordinal spinner, glue and the weekday spinner.
            p.setLayout(new GridLayout(4, 1));

            p.add(new JLabel(TR.get("every") + " ")); //$NON-NLS-1$
            // The list models hold ComboBoxDataString entries; getSchedule reads the choice of the
            // selected one.
            p.add(which = new JSpinner(new SpinnerListModel(ORDINAL_CHOICES)));
            which.setUI(new InlineSpinnerUI(which));
            p.add(Box.createHorizontalGlue());
            p.add(weekday = new JSpinner(new SpinnerListModel(WEEKDAYS)));
            weekday.setUI(new InlineSpinnerUI(weekday));

            // Read by nextPage. setSingletonPage selects it when an outer singleton level is
            // loaded, and setRecurringPage clears it.
            pane.add(restrict = new JCheckBox(TR.get("Specify Start & Stop Dates"))); //$NON-NLS-1$
            restrict.setMargin(ControlConsole.buttonMargins);
            restrict.setAlignmentX(0.9f);
        }

        public int nextPage()
        {
            // Choosing restricted dates adds a singleton page after the recurrence, and that
            // singleton page wraps the recurring schedule.
            if (restrict.isSelected()) {
                return PAGE_SINGLETON;
            }
            else {
                return PAGE_SEQUENCE;
            }
        }

        /**
         * A recurrent level always needs a priority, and it caps the suggestion at 70.
         */
        public void pushSchedule()
        {
            needsPriority = true;
            if (currentPriority > 70)
            {
                currentPriority = 70;
            }
            scheduleStack.add(this);
        }

        /**
         * Clears needsPriority even if a page pushed earlier had set it, and resets the suggestion
         * to 100.
         */
        public void popSchedule()
        {
            needsPriority = false;
            scheduleStack.removeLast();
            currentPriority = 100;
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            int cycleType = 0;
            int cycleData = 0;
            // Times are read from the spinners' text, so the stop values are whatever the linked
            // models currently hold.
            int sHour = Integer.parseInt(startHour.getValue().toString());
            int sMinute = Integer.parseInt(startMinute.getValue().toString());
            int eHour = Integer.parseInt(stopHour.getValue().toString());
            int eMinute = Integer.parseInt(stopMinute.getValue().toString());

            // A daily pattern carries no extra data, so cycleData stays 0.
            if (daily.isSelected())
            {
                cycleType = 0;
                cycleData = 0;
            } else if (weekly.isSelected())
            {
                cycleType = 1;
                // For example, Monday and Wednesday give 0x02 | 0x08 = 0x0A, the mask that
                // setRecurringPage decodes.
                cycleData = (sunday.isSelected() ? 0x01 : 0)
                    | (monday.isSelected() ? 0x02 : 0)
                    | (tuesday.isSelected() ? 0x04 : 0)
                    | (wednesday.isSelected() ? 0x08 : 0)
                    | (thursday.isSelected() ? 0x10 : 0)
                    | (friday.isSelected() ? 0x20 : 0)
                    | (saturday.isSelected() ? 0x40 : 0);
            } else
            {
                cycleType = 2;
                // Monthly cycleData packs the ordinal and the weekday as 7 * ordinal + weekday.
                // The ordinal runs from 1 to 4. For example, "second Tuesday" gives 7*2+2 = 16.
                cycleData = 7 * ((ComboBoxDataString)which.getValue()).choice + ((ComboBoxDataString)weekday.getValue()).choice;
            }

            if (embed == null)
                return new DayBasedRecurrentSchedule(priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, title);
            else
                return new DayBasedRecurrentSchedule(priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, embed);
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    private final class AdvancedRecurrentPage extends WizardPage
    {
        JList month;
        JList dayOfMonth;
        JList weekdayOfMonth;
        JList dayOfWeek;
        JList hour;
        JList minute;
        JRadioButton dayOfMonthButton;
        JRadioButton weekdayOfMonthButton;
        JRadioButton dayOfWeekButton;

        public AdvancedRecurrentPage()
        {
            controlConsoleIndex = 42;
            name = "advancedRecurrent"; //$NON-NLS-1$
        }

        public void createGui(Calendar calendar)
        {
            JComponent panel = pane;
            pane.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

            JTextArea instructions = new JTextArea(TR.get("Select all times that you want the repeating program to be active. Use shift/control keys to highlight multiple values.")); //$NON-NLS-1$
            panel.add(instructions);
            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

            pane = new JPanel();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 4, 0, 4);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 1;
            pane.add(new JLabel(TR.get("Months")), c); //$NON-NLS-1$

            month = new JList(MONTHS);

            int[] monthIndices = new int[12];
            // Index 0 is already 0, so together with these assignments every month is selected.
            monthIndices[1] = 1;
            monthIndices[2] = 2;
            monthIndices[3] = 3;
            monthIndices[4] = 4;
            monthIndices[5] = 5;
            monthIndices[6] = 6;
            monthIndices[7] = 7;
            monthIndices[8] = 8;
            monthIndices[9] = 9;
            monthIndices[10] = 10;
            monthIndices[11] = 11;

            int[] indices = monthIndices;
            month.setSelectedIndices(indices);

            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0;
            c.gridy = 2;
            pane.add(new JScrollPane(month), c);

            ButtonGroup group = new ButtonGroup();

            dayOfWeekButton = new JRadioButton(TR.get("Days of the Week")); //$NON-NLS-1$
            dayOfWeekButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            if (dayOfWeekButton.isSelected())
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
            c.gridx = 1;
            c.gridy = 1;
            pane.add(dayOfWeekButton, c);

            dayOfWeek = new JList(WEEKDAYS);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1;
            c.gridy = 2;
            pane.add(new JScrollPane(dayOfWeek), c);

            dayOfMonthButton = new JRadioButton(TR.get("Days of the Month")); //$NON-NLS-1$
            dayOfMonthButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            if (dayOfMonthButton.isSelected())
                            {
                                dayOfWeek.setEnabled(false);
                                dayOfMonth.setEnabled(true);
                                weekdayOfMonth.setEnabled(false);
                            }
                        }
                    });
            group.add(dayOfMonthButton);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 2;
            c.gridy = 1;
            pane.add(dayOfMonthButton, c);

            dayOfMonth = new JList(DAYS_OF_MONTH);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 2;
            c.gridy = 2;
            pane.add(new JScrollPane(dayOfMonth), c);
            dayOfMonth.setEnabled(false);

            weekdayOfMonthButton = new JRadioButton(TR.get("Weekdays of the Month")); //$NON-NLS-1$
            weekdayOfMonthButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            if (weekdayOfMonthButton.isSelected())
                            {
                                dayOfWeek.setEnabled(false);
                                dayOfMonth.setEnabled(false);
                                weekdayOfMonth.setEnabled(true);
                            }
                        }
                    });
            group.add(weekdayOfMonthButton);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 3;
            c.gridy = 1;
            pane.add(weekdayOfMonthButton, c);

            weekdayOfMonth = new JList(WEEKDAYS_OF_MONTH);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 3;
            c.gridy = 2;
            pane.add(new JScrollPane(weekdayOfMonth), c);
            weekdayOfMonth.setEnabled(false);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 4;
            c.gridy = 1;
            pane.add(new JLabel(TR.get("Hours")), c); //$NON-NLS-1$

            hour = new JList(HOURS);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 4;
            c.gridy = 2;
            pane.add(new JScrollPane(hour), c);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 5;
            c.gridy = 1;
            pane.add(new JLabel(TR.get("Minutes")), c); //$NON-NLS-1$

            minute = new JList(MINUTES);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 5;
            c.gridy = 2;
            pane.add(new JScrollPane(minute), c);

            panel.add(new JScrollPane(pane));
        }

        public int nextPage()
        {
            return PAGE_SEQUENCE;
        }

        public void pushSchedule()
        {
            if (currentPriority > 70)
            {
                currentPriority = 70;
            }
            scheduleStack.add(this);
        }

        public void popSchedule()
        {
            scheduleStack.removeLast();
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            System.out.println("FIXME: implement complex recurrent schedule creation.");
            mediaFetcher.showText(TR.get("Error! Unable to create the complex recurrent schedule."));
            return null;
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Data-driven event: a data source and a value range. The trigger choice can limit it to
     * certain times or dates, which adds a recurrent or singleton page that wraps the event level.
     */
    private final class DataBasedPage extends WizardPage
    {
        JList sourceList;
        JTextArea sourceDescription;
        JSpinner min;
        JSpinner max;
        DataSourceSourceDaemonProtocol sourceDaemon;
        SpinnerNumberModel minModel;
        SpinnerNumberModel maxModel;
        JRadioButton always;
        JRadioButton restrictTimes;
        JRadioButton restrictDates;
        /**
         * Text of the last selected source entry. Only the list listener sets it, and getSchedule
         * passes it to EventSchedule.
         */
        String selectedSource = null;

        public DataBasedPage()
        {
            controlConsoleIndex = 43;
            name = "dataBased"; //$NON-NLS-1$
        }

        @SuppressWarnings("unchecked")
        public void createGui(Calendar c)
        {
            pane.setLayout(new GridBagLayout());
            // The preferred size is the whole console screen.
            pane.setPreferredSize(ControlConsole.screenDimension);

            GridBagConstraints con = new GridBagConstraints();
            con.fill = GridBagConstraints.BOTH;

            // The list uses ControlConsole's shared event list model, not a copy, so it shows
            // whatever that model holds.
            sourceList = new JList(ControlConsole.dataSourcesListModel.eventListModel);
            sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            if (!ControlConsole.classicInterface)
                sourceList.setFixedCellHeight(32);

            JScrollPane scroll_pane = new JScrollPane(sourceList);
            Dimension size = new Dimension(220, 220);
            scroll_pane.setMinimumSize(size);
            scroll_pane.setPreferredSize(size);
            con.gridwidth = 1;
            con.gridheight = 4;
            con.weightx = 0.0;
            con.weighty = 1.0;
            pane.add(scroll_pane, con);

            sourceList.addListSelectionListener(new ListSelectionListener()
                    {
                        public void valueChanged(ListSelectionEvent ev)
                        {
                            // Events fired while the selection is still changing are ignored. Next
                            // is enabled only once a source is actually chosen.
                            if (!ev.getValueIsAdjusting())
                            {
                                Object value = sourceList.getSelectedValue();
                                if (value != null)
                                {
                                    selectedSource = value.toString();
                                    enableNext();
                                    // The description is taken from whichever packet type the
                                    // entry is; other entry types leave the old text in place.
                                    if (value instanceof EventsEventDescriptionPacket)
                                    {
                                        EventsEventDescriptionPacket p = (EventsEventDescriptionPacket) value;
                                        sourceDescription.setText(p.getDescription());
                                        sourceDescription.repaint();
                                    } else if (value instanceof EventsTextSourceInformationPacket)
                                    {
                                        EventsTextSourceInformationPacket p = (EventsTextSourceInformationPacket) value;
                                        sourceDescription.setText(p.getDescription());
                                        sourceDescription.repaint();
                                    } else if (value instanceof EventsGraphicsSourceInformationPacket)
                                    {
                                        EventsGraphicsSourceInformationPacket p = (EventsGraphicsSourceInformationPacket) value;
                                        sourceDescription.setText(p.getDescription());
                                        sourceDescription.repaint();
                                    }
                                } else
                                {
                                    // Clearing the selection disables Next but leaves
                                    // selectedSource unchanged.
                                    disableNext();
                                }
                            }
                        }
                    });

            JComponent vPane = Box.createVerticalBox();
            vPane.setPreferredSize(new Dimension(580, 200));

            JPanel limitsPane = new JPanel();
            limitsPane.setLayout(new GridLayout(2, 2));
            limitsPane.setMaximumSize(new Dimension(580, 200));
            con.gridheight = 1;
            con.gridwidth = GridBagConstraints.REMAINDER;
            con.weightx = 1.0;
            con.weighty = 0.0;
            pane.add(limitsPane, con);

            JLabel label = new JLabel(TR.get("Minimum value: ")); //$NON-NLS-1$
            limitsPane.add(label);

            // Minimum and maximum both cover the full int range, since nothing here bounds source
            // values.
            minModel = new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
            JSpinner spinner = min = new JSpinner(minModel);
            spinner.setUI(new InlineSpinnerUI(spinner));
            limitsPane.add(spinner);

            limitsPane.add(new JLabel(TR.get("Maximum value: "))); //$NON-NLS-1$

            // The maximum is tied to the minimum model so that the range stays ordered.
            maxModel = new SpinnerModels.LaterNumbers(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, minModel);
            spinner = max = new JSpinner(maxModel);
            spinner.setUI(new InlineSpinnerUI(spinner));
            limitsPane.add(spinner);

            sourceDescription = new JTextArea(TR.get("Please select a data source.")); //$NON-NLS-1$
            sourceDescription.setPreferredSize(new Dimension(500, 8000));
            sourceDescription.setMaximumSize(new Dimension(500, 8000));
            sourceDescription.setEditable(false);
            sourceDescription.setLineWrap(true);
            sourceDescription.setWrapStyleWord(true);
            sourceDescription.setHighlighter(null);
            sourceDescription.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            con.gridheight = 3;
            con.gridwidth = GridBagConstraints.REMAINDER;
            con.weightx = 1.0;
            con.weighty = 1.0;
            pane.add(sourceDescription, con);

            vPane = null;

            ButtonGroup restrictionGroup = new ButtonGroup();
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            con.gridwidth = GridBagConstraints.REMAINDER;
            con.gridheight = 1;
            con.weightx = 1.0;
            con.weighty = 0.0;
            pane.add(p, con);

            p.add(Box.createHorizontalGlue());
            p.add(new JLabel(TR.get("trigger: "))); //$NON-NLS-1$

            JRadioButton radio = always = new JRadioButton(TR.get("Always"));
            radio.setMargin(ControlConsole.buttonMargins);
            p.add(radio);
            restrictionGroup.add(radio);

            radio = restrictTimes = new JRadioButton(TR.get("Certain times")); //$NON-NLS-1$
            radio.setMargin(ControlConsole.buttonMargins);
            p.add(radio);
            restrictionGroup.add(radio);

            radio = restrictDates = new JRadioButton(TR.get("Certain dates")); //$NON-NLS-1$
            radio.setMargin(ControlConsole.buttonMargins);
            p.add(radio);
            restrictionGroup.add(radio);

            p.add(Box.createHorizontalGlue());
            // always is selected once the group is built. setSchedule and the setRecurringPage and
            // setSingletonPage methods may change it afterwards.
            always.setSelected(true);
        }

        /**
         * Enables Next when a source is already selected. Otherwise the button keeps its state,
         * which the list listener controls.
         */
        public void showPage(boolean forward)
        {
            if (sourceList.getSelectedValue() != null)
            {
                enableNext();
            }
        }

        public int nextPage()
        {
            // Time and date restrictions add a recurrent or singleton page, and that page wraps
            // the event schedule.
            if (restrictTimes.isSelected()) {
                return PAGE_RECURRENT;
            }
            if (restrictDates.isSelected()) {
                return PAGE_SINGLETON;
            }

            return PAGE_SEQUENCE;
        }

        /**
         * Caps the suggestion at 30, lower than the 70 used by the date and time pages, and always
         * requires a priority.
         */
        public void pushSchedule()
        {
            if (currentPriority > 30)
            {
                currentPriority = 30;
            }
            needsPriority = true;
            scheduleStack.add(this);
        }

        /**
         * Clears needsPriority and resets the suggestion to 100, as RecurrentPage does.
         */
        public void popSchedule()
        {
            needsPriority = false;
            scheduleStack.removeLast();
            currentPriority = 100;
        }

        /**
         * Limits come from the spinner models, so the values used are those last committed by the
         * spinners.
         */
        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            if (embed == null) {
                return new EventSchedule(priority, this.selectedSource, ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, title);
            }
            else {
                return new EventSchedule(priority, this.selectedSource, ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, embed);
            }
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Picks the sequence to schedule. It lists the library's titles, previews the selected one
     * through a pooled renderer, and can create a new sequence that is saved to the library.
     */
    private final class SequencePage extends WizardPage implements SequenceRequester
    {
        BufferJPanel panel;
        SequenceRenderer renderer;

        public SequencePage()
        {
            controlConsoleIndex = 44;
            name = "sequence"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            panel = new BufferJPanel(boardWidth, boardHeight, ControlConsole.previewPixelWidth, ControlConsole.previewLeftPadding, ControlConsole.previewRightPadding);
            pane.add(panel);
            pane.add(Box.createVerticalStrut(12));
            JButton button = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png")); //$NON-NLS-1$
            button.setMargin(ControlConsole.buttonMargins);
            pane.add(button);
            button.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            // Passes this page as the SequenceRequester for the new sequence.
                            mediaFetcher.getNewSequence("New Message", SequencePage.this);
                        }
                    });
            // The button stays visible but is disabled when the "Local Editing Disabled"
            // configuration is "on".
            if ("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) //$NON-NLS-1$
            {
                button.setEnabled(false);
            }
            pane.add(Box.createVerticalStrut(12));

            sequenceListModel = new DefaultListModel();
            // Placeholder entry that ItemListRunnable removes when it clears the model.
            sequenceListModel.addElement(TR.get("Retrieving sequences...")); //$NON-NLS-1$
            sequenceList = new JList(sequenceListModel);
            sequenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane sp = new JScrollPane(sequenceList);
            sp.setPreferredSize(new Dimension(300, 140));
            pane.add(sp);

            sequenceList.addListSelectionListener(new ListSelectionListener()
                    {
                        public void valueChanged(ListSelectionEvent ev)
                        {
                            if (!ev.getValueIsAdjusting())
                            {
                                Object value = sequenceList.getSelectedValue();
                                if (value != null)
                                {
                                    enableNext();
                                    String title = value.toString();
                                    // The callback is queued under the title before the request is
                                    // sent. This way the item insertion reply for that title
                                    // always finds a waiting action.
                                    itemInsertionQueue.add(title, new AugmentedRunnable()
                                            {
                                                public void run(Object o)
                                                {
                                                    // Receives the item that itemInsertionPacket hands
                                                    // over for this title and shows it through the
                                                    // renderer checked out in showPage.
                                                    renderer.setSequence((Sequence)o);
                                                }
                                            });
                                    try
                                    {
                                        librarian.requestItem(title);
                                    } catch (IOException ex)
                                    {
                                        System.out.println("Error fetching item: " + ex.toString()); //$NON-NLS-1$
                                    }
                                } else
                                {
                                    disableNext();
                                }
                            }
                        }
                    });
        }

        /**
         * A null sequence is treated as handled with nothing to save. An edited buffer whose title
         * is already in the list goes through a title prompt, and any other sequence is saved
         * directly.
         */
        public boolean handleRequestedSequence(final Sequence sequence)
        {
            if (sequence == null)
            {
                return true;
            }

            String seqTitle = sequence.getTitle();

            /* If we just edited and existing message make sure set the title right */
            if ((sequence instanceof SequenceBuffer) && sequenceListModel.contains(seqTitle))
            {
                TextRequester r = new TextRequester()
                {
                    // Holds the title from the previous round. For a title such as Sale, the first
                    // call prompts because lastText is still empty, and returning Sale unchanged
                    // then saves over the old message.
                    String lastText = "";

                    public void handleText(String newText)
                    {
                        // A null text ends the exchange without saving.
                        if (newText == null)
                        {
                            return;
                        }
                        // Getting the same title twice means the user confirmed overwriting the
                        // existing message. A new title that is already in use prompts the user
                        // again.
                        if (newText.equals(lastText))
                        {
                            ((SequenceBuffer) sequence).setTitle(newText);
                            insertIntoLibrary(sequence);
                        } else if ((sequence instanceof SequenceBuffer) && sequenceListModel.contains(newText))
                        {
                            mediaFetcher.getString(pane, TR.get("The message") + " \"" + newText + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$
                        } else
                        {
                            ((SequenceBuffer) sequence).setTitle(newText);
                            insertIntoLibrary(sequence);
                        }
                        lastText = newText;
                    }
                };
                // Starts the exchange with the sequence's own title, so the user sees the
                // overwrite prompt first.
                r.handleText(seqTitle);
                return true;
            } else
            {
                return insertIntoLibrary(sequence);
            }

        }

        /**
         * Returns true once the item has been sent. Whether the library accepted it shows up later
         * as an insertion acknowledgement.
         */
        private boolean insertIntoLibrary(Sequence sequence)
        {
            try
            {
                // The title is recorded before sending. The acknowledgement handler compares
                // against it to decide whether to add and select the new entry in the list.
                expectingSequence = sequence.getTitle();
                librarian.sendItem(sequence);
                return true;
            } catch (IOException ex)
            {
                mediaFetcher.showText(TR.get("Unable to save message:") + " " + ex); //$NON-NLS-1$ //$NON-NLS-1$
                return false;
            }
        }

        /**
         * Goes to the priority page only when a pushed page asked for one; otherwise it goes
         * straight to the finished page.
         */
        public int nextPage()
        {
            if (needsPriority)
            {
                return PAGE_PRIORITY;
            } else
            {
                return PAGE_FINISHED;
            }
        }

        /**
         * Asks for the item list again on every forward visit. The reply refills the list and
         * reselects scheduledSequence.
         */
        public void showPage(boolean forward)
        {
            if (forward)
            {
                try
                {
                    librarian.requestItemList();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (sequenceList.getSelectedValue() != null)
            {
                enableNext();
            } else
            {
                disableNext();
            }
            // A renderer is checked out from the pool every time the page is shown, so it draws
            // the preview panel; it goes back when the page is hidden.
            renderer = SequenceRendererThreadPool.checkOutThread(panel);
            // Passes this ScheduleCreationPanes as the environment, so the renderer gets
            // connections, librarians and the display type from the methods near the end of the
            // class.
            renderer.setParameters(
                panel,
                ControlConsole.fontManager,
                ControlConsole.latency,
                ControlConsole.drawLatency,
                ScheduleCreationPanes.this,
                DisplayController.dc.specialEffects);
        }

        /**
         * Gives the renderer checked out in showPage back to the pool.
         */
        public void hidePane()
        {
            SequenceRendererThreadPool.returnThread(panel);
        }

        public void pushSchedule()
        {
            // This assumes a sequence is selected. showPage keeps Next disabled until one is.
            scheduledSequence = sequenceList.getSelectedValue().toString();
        }

        public void popSchedule()
        {
            // Clears the title chosen when this page was left by Next.
            scheduledSequence = null;
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Lets the user set the schedule priority, starting from the suggestion built up by the pushed
     * pages unless a priority is already set.
     */
    private final class PriorityPage extends WizardPage
    {
        JSpinner spinner;
        PriorityBar bar;

        public PriorityPage()
        {
            controlConsoleIndex = 45;
            name = "priority"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

            pane.add(p);
            p.add(Box.createHorizontalGlue());
            p.add(new JLabel(TR.get("Priority: "))); //$NON-NLS-1$

            // Priority runs from 1 to 100. A lower number takes display precedence.
            spinner = new JSpinner(new SpinnerNumberModel(100, 1, 100, 10));
            spinner.setUI(new InlineSpinnerUI(spinner));
            p.add(spinner);

            // The bar is bound to the spinner and listens to it, so it follows every change of the
            // spinner value.
            bar = new PriorityBar(1, 100, spinner);
            p.add(bar);
            spinner.addChangeListener(bar);

            spinner.setMaximumSize(spinner.getPreferredSize());

            JPanel pn = new JPanel();
            p.add(pn);
            pn.setLayout(new BoxLayout(pn, BoxLayout.PAGE_AXIS));
            pn.add(new JLabel(TR.get("Highest Priority"))); //$NON-NLS-1$
            pn.add(Box.createVerticalGlue());
            pn.add(new JLabel(TR.get("Lowest Priority"))); //$NON-NLS-1$

            p.add(Box.createHorizontalGlue());

            JTextArea instructions = new JTextArea(TR.get("During schedule and/or event overlap, schedules & events with lower priority numbers will be displayed in place of schedules & events with higher priority numbers.  Therefore, the lower the priority number of a schedule/event, the higher it's priority for display.")); //$NON-NLS-1$
            pane.add(instructions);
            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setHighlighter(null);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }

        public void showPage(boolean forward)
        {
            // The default is suggested only when no priority has been set, either from the edited
            // schedule or by an earlier pass through this page.
            if (priority == 0)
                spinner.setValue(Integer.valueOf(currentPriority));
            enableNext();
        }

        public int nextPage()
        {
            return PAGE_FINISHED;
        }

        /**
         * Stores the spinner value. Its range is 1 to 100, so priority is non-zero from then on
         * and later visits keep it instead of the suggestion.
         */
        public void pushSchedule()
        {
            priority = Integer.parseInt(spinner.getValue().toString());
        }

        /**
         * Leaves priority set, so coming back to this page shows the value chosen last.
         */
        public void popSchedule()
        {
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * Last step. Finished assembles, checks and hands on the schedule, and Cancel hands on null.
     */
    private final class FinishedPage extends WizardPage implements ActionListener
    {
        JButton ok;
        JButton cancel;

        public FinishedPage()
        {
            controlConsoleIndex = 46;
            name = "finished"; //$NON-NLS-1$
        }

        public void createGui(Calendar c)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
            pane.add(Box.createVerticalStrut(160));

            JPanel p = new JPanel();
            pane.add(p);

            p.add(Box.createHorizontalGlue());
            JButton button = ok = new JButton(TR.get("Finished")); //$NON-NLS-1$
            button.setMargin(ControlConsole.buttonMargins);
            button.addActionListener(this);
            p.add(button);
            p.add(Box.createHorizontalStrut(32));

            button = cancel = new JButton(TR.get("Cancel")); //$NON-NLS-1$
            button.setMargin(ControlConsole.buttonMargins);
            p.add(button);
            button.addActionListener(this);
            p.add(Box.createHorizontalGlue());
        }

        public void actionPerformed(ActionEvent ev)
        {
            Object source = ev.getSource();
            if (source == ok)
            {
                Schedule schedule = null;
                // Schedules are built in push order, and each page wraps the one built before it.
                // For example, if the stack holds DataBasedPage then SingletonPage, the event
                // schedule is built first and becomes embedded in the singleton schedule.
                Iterator i = scheduleStack.iterator();
                while (i.hasNext())
                {
                    WizardPage page = (WizardPage) i.next();
                    // Every page receives the priority the user chose (or 0 if the priority page
                    // was skipped) and the chosen sequence title. Only the page with no embed uses
                    // the title.
                    schedule = page.getSchedule(priority, schedule, scheduledSequence);
                }

                Schedule conflict = null;

                // The check runs only after a schedule list has been received. Until then
                // schedulerPackets is null and the schedule is saved with no check.
                for (int i1 = 0; schedulerPackets != null && i1 < schedulerPackets.length; i1++)
                {
                    Schedule s = schedulerPackets[i1].getSchedule();
                    if (!s.equals(editingSchedule))
                    {
                        // Unlike the check on the singleton page, this loop does not stop at the
                        // first match. The last conflicting schedule is the one kept.
                        if (schedule.conflicts(s))
                        {
                            conflict = s;
                        }
                    }
                }

                // On a conflict the wizard stays on this page and nothing is handed to the
                // requester.
                if (conflict != null)
                {
                    mediaFetcher.showText(TR.get("The schedule which you are creating conflicts with an existing schedule. You can resolve this by going back and setting the new schedule's priority higher or lower than the existing schedule. You can also go back further and change the new schedule's parameters."));
                } else
                {
                    mediaFetcher.showTemporaryText(TR.get("Saving schedule...")); //$NON-NLS-1$
                    requester.handleRequestedSchedule(schedule);
                }
            }
            // Cancel hands null to the requester whatever the wizard state.
            if (source == cancel)
            {
                requester.handleRequestedSchedule(null);
            }
        }

        /**
         * Disables Next on the last page, since Finished and Cancel end the wizard instead.
         */
        public void showPage(boolean forward)
        {
            disableNext();
        }

        public int nextPage()
        {
            return -1;
        }

        public void pushSchedule()
        {
        }

        public void popSchedule()
        {
        }

        public Schedule getSchedule(int priority, Schedule embed, String title)
        {
            return null;
        }

        public boolean switchTextLanguage()
        {
            return false;
        }

        public void dispose()
        {
            System.out.println("FIXME: implement " + getClass() + ".dispose()!");
        }
    }

    /**
     * The OperatingEnvironment answers for the preview renderer: a local server, the console's
     * connection manager, the display's source daemon and no shared connection.
     */
    public boolean useLocalServer()
    {
        return true;
    }

    public String getRemoteHostName()
    {
        return "localhost"; //$NON-NLS-1$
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
     * These listener and subscription methods accept their arguments and do nothing.
     */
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

    /**
     * Only the first display driver is consulted. A character-cell driver gives "charcell", and
     * any other driver gives "fullmatrix".
     */
    public String getMessageBoardType()
    {
        if (DisplayController.dc.displayDrivers[0].isCharacterCell())
            return "charcell";
        else
            return "fullmatrix";
    }

    public LibrarianProtocol getLibrarian()
    {
        // Each call registers a new local client with the display's librarian server.
        // doneWithLibrarian must be given the same object so that the client is removed again.
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        return llp;
    }

    public void doneWithLibrarian(LibrarianProtocol lp)
    {
        if (lp instanceof LocalLibrarianProtocol)
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
        else
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian"); //$NON-NLS-1$ //$NON-NLS-1$
    }

    /**
     * Cell rectangles of the first display driver.
     */
    public Rectangle[][] getCharacterCells()
    {
        return DisplayController.dc.displayDrivers[0].getCharacterCells();
    }

    /**
     * Handles librarian traffic for the wizard: the protocol handle, item lists, single items and
     * insertion acknowledgements.
     */
    class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        private MyLibrarianPacketHandler()
        {
        }

        /**
         * Stores the protocol and asks for the item list at once, so the sequence list fills as
         * soon as a connection exists.
         */
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
            try
            {
                librarian.requestItemList();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        public void itemListPacket(LibrarianItemListPacket p)
        {
            // Librarian packets arrive off the event thread, so list model updates are moved onto
            // the Swing thread.
            SwingUtilities.invokeLater(new ItemListRunnable(p));
        }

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
                sequenceListModel.clear();
                sequenceListModel.ensureCapacity(sequences.length + 2);

                // The list is sorted so that the ordered insert in insertionAcknowledgementPacket
                // stays correct.
                Arrays.sort(sequences);
                for (int i = 0; i < sequences.length; i++)
                {
                    sequenceListModel.addElement(sequences[i]);
                }
                // Restores the wanted selection after the model is cleared. The selection listener
                // then enables Next and requests the item for the preview.
                sequenceList.setSelectedValue(scheduledSequence, true);
            }
        }

        public void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            // Hands the item to itemInsertionQueue under its title, where SequencePage queued its
            // preview action.
            itemInsertionQueue.runQueue(p.getItem().getTitle(), p.getItem());
        }

        /**
         * Only the acknowledgement for the title in expectingSequence changes the list. For
         * example, with [alpha, Beta, delta] and title gamma the scan stops at delta with index 2,
         * and gamma is inserted between Beta and delta.
         */
        public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
            String title = p.getTitle();
            if (title.equals(expectingSequence))
            {
                expectingSequence = null;
                int index = 0;
                // This finds the position after every entry that sorts at or before the title,
                // ignoring case, so the list stays in order.
                while (index < sequenceListModel.size() && title.compareToIgnoreCase(sequenceListModel.getElementAt(index).toString()) >= 0)
                {
                    index++;
                }
                // The title is inserted only if the entry just before that position is not the
                // same title ignoring case. This avoids a duplicate when an existing message is
                // overwritten.
                if ((index > 0 && title.compareToIgnoreCase(sequenceListModel.getElementAt(index - 1).toString()) != 0) || index == 0)
                    sequenceListModel.add(index, title);
                sequenceList.setSelectedValue(title, true);
            }
        }
    }

    /**
     * Keeps the scheduler protocol and the latest schedule list for the wizard's conflict checks.
     */
    class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        private MySchedulerPacketHandler()
        {
        }

        /**
         * Stores the protocol that showPane calls to request schedule lists.
         */
        public synchronized void setProtocolHandler(SchedulerProtocol protocol)
        {
            scheduler = protocol;
        }

        public synchronized void informationPacket(SchedulerInformationPacket p)
        {
            // This replaces the cached schedule list that the conflict checks in SingletonPage and
            // FinishedPage rely on.
            schedulerPackets = p.getSchedulerPackets();
        }
    }
}
