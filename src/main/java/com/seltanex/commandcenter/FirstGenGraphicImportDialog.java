/*
 * A modal editor for an imported SequenceBuffer. getSequence builds one column per stage, showing
 * a 48x27 monochrome preview of the stage's first frame above a spinner for its display time in
 * seconds. It then blocks on the modal dialog. OK writes the spinner values back as milliseconds,
 * along with the title, into the same buffer, which getSequence then returns. Cancel makes it
 * return null. Closing the window without either button leaves the buffer unedited and returns it.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

public class FirstGenGraphicImportDialog implements ActionListener
{
  private JDialog dialog;

  private SequenceBuffer seq;
  private JButton        ok;
  private JButton        cancel;
  private JPanel         seqPanel;
  private JTextField      title;
  /**
   * Preview and spinner slots, reallocated in getSequence to match the sequence's stage count.
   */
  private BufferJPanel[] panels = new BufferJPanel[8];
  private JSpinner[]     spinners = new JSpinner[8];

  private int stageCount;
  private LocalDisplayFontManager fontManager;
  private OperatingEnvironment env;
  
  public FirstGenGraphicImportDialog(JFrame parent, LocalDisplayFontManager fontManager, OperatingEnvironment env)
  {
    this.fontManager = fontManager;
    this.env = env;
    createGui(parent);
  }
  
  private void createGui(JFrame parent)
  {
    // Because the dialog is modal, setVisible(true) in getSequence blocks until OK or Cancel hides
    // it.
    dialog = new JDialog(parent, TR.get("Edit the imported sequence"), true);
    Container pane = dialog.getContentPane();
    pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

    JPanel line = new JPanel();
    line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
    pane.add(line);
    line.add(Box.createHorizontalGlue());
    line.add(title = new JTextField(48));
    line.add(Box.createHorizontalGlue());
    
    seqPanel = new JPanel();
    seqPanel.setLayout(new BoxLayout(seqPanel, BoxLayout.LINE_AXIS));
    JScrollPane sp = new JScrollPane(seqPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pane.add(sp);
    sp.setPreferredSize(new Dimension(800, 200));

    line = new JPanel();
    line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
    pane.add(line);
    line.add(Box.createHorizontalGlue());
    JButton button = cancel = new JButton(TR.get("Cancel"));
    button.addActionListener(this);
    line.add(button);
    line.add(Box.createHorizontalStrut(16));
    button = ok = new JButton(TR.get("OK"));
    button.addActionListener(this);
    line.add(button);

    dialog.setSize(800, 300);
  }


  public SequenceBuffer getSequence(SequenceBuffer raw)
  {
    seq = raw;
    SequenceStage[] stages = seq.getStages();
    stageCount = stages.length;
    // Reallocated on each call so that spinners[i] lines up with stage i when OK is pressed.
    panels = new BufferJPanel[stageCount];
    spinners = new JSpinner[stageCount];

    title.setText(raw.getTitle());

    // Clears the columns left from an earlier call before the new ones are added.
    seqPanel.removeAll();
    
    for(int i = 0; i < stageCount; i++)
    {
      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
      panels[i] = new BufferJPanel(48, 27);
      // Renders the stage off screen through a null panel of the same 48x27 size as the preview.
      Iterator<DisplayFrame> itr = stages[i].frameIterator(48, 27, new DisplayBuffer(new NullDisplayPanel(48, 27),
                                                                                     fontManager),
                                                           fontManager, env, 340);
      // A stage that yields no frame keeps an empty preview.
      if(itr.hasNext())
      {
        int f[][] = itr.next().toIntensityArray();
        // Make all colored pixels white.
        for(int j = 0; j < f.length; j++)
        {
          for(int k = 0; k < f[0].length; k++)
          {
            if(f[j][k] > 0) f[j][k] = 255;
          }
        }
        // 255 is the maximum intensity; after the threshold above, every lit pixel is drawn at
        // full brightness.
        panels[i].draw(f, 255);
      }
      p.add(panels[i]);
      p.add(Box.createVerticalStrut(8));
      // The display time is converted from milliseconds to seconds, so 2500 ms shows as 2.5. The
      // model takes 0.1 s to 24 h in steps of 0.1; a stored time outside that range makes the
      // constructor throw IllegalArgumentException.
      SpinnerNumberModel snm = new SpinnerNumberModel(stages[i].getDisplayTime() / 1000.0, 0.1, 24.0*3600.0, 0.1);
      spinners[i] = new JSpinner(snm);
      p.add(spinners[i]);
      seqPanel.add(p);
      if(i != stageCount - 1) seqPanel.add(Box.createHorizontalStrut(16));
    }

    dialog.setVisible(true);
    // Returns the buffer edited by OK, or null if Cancel was pressed.
    return seq;
  }

  
  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    if(source == cancel)
    {
      seq = null;
      dialog.setVisible(false);
    }
    if(source == ok)
    {
      SequenceStage[] stages = seq.getStages();
      for(int i = 0; i < stages.length; i++)
      {
        // Seconds are converted back to milliseconds with rounding. A spinner value such as
        // 0.30000000000000004 becomes 300 ms, and 2.5 becomes 2500.
        stages[i].setDisplayTime((int)Math.round(((Number)spinners[i].getValue()).doubleValue() * 1000.0));
      }
      seq.setTitle(title.getText());
      dialog.setVisible(false);
    }
  }


  /**
   * Releases the dialog's native window resources.
   */
  public void dispose()
  {
    dialog.dispose();
  }
  
}
