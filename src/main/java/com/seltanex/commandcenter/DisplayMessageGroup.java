/*
 * Builds an editor for one board message: a preview panel of the board size on top, a text field
 * below it, and a seconds field between two labels. Typing in the text field reaches the document
 * listener, which redraws the preview through displayBuffer and overwrites the seconds field with
 * a suggested time. Pressing Enter redraws the preview again. setText and setDisplayTime let
 * callers load a stored message and its time.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;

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

public class DisplayMessageGroup
           extends JPanel
           implements ActionListener
  {
  public final DisplayBuffer displayBuffer;
  final BoardDisplayPanel    displayPanel;
  final DisplayFontManager   displayFontManager;
  
  final int boardWidth;
  final int boardHeight;
  
  public final JTextField textInput;
  public final JTextField secondsInput;
  final NumberFormat form = NumberFormat.getInstance();
  
  public DisplayMessageGroup(int bWidth, int bHeight, DisplayFontManager displayFontManager)
    {
    form.setMinimumFractionDigits(1);
    form.setMaximumFractionDigits(1);
    boardWidth  = bWidth;
    boardHeight = bHeight;
    this.displayFontManager = displayFontManager;
    
    setAlignmentY( JComponent.TOP_ALIGNMENT );

    setLayout(new GridBagLayout());

    GridBagConstraints gridBagConstraints = new GridBagConstraints();

    displayPanel = new BufferJPanel( boardWidth, boardHeight );
    gridBagConstraints.gridx      = 0;
    gridBagConstraints.gridy      = 0;
    gridBagConstraints.fill       = GridBagConstraints.NONE;
    gridBagConstraints.anchor     = GridBagConstraints.CENTER;
    gridBagConstraints.gridwidth  = 3; 
    gridBagConstraints.gridheight = 1; 
    add((JComponent) displayPanel, gridBagConstraints);

    displayBuffer = new DisplayBuffer( displayPanel, displayFontManager );
    
    // Field width scales with the board area; a 48 by 27 board gives 1296/45 = 28 columns.
    textInput = new JTextField( boardWidth * boardHeight / 45 );

    gridBagConstraints.gridx      = 0;
    gridBagConstraints.gridy      = 1;
    gridBagConstraints.fill       = GridBagConstraints.NONE;
    gridBagConstraints.anchor     = GridBagConstraints.CENTER;
    gridBagConstraints.gridwidth  = 3; 
    gridBagConstraints.gridheight = 1; 
    add( textInput, gridBagConstraints );
    
    JLabel label = new JLabel( "Display for " );
    gridBagConstraints.gridx      = 0;
    gridBagConstraints.gridy      = 2;
    gridBagConstraints.fill       = GridBagConstraints.NONE;
    gridBagConstraints.anchor     = GridBagConstraints.LINE_END;
    gridBagConstraints.gridwidth  = 1; 
    gridBagConstraints.gridheight = 1; 
    add( label, gridBagConstraints );


    secondsInput = new JTextField( "  2.0" );
    gridBagConstraints.gridx      = 1;
    gridBagConstraints.gridy      = 2;
    gridBagConstraints.fill       = GridBagConstraints.NONE;
    gridBagConstraints.anchor     = GridBagConstraints.LINE_END;
    gridBagConstraints.gridwidth  = 1; 
    gridBagConstraints.gridheight = 1; 
    add( secondsInput, gridBagConstraints );

    label = new JLabel( "seconds" );
    gridBagConstraints.gridx      = 2;
    gridBagConstraints.gridy      = 2;
    gridBagConstraints.fill       = GridBagConstraints.NONE;
    gridBagConstraints.anchor     = GridBagConstraints.LINE_START;
    gridBagConstraints.gridwidth  = 1; 
    gridBagConstraints.gridheight = 1; 
    add( label, gridBagConstraints );
    
    textInput.addActionListener( this );
    textInput.getDocument().addDocumentListener( new TextInputDocumentListener() );
    
    // Draws a single space so the preview starts out rendered.
    displayBuffer.drawAutomaticText( " ", null );
    }
  
  public void setText( String text )
    {
    // Setting the text fires the document listener, which redraws and replaces the seconds field,
    // so callers loading a stored time should call setDisplayTime afterwards.
    textInput.setText( text );
    displayBuffer.drawAutomaticText( text, null ); 
    }
  
  public void setDisplayTime( int ms )
    {
    // Milliseconds become seconds with one decimal digit, and results under 10 s are padded to
    // four characters, so 2500 gives " 2.5"; the decimal separator follows the default locale.
    String timeText = form.format(ms/1000.0);
    if ( timeText.length() < 4 ) timeText = " " + timeText;
    secondsInput.setText( timeText );
    }
  
  class TextInputDocumentListener
    implements DocumentListener
      {
      public void setDisplayTime( String displayText )
        {
        // Suggests 0.1 s per character with a floor of 2.0 s: 35 characters give 3.5 and 12
        // characters give 2.0.
        double displayTime = displayText.length()*0.1;
        String timeText = form.format(Math.max(displayTime, 2.0));
        if ( timeText.length() < 4 ) timeText = " " + timeText;
        secondsInput.setText( timeText );
        }
      
      @Override
      public void insertUpdate(DocumentEvent e)
        {
        String displayText = textInput.getText();
        
        displayBuffer.drawAutomaticText( displayText, null );
        setDisplayTime( displayText );
        }
      
      @Override
      public void removeUpdate(DocumentEvent e) 
        {
        String displayText = textInput.getText();
        
        displayBuffer.drawAutomaticText( displayText, null );
        setDisplayTime( displayText );
        }
      
      /**
       * Attribute changes leave the plain text as it is, so nothing is redrawn.
       */
      @Override
      public void changedUpdate(DocumentEvent e) 
        {
        }
      }
  
  /**
   * Enter redraws the current text without changing the seconds field.
   */
  @Override
  public void actionPerformed(ActionEvent e)
    {
    displayBuffer.drawAutomaticText( textInput.getText(), null );
    }
  }
