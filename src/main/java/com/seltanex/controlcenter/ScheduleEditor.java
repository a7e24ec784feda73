/*
 * Shows a device's schedules in a three-column table and lets the user add, edit and delete them.
 * The rows live in ScheduleTableModel, which starts from the given set and is then updated by
 * MySchedulerPacketHandler: schedule packets add rows and cancellation packets remove them. The
 * buttons hand work to the MediaFetcher, which returns an edited schedule through
 * handleRequestedSchedule or a delete confirmation through chosenOK. Those methods send or cancel
 * schedules through the SchedulerProtocol that setProtocolHandler supplies. Sending or cancelling
 * does not change the table itself; rows change only when packets arrive or setSchedules is
 * called.
 */
package com.seltanex.controlcenter;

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
import javax.swing.table.TableColumn;

/**
 * A widget for editing the list of scheduled items associated with
 * a device.  
 **/
public class ScheduleEditor implements ActionListener, ScheduleRequester, ChoiceRequester
{
    /**
     * Serves both as the table headers and as the text measured in initColumnSizes to size the
     * first two columns.
     */
    private final String[] columnNames = {TR.get("Scheduled Message"), TR.get("Priority"), TR.get("Schedule Information")};
    /**
     * Passed to toArray only to fix the result type as Schedule[]; being empty, it is never filled
     * itself.
     */
    private static final Schedule[] NULL_SCHEDULE_ARRAY = new Schedule[0];
	
    private JTable table;
    private ScheduleTableModel tableModel;
    private JScrollPane scrollPane;
    private LibrarianProtocol librarian = null;
    private SchedulerProtocol scheduler = null;
    /**
     * Start date offered when adding a schedule; the Add button creates one for the current time
     * if none was set.
     */
    private Calendar initialCalendar;

    private JButton insertButton;
    private JButton editButton;
    private JButton deleteButton;

    private JPanel mainPanel;
    private Set schedulesSet;
    /**
     * Schedule that the next reply replaces; it is cancelled before the new one is sent. Null
     * means the reply is a plain addition.
     */
    private Schedule scheduleToEdit;
    MediaFetcher mediaFetcher;
    private final boolean simpleInterface;
    private int interfaceType;

    public final LibrarianHandler librarianPacketHandler = new LibrarianHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    /**
     * Uses the full interface, default button margins and interface type 1, then keeps the given
     * calendar for the Add button.
     */
    public ScheduleEditor( MediaFetcher fetcher, String dayString, Set schedules, Calendar c )
    {
	this( fetcher, dayString, schedules, false, null, 1 );
	initialCalendar = c;
    }
    
    public ScheduleEditor( MediaFetcher fetcher, String dayString, Set schedules, boolean simplifiedInterface, Insets buttonMargins, int interfaceType )
    {
	this.mediaFetcher = fetcher;
	this.schedulesSet = schedules;
	this.simpleInterface = simplifiedInterface;
	this.interfaceType = interfaceType;

	//
	// Main panel creation.
	//
	mainPanel = new JPanel();
	JPanel pane = mainPanel;
	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        //
        // Table panel creation.
        //
        tableModel = new ScheduleTableModel(schedules);
        table = new JTable(tableModel);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Runs after the JTable exists, because it sizes that table's columns.
        initColumnSizes();
	scrollPane = new JScrollPane(table);
        pane.add(scrollPane);
        // Width 640 matches the total that initColumnSizes spreads across the three columns.
        scrollPane.setPreferredSize(new Dimension(640,340));
        
        //
        // Tool bar panel creation.
        //
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
	pane.add(toolbar);

	JButton button;
	button = insertButton = new JButton(TR.get("Add"));
	if( buttonMargins != null ) button.setMargin( buttonMargins );
        toolbar.add(button);
	button.addActionListener(this);
	button = editButton = new JButton(TR.get("Edit"));
	if( buttonMargins != null ) button.setMargin( buttonMargins );
        toolbar.add(button);
	button.addActionListener(this);
	button = deleteButton = new JButton(TR.get("Delete"));
	if( buttonMargins != null ) button.setMargin( buttonMargins );
        toolbar.add(button);
	button.addActionListener(this);
    }

