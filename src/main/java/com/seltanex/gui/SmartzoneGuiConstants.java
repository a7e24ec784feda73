/*
 * Holds the GUI's shared colors and font sizes, and three JButton subclasses whose constructors
 * style themselves from those colors. Each button takes its label and a size for a bold sans-serif
 * font. The two action buttons also change their text color in setEnabled, so a disabled button
 * shows half-transparent text.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;

public class SmartzoneGuiConstants {
    /**
     * All colors and sizes here are public and non-final. Constructors read them when a button is
     * built, and setEnabled reads them again on each call.
     */
    public static Color vermillion = new Color(51, 58, 86);
    public static Color sunshine = new Color(82, 101, 143);
    public static Color clean = new Color(0xe8, 0xe8, 0xe8);
    public static Color negative_red = new Color(110, 51, 51);
    public static Color negative_red_50 = new Color(87, 51, 51, 127); //disabled action button text
    public static Color positive_green = new Color(60, 87, 51);
    /**
     * Alpha 127 of 255 makes this colour about half opaque; JButtonPositiveAction uses it for
     * disabled text.
     */
    public static Color positive_green_50 = new Color(60, 87, 51, 127);
    public static Color attention_yellow = new Color(255, 255, 0);
    
    public static int buttonLarge = 18;
    public static int buttonMedium = 14;
    public static int buttonSmall = 12;

    public static class JButtonNormal extends JButton {
        private static final long serialVersionUID = 1L;
        int size;
        int margin;

        /**
         * Dark text on the lighter blue background, with focus painting turned off.
         */
        public JButtonNormal(String text, int size) {
            super(text);
            this.size = size;
            setBackground(sunshine);
            setFocusPainted(false);
            setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            setForeground(vermillion);
        }
    }

    public static class JButtonNegativeAction extends JButton {
        private static final long serialVersionUID = 1L;
        int size;
        int margin;

        public JButtonNegativeAction(String text, int size) {
            super(text);
            this.size = size;
            setBackground(negative_red);
            setFocusPainted(false);
            setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            setForeground(clean);
        }
        
        /**
         * The superclass call runs first, then the text color is set to match the new state.
         * Enabling restores the light text color, and disabling swaps in the half-transparent red.
         */
        @Override
		public void setEnabled(boolean b) {
            super.setEnabled(b);
            if (b)
                setForeground(clean);
            else
                setForeground(negative_red_50);
        }
    }

    public static class JButtonPositiveAction extends JButton {
        private static final long serialVersionUID = 1L;
        int size;
        int margin;
        
        public JButtonPositiveAction(String text, int size) {
            super(text);
            this.size = size;
            setBackground(positive_green);
            setFocusPainted(false);
            setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            setForeground(clean);
        }
        
        @Override
		public void setEnabled(boolean b) {
            super.setEnabled(b);
            if (b)
                setForeground(clean);
            else
                setForeground(positive_green_50);
        }
    }
}
