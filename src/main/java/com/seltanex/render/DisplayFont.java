/*
 * Holds a bitmap font as a map from character code to glyph. It is built by parsing a .cfi stream,
 * from a FontInfoPackage plus a glyph array, or by Morphia, and it can be saved through Morphia.
 * The stream constructor records codes in file order so write() can emit the same bytes back, and
 * the glyphs it synthesizes stay out of that order. The width, line-count and draw methods all
 * look glyphs up through the characters map, and draw decodes each glyph's run-length data into a
 * PictureElement grid. Average spacing and maximum width are computed lazily and cached in fields
 * that start at -1.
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

/**
 * The in-memory representation of a Font file (*.cfi). A DisplayFont contains
 * individual DisplayFontCharacter instances for each of the glyphs contained
 * within the file.
 */
@Entity("fonts")
public class DisplayFont implements Comparable<DisplayFont> {

    @Id
    public ObjectId mongoID; // only used by org.mongodb.morphia
    /**
     * Number of glyphs in the file. write() emits it as the two-byte header count.
     */
    public int count;
    public int height;
    public int spacing_top, spacing_bottom;
    public int font_weight;
    public int font_format;
    public int font_width;
    @Transient
    private int max_width = -1;
    public final String filename;
    public String name;

    /**
     * Keyed by boxed character code. The stream constructor also adds synthesized entries that
     * never appear in codesInOrderRead.
     */
    public final HashMap<Integer,DisplayFontCharacter> characters;
    public int ntcipNumericID;
    public boolean useForDynamicLayout = false;
    public byte md5[];
    /**
     * Cache for calculateAverageSpacing, -1 until first computed.
     */
    private int averageSpacing = -1;
    public static final DisplayFont[] NULL_ARRAY = new DisplayFont[0];
    private UnicodeKerningMap kerningMap;
    /**
     * Glyph codes in the order they were read or supplied. write() walks this array instead of the
     * map, so the output order matches the input.
     */
    private int[] codesInOrderRead;
    public boolean inCurrentFontSet = false; // helper variable

    // Used by org.mongodb.morphia
    public DisplayFont() {
	characters = new HashMap<Integer,DisplayFontCharacter>();
	filename = "";
    }

    /**
     * Points each glyph's font field back at this instance, for example after Morphia has filled
     * characters through the no-argument constructor.
     */
    public void initialize() {
	for (DisplayFontCharacter c : characters.values()) {
	    c.font = this;
	}
    }

    public DisplayFont(DataInputStreamDigestWrapper s, String fname) throws IOException {
	this(s, fname, 0);
    }

