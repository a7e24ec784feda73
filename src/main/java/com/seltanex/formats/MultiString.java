/*
 * Holds a MULTI markup text, writes it to a stream and turns it into display frames by parsing it
 * into a MultiNode tree that a MultiRenderer steps through. The frame iterator is cached in a
 * transient field: frameIterator builds it on the first call and resets it on later calls, and
 * dispose, reparse and invalidateDisplayCaches drop it. If parsing or rendering fails, the
 * iterator serves a blank two-second frame instead, and renderingProblem reports this. getError
 * does a full trial render and maps each exception to a MULTI error string. The class also acts as
 * an OperatingEnvironment so main can render a string by itself in a Swing window.
 */
package com.seltanex.formats;

import com.seltanex.display.DisplayController;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.MultiRenderer;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.render.TextDoesntFitException;
import com.seltanex.render.UndefinedCharacterException;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class MultiString extends MessageData implements OperatingEnvironment
{
    /**
     * Wraps a renderer for one parse of text; when blank is non-null the iterator is in fallback
     * mode and yields one blank frame per cycle instead of rendered ones.
     */
    private final class FrameIterator implements Iterator<DisplayFrame>
    {	
        int page = 0;
        OperatingEnvironment env;
        MultiNode rootNode;
        MultiRenderer renderer;
        DisplayFrame blank;
        int width, height;

        public FrameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
        {
            this.width = width;
            this.height = height;
            this.env = env;
            try
            {
                // Might throw an exception on bad MULTI.
                rootNode = MultiNode.parseString(env,text);

                // Adjust the layout if there is only one page to display.
                rootNode.adjustForSinglePageIfThereIsOnlyOnePage();

                // Any failure while setting up the renderer falls back to a blank frame below.
                renderer = new MultiRenderer(width, height, fontManager, env, rootNode);
            }
            catch (Exception ex)
            {
                // Clearing both fields puts the iterator into fallback mode, because hasNext, next
                // and reset all test renderer for null.
                rootNode = null;
                renderer = null;
                blank = new DisplayFrame(width,height);
                blank.blank();
                blank.setDisplayTime(2000);  // Show the blank page for 2 seconds.

                Log.error("MULTI",ex);
            }
        }
        public void reset()
        {
            if (renderer != null)
            {
                renderer.reset();
            }
            else
            {
                // In fallback mode, zeroing page re-arms the single blank frame, so each new cycle
                // started through frameIterator shows it once more.
                page = 0;
            }
        }
        public boolean hasNext()
        {
            if (renderer != null)
            {
                return renderer.hasNext();
            }
            else if (page < 1)
            {
                // page counts blank frames handed out since the last reset: at 0 one frame
                // remains, and after one next it is 1, so this returns false.
                return true;
            }

            return false;
        }
        public DisplayFrame next()
        {
            if (renderer != null)
            {
                try
                {
                    return renderer.next();
                }
                catch (Exception ex)
                {
                    // A failure partway through switches the iterator to fallback for the rest of
                    // its life, and this call still returns a frame, the blank one, rather than
                    // throwing.
                    Log.warn("MULTI",ex);

                    rootNode = null;
                    renderer = null;
                    blank = new DisplayFrame(width,height);
                    blank.blank();
                    blank.setDisplayTime(2000);  // Show the blank page for 2 seconds.
                    return blank;
                }
            }
            else 
            {
                page++;
                return blank;
            }	
        }
        public void remove()
        {
            throw new UnsupportedOperationException("This iterator does not support removal.");
        }
    }
    public MultiString()
    {
        super();
    }
    /**
     * Reads only the UTF text, so the stream must already sit just past the type byte that write
     * puts first.
     */
    public MultiString(DataInput in) throws IOException
    {
        text = in.readUTF();
    }
    public MultiString(String txt)
    {
        text = txt;
    }
    /**
     * The copy gets the text but no cached iterator, so it parses for itself on its first
     * frameIterator call.
     */
    public MultiString(MultiString ms)
    {
        text = ms.text;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(Message.TYPE_MULTI_STRING);
        out.writeUTF(text);
    }

    @Override
    public void dispose()
    {
        // Frees the cached renderer's resources and drops the cache, so the next frameIterator
        // call parses text again.
        if(iterator != null && iterator.renderer != null)
        {
            iterator.renderer.dispose();
        }
        this.iterator = null;
    }

    @Override
    public String getTitle()
    {
        return text;
    }

    /**
     * Runs a throwaway render through every frame so that layout failures surface, then returns
     * null on success or an error string. For example, a TextDoesntFitException at position 12
     * gives "MULTI 5 12 Message does not fit on display".
     */
    public String getError(int width, int height, LocalDisplayFontManager fontManager, OperatingEnvironment env)
    {
        try 
        {
            MultiNode rootNode = MultiNode.parseString(env, text);
            MultiRenderer renderer = new MultiRenderer(width,height,fontManager,env,rootNode);

            while(renderer.hasNext()) 
            {
                renderer.next();
            }

            renderer.dispose();
        }
        // TODO: Figure out which exceptions need to be thrown when.
        catch(TextDoesntFitException ex) 
        {
            return "MULTI 5 " + ex.position + " Message does not fit on display";
        } 
        catch(UndefinedCharacterException ex)
        {
            return "MULTI 7 " + ex.getMessage();
        } 
        catch(IllegalArgumentException ex)
        {
            // The exception's own message is returned unchanged, without the MULTI code prefix the
            // other branches add.
            return ex.getMessage();
        } 
        catch(ArrayIndexOutOfBoundsException ex)
        {
            // TODO: We really need to handle this better!
            return "MULTI 5 0 Message does not fit on display";
        }
        catch(Exception ex)
        {
            Log.warn("MultiString.getError", ex);
            // Any other failure gets code 1 and position 0, with the exception's text in quotes.
            return "MULTI 1 0 unknown error (\"" + ex + "\")";
        }

        // If we got this far then it rendered fine.
        return null;
    }

    @Override
    public String renderingProblem()
    {
        // Only an iterator that has fallen into fallback mode counts as a problem; before any
        // frameIterator call, or after reparse, this returns null.
        if(iterator != null && iterator.blank != null)
        {
            return "Error rendering MULTI";
        }
        return null;
    }

    public void reparse()
    {
        // Dropping the iterator makes the next frameIterator call parse text again, picking up any
        // change in the environment or fonts.
        this.iterator = null;
    }

    @Override
    public void invalidateDisplayCaches()
    {
        this.iterator = null;
    }

    @Override
    public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        // Only the first call uses the size and font arguments. Later calls just reset the cached
        // iterator, so a call with a new size still gets frames of the old size until the cache is
        // dropped.
        if(iterator == null) {
            this.iterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
        } else {
            iterator.reset();
        }

        return this.iterator;
    }

    /**
     * The MULTI source and the only persisted state; iterator is marked Transient, so Morphia
     * leaves it out of storage.
     */
    private String text;

    @Transient
    FrameIterator iterator = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Test program.
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    static SourceDaemon2 testingSourceDaemon;

    /**
     * Manual test: starts a local connection manager and source daemon, checks args[0] with
     * getError on a 56 by 30 board, then plays it in a window using this MultiString as the
     * operating environment.
     */
    public static void main(String args[]) 
    {
        int width = 56;
        int height = 30;
        
        InformationDaemon.readConfigurationVariablesForTesting();
        try
        {
            InformationDaemon.setConfigurationForTesting("NTCIP Me More Gently", "true");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        try
        {
            byte networkSecret[] = new byte[] {(byte)'s',(byte)'e',(byte)'c',(byte)'r',(byte)'e',(byte)'t'};
            // testingSourceDaemon must be set before rendering because getLocalSourceProvider
            // hands it out; if setup throws, only the stack trace is printed and the field can
            // stay null.
            DirectConnectionManager connectionManager  = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);
            testingSourceDaemon = new SourceDaemon2(connectionManager, networkSecret);

            connectionManager.start();
            testingSourceDaemon.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        
        if(args.length < 1)
        {
            System.out.println("\n" + "usage: java com.seltanex.formats.MultiString \"[MULTI string]\"");
            System.exit(1);
        }
        
        String s = args[0];
        
        MultiString ms = new MultiString(s);
        Message m = new Message(ms);
        
        LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
        String error;
        
        // Test the MultiString class.
        error = ms.getError(width, height, fm, ms);
        if(error != null)
        {
            System.out.println("There was an error!!!!!");
            System.out.println(error);
            System.exit(1);
        }

        JFrame f = new JFrame("Test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        BufferJPanel p = new BufferJPanel(width, height);
        f.getContentPane().add(p);
        
        SequenceRenderer r = new SequenceRenderer("MultiStringTesterRenderer",p, fm, 10, ms, new SpecialEffects(), false);
      
        f.pack();
        f.setVisible(true);
                
        System.out.println("Starting the message.");
        
        // The sequence is set before the renderer thread starts and before rendering is switched
        // on.
        r.setSequence(m);
        r.start();
        r.setRender(true);
    }

    // Implement OperatingEnvironment
    @Override
    public String getRemoteHostName()
    {
        // These OperatingEnvironment answers describe a standalone local setup: no connection
        // manager, a local server and no shared connection.
        return "localhost";
    }

    @Override
    public DirectConnectionManager getConnectionManager()
    {
        return null;
    }

    @Override
    public boolean useLocalServer()
    {
        return true;
    }

    @Override
    public LocalSourceProvider getLocalSourceProvider()
    {
        System.out.println("giving out "+testingSourceDaemon+" as the local source daemon.");
        // Static and set only by main, so every instance returns the same daemon, or null when
        // main has not run.
        return testingSourceDaemon;
    }

    @Override
    public boolean useSharedConnection()
    {
        return false;
    }

    @Override
    public void addListener(EventsPacketHandler h)
    {
        // Not needed
    }

    @Override
    public void removeListener(EventsPacketHandler h)
    {
        // Not needed
    }

    @Override
    public void subscribeToDataSource(String sourceID[], String argument[])
    {
        System.out.println("FIXME: implement subscribeToDataSource!");
    }

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument)
    {
        // Do nothing.
    }

    @Override
    public String getConfiguration(String id)
    {
        // Delegates to the global configuration, which main fills with
        // readConfigurationVariablesForTesting before rendering.
        return InformationDaemon.getConfiguration(id);
    }

    @Override
    public boolean canDoLineEffects()
    {
        return true;
    }

    @Override
    public String getMessageBoardType()
    {
        // Fixed values for a full-matrix board; with no character cells defined, getCharacterCells
        // returns null.
        return "fullmatrix";
    }

    @Override
    public Rectangle[][] getCharacterCells()
    {
        return null;
    }

    @Override
    public LibrarianProtocol getLibrarian()
    {
        // Each call registers a new local client with the global DisplayController's librarian
        // server; pass it to doneWithLibrarian to unregister it.
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        System.out.println("<MultiString> getLibrarian() is returning: "+llp);

        return llp;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp)
    {
        // Only LocalLibrarianProtocol instances can be removed from the server; anything else is
        // logged as an error and left alone.
        if(lp instanceof LocalLibrarianProtocol)
        {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
        }
        else
        {
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Other overrides
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public boolean equals(Object other)
    {
        // instanceof is false for null, so equals(null) returns false; equality and hashCode
        // depend only on text.
        if(! (other instanceof MultiString))
            return false;
        
        MultiString o = (MultiString)other;

        return this.text.equals(o.text);
    }

    @Override 
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public String getPrettyText()
    {
        // Turns MULTI into readable text. For example, "ONE[nl]TWO[np][jl3]THREE" becomes "ONE /
        // TWO |\n THREE": page and line tags are replaced first, then every other tag such as
        // [jl3] is removed. If tag removal ran first, the page and line breaks would be lost.
        String txt = text;

        // Page breaks become " |" followed by a newline.
        txt = txt.replaceAll("\\[np\\d?\\]", " |\n ");

        // Line breaks become " / ".
        txt = txt.replaceAll("\\[nl\\d?\\]", " / ");

        // Remove all other MULTI tags.
        txt = txt.replaceAll("\\[[^\\]]+\\]", "");

        return txt;
    }

    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
    {
        // The builder starts from the raw MULTI text as stored.
        return new MultiBuilder().add(text);
    }

}
