package com.seltanex.controlconsole;

import com.seltanex.commandcenter.ImageEditingFrame;
import com.seltanex.formats.Image;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.util.ControlPane;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** 
 * An interface for manipulating images. 
 */
public class ImageEditingPane
	extends JPanel
	implements ControlPane
{
	private static final long serialVersionUID = 1L;

    BoardEditJPanel temp;
    ImageEditingFrame frame;

	/** 
	 * Construct an ImageEditingPane. 
	 */
	public ImageEditingPane(MediaFetcher fetcher, ImageRequester requester) {
		super();
		setLayout(new GridLayout(1, 1));
		setOpaque(true);

		// Pick a pixel size from the board width.
		int pixelSizeProxy;
		// Boards narrower than 56 get pixel size 1, widths 56 to 63 get 2, and 64 or wider get 3.
		if (ControlConsole.boardWidth < 56) {
		     pixelSizeProxy = 1;
		} else if (ControlConsole.boardWidth < 64) {
		     pixelSizeProxy = 2;
		} else {
		     pixelSizeProxy = 3;
		}
		System.out.println("About to instantiate the image editing frame.");
		// The editor is sized from the console's board width and height, so those must already be
		// set before this pane is built.
		frame = new ImageEditingFrame(fetcher, requester, false, pixelSizeProxy, ControlConsole.fontManager, ControlConsole.boardWidth, ControlConsole.boardHeight, true);
		add(frame.getGuiComponent());
	}
	
	public void setImage(Image image)
	{
	    frame.setImage(image);
	}

	/** 
	 * Show this pane in the center of the console. 
	 */
	public void showPane(boolean forward)
	{
		// The pane is shown the same way whether the user moved forward or back.
		ControlConsole.setCenter(this,null);
	}
	
	public void hidePane() { }

	/** 
	 * Return the interface of this particular screen. 
	 */
	public JComponent getJComponent() { return this; }

	/** 
	 * Nothing on this pane is retranslated. 
	 */
	public boolean switchTextLanguage()
	{
		return false;
	}

    public void dispose()
    {
        // Not currently doing anything.
    }
}
