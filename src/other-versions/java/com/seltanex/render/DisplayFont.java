/*
 * Loads a bitmap font from a binary stream or builds one from a character array, keeps its glyphs
 * in a map keyed by character code, and can write the same binary layout back out. The stream
 * constructor reads a header, the font name, a kerning map and then count glyph records, attaching
 * kerning rows to each glyph. Afterwards it adds blank entries for NUL, space, newline, carriage
 * return, tab and non-breaking space. codesInOrderRead keeps the file order, so write emits
 * exactly the glyphs that were read, in the same sequence. The rest supports layout: checking that
 * text can be shown, mapping text to glyphs, counting lines, measuring, drawing and ordering
 * fonts. main checks that reading and then writing each font reproduces the file byte for byte.
 */
package com.seltanex.render;

import com.seltanex.net.FontInfoPackage;
import com.seltanex.util.DataInputStreamDigestWrapper;
import com.seltanex.util.FileUtils;
import com.seltanex.util.IntegerCache;
import com.seltanex.util.UnicodeKerningMap;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity("fonts")
public class DisplayFont implements Comparable<DisplayFont> {

    @Id public ObjectId mongoID;
    public int count;
    public int height;
    public int spacing_top;
    public int spacing_bottom;
    public int font_weight;
    public int font_format;
    public int font_width;
    /**
     * Cache for calculateMaxWidth; -1 means not yet computed. It is not persisted, and the copy
     * constructor leaves it unset.
     */
    @Transient private int max_width = -1;
    public final String filename;
    public String name;
    /**
     * Maps each code to its glyph, including the blank control and space entries that the stream
     * constructor adds.
     */
    public final HashMap<Integer, DisplayFontCharacter> characters;
    public int ntcipNumericID;
    public boolean useForDynamicLayout = false;
    public byte[] md5;
    /**
     * Cache for calculateAverageSpacing; -1 means not yet computed.
     */
    private int averageSpacing = -1;

    public static final DisplayFont[] NULL_ARRAY = new DisplayFont[0];
    
    private UnicodeKerningMap kerningMap;
    /**
     * Codes in the order their records appeared. write relies on this list, so the added blank
     * entries are never written.
     */
    private int[] codesInOrderRead;

    public boolean inCurrentFontSet = false;

    public DisplayFont() {
        characters = new HashMap<Integer, DisplayFontCharacter>();
        filename = "";
    }

    /**
     * Sets each glyph's back-reference to this font again, since DisplayFontCharacter.font is not
     * persisted.
     */
    public void initialize() {
        for (DisplayFontCharacter c : characters.values()) {
            c.font = this;
        }
    }

    public DisplayFont(DataInputStreamDigestWrapper stream, String fileName) throws IOException {
        this(stream, fileName, 0);
    }

    /**
     * The field order read here matches write: an unsigned short count, six unsigned bytes, the
     * name in modified UTF-8, the kerning map, and then each glyph's code followed by its record.
     */
    public DisplayFont(DataInputStreamDigestWrapper stream, String fileName, int number) throws IOException {
        characters = new HashMap<Integer, DisplayFontCharacter>();

        // Keeps only the text after the last '/', so "fonts/a.cfi" becomes "a.cfi".
        int separatorIndex = fileName.lastIndexOf('/');
        if (separatorIndex == -1) {
        	this.filename = fileName;
        } else {
        	this.filename = fileName.substring(separatorIndex + 1);
        }
        
        count = stream.readUnsignedShort();

        height = stream.readUnsignedByte();
        spacing_top = stream.readUnsignedByte();
        spacing_bottom = stream.readUnsignedByte();
        font_weight = stream.readUnsignedByte();
        font_width = stream.readUnsignedByte();
        font_format = stream.readUnsignedByte();
        name = stream.readUTF();
        
        kerningMap = new UnicodeKerningMap(stream);
        
        codesInOrderRead = new int[count];
        
        for (int j = 0; j < count; j++) {
        	int code = stream.readUnsignedShort();
            codesInOrderRead[j] = code;
            DisplayFontCharacter c = new DisplayFontCharacter(this, code, height, stream);
            byte[] map = kerningMap.getMapping((char)c.code);
        	if(map != null) {
        		c.addKerningMap(map);
        	}
            characters.put(IntegerCache.get(code), c);
        }

		// Adds a zero-width, zero-run glyph for code 0 if the file has none.
		if (!characters.containsKey(IntegerCache.get(0))) {
			characters.put(IntegerCache.get(0),
                    new DisplayFontCharacter(this, 0, 0, height, 0, 0, 0));
		}

		// A missing space takes the width of 'n', or half the font height without one.
		if (!characters.containsKey(IntegerCache.get(32))) {
			if (!characters.containsKey(IntegerCache.get(110))) {
				characters.put(IntegerCache.get(32),
                        new DisplayFontCharacter(this, 0, height / 2, height, 0, 0, 0));
			} else {
				characters.put(IntegerCache.get(32),
                        new DisplayFontCharacter(this, 0, characters.get(IntegerCache.get(110)).width, height, 0, 0,
                                0));
			}
		}

		// Newline, carriage return, tab (8 pixels wide) and non-breaking space are always replaced
		// with blank glyphs, even when the file defines them. The non-breaking space copies the
		// space width, so it must come after the space entry is made.
		characters.put(IntegerCache.get(10), new DisplayFontCharacter(this, 10, 0, height, 0, 0,
                0));
		characters.put(IntegerCache.get(13), new DisplayFontCharacter(this, 13, 0, height, 0, 0,
                0));
		characters.put(IntegerCache.get(9), new DisplayFontCharacter(this, 9, 8, height, 0, 0,
                0));
        
        characters.put(IntegerCache.get(0xa0), new DisplayFontCharacter(this, 0xa0, characters.get(IntegerCache.get(32)).width, height, 0, 0, 0));

        md5 = new byte[16];


    }

