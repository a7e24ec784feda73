/*
 * Shows one day's schedules in a three-column table with Add, Edit and Delete buttons, and turns
 * button presses into requests to the MediaFetcher and calls on the scheduler protocol. A schedule
 * the user picks comes back through handleRequestedSchedule. That method waits until the scheduler
 * packet handler has received a protocol, cancels the schedule being replaced if there is one, and
 * sends the new schedule. Delete asks a yes/no question, and an OK answer cancels every selected
 * row. Apart from setSchedules, rows change only when scheduler packets report schedules or
 * cancellations, and those changes are queued onto the Swing event thread.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.CancellationSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This is an editor for the schedules that reside on a unit. New schedules are Requested from the given
 * MediaFetcher. This class is not a Dialog, so it can be put in any container.
 * @see ScheduleEditorFrame
 **/

public class ScheduleEditor implements ActionListener,  ScheduleRequester, ChoiceRequester
{
    /**
     * Header text for the three columns; initColumnSizes also measures the first two headers to
     * size their columns.
     */
    private final String columnNames[] = {TR.get("Scheduled Message"), TR.get("Priority"), TR.get("Schedule Information")};
    /**
     * Empty typed array handed to Set.toArray so the result comes back as a Schedule[].
     */
    private static final Schedule NULL_SCHEDULE_ARRAY[] = new Schedule[0];
    private JTable table;
    private ScheduleTableModel tableModel;
    private JScrollPane scrollPane;

    private LibrarianProtocol librarian = null;

    /**
     * Null until the scheduler packet handler receives a protocol; handleRequestedSchedule blocks
     * on this editor's monitor until then.
     */
    private SchedulerProtocol scheduler = null;

    /**
     * Starting date given to the MediaFetcher for a new schedule; if still null on the first Add,
     * it is set to the current time.
     */
    private Calendar initialCalendar;

    private JButton insertButton;
    private JButton editButton;
    private JButton deleteButton;

    private JPanel mainPanel;
    private Set schedulesSet;

    /**
     * The schedule that the next sent reply replaces; set by an edit callback, and cleared only
     * after a send succeeds, so it stays set if sending fails.
     */
    private Schedule scheduleToEdit;

    MediaFetcher mediaFetcher;

    /**
     * When true, the third column shows only a schedule type instead of the schedule's full text.
     */
    private final boolean simpleInterface;

    /** The type of interface used to create and edit schedules. */
    private int interfaceType;

    public final LibrarianHandler librarianPacketHandler = new LibrarianHandler();

    /**
     * Public so outside code can give it the scheduler protocol and feed it packets; its
     * setProtocolHandler releases senders waiting for the scheduler.
     */
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    /**
     * Constructor for an editor that does not use the simple interface.
     *
     * @param mediaFetcher The MediaFetcher to ask about schedule creation.
     * @param dayString The name of the day the schedule is being edited.
     * @param schedules The schedules active on the given day.
     */

    public ScheduleEditor(MediaFetcher mediaFetcher, String dayString, Set schedules, Calendar initialCalendar)
    {
	// Uses the full interface, default button margins and interface type 1; the calendar is stored
	// afterwards because the full constructor takes none.
	this(mediaFetcher, dayString, schedules, false, null, 1);

	this.initialCalendar = initialCalendar;
    }

    /**
     * Full constructor for and editor that can use the simple interface.
     *
     * @param mediaFetcher The MediaFetcher to ask about schedule creation.
     * @param dayString The name of the day the schedule is being edited.
     * @param schedules The schedules active on the given day.
     * @param simpleInterface Determines if the schedules are displayed in their long form or not.
     * @param buttonMargins Defines the margins of the 3 button on the ScheduleEditor.
     * @param interfaceType The type of interface used to create and edit schedules.
     */