    public void setRowSize(int size)
    {
	table.setRowHeight(size);
    }

    /**
     * Replies may arrive before the scheduler protocol is set, so this blocks on the editor's
     * monitor until setProtocolHandler stores it. Interrupts are swallowed and the wait resumes. A
     * null schedule, such as a cancelled dialog, returns at once without waiting.
     */
    public void handleRequestedSchedule(Schedule schedule)
    {
	if(schedule == null)
	    return;

	synchronized(this) {
	    while(scheduler == null) {
		try {
		    wait();
		}
		catch(InterruptedException e) {
		}
	    }
	}

	try
	    {
		// The old schedule is cancelled before the new one is sent, so an edit replaces rather
		// than duplicates. On IOException the failure is shown and scheduleToEdit stays set.
		if( scheduleToEdit != null ) scheduler.cancelSchedule( scheduleToEdit );
		scheduler.send( schedule );
		scheduleToEdit = null;
	    }
	catch(IOException ex)
	    { mediaFetcher.showText(TR.get("Unable to send schedule to unit: ") + ex); }
    }

    public void actionPerformed( ActionEvent ev )
    {
	Object source = ev.getSource();
	
	if (source == insertButton)
	    {
		// Clearing this keeps an add from cancelling a schedule left over from an earlier edit.
		scheduleToEdit = null;
		if( initialCalendar == null ) initialCalendar = new GregorianCalendar();
		mediaFetcher.getSchedule( interfaceType, null, initialCalendar, this );
	    }

	//
	// The edit button requests an edit of each of the selected
	// schedules.
	//
	if (source == editButton)
	    {
	    // Each selected row gets its own request to the fetcher; with no rows selected nothing
	    // happens.
	    int[] sel = table.getSelectedRows();
	    for( int i = 0; i < sel.length; i++ )
		{
		// Each reply replaces the schedule of the row its request was made for.
		final Schedule original = tableModel.getSchedule( sel[ i ] );
		mediaFetcher.getSchedule( interfaceType,
					  original,
					  null,
					  new ScheduleRequester() {
					      public void handleRequestedSchedule( Schedule s ) {
						  // Only a non-null reply marks the original for replacement; a null one
						  // reaches handleRequestedSchedule and is dropped there.
						  if( s != null )
						      scheduleToEdit = original;
						  ScheduleEditor.this.handleRequestedSchedule( s );
					      }
					  } );
		}
	    }
	    
	//
	// The delete button asks for confirmation before the selected
	// schedules are deleted.
	//
	if (source == deleteButton)
	    {
	    int[] sel = table.getSelectedRows();
	    // With nothing selected there is nothing to confirm, so the user is told and no choice is
	    // shown.
	    if( sel.length == 0 )
		{
		mediaFetcher.showText( TR.get("You must select one or more rows in order to delete them.") );
		return;
		}
	    else if( sel.length == 1 )
		mediaFetcher.presentChoice( TR.get("Are you sure that you would like to delete the selected schedule?"),
					    TR.get("Delete Selected Schedule"), TR.get("Cancel"), this );
	    else
		mediaFetcher.presentChoice( TR.get("Are you sure that you would like to delete the selected schedules?"),
					    TR.get("Delete Selected Schedules"), TR.get("Cancel"), this );
	    }
    }

    // ChoiceRequester methods.
    public void chosenOK()
    {
	// Reads the selection when the user confirms, not when Delete was pressed. Each row is
	// cancelled separately, and one failure is reported without stopping the rest. The rows
	// disappear only when cancellation packets come back.
	int[] sel = table.getSelectedRows();
	for( int i = 0; i < sel.length; i++ )
	    try { scheduler.cancelSchedule( tableModel.getSchedule( sel[ i ] ) ); }
	    catch( IOException ex ) { mediaFetcher.showText(TR.get("Unable to cancel {")+tableModel.getSchedule(sel[i])+"}: "+ex); }    
	table.clearSelection();
    }

