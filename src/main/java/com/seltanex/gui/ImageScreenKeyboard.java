/*
 * Loads on-screen keyboard layouts from the ".cki" files in a fixed system directory and shows
 * their pages as images. The constructor calls loadKeyboards, which reads each file into a
 * KeyboardSet made of ImageKeyboardPage objects, registers each set by name, and sizes the
 * component to the current page's image. Each page draws through a single KeyboardGraphic, which
 * holds the icon, the brightness range, the action color and the key mappings read from the
 * stream. reinitialize repeats the load on the shared screen keyboard.
 */
package com.seltanex.gui;

import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

/**
 * Screen keyboard whose pages are drawn from images.
 */
public final class ImageScreenKeyboard extends ScreenKeyboard {
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds one set per ".cki" file, in the case-insensitive name order of the files; rebuilt on
     * each load.
     */
    KeyboardSet keyboardSets[];

    KeyboardSet chooserKeyboardSet = null;

    private static final String keyboardDirName = "/usr/share/keyboards/";
	private static final File keyboardDir = new File(keyboardDirName);
    private final static String LOG_ID = "IMAGE_KEYBOARD";
    
    public ImageScreenKeyboard() {
        setVisible(false);

        loadKeyboards();
        
    }
    
    private void loadKeyboards() {
        try {
            {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File parent, String name) 
                    {  return name.endsWith(".cki");  }
                };

                // Only names ending in ".cki" are read; the directory is listed without recursion.
                String list[] = keyboardDir.list(filter);
                // Sorting makes the choice of default keyboard stable: the alphabetically first
                // file becomes keyboardSets[0].
                Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);

