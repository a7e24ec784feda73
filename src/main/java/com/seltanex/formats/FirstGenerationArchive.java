package com.seltanex.formats;

import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SpecialEffects;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the graphics archives (.sti) of the first generation 48 x 27 signs, the format
 * SpecialEffects.getStiData writes: up to 8 frames of 240 bytes in the module ("Wagh") packing,
 * then a 70-byte header holding the frame count, per frame slot an index, a zero and the frame
 * time in tenths of a second (low byte, high byte), a colour code and an ASCII title of up to 35
 * bytes.
 */
public final class FirstGenerationArchive
{
	public static final int WIDTH = 48;
	public static final int HEIGHT = 27;
	private static final int FRAME_SIZE = 240;
	private static final int HEADER_SIZE = 70;

	private FirstGenerationArchive()
	{
	}

	/**
	 * One page per frame, titled with the archive's title. Frame times play as on the old signs:
	 * 0 as 174 ms and anything under 400 ms as 400 ms.
	 */
	public static SequenceBuffer convert(byte[] archive) throws IOException
	{
		if (archive.length < HEADER_SIZE + FRAME_SIZE || (archive.length - HEADER_SIZE) % FRAME_SIZE != 0)
			throw new IOException("Not a first generation archive (" + archive.length + " bytes)");
		int frames = (archive.length - HEADER_SIZE) / FRAME_SIZE;
		int header = frames * FRAME_SIZE;
		if ((archive[header] & 0xFF) != frames || frames > 8)
			throw new IOException("First generation archive header gives " + (archive[header] & 0xFF) + " frames, the file holds " + frames);

		int titleLength = 0;
		while (titleLength < 35 && archive[header + 34 + titleLength] != 0)
			titleLength++;
		String title = new String(archive, header + 34, titleLength, StandardCharsets.US_ASCII).trim();

		SequenceBuffer buf = new SequenceBuffer(title);
		for (int f = 0; f < frames; f++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			System.arraycopy(archive, f * FRAME_SIZE, frame, 0, FRAME_SIZE);
			int[][] lit = SpecialEffects.decodeWaghFormat(frame);

			PictureElement[][] px = new PictureElement[HEIGHT][WIDTH];
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++)
					px[y][x] = (lit[y][x] != 0) ? GrayscalePictureElement.WHITE : GrayscalePictureElement.BLACK;

			int slot = header + 1 + 4 * f;
			int time = ((archive[slot + 2] & 0xFF) | ((archive[slot + 3] & 0xFF) << 8)) * 100;
			if (time == 0)
				time = 174;
			else if (time < 400)
				time = 400;

			buf.addStage(new Message(new Image(px, 1, 1, new TextAreaBlock[0]), "", time), time, 0);
		}
		return buf;
	}
}
