package com.seltanex.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;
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
        File kbd = new File(System.getProperty("basedir", "."), "001_seltanex/src/main/resources/sign-root/usr/share/keyboards/english.kbd");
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
}
