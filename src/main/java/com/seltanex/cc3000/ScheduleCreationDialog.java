/*
 * Runs a multi-page Swing wizard that builds a Schedule, either one-time, day-based repeating or
 * data-driven, then attaches a message title and a priority, checks the result against existing
 * schedules for conflicts and hands it to a ScheduleRequester. All pages are built up front as
 * cards in one CardLayout. Next asks the current page for the following page's name, calls its
 * pushSchedule and stacks it; Back unstacks a page and calls its popSchedule. Pages share state
 * through outer fields: scheduleStack holds the pages whose settings become nested schedule
 * layers, and priority, currentPriority, needsPriority and scheduledSequence carry choices
 * forward. A nested LibrarianHandler takes librarian packets, fills the message list, feeds the
 * preview renderer and adds newly saved messages.
 */
package com.seltanex.cc3000;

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
import java.awt.Component;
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
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Builds and shows its window from the constructor, so there is no separate open call. The window
 * goes away through Cancel, through closing it, or through a Finished click that passes the last
 * conflict check.
 */
public class ScheduleCreationDialog
{
    // GUI stuff
    private JFrame    frame;
    /**
     * Receives the finished schedule through handleRequestedSchedule, which is called only from
     * the Finished button after the final conflict check finds nothing.
     */
    private final ScheduleRequester requester;
    private JPanel    mainPanel;
 
    /**
     * Each wizard page is a card here under the same name as its key in pages, so one name
     * returned by nextPage both looks up the page and shows its card.
     */
    private CardLayout mainLayout;
    /**
     * Maps "first", "singleton", "recurrent", "advancedRecurrent", "dataBased", "sequence",
     * "priority" and "finished" to their pages, filled once in createGui. A name not in the map
     * would leave currentPage null.
     */
    private final Map<String, WizardPage>  pages = new HashMap<String, WizardPage>();
    /**
     * The page whose card is showing; replaced by goNextPage when going forward and by the Back
     * branch of the navigation listener.
     */
    private WizardPage currentPage;
    /**
     * Pages left with Next, oldest first. Back removes the last one and makes it current again,
     * and the Back button is enabled only while this list holds at least one page.
     */
    private final LinkedList<WizardPage> pageStack = new LinkedList<WizardPage>();
    
    /**
     * Pages whose pushSchedule added themselves, in the order visited. FinishedPage builds the
     * innermost schedule from the first entry and wraps it with each later one; the time pages
     * read the first entry to choose the priority for their trial conflict checks.
     */
    private final LinkedList<WizardPage> scheduleStack = new LinkedList<WizardPage>();
    
    private JButton   backButton;
    private JButton   nextButton;
    private JButton   cancelButton;
    
    /**
     * Null until LibrarianHandler.setProtocolHandler runs; the message list request, item fetches
     * and message saves all go through it.
     */
    private LibrarianProtocol librarian;
    
    /**
     * Shows message titles; its model is shared with the librarian handler, which replaces the
     * contents when the item list arrives and inserts newly saved titles.
     */
    private JList<String> sequenceList;
    private DefaultListModel<String> sequenceListModel;
       
    /**
     * Board dimensions passed to getPixelDisplaySizes and BufferJPanel to size the message
     * preview.
     */
    private final int boardWidth;
    private final int boardHeight;
    /**
     * Handed to the preview renderer on the message page.
     */
    private final DisplayFontManager fontManager;
    
    /**
     * Priority chosen for the schedule, where 0 means none chosen yet. It starts as the edited
     * schedule's priority, is overwritten when Next leaves the priority page, and wins over
     * currentPriority in the final build whenever it is not 0.
     */
    private int priority = 0;
    /**
     * Default offered on the priority page. It starts at 100, and each time page lowers it to 70
     * and the data page to 30 when pushed; popSchedule on the one-time, repeating and data pages
     * sets it back to 100.
     */
    private int currentPriority = 100;
    /**
     * Title of the message shown while the schedule is active. It comes from the edited schedule,
     * then from the message page's selection when Next is pressed there, and is null again after
     * Back to that page.
     */
    private String scheduledSequence = null;
    /**
     * Decides whether the message page leads to the priority page or straight to the finished
     * page. Set when the repeating or data page is pushed, or the one-time page with an end date.
     */
    private boolean needsPriority = false;
   
    /**
     * Its eventListModel supplies the data sources listed on the data-driven page.
     */
    private final DataSourcesListModel dataSourcesListModel;
    
    /**
     * Passed to the preview renderer.
     */
    private final OperatingEnvironment environment;
    /**
     * Provides choice and text dialogs, message creation and display sizing. It also shows the
     * conflict and save-error messages.
     */
    private final MediaFetcher mediaFetcher;
    
    /**
     * Title of the message last sent to the librarian. An insertion acknowledgement is acted on
     * only when its title equals this, and the field is cleared once matched.
     */
    private String expectingSequence = null;
    /**
     * Packet callbacks for the librarian protocol; Cancel and a successful Finished remove it from
     * the librarian.
     */
    public LibrarianHandler librarianPacketHandler = new LibrarianHandler();
    
    /**
     * Holds actions keyed by message title that run when the librarian delivers an item with that
     * title; the message list uses it to load the selected message into the preview.
     */
    private final MappedActionQueue<Sequence> itemInsertionQueue = new MappedActionQueue<Sequence>();
    
    /**
     * The schedule being edited, or null when creating one. Every conflict scan skips existing
     * schedules equal to it, so an edit is not reported as conflicting with its own earlier form.
     */
    private Schedule editingSchedule = null;
    /**
     * Existing schedules for the conflict scans, time-based first and data-based second; each scan
     * stops at the first conflict.
     */
    private final List<Schedule> timeBasedSchedules;
    private final List<Schedule> dataBasedSchedules;
    
    /**
     * wizardPage is used as the interface type: 0 offers all three kinds on the first page, 1 only
     * one-time and repeating, and 2 only data-driven, opening directly on the data page. For a
     * non-null schedule, its priority and message title are copied before the pages are built, so
     * the priority page and the message list can restore them.
     */
    public ScheduleCreationDialog(MediaFetcher fetcher, int wizardPage, Schedule schedule, Calendar calendar, ScheduleRequester requester, int boardWidth, int boardHeight, DisplayFontManager theFontManager, DataSourcesListModel dataSourcesListModel, List<Schedule> timeBasedSchedules, List<Schedule> dataBasedSchedules, OperatingEnvironment environment)
    {
        this.mediaFetcher = fetcher;
        this.requester = requester;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.fontManager = theFontManager;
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
        // Built last, so every final field is already set when the page builders read it.
        createGui( wizardPage, schedule, calendar );
    }
    