    public ScheduleEditor(MediaFetcher mediaFetcher, String dayString, Set schedules, boolean simpleInterface, Insets buttonMargins, int interfaceType)
    {
	super();

	this.mediaFetcher = mediaFetcher;

	this.schedulesSet = schedules;

	this.simpleInterface = simpleInterface;

	this.interfaceType = interfaceType;

	// The main panel stacks the scrolling table above a horizontal row of buttons.
	Container p = mainPanel = new JPanel();
	
	p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
	
	p.add(scrollPane = new JScrollPane(table = new JTable(tableModel = new ScheduleTableModel(schedules))));
	
	table.setColumnSelectionAllowed(false);
	
	table.setRowSelectionAllowed(true);
	
	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	
	table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

	// Called after the table exists, because it sizes the model's three columns.
	initColumnSizes();
	
	// The width matches the 640 pixels split up in initColumnSizes; the height leaves room for
	// five rows of 68 pixels, 340 in all.
	scrollPane.setPreferredSize(new Dimension(640, 5 * 68));
	
	JPanel p2 = new JPanel();
	
	p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));
	
	p.add(p2);

	AbstractButton b = insertButton = new JButton(TR.get("Add"));

	// With null margins the buttons keep their Swing defaults.
	if ( buttonMargins != null )
	    b.setMargin(buttonMargins);

	p2.add(b);
	
	// All three buttons share this listener; actionPerformed tells them apart by event source.
	b.addActionListener(this);

	b = editButton = new JButton(TR.get("Edit"));

	if ( buttonMargins != null )
	    b.setMargin(buttonMargins);

	p2.add(b);

	b.addActionListener(this);

	b = deleteButton = new JButton(TR.get("Delete"));

	if ( buttonMargins != null )
	    b.setMargin(buttonMargins);

	p2.add(b);

	b.addActionListener(this);
    }

    public void setRowSize(int size)
    {
	table.setRowHeight(size);
    }

    public void handleRequestedSchedule(Schedule schedule)
    {
	// A null reply means nothing was chosen; it is ignored and leaves scheduleToEdit unchanged.
	if (schedule == null) return;

	/*
	 * If the scheduler is not yet initialized, wait until it is.
	 */

	synchronized(this)
	{
	    // Interrupts are swallowed, so this keeps waiting until setProtocolHandler assigns the
	    // scheduler and calls notifyAll.
	    while (scheduler == null) try {wait();} catch (InterruptedException ex) {}
	}

	try
	{
	    // For an edit, the old schedule is cancelled before its replacement is sent; after Add the
	    // field is null and only send runs.
	    if (scheduleToEdit != null)
	    {
		scheduler.cancelSchedule(scheduleToEdit);
	    }
	    scheduler.send(schedule);
	    scheduleToEdit = null;
	}
	catch (IOException ex)
	{
	    mediaFetcher.showText(TR.get("Unable to send schedule to unit: ") + ex);
	}
    }

    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	if (source == insertButton)
	{
	    // Cleared so the new schedule is sent without cancelling anything.
	    scheduleToEdit = null;

	    if ( initialCalendar == null )
		initialCalendar = new GregorianCalendar();

	    mediaFetcher.getSchedule(interfaceType, null, initialCalendar, this);
	}

	if (source == editButton)
	{
	    int sel[] = table.getSelectedRows();
	    // Each selected row starts its own request, and each reply replaces the row its request
	    // was started for.
	    for (int i = 0; i < sel.length; i++)
	    {
		final Schedule original = tableModel.getSchedule(sel[i]);
		// The original is passed as the schedule to edit, with no starting calendar.
		mediaFetcher.getSchedule(interfaceType, original, null, new ScheduleRequester() {
		    public void handleRequestedSchedule(Schedule s) {
			// Only a non-null reply marks the original for cancellation, just before the shared
			// send path reads the field.
			if (s != null)
			    scheduleToEdit = original;
			ScheduleEditor.this.handleRequestedSchedule(s);
		    }
		});
	    }
	}
	
	if (source == deleteButton)
	{
	    int sel[] = table.getSelectedRows();

	    // With no rows selected the user is told so and no question is asked.
	    if (sel.length == 0)
	    {
		mediaFetcher.showText(TR.get("You must select one or more rows in order to delete them."));
		return;
	    }

	    // Only the wording differs between one row and several; the answer comes back through
	    // chosenOK or chosenCancel, because this editor is the ChoiceRequester.
	    if (sel.length == 1)
	    {
		mediaFetcher.presentChoice(TR.get("Are you sure that you would like to delete the selected schedule?"), TR.get("Delete Selected Schedule"), TR.get("Cancel"), this);
	    }
	    else
	    {
		mediaFetcher.presentChoice(TR.get("Are you sure that you would like to delete the selected schedules?"), TR.get("Delete Selected Schedules"), TR.get("Cancel"), this);
	    }
	}
    }

    /**
     * Reads the selection when the answer arrives, not when Delete was pressed, so the rows
     * selected at that moment are the ones cancelled.
     */
    public void chosenOK()
    {
	/*
	 * If here, it means the user has chosen to cancel the selected schedules.
	 */

	int sel[] = table.getSelectedRows();

	for (int i = 0; i < sel.length; i++)
	{
	    try
	    {
		// The row stays in the table here; it goes away when a cancellation packet comes back
		// through MySchedulerPacketHandler.
		scheduler.cancelSchedule(tableModel.getSchedule(sel[i]));
	    }
	    catch (IOException ex)
	    {
		// A failure is reported for that row only, and the loop goes on with the rest.
		mediaFetcher.showText(TR.get("Unable to cancel {") + tableModel.getSchedule(sel[i]) + "}: " + ex);
	    }
	}
	table.clearSelection();
    }

    public void chosenCancel() {}

    public JComponent getComponent() {return mainPanel;}

    private void initColumnSizes()
    {
	table.getTableHeader().getDefaultRenderer();
	// Header widths are measured with a 9-point Serif font, not the table's own font.
	Font font = new Font("Serif", Font.PLAIN, 9);
	FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

	TableColumn column = table.getColumnModel().getColumn(0);
	int firstWidth = metrics.stringWidth(columnNames[0]) + 10;
	column.setPreferredWidth(firstWidth);

	column = table.getColumnModel().getColumn(1);
	int secondWidth = metrics.stringWidth(columnNames[1]) + 6;
	column.setPreferredWidth(secondWidth);
	// Capping the priority column at its header width keeps it from growing when the table
	// resizes.
	column.setMaxWidth(secondWidth);

	// The last column takes the rest of the 640 pixel width.
	column = table.getColumnModel().getColumn(2);
	// For example, with a 100-pixel first column and a 40-pixel second, the third is 640 - 140 =
	// 500.
	column.setPreferredWidth(640 - (firstWidth + secondWidth));

    }

    public void setSchedules(Set schedules)
    {
	// Replaces every row at once and stores the new set.
	tableModel.setSchedules(schedulesSet = schedules);
    }

    public void setSchedules(Set schedules, int interfaceType)
    {
	tableModel.setSchedules(schedulesSet = schedules);
	
	this.interfaceType = interfaceType;
    }

    public void setInitialCalendar(Calendar initialCalendar) { this.initialCalendar = initialCalendar; }

    /**
     * Table model over an array snapshot of schedules; row i is schedules[i], and every column is
     * shown as a String.
     */
    final class ScheduleTableModel extends AbstractTableModel
    {
	private Schedule[] schedules;

	/**
	 * @param schedules A data structure containing all the schedules active on the given day.
	 */

	public ScheduleTableModel(Set schedules)
	{
	    super();
	    setSchedules(schedules);
	}

	public void setSchedules(Set schedules)
	{
	    // The set is copied into a new array, so later changes to the set show only after another
	    // setSchedules call.
	    this.schedules = (Schedule[]) schedules.toArray(NULL_SCHEDULE_ARRAY);
	    fireTableDataChanged();
	}

	public void removeSchedule(Schedule s)
	{
	    // A cancellation is unwrapped to the schedule it cancels, so a cancellation packet removes
	    // the listed row.
	    if (s instanceof CancellationSchedule)
		s = ((CancellationSchedule)s).getCanceledSchedule();

	    if (s == null) return;

	    boolean found = false;

	    // A first pass checks whether the schedule is present, so the array is left as it is when
	    // it is absent.
	    for (Schedule sched : this.schedules)
	    {
		if (s.equals(sched)) found = true;
	    }

	    if (found)
	    {
		// One element shorter than before; Math.max keeps the length from going negative.
		Schedule[] ss = new Schedule[Math.max(this.schedules.length - 1, 0)];

		int j = 0;
		// Copies each entry not equal to s, and stops once the new array is full; with 4 entries
		// and a match at index 2, entries 0, 1 and 3 are kept.
		for (int i = 0; j < ss.length && i < this.schedules.length; i++)
		{
		    if (!s.equals(this.schedules[i])) ss[j++] = this.schedules[i];
		}
		this.schedules = ss;
	    }

	    // Fires even when nothing was removed.
	    fireTableDataChanged();
	}

	/**
	 * A schedule equal to one already listed is ignored; a new one goes in at row 0 and the others
	 * move down one row.
	 */
	public void addSchedule(Schedule s)
	{
	    if (s == null) return;
	    for (int i = 0; i < schedules.length; i++)
	    {
		if (s.equals(schedules[i]))
		{
		    return;
		}
	    }

	    Schedule ss[] = new Schedule[schedules.length + 1];

	    ss[0] = s;

	    for (int i = 0; i < schedules.length; i++)
	    {
		ss[i+1] = schedules[i];
	    }

	    schedules = ss;
	    
	    fireTableDataChanged();

	    mainPanel.repaint(100);
	}

	public Schedule getSchedule(int i) { return schedules[i]; }

	public int getColumnCount() { return columnNames.length; }

	public String getColumnName(int col) { return columnNames[col]; }

	public int getRowCount() { return schedules.length; }

	public Object getValueAt(int row, int col)
	{
	    Schedule schedule = schedules[row];
	    switch(col)
	    {
	    case 0: return schedule.getScheduledSequence();
	    case 1: return Integer.toString(schedule.getPriority());
	    // In the simple interface this shows the embedded schedule's type if there is one,
	    // otherwise the schedule's own type, followed by " Schedule"; otherwise it shows the full
	    // toString.
	    case 2: return simpleInterface ? schedule.embedsSchedule() ? schedule.getEmbededSchedule().getScheduleType() + " Schedule" : schedule.getScheduleType() + " Schedule" : schedule.toString();
	    }
	    return "";
	}

	public Class getColumnClass(int col) {return "".getClass();}
    }

    /**
     * Gets scheduler packets; each packet carrying a schedule adds a row, and a cancellation
     * removes one, both through invokeLater so the table model changes on the Swing event thread.
     */
    class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
	private MySchedulerPacketHandler() {}

	/**
	 * The assignment and notifyAll run under the editor's monitor, because that is where
	 * handleRequestedSchedule waits, and notifyAll needs its monitor held.
	 */
	public synchronized void setProtocolHandler(SchedulerProtocol protocol)
	{
	    // Wake up anyone waiting in handleRequestedSchedule for the scheduler.
	    synchronized (ScheduleEditor.this)
	    {
		scheduler = protocol;
		ScheduleEditor.this.notifyAll();
	    }
	}

	public void cancellationPacket(SchedulerCancellationPacket p)
	{
	    final Schedule s = p.getSchedule();
	    SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    tableModel.removeSchedule(s);
		    mainPanel.repaint(100);
		}
	    });
	}

	/**
	 * Queues the add onto the event thread; addSchedule drops duplicates.
	 */
	private void addLater(final Schedule s)
	{
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() { tableModel.addSchedule(s); }
	    });
	}

	public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
	{
	    addLater(p.getSchedule());
	}

	public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
	{
	    addLater(p.getSchedule());
	}

	public void recurrentPacket(SchedulerRecurrentPacket p)
	{
	    addLater(p.getSchedule());
	}

	public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
	{
	    addLater(p.getSchedule());
	}

	public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
	{
	    addLater(p.getSchedule());
	}

	public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
	{
	    addLater(p.getSchedule());
	}
    }
    
    class LibrarianHandler extends LibrarianPacketHandler
    {
	private LibrarianHandler() {}

	/**
	 * Stores the protocol and wakes threads waiting on this handler's own monitor, not the
	 * editor's.
	 */
	public synchronized void setProtocolHandler(LibrarianProtocol protocol)
	{
	    librarian = protocol;
	    notifyAll();
	}
    }

    void alert(String text)
    {
	// Queues the message so the MediaFetcher shows it on the Swing event thread.
	SwingUtilities.invokeLater(new AlertPopup(text));
    }

    class AlertPopup implements Runnable
    {
	String text;

	public AlertPopup(String text)
	{
	    this.text = text;
	}

	public void run()
	{
	    mediaFetcher.showText(text);
	}
    }
}
