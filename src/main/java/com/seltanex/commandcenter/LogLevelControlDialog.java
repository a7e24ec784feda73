/*
 * A non-modal dialog for viewing and changing per-tag log levels through a
 * `CarrierControlProtocol`. The dialog registers itself as a listener and sends a `MsgDebug` with
 * an empty tag and level 2. When a `MsgDebug` arrives in `debug()`, the stored tag-to-level map is
 * replaced and every row is rebuilt. Each row (`TagLine`) holds a tag name, a level chosen by
 * index from `Log.LEVEL_NAMES`, and buttons that send a `MsgDebug` for that tag. `controlProtocol`
 * and `currentLogLevels` are shared by the outer dialog and its rows.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgDebug;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class LogLevelControlDialog extends CarrierControlPacketHandler
implements ActionListener {
    private static final String LOG_ID = "LOG_LEVEL_CTRL";

    private JDialog dialog;
    
    private JScrollPane scrollPane;
    
    private Box tagLinesBox;
    private ArrayList<TagLine> tagLines;
    
    private JButton closeButton;
        
    private CarrierControlProtocol controlProtocol;
    
    /**
     * Maps a tag name to a level index into `Log.LEVEL_NAMES`. It may be null, in which case only
     * the blank entry row is shown.
     */
    private Map<String, Integer> currentLogLevels;

    public LogLevelControlDialog(JFrame parent,
    	    Map<String, Integer> currentNonDefaultLogLevels,
    		CarrierControlProtocol carrierControlProtocol) {
    	// `createGui` runs before `controlProtocol` and `currentLogLevels` are assigned. The first
    	// rows are therefore built from a null map, which gives only the blank entry row, and the
    	// map passed in is shown only after a `debug()` call refreshes the rows.
    	carrierControlProtocol.addListener(this);
		createGui(parent);
		controlProtocol = carrierControlProtocol;
		currentLogLevels = currentNonDefaultLogLevels;
		MsgDebug msg = new MsgDebug();
		msg.setLogLevelTag = "";
		msg.setLogLevelValue = 2;
		try {
			controlProtocol.send(msg);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
	}
    
    private class TagLine implements ActionListener {
    	private JTextField logTagText;
    	private JComboBox<String> logTagLevel;
    	private JButton setButton;
    	private JButton resetButton;
    	
    	public TagLine(Container parent, String tagName, int tagLevel) {
    		createGui(parent);
    		if (tagName != null && tagName.length() > 0) {
    	    	logTagText.setText(tagName);
    		}
    		// `tagLevel` is an index into `Log.LEVEL_NAMES`. `JComboBox` throws
    		// `IllegalArgumentException` for an index outside -1..size-1.
    		logTagLevel.setSelectedIndex(tagLevel);
    	}
    	
    	public void createGui(Container parent) {
    		Box tagLine = Box.createHorizontalBox();
    		logTagText = new JTextField();
    		// Width is unbounded but height is capped at the preferred height, so the horizontal
    		// `Box` stretches the field sideways without growing it vertically. The same is done
    		// for the level box.
    		logTagText.setMaximumSize(new Dimension(Integer.MAX_VALUE, 
    				logTagText.getPreferredSize().height));
    		tagLine.add(logTagText);
    		logTagLevel = new JComboBox<String>(Log.LEVEL_NAMES);
    		logTagLevel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 
    				logTagLevel.getPreferredSize().height));
    		tagLine.add(logTagLevel);
    		setButton = new JButton(TR.get("Set"));
    		tagLine.add(setButton);
    		setButton.addActionListener(this);
    		resetButton= new JButton(TR.get("Reset"));
    		tagLine.add(resetButton);
    		resetButton.addActionListener(this);
    		parent.add(tagLine);
    	}
    	
    	/**
    	 * An empty tag field sends nothing for either button. Set sends the selected index as the
    	 * level, and Reset sends level 2, the same level the blank row starts with. Send failures
    	 * are only logged.
    	 */
    	public void actionPerformed(ActionEvent ev) {
    		Object source = ev.getSource();
    		if (source == setButton) {
    			try {
    				final String tagText = logTagText.getText();
    				if (tagText != null && tagText.length() > 0) {
    					MsgDebug msg = new MsgDebug();
    					msg.setLogLevelTag = tagText;
    					msg.setLogLevelValue = logTagLevel.getSelectedIndex();
    					controlProtocol.send(msg);
    				}
    			} catch (IOException ex) {
    				Log.error(LOG_ID, ex);
    			}
    		}
    		else if (source == resetButton) {
    			try {
    				final String tagText = logTagText.getText();
    				if (tagText != null && tagText.length() > 0) {
    					MsgDebug msg = new MsgDebug();
    					msg.setLogLevelTag = tagText;
    					msg.setLogLevelValue = 2;
    					controlProtocol.send(msg);
    				}
    			} catch (IOException ex) {
    				Log.error(LOG_ID, ex);
    			}
    		}    		
    	}
    }
    
    /**
     * The rows are rebuilt from scratch and follow the map's `keySet` iteration order. Each map
     * value is unboxed to `int`, so a null level would throw here. One blank row at level 2 is
     * always appended for entering a new tag.
     */
    private void refreshTagLines() {
		tagLinesBox.removeAll();
		tagLines = new ArrayList<TagLine>();
		if (currentLogLevels != null) {
			for (String logTag : currentLogLevels.keySet()) {
				final TagLine nextTagLine = new TagLine(tagLinesBox, logTag,
						currentLogLevels.get(logTag));
				tagLines.add(nextTagLine);
			}
		}
		TagLine nextTagLine = new TagLine(tagLinesBox, "", 2);
		tagLines.add(nextTagLine);
		// `removeAll` and `add` do not relayout a container that is already shown, so `revalidate`
		// and `repaint` are needed for the rebuilt rows to appear.
		tagLinesBox.revalidate();
		tagLinesBox.repaint();
    }
    
    public void createGui(JFrame parent) {
    	dialog = new JDialog(
    			parent, TR.get("SetDebugLogLevels"));
    	// Closing the window only hides it, while the Close button disposes it.
    	dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

    	JPanel scrollPanel = new JPanel();
    	scrollPanel.setOpaque(false);
    	scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.PAGE_AXIS));
    	
    	Container pane = dialog.getContentPane();
    	scrollPane = new JScrollPane(scrollPanel);
    	// This oversized preferred size has no lasting effect, because the dialog is never packed
    	// and `setSize(640, 480)` below fixes the window size.
    	scrollPane.setPreferredSize(new Dimension(10000, 10000));
    	scrollPane.setVerticalScrollBarPolicy(
    			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    	scrollPane.setHorizontalScrollBarPolicy(
    			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    	pane.add(scrollPane);
    	
    	tagLinesBox = Box.createVerticalBox();
    	scrollPanel.add(tagLinesBox);
		refreshTagLines();
		
    	Box controlBox = Box.createHorizontalBox();
    	closeButton = new JButton(TR.get("Close"));
    	closeButton.addActionListener(this);
    	controlBox.add(closeButton);
    	// The Close button sits inside the scrolled panel below the tag rows, so it scrolls with
    	// them.
    	scrollPanel.add(controlBox);

    	dialog.setSize(640, 480);
    }

    public void actionPerformed(ActionEvent ev) {    
        Object source = ev.getSource();
        
        if (source == closeButton) {
        	dialog.dispose();
        }    
    }

    public void show() {
    	dialog.setVisible(true);
    }
    
    /**
     * Invoked through the protocol listener registration. It replaces the map reference without
     * copying it, then rebuilds every row, which discards anything typed into the old rows.
     */
    public void debug(MsgDebug msg) {
    	currentLogLevels = msg.currentNonDefaultLogLevels;
    	refreshTagLines();
    }
}
