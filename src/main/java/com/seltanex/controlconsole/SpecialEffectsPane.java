/*
 * Lets the user edit message and page annotations and line effects in an AnnotationEditor, then
 * returns the result to the requesters given at construction. setAnnotations loads the editor. OK
 * sends the editor's line effects to the line-effects requester and then its message and page
 * annotations to the annotation requester. Cancel sends two nulls to the annotation requester
 * only.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.gui.AnnotationEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Control Console pane for creating and editing annotations */
public class SpecialEffectsPane extends JPanel implements ControlPane, ActionListener
{
  private MediaFetcher mediaFetcher;

  private AnnotationRequester requester;

  private LineEffectsRequester lineEffectsRequester;

  JButton okButton;

  JButton cancelButton;

  AnnotationEditor editor;

  /**
   * Field initializers run before the constructor body, so this text is ready when the text area
   * is built.
   */
  String helpText = TR.get("Special Effects are features which you can enable for a message or a page. Signal lights are an optional feature where there are lamps attached to the side of the message board to attract attention to the message. Flash Page will cause the current page to flash.");
  
  public SpecialEffectsPane(MediaFetcher m, AnnotationRequester r, LineEffectsRequester ler)
  {
    this.mediaFetcher = m;
    this.requester = r;
    this.lineEffectsRequester = ler;
 
    setOpaque(true);

    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    
    // This glue and the glue above the button row share the leftover height, keeping the help
    // text, editor and buttons grouped between them.
    add(Box.createVerticalGlue());
    add(Box.createVerticalStrut(16));

    JTextArea info = new JTextArea(helpText);
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    info.setMargin(new Insets(4, 8, 4, 8));
    
    add(info);
    
    add(Box.createVerticalStrut(16));
    
    editor = new AnnotationEditor(mediaFetcher);
    
    add(editor);
    
    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
    add(Box.createVerticalGlue());
    add(bp);
    
    bp.add(Box.createHorizontalGlue());

    // Cancel comes first and OK last in the row, with a 20 pixel strut between them.
    JButton button = cancelButton = new JButton(TR.get("Cancel"));
    button.setBackground(ControlConsole.CANCEL_COLOR);
    button.setMargin(ControlConsole.buttonMargins);
    bp.add(button);
    button.addActionListener(this);

    bp.add(Box.createHorizontalStrut(20));
    
    button = okButton = new JButton(TR.get("OK"));
    button.setBackground(ControlConsole.OK_COLOR);
    button.setMargin(ControlConsole.buttonMargins);
    bp.add(button);
    button.addActionListener(this);
    bp.add(Box.createHorizontalStrut(8));
  }

  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    // Cancel leaves the line-effects requester untouched and passes null for both annotation
    // arrays, so the receiver must accept null.
    if (source == cancelButton)
      {
	requester.handleRequestedAnnotations(null, null);
      }

    if (source == okButton)
      {
	// Line effects are handed over before the annotations.
	lineEffectsRequester.handleLineEffects(editor.getLineEffects());
	requester.handleRequestedAnnotations(editor.getMessageAnnotations(), editor.getPageAnnotations());
      }
  }

  /**
   * Replaces the editor's contents; showPane does not reload them, so call this before showing the
   * pane to edit fresh values.
   */
  public void setAnnotations(Annotation [] messageAnnotations, Annotation [] pageAnnotations, LineEffects lineEffects)
  {
    editor.initialize(messageAnnotations, pageAnnotations, lineEffects);
  }
  
  /** ControlPane interface -- Shows the pane */
  public void showPane(boolean forward)
  {
    // Showing only places the pane in the center; the editor keeps whatever setAnnotations last
    // loaded.
    ControlConsole.setCenter(this, null);
  }

  /** ControlPane interface -- Hides the pane */
  public void hidePane()
  {
  }
  
  @Override
  public JComponent getJComponent() {
    return this;
  }

  /**
   * ControlPane interface -- Switches the language of text on this pane
   * 
   * @return <code>false</code> - language switch is not applicable to this screen
   */
  public boolean switchTextLanguage() {
    return false;
  }

  @Override
  public void dispose() {
    System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
  }

}
