package com.seltanex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The preview of a keyboard file (DynamicScreenKeyboard's main), under a display. */
public class DynamicScreenKeyboardTest
{
    @Test
    public void previewShowsTheKeyboardOfTheFile() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File kbd = new File(System.getProperty("basedir", "."), "src/main/resources/sign-root/usr/share/keyboards/english.kbd");
        DynamicScreenKeyboard.main(new String[] { kbd.getPath() });
        JFrame preview = null;
        for (Frame f : Frame.getFrames())
            if ("Keyboard Test".equals(f.getTitle()))
                preview = (JFrame) f;
        assertNotNull(preview);
        JFrame shown = preview;
        try {
            SwingUtilities.invokeAndWait(() -> assertTrue(shown.getContentPane() instanceof DynamicScreenKeyboard
                                                          && shown.getContentPane().isShowing()));
        } finally {
            shown.dispose();
        }
    }

    /** Backspace on the on-screen keyboard with part of the text selected deletes that part only. */
    @Test
    public void backspaceDeletesTheSelection() throws Exception
    {
        JTextField field = new JTextField("abcdef");
        SwingUtilities.invokeAndWait(() -> {
            DynamicScreenKeyboard kbd = new DynamicScreenKeyboard(800, 320);
            kbd.setTarget(field);
            field.select(2, 4);
            kbd.activateMapping(new ScreenKeyboard.ActionMapping(0, 0, 0, 0, ScreenKeyboard.ACTION_CODE, '\b', null));
        });
        assertEquals("abef", field.getText());
    }
}
