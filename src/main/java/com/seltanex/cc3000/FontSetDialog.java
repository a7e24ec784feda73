/*
 * Asks the user, in a modal dialog, which font set the local library should use. getFontSet
 * preselects the current name, shows the dialog and blocks until a button handler disposes it. It
 * then returns the field fontSet as that handler left it: the chosen name after Ok, null after
 * Cancel.
 */
package com.seltanex.cc3000;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FontSetDialog
implements ActionListener
  {
  JDialog dialog;
  JButton cancelButton;
  JButton okButton;
  JComboBox fontSetInput;
  
  boolean canceled;
  /**
   * Result of the last button press; closing the window without a button leaves it as it was,
   * which is null if no button was ever pressed.
   */
  String fontSet;
  
  public FontSetDialog( JFrame parent )
    {
    createGui( parent );
    }
  
  private void createGui( JFrame parent )
    {
    dialog = new JDialog( parent, TR.get("Font Set Management"), true );
    Container c = dialog.getContentPane();
    
    c.setLayout( new BoxLayout( c, BoxLayout.PAGE_AXIS ) );
    
    
    c.add( Box.createVerticalStrut(8) );
    
    JLabel info = new JLabel( TR.get("Please select the font set to use for the local library:") );
    info.setAlignmentX( JComponent.RIGHT_ALIGNMENT );
    info.setHorizontalAlignment( JLabel.LEFT );
    c.add( info );
    
    c.add( Box.createVerticalStrut( 16 ) );
    
    // The names offered depend on the SolartechVsAgile.solartech flag; the other list has one
    // extra entry at the front.
    if(SolartechVsAgile.solartech) {
    fontSetInput = new JComboBox<String>( new String[] {"US DOT", "International Road Safety", "French Canadian MTO", "3 Line US Road Safety"} );
    }
    else {
      fontSetInput = new JComboBox<String>( new String[] {"Agility Nimble", "US DOT", "International Road Safety", "French Canadian MTO", "3 Line US Road Safety"} );
    }
    fontSetInput.setAlignmentX( JComponent.CENTER_ALIGNMENT );
    c.add( fontSetInput );
    
    c.add( Box.createVerticalStrut( 16 ) );
    
    JPanel p = new JPanel();
    p.setAlignmentX( JComponent.LEFT_ALIGNMENT );
    p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
    c.add( p );
    
    p.add( Box.createHorizontalGlue() );
    
    p.add( Box.createHorizontalStrut(8) );
    JButton b = cancelButton = new JButton( TR.get("Cancel") );
    b.addActionListener( this );
    p.add( b );
    
    p.add( Box.createHorizontalStrut(10 ) );
    b = okButton = new JButton( TR.get("Ok") );
    b.addActionListener( this );
    p.add( b );
    p.add( Box.createHorizontalStrut(20) );
    
    dialog.pack();
    }
  
  @Override
  public void actionPerformed(ActionEvent ev)
    {
    Object source = ev.getSource();

    if ( source == okButton )
      {
      // The selected item's string form is returned as the font set name.
      fontSet = fontSetInput.getSelectedItem().toString();
      dialog.dispose();
      }
    if ( source == cancelButton )
      {
      fontSet = null;
      dialog.dispose();
      }
    }

  public String getFontSet( String current )
    {
    // If current is not one of the listed names, the combo box keeps its previous selection.
    fontSetInput.setSelectedItem(current);
    dialog.setVisible(true);
    return fontSet;
    }
  }
