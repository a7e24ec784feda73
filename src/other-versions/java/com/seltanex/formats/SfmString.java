package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

/**
 * This is the Solar Format String, aka SFM, and it can have multiline text.
 */

@Embedded
public class SfmString extends MessageData {
    private static final String LOG_ID  = "SFM_STRING";

    protected int lineCount;
    protected String text;

    /**
     * Default Constructor required by Mongo.
     */
    public SfmString() {
    }

    /**
     * Constructs an SfmString from the datastream.
     */
    public SfmString( DataInput in ) throws IOException {
        lineCount = in.readUnsignedByte();
        text = in.readUTF();
    }

    /**
     * Creates an SfmString with the given number of lines and text.
     * The line count is capped at 255.
     */
    public SfmString( int lines, String s ) {
        lineCount = (lines < 255) ? lines : 255;
        text = s;
    }
    
    public SfmString( SfmString ss ) {
        this.lineCount = ss.lineCount;
        this.text = ss.text;
    }
    
    /**
     * Calculates how many lines of the given font fit into the given board height.
     * 
     * @param boardHeight  Height of the board
     * @param font Font being used on the message board
     * @return the calculated number of lines for a multi-line message
     */
    public static int calculateLineCount( int boardHeight, DisplayFont font ) {
        int vspacing = Math.max( font.spacing_top, font.spacing_bottom );
        int lineCount = ( boardHeight + vspacing) / (font.height + vspacing);
        return lineCount;
    }
    
    /**
     * @param f DisplayFont to be translated into the sfm constant
     * @return SFM font escape to set the given font
     * If a base font, we have a 1 char designator
     * If non base font, then we have the escape (BS), the length of the font name
     * (at least two digits) and the font name
     */
    static public String calculateFontDesignator ( DisplayFont f) {
        String name = f.name;
        if("20pxRoadSafety".equals(name)) {
            return "\u0001"; 
        } else if("11pxRoadSafety".equals(name)) {
            return "\u0002";
        } else if("7pxRoadSafety-normal".equals(name)) {
            return "\u0003"; 
        } else if("7pxRoadSafety-bold".equals(name)) {
            return "\u0004";
        } else if("7pxRoadSafety-narrow".equals(name)) {
            return "\u0005";
        } else  if("7pxRoadSafety-condensed".equals(name)) {
            return "\u0006";
        } else if("5pxRoadSafety".equals(name)) { 
            return "\u0007";
        } else {
                int len = name.length();
                StringBuffer b = new StringBuffer(3 + len);
                b.append('\b');
                if(len > 9) {
                    b.append( len);
                } else {
                    b.append("0");
                    b.append( len);
                }
                b.append(name);
              return b.toString();
        }
    }
    
    /**
     * @return the name of the font selected by the leading font escape,
     * or the default font if there is none
     */
    public String getFirstFont() {
        String value;
         
        if ( text.length() < 1  || text.charAt(0) > '\b'){
            value = "7pxRoadSafety-normal";
        } else {
            char first = text.charAt(0); 
            switch ( first) {
                case '\u0001':
                    value = "20pxRoadSafety";
                    break;
                case '\u0002':
                    value = "11pxRoadSafety";
                    break;
                case '\u0003':
                    value = "7pxRoadSafety-normal";
                    break;
                case '\u0004':
                    value =  "7pxRoadSafety-bold";
                    break;
                case '\u0005':
                    value = "7pxRoadSafety-narrow";
                    break;
                case '\u0006':
                    value = "7pxRoadSafety-condensed";
                    break;
                case '\u0007':
                    value = "5pxRoadSafety";
                    break;
                case '\b':
                    int count;
                    try {
                        count = Integer.parseInt(text.substring(1,3));
                        value = text.substring(3, count +3);
                    } catch(NumberFormatException ex) {
                        ex.printStackTrace();
                        value = "7pxRoadSafety-normal";
                    }
                    break;
                default:
                    value = "7pxRoadSafety-normal";
                    break;
                }
            }
          return value;
    }
    
    /**
     * @return the body of the sfm message with the calculated font escapes and lengths 
     * removed.
     */
    public String getBody() {
        String body;
        if(text.length() < 1) {
            body =  "";
        } else {
            char first;
            if ((first = text.charAt(0)) > '\b') {
                body =  text;
            } else {
                int count;
                if ((first) < '\b') {
                    body = text.substring(1);
                } 
                else {
                    try {
                        count = Integer.parseInt(text.substring(1,3));
                        body = text.substring(count +3);
                    } catch(NumberFormatException ex) {
                        ex.printStackTrace();
                        body = "";
                        Log.error( LOG_ID, "SfmString.getBody(): we can't get the body");
                    }
                }
            }
        } // end outmost if
        return body;
    }

    /**
     * Write our datastream.
     */