    public void chosenCancel()
    { }

    //-------------- Public Methods --------------//
    
    public JComponent getComponent()
    { return mainPanel; }
    
    //-------------- Private Methods --------------//

    private void initColumnSizes()
    {
	table.getTableHeader().getDefaultRenderer();
	// Column widths come from header text measured in 9-point Serif plus padding of 10 and 6. For
	// example, header widths of 80 and 30 give 90 and 36, capping Priority at 36 and leaving
	// 640-126=514 for the last column.
	Font f = new Font("Serif", Font.PLAIN, 9);
	FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
	TableColumn column = table.getColumnModel().getColumn(0);
	int headerWidth1 = metrics.stringWidth(columnNames[0])+10; 
	column.setPreferredWidth(headerWidth1);
	column = table.getColumnModel().getColumn(1);
	int headerWidth2 = metrics.stringWidth(columnNames[1])+6;
	column.setPreferredWidth(headerWidth2);
	column.setMaxWidth(headerWidth2);
	column = table.getColumnModel().getColumn(2);
	column.setPreferredWidth(640-(headerWidth1+headerWidth2));
    }

    /**
     * Replaces every row with the new set, discarding rows added from packets since the last call.
     */
    public void setSchedules( Set schedules )
    {
	ScheduleTableModel tableModel = this.tableModel;
	this.schedulesSet = schedules;
	tableModel.setSchedules(schedules);
    }

    public void setSchedules( Set schedules, int interfaceType )
    {
	ScheduleTableModel tableModel = this.tableModel;
	this.schedulesSet = schedules;
	tableModel.setSchedules(schedules);
	// Sets the interface type passed to the fetcher on later Add and Edit requests.
	this.interfaceType = interfaceType;
    }

    public void setInitialCalendar(Calendar c)
    {
	initialCalendar = c;
    }
    
    //-------------- Subclasses --------------//

    /**
     * This model provides a structured way to access, modify, and
     * avoid duplicates within a set of schedules.
     **/
    final class ScheduleTableModel extends AbstractTableModel
    {
	/**
	 * Row order of the table; addSchedule puts new entries at index 0.
	 */
	private Schedule[] schedules;
	
	public ScheduleTableModel( Set schedules )
	{
	    setSchedules(schedules);
	}

	public void setSchedules( Set schedules )
	{
	    // toArray throws ArrayStoreException if the set holds anything that is not a Schedule.
	    this.schedules = (Schedule[])schedules.toArray(NULL_SCHEDULE_ARRAY); 
	    fireTableDataChanged();
	}

	public void removeSchedule(Schedule s)
	{
	    // A cancellation names the schedule it cancels, and that inner schedule is the row to
	    // remove.
	    if (s instanceof CancellationSchedule)
		s = ((CancellationSchedule) s).getCanceledSchedule();
	    
	    if (s == null) return;

	    boolean found = false;
	    
	    // Compares with equals, so any equal schedule counts, not just the same instance.
	    for (Schedule sched : schedules)
		{
		    if (s.equals(sched)) found = true;
		}

	    if (found)
		{
		    // The copy is one shorter and skips entries equal to s. For example, removing B from
		    // [A,B,C] copies A to ss[0], skips B and copies C to ss[1]. The j bound stops the copy
		    // once the shorter array is full.
		    Schedule[] ss = new Schedule[Math.max(schedules.length-1, 0)];

		    for(int i = 0, j = 0; j < ss.length && i < schedules.length; i++)
			{
			    if ( ! s.equals(schedules[i]) )ss[j++] = schedules[i]; 
			}

		    schedules = ss;
		}

	    // Fires even when nothing was removed, so the table repaints in either case.
	    fireTableDataChanged();
	}