    public DisplayFont(DataInputStreamDigestWrapper s, String fname, int number) throws IOException {
	characters = new HashMap<Integer,DisplayFontCharacter>();
	// keep only the part after the last '/'
	int fsi = fname.lastIndexOf('/');
	// For example "fonts/big.cfi" becomes "big.cfi", and a name with no slash is kept whole.
	if (fsi == -1) {
	    filename = fname;
	} else {
	    filename = fname.substring(fsi+1);
	}

	// This read order must match write(): two-byte count, then height, top spacing, bottom
	// spacing, weight, width and format, then the name.
	count = s.readUnsignedShort();
	height = s.readUnsignedByte();
	spacing_top = s.readUnsignedByte();
	spacing_bottom = s.readUnsignedByte();
	font_weight = s.readUnsignedByte(); // font weight
	font_width = s.readUnsignedByte(); // font width
	font_format = s.readUnsignedByte(); // font format
	name = s.readUTF();

	// The kerning map sits between the name and the glyph records, so it has to be read before the
	// loop.
	kerningMap = new UnicodeKerningMap(s);
	
	codesInOrderRead = new int[count];
	
	int j = 0;
	for (j = 0; j < count; j++) {

	    // 16-bit character code for Unicode
	    int code = s.readUnsignedShort();
	    codesInOrderRead[j] = code;

	    // DisplayFontCharacter reads its own glyph data from the stream right after the code, so
	    // the loop consumes exactly count records.
	    DisplayFontCharacter c = new DisplayFontCharacter(this, code, height, s);
	    byte[] map = kerningMap.getMapping((char) c.code);
	    if (map != null) {
		c.addKerningMap(map);
	    }

	    // A later duplicate code replaces the earlier map entry, but both codes stay in
	    // codesInOrderRead.
	    characters.put(IntegerCache.get(code), c);
	}

	// NASTY HACK to force the inclusion of NULL as the very first character
	if (!characters.containsKey(IntegerCache.get(0))) {
	    // Added only when the file lacks code 0. It is not recorded in codesInOrderRead, so
	    // write() never emits it.
	    characters.put(IntegerCache.get(0), new DisplayFontCharacter(this, 0, 0, height, 0, 0, 0));
	}

	// A missing space takes the width of 'n' when 'n' exists, otherwise half the height, e.g.
	// height 7 gives width 3.
	if (!characters.containsKey(IntegerCache.get((int)' '))) {
	    if (characters.containsKey(IntegerCache.get((int)'n'))) {
		characters.put(IntegerCache.get((int)' '), new DisplayFontCharacter(this, 0, characters.get(IntegerCache.get((int)'n')).width, height, 0, 0, 0));
	    } else {
		characters.put(IntegerCache.get((int)' '), new DisplayFontCharacter(this, 0, height/2, height, 0, 0, 0));
	    }
	}

	// NASTY HACK to force line feeds and carraige returns to be respected as NO-OPs
	characters.put(IntegerCache.get((int)'\n'), new DisplayFontCharacter(this, (int)'\n', 0, height, 0, 0, 0));
	characters.put(IntegerCache.get((int)'\r'), new DisplayFontCharacter(this, (int)'\r', 0, height, 0, 0, 0));

	// NASTY HACK to force tabs as 8 pixel wide spaces
	characters.put(IntegerCache.get((int)'\t'), new DisplayFontCharacter(this, (int)'\t', 8, height, 0, 0, 0));

	// Force Unicode 00A0 character to have the same width as a normal space
	characters.put(IntegerCache.get(160), new DisplayFontCharacter(this, 160, characters.get(IntegerCache.get(32)).width, height, 0, 0, 0));

	// Sized for a 16-byte MD5 digest. This constructor does not compute the digest.
	md5 = new byte[16];			// MD5 the application decides to calculate
    }


    // Builds a font from a FontInfoPackage and DisplayFontCharacter instances
    public DisplayFont(FontInfoPackage f, DisplayFontCharacter[] characterArray, final String manufacturer, final int signType) throws NoSuchAlgorithmException, DigestException  {

		// Unlike the stream constructor, this one synthesizes no NULL, space, control or
		// non-breaking-space glyphs, so the map holds only the supplied glyphs.
		characters = new HashMap<Integer,DisplayFontCharacter>();
		filename = LocalDisplayFontManager.translateFontNameToFilename(f.name);
		name = f.name;
		ntcipNumericID = f.num;

		count = characterArray.length;
		height = f.height;
		// Both line spacings come from the single lineSpacing value, and weight and format are
		// fixed at 2 and 0.
		spacing_top = f.lineSpacing;
		spacing_bottom = f.lineSpacing;
		font_weight = 2;
		font_format=0;
		font_width = characterArray[0].width;

		if (characterArray != null) {
			codesInOrderRead = new int[characterArray.length];
			for (int i=0; i < characterArray.length; i++) {
				// Keys here are autoboxed codes rather than IntegerCache values. Lookups still
				// work because Integer keys compare by value.
				characters.put(characterArray[i].code, characterArray[i]);
				codesInOrderRead[i] = characterArray[i].code;
			}
		}

		// calculate the MD5 of the possible fields in a Font
		md5 = Utilities.calculateMd5(f.versionId, f.name, manufacturer, signType);

		// This kerning map is not read from any stream, and no glyph here gets kerning data added.
		kerningMap = new UnicodeKerningMap();
    }



    /**
     * Packs each int into four bytes in ByteBuffer's default big-endian order, e.g. {1, 258} gives
     * 00 00 00 01 00 00 01 02.
     */
    public byte[] convertIntArrayToByteArray(int[] i) {
    	ByteBuffer bb = ByteBuffer.allocate(i.length * 4);
    	IntBuffer ib = bb.asIntBuffer();
    	ib.put(i);

 	   return bb.array();
     }


    /**
     * prepareForMorphia always runs, so simulation mode still readies the kerning map and only
     * skips the database write. In that mode ds may be null, as main() passes it.
     */
    public void save(final Datastore ds, boolean simulation) {
	kerningMap.prepareForMorphia();
	if (!simulation) {
		ds.save(this);
	}
    }