                int n = list.length;
                keyboardSets = new KeyboardSet[n];
                for( int x = 0; x < n; x++ )
                {
                    // File layout: unsigned byte version, UTF set name, then the set body that
                    // KeyboardSet parses for that version.
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream( new FileInputStream(keyboardDirName + list[x]))))
                    {
                        int version = in.readUnsignedByte();
                        String name = in.readUTF();
                
                        // An IOException here, such as an unsupported version, leaves the loop for
                        // the outer catch, so files after it are not loaded.
                        KeyboardSet set = keyboardSets[x] = new KeyboardSet(name, in, version);
                        keyboards.put(name, set);
                    }
                    Log.info("KEYBOARD", "Read keyboardSet " + keyboardSets[x].name);
                }
                
                if( n > 0 ) {
                    // An already chosen keyboard is kept across reloads; only when none is set
                    // does the first sorted set take over.
                    if(currentKeyboard == null)
                        currentKeyboard = keyboardSets[0];
                    
                    // Minimum, preferred and maximum size are all pinned to the current page's
                    // image, so layout managers cannot stretch the keyboard.
                    Dimension d = new Dimension(currentKeyboard.currentPage.getIconWidth(), currentKeyboard.currentPage.getIconHeight());
                    setMinimumSize(d);
                    setPreferredSize(d);
                    setMaximumSize(d);
                } else {
                    Log.error(LOG_ID, "No keyboards were defined!!!!!!!!!");
                }
            }
        } catch (Exception|Error ex) {
            // Any Exception or Error during loading is logged rather than thrown, so constructing
            // the keyboard does not fail because of bad files.
            Log.warn(LOG_ID, ex);
        }
        
    }

    public static void reinitialize() {
        // Does nothing unless the shared screen keyboard is of this image-based kind.
        if( screenKeyboard instanceof ImageScreenKeyboard )
            ((ImageScreenKeyboard) screenKeyboard).loadKeyboards();
    }
    
    class KeyboardSet extends Keyboard
    {
        /**
         * Indexes the given pages by id and makes the first array element the current page, so the
         * array must not be empty.
         */
        public KeyboardSet(String name, ImageKeyboardPage keyboards[])
        {
            super(name);
            for( ImageKeyboardPage p : keyboards )
            {
                pages.put(p.id, p);
            }
            currentPage = keyboards[0];
        }

        public KeyboardSet(String name, DataInput in, int version) throws IOException
        {
            super(name);

            if(version == 0)
            {
                // Version 0 body: unsigned short page count followed by that many pages; the first
                // page read becomes the current one.
                int num = in.readUnsignedShort();
                for(int x = 0; x < num; x++)
                {
                    ImageKeyboardPage p = ImageKeyboardPage.readPage(in);
                    pages.put(p.id, p);

                    if(currentPage == null)
                        currentPage = p;
                }
            } else {
                throw new IOException(TR.get("Unsupported keyboardSet version!"));
            }
        }
    }
    
    static class ImageKeyboardPage extends KeyboardPage
    {
        KeyboardGraphic currentGraphic;
        Dimension size;

        public ImageKeyboardPage(String id, KeyboardGraphic graphic) throws IOException
        {
            super(id, graphic.mappings);
            currentGraphic = graphic;
            size = new Dimension(currentGraphic.icon.getIconWidth(), currentGraphic.icon.getIconHeight());
        }

        private static ImageKeyboardPage readPage(DataInput in) throws IOException {
            String id = in.readUTF();

            // Only one graphic per page is read, whatever count the stream gives.
            int num = in.readUnsignedByte();
            if(num != 1) {
                Log.error("IMAGE_KEYBOARD", "Image Keyboard with more than one graphic per page!");
                num = 1;
            }

            KeyboardGraphic g = new KeyboardGraphic(in);

            return new ImageKeyboardPage(id, g);
        }

        static class KeyboardGraphic
        {
            Image image;
            ImageIcon icon;
            int brightnessMax;
            int brightnessMin;
            Color actionColor;
            ScreenKeyboard.ActionMapping mappings[];
            
            public KeyboardGraphic(Image image, ImageIcon icon, int brightnessMax, int brightnessMin, Color actionColor, ActionMapping mappings[])
            {
                this.image = image;
                this.icon = icon;
                this.brightnessMax = brightnessMax;
                this.brightnessMin = brightnessMin;
                this.actionColor = actionColor;
                this.mappings = mappings;
            }
            
            public KeyboardGraphic(DataInput in) throws IOException
            {
                // Stream order: UTF icon path, brightness minimum then maximum as unsigned shorts,
                // three unsigned bytes for red, green and blue, then an unsigned byte mapping
                // count and the mappings.
                icon = EasyIcon.getIcon(in.readUTF());
                brightnessMin = in.readUnsignedShort();
                brightnessMax = in.readUnsignedShort();

                actionColor = new Color(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());

                int num = in.readUnsignedByte();
                mappings = new ScreenKeyboard.ActionMapping[num];

                for(int x = 0; x < num; x++)
                {
                    mappings[x] = new ActionMapping (in);
                }
            }

            /**
             * Scales by whole-number factors only, using integer division. Example: a 100x50 icon
             * with a target of 250x120 gives factors 2 and 2, so the icon becomes 200x100 and
             * every mapping rectangle's coordinates are doubled.
             */
            public final void scaleTo(Dimension size)
            {
                int ah = icon.getIconHeight();
                int aw = icon.getIconWidth();

                int aw2 = size.width;
                int ah2 = size.height;

                int wadj = aw2 / aw;
                int hadj = ah2 / ah;

                // Adjust image and size.
                icon = new ImageIcon(image.getScaledInstance( aw * wadj, ah * hadj, Image.SCALE_FAST ));

                // Adjust mappings.
                for(ActionMapping m : mappings)
                {
                    m.x1 *= wadj;
                    m.x2 *= wadj;
                    m.y1 *= hadj;
                    m.y2 *= hadj;
                }
            }
        }

        @Override
        public int getIconHeight() {
            return currentGraphic.icon.getIconHeight();
        }

        @Override
        public int getIconWidth() {
            return currentGraphic.icon.getIconWidth();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            currentGraphic.icon.paintIcon(c, g, x, y);
        }
    }
}
