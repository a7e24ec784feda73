/*
 * Shows a set of schedules in a three-column table with Add, Edit and Delete buttons, and keeps
 * the rows in step with packets from the scheduler. Add and Edit ask the MediaFetcher for a
 * schedule, and the reply comes back through handleRequestedSchedule. That method waits until a
 * SchedulerProtocol has been handed to schedulerPacketHandler, cancels the schedule being replaced
 * if there is one, and sends the new one. Delete asks for confirmation, and chosenOK then sends a
 * cancellation for each selected row. Apart from setSchedules, rows change only when packets
 * arrive: schedule packets add rows and cancellation packets remove them.
 */
package com.seltanex.commandcenter;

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

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class 
ScheduleEditor 
implements ActionListener, ScheduleRequester, ChoiceRequester
{
    /**
     * Header texts, translated once per editor; the model takes its column count from this array's
     * length and initColumnSizes measures its entries.
     */
    private final String columnNames[] = { 
	TR.get("Scheduled Message"),
	TR.get("Priority"), 
	TR.get("Schedule Information")
    };

    /**
     * Passed to toArray so the result is typed Schedule[]; an empty set gets this shared empty
     * array back, and a non-empty set gets a newly allocated one.
     */
    private static final Schedule NULL_SCHEDULE_ARRAY[] = new Schedule[0];


    private JTable table;
    private ScheduleTableModel tableModel;

    private JScrollPane scrollPane;
    
    
    private LibrarianProtocol librarian = null;
    /**
     * Stays null until MySchedulerPacketHandler.setProtocolHandler supplies it, and
     * handleRequestedSchedule waits on this editor's monitor until then.
     */
    private SchedulerProtocol scheduler = null;

    /**
     * Start date handed to the Add dialog; if it is still null, the first Add fills it with the
     * current time.
     */
    private Calendar initialCalendar;
    
    private JButton insertButton;
    private JButton editButton;
    private JButton deleteButton;

    private JPanel mainPanel;
    
    private Set schedulesSet;

    /**
     * The schedule that the next sent schedule replaces: the Edit reply callback sets it, Add
     * clears it, and it is reset after a successful send.
     */
    private Schedule scheduleToEdit;
    
    MediaFetcher mediaFetcher;
    
    /**
     * Chosen once at construction; it decides whether column 2 shows a short type label or the
     * schedule's full text.
     */
    private final boolean simpleInterface;
    
    /**
     * Passed to every mediaFetcher.getSchedule call to pick the kind of dialog shown.
     */
    private int interfaceType;
    
    public
    ScheduleEditor(MediaFetcher mf, String day, Set schedules, Calendar initialCalendar) 
    {
	// Uses the full interface, default button margins and interface type 1, then stores the
	// calendar, which the delegated constructor leaves null.
	this(mf, day, schedules, false, null, 1);
	this.initialCalendar = initialCalendar;
    }

    public
    ScheduleEditor(MediaFetcher mf, String day, Set schedules, boolean _simpleInterface, Insets buttonMargin, int interfaceType) 
    {
	mediaFetcher = mf;
	this.schedulesSet = schedules;
	this.simpleInterface = _simpleInterface;
	this.interfaceType = interfaceType;

	mainPanel = new JPanel();
	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

	
	// The model copies the set into an array, so later changes to the set stay invisible until
	// setSchedules is called.
	table = new JTable(tableModel = new ScheduleTableModel(schedules));
	table.setColumnSelectionAllowed(false);
	table.setRowSelectionAllowed(true);
	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	

	scrollPane = new JScrollPane(table);
	// Must come after the table exists, because it sizes columns through the table's column model.
	initColumnSizes();
	// The 640 here matches the total width that initColumnSizes splits among the columns.
	scrollPane.setPreferredSize(new Dimension(640, 340));
	mainPanel.add(scrollPane);


	// Control buttons;
	{
	    JPanel p = new JPanel();
	    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	    mainPanel.add(p);
	    
	    JButton b;
	    
	    // All three buttons report to actionPerformed, which tells them apart by comparing the
	    // event source by identity.
	    insertButton = b = new JButton(TR.get("Add"));
	    if(buttonMargin!=null)
	        b.setMargin(buttonMargin);
	    p.add(b);
	    b.addActionListener(this);
	    
	    editButton = b = new JButton(TR.get("Edit"));
	    if(buttonMargin!=null)
	        b.setMargin(buttonMargin);
	    p.add(b);
	    b.addActionListener(this);

	    deleteButton = b = new JButton(TR.get("Delete"));
	    if(buttonMargin!=null)
	        b.setMargin(buttonMargin);
	    p.add(b);
	    b.addActionListener(this);
	}
    }
    
    public void
    setRowSize(int size)
    {
	table.setRowHeight(size);
    }

    /**
     * Public so the owner can register them with the protocol layer; as field initializers they
     * exist before the constructor body runs.
     */
    public final LibrarianHandler      librarianPacketHandler = new LibrarianHandler();
    public final MySchedulerPacketHandler  schedulerPacketHandler = new MySchedulerPacketHandler();
    
    /**
     * Reached directly for Add and through a wrapper for Edit; a null reply (dialog dismissed)
     * does nothing and leaves scheduleToEdit unchanged.
     */
    public void handleRequestedSchedule(Schedule s) 
    {
	if (s == null)
	    return;

	// Block until the scheduler protocol has been supplied.
	synchronized (this){
	    // The loop rechecks after every wake-up and swallows interrupts, so the calling thread
	    // stays blocked until a protocol is set.
	    while (scheduler == null) {
		try {
		    wait();
		}
		catch (InterruptedException ex) {
		}
	    }
	}

	try {
	    // The old schedule is cancelled before the new one is sent; if the cancel throws, the send
	    // is skipped and scheduleToEdit keeps its value.
	    if (scheduleToEdit != null)
		scheduler.cancelSchedule(scheduleToEdit);
	    
	    scheduler.send(s);
	    // Reached only when every call above succeeded.
	    scheduleToEdit = null;
	} catch (IOException ex) {
		mediaFetcher.showText(
			TR.get("Unable to send schedule to unit: ") + ex);
	}
    }

    public void
    actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();

	if (source == insertButton) {
	    // Cleared so that an earlier Edit cannot turn the new schedule into a replacement.
	    scheduleToEdit = null;
	    if( initialCalendar == null ) initialCalendar = new GregorianCalendar();
	    // A null original schedule asks for a new one; the reply goes to this editor's
	    // handleRequestedSchedule.
	    mediaFetcher.getSchedule(interfaceType, null, initialCalendar, this);
	}

	if ( source == editButton ) {
	    int[] sel = table.getSelectedRows();

	    // Each selected row opens its own dialog, and each reply is treated as a replacement for
	    // the row its dialog was opened for.
	    for (int i = 0; i < sel.length; i++) {
		final Schedule original = tableModel.getSchedule(sel[i]);
                // Each callback captures its own row's schedule and marks it for replacement only
                // when a schedule comes back, so a dismissed dialog replaces nothing.
                mediaFetcher.getSchedule(interfaceType, original, null, new ScheduleRequester() {
                    public void handleRequestedSchedule(Schedule s) {
                        if (s != null)
                            scheduleToEdit = original;
                        ScheduleEditor.this.handleRequestedSchedule(s);
                    }
                });
	    }
	}

	if ( source == deleteButton ) {
	    int[] sel = table.getSelectedRows();
	    
	    // The count only picks the singular or plural wording; chosenOK reads the selection again
	    // when the user confirms.
	    if( sel.length == 0 )
		mediaFetcher.showText(TR.get("You must select one or more rows in order to delete them."));
	    else if( sel.length == 1 )
		mediaFetcher.presentChoice(TR.get("Are you sure that you would like to delete the selected schedule?"), TR.get("Delete Selected Schedule"), TR.get("Cancel"), this);
	    else
		mediaFetcher.presentChoice(TR.get("Are you sure that you would like to delete the selected schedules?"), TR.get("Delete Selected Schedules"), TR.get("Cancel"), this);
	}
    }

    public void
    chosenOK()
    {
	// The selection is read at confirmation time; rows are not removed here but when the matching
	// cancellation packets reach cancellationPacket.
	int[] sel = table.getSelectedRows();
	for( int i = 0 ; i < sel.length ; i++ )
	    {
		try {
		    scheduler.cancelSchedule(tableModel.getSchedule(sel[i]));
		} catch (IOException ex) {
			// A failed cancel is reported and the loop goes on to the next selected row.
			mediaFetcher
				.showText(TR.get("Unable to cancel {")
					+ tableModel.getSchedule(sel[i])
					+ "}: " + ex);
		}
	    }
	// Clearing the selection keeps a second Delete from re-sending cancellations for the same
	// rows.
	table.clearSelection();
    }

    /**
     * Declining leaves both the selection and the schedules untouched.
     */
    public void
    chosenCancel()
    {
    }


    public JComponent getComponent() {
	return mainPanel;
    }
    
    private void
    initColumnSizes()
    {
	
	    TableCellRenderer headerRenderer = 
		table.getTableHeader().getDefaultRenderer();
	
	// Widths are measured with this fixed 9-point serif font, not with the header's own font.
	Font headerFont = new Font("Serif", Font.PLAIN, 9);
	FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(headerFont);
	
	TableColumn column;

	column = table.getColumnModel().getColumn(0);
	// Header text width plus 10 pixels of padding; for example, a header 80 pixels wide gives a
	// column of 90.
	int headerWidth = fm.stringWidth(columnNames[0]) + 10;
	column.setPreferredWidth(headerWidth);

	column = table.getColumnModel().getColumn(1);
	int priorityWidth = fm.stringWidth(columnNames[1]) + 6;
        column.setPreferredWidth(priorityWidth);
	// The priority column is capped at its header width plus 6, so resizing never widens it.
	column.setMaxWidth(priorityWidth);

	column = table.getColumnModel().getColumn(2);
	// The last column gets what is left of 640; for example, 90 and 40 leave 510, and
	// AUTO_RESIZE_LAST_COLUMN absorbs later changes there.
	column.setPreferredWidth(640 - (headerWidth + priorityWidth));
    }
    
    public void
    setSchedules(Set schedules)
    {
	// Replaces every row with a snapshot of the new set and fires a full table refresh.
	tableModel.setSchedules(schedulesSet = schedules);
    }

    public void
    setSchedules(Set schedules, int interfaceType)
    {
	tableModel.setSchedules(schedulesSet = schedules);
	// Later Add and Edit dialogs use the new interface type.
	this.interfaceType = interfaceType;
    }

    public void
        setInitialCalendar(Calendar calendar)
    {
        this.initialCalendar = calendar;
    }
    
    /**
     * Holds the rows as an array snapshot, and the array is replaced on every change; schedules
     * added one at a time go to row 0.
     */
    final class 
    ScheduleTableModel
    extends AbstractTableModel
    {
	private Schedule schedules[];

	public
	ScheduleTableModel(Set schedules)
	{
	    setSchedules(schedules);
	}

	public void
	setSchedules(Set schedules)
	{
	    // A null set would throw NullPointerException from toArray.
	    this.schedules = 
		(Schedule [])schedules.toArray(NULL_SCHEDULE_ARRAY);
	    fireTableDataChanged();
	}

	public void
	removeSchedule(Schedule s)
	{
	    // Cancellation packets carry a CancellationSchedule, so it is unwrapped to the schedule it
	    // cancels so that equals can match the table row.
	    if( s instanceof CancellationSchedule )
		s = ((CancellationSchedule)s).getCanceledSchedule();
	    if( s == null ) return;
	    boolean found = false;
	    for( Schedule sched : schedules )
		if( s.equals(sched) ) found = true;
	    if( found )
		{
		    // Copies every row not equal to s into an array one shorter; for example, removing B
		    // from [A,B,C] gives [A,C].
		    final Schedule[] ss = new Schedule[Math.max(schedules.length-1,0)];
		    for( int i = 0, j = 0; j < ss.length && i < schedules.length ; i++ )
			if( !(s.equals(schedules[i]) )) 
			    ss[j++] = schedules[i];
		    schedules = ss;
		}
	    // Fires even when nothing matched, so the table redraws anyway.
	    fireTableDataChanged();
	}

	public void
	addSchedule(Schedule s)
	{
	    if (s == null)
		return;
	  
	    // A schedule already present (by equals) is ignored, so a repeated packet adds no second
	    // row.
	    for(int i = 0; i < schedules.length; i++) {
		if(s.equals(schedules[i])) {
		    return;
		}
	    }
	    // The new schedule goes at index 0, shifting the others down, so the newest row appears
	    // first.
	    final Schedule[] ss = new Schedule[schedules.length+1];
	    ss[0] = s;
	    for( int i = 0; i < schedules.length ; i++ )
		ss[i+1] = schedules[i];
	    schedules = ss;
	    fireTableDataChanged();
	    // Asks for a repaint within 100 ms.
	    mainPanel.repaint(100);
	}
	
	public Schedule
	getSchedule(int i)
	{
	    return schedules[i];
	}

	public int
	getColumnCount()
	{
	    return columnNames.length;
	}
	
	public String
	getColumnName(int col)
	{
	    return columnNames[col];
	}
	
	public int
	getRowCount()
	{
	    return schedules.length;
	}
	
	public Object
	getValueAt(int row, int col)
	{
	    Schedule schedule = schedules[row];

	    switch (col) {
	    case 0: return schedule.getScheduledSequence();
	    case 1: return Integer.toString(schedule.getPriority());
	    case 2: 
	        // The simple interface shows only a type label, taken from the embedded schedule when
	        // there is one, for example "<type> Schedule".
	        if ( simpleInterface )
	        {
	            if ( schedule.embedsSchedule() )
	                return new StringBuilder().append(schedule.getEmbededSchedule().getScheduleType()).append(" Schedule").toString();
	            return new StringBuilder().append(schedule.getScheduleType()).append(" Schedule").toString();
	        }
	        return schedule.toString();
	    }

	    // Reached only for column indices outside 0 to 2.
	    return "";
	}

	public Class
	getColumnClass(int col)
	{
	    // Every column reports String, so the table uses its default text renderer throughout.
	    return "".getClass();
	}
    }

    /**
     * Private constructor: the only instance is the editor's schedulerPacketHandler field, reached
     * by callers through that field.
     */
    public class MySchedulerPacketHandler extends SchedulerPacketHandler {
	private MySchedulerPacketHandler() {
	}

	/**
	 * Sets the protocol used for sending schedules and wakes up anyone
	 * waiting for it. The outside world must call this before any
	 * actual sending can go on.
	 */
	public synchronized void setProtocolHandler(SchedulerProtocol p) {
	    // Holds this handler's lock and then the editor's, wakes handleRequestedSchedule waiting
	    // on the editor, then wakes any thread waiting on the handler itself.
	    synchronized (ScheduleEditor.this) {
		scheduler = p;
		ScheduleEditor.this.notifyAll();
	    }
	    notifyAll();
	}

	public void cancellationPacket( SchedulerCancellationPacket p )
	{
	    // This is where deleted rows leave the table, after the scheduler confirms the
	    // cancellation.
	    tableModel.removeSchedule(p.getSchedule());
	    mainPanel.repaint(100);
	}
    
	public void terminatedSingletonPacket( SchedulerTerminatedSingletonPacket p )
	{
	    // Every packet type that carries a schedule goes to addSchedule, which ignores duplicates.
	    tableModel.addSchedule(p.getSchedule());
	}
	public void unterminatedSingletonPacket( SchedulerUnterminatedSingletonPacket p )
	{
	    tableModel.addSchedule(p.getSchedule());
	}
    
	public void recurrentPacket( SchedulerRecurrentPacket p )
	{
	    tableModel.addSchedule(p.getSchedule());
	}
	public void dayBasedRecurrentPacket( SchedulerDayBasedRecurrentPacket p )
	{
	    tableModel.addSchedule(p.getSchedule());
	}
    
	public void terminatedEventPacket( SchedulerTerminatedEventPacket p )
	{
	    tableModel.addSchedule(p.getSchedule());
	}
	public void unterminatedEventPacket( SchedulerUnterminatedEventPacket p )
	{
	    tableModel.addSchedule(p.getSchedule());
	}
    }
    
    /**
     * Stores the LibrarianProtocol in the editor's librarian field and wakes threads waiting on
     * this handler.
     */
    class LibrarianHandler extends LibrarianPacketHandler {
	private LibrarianHandler() {
	}

	/**
	 * Sets the librarian protocol for this editor. The outside world
	 * must call this before any actual sending can go on.
	 */
	public synchronized void setProtocolHandler(LibrarianProtocol p) {
	    librarian = p;
	    notifyAll();
	}
    }
    
    void
    alert(String text)
    {
	// The message is shown later on the Swing event thread, so this can be called from any thread.
	SwingUtilities.invokeLater( new AlertPopup(text) );
    }
    
    /**
     * Carries the text into the Runnable that runs on the event thread.
     */
    class AlertPopup implements Runnable
    {
	String text;
	public AlertPopup( String text )
	{
	    this.text = text;
        }
	
	public void
	run()
	{
	    mediaFetcher.showText(text);
        }
    }
}