	public void addSchedule( Schedule s )
	{
	    // Null and duplicates by equals are ignored, so a packet repeating a listed schedule adds
	    // no row.
	    if( s == null )
		return;
	    for( int i = 0; i < schedules.length; i++ )
	    {
		if( s.equals(schedules[i]) )
		    return;
	    }

	    // Prepends the new schedule, so the latest arrival shows as the first row.
	    Schedule[] ss = new Schedule[ schedules.length + 1 ];
	    ss[0] = s;
	    for( int i = 0; i < schedules.length; i++ )
		ss[i+1] = schedules[i];
	    schedules = ss;
	    fireTableDataChanged();
	    mainPanel.repaint(100);
	}	

	/**
	 * The index must be a valid row; view indices from the table are used directly, as no sorter
	 * is installed here.
	 */
	public Schedule getSchedule(int i)
	{ return schedules[i]; }

	// Columns.
	public int getColumnCount() { return columnNames.length; }
	public String getColumnName( int col ) { return columnNames[col];}
	public int getRowCount() { return schedules.length; }
	/**
	 * Column 0 is the scheduled sequence, 1 the priority as text and 2 the schedule description.
	 * Any other column gives an empty string.
	 */
	public Object getValueAt ( int row, int col )
	{
	    Schedule schedule = schedules[ row ];
	    switch( col )
	    {
	    case 0:
		return schedule.getScheduledSequence();
		
	    case 1:
		return Integer.toString(schedule.getPriority());
		
	    case 2:
		// For a schedule that embeds another, the inner schedule's type is shown, for example its
		// type followed by " Schedule".
		if( simpleInterface )
		{
		    // The simple interface only shows the schedule type.
		    if( schedule.embedsSchedule() )
			return schedule.getEmbededSchedule().getScheduleType() + " Schedule";
		    else
			return schedule.getScheduleType() + " Schedule";
		}
		else
		{
		    return schedule.toString();
		}
	    default:
		return "";
	    }
	}
	/**
	 * Every column is reported as String, so the default text renderer is used throughout.
	 */
	public Class getColumnClass( int col ) { return "".getClass(); }
    }

    private class MySchedulerPacketHandler extends SchedulerPacketHandler 
    {
        /**
         * Locks the handler and then the editor; the editor's monitor is the one
         * handleRequestedSchedule waits on.
         */
        public synchronized void setProtocolHandler( SchedulerProtocol protocol ) 
	{
            // Wakes up handleRequestedSchedule, which waits on the editor.
            synchronized( ScheduleEditor.this )
            {
                scheduler = protocol;
                ScheduleEditor.this.notifyAll();
            }
        }

	/**
	 * Removes the cancelled schedule's row and asks the panel to repaint within 100 ms.
	 */
	public void cancellationPacket( SchedulerCancellationPacket p )
	{
	    tableModel.removeSchedule( p.getSchedule() );
	    mainPanel.repaint(100);
	}

	/**
	 * Every kind of schedule packet leads to the same call, and addSchedule drops duplicates.
	 */
	public void terminatedSingletonPacket( SchedulerTerminatedSingletonPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }

	public void unterminatedSingletonPacket( SchedulerUnterminatedSingletonPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }

	public void recurrentPacket( SchedulerRecurrentPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }

	public void dayBasedRecurrentPacket( SchedulerDayBasedRecurrentPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }

	public void terminatedEventPacket( SchedulerTerminatedEventPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }

	public void unterminatedEventPacket( SchedulerUnterminatedEventPacket p )
	    { tableModel.addSchedule( p.getSchedule() ); }
    }
    
    private class LibrarianHandler extends LibrarianPacketHandler
    {
        /**
         * Stores the protocol and wakes threads waiting on this handler's own monitor, not on the
         * editor.
         */
        public synchronized void setProtocolHandler( LibrarianProtocol p ) { librarian = p; notifyAll(); }
    }

    void alert( String text )
    {
	// Queues the message on the Swing event thread, so callers on other threads can show text
	// without touching Swing directly.
	SwingUtilities.invokeLater(new AlertPopup(text));
    }

    /**
     * Carries one message to the event thread and passes it to the MediaFetcher when run.
     */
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