    /**
     * Builds a font from a character array, using the same line spacing above and below. Glyphs
     * are registered in array order, so write emits them in that order.
     */
    public DisplayFont(FontInfoPackage info, DisplayFontCharacter[] characterArray, String manufacturer, int signType) throws NoSuchAlgorithmException, DigestException {
    	characters = new HashMap<Integer, DisplayFontCharacter>();
    	
        filename = LocalDisplayFontManager.translateFontNameToFilename(info.name);
        name = info.name;
        ntcipNumericID = info.num;
        count = characterArray.length;
        height = info.height;
        spacing_top = info.lineSpacing;
        spacing_bottom = info.lineSpacing;
        font_weight = 2;
        font_format = 0;
        font_width = characterArray[0].width;

        if(characterArray != null) {
        	codesInOrderRead = new int[characterArray.length];
	        for(int i = 0 ; i < characterArray.length ; i++) {
	        	characters.put(characterArray[i].code, characterArray[i]);
	        	codesInOrderRead[i] = characterArray[i].code;
	        }
        }
        
        // The digest comes from the version id, name, manufacturer and sign type, not from glyph
        // data.
        md5 = Utilities.calculateMd5(info.versionId, info.name, manufacturer, signType);

        kerningMap = new UnicodeKerningMap();
    }
    
    /**
     * ByteBuffer uses big-endian order by default, so each int becomes four bytes with the most
     * significant first; [1] gives 00 00 00 01.
     */
    public byte[] convertIntArrayToByteArray(int[] inputIntArray) {
    	ByteBuffer buffer = ByteBuffer.allocate(inputIntArray.length * 4);
        IntBuffer intBuffer = buffer.asIntBuffer();
        intBuffer.put(inputIntArray);

        byte[] inputByteArray = buffer.array();
        return inputByteArray;
    }

    
    /**
     * prepareForMorphia runs even in simulation mode, which lets main call this with a null
     * datastore.
     */
    public void save(Datastore ds, boolean simulation) {
    	kerningMap.prepareForMorphia();
    	
    	if(!simulation) {
    		ds.save(this);
    	}
    }
    
    public void write(OutputStream out) throws IOException {
    	byte[] header = new byte[8];
    	// The glyph count is written big-endian in the first two bytes; the other fields keep only
    	// their low 8 bits.
    	header[0] = (byte)(0xff & (count >> 8));
    	header[1] = (byte)(0xff & count);
    	header[2] = (byte)height;
    	header[3] = (byte)spacing_top;
    	header[4] = (byte)spacing_bottom;
    	header[5] = (byte)font_weight;
    	header[6] = (byte)font_width;
    	header[7] = (byte)font_format;
    	out.write(header);
    	
    	FileUtils.writeUTF(out, name);
    	kerningMap.write(out);
    	
        // Each code must still map to a glyph here; a code that is missing makes c null and fails.
        for(int code:codesInOrderRead) {
        	final DisplayFontCharacter c = characters.get(IntegerCache.get(code));
        	FileUtils.writeShort(out, c.code);
        	c.write(out);
        }
    }

