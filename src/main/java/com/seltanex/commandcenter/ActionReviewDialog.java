/*
 * Modal, borderless popup that lists one message-board action's units in a two-column table and
 * asks the user whether to keep or drop the action. review() loads the action, refreshes the
 * table, sets the button labels and shows the dialog, which blocks the caller until a button hides
 * it, then returns the retry flag. The dialog is its own TableModel, and its rows come straight
 * from the action's four unit lists. A 50 ms timer compares those lists' sizes with sorted copies
 * taken during the last getValueAt call, and tells listeners to reload when they differ. Once the
 * action's processing is done, the timer stops and the buttons switch to their finished labels.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ActionReviewDialog extends JDialog implements ActionListener, TableModel
{
	private static final long	serialVersionUID	= 1L;

	JComponent componentToLocateRelativeTo;
	MessageBoardAction action = null;
	JFrame owner;
	
	JTable table;
	
	JButton retryButton;
	JButton clearButton;
	
	boolean retry = false;
	
	JLabel actionTitle;
	Timer timer;
	
	public ActionReviewDialog(JFrame owner, JComponent componentToLocateRelativeTo)
	{
		super(owner, true);
		setUndecorated(true);
		this.owner = owner;
		this.componentToLocateRelativeTo = componentToLocateRelativeTo;
		
		// The timer is created stopped. review starts it only for actions still processing, and
		// actionPerformed stops it once processing is done.
		timer = new Timer(50,this);
		
		JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
			panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()
				),
				BorderFactory.createLineBorder(Color.BLACK, 2)
			));
			getContentPane().add(panel);
		
		actionTitle = new JLabel("");
			actionTitle.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			panel.add(actionTitle);
		
		JPanel bar = new JPanel();
			panel.add(bar);
			bar.setLayout(new BoxLayout(bar,BoxLayout.LINE_AXIS));

		AbstractButton button;
		button = retryButton = new JButton(TR.get("retry"));
			bar.add(button);
			button.addActionListener(this);
		bar.add(Box.createHorizontalGlue());
		button = clearButton = new JButton(TR.get("clear"));
			bar.add(button);
			button.addActionListener(this);
		
		table = new JTable(this);
			table.setForeground(Color.WHITE);
			table.setBackground(new Color(32,32,32));
		JScrollPane pane = new JScrollPane(table);
			pane.setPreferredSize(new Dimension(5000,5000));
			pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			panel.add(pane);
			pane.getViewport().setBackground(new Color(32,32,32));
		
		TableColumnModel cm = table.getColumnModel();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		cm.getColumn(0).setMinWidth(180);
		cm.getColumn(0).setPreferredWidth(180);
		// Column 0 keeps at least 180 pixels for unit ids, and with AUTO_RESIZE_LAST_COLUMN the
		// status column absorbs the rest of the width.
		cm.getColumn(1).setPreferredWidth(4000);
		
		pack();
		// pack() lays out the components, then the fixed 780x500 size replaces the packed one.
		// review positions the dialog using this size.
		setSize(780,500);
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Both buttons only hide the modal dialog, which releases the setVisible call blocked in
		// review.
		if (source == retryButton)
		{
			retry = true;
			setVisible(false);
		}
		if (source == clearButton)
		{
			retry = false;
			setVisible(false);
			return;
		}
		if (source == timer)
		{
			// Sizes are compared against the copies made in getValueAt. Any change in how many
			// units sit in each state since the last repaint triggers one full table reload, and
			// that reload refreshes the copies.
			if (
				units.size() != action.units.size() ||
				processing.size() != action.processing.size() ||
				failed.size() != action.failed.size() ||
				succeeded.size() != action.succeeded.size()
			)
			{
				TableModelEvent e = new TableModelEvent(this);
				for (TableModelListener l : listeners)
					l.tableChanged(e);
			}
			
			if (action.processingIsDone())
			{
				timer.stop();
				setButtons();
			}
		}
	}
	
	/**
	 * While processing, the buttons read Continue and Stop, and Continue is always enabled. After
	 * processing, they read Retry and Clear, with Retry enabled only when the action did not
	 * succeed.
	 */
	private void setButtons()
	{
		if (action.processingIsDone())
		{
			retryButton.setText(TR.get("Retry"));
			clearButton.setText(TR.get("Clear"));
			if (action.success())
				retryButton.setEnabled(false);
			else
				retryButton.setEnabled(true);
		}
		else
		{
			retryButton.setText(TR.get("Continue"));
			clearButton.setText(TR.get("Stop"));
			retryButton.setEnabled(true);
		}
	}
	
	public boolean review(MessageBoardAction action)
	{
		this.action = action;
		actionTitle.setText(action.toString());
		// Listeners are told the whole table changed before the dialog is shown, so rows from a
		// previously reviewed action are not displayed.
		TableModelEvent ev = new TableModelEvent(this);
		for (TableModelListener l : listeners)
			l.tableChanged(ev);
		setButtons();
		if (action.processingIsDone() == false)
			timer.start();
		Point p = componentToLocateRelativeTo.getLocationOnScreen();
		int w = componentToLocateRelativeTo.getWidth();
		int h = componentToLocateRelativeTo.getHeight();
		// Aligns the dialog's bottom-right corner with the component's. A component at (100,600)
		// sized 400x200 with the 780x500 dialog gives (100+400-780, 600+200-500) = (-280, 300).
		setLocation(p.x+w-getWidth(),p.y+h-getHeight());
		// The dialog is modal, so this call returns only after a button hides it.
		setVisible(true);
		return retry;
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public void hide()
	{
		super.hide();
	}
	
	ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	public Class<? extends String> getColumnClass(int columnIndex)
	{
		return "".getClass();
	}

	public int getColumnCount()
	{
		return 2;
	}

	public String getColumnName(int index)
	{
		switch(index)
		{
			case 0:
				return TR.get("Unit");
			default: 
				return TR.get("Status");
		}
	}

	public int getRowCount()
	{
		if (action == null)
			return 0;
		else
			return action.totalUnitCount();
	}

	ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
	ArrayList<PowerUnit> processing = new ArrayList<PowerUnit>();
	ArrayList<PowerUnit> failed = new ArrayList<PowerUnit>();
	ArrayList<PowerUnit> succeeded = new ArrayList<PowerUnit>();
	/**
	 * Rows run through unprocessed, processing, failed and succeeded units in that order. With 2
	 * unprocessed, 1 processing and 1 failed, row 3 becomes 3-2=1, then 1-1=0, which is the first
	 * failed unit. The sorted copies serve only the timer's size comparison, while lookups use the
	 * action's own lists in their current order.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		int index = rowIndex;
		PowerUnit unit = null;
		units = new ArrayList<PowerUnit>(action.units);
		processing = new ArrayList<PowerUnit>(action.processing);
		failed = new ArrayList<PowerUnit>(action.failed);
		succeeded = new ArrayList<PowerUnit>(action.succeeded);
		Collections.sort(units);
		Collections.sort(processing);
		Collections.sort(failed);
		Collections.sort(succeeded);
		if (index < action.units.size())
		{
			unit = action.units.get(index);
			switch (columnIndex)
			{
				case 0: return unit.communicator.id;
				default: return "unprocessed";
			}
		}
		else
		{
			index -= action.units.size();
			if (index < action.processing.size())
			{
				unit = action.processing.get(index);
				switch (columnIndex)
				{
					case 0: return unit.communicator.id;
					default: return "processing";
				}
			}
			else
			{
				index -= action.processing.size();
				if (index < action.failed.size())
				{
					unit = action.failed.get(index);
					switch (columnIndex)
					{
						case 0: return unit.communicator.id;
						default: return TR.get("ERROR:") + " " + action.errors.get(unit);
					}
				}
				else
				{
					index -= action.failed.size();
					if (index < action.succeeded.size())
					{
						unit = action.succeeded.get(index);
						switch (columnIndex)
						{
							case 0: return unit.communicator.id;
							default: return TR.get("SUCCESS");
						}
					}
				}
			}
		}
		// Reached when the row lies past the four lists combined, for instance if they shrank
		// after getRowCount was read.
		return "[ERROR]";
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public void setValueAt(Object newValue, int rowIndex, int columnIndex)
	{
	}

	public void addTableModelListener(TableModelListener l)
	{
		listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}

}
