/*
 * Holds one glyph of a display font as a list of pixel runs that alternate between lit and unlit,
 * and moves it between a bitmap, a byte stream and a pixel grid. Runs come from a packed 1-bit
 * bitmap, from a stream record of a six-byte header plus one byte per run, or from the datastore,
 * in which case initialize rebuilds the colors. The stream form starts with a white run and
 * alternates colors, so zero-length runs fill any gaps. draw walks the runs row by row across a
 * box of the glyph's width, and spacing picks the gap before the next glyph.
 */
package com.seltanex.render;

import com.seltanex.util.DataInputStreamDigestWrapper;
import com.seltanex.util.UnicodeKerningMap;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class DisplayFontCharacter {
	
    public static final DisplayFontCharacter[] NULL_ARRAY = new DisplayFontCharacter[0];

    /**
     * Back-reference to the owning font; it is not persisted, and DisplayFont.initialize sets it
     * again after loading.
     */
    @Transient
    public DisplayFont font;
    public int code;
    
    public int height;
    public int width;
    
    public int spacing_left;
    public int spacing_right;
    
    public int direction;
    
    /**
     * Kerning distances indexed by the low byte of the following character's code; set through
     * addKerningMap and not persisted.
     */
    @Transient
    private byte[] kerningMap = null;

    /**
     * Number of runs; each constructor sizes colors and lengths to exactly this many entries.
     */
    public int rleCount;
    
    /**
     * Rebuilt by initialize from rleCount after loading, on the rule that even-indexed runs are
     * white and odd-indexed runs are black.
     */
    @Transient
    public PictureElement[] colors; //This is not serialized
    public int[] lengths;

    // Used as a temporary buffer while reading a character from a data stream
    private static final byte[] readBuffer = new byte[4096];

    public DisplayFontCharacter() {
    }
    
    @PostLoad
    public void initialize() {
    	colors = new PictureElement[rleCount];
    	for(int i = 0 ; i < colors.length ; i++) {
    		colors[i] = i % 2 == 0 ? GrayscalePictureElement.WHITE : GrayscalePictureElement.BLACK;
    	}
    }
    
    /**
     * Builds a glyph whose runs are all black, so draw paints nothing and the glyph only takes up
     * width, as for the space, tab and control characters that DisplayFont adds. Parameter order
     * is width, then height, then right spacing, then left spacing.
     */
    public DisplayFontCharacter(DisplayFont font, int code, int w, int h, int spacingRight, int spacingLeft, int direction) {
    	this.font = font;
    	this.code = code;
        width = w;
        height = h;
        spacing_right = spacingRight;
        spacing_left = spacingLeft;
        this.direction = direction;

        int len = w * h;
        // For a 10x30 glyph, len is 300 and (300 + 244) / 255 gives 2 runs, which the loop below
        // fills as 255 and 45.
        rleCount = (len + 244) / 255; 
        colors = new PictureElement[rleCount];
        lengths = new int[ rleCount ];

        for ( int i = 0; i < rleCount; i++ ) {
            colors[ i ] = GrayscalePictureElement.BLACK;
        }

        for ( int i = 0; i < rleCount; i++ ) {
            lengths[i] = Math.max(0, Math.min(255, len));
            len -= lengths[i];
        }
    }
    
    /**
     * Run-length encodes a packed bitmap in which bit 1 is white (painted) and bit 0 is black
     * (skipped), reading bits most significant first, row by row, across the given width.
     */
    public DisplayFontCharacter(DisplayFont font, int code, int spacingRight, int spacingLeft, int direction, byte[] characterBitmapArray, int w, int h){
    	this.font = font;
    	this.code = code;
    	this.spacing_right = spacingRight;
    	this.spacing_left = spacingLeft;
    	this.direction = direction;
    	
    	this.height = h;
    	this.width = w;

    	char currentChar = (char)code;
    	
    	/*
    	 * following algorithm uses 2 variables to keep track of each run in the traditional run-length encoding
    	 * 			current_value is useful in tracking when runs end
    	 * 			count keeps track of total count of a run
    	 */
    	List<Integer> runLengthArray = new ArrayList<Integer>();
    	List<Integer> colorArray = new ArrayList<Integer>();
    	// Starting at 1 makes the first run white, so a bitmap that begins with 0 gets a
    	// zero-length white run first. For example, bits 0,0,1 give lengths [0,2,1] with colors
    	// [white, black, white].
    	int current_value = 1;
    	int count = 0;
        for(int i = count; i < width * height; i++){
        	
        	int val = 0;
        	// Pixels past the end of the array count as black.
        	if(i < characterBitmapArray.length * 8)
        		val = ( characterBitmapArray[i >> 3] >> (7 - (i & 0x7)) ) & 1;  	
        	
    		if(val == current_value){
    			// A run that reaches 255 is closed and followed by a zero-length run of the other
    			// color, so colors still alternate when the count restarts.
    			if(count == 255){
    				runLengthArray.add(count);
    				colorArray.add(current_value);
    				runLengthArray.add(0);
    				colorArray.add(1 - current_value);
    				count = 0;
    			}
    			count ++;    		
    		}else{
    			// Runs longer than 255 are split above, since write() stores each length in one
    			// byte.
    			runLengthArray.add(count);
    			colorArray.add(current_value);   
    			
    			current_value = val;    		
    			count = 1;
    		}
        }
		runLengthArray.add(count);
		colorArray.add(current_value);
		lengths = Utilities.convertArrayListIntegerToPrimArray(runLengthArray);
		   
        colors = new PictureElement[lengths.length];
        rleCount = lengths.length;

		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

    	/*
    	 * Sets colors of its character to be black or white, based on color Array's 1 (white) or 0 (black)
    	 */
    	for(int i = 0 ; i < colors.length ; i++){
    		if(colorArray.get(i) == 0){
    			colors[i] = black;
    		}else if (colorArray.get(i) == 1){
    			colors[i] = white;
    		}
    	}	    	
        
    }
    
    /**
     * Makes new colors and lengths arrays, but the PictureElement objects inside them are shared
     * with the source.
     */
    public DisplayFontCharacter(DisplayFontCharacter c) {
        this.font = c.font;
        this.code = c.code;
        this.height = c.height;
        this.width = c.width;
        this.spacing_left = c.spacing_left;
        this.spacing_right = c.spacing_right;
        this.direction = c.direction;
        this.rleCount = c.rleCount;
        this.colors = new PictureElement[c.rleCount];
        System.arraycopy(c.colors, 0, this.colors, 0, c.rleCount);
        this.lengths = new int[c.rleCount];
        System.arraycopy(c.lengths, 0, this.lengths, 0, c.rleCount);
    }
    
    /**
     * Reads one stream record; the height comes from the font, not from the record.
     */
    public DisplayFontCharacter(DisplayFont font, int code, int fontHeight, DataInputStreamDigestWrapper stream) throws IOException {
    	this.font = font;
    	this.code = code;
    	this.height = fontHeight;
    	
    	// Reads the six-byte header, then the run lengths, through the shared buffer.
    	synchronized(readBuffer) {
			stream.readFully(readBuffer, 0, 6);
			
			width = readBuffer[0] & 0xff;
			// The spacings are stored as signed bytes, while width and direction are read as
			// unsigned.
			spacing_left = readBuffer[1] ;
			spacing_right = readBuffer[2] ;
			direction = readBuffer[3] & 0xff;
	        // The run count is a 16-bit big-endian value, so it can be as large as 65535.
	        rleCount = ((readBuffer[4] & 0xff) << 8) | (readBuffer[5] & 0xff);
    	}
        
        colors = new PictureElement[rleCount];
        lengths = new int[ rleCount ];
    
        PictureElement black = GrayscalePictureElement.BLACK;
        PictureElement white = GrayscalePictureElement.WHITE;
        
        synchronized(readBuffer) {
	        PictureElement color = white;
	        for ( int index = 0; index < rleCount; ) {
	        	// Reads the run bytes in chunks no bigger than the 4096-byte buffer.
	        	int readCount = Math.min(rleCount - index, 4096);
	        	
	        	stream.readFully(readBuffer, 0, readCount);
	        	
	        	for ( int i = 0; i < readCount; i++, index++) {
					colors[index] = color;
					lengths[index] = readBuffer[i] & 0xff;
					// Colors are not stored; they alternate, starting with white.
					color = (color == white) ? black : white;
	        	}
	        }
        }
    }

    /**
     * Writes the record that the stream constructor reads, adding zero-length runs so that the
     * stored runs begin with white and alternate. For colors [B,B,W] and lengths [3,4,5], it
     * writes the count 5 and then the bytes 0,3,0,4,5.
     */
    public void write(OutputStream out) throws IOException {
    	final byte[] header = new byte[6];
        header[0] = (byte) width;
        header[1] = (byte) spacing_left;
        header[2] = (byte) spacing_right;
        header[3] = (byte) direction;
        
        int rle_count = rleCount;
        // A null colors array is treated as starting with white; an empty but non-null one gets a
        // single leading zero.
        boolean startsWithBlack = colors != null && ( colors.length == 0 || colors[0] != GrayscalePictureElement.WHITE);
        if(startsWithBlack) {
        	rle_count++;
        }
        for(int i = 1; colors != null && i < rleCount; i++) {
        	if(colors[i] == colors[i - 1]) {
        		rle_count++;
        	}
        }
        
        Utilities.storeShort(header, 4, true, rle_count);
        out.write(header);
        
        if(startsWithBlack) {
        	out.write((byte)0);
        }

        for(int i = 0 ; i < rleCount ; i++) {
        	if(i > 0 && colors != null && colors[i] == colors[i - 1]) {
        		out.write((byte)0);
        	}
        	// OutputStream.write keeps only the low 8 bits of each length.
        	out.write(lengths[i]);
        }
    }
    
    public void addKerningMap(byte[] map) {
    	kerningMap = map;
    }

    /**
     * Uses the kerning entry only when both codes share the same high byte and the entry is
     * assigned. A following newline gets no gap; otherwise the gap is the smaller of this glyph's
     * right spacing and the next glyph's left spacing.
     */
    public int spacing(DisplayFontCharacter nextChar) {
        if(kerningMap != null && (code & 0xFF00) == (nextChar.code & 0xFF00) && kerningMap[nextChar.code & 0x00FF] != UnicodeKerningMap.UNASSIGNED) {
        	return kerningMap[nextChar.code & 0x00FF];
        } else  if(nextChar.code == 10) {
        	return 0;
        } else {
        	return min(spacing_right, nextChar.spacing_left);
        }
    }
    
    /**
     * Paints the glyph with its top-left corner at (x, y). Black runs only move the position, and
     * any other run writes its color pixel by pixel. For width 5 at xo 3, a black run of 4 moves
     * down one row to xo 2.
     */
    public void draw(PictureElement[][] px, int x, int y) {
        int bufferHeight = px.length;

        PictureElement black = GrayscalePictureElement.BLACK;
        
        int xo = 0;
        int yo = 0;

        PictureElement[] line = px[y];
        for (int i=0; i<rleCount; i++) {
            PictureElement color = colors[i];
            int len = lengths[i];
            if ( color == black ) {
                yo += (xo + len) / width;
                // Skipping past the bottom of the buffer clamps the row to the last row.
                line = px[ Math.min(bufferHeight - 1, y + yo)];
                xo = (xo + len) % width;
            } else {
                for (int j=0; j<len; j++) {
                    line[x + xo] = color;
                    xo++;
                    if (xo >= width) {
                        xo = 0;
                        yo++;
                        int nl = y + yo;
                        // Once painting passes the bottom of the buffer, the remaining pixels land
                        // on the last row that is still valid.
                        if (nl < bufferHeight) {
                            line = px[nl];
                        }
                    }
                }
            }
        }
    }

    private static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public String toString() {
    	return "0x" + Integer.toHexString(code) + ": " + width + "x" + height;
    }

}
