package com.seltanex.controlcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.LocalDisplayFontManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class creates a GUI group for entering text and displaying the result on the board display buffer.
 */
public class DisplayMessageGroup extends JPanel implements ActionListener
{

	/**
	 * A panel showing a live preview of typed text on a board-sized display buffer, together with
	 * a suggested display time in seconds.
	 */
	public final DisplayBuffer			displayBuffer;
	
	public final JTextField textInput;

	public final JTextField secondsInput;
	
	final NumberFormat form = NumberFormat.getInstance();

	final BoardDisplayPanel displayPanel;

	
	final LocalDisplayFontManager	displayFontManager;
	
	final int				boardWidth;
	final int				boardHeight;
	
	public DisplayMessageGroup(int bWidth,int bHeight,LocalDisplayFontManager fontManager) {
		
		// Exactly one decimal place, so times read like "2.0" or "12.5".
		form.setMinimumFractionDigits(1);
		form.setMaximumFractionDigits(1);

		boardWidth = bWidth;
		boardHeight = bHeight;
		displayFontManager = fontManager;
		
		setAlignmentY(0);

		setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		displayPanel = new BufferJPanel(boardWidth,boardHeight);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.gridheight = 1;
		add((JComponent) displayPanel, gridBagConstraints);

		displayBuffer = new DisplayBuffer(displayPanel,displayFontManager);


		// The text field's column count scales with the board area, for example a 90x45 board
		// gives 90 columns.
		textInput = new JTextField(boardWidth*boardHeight/45);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.gridheight = 1;
		add(textInput, gridBagConstraints);


		JLabel label = new JLabel("Display for ");
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		add(label, gridBagConstraints);

		secondsInput = new JTextField("  2.0");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		add(secondsInput, gridBagConstraints);

		label = new JLabel("seconds");
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		add(label, gridBagConstraints);

		textInput.addActionListener(this);
		textInput.getDocument().addDocumentListener(new TextInputDocumentListener());
		
		// Draws a single space so the preview starts blank instead of undrawn.
		displayBuffer.drawAutomaticText(" ");
	}
	
	/**
	 * Setting the field text also fires the document listener, which redraws the preview and
	 * recomputes the suggested display time.
	 */
	public void setText(String text)
	{
		textInput.setText(text);
		displayBuffer.drawAutomaticText(text);
	}
	
	/**
	 * Short results are padded to four characters so the field width stays steady, for example
	 * 2000 ms becomes " 2.0".
	 */
	public void setDisplayTime(int ms)
	{
		String timeText = form.format(ms / 1000.0);
		if(timeText.length() < 4)
			timeText = " " + timeText;
		secondsInput.setText(timeText);
	}
	
	
	public void actionPerformed(ActionEvent event)
	{
		displayBuffer.drawAutomaticText(textInput.getText());
	}	
	
	
	class TextInputDocumentListener implements DocumentListener
	{

		/**
		 * Suggests 0.1 s per character with a 2 s minimum, for example 35 characters gives "3.5"
		 * and 10 characters gives " 2.0".
		 */
		public void setDisplayTime(String displayText)
		{
			double displayTime = displayText.length() * 0.1;
			String timeText = form.format(Math.max(displayTime,2.0));
			if(timeText.length() < 4)
				timeText = " " + timeText;
			secondsInput.setText(timeText);
		}
		
		public void insertUpdate(DocumentEvent e)
		{
			String displayText = textInput.getText();
	                displayBuffer.drawAutomaticText(displayText);
	                
	                setDisplayTime(displayText);
		}
	
		public void removeUpdate(DocumentEvent e)
		{
			String displayText = textInput.getText();
			displayBuffer.drawAutomaticText(displayText);
			
			setDisplayTime(displayText);
		}

		/**
		 * Plain-text documents do not fire attribute changes, so nothing is needed here.
		 */
		public void changedUpdate(DocumentEvent e)
		{
		}
	}

}