    /**
     * Mirrors the stream constructor. Each header value is cut to its low byte, except count,
     * which is split high byte first, e.g. count 300 gives 0x01 0x2C.
     */
    public void write(final OutputStream out) throws IOException {
	final byte[] header = new byte[8];

	header[0] = (byte) (0xFF&(count>>8));
	header[1] = (byte) (0xFF&(count));

	header[2] = (byte) height;
	header[3] = (byte) spacing_top;
	header[4] = (byte) spacing_bottom;
	header[5] = (byte) font_weight;
	header[6] = (byte) font_width;
	header[7] = (byte) font_format;
	out.write(header);

	FileUtils.writeUTF(out, name);

	kerningMap.write(out);

	// Only codes from codesInOrderRead are written, so synthesized glyphs are left out and a
	// read-then-write round trip can reproduce the file.
	for (int code : codesInOrderRead) {
	    DisplayFontCharacter c = characters.get(IntegerCache.get(code));
	    FileUtils.writeShort(out, c.code);
	    c.write(out);
	}
    }


    /**
     * Each glyph adds the floor of half its left plus right spacing, and the mean is rounded up,
     * e.g. halves 1 and 2 give (3+2-1)/2 = 2. The local count shadows the field, and later calls
     * return the cached value unchanged.
     */
    public int calculateAverageSpacing() {
	if (averageSpacing!=-1) {
	    return averageSpacing;
	} else {
	    int total = 0;
	    int count = 0;
	    for (DisplayFontCharacter c : characters.values()) {
		total += ((c.spacing_left + c.spacing_right)>>1);
		count += 1;
	    }
	    averageSpacing = (total + count - 1) / count;
	    return averageSpacing;
	}
    }


    /**
     * Skips codes below 32, so NULL, tab, line feed and carriage return never count. Returns 0
     * when no other glyph exists, and the result is cached.
     */
    public int calculateMaxWidth() {
	if (max_width!=-1) {
	    return max_width;
	} else {
		int w = 0;

		for (DisplayFontCharacter c : characters.values()) {
			if (c.code<32) {
				continue;
			}
			if (c.width > w) {
				w = c.width;
			}
		}

		max_width = w;
		return max_width; // Returns width
	}
    }


    /**
     * Both lookups return null when the font has no glyph for the code.
     */
    public DisplayFontCharacter get(final char c) {
	return characters.get(IntegerCache.get((int)c));
    }


    public DisplayFontCharacter get(final int c) {
	// look up the character in the hash table
	return characters.get(IntegerCache.get(c));
    }

    public DisplayFontCharacter[] getChars(final String text) {
	return getChars(text, null);
    }


    /**
     * TextFilter.filter receives the code array before lookup, so any codes it changes are the
     * ones looked up, and entries are null for codes the font lacks. When layoutInfo is non-null,
     * the final codes and glyph array are stored on it.
     */
    public DisplayFontCharacter[] getChars(final String text, DisplayBuffer.LayoutInformation layoutInfo) {
	final int len = text.length();
    	int[] codes = new int[len];

    	for (int i=0; i<len; i++) {
	    codes[i] = (int)text.charAt(i);
    	}
	TextFilter.filter(codes, layoutInfo);
	if (layoutInfo!=null) {
	    layoutInfo.codes = codes;
	}
	DisplayFontCharacter[] chars = new DisplayFontCharacter[len];
	for (int i=0; i<len; i++) {
	    chars[i] = characters.get(IntegerCache.get(codes[i]));
	}
	if (layoutInfo!=null) {
	    layoutInfo.chars = chars;
	}
	return chars;
    }


    /**
     * Sets the number of the font when added to an NTCIP font table.
     */
    public void setNTCIPNumber(final int number) {
	this.ntcipNumericID = number;
    }

    /**
     * Orders by height, then width, then weight, all descending, then by name in reverse. For
     * example, this height 7 against f height 9 returns 2, so taller fonts sort first.
     */
    @Override
    public int compareTo(final DisplayFont f) {
	int diff = f.height - height;
	if (diff!=0) {
	    return diff;
	}
	diff = f.font_width - font_width;
	if (diff!=0) {
	    return diff;
	}
	diff = f.font_weight - font_weight;
	if (diff!=0) {
	    return diff;
	}
	return f.name.compareTo(this.name);
    }


