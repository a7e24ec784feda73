/*
 * Text item edited directly on the board panel, which must be a BoardEditJPanel because
 * changedFont, getHumanReadableText and toSequenceComponent all cast panel to it. handleText
 * accepts typed text only when it can be drawn into the item's buffer. changedFont keeps the
 * per-line flashing and graphics settings sized to the panel's line count. toSequenceComponent
 * reads the final text from the panel and picks a format: DynamicString for tags or an underscore
 * placeholder, StaticString when the panel has no font, Sfm2String when line effects are in use,
 * and SfmString otherwise.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

public class SequenceItemText extends SequenceItem
{
    public SequenceItemText(MediaFetcher mediaFetcher, OperatingEnvironment env,
                            int displayTime, ComboBoxDataString transition, Annotation[] annotations,
                            BoardDisplayPanel panel, DisplayFontManager font_manager, String text)
    {
        super(mediaFetcher, displayTime, transition, annotations, panel, font_manager);
        this.text = text;
        this.env = env;
        buffer = new DisplayBuffer(panel, font_manager);
    }
    
    public void changedFont()
    {
        // The cast throws ClassCastException if panel is any other BoardDisplayPanel.
        BoardEditJPanel p = (BoardEditJPanel)panel;
        // With no display font, per-line effects are dropped by resetting to the shared sentinel.
        if (p.getDisplayFont() == null) {
            lineEffects = LineEffects.NO_LINE_EFFECTS;
        } else {
            int new_line_count = p.getLineCount();
            // The arrays are rebuilt only when the line count changes, so existing settings
            // survive a font change that keeps the count.
            if (new_line_count != lineEffects.lineCount) {
                int stop_count = Math.max(0, Math.min(new_line_count, lineEffects.lineCount));
                boolean[] flashing = new boolean[new_line_count];
                int[] graphics = new int[new_line_count];
                for (int i = 0; i < stop_count; ++i) {
                    flashing[i] = lineEffects.flashing[i];
                    graphics[i] = lineEffects.graphics[i];
                }
                for (int i = stop_count; i < new_line_count; ++i) {
                    flashing[i] = false;
                    graphics[i] = -1;
                }
                lineEffects = new LineEffects(flashing, graphics);
            }
        }
    }

    
    public void selectItem()
    {
        panel.selectPanel(true);
    }
    
    public boolean handleText(String text)
    {
        // The text is stored only when it is non-null and drawAutomaticText returns true;
        // otherwise the old text stays and false is returned.
        if ((text != null) && buffer.drawAutomaticText(text, env.getCharacterCells())) {
            this.text = text;
            return true;
        } else {
            return false;
        }
    }
    
    public String getHumanReadableText()
    {
        return ((BoardEditJPanel) panel).getHumanReadableText();
    }

    public Sequence toSequenceComponent()
    {
        BoardEditJPanel p = (BoardEditJPanel)panel;
        // The panel's current text replaces this.text, so the exported text is always what the
        // panel holds at export.
        text = p.getText();
        int i;
        
        // Order matters: tags are checked first, then "___" before "__", because checking "__"
        // first would turn "A___B" into "A<Radar>_B" instead of "A<Radar>B".
        if (DynamicString.TAG_PATTERN.matcher(text).find()) {
            return new Message(new DynamicString(text), "", displayTime);
        } else if ((i = text.indexOf("___")) >= 0) {
            StringBuffer b = new StringBuffer(text.length() + 7);
            
            // Only the first placeholder is replaced, so "A___B___C" becomes "A<Radar>B___C".
            b.append(text.substring(0, i));
            b.append("<");
            b.append("Radar");
            b.append(">");
            b.append(text.substring(i + 3));
            return new Message(new DynamicString(b.toString()), "", displayTime);
       } else if ((i = text.indexOf("__")) >= 0) {
           StringBuffer b = new StringBuffer(text.length() + 7);
            
            b.append(text.substring(0, i));
            b.append("<");
            b.append("Radar");
            b.append(">");
            b.append(text.substring(i + 2));
            return new Message(new DynamicString(b.toString()), "", displayTime);
        } else if (p.getDisplayFont() == null) {
            return new Message(new StaticString(text), "", displayTime);
        } else if ((lineEffects != LineEffects.NO_LINE_EFFECTS) && lineEffects.usesEffects()) {
            return new Message(Sfm2String.interpolate(text, lineEffects), "", displayTime);
        } else {
            // Plain formatted text, sized to the panel's current line count.
            return new Message(new SfmString(p.getLineCount(), text), "", displayTime);
        }
    }

    public String text;
    private final DisplayBuffer buffer;
    private final OperatingEnvironment env;
}
