package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class StaticString
    extends MessageData
{

    private String text;

    /**
     * Default Constructor required by Mongo
     */
    public StaticString() {
    }

    /**
     * Constructs a StaticString from the datastream.
     */
    public StaticString( DataInput in )
        throws IOException
    {
        text = in.readUTF();
    }

    /**
     * Creates with the given text.
     */
    public StaticString( String s )
    {
        text = s;
    }
    
    public StaticString( StaticString s ) {
        this.text = s.text;
    }
    
    /**
     * Write our datastream.
     */
    public void write( DataOutput out ) throws IOException {
        // The leading byte 0 marks this record as a StaticString; the stream reader relies on it
        // to choose the type.
        out.writeByte( 0 );
        out.writeUTF(text);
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

    /*
     * Rendering methods.
     */

    public void dispose() {
        frameIterator = null;
        displayFrame = null;
    }

    public String renderingProblem() {
        return null;
    }

    @Transient
    FrameIterator frameIterator = null;

    public final Iterator<DisplayFrame> frameIterator(
        int width, int height, int displayTime,
        DisplayBuffer buffer, DisplayFontManager fontManager,
        OperatingEnvironment env, int drawDelay 
    ) 
    {
        // The iterator is built only on the first call; later calls just rewind it, ignoring any
        // new width, height, buffer or display time.
        if ( frameIterator == null ) {
            frameIterator = new FrameIterator( width, height, buffer, displayTime, env );
        } else {
            frameIterator.reset();
        }
        return  frameIterator;
    }    


    public void invalidateDisplayCaches() {
        frameIterator = null;
        displayFrame = null;
    }

    @Transient
    DisplayFrame displayFrame = null;

    @NotSaved
    final private class FrameIterator
        implements Iterator<DisplayFrame>
    {

        boolean ready;

        FrameIterator( int width, int height, DisplayBuffer displayBuffer, int
            displayTime, OperatingEnvironment env ) 
        {
            // The frame is drawn once and kept until dispose or invalidateDisplayCaches clears it.
            if ( displayFrame == null ) {
                displayBuffer.drawAutomaticText( text, env.getCharacterCells() );
                displayFrame = new DisplayFrame( displayBuffer.getBuffer(), true );
                displayFrame.setDisplayTime( displayTime );
            }
            ready = true;
        } // Constructor

        public void reset() {
            ready = true;
        }

        public boolean hasNext() {
            return ready;
        }

        /**
         * This iterator yields exactly one frame per reset, and the same frame object is returned
         * each time.
         */
        public DisplayFrame next() { 
            ready = false;
            return displayFrame; 
        }

        public void remove() { }
    }

    public boolean equals( Object o ) {
        if ( o == null ) {
            return false;
        }
        
        if ( this == o ) {
            return true;
        }
        
        if ( !(o instanceof StaticString) ) {
            return false;
        }
        
        // Equality depends only on the text, so two StaticStrings with the same text are equal
        // even if their cached frames differ.
        return text.equals( ((StaticString)o).text );
    }


    public int hashCode() {
        return text.hashCode();
    }
    
    public String getPrettyText(  ) {
        return text;
    }


    private final boolean message_debug = false;

    @Override
    public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo ) 
            throws TextDoesNotFitOnDisplayException {
     
        // Everything is uppercased before layout, so fit is checked against the same text that is
        // sent.
        String text = this.text.toUpperCase();
        MultiBuilder mb = new MultiBuilder();
        StringBuilder addToMulti = new StringBuilder();
        if ( text.length() > 0 ) {
            // Setup a virtual display panel for checking if the string fits on the first sign panel.
            NullDisplayPanel panel = new NullDisplayPanel( mbDisplayInfo.getSignPanelDescription(0).boardWidth, mbDisplayInfo.getSignPanelDescription(0).boardHeight );
            DisplayBuffer db = new DisplayBuffer( panel, mbDisplayInfo.getUnitDisplayFontManager() );

            // Pages are separated by a "|" with whitespace on both sides; a bare "|" stays inside
            // the page text.
            String[] pages = text.split( "\\s+\\|\\s+" );  // all pages in text

            for ( int page = 0; page < pages.length; page++ ) { // process each text page
                                
                // A " / " between words is joined into a single space so the layout engine can
                // choose the line breaks itself.
                String current_page = pages[page].trim().replaceAll("\\s+\\/\\s+"," ");  

                DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation( current_page );       
                // This is a virtual layout engine.  It checks for fit on your sign without text formatting escapes in the string;
                // Strings that fit here will fit on your sign.  (Strings that don't fit still might fit if they have proper 
                // text escapes.)
                if ( !db.drawAutomaticText( current_page, (Rectangle[][]) null, li ) )   { // does it all fit on sign screen?
                    // Any page that fails the layout check aborts the whole conversion, so no
                    // partial MULTI string is returned.
                    String msg =  "This message will not fit on the selected sign.";
                     throw new TextDoesNotFitOnDisplayException( msg );
                }
                if ( page != 0 ) {  // Multi Page? If so add new page command to multi
                    addToMulti.append( "[np]" );
                }
                addToMulti.append( "[fo" + li.font.ntcipNumericID + "]" );
                int[] yCoords = li.y;
                StringBuilder chars = new StringBuilder();
                int lineBreak = 0;
                // A line break falls wherever two consecutive laid-out codes have different y
                // coordinates. For example, y values {0,0,8,8} give one break before index 2.
                for ( int i = 0; i < yCoords.length - 1; i++ ) { //does this character's y coordinate equal next character's?
                    if ( yCoords[i] != yCoords[i + 1] ) { // insert an newline char if needed.
                        // Layout indices are code positions, not string positions, so both ends go
                        // through codeToCharPosition before taking the substring.
                        String temp = current_page.substring( li.codeToCharPosition( lineBreak ), li.codeToCharPosition( i + 1 ) ) + "[nl]";
                        chars.append( temp );
                        lineBreak = i + 1;
                    }
                }
                chars.append( current_page.substring( li.codeToCharPosition( lineBreak ), current_page.length() ) ); // add rest of line, if there.
                // Whitespace on either side of each [nl] is removed so the sign does not show
                // leading or trailing blanks.
                String s = chars.toString().replaceAll("\\s+\\[nl\\]", "[nl]");
                s = s.replaceAll("\\[nl\\]\\s+", "[nl]");

                addToMulti.append( s );
            } //page
            mb.add( addToMulti.toString());
            
            return mb;
        }
        // Empty text yields an empty MULTI string and skips the fit check altogether.
        return mb.add("");
    }

} // end class