    /** Tests if this font can represent all the characters contained in the given string. */
    public boolean isRepresentable(final String s) {
	// Null and empty input count as representable. A stream-built font always covers the
	// synthesized NUL, space, tab, line feed, carriage return and U+00A0.
	if ((s==null)||(s.equals(""))) {
	    return true;
	}
	for (int i=0; i<s.length(); i++) {
	    if (!characters.containsKey(IntegerCache.get((int)s.charAt(i)))) {
		return false;
	    }
	}
	return true;
    }


    /** Tests if this font can represent all the characters contained in the given string. */
    public boolean isRepresentable(final int[] codes) {
	if ((codes==null)||(codes.length==0)) {
	    return true;
	}
	for (int i=0; i<codes.length; i++) {
	    if (!characters.containsKey(IntegerCache.get(codes[i]))) {
		return false;
	    }
	}
	return true;
    }


    /** Returns the width (in pixels) of the given string when rendered in this DisplayFont. */
    public int stringWidth(final String text, final int cs) {
	// A cs of -1 takes each gap from DisplayFontCharacter.spacing, and any other value is a fixed
	// gap, e.g. widths 5 and 4 with cs 1 give 5+1+4 = 10. An undefined character throws
	// UndefinedCharacterException, and its message starts with the character's index.
	final int stringLength = text.length();
	if (stringLength==0) {
	    return 0;
	}

	int width = 0;
	if (cs==-1) {
	    DisplayFontCharacter c1 = get(text.charAt(0));
	    if (c1==null) {
		throw new UndefinedCharacterException("0 Undefined Character \""+text.charAt(0)+"\"");
	    }
	    width = c1.width;
	    for (int i=1; i<stringLength; i++) {
		DisplayFontCharacter c2 = get(text.charAt(i));

		if (c2==null) {
		    throw new UndefinedCharacterException(i+" Undefined Character \""+text.charAt(i)+"\"");
		}
		width += c1.spacing(c2);
		width += c2.width;
	    }
	    return width;
	}

	// if we have a custom spacing specified, just use it
	DisplayFontCharacter c1 = get(text.charAt(0));
	if (c1==null) {
	    throw new UndefinedCharacterException("0 Undefined Character \""+text.charAt(0)+"\"");
	}
	width = c1.width;
	for (int i=1; i<stringLength; i++) {
	    DisplayFontCharacter c2 = get(text.charAt(i));
	    if (c2==null) {
		throw new UndefinedCharacterException(i+" Undefined Character \""+text.charAt(i)+"\"");
	    }
	    width += cs;
	    width += c2.width;
	}
	return width;
    }


    /** Returns the number of lines of this font that can fit on a display with the given heihght. */
    public int calculateLineCount(final int boardHeight) {
	// The first line needs height rows, and each further line needs height plus the smaller
	// spacing, at least 1. For example, height 7, spacings 2 and 3 and board 16 fit lines ending
	// at 7 and 16, so 2. A board shorter than height yields 0.
	int h = height;
	int count = 0;
	while (h<=boardHeight) {
	    count++;
	    h += Math.max(1, height+Math.min(spacing_top, spacing_bottom));
	}
	return count;
    }



    /**
     * Draws a string onto the given picture.
     */
    public void draw(final String text, final int cs, final PictureElement[][] px, int x, final int y) {
	// Every character must exist in the font, because get returns null otherwise and reading
	// rleCount then fails. px is indexed [row][column], and the caller must keep the text inside
	// its bounds.
	final PictureElement black = GrayscalePictureElement.BLACK;
	final int textLen = text.length();

	for (int ti = 0; ti<textLen; ti++) {
	    final DisplayFontCharacter f = get(text.charAt(ti));
	    final int count = f.rleCount;
	    final PictureElement[] colors = f.colors;
	    final int[] lengths = f.lengths;
	    final int width = f.width;

	    int xo = 0, yo = 0; // the X & Y offset of the current character (0,0 is the top-left corner)
	    // Runs fill the glyph row by row across its width. Black is matched by identity against
	    // GrayscalePictureElement.BLACK.
	    for (int i=0; i<count; i++) {
		final PictureElement color = colors[i];
		final int len = lengths[i];
		// Black runs write nothing, so those pixels keep whatever px already held.
		if (color!=black) {
		    for (int j=0; j<len; j++) {
			px[y + yo][x + xo] = color;
			xo++;
			if (xo>=width) {
			    xo = 0;
			    yo++;
			}
		    }
		} else {
		    // if the color is black, don't bother writing out individual black pixels
		    // just skip ahead in the yo/xo plane until we're done with this RLE count
		    yo += (xo+len)/width;
		    // Worked case for these two updates: width 5, xo 3 and a run of 4 give yo + 7/5 = yo+1
		    // and xo = 7%5 = 2.
		    xo =  (xo+len)%width;
		}
	    }

	    x += f.width;

	    // With cs -1 the gap comes from this glyph's spacing to the next one, and none is added
	    // after the last glyph. A fixed cs is added after every glyph, the last included.
	    if (cs==-1) {
		if (ti<textLen-1) {
		    x += f.spacing(get(text.charAt(ti+1)));
		}
	    } else {
		x += cs;
	    }
	}
    }


