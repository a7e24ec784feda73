/*
 * Keeps a text that may contain tags and shows a preview in a DisplayBuffer, built from a copy of
 * the text with the contents of each tag removed. The preview is drawn when the item is built,
 * when it is selected and after each edit. Editing is asynchronous: edit hands the current text to
 * mediaFetcher.getDynamicString together with an EditHandler, and that callback stores the new
 * text and redraws. toSequenceComponent wraps the raw text, not the preview text, in a
 * DynamicString when it contains a tag and in a StaticString otherwise.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import javax.swing.JComponent;

public class SequenceItemDynamicText extends SequenceItem
{
    private String displayText;
    private final DisplayBuffer buffer;
    private DataSourcesListModel dataSourcesListModel;
    private final OperatingEnvironment env;

    public SequenceItemDynamicText(MediaFetcher mediaFetcher, OperatingEnvironment env,
                                   int time, ComboBoxDataString transition, Annotation[] annotations,
                                   BoardDisplayPanel panel, DisplayFontManager font_manager, String text)
    {
        super(mediaFetcher, time, transition, annotations, panel, font_manager);
        this.text = text;
        this.env = env;
        // transmogrify returns null for null text; otherwise it strips tag contents for the
        // preview only, while text keeps the full tags.
        displayText = transmogrify(text);
        buffer = new DisplayBuffer(panel, font_manager);
        // Draws the preview at once, so the item shows correctly before it is ever selected.
        buffer.drawAutomaticText(displayText, env.getCharacterCells());
    }

    public void selectItem()
    {
        buffer.drawAutomaticText(displayText, env.getCharacterCells());
    }

    /**
     * Accepts any typed text without storing it; text changes only through the edit callback.
     */
    public boolean handleText(String text)
    {
        return true;
    }

    public boolean edit(JComponent component)
    {
        // Returns true as soon as the request is made; the text is updated later, and only if the
        // callback receives non-null text.
        mediaFetcher.getDynamicString("", new EditHandler(component), text);
        return true;
    }

    class EditHandler implements TextRequester
    {
        JComponent component;

        public EditHandler(JComponent component)
        {
            this.component = component;
        }

        @Override
        public void handleText(String text)
        {
            // Null text is treated as a cancelled edit and leaves text, preview and component
            // unchanged.
            if (text != null) {
                SequenceItemDynamicText.this.text = text;
                displayText = transmogrify(text);
                buffer.drawAutomaticText(displayText, env.getCharacterCells());
                // Repaint is needed because redrawing the buffer alone does not refresh the editor
                // component.
                component.repaint();
            }
        }
    }

    public Sequence toSequenceComponent()
    {
        // find() matches a tag anywhere in the text, so a single tag is enough to make the whole
        // message dynamic.
        if (DynamicString.TAG_PATTERN.matcher(text).find()) {
            return new Message(new DynamicString(text), "", displayTime);
        } else {
            return new Message(new StaticString(text), "", displayTime);
        }
    }

    public String text;

    /**
     * Copies text up to and including each '<' and skips to the matching '>', so "a<Temp>b"
     * becomes "a<>b"; an unclosed '<' keeps the rest verbatim, so "a<bc" stays "a<bc", and ""
     * yields "".
     */
    private String transmogrify(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        int here = 0, there = 0;
        int stop = text.length();
        while (here < stop) {
            there = text.indexOf('<', here);
            if (there != -1) {
                // Keep text up to and including there.
                b.append(text.substring(here, there + 1));
                here = there + 1;
                there = text.indexOf('>', here);
                if (there != -1) {
                    here = there;
                } else {
                    b.append(text.substring(here));
                    here = stop;
                }
            } else {
                b.append(text.substring(here));
                here = stop;
            }
        }
        return b.toString();
    }
}