    /**
     * calendar supplies the default start time for new schedules; null falls back to the current
     * time.
     */
    public void createGui( int interfaceType, Schedule schedule, Calendar calendar )
    {
    	if(calendar == null)
    		calendar = Calendar.getInstance();
        
        // setup the main frame
        frame = new JFrame(TR.get("Create a Schedule"));
        // Closing the window disposes it, which fires windowClosed and so stops the preview
        // renderer that the message page registers.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        
        // The page cards and the navigation row are stacked vertically directly in the root pane.
        Container pane = frame.getRootPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        // panel to hold the individual pages
        mainPanel = new JPanel();
        mainLayout = new CardLayout();
        mainPanel.setLayout(mainLayout);
        pane.add(mainPanel);
        
        // first page
        WizardPage page;
        // Each page is registered under its name, added as a card under that same name, and then
        // builds its controls from the edited schedule and calendar. The first page also receives
        // the interface type so it knows which choices to offer.
        page = new FirstPage(interfaceType);
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new SingletonPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new RecurrentPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new AdvancedRecurrentPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new DataBasedPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        // SequencePage's builder adds a window listener to frame, so the frame has to exist before
        // this point.
        page = new SequencePage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new PriorityPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        page = new FinishedPage();
        pages.put(page.getName(), page);
        mainPanel.add(page.getPane(), page.getName());
        page.createGui(schedule, calendar);
        
        // interface type 2 only offers data-driven events
        if( interfaceType == 2 || (schedule != null && schedule.isDataDriven()) )
        {
        	// Starting here leaves pageStack empty, so Back stays disabled and the first page's
        	// choices cannot be reached.
        	this.currentPage = pages.get("dataBased");
        	mainLayout.show(mainPanel, "dataBased");
        }
        else
        {
	        this.currentPage =  pages.get("first");
	        mainLayout.show(mainPanel, "first");
        }
        
        // setup the navigation buttons panel
        JPanel navButtonPane = new JPanel();
        pane.add(navButtonPane);
        navButtonPane.setLayout(new BoxLayout(navButtonPane, BoxLayout.LINE_AXIS));
        
        // back button
        backButton = new JButton(TR.get("Back"));
        navButtonPane.add(backButton);
        // false makes this listener act as Back.
        backButton.addActionListener(new NavigationButtonsListener(false));
        // Back starts disabled because pageStack is still empty.
        backButton.setEnabled(false);
        
        // glue
        navButtonPane.add(Box.createHorizontalGlue());
        
        // cancel button
        cancelButton = new JButton(TR.get("Cancel"));
        navButtonPane.add(cancelButton);
        cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    // No schedule reaches the requester; disposing fires windowClosed, which stops
                    // the preview renderer.
                    frame.dispose();
                    // librarian is set only when the protocol handler is attached.
                    if( librarian != null )
                        librarian.removeListener(librarianPacketHandler);
                }
            });
        
        // glue
        navButtonPane.add(Box.createHorizontalGlue());
        
        // next/save button
        nextButton = new JButton(TR.get("Next"));
        navButtonPane.add(nextButton);
        // true makes this listener act as Next. It starts disabled, and the current page's
        // showPage decides whether to turn it on.
        nextButton.addActionListener(new NavigationButtonsListener(true));
        nextButton.setEnabled(false);
        // Called only after nextButton exists. enableNext ignores a null button, so selection
        // events fired while pages were built, such as the data page restoring its source, had no
        // effect, and this call sets the first page's Next state.
        currentPage.showPage();
        
        frame.setSize(760,500);

        
        frame.setVisible(true);
        
    }

    // ========================================================================
    // Listener support methods
    // ========================================================================
    

    private final void enableNext()
    {
        // Guarded because page builders can fire selection listeners before the navigation buttons
        // are created.
        if (nextButton != null)
        {
            nextButton.setEnabled(true);
        }
    }
    
    private final void disableNext()
    {
        if (nextButton != null)
        {
            nextButton.setEnabled(false);
        }
    }
    
    // performs essential navigation tasks
    // since it is possible for a page to have zero next pages
    // it is crucial that pages seperate out information collection (used to generate schedules)
    // and page navigation. So the schedules are collected in the pushSchedule and popSchedule functions
    // while the next pages are figured out in the nextPage function
    private final class NavigationButtonsListener implements ActionListener
    {
        /**
         * true for Next, false for Back.
         */
        boolean next;
        
        public NavigationButtonsListener( boolean next )
        {
            this.next = next;
        }
        
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            if (next)
            {
                // An empty name means the page has opened a conflict question; moving on is left
                // to that question's Continue handler, which calls goNextPage itself.
                String np = currentPage.nextPage();
                // if in the middle of showing a dialog
                // defer processing of the next page
                if( !np.equals("") )
                {
                    // push current schedule on to a stack of schedules
                    // we will use it when the finished button is pressed
                    goNextPage( np );
                }
            }
            else
            {                    
                // remove the schedule at this page
                if( pageStack.size() > 0 )
                {
                    // The page returned to is the one whose pushSchedule ran when it was left, so
                    // calling its popSchedule is the counterpart of that push, such as removing
                    // its scheduleStack entry or clearing the message title.
                    currentPage = pageStack.removeLast();
                    currentPage.popSchedule();
                }
            }
            if( pageStack.size() > 0 )
                backButton.setEnabled(true);
            else
                backButton.setEnabled(false);
            // Next is always turned off first and then turned back on by the shown page's
            // showPage, so pages that need a selection keep it off until one exists.
            nextButton.setEnabled(false);
            currentPage.showPage();
            // The card is switched only after showPage has updated the page's state and Next.
            mainLayout.show(mainPanel, currentPage.getName());
        }
    }
    
    /**
     * Changes state only: the page being left records its contribution, goes on pageStack for
     * Back, and the named page becomes current. Showing its card is done by the navigation
     * listener.
     */
    private void goNextPage( String nextPage )
    {
        // push current schedule on to a stack of schedules
        // we will use it when the finished button is pressed
        currentPage.pushSchedule();
        pageStack.add(currentPage);
        currentPage = pages.get(nextPage); 
    }
    
    // ========================================================================
    // Classes for wizard pages
    // ========================================================================
 
    abstract private class WizardPage
    {
        /**
         * Root panel of the page, added to the card layout under name.
         */
        protected JComponent pane;        
        /**
         * Card name and map key, set by each subclass constructor.
         */
        protected String name;
        
        public WizardPage()
        {
            this.pane = new JPanel();
            pane.setBorder(BorderFactory.createEmptyBorder(30,30,30,30));
        }
        
        /**
         * Returns the following page's name, or an empty string to stay on this page.
         */
        public abstract String nextPage();
        /**
         * Called when Next leaves this page; records what the page adds to the final schedule.
         */
        public abstract void pushSchedule();
        /**
         * Called when Back returns to this page, as the counterpart of its pushSchedule.
         */
        public abstract void popSchedule();
        
        /**
         * Builds this page's schedule layer at the given priority. With embed null it is the
         * innermost schedule carrying title; otherwise it wraps embed. Pages that add no layer
         * return null.
         */
        public abstract Schedule getSchedule( int priority, Schedule embed, String title );
        
        /**
         * Builds the page's controls and preloads them from the edited schedule when it is of a
         * matching kind.
         */
        public abstract void createGui(Schedule schedule, Calendar calendar);
        
        public void showPage()
        {
        	// most pages enable the next button when shown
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
    
    // intro page
    private final class FirstPage extends WizardPage
    {
        /**
         * Only the buttons the interface type allows are created; the rest stay null, which
         * nextPage checks before reading them.
         */
        JRadioButton singleton, recurrent, dataBased;
        int interfaceType;
        
        public FirstPage(int interfaceType)
        {
            super();
            this.name = "first";
            this.interfaceType = interfaceType;
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
            

            // put the buttons in their own panel 
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
            pane.add(Box.createHorizontalGlue());
            pane.add(p);
            
            // setup button group
            ButtonGroup group = new ButtonGroup();
            
            
            // Types 0 and 1 offer the two time-based choices.
            if( interfaceType == 0 || interfaceType == 1 )
            {
	            // one-time schedule button
	            AbstractButton button = singleton = new JRadioButton(TR.get("One-time Schedule"));
	            // One-time is preselected for a new schedule, or for a one-time schedule that
	            // wraps nothing and is not data-driven.
	            if( schedule == null || ((schedule instanceof SingletonSchedule) && (((SingletonSchedule)schedule).embededSchedule == null) && !schedule.isDataDriven()))
	            	button.setSelected(true);
	            group.add(button);
	            p.add(button);  
	            
	            // repeating schedule button
	            button = recurrent = new JRadioButton( TR.get("Repeating Schedule") );
	            if( schedule != null )
	            {
	            	// Repeating is preselected for a repeating schedule, or for a one-time
	            	// schedule wrapping one, that is a repeat restricted to dates.
	            	if ( ((schedule instanceof DayBasedRecurrentSchedule) || ((schedule instanceof SingletonSchedule) && (((SingletonSchedule)schedule).embededSchedule instanceof DayBasedRecurrentSchedule))) && !schedule.isDataDriven())
	            		button.setSelected(true);
	            }
	            group.add(button);
	            p.add(button);
            }
            
       
            // Types 0 and 2 offer the data-driven choice.
            if( interfaceType == 0 || interfaceType == 2 )
            {
	            // data-based event button
	            AbstractButton button = dataBased = new JRadioButton(TR.get("Data-driven Event"));
	            if( schedule != null && schedule.isDataDriven() )
	            	button.setSelected(true);
	            group.add(button);
	            p.add(button);
            }
            
            
            pane.add(Box.createHorizontalGlue());
        }
        
        @Override
        public String nextPage()
        {
            // Falls through to the data page when neither time-based button is selected; this
            // covers interface type 2 and an edited schedule that matched no button.
            if (singleton != null && singleton.isSelected())
            {
                return "singleton";
            }
            else if (recurrent != null && recurrent.isSelected())
            {
                return "recurrent";
            }
            else
            {
                return "dataBased";
            }
        }
        
        /**
         * This page adds no schedule layer, so it never enters scheduleStack and its push and pop
         * do nothing.
         */
        @Override
        public void pushSchedule()
        {
        }
        
        @Override
        public void popSchedule()
        {
        }
        
        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            return null;
        }
    }
    
    /**
     * Month names with choice numbers 0 to 11, the same numbering java.util.Calendar uses for
     * months; listed on the advanced recurrence page.
     */
    private final ComboBoxDataString[] MONTHS = {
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
            new ComboBoxDataString(TR.get("December"), 11)
        };
    
    
    /**
     * Collects a start and an optional end date and time. It is used alone for a one-time
     * schedule, or after the repeating page to restrict the repeat to a date range.
     */
    private final class SingletonPage extends WizardPage
    {
        // start and end date/time spinners
        private JSpinner dayInput, endDayInput;
        private JSpinner monthInput, endMonthInput;
        private JSpinner yearInput, endYearInput;
        private JSpinner hourInput, endHourInput;
        private JSpinner minuteInput, endMinuteInput;
        
        // different types of end dates
        private JRadioButton noEndDate, endDate;

        public SingletonPage()
        {
            super();
            this.name = "singleton";
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            // If the schedule is a singleton schedule, use it to initialize the starting and ending times and dates.
        	//
        	Calendar startTime;
        	Calendar endTime;
        	// Any one-time schedule loads its stored times, including one that wraps a repeat.
        	// Otherwise the given calendar is the start and the end is ten minutes (600,000 ms)
        	// later.
        	if( ! (schedule instanceof SingletonSchedule) )
        	{
        		startTime = calendar;
        		endTime = Calendar.getInstance();
        		endTime.setTimeInMillis(startTime.getTimeInMillis() + (1000*60*10)); // default end time is 10 minutes after the start time.
        	}
        	else
        	{
        		SingletonSchedule ss = (SingletonSchedule)schedule;
        		startTime = Calendar.getInstance();
        		// Stored times are in seconds, so they are scaled to milliseconds here;
        		// getSchedule divides by 1000 on the way back.
        		startTime.setTimeInMillis(ss.getStartDate() * 1000L);
        		endTime = Calendar.getInstance();
        		// A stored end of 0 means no end date. The end spinners still get start plus ten
        		// minutes, and the no-end button is clicked at the end of this method.
        		if( ss.getEndDate() == 0 )
        			endTime.setTimeInMillis(startTime.getTimeInMillis() + (1000*60*10));
        		else
        			endTime.setTimeInMillis(ss.getEndDate() * 1000L);
        	}
        	
        	int year = startTime.get(Calendar.YEAR);
            
            // lay out the start time fields
            JPanel startPane = new JPanel();
            pane.add(startPane);
            startPane.setLayout(new BoxLayout(startPane, BoxLayout.LINE_AXIS));
            
            startPane.add(new JLabel(TR.get("Starting date: ")));
            
            // The year cannot go below the start year shown, and can go up to 1000 years later.
            SpinnerNumberModel yearInputModel = new SpinnerNumberModel(year, year, year+1000, 1);
            // Each smaller unit's model is built with the model of the next larger one: year to
            // month to day to hour to minute.
            SpinnerNumberModel monthInputModel = new SpinnerModels.LinkedNumbers(startTime.get(Calendar.MONTH), 0, 11, 1, yearInputModel);
            // Days run 1 to 31 in every month. getSchedule hands the values to GregorianCalendar,
            // which is lenient by default and rolls an overflowing day forward, so 31 April
            // becomes 1 May.
            SpinnerNumberModel dayInputModel = new SpinnerModels.LinkedNumbers(startTime.get(Calendar.DAY_OF_MONTH), 1, 31, 1, monthInputModel);
            SpinnerNumberModel hourInputModel = new SpinnerModels.LinkedNumbers(startTime.get(Calendar.HOUR_OF_DAY), 0, 23, 1, dayInputModel );
            SpinnerNumberModel minuteInputModel = new SpinnerModels.LinkedNumbers(startTime.get(Calendar.MINUTE), 0, 59, 1, hourInputModel );
            
            
            dayInput = new JSpinner( dayInputModel );
            startPane.add(dayInput);
            dayInput.setMaximumSize(dayInput.getPreferredSize());
            
            monthInput = new JSpinner( monthInputModel );
            startPane.add(monthInput);
            // The model keeps months as 0 to 11, matching Calendar; the MonthSpinnerEditor handles
            // how they are displayed.
            monthInput.setEditor(new MonthSpinnerEditor(monthInput));
            monthInput.setMaximumSize(dayInput.getPreferredSize());
            
            yearInput = new JSpinner( yearInputModel );
            startPane.add(yearInput);
            yearInput.setMaximumSize(yearInput.getPreferredSize());
            
            // Time stuff
            startPane.add(new JLabel(TR.get(" at ")));
            hourInput = new JSpinner( hourInputModel );
            startPane.add(hourInput);
            hourInput.setMaximumSize(hourInput.getPreferredSize());
            
            startPane.add(new JLabel(":"));
            minuteInput = new JSpinner( minuteInputModel );
            startPane.add(minuteInput);
            minuteInput.setMaximumSize(minuteInput.getPreferredSize());
            
            // label for start time am/pm
            final JLabel	startAmPm;
            // The label repeats the 24-hour start time in AM/PM form.
            startAmPm = new JLabel(" ("+TimeUtilities.formatTimeAmPm( startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE) )+")");
            startPane.add(startAmPm);
            startPane.add(Box.createHorizontalGlue());
            
            // listen for spinner changes to update the start time am/pm
            final class StartAmPm implements ChangeListener	{
                @Override public void stateChanged(ChangeEvent ev) {
                	// Values are read through toString and parsed, so the listener does not depend
                	// on which Number type the models hold.
                	int sHour = Integer.parseInt(hourInput.getValue().toString());
                	int sMinute = Integer.parseInt(minuteInput.getValue().toString());
                	startAmPm.setText(" ("+TimeUtilities.formatTimeAmPm(sHour,sMinute)+")");
                } }
            
            // One listener instance serves both spinners and recomputes from both values each
            // time.
            final StartAmPm startAmPmInstance = new StartAmPm();
            hourInput.addChangeListener(startAmPmInstance);
            minuteInput.addChangeListener(startAmPmInstance);
 
            

            //
            // lay out the end time fields
            //
            
            JPanel secondPane = new JPanel();   //This pane is going to have two radio buttons. This one is for "no end date".
            pane.add(secondPane);
            secondPane.setLayout(new BoxLayout(secondPane, BoxLayout.LINE_AXIS));
            secondPane.setBorder(BorderFactory.createEmptyBorder(25, 0, 5, 0));
            ButtonGroup group = new ButtonGroup();
            
            // Choosing no end date disables all five end spinners; getSchedule then stores an end
            // of 0.
            noEndDate = new JRadioButton(TR.get("No end date"));
            noEndDate.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    if ( noEndDate.isSelected() )   {
                        endDayInput.setEnabled(false); endMonthInput.setEnabled(false); endYearInput.setEnabled(false);
                        endHourInput.setEnabled(false); endMinuteInput.setEnabled(false); }}
                });
            
            secondPane.add(noEndDate);
            group.add(noEndDate);
            secondPane.add(Box.createHorizontalGlue());
            
            JPanel thirdPane = new JPanel();      //this pane is going to have the end date and end time fields.
            pane.add(thirdPane);
            thirdPane.setLayout(new BoxLayout(thirdPane,BoxLayout.LINE_AXIS));

            // Selected by default, so a new schedule starts with an end date and the end spinners
            // enabled.
            endDate = new JRadioButton(TR.get("End date: "));
            endDate.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    if ( endDate.isSelected() )   {
                        endDayInput.setEnabled(true); endMonthInput.setEnabled(true); endYearInput.setEnabled(true);
                        endHourInput.setEnabled(true); endMinuteInput.setEnabled(true); }}
                });
            
            thirdPane.add(endDate);
            group.add(endDate);
            endDate.setSelected(true);
            
            // year is reused for the end date, so the end year spinner starts at the end year and
            // cannot go below it.
            year = endTime.get(Calendar.YEAR);
            
                      
            // The end year model is given the start year model, and each end model below also gets
            // the matching start models, which ties the end fields to the start fields.
            SpinnerNumberModel endYearInputModel = new SpinnerModels.LaterNumbers(year, year, year+1000, 1,yearInputModel);
            SpinnerNumberModel endMonthInputModel = new SpinnerModels.LinkedNumbers(endTime.get(Calendar.MONTH), 0, 11, 1, endYearInputModel, yearInputModel, endYearInputModel, monthInputModel);
            SpinnerNumberModel endDayInputModel = new SpinnerModels.LinkedNumbers(endTime.get(Calendar.DAY_OF_MONTH), 1, 31, 1,  endMonthInputModel, monthInputModel, endMonthInputModel, dayInputModel);
            SpinnerNumberModel endHourInputModel = new SpinnerModels.LinkedNumbers(endTime.get(Calendar.HOUR_OF_DAY), 0, 23, 1, endDayInputModel, dayInputModel, endDayInputModel, hourInputModel );
            SpinnerNumberModel endMinuteInputModel = new SpinnerModels.LinkedNumbers(endTime.get(Calendar.MINUTE), 0, 59, 1, endHourInputModel, hourInputModel, endHourInputModel, minuteInputModel );
            
            
            endDayInput = new JSpinner( endDayInputModel );
            thirdPane.add(endDayInput);
            endDayInput.setMaximumSize(endDayInput.getPreferredSize());
            
            endMonthInput = new JSpinner( endMonthInputModel );
            endMonthInput.setEditor(new MonthSpinnerEditor(endMonthInput));
            thirdPane.add(endMonthInput);
            endMonthInput.setMaximumSize(endDayInput.getPreferredSize());

            endYearInput = new JSpinner( endYearInputModel );
            endYearInput.setMaximumSize(endYearInput.getPreferredSize());
            thirdPane.add(endYearInput);

            // Time stuff
            thirdPane.add(new JLabel(TR.get(" at ")));
            
            endHourInput = new JSpinner( endHourInputModel );
            endHourInput.setMaximumSize(endHourInput.getPreferredSize());
            thirdPane.add(endHourInput);
            
            thirdPane.add(new JLabel(":"));
            endMinuteInput = new JSpinner( endMinuteInputModel );
            endMinuteInput.setMaximumSize(endMinuteInput.getPreferredSize());
            thirdPane.add(endMinuteInput);
            
            final JLabel	stopAmPm;
            stopAmPm = new JLabel(" ("+TimeUtilities.formatTimeAmPm( endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE) )+")");
            thirdPane.add(stopAmPm);
            thirdPane.add(Box.createHorizontalGlue());
            
            // listen for spinner changes to update the end time am/pm
            final class StopAmPm implements ChangeListener	{
                @Override public void stateChanged(ChangeEvent ev) {
                	int sHour = Integer.parseInt(endHourInput.getValue().toString());
                	int sMinute = Integer.parseInt(endMinuteInput.getValue().toString());
                	stopAmPm.setText(" ("+TimeUtilities.formatTimeAmPm(sHour,sMinute)+")");
                } }
            
            final StopAmPm stopAmPmInstance = new StopAmPm();
            endHourInput.addChangeListener(stopAmPmInstance);
            endMinuteInput.addChangeListener(stopAmPmInstance);
            
            // doClick runs the no-end-date action listener, so the end spinners are disabled as
            // well as the button being selected; setSelected alone would fire no action event and
            // leave them enabled.
            if( schedule instanceof SingletonSchedule && ((SingletonSchedule)schedule).getEndDate() == 0 )
            	noEndDate.doClick(0);
            
            pane.add(Box.createVerticalGlue());
        }
        
        /**
         * Builds a trial schedule from this page and the pages already stacked, checks it against
         * existing schedules, and then either moves to the message page or asks the user first.
         */
        @Override
        public String nextPage()
        {
            // first make sure there are no conflicts
            Schedule conflict = null;
            
            // The trial priority is 70, or 30 when the first stacked page is the data page.
            int prty = 70;
            
            if( scheduleStack.size() > 0 )
            {
            	if( scheduleStack.getFirst() instanceof DataBasedPage )
            		prty = 30;
            }
            WizardPage page = this;
           	// This page's layer is innermost, with an empty title, and each stacked page wraps it
           	// in order. The wrappers receive scheduledSequence, which at this step is still the
           	// edited schedule's message or null. After the repeating page with restrict checked,
           	// that page wraps this one-time layer.
           	Schedule schedule = page.getSchedule( prty, null, "" );
            for( WizardPage p : scheduleStack )
            {
            	schedule = p.getSchedule(prty, schedule, scheduledSequence);
            }

            // Time-based schedules are scanned first, stopping at the first conflict; the
            // data-based scan below runs only if none was found.
            for( Schedule s : timeBasedSchedules )
            {
            	if( !s.equals(editingSchedule) )	// Ignore the schedule being currently edited.
            	{
	            	if( schedule.conflicts(s) ) 
	            	{
	            		conflict = s;
	            		break;
	            	}
            	}
            }
            if( conflict == null )
            {
                for( Schedule s : dataBasedSchedules )
                {
                	if( !s.equals(editingSchedule) ) // Ignore the schedule being currently edited.
                	{
	                	if( schedule.conflicts(s) ) 
	                	{
	                		conflict = s;
	                		break;
	                	}
                	}
                }
            }
        
            
            if( conflict != null )
            {
            	// Continue advances through goNextPage directly; Change the Dates does nothing and
            	// leaves the user on this page.
            	mediaFetcher.presentChoice( 
            			TR.get("The schedule which you are creating conflicts with an existing schedule.\n(You can still resolve this by setting the current schedule's priority higher or lower than the existing schedule.)\nDo you want to continue anyway?"), 
            			TR.get("Continue"), 
            			TR.get("Change the Dates"),
            			new ChoiceRequester() {
							@Override public void chosenOK() { goNextPage("sequence"); }
							@Override public void chosenCancel() {}
            			}
        			);
            	// The empty name tells the Next listener not to advance on its own.
            	return "";
            }
            else
            {
                return "sequence";
            }
            
        }
        
        /**
         * Going on with an end date requires the priority page. With no end date, needsPriority is
         * left as it was.
         */
        @Override
        public void pushSchedule()
        {
            // if there is an end date then make sure a priority is selected
            if( !noEndDate.isSelected() )
                needsPriority = true;
            
            // Caps the default priority at 70 and keeps any lower cap already set.
            if( currentPriority > 70 )
            	currentPriority = 70;
            
            scheduleStack.add(this);
        }
        
        @Override
        public void popSchedule()
        {
            // Removes this page's entry, which is the last one because pages are pushed and popped
            // in stack order.
            scheduleStack.removeLast();
            currentPriority = 100;
        }
        
        /**
         * Converts the spinners to epoch seconds; a 10:00 start with the default end gives an end
         * 600 seconds later. The calendar uses the default time zone and takes the month model's 0
         * to 11 value directly.
         */
        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
             long startTime = 0;
            long stopTime = 0;
       
            // Now do the start and end times.
            //
            int sDay = ((Number)dayInput.getValue()).intValue();
            int sMonth = ((Number)monthInput.getValue()).intValue();
            int sYear = Integer.parseInt(yearInput.getValue().toString());
            int sHour = Integer.parseInt(hourInput.getValue().toString());
            int sMinute = Integer.parseInt(minuteInput.getValue().toString());
            
            // The calendar's seconds and milliseconds are zero, so dividing by 1000 gives an exact
            // count of seconds on a whole minute.
            startTime = new GregorianCalendar(sYear, sMonth, sDay, sHour, sMinute).getTimeInMillis() / 1000;
            // stopTime stays 0 when no end date is chosen, the same value createGui reads as no
            // end.
            if ( endDate.isSelected() )
            {
                int eDay = ((Number)endDayInput.getValue()).intValue();
                int eMonth = ((Number)endMonthInput.getValue()).intValue();
                int eYear = Integer.parseInt(endYearInput.getValue().toString());
                int eHour = Integer.parseInt(endHourInput.getValue().toString());
                int eMinute = Integer.parseInt(endMinuteInput.getValue().toString());
        
                stopTime = new GregorianCalendar(eYear, eMonth, eDay, eHour, eMinute).getTimeInMillis() / 1000;
            }
            
            // Singleton schedules can be used as templates for embedding into more complex schedules.
            // Only an independent singleton schedule holds a title; otherwise it wraps the embedded schedule.
            if( embed == null )
            {
                return new SingletonSchedule( priority, startTime, stopTime, title );
            }
            else
            {
                return new SingletonSchedule( priority, startTime, stopTime, embed );
            }
        }
    }
      
    /**
     * Weekday names with choice numbers 0 (Sunday) to 6 (Saturday). The same numbering gives the
     * weekly bit positions and the weekday part of the monthly cycleData.
     */
    private final ComboBoxDataString[] WEEKDAYS = {
            new ComboBoxDataString(TR.get("Sunday         "), 0),
            new ComboBoxDataString(TR.get("Monday"), 1),
            new ComboBoxDataString(TR.get("Tuesday"), 2),
            new ComboBoxDataString(TR.get("Wednesday"), 3),
            new ComboBoxDataString(TR.get("Thursday"), 4),
            new ComboBoxDataString(TR.get("Friday"), 5),
            new ComboBoxDataString(TR.get("Saturday"), 6) 
        };
    
    /**
     * Labels 1 to 31 with zero-based choice numbers 0 to 30, built once in the static block.
     */
    private static final ComboBoxDataString[] DAYS_OF_MONTH;
    static {
    	DAYS_OF_MONTH = new ComboBoxDataString[31];
    	for( int i = 0; i < 31; ++i )
    	{
            DAYS_OF_MONTH[i] = new ComboBoxDataString(Integer.toString(i+1), i);
    	}
            
    };
    		
    
    /**
     * The choice number is 7 times the week, counting the first week as 0, plus the weekday from
     * Sunday = 0; Third Wednesday is 7 * 2 + 3 = 17.
     */
    private final ComboBoxDataString[] WEEKDAYS_OF_MONTH = {     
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
            new ComboBoxDataString(TR.get("Fourth Saturday"), 27),
        };
    
    /**
     * These choice numbers start at 1, unlike the other tables. The monthly repeat encodes 7 *
     * ordinal + weekday, so second Tuesday is 7 * 2 + 2 = 16.
     */
    private final ComboBoxDataString[] ORDINAL_CHOICES = {
    		new ComboBoxDataString(TR.get("first          "), 1),
            new ComboBoxDataString(TR.get("second"), 2),
            new ComboBoxDataString(TR.get("third"), 3),
            new ComboBoxDataString(TR.get("fourth"), 4)
        };
   
    // In 24-hour format
    private final static ComboBoxDataString[] HOURS = new ComboBoxDataString[24];   
    static {
    	// Hours below 10 get a leading zero, so the labels read 00 to 23 and each choice number
    	// equals the hour.
    	for( int i = 0; i < 10; ++i)
    	{
    		HOURS[i] = new ComboBoxDataString("0"+i, i);
    	}
    	for( int i = 10; i < 24; ++i )
    	{
    		HOURS[i] = new ComboBoxDataString(Integer.toString(i), i);
    		
    	}
    }    

    private final static ComboBoxDataString[] MINUTES;
    private final static int[] MINUTE_INITIAL_INDICES;
    static {
    	// Minute labels are not zero-padded; each choice number equals the minute, and
    	// MINUTE_INITIAL_INDICES holds each index 0 to 59 in order.
    	MINUTES = new ComboBoxDataString[60];
    	MINUTE_INITIAL_INDICES = new int[60];
    	for( int i = 0; i < 60; ++i )
    	{
    		MINUTES[i] = new ComboBoxDataString(Integer.toString(i), i);
    		MINUTE_INITIAL_INDICES[i] = i;
    	}
    }

    /**
     * Collects a daily time window and a daily, weekly or monthly pattern for a day-based
     * repeating schedule. It can be followed by the one-time page to restrict the repeat to dates.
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
        
        public RecurrentPage()
        {
            super();
            this.name = "recurrent";
        }
        
        @Override
        public void createGui( Schedule schedule, Calendar calendar )
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS) );
        	boolean restricted = false;
        	DayBasedRecurrentSchedule ss = null;
        	
        	int startHourInt;
            int startMinuteInt;
            
            int stopHourInt;
            int stopMinuteInt;

            // An edited schedule fills this page when it is a repeating schedule or wraps one. In
            // the wrapped case restrict is checked, so Next leads through the one-time page again.
            if( (schedule instanceof DayBasedRecurrentSchedule) || ((schedule != null) && (schedule.getEmbededSchedule() instanceof DayBasedRecurrentSchedule)) )
            {
	           	if( schedule.getEmbededSchedule() instanceof DayBasedRecurrentSchedule )
            	{
            		ss = (DayBasedRecurrentSchedule)schedule.getEmbededSchedule();
            		restricted = true;
            	}
	            else
	            {
	            	ss = (DayBasedRecurrentSchedule)schedule;
	            } 
	            
	            startHourInt = ss.startHour;
	            startMinuteInt = ss.startMinute;
	        
	            stopHourInt = ss.stopHour;
	            stopMinuteInt = ss.stopMinute;
            }
            else	// default start/stop times are the given calendar's time
            {
            	// A new schedule starts with both start and stop at the calendar's time.
            	startHourInt = calendar.get(Calendar.HOUR_OF_DAY);
	            startMinuteInt = calendar.get(Calendar.MINUTE);
	            
	            stopHourInt = calendar.get(Calendar.HOUR_OF_DAY);
	            stopMinuteInt = calendar.get(Calendar.MINUTE);
            }
            
            //
            // Start time
            //
            JPanel timePanel = new JPanel();
            pane.add(timePanel);
            timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.LINE_AXIS));

            timePanel.add(new JLabel(TR.get("Start time:")));
            // Only the start hour uses a plain model. The start minute and both stop models are
            // built from it, and the stop hour is a LaterNumbers model given the start hour model.
            SpinnerNumberModel startHourModel = new SpinnerNumberModel(startHourInt, 0, 23, 1);
            startHour = new JSpinner(startHourModel);    
            timePanel.add(startHour);
            
            // The "00" pattern pads single digits, so 7 shows as 07.
            startHour.setEditor(new JSpinner.NumberEditor(startHour, "00"));
            startHour.setMaximumSize(startHour.getPreferredSize());

            
            timePanel.add(new JLabel(":"));
            SpinnerNumberModel startMinuteModel = new SpinnerModels.LinkedNumbers(startMinuteInt, 0, 59, 1, startHourModel );
            startMinute = new JSpinner(startMinuteModel);
            timePanel.add(startMinute);
            
            startMinute.setEditor(new JSpinner.NumberEditor(startMinute, "00"));
            startMinute.setMaximumSize(startMinute.getPreferredSize());
            
           //
           // Stop time
           // 
           timePanel.add(new JLabel(TR.get("   Stop time:")));
           SpinnerNumberModel stopHourModel = new SpinnerModels.LaterNumbers(stopHourInt, 0, 23, 1, startHourModel);
           stopHour = new JSpinner(stopHourModel);    
           timePanel.add(stopHour);
           stopHour.setEditor(new JSpinner.NumberEditor(stopHour, "00"));
           stopHour.setMaximumSize(stopHour.getPreferredSize());
           
           timePanel.add(new JLabel(":"));
           SpinnerNumberModel stopMinuteModel = new SpinnerModels.LinkedNumbers(stopMinuteInt, 0, 59, 1, stopHourModel, startHourModel, stopHourModel, startMinuteModel );
           stopMinute = new JSpinner(stopMinuteModel);
           timePanel.add(stopMinute);
           stopMinute.setEditor(new JSpinner.NumberEditor(stopMinute, "00"));
           stopMinute.setMaximumSize(stopMinute.getPreferredSize());       
            
           timePanel.add(Box.createHorizontalStrut(32));
            
            //
            // Recurrence pattern
            //
           JPanel rp = new JPanel();
           pane.add(rp);
           rp.setLayout(new BoxLayout(rp, BoxLayout.LINE_AXIS));
           
           TitledBorder tb = BorderFactory.createTitledBorder(TR.get("Recurrence Pattern"));
           rp.setBorder(tb);
           
           // Patterns and choices
           JPanel patternPanel = new JPanel();
           rp.add(patternPanel);
           patternPanel.setLayout(new BoxLayout(patternPanel,BoxLayout.PAGE_AXIS));

           // daily (cycle type 0)
           ButtonGroup group = new ButtonGroup();
           AbstractButton button = daily = new JRadioButton( TR.get("Daily"));
           patternPanel.add(button);
           group.add(button);
           // Daily is selected for a new schedule or cycle type 0; weekly is 1 and monthly is 2,
           // the same values getSchedule writes.
           if( ss == null || ss.cycleType == 0 )
           {
        	   button.setSelected(true);
           }
           button.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent ev) {
                   // Each pattern button switches the options card to the panel of the same name.
                   recurrenceLayout.show(recurrencePane, "daily"); }
               });
           
           // weekly (cycle type 1)
           button = weekly = new JRadioButton( TR.get("Weekly") );
           patternPanel.add(button);
           group.add(button);
           if( ss != null && ss.cycleType == 1 )
           {
        	   button.setSelected(true);
           }
           button.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent ev) {
            	   recurrenceLayout.show(recurrencePane, "weekly"); }
               });
           
           // monthly (cycle type 2)
           button = monthly = new JRadioButton( TR.get("Monthly") );
           patternPanel.add(button);
           group.add(button);
           if( ss != null && ss.cycleType == 2 )
           {
        	   button.setSelected(true);
           }
           button.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent ev) {
                   recurrenceLayout.show(recurrencePane, "monthly"); }
               });
           

           
           // add a panel to contain options once the pattern has been selected
           recurrenceLayout = new CardLayout();
           // Cards are keyed daily, weekly and monthly. CardLayout shows the first card added,
           // daily, until a button or the edited schedule picks another.
           recurrencePane = new JPanel(recurrenceLayout);
           rp.add(recurrencePane);
           // put a divider line between the recurrence pattern and the times
           recurrencePane.setBorder(BorderFactory.createMatteBorder( 0, 1, 0, 0, Color.gray));
           
           // no pattern options
           JPanel dailyPanel = new JPanel();
           recurrencePane.add(dailyPanel, "daily");
           
           // weekly pattern options
           JPanel weeklyPanel = new JPanel(new FlowLayout());
           recurrencePane.add(weeklyPanel, "weekly");
           weeklyPanel.add(sunday = new JCheckBox( TR.get("Sunday")));
           weeklyPanel.add(monday = new JCheckBox( TR.get("Monday")));
           weeklyPanel.add(tuesday = new JCheckBox( TR.get("Tuesday")));
           weeklyPanel.add(wednesday = new JCheckBox( TR.get("Wednesday")));
           weeklyPanel.add(thursday = new JCheckBox( TR.get("Thursday")));
           weeklyPanel.add(friday = new JCheckBox( TR.get("Friday")));
           weeklyPanel.add(saturday = new JCheckBox( TR.get("Saturday")));
           
           // Weekly cycleData is a bit mask with bit 0 for Sunday up to bit 6 for Saturday; 42 (2
           // + 8 + 32) checks Monday, Wednesday and Friday.
           if( ss != null && ss.cycleType == 1 ) 
           {
            	if( (ss.cycleData & (1 << 0)) != 0 )
            		sunday.setSelected(true);
            
            	if( (ss.cycleData & (1 << 1)) != 0 )
            		monday.setSelected(true);
            	
            	if( (ss.cycleData & (1 << 2)) != 0 )
            		tuesday.setSelected(true);
                
            	if( (ss.cycleData & (1 << 3)) != 0 )
            		wednesday.setSelected(true);
            	
            	if( (ss.cycleData & (1 << 4)) != 0 )
            		thursday.setSelected(true);
                
            	if( (ss.cycleData & (1 << 5)) != 0 )
            		friday.setSelected(true);
            	
            	if( (ss.cycleData & (1 << 6)) != 0 )
            		saturday.setSelected(true);
            	
            	recurrenceLayout.show(recurrencePane,"weekly");
            }
           
           // monthly pattern options
           JPanel monthPanel = new JPanel();
           recurrencePane.add(monthPanel, "monthly");
           monthPanel.add(new JLabel(TR.get("every ")));
           monthPanel.add(which = new JSpinner(new SpinnerListModel(ORDINAL_CHOICES)));
           monthPanel.add(weekday = new JSpinner(new SpinnerListModel(WEEKDAYS)));
           monthPanel.add(new JLabel(TR.get(" of the month.")));
           if( ss != null && ss.cycleType == 2 ) 
           {
        	   // Decodes monthly cycleData into ordinal and weekday. For 16, 16 / 7 - 1 = 1
        	   // selects second and 16 % 7 = 2 selects Tuesday. A value below 7 gives index -1 and
        	   // throws; the exception is printed and both spinners keep their first entries.
        	   try
        	   {
        		   // ordinal choices are numbered from 1
        		   which.setValue(ORDINAL_CHOICES[ss.cycleData/7 - 1]);
        		   weekday.setValue(WEEKDAYS[ss.cycleData%7]);
        	   }
        	   catch( Exception ex )
        	   {
        		   ex.printStackTrace();
        	   }
        	   recurrenceLayout.show(recurrencePane, "monthly");
        	   
           }
           
           // If this recurrence is going to have editable end dates, then first to come up will let the user choose the recurrence pattern
           // AFTER which they will insinuate that the end dates are also editable.
           pane.add(restrict = new JCheckBox(TR.get("Restrict recurrance to certain dates")));
           restrict.setAlignmentX(0.9f);
           // Checked when the edited schedule is a one-time schedule wrapping this repeat, so the
           // date layer is offered again.
           if( restricted )
           {
        	   restrict.setSelected(true);
           }

        }
        
        @Override
        public String nextPage()
        {
        	// Declared final so the Continue handler below can go to the same page.
        	final String next_page;
        	// Restrict leads to the one-time page, which adds a date-range layer; otherwise the
        	// wizard goes straight to the message page.
        	if ( restrict.isSelected() )
                next_page = "singleton";
            else
                next_page = "sequence";
            
            Schedule conflict = null;
            
            // Same trial priority and nesting as the one-time page's check: this page's layer is
            // innermost and the stacked pages wrap it.
            int prty = 70;
            
            if( scheduleStack.size() > 0 )
            {
            	if( scheduleStack.getFirst() instanceof DataBasedPage )
            		prty = 30;
            }
            WizardPage page = this;
           	Schedule schedule = page.getSchedule( prty, null, "" );
            for( WizardPage p : scheduleStack )
            {
            	schedule = p.getSchedule(prty, schedule, scheduledSequence);
            }

            for( Schedule s : timeBasedSchedules )
            {
            	if( !s.equals(editingSchedule) )	// Ignore the schedule being currently edited.
            	{
	            	if( schedule.conflicts(s) ) 
	            	{
	            		conflict = s;
	            		break;
	            	}
            	}
            }
            if( conflict == null )
            {
                for( Schedule s : dataBasedSchedules )
                {
                	if( !s.equals(editingSchedule) )	// Ignore the schedule being currently edited.
                	{
	                	if( schedule.conflicts(s) ) 
	                	{
	                		conflict = s;
	                		break;
	                	}
                	}
                }
            }
        
            
            if( conflict != null )
            {
            	mediaFetcher.presentChoice( 
            			TR.get("The schedule which you are creating conflicts with an existing schedule.\n(You can still resolve this by setting the current schedule's priority higher or lower than the existing schedule.)\nDo you want to continue anyway?"), 
            			TR.get("Continue"), 
            			TR.get("Change the Dates"),
            			new ChoiceRequester() {
							// Continue goes to the page chosen at the top of this method.
							@Override public void chosenOK() { goNextPage(next_page); }
							@Override public void chosenCancel() {}
            			}
        			);
            	return "";
            }
            else
            {
                return next_page;
            }
            
        }
        
        @Override
        public void pushSchedule()
        {
            // A repeating schedule always goes through the priority page.
            needsPriority = true;
            
            if( currentPriority > 70 )
            	currentPriority = 70;
            
            scheduleStack.add(this);
        }
        
        @Override
        public void popSchedule()
        {
            // Counterpart of pushSchedule: no priority page, this page's entry removed, and the
            // default back to 100.
            needsPriority = false;
            scheduleStack.removeLast();
            currentPriority = 100;
        }
        

        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            // get the recurrence pattern type
            int cycleType = 0;
            int cycleData = 0;
            
            // Now do the start and end times.
            //
            int sHour = Integer.parseInt(startHour.getValue().toString());
            int sMinute = Integer.parseInt(startMinute.getValue().toString());
            int eHour = Integer.parseInt(stopHour.getValue().toString());
            int eMinute = Integer.parseInt(stopMinute.getValue().toString());
               
            // Daily writes cycleType 0 and cycleData 0. Weekly with no day checked also gives
            // cycleData 0.
            if( daily.isSelected() )
            {
                cycleType = 0;
                cycleData = 0;
            }
            else if( weekly.isSelected() )
            {
                cycleType = 1;
                cycleData = (sunday.isSelected() ? (1 << 0) : 0)
                			|   (monday.isSelected() ? (1 << 1) : 0)
                			|   (tuesday.isSelected() ? (1 << 2) : 0)
                			|   (wednesday.isSelected() ? (1 << 3) : 0)
                			|   (thursday.isSelected() ? (1 << 4) : 0)
                			|   (friday.isSelected() ? (1 << 5) : 0)
                			|   (saturday.isSelected() ? (1 << 6) : 0);
            }
            else
            {
                cycleType = 2;
                // Ordinal choices start at 1, so first Sunday is 7 and fourth Saturday is 34.
                cycleData = 7 * ((ComboBoxDataString)which.getValue()).choice + ((ComboBoxDataString)weekday.getValue()).choice;
            }
            // The title form is used when this is the innermost layer, and the embedding form when
            // it wraps another schedule.
            if( embed == null )
            {
            	return new DayBasedRecurrentSchedule( priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, title );
            }
            else
            {
            	return new DayBasedRecurrentSchedule( priority, cycleType, cycleData, sHour, sMinute, eHour, eMinute, embed );
            }
        }
    }
    
    /**
     * Builds multi-select lists of months, days, hours and minutes. Three radio buttons choose how
     * days are picked: by weekday, by day of the month, or by weekday of the month.
     */
    private final class AdvancedRecurrentPage extends WizardPage
    {
        JList<ComboBoxDataString> month;
        JList<ComboBoxDataString> dayOfMonth;
        JList<ComboBoxDataString> weekdayOfMonth;
        JList<ComboBoxDataString> dayOfWeek;
        JList<ComboBoxDataString> hour;
        JList<ComboBoxDataString> minute;
        
        JRadioButton dayOfMonthButton;
        JRadioButton weekdayOfMonthButton;
        JRadioButton dayOfWeekButton;
        
        public AdvancedRecurrentPage()
        {
            super();
            this.name = "advancedRecurrent";
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            // Grid row 0 holds the instructions across six columns, row 1 the headers and radio
            // buttons, and row 2 the scrolling lists.
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            
            c.insets = new Insets(0,4,0,4);
             
            // months
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 1;
            pane.add( new JLabel(TR.get("Months")), c);
            
            month= new JList<ComboBoxDataString>(MONTHS);
            // All twelve months start selected.
            int indices[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
            month.setSelectedIndices(indices);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0;
            c.gridy = 2;
            pane.add( new JScrollPane(month), c);
            
            // choose between cyclic days and days of the month
            ButtonGroup group = new ButtonGroup();
            dayOfWeekButton  = new JRadioButton(TR.get("Days of the Week"));
            // Each day radio button enables its own list and disables the other two, so only one
            // way of choosing days is active at a time.
            dayOfWeekButton.addActionListener( new ActionListener() {
                @Override public void actionPerformed(ActionEvent ev) {
                    if (dayOfWeekButton.isSelected()) {
                        dayOfWeek.setEnabled(true);
                        dayOfMonth.setEnabled(false);
                        weekdayOfMonth.setEnabled(false);
                    }}});
            group.add(dayOfWeekButton);
            // Days of the week is the starting mode, and the other two lists are disabled below to
            // match.
            dayOfWeekButton.setSelected(true);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.gridy = 1;
            pane.add( dayOfWeekButton, c);
            
            dayOfWeek = new JList<ComboBoxDataString>(WEEKDAYS);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1;
            c.gridy = 2;
            pane.add(new JScrollPane(dayOfWeek),c);
            
            dayOfMonthButton = new JRadioButton(TR.get("Days of the Month"));
            dayOfMonthButton.addActionListener( new ActionListener() {
                @Override public void actionPerformed(ActionEvent ev) {
                    if (dayOfMonthButton.isSelected()) {
                        dayOfWeek.setEnabled(false);
                        dayOfMonth.setEnabled(true);
                        weekdayOfMonth.setEnabled(false);
                    }}});
            group.add(dayOfMonthButton);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 2;
            c.gridy = 1;
            pane.add( dayOfMonthButton, c);
            
            dayOfMonth = new JList<ComboBoxDataString>( DAYS_OF_MONTH );
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 2;
            c.gridy = 2;
            pane.add(new JScrollPane(dayOfMonth),c);
            dayOfMonth.setEnabled(false);
            
            weekdayOfMonthButton = new JRadioButton(TR.get("Weekdays of the Month"));
            weekdayOfMonthButton.addActionListener( new ActionListener() {
                @Override public void actionPerformed(ActionEvent ev) {
                    if (weekdayOfMonthButton.isSelected()) {
                        dayOfWeek.setEnabled(false);
                        dayOfMonth.setEnabled(false);
                        weekdayOfMonth.setEnabled(true);
                    }}});
            group.add(weekdayOfMonthButton);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 3;
            c.gridy = 1;
            pane.add( weekdayOfMonthButton, c);
            
            weekdayOfMonth = new JList<ComboBoxDataString>( WEEKDAYS_OF_MONTH );
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 3;
            c.gridy = 2;
            pane.add(new JScrollPane(weekdayOfMonth),c);
            weekdayOfMonth.setEnabled(false);
            
            // hrs and mins
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 4;
            c.gridy = 1;
            pane.add( new JLabel(TR.get("Hours")), c);
            
            hour = new JList<ComboBoxDataString>( HOURS );
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 4;
            c.gridy = 2;
            pane.add(new JScrollPane(hour),c);
            
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 5;
            c.gridy = 1;
            pane.add( new JLabel(TR.get("Minutes")), c);
            
            minute = new JList<ComboBoxDataString>( MINUTES );
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 5;
            c.gridy = 2;
            pane.add(new JScrollPane(minute),c);
            
            // instruction text
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            // The instructions are added last but placed in row 0 across all six columns; the
            // insets change applies only to this component.
            c.gridwidth = 6;
            c.insets = new Insets(1,2,6,2);
            
            JTextArea instructions = new JTextArea(TR.get("Select all times that you want the repeating program to be active. Use shift/control keys to highlight multiple values."));
            
            pane.add( instructions, c );
            
            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            
            
        }
        
        @Override
        public String nextPage()
        {
            return "sequence";
        }
        
        @Override
        public void pushSchedule()
        {
            // Caps the default priority at 70 like the other time pages.
            if( currentPriority > 70 )
            	currentPriority = 70;
            
            scheduleStack.add(this);
        }
        
        @Override
        public void popSchedule()
        {
            scheduleStack.removeLast();
        }
        

        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            System.out.println("FIXME: implement complex recurrent schedule creation.");
            return null;
        }
    }
    
    /**
     * Lets the user pick a data source and a minimum and maximum value for a data-driven event
     * schedule.
     */
    private final class DataBasedPage extends WizardPage
    {
        JList sourceList;
        JTextArea sourceDescription;
        JSpinner min;
        JSpinner max;

        public DataBasedPage()
        {
            super();
            this.name = "dataBased";
        }
        
        @Override
        public void createGui( Schedule schedule, Calendar calendar )
        {
        	// An edited event schedule, on its own or wrapped by a one-time schedule, supplies the
        	// starting limits and source; otherwise both limits start at 0.
        	EventSchedule es = null;
        	if(schedule instanceof EventSchedule)
        		es = (EventSchedule)schedule;
        	else if( (schedule instanceof SingletonSchedule) && (((SingletonSchedule)schedule).embededSchedule instanceof EventSchedule))
        		es = (EventSchedule)((SingletonSchedule)schedule).embededSchedule;
        		
        	int initialMin = 0, initialMax = 0;
        	if( es != null )
        	{
        		initialMin = es.minimum;
        		initialMax = es.maximum;
        	}
        	
            pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
            
            // Single selection, and the selection decides whether Next is on.
            sourceList = new JList(dataSourcesListModel.eventListModel);
            sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            pane.add( new JScrollPane(sourceList) );
            
            sourceList.addListSelectionListener( new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent ev) {
                    // Intermediate events fired while the selection is still changing are skipped,
                    // so the work runs once it settles.
                    if( !ev.getValueIsAdjusting() )
                    {
                        Object value = sourceList.getSelectedValue();
                        if( value != null )
                        {
                            enableNext();
                        	// Three packet types carry a description. Any other value still turns
                        	// Next on but only logs its class.
                        	if( value instanceof EventsEventDescriptionPacket )
                            {
	                        	EventsEventDescriptionPacket p = (EventsEventDescriptionPacket)value;
	                            sourceDescription.setText( p.getDescription() );
	                            sourceDescription.repaint();
                            }
                            else if( value instanceof EventsTextSourceInformationPacket )
                            {
	                        	EventsTextSourceInformationPacket p = (EventsTextSourceInformationPacket)value;
	                            sourceDescription.setText( p.getDescription() );
	                            sourceDescription.repaint();
                            }
                            else if( value instanceof EventsGraphicsSourceInformationPacket )
                            {
	                        	EventsGraphicsSourceInformationPacket p = (EventsGraphicsSourceInformationPacket)value;
	                            sourceDescription.setText( p.getDescription() );
	                            sourceDescription.repaint();
                            }
                        	else
                        	{
                        		System.out.println("ScheduleCreationDialog: value is not of a known type: "+value.getClass());
                        	} 
                        }
                        else
                        {
                            // A cleared selection turns Next off.
                            disableNext();
                        }
                    }
                }
                });
            
            JPanel vPane = new JPanel();
            vPane.setLayout(new BoxLayout(vPane,BoxLayout.PAGE_AXIS));
            pane.add(vPane);
            
            JPanel limitsPane = new JPanel();
            limitsPane.setLayout(new BoxLayout(limitsPane, BoxLayout.LINE_AXIS));
            vPane.add(limitsPane);
            
            limitsPane.add( new JLabel(TR.get("Minimum value: ")));
            // The minimum may be any int; the maximum is a LaterNumbers model given the minimum's
            // model.
            SpinnerNumberModel minModel = new SpinnerNumberModel(initialMin, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
            min = new JSpinner(minModel);
            limitsPane.add(min);
            
            limitsPane.add( new JLabel(TR.get("Maximum value: ")));
            SpinnerNumberModel maxModel = new SpinnerModels.LaterNumbers(initialMax, Integer.MIN_VALUE, Integer.MAX_VALUE, 1,minModel);
            max = new JSpinner(maxModel);
            limitsPane.add(max);
            

            sourceDescription = new JTextArea(TR.get("Please select a data source."));
            vPane.add(sourceDescription);
            sourceDescription.setEditable(false);
            sourceDescription.setLineWrap(true);
            sourceDescription.setWrapStyleWord(true);
            sourceDescription.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            
            // Restoring the source comes last because the selection listener writes to
            // sourceDescription, which is created just above. Only an element that sourceID equals
            // gets selected; with no match the selection is cleared.
            if( es != null )
            {
            	sourceList.setSelectedValue(es.sourceID, true);
            }
        }
        
        @Override
        public void showPage()
        {
            // The Next listener has already turned Next off, so this only turns it back on when a
            // source is selected.
            if( sourceList.getSelectedValue() != null )
            {
                enableNext();
            }
        }
        
        @Override
        public String nextPage()
        {
            return "sequence";
        }
        
        @Override
        public void pushSchedule()
        {
            // Caps the default priority at 30, below the time pages' 70.
            if( currentPriority > 30 )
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
        

        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
        	if( embed == null )
        	{
        		// The source is identified by the selected value's string form, and the limits
        		// come from the two spinner models.
        		return new EventSchedule(priority, sourceList.getSelectedValue().toString(), ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, title);
        	}
        	else
        	{
        		return new EventSchedule(priority, sourceList.getSelectedValue().toString(), ((SpinnerNumberModel)min.getModel()).getNumber().intValue(), ((SpinnerNumberModel)max.getModel()).getNumber().intValue(), 0, embed);
        	}
        }
    }
    
    // Lets the user pick or create the message shown while the schedule is active, with a preview.
    private final class SequencePage extends WizardPage implements SequenceRequester
    {
        SequenceRenderer renderer;
        BufferJPanel panel;
        
        public SequencePage()
        {
            super();
            this.name = "sequence";
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS) );
            
            
            int [] sizes = new int[3];
            
            // Fills sizes with three values derived from the board size, which are passed on to
            // BufferJPanel.
            mediaFetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, false);
            
            panel = new BufferJPanel( boardWidth, boardHeight, sizes[0], sizes[1], sizes[2]);
                      
            pane.add( panel );
            
            // Add some renderer stuff
            renderer = new SequenceRenderer("ScheduleCreatorRenderer", panel, fontManager, 10, environment, new SpecialEffects(), false);
            // Started while the page is built, before any message is chosen.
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
            
            // now add the new button
            pane.add(Box.createVerticalStrut(12));
            
            AbstractButton button = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
            pane.add( button );
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                	// Opens message creation with this page as the requester, so the result comes
                	// back through handleRequestedSequence.
                	mediaFetcher.getNewSequence("New Message", SequencePage.this);
                }
                });
            
            pane.add(Box.createVerticalStrut(12));
            
            // now add the item chooser
            sequenceListModel = new DefaultListModel<String>();
            // Placeholder entry until the librarian's item list arrives and ItemListRunnable
            // replaces the contents.
            sequenceListModel.addElement(TR.get("Retrieving messages..."));
            
            sequenceList = new JList<String>(sequenceListModel);
            sequenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            pane.add( new JScrollPane(sequenceList) );
            
            sequenceList.addListSelectionListener( new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent ev) {
                    if( !ev.getValueIsAdjusting() )
                    {
                        Object value = sequenceList.getSelectedValue();
                        if( value != null )
                        {
                            enableNext();
                            
                            String title = value.toString();
                            
                            // The preview action is queued under the title before the request goes
                            // out, so the item packet that answers it finds the action; that
                            // packet's item is passed in as the Sequence to render.
                            itemInsertionQueue.add(title, new AugmentedRunnable() {
                                @Override
                                public void run(Object o) {
                                    renderer.setSequence((Sequence)o);
                                }
                            });
                            
                            try
                            {
                                // A failed request is only logged, and Next stays on.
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
            
            pane.add( info );
        }
        
        // return true if the dialog was successfully closed, false otherwise
        @Override
        public boolean handleRequestedSequence( final Sequence sequence ) {
            
            // if we were canceled, just return true
            if(sequence == null)
                return true;
            
            // save the sequence if it is a sequence buffer immediately
            
            final String seqTitle = sequence.getTitle();
            
            // A SequenceBuffer whose title is already listed goes through the TextRequester. The
            // first call stores the title as lastText and, because it is listed, asks for
            // confirmation or a new title. Resubmitting the same text overwrites under it; a
            // different unlisted title saves under that title; a different listed title asks
            // again; null cancels. With "Sale" listed, entering "Sale" again overwrites it and
            // "Sale 2" saves a new message.
            if ((sequence instanceof SequenceBuffer) && sequenceListModel.contains(seqTitle))
            {
                TextRequester r = new TextRequester() {
                    // need this so we can tell if text that is different than the original was received or not
                    // only uses this in the event that this is a library sequence and will be resaved as library sequence
                    String lastText = "";
                    
                    @Override public void handleText(String newText) {
                        
                        if (newText == null)
                        {
                            return;
                        }
                        else if (newText.equals(lastText))
                        {
                            ((SequenceBuffer)sequence).setTitle(newText);
                            insertIntoLibrary(sequence);
                        }
                        else
                        {
                            lastText = newText;

                            if ((sequence instanceof SequenceBuffer) && sequenceListModel.contains(newText))
                            {
                                mediaFetcher.getString(pane, TR.get("The message")+" \""
                                        +newText+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), this, newText);
                            }
                            else
                            {
                                ((SequenceBuffer)sequence).setTitle(newText);
                                insertIntoLibrary(sequence);
                            }
                        }
                     }
                };
                
                r.handleText(seqTitle); // attempt to add the sequence to the library with the title it already has
                // Returns true at once; any save happens later from the TextRequester callbacks.
                return true;
            }
            else
            {
                // Sequences that are not buffers, or whose title is not listed, are saved as they
                // are.
                return insertIntoLibrary(sequence); // not a sequence buffer; just add it to the library
            }
        }
        
        private boolean insertIntoLibrary(Sequence sequence) {
            try
            {
                // Recorded before sending, so the acknowledgement for this title is recognised and
                // the title is added to the list and selected.
                expectingSequence = sequence.getTitle();
                librarian.sendItem(sequence);
                return true;
            }
            catch( IOException ex )
            {
                // A send failure is shown to the user and reported to the caller as false.
                mediaFetcher.showText(TR.get("Unable to save message:")+" "+ex);
                return false;
            }
        }
            
        @Override
        public String nextPage()
        {
            // needsPriority decides whether the priority page comes between this page and the
            // finished page.
            if ( needsPriority )
                return "priority";
            else
                return "finished";
        }
        
        @Override
        public void showPage()
        {
            if( sequenceList.getSelectedValue() != null )
            {
                enableNext();
            }
        }
        
        @Override
        public void pushSchedule()
        {
            // Reads the selection's text; on this page Next is turned on only by a selection.
            scheduledSequence = sequenceList.getSelectedValue().toString();
        }
        
        @Override
        public void popSchedule()
        {
            scheduledSequence = null;
        }
        
        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            // this function just goes up and down the stack of pages so this method should never be called
            return null;
        }
    }
    
    private final class PriorityPage extends WizardPage
    {
        JSpinner spinner;
        
        public PriorityPage()
        {
            super();
            this.name = "priority";
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
            
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            pane.add(p);
            
            p.add(Box.createHorizontalGlue());
            p.add(new JLabel(TR.get("Priority: ")));
            // Values run 1 to 100 in steps of 10; as the instructions below say, lower numbers win
            // during overlap.
            p.add(spinner = new JSpinner(new SpinnerNumberModel(100, 1, 100, 10)));
            
            // The bar gets the same 1 to 100 range and follows the spinner through its change
            // listener.
            PriorityBar bar = new PriorityBar(1, 100, spinner);
            
            p.add(bar);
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
            
            pane.add( instructions );
            
            instructions.setEditable(false);
            instructions.setLineWrap(true);
            instructions.setWrapStyleWord(true);
            instructions.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }
        
        @Override
        public void showPage()
        {
        	// With priority still 0, the default from the stacked pages is shown: 70 after a time
        	// page, 30 after the data page, otherwise 100. Once a priority is chosen, returning
        	// here shows that choice.
        	if( priority == 0 )
        	{
        		spinner.setValue(new Integer(currentPriority));
        	}
        	else
        	{
        		spinner.setValue(new Integer(priority));
        	}
            enableNext();
        }
        
        @Override
        public String nextPage()
        {
            return "finished";
        }
        
        @Override
        public void pushSchedule()
        {
            // Stored in priority, which the final build then uses in place of currentPriority.
            priority = Integer.parseInt(spinner.getValue().toString());
        }
        
        /**
         * Back keeps the chosen priority, so it shows again when the page is revisited.
         */
        @Override
        public void popSchedule()
        {
        }
        
        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            // this function just goes up and down the stack of pages so this method should never be called
            return null;
        }
    }
    
    /**
     * Holds the Finished button; the page itself never advances.
     */
    private final class FinishedPage extends WizardPage implements ActionListener
    {
        public FinishedPage()
        {
            super();
            this.name = "finished";
        }
        
        @Override
        public void createGui(Schedule schedule, Calendar calendar)
        {
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
            pane.add(Box.createVerticalGlue());
            
            JButton button = new JButton(TR.get("Finished"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            pane.add(button);
            // The page listens to its own button.
            button.addActionListener(this);

            pane.add(Box.createVerticalGlue());
        }
        
        // when this button is clicked, we generate the final schedule and hand it to the requester
        @Override
        public void actionPerformed(ActionEvent ev) {
            
            // do one last check for conflicts with the chosen priority
        	Schedule conflict = null;
            // The first page pushed after the first-page choice is the innermost schedule, and
            // each later page wraps it. It stays on the stack, so pressing Back after a conflict
            // message still finds one entry for each page pushed.
            WizardPage page = scheduleStack.getFirst();
           	// The final schedule is built with the priority chosen on the priority page (the
           	// computed default if that page was skipped) and the selected message title; every
           	// later page embeds the previous result.
           	int prty = priority == 0 ? currentPriority : priority;
           	Schedule schedule = page.getSchedule( prty, null, scheduledSequence );
            // Skips the entry already used as the innermost layer.
            Iterator i = scheduleStack.iterator();
            i.next();
            while( i.hasNext() )
            {
            	WizardPage p = (WizardPage)i.next();
            	schedule = p.getSchedule(prty, schedule, scheduledSequence);
            }

            // The same two scans as the earlier checks, now run with the final priority and
            // nesting.
            for( Schedule s : timeBasedSchedules )
            {
            	if( !s.equals(editingSchedule) )
            	{
	            	if( schedule.conflicts(s) ) 
	            	{
	            		conflict = s;
	            		break;
	            	}
            	}
            }
            if( conflict == null )
            {
                for( Schedule s : dataBasedSchedules )
                {
                	if( !s.equals(editingSchedule) )
                	{
	                	if( schedule.conflicts(s) ) 
	                	{
	                		conflict = s;
	                		break;
	                	}
                	}
                }
            }
            if( conflict != null )
            {
            	// Shows the message and stays on this page, so the user can go back and change the
            	// priority or settings.
            	mediaFetcher.showText( 
            			TR.get("The schedule which you are creating conflicts with an existing schedule. You can resolve this by going back and setting the new schedule's priority higher or lower than the existing schedule. You can also go back further and change the new schedule's parameters.") 
        			);
            	return;
            }
                    
            // The schedule is handed over before disposal; disposing fires windowClosed, which
            // stops the preview renderer.
            requester.handleRequestedSchedule(schedule);
            frame.dispose();
            librarian.removeListener(librarianPacketHandler);
        }
        
        @Override
        public void showPage()
        {
            // Next stays off here; only the Finished button completes the wizard.
            disableNext();
        }
        
        @Override
        public String nextPage()
        {
            return "";
        }
        
        @Override
        public void pushSchedule()
        {
        }
        
        @Override
        public void popSchedule()
        {
        }
        
        @Override
        public Schedule getSchedule( int priority, Schedule embed, String title )
        {
            return null;
        }
    }
    
    /**
     * Receives librarian protocol callbacks. List and selection updates are posted to the Swing
     * event thread, while item packets run their queued actions directly in the callback.
     */
    class LibrarianHandler extends LibrarianPacketHandler {

        /**
         * Created only through the dialog's field initialiser.
         */
        private LibrarianHandler()
        {
        }

        @Override
        public void setProtocolHandler(LibrarianProtocol p) {
            // The protocol is stored first so the message page and Cancel can use it; then the
            // full item list is requested, and a failure is only logged.
            librarian = p;
            
            try
            {
                librarian.requestItemList();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void itemListPacket(LibrarianItemListPacket p) {
            // The list model is updated on the event dispatch thread by posting ItemListRunnable.
            SwingUtilities.invokeLater( new ItemListRunnable(p) );
        }
        
        final class ItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;
            public ItemListRunnable( LibrarianItemListPacket p )
            {
                this.p = p;
            }
            
            @Override
            public void run() {
                
                String sequences[] = p.getItems();
                
                // The placeholder and any earlier titles are dropped, then the titles are added in
                // String natural order, which is case-sensitive.
                sequenceListModel.clear();
    			
                sequenceListModel.ensureCapacity(sequences.length+2);
                
                Arrays.sort(sequences);

                for( int i = 0; i < sequences.length; ++i )
                {
                    sequenceListModel.addElement(sequences[i]);
                }    
                
                // Reselecting the edited or previously chosen message is posted as a further
                // event, so it runs after this one. The selection listener then turns Next on and
                // loads the preview.
                if( scheduledSequence != null )
                {
                    SwingUtilities.invokeLater( new Runnable() {
                        @Override
                        public void run()
                        {
                            sequenceList.setSelectedValue(scheduledSequence, true);
                            }
                        });
                }
            }
        }

        
        @Override
        public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
            // Runs the actions queued under the item's title and passes them the item; this is how
            // a selected message reaches the preview renderer.
            itemInsertionQueue.runQueue(p.getItem().getTitle(), p.getItem() );
        }

        @Override
        public void insertionAcknowledgementPacket(final LibrarianInsertionAcknowledgementPacket p) {
            // Packets arrive off the Swing thread, so the list update runs on the event dispatch
            // thread.
            SwingUtilities.invokeLater( new Runnable() { public void run() {
            String title = p.getTitle();
            
            // Acknowledgements for any other title are ignored.
            if( title.equals( expectingSequence ) )
            {
                expectingSequence = null;
                
                int i;
                // Finds the first element that sorts after title, ignoring case. With Alpha and
                // Delta listed and title Beta, i stops at 1; the element before is Alpha, which
                // differs, so Beta is inserted, giving Alpha, Beta, Delta.
                for( i = 0; i < sequenceListModel.size(); ++i )
                {
                    if( title.compareToIgnoreCase(sequenceListModel.getElementAt(i).toString()) < 0 )
                    {
                        break;
                    }
                }
                
                // A title equal, ignoring case, to the element just before the insertion point is
                // already listed and is not added again. At index 0 there is no such element, so
                // the title is always added.
                if( i > 0 )
                {
                    if( title.compareToIgnoreCase(sequenceListModel.getElementAt(i-1).toString()) != 0 )
                    {
                        sequenceListModel.add(i, title);
                    }
                }
                else
                {
                    sequenceListModel.add(i, title);
                }
                
                // Selecting it fires the list's selection listener, which turns Next on and
                // requests the message for the preview.
                sequenceList.setSelectedValue(title, true);
            }
            } } );
        }
    }
    
}