    @Override
    public boolean equals(final Object o) {
	// Fonts are equal when height, width, weight and name match and the md5 arrays match by
	// content. Both md5 arrays null counts as equal, but only one null does not.
	if (o instanceof DisplayFont){
	    final DisplayFont f = (DisplayFont)o;
	    if ((height != f.height)||(font_width!=f.font_width)||(font_weight!=f.font_weight)) {
		return false;
	    }
	    if (!name.equals(f.name)) {
		return false;
	    }
	    if ((md5==null)&&(f.md5==null)) {
		return true;
	    }
	    if (!Arrays.equals(md5, f.md5)) {
		return false;
	    }
	    return true;
	}
	return false;
    }

    @Override
    public String toString() {
	return name;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // TESTING CODE
    ////////////////////////////////////////////////////////////////////////////////

    public static void main(String[] args) {
	// Round-trip check on each .cfi file in directory args[0]: parse it, prepare it with
	// save(null, true), write it back and compare byte for byte. On a mismatch it saves both
	// copies, counts differing bytes over the shorter length, tries to parse the rewritten bytes
	// and exits with -1.
	final File dir = new File(args[0]);
	for (File file : dir.listFiles()) {
	    if (file.getPath().endsWith(".cfi")) {
		try {
		    System.out.print("Considering "+file+"... ");
		    byte[] font = FileUtils.slurpData(file);

		    ByteArrayInputStream in = new ByteArrayInputStream(font);
		    final DataInputStreamDigestWrapper d = new DataInputStreamDigestWrapper(MessageDigest.getInstance("MD5"));
		    d.setDataInputStream(new DataInputStream(in));
		    DisplayFont f = new DisplayFont(d, file.getPath());
		    // prepares the font for storage without saving it
		    f.save(null, true);

		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    f.write(out);
		    byte[] array = out.toByteArray();
		    if (!Arrays.equals(font, array)) {
			System.out.println("failed.");

			FileUtils.writeFile("/tmp/font_good.cfi", font);
			FileUtils.writeFile("/tmp/font_bad.cfi", array);

			int count = 0;
			for (int i=0; i<Math.min(font.length, array.length); i++) {
			    if (font[i]!=array[i]) {
				count++;
			    }
			}
			System.out.println(count+" bytes are different.");

			// now try to read it in
			System.out.print("Checking if it's readable...");

			try {
			    ByteArrayInputStream test_in = new ByteArrayInputStream(array);
			    d.setDataInputStream(new DataInputStream(test_in));
			    new DisplayFont(d, file.getPath());
			    System.out.println("yes.");
			} catch (Exception ex) {
			    ex.printStackTrace();
			}

			System.exit(-1);
		    } else {
			System.out.println("passed.");
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		    System.exit(-1);
		}
	    }
	}
	System.out.println("All fonts passed.");
    }


	public DisplayFont(DisplayFont df) {
		// characters becomes a new map holding the same glyph objects, and their font fields are
		// not re-pointed at the copy unless initialize() is called. md5, kerningMap and
		// codesInOrderRead are shared with df, while max_width and inCurrentFontSet keep their
		// defaults.
		this.mongoID = df.mongoID;
	       count = df.count;
	       height = df.height;
	       spacing_top = df.spacing_top;
	       spacing_bottom = df.spacing_bottom;
	       font_weight = df.font_weight;
	       font_format = df.font_format;
	       font_width = df.font_width;
	       filename = df.filename;
	       name = df.name;
	       characters = new HashMap<Integer,DisplayFontCharacter>(df.characters);
	       ntcipNumericID = df.ntcipNumericID;
	       useForDynamicLayout = df.useForDynamicLayout;
	       md5 = df.md5;
		  averageSpacing = df.averageSpacing;
		   kerningMap = df.kerningMap;
		   codesInOrderRead = df.codesInOrderRead;
	}




}