    public void write( DataOutput out ) throws IOException {
        out.writeByte( 5 );
        out.writeByte(lineCount);
        out.writeUTF(text);
    }

    /**
     * Returns a list of transformations for each line.
     * SFM has no embedded ccs, so everything is the same.
     */
    public LineEffects getLineEffects() {
        boolean[] flash = new boolean[lineCount];
        for(int i = 0; i < lineCount; i++)
            flash[i] = false;

        int[] graphics = new int[lineCount];
        for( int i = 0; i < graphics.length; i++ )
            graphics[i] = -1;
        
        return new LineEffects(flash, graphics);
    }

    /**
     * Returns the line count.
     */
    public final int getLineCount() {
        return lineCount;
    }

    /**
     * Returns the text.
     */
    public final String getText() {
        return text;
    }

    /**
     * Returns the text.
     */
    public final String toString() {
        return text;
    }

    /**
     * Returns the text.
     */
    public final String getTitle() {
        return text;
    }

    /**
     * Splits a string into lines terminated by \n.
     */
    protected static String[] splitIntoLines( String text ) {
        int text_length = text.length();

        int line_count = 0;
        int pos = 0; 
        while(pos < text_length && (pos = text.indexOf('\n', pos)) != -1) {
            line_count++;
            pos++;
        }
        String[] lines = new String[line_count];
        
        pos = 0;
        for( int i = 0; i < line_count; i++) {
            int nlpos = text.indexOf('\n', pos);
            if(nlpos == pos) {
                lines[i] = "";
            } else {
                lines[i] = text.substring( pos, nlpos );
            }
            pos = nlpos + 1;
        }

        return lines;
    }
    
    /*
     * Rendering methods.
     */

    public void dispose() {
        displayFrame = null;
        frameIterator = null;
    }

    public String renderingProblem() {
        return null;
    }

    public void invalidateDisplayCaches() {
        frameIterator = null;
    }

    @Transient
    FrameIterator frameIterator = null;

    public Iterator<DisplayFrame> frameIterator(
        int width, int height, int displayTime,
        DisplayBuffer buffer, DisplayFontManager fontManager,
        OperatingEnvironment env, int drawDelay 
    )
    {
        if ( frameIterator == null ) {
            frameIterator = new FrameIterator( width, height, displayTime, buffer, fontManager, env, drawDelay );
        } else {
            frameIterator.reset();
        }

        return  frameIterator;
    }

    @Transient
    DisplayFrame displayFrame = null;

    @NotSaved
    final private class FrameIterator implements Iterator<DisplayFrame> {

        boolean ready;

        FrameIterator( 
            int width, 
            int height, 
            int displayTime, 
            DisplayBuffer displayBuffer, 
            DisplayFontManager fontManager, 
            OperatingEnvironment env, 
            int drawDelay 
        )
        {
            Rectangle[][] cc = env.getCharacterCells();
            if ( cc != null && cc.length != 0 && cc[0].length != 0 ) {
                displayBuffer.drawFormattedText( lineCount, text, cc );
            } else {
                displayBuffer.drawFormattedText( lineCount, text );
            }
            displayFrame = new DisplayFrame( displayBuffer.getBuffer(), true );
            displayFrame.setDisplayTime( displayTime );
            ready = true;
        } // Constructor

        public void reset() {
            ready = true;
        }

        public boolean hasNext() {
            return ready;
        }

        public DisplayFrame next() { 
            ready = false;
            return displayFrame; 
        }

        public void remove() { }
    }

    public boolean equals( Object o ) {
        if ( o == this ) {
            return true;
        }
        
        if ( !(o instanceof SfmString) || o instanceof Sfm2String ) {
            return false;
        }
        
        SfmString s = (SfmString)o;
        
        return lineCount == s.lineCount &&
                text.equals( s.text );
    }

    public int hashCode() {
        return lineCount ^ text.hashCode();
    }
    
    // Return the body as one line, with the newlines replaced by " / ".
    public String getPrettyText(  ) {
        String txt = getBody();
        return txt.trim().replaceAll("\n", " / ");
    }

    @Override
    public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo ) 
    {
      String text = getBody().toUpperCase();

      MultiBuilder mb = new MultiBuilder();
      StringBuilder sb = new StringBuilder();

      // Center the lines
      sb.append( "[jl3]" );
      // Use our best font
      sb.append("[fo" + getClosestFontMatch( mbDisplayInfo, getFirstFont(), text) + "]" );
     
      // Replace newlines with [nl]
      String s =  text.replaceAll("\n", "[nl]" );
      // We can't end with an [nl] so trim it here, else we get an extra line on the sign.
      if (s.endsWith("[nl]")) {
          s = s.substring( 0, s.length() - 4);
      }
      sb.append(s);
      
      return mb.add( sb.toString() );
   }

    
} // end class