    public void setNTCIPNumber(int number) {
        ntcipNumericID = number;
    }

    /**
     * Sorts in descending order: by height, then font width, then weight, and finally by name in
     * reverse. A 16-high font sorts before a 7-high one.
     */
    public int compareTo(DisplayFont f) {
        int diff = f.height - height;
        if (diff != 0) {
            return diff;
        }
        diff = f.font_width - font_width;
        if (diff != 0) {
            return diff;
        }
        diff = f.font_weight - font_weight;
        if (diff != 0) {
            return diff;
        }

        return f.name.compareTo(name);
    }

    /**
     * An empty or null string always counts as representable; otherwise every char must be a key
     * in characters.
     */
    public boolean isRepresentable(String s) {
        if (s == null || s.equals("")) {
            return true;
        }

        for (int i = 0; i < s.length(); i++) {
            if (!characters.containsKey(IntegerCache.get(s.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isRepresentable(int[] codes) {
        if (codes == null || codes.length == 0) {
            return true;
        }

        for (int i=0; i<codes.length; i++) {
            if (!characters.containsKey(IntegerCache.get(codes[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Averages each glyph's half-sum of left and right spacing and rounds up. For spacings (2,3)
     * and (1,1) the halves are 2 and 1, so the result is (3 + 1) / 2 = 2.
     */
    public int calculateAverageSpacing() {
        if (averageSpacing != -1) {
            return averageSpacing;
        }

        int total = 0;
        int count = 0;

        for (DisplayFontCharacter c : characters.values()) {
            total += (c.spacing_left + c.spacing_right) >> 1;
            count++;
        }

        averageSpacing = ((total + count - 1) / count);
        return averageSpacing;
    }

    /**
     * Skips codes below 32, so control characters and the NUL entry do not count toward the widest
     * glyph.
     */
    public int calculateMaxWidth() {
        if (max_width != -1) {
            return max_width;
        }

        int w = 0;

        for (DisplayFontCharacter c : characters.values()) {
            if (c.code >= 32) {
                if (c.width > w) {
                    w = c.width;
                }
            }
        }

        max_width = w;
        return w;
    }

    public DisplayFontCharacter get(char c) {
        return characters.get(IntegerCache.get(c));
    }

    public DisplayFontCharacter get(int c) {
        return characters.get(IntegerCache.get(c));
    }

    public DisplayFontCharacter[] getChars(String text) {
        return getChars(text, null);
    }

    /**
     * TextFilter.filter gets the codes before lookup, and the codes it leaves are what get mapped
     * to glyphs. A code with no glyph gives a null entry, and layoutInfo, when given, receives
     * both arrays.
     */
    public DisplayFontCharacter[] getChars(String text, DisplayBuffer.LayoutInformation layoutInfo) {
        int len = text.length();
        int[] codes = new int[len];

        for (int i=0; i<len; i++) {
            codes[i] = text.charAt(i);
        }
      
        TextFilter.filter(codes, layoutInfo);

        if (layoutInfo != null) {
            layoutInfo.codes = codes;
        }
        
        DisplayFontCharacter[] chars = new DisplayFontCharacter[len];

        for (int i=0; i<len; i++) {
            chars[i] = characters.get(IntegerCache.get(codes[i]));
        }

        if (layoutInfo != null) {
            layoutInfo.chars = chars;
        }

        return chars;
    }

    /**
     * Counts how many lines of text fit, with a step of the height plus the smaller of the top and
     * bottom spacings, and never less than 1. For height 7, spacings 2 and 3 and a board of 16,
     * lines start at 7 and 16, giving 2.
     */
    public int calculateLineCount(int boardHeight) {
        int count = 0;

        for (int h=height; h<=boardHeight; h+=Math.max(1, height+Math.min(spacing_top,spacing_bottom))) {
            count++;
        }

        return count;
    }

    /**
     * Draws text starting at (x, y) with the same run walk as DisplayFontCharacter.draw, but
     * without clamping rows, so the glyphs must fit inside px. A cs of -1 puts kerned pair spacing
     * between glyphs, with nothing after the last one; any other value is added after every glyph.
     */
    public void draw(String text, int cs, PictureElement[][] px, int x, int y) {
        PictureElement black = GrayscalePictureElement.BLACK;
        int textLen = text.length();
        
        for (int ti = 0; ti < textLen; ti++) {
            DisplayFontCharacter f = get(text.charAt(ti));

            int count = f.rleCount;
            PictureElement[] colors = f.colors;
            int[] lengths = f.lengths;

            int width = f.width;
            
            int xo = 0;
            int yo = 0;


            for (int i = 0; i < count; i++) {
                PictureElement color = colors[i];
                int len = lengths[i];
                if ( color == black ) {
                    // Black runs only move the position; for width 5 at xo 3, a run of 4 moves
                    // down one row to xo 2.
                    yo += (xo + len) / width;
                    xo = (xo + len) % width;
                } else {
                    for (int j = 0; j < len; j++) {
                        px[y + yo][x + xo] = color;

                        if (++xo >= width) {
                            xo = 0;
                            yo++;
                        }
                    }
                }
            }

            x += f.width;

            if (cs == -1) {
                if (ti < textLen - 1) {
                    x += f.spacing(get(text.charAt(ti + 1)));
                }
            } else {
                x += cs;
            }
        }
    }

    /**
     * Two fonts are equal when their height, width, weight, name and md5 contents match.
     */
    public boolean equals(Object other) {
    	if(other instanceof DisplayFont) {
	    	DisplayFont f = (DisplayFont)other;
	    	
	    	return height == f.height
	    			&& font_width == f.font_width
	    			&& font_weight == f.font_weight
	    			&& name.equals(f.name)
	    			&& ((md5 == null && f.md5 == null) || Arrays.equals(md5, f.md5));
    	} else {
    		return false;
    	}
    }

    public String toString() {
        return name;
    }

    /**
     * Reads each .cfi file in the given directory, simulates a save, writes the font again and
     * compares the bytes with the file. On the first mismatch it saves both byte arrays, counts
     * the differing bytes in the shared prefix, tries to parse the written bytes, and exits with
     * -1.
     */
    public static void main(String args[]) {
        File dir = new File(args[0]);
        for (File file:dir.listFiles()) {
            if (file.getPath().endsWith(".cfi")) {
                try {
                    System.out.print("Considering " + file + "... ");                    
                    byte[] fileBytes = FileUtils.slurpData(file);
                    ByteArrayInputStream fontIn = new ByteArrayInputStream(fileBytes);
                    DataInputStreamDigestWrapper digest = new DataInputStreamDigestWrapper(MessageDigest.getInstance("MD5"));
                    digest.setDataInputStream(new DataInputStream(fontIn));
                    DisplayFont displayFont = new DisplayFont(digest, file.getPath());
                    displayFont.save(null, true);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    displayFont.write(out);
                    byte[] writtenBytes = out.toByteArray();
                    if (Arrays.equals(fileBytes, writtenBytes)) {
                        System.out.println("passed.");
                    }
                    else {
                        System.out.println("failed.");
                        FileUtils.writeFile("/tmp/font_good.cfi",fileBytes);
                        FileUtils.writeFile("/tmp/font_bad.cfi", writtenBytes);
                        int count = 0;
                        for (int i=0; i<Math.min(fileBytes.length, writtenBytes.length); i++) {
                            if (fileBytes[i] != writtenBytes[i]) {
                                count++;
                            }
                        }
                        System.out.println(count + " bytes are different.");
                        System.out.print("Checking if it's readable...");
                        try {
                            ByteArrayInputStream testIn = new ByteArrayInputStream(writtenBytes);
                            digest.setDataInputStream(new DataInputStream(testIn));
                            new DisplayFont(digest, file.getPath());
                            System.out.println("yes.");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        System.exit(-1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.exit(-1);
                }
            }
        }
        System.out.println("All fonts passed.");
    }

    /**
     * The glyph map is new, but the glyph objects, kerning map, code order array and md5 array are
     * shared with the source font.
     */
    public DisplayFont(DisplayFont df) {
        this.mongoID = df.mongoID;
        this.count = df.count;
        this.height = df.height;
        this.spacing_top = df.spacing_top;
        this.spacing_bottom = df.spacing_bottom;
        this.font_weight = df.font_weight;
        this.font_format = df.font_format;
        this.font_width = df.font_width;
        this.filename = df.filename;
        this.name = df.name;
        this.characters = new HashMap<Integer, DisplayFontCharacter>(df.characters); //shallow-copy
        this.ntcipNumericID = df.ntcipNumericID;
        this.useForDynamicLayout = df.useForDynamicLayout;
        this.md5 = df.md5;
        this.averageSpacing = df.averageSpacing;
        this.kerningMap = df.kerningMap;
        this.codesInOrderRead = df.codesInOrderRead;
    }

    
}
