package com.seltanex.gui;

import static org.junit.Assert.assertEquals;

import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** A text page of the message composer (BoardEditJPanel) as the user types on it. */
public class BoardEditJPanelTest
{
    @Test
    public void deletingTheCharacterBeforeALeadingNewlineKeepsTheCaretOnTheText()
    {
        LocalDisplayFontManager fonts = new LocalDisplayFontManager();
        MessageCompositionPane composer = new MessageCompositionPane(48, 27, fonts, null,
                stub(MediaFetcher.class), stub(OperatingEnvironment.class));
        BoardEditJPanel page = new BoardEditJPanel(48, 27, fonts);
        page.setMessageComposer(composer);

        // Adaptive text: Enter, Left, "A", Backspace leaves a newline with the caret before it.
        type(page, '\n');
        page.keyPressed(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        type(page, 'A');
        type(page, '\b');

        assertEquals("\n", page.getText());
        assertEquals(0, page.getCaretPosition());
        page.paintIcon(null, new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics(), 0, 0);
    }

    @Test
    public void downArrowOnTheLastRowOfTextWithDoubleSpacesKeepsTheCaretOnTheText()
    {
        LocalDisplayFontManager fonts = new LocalDisplayFontManager();
        MessageCompositionPane composer = new MessageCompositionPane(48, 27, fonts, null,
                stub(MediaFetcher.class), stub(OperatingEnvironment.class));
        BoardEditJPanel page = new BoardEditJPanel(48, 27, fonts);
        page.setMessageComposer(composer);
        String text = "A  B  C  D  E  F  G  H  I";
        for(char c : text.toCharArray())
            type(page, c);

        for(int i = 0; i < text.length(); i++)
            page.keyPressed(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        // The layout drops one of each double space, so it is shorter than the text.
        for(int i = 0; i < 4; i++)
            page.keyPressed(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));

        assertEquals(text, page.getText());
    }

    private static void type(BoardEditJPanel page, char c)
    {
        page.keyTyped(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    /** The composer's environment and media fetcher are not used by a text page. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }
}
