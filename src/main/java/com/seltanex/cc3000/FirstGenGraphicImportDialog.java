/*
 * Shows a modal editor for an imported sequence: a title field plus one column per stage holding a
 * preview of the stage's first frame and a seconds spinner. createGui builds the fixed layout
 * once, from the constructor. getSequence fills the scrolling row for the given sequence, blocks
 * while the dialog is shown and then returns the field seq. actionPerformed decides that result
 * when OK or Cancel is pressed: Cancel clears seq, while OK writes the spinner times and the title
 * back into the same stage objects before hiding the dialog.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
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

public class FirstGenGraphicImportDialog
    implements ActionListener
{
    /**
     * Modal, so setVisible(true) in getSequence does not return until a button handler hides the
     * dialog.
     */
    private JDialog dialog;

    /**
     * Holds the sequence being edited and becomes the result: the passed object after OK or a
     * window close, null after Cancel.
     */
    private SequenceBuffer seq;

    private JButton ok;
    private JButton cancel;

    private JPanel seqPanel;

    private JTextField title;

    /**
     * Preview and spinner slots, reallocated in getSequence to match the sequence's stage count.
     */
    private BufferJPanel[] panels = new BufferJPanel[8];
    private JSpinner[] spinners = new JSpinner[8];
    private int stageCount;

    private DisplayFontManager fontManager;
    private OperatingEnvironment env;

    public FirstGenGraphicImportDialog(JFrame parent, DisplayFontManager fontManager,
            OperatingEnvironment env) {
        this.fontManager = fontManager;
        this.env = env;
        createGui(parent);
    }

    private void createGui(JFrame parent) {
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
        JScrollPane sp = new JScrollPane(seqPanel, 
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.add(sp);
        sp.setPreferredSize(new Dimension(800,200));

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

    /**
     * Show the dialog box with the supplied sequence in it.
     * 
     * @param raw the sequence to edit
     * @return the modified sequence, or null if the dialog was canceled
     */
    public SequenceBuffer getSequence(SequenceBuffer raw) {
        seq = raw;
        SequenceStage[] stages = seq.getStages();
        // stageCount sizes both arrays, so spinners[i] lines up with stages[i] when OK copies the
        // values back.
        stageCount = stages.length;
        panels = new BufferJPanel[stageCount];
        spinners = new JSpinner[stageCount];
        title.setText(raw.getTitle());

        // Clears the columns left from any earlier call, so the dialog can be reused for another
        // sequence.
        seqPanel.removeAll();
        for (int i = 0; i < stageCount; i++) {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
            panels[i] = new BufferJPanel(48, 27);
            // Only the first frame of each stage is rendered, at 48 by 27 through a DisplayBuffer
            // over a NullDisplayPanel; a stage with no frames keeps an empty preview.
            Iterator<DisplayFrame> itr = stages[i]
                    .frameIterator(48, 27, new DisplayBuffer(new NullDisplayPanel(48, 27),
                            fontManager), fontManager, env, 340);
            if (itr.hasNext()) {
                int f[][] = itr.next().toIntensityArray();
                // Any lit pixel is forced to full intensity, so the preview has two levels; for
                // example 40 becomes 255 and 0 stays 0.
                for (int j = 0; j < f.length; j++)
                    for (int k = 0; k < f[0].length; k++)
                        if (f[j][k] > 0)
                            f[j][k] = 255;
                panels[i].draw(f, 255);
            }
            p.add(panels[i]);
            p.add(Box.createVerticalStrut(8));
            // Display time is stored in milliseconds and edited in seconds, so 2500 shows as 2.5,
            // within 0.1 s to 86400 s (24 hours) in 0.1 s steps; SpinnerNumberModel rejects a
            // starting value outside that range.
            SpinnerNumberModel snm = new SpinnerNumberModel(stages[i].getDisplayTime() / 1000.0,
                    0.1, 24 * 60 * 60.0, 0.1);
            spinners[i] = new JSpinner(snm);
            p.add(spinners[i]);
            seqPanel.add(p);
            // Spacing goes only between columns, not after the last one.
            if (i != stageCount - 1)
                seqPanel.add(Box.createHorizontalStrut(16));
        }

        dialog.setVisible(true);
        return seq;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == cancel) {
            seq = null;
            dialog.setVisible(false);
        }
        if (source == ok) {
            // Converts seconds back to milliseconds with rounding, so 2.5 becomes 2500, writing
            // into the stage objects the caller passed in.
            SequenceStage[] stages = seq.getStages();
            for (int i = 0; i < stages.length; i++) {
                stages[i]
                        .setDisplayTime((int) Math.round(((Number) spinners[i].getValue()).doubleValue() * 1000.0));
            }
            seq.setTitle(title.getText());
            dialog.setVisible(false);
            return;
        }
    }

    public void dispose() {
        dialog.dispose();
    }
}
