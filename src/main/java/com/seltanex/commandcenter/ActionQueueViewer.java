/*
 * Shows the execution unit's shared queue of message-board actions as a dark list with no scroll
 * bars, and opens a modal review of any entry the user clicks. A listener on the shared list model
 * starts a 40 ms timer whenever entries are added or changed. Each tick announces the whole list
 * as changed, so every row's status is redrawn until all entries report failure() or the list
 * empties. After the review closes, the entry is removed, requeued or cancelled, depending on the
 * answer and on whether the action has finished.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ActionQueueViewer extends JComponent
{
	private static final long serialVersionUID = 1L;

	/**
	 * One dialog instance is reused for every review, and it is placed relative to the component
	 * passed to the constructor.
	 */
	ActionReviewDialog actionReviewer;
	UnitManagerUI unitManager;
	
	public ActionQueueViewer(UnitManagerUI unitManager, JComponent componentToLocateReviewerRelativeTo)
	{
		this.unitManager = unitManager;
		actionReviewer = new ActionReviewDialog(CommandCenter.frame,componentToLocateReviewerRelativeTo);
		createGUI();
	}
	
	private void createGUI()
	{
		setLayout(new GridLayout(1,1,0,0));
		setPreferredSize(new Dimension(180,150));
 		setMaximumSize(new Dimension(500,150));
		// The model belongs to CommandCenter.executionUnit, so entries added elsewhere appear
		// here, and removals here change that shared queue.
		final DefaultListModel<MessageBoardAction> actionListModel = CommandCenter.executionUnit.getListModel();
		final JList<MessageBoardAction> actionList = new JList<MessageBoardAction>(actionListModel);
		actionList.setCellRenderer(new MessageBoardActionListRenderer());
		JScrollPane actionPane = new JScrollPane(actionList);
		actionPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		actionPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		actionPane.setBorder(BorderFactory.createLoweredBevelBorder());
		actionList.setBackground(new Color(32,32,32));
		add(actionPane);
		
		final Timer timer = new Timer(40,null);
		timer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				ListDataListener[] ls = actionListModel.getListDataListeners();
				// A contentsChanged event spanning the whole list makes the JList repaint every
				// row. This viewer's own listener also receives it but does nothing, because the
				// timer is already running.
				ListDataEvent event = new ListDataEvent(actionListModel.get(0),0,0,actionListModel.getSize());
				for (ListDataListener l : ls)
					l.contentsChanged(event);
				
				// Refreshing continues while any entry has failure() false. With entries reporting
				// false and true it keeps running; with true and true it stops.
				boolean stopRefreshing = true;
				for (int i=0; i<actionListModel.size(); i++)
				{
					if (actionListModel.get(i).failure() == false)
						stopRefreshing = false;
				}
				if (stopRefreshing)
					timer.stop();
			}
		});
		actionListModel.addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent ev)
			{
				if (actionListModel.size() > 0 && timer.isRunning() == false)
				{
					timer.start();
				}
			}
			
			public void intervalAdded(ListDataEvent ev)
			{
				if (timer.isRunning() == false)
					timer.start();
			}
			
			public void intervalRemoved(ListDataEvent ev)
			{
				if (actionListModel.size() == 0 && timer.isRunning() == true)
					timer.stop();
			}
		});
		actionList.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent ev) {}
			public void mouseEntered(MouseEvent ev) {}
			public void mouseExited(MouseEvent ev) {}
			
			public void mousePressed(MouseEvent ev) {}
			public void mouseReleased(MouseEvent ev)
			{
				int index = actionList.locationToIndex(ev.getPoint());
				// an empty list has no entry under the pointer
				if (index < 0)
					return;
				MessageBoardAction action = actionListModel.get(index);
				
				// review blocks until the modal dialog closes, and returns true for Retry or
				// Continue and false for Clear or Stop.
				boolean retry = actionReviewer.review(action);
				
				// For a finished action, Retry resets it and sends it back through the unit
				// manager, while Clear just drops it. For an action still running, Continue leaves
				// it queued, while Stop cancels and drops it.
				if (action.processingIsDone())
				{
					if (retry)
					{
						actionListModel.remove(index);
						action.readyForRetry();
						unitManager.queueAction(action);
					}
					else
						actionListModel.remove(index);
				}
				else
				{
					if (retry == false)
					{
						action.cancel();
						actionListModel.remove(index);
					}
				}
			}
		});
	}
}
