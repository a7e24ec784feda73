/*
 * Holds message content as a MULTI markup string and turns it into display frames by parsing it
 * into a MultiNode tree and stepping a MultiRenderer. Frame iteration is cached in a transient
 * FrameIterator. When parsing or rendering throws, the iterator falls back to a blank two-second
 * frame, and renderingProblem reports that fallback. getError runs the same parse and a full
 * render ahead of time to turn failures into MULTI error strings. The class also implements
 * OperatingEnvironment with fixed local answers, which main uses to show a command-line string in
 * a test window.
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
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Message data held as a MULTI string, which is parsed into MultiNodes and
 * rendered by a MultiRenderer when frames are requested.
 *
 * It also acts as an OperatingEnvironment for standalone testing.
**/
@Embedded
public class MultiString extends MessageData implements OperatingEnvironment
{
	/**
	 * Raw MULTI markup. It serves unchanged as the title, the toString result, the equality key
	 * and the MULTI output.
	 */
	private String text;
	
	public MultiString() { }
	
	public MultiString(DataInput in) throws IOException
	{
		text = in.readUTF();
	}
	
	public MultiString(String txt)
	{
		text = txt;
	}

	public MultiString(MultiString ms)
	{
		text = ms.text;
	}
	
	/**
	 * Type byte first, then the text. writeUTF throws UTFDataFormatException when the encoded text
	 * exceeds 65535 bytes.
	 */
	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(Message.TYPE_MULTI_STRING);
		out.writeUTF(text);
	}

	@Override
	public void dispose()
	{
		// Only the cached renderer is released. Dropping the iterator makes the next frameIterator
		// call parse the text again.
		if (iterator != null && iterator.renderer != null)
			iterator.renderer.dispose();
		iterator = null;
	}
	
	@Override
	public String getTitle()
	{
		return text;
	}

	/**
	 * This method is used for pre-checking a MultiString and finding any bad
	 * characters or any text that is awry.
	**/
	public String getError(int width, int height, LocalDisplayFontManager fontManager, OperatingEnvironment env)
	{
		try
		{
			// Parses and renders every frame without displaying any, so an error anywhere in the
			// message surfaces here. A message that renders to the end returns null.
			MultiNode rootNode = MultiNode.parseString(env, text);

			MultiRenderer renderer = new MultiRenderer(width, height, fontManager, env, rootNode);
			while (renderer.hasNext())
			{
				renderer.next();
			}
			renderer.dispose();
		}
		catch (TextDoesntFitException ex)
		{
			// Error strings take the form MULTI, a numeric code, a position and a text. A message
			// too large for width by height gives code 5 with the position from the exception.
			return ("MULTI 5 " + ex.position + " Message does not fit on display");
		}
		catch (UndefinedCharacterException ex)
		{
			return ("MULTI 7 " + ex.getMessage());
		}
		catch (IllegalArgumentException ex)
		{
			// Argument errors are returned with their own message, without the MULTI prefix.
			return (ex.getMessage());
		}
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // Index overruns during layout are reported as not fitting, at position 0.
            return ("MULTI 5 0 Message does not fit on display");
        }
		catch (Exception ex)
		{
			Log.warn("MultiString.getError", ex);
			// Any other failure is logged and reported as code 1 carrying the exception text.
			return ("MULTI 1 0 unknown error (\"" + ex + "\")");
		}
		
		return null;
	}
	
	/**
	 * If the message cannot be rendered, this method will return the problem,
	 * otherwise it returns null.
	**/
	@Override
	public String renderingProblem()
	{
		// A blank frame is only set up when parsing or rendering failed
		if (iterator != null && iterator.blank != null)
			return "Error rendering MULTI";
		else
			return null;
	}
	
	public void reparse()
	{
		// Clearing the cached iterator is needed after the text, size or fonts change, because a
		// reused iterator keeps its original width, height and renderer.
		iterator = null;
	}

	@Override
	public void invalidateDisplayCaches()
	{
		iterator = null;
	}		
	
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		// The iterator is built once and afterwards only reset. Width, height, font manager,
		// environment and delay from later calls are ignored until invalidateDisplayCaches or
		// reparse clears it.
		if (iterator == null)
			iterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
		else
			iterator.reset();
		return iterator;
	}
	
	/**
	 * Transient, so Morphia does not persist render state; one instance is shared by every caller
	 * of frameIterator on this object.
	 */
	@Transient
	FrameIterator iterator = null;
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		/**
		 * Counts blank frames handed out in the fallback state; hasNext allows one per reset.
		 */
		int page = 0;
		OperatingEnvironment env;
		MultiNode rootNode;
		MultiRenderer renderer;
		DisplayFrame blank;
		int width;
		int height;
		
		public FrameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
		{
			this.width = width;
			this.height = height;
			this.env = env;
			try
			{
				rootNode = MultiNode.parseString(env, text);
				rootNode.adjustForSinglePageIfThereIsOnlyOnePage();
				renderer = new MultiRenderer(width, height, fontManager, env, rootNode);
			}
			catch (Exception ex)
			{
				// Any parse or setup failure leaves renderer null, which switches every method to
				// the fallback: one blank frame shown for 2000 ms, with the error logged.
				rootNode = null;
				renderer = null;
				blank = new DisplayFrame(width, height);
				blank.blank();
				blank.setDisplayTime(2000);

				Log.error("MULTI", ex);
			}
		}
	
		public void reset()
		{
			// With a renderer, resetting replays the message from its start; in the fallback state
			// it rearms the single blank frame.
			if (renderer != null)
				renderer.reset();
			else
				page = 0;
		}
		
		@Override
		public boolean hasNext()
		{
			if (renderer != null)
				return renderer.hasNext();
			else
				return page < 1;
		}
	
		@Override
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
					// A failure mid-render switches to the fallback and returns the blank frame at
					// once. Since page is still 0, hasNext stays true and the next call returns
					// the blank frame once more before iteration ends.
					Log.warn("MULTI", ex);

					rootNode = null;
					renderer = null;
					blank = new DisplayFrame(width, height);
					blank.blank();
					blank.setDisplayTime(2000);
					return blank;
				}
			}
			else
			{
				page++;
				return blank;
			}
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("This iterator does not support removal.");
		}
		
	}

	public static void main(String args[])
	{
		// A 56 by 30 pixel test display.
		int width = 56;
		int height = 30;
		
		InformationDaemon.readConfigurationVariablesForTesting();

		try
		{
			InformationDaemon.setConfigurationForTesting("NTCIP Me More Gently", "true");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{

			byte[] networkSecret = "NETWORK_SECRET_PLACEHOLDER".getBytes();
			// Starts a loopback connection manager and a source daemon, which
			// getLocalSourceProvider later hands to the renderer. Setup failures are printed and
			// the test goes on without them.
			DirectConnectionManager connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);
			testingSourceDaemon = new SourceDaemon2(connectionManager, networkSecret);
			connectionManager.start();
			testingSourceDaemon.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (args.length < 1)
		{
			System.out.println("\nusage: java com.seltanex.util.MultiString \"[MULTI string]\"");
			System.exit(1);
		}
		String s = args[0];
		MultiString ms = new MultiString(s);
		Message m = new Message(ms);
		LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
    	// ms serves as its own OperatingEnvironment. The window opens only if the whole string
    	// renders without error; otherwise the error string is printed and the process exits with
    	// status 1.
    	String error = ms.getError(width, height, fm, ms);
    	
    	if (error != null)
    	{
    		System.out.println("There was an error!!!!!");
    		System.out.println(error);
    		System.exit(1);
    	}
    	
		JFrame f = new JFrame("Test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		BufferJPanel p = new BufferJPanel(width,height);
		f.getContentPane().add(p);
		// The SequenceRenderer draws into the panel. setSequence, start and setRender then begin
		// playback of the wrapping message.
		SequenceRenderer r = new SequenceRenderer(p, fm, 10, ms, new SpecialEffects(), false);
		f.pack();
		f.setVisible(true);
		System.out.println("Starting the message.");
		r.setSequence(m);
		r.start();
		r.setRender(true);
	}

	static SourceDaemon2 testingSourceDaemon;

	// OperatingEnvironment FOR TESTING:
	@Override
	public String getRemoteHostName()
	{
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
		System.out.println("giving out " + testingSourceDaemon + " as the local source daemon.");
		// Null unless main has started the daemon.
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
		return; // because we're not using shared connection and therefore use only a local source daemon
	}

	@Override
	public void removeListener(EventsPacketHandler h)
	{
		return; // because we're not using shared connection and therefore use only a local source daemon
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
		System.out.println("FIXME: implement subscribeToDataSource!");
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
		return;
	}

	@Override
	public String getConfiguration(String id)
	{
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
		return "fullmatrix";
	}
	
	@Override
	public Rectangle[][] getCharacterCells()
	{
		return (Rectangle[][]) null;
	}
	
	@Override
	public LibrarianProtocol getLibrarian()
	{
		// Each call registers a new local librarian client with the running DisplayController's
		// server. It stays registered until it is passed back to doneWithLibrarian.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		System.out.println("<MultiString> getLibrarian() is returning: " + llp);
		return llp;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		// Only clients created by getLibrarian are removed; anything else is logged and left
		// alone.
		if (lp instanceof LocalLibrarianProtocol)
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
		else
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
	}

	@Override
	public String toString()
	{
		return text;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof MultiString))
			return false;

		MultiString o = (MultiString) other;
		// Equality and hashCode both use the text alone, matching Message, which compares only its
		// data.
		return text.equals(o.text);
	}

	@Override
	public int hashCode()
	{
		return text.hashCode();
	}

	@Override
	public String getPrettyText()
	{
		String txt = text;
		// Page and line tags are replaced before the catch-all tag removal, which would otherwise
		// delete them. For example, A[nl]B[np1]C[jl3] becomes "A / B |\n C".
		txt = txt.replaceAll("\\[np\\d?\\]", " |\n "); // new page
		txt = txt.replaceAll("\\[nl\\d?\\]", " / ");   // new line becomes a slash surrounded by spaces
		txt = txt.replaceAll("\\[[^\\]]+\\]", "");
		return txt;
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
	{
		// Returns the stored markup unchanged without checking it against the display, so this
		// override never throws.
		return new MultiBuilder().add(text);
	}
}
