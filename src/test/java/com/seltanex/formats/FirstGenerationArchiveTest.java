package com.seltanex.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltanex.render.DisplayFrame;
import com.seltanex.render.SpecialEffects;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** .sti archives as SpecialEffects writes them for the first generation 48 x 27 signs. */
public class FirstGenerationArchiveTest
{
	@Test
	public void archiveFromTheStiWriterReadsBackAsPages() throws Exception
	{
		int[][] arrow = new int[27][48];
		for (int x = 4; x < 44; x++)
			arrow[13][x] = 255; // shaft
		for (int d = 1; d < 6; d++)
			arrow[13 - d][43 - d] = arrow[13 + d][43 - d] = 255; // head

		SpecialEffects fx = new SpecialEffects(48, 27);
		fx.prepare(1);
		fx.addSourceFrame(arrow, 1500, SpecialEffects.TRANSITION_NONE);
		fx.createAnimation();
		int[] data = fx.getStiData("ARROW", 0);
		byte[] archive = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			archive[i] = (byte) data[i];

		SequenceBuffer sb = FirstGenerationArchive.convert(archive);
		assertEquals("ARROW 1 (1.5 seconds)", sb.getTitle());
		assertEquals(1, sb.getStages().length);
		assertEquals(1500, sb.getDisplayTime());

		List<DisplayFrame> frames = new TestEnvironment().render(sb, 48, 27, 2);
		int[][] px = frames.get(0).toIntensityArray();
		for (int y = 0; y < 27; y++)
			for (int x = 0; x < 48; x++)
				assertEquals("pixel " + x + "," + y, arrow[y][x], px[y][x]);
	}

	@Test
	public void truncatedArchiveIsRefused()
	{
		try
		{
			FirstGenerationArchive.convert(new byte[240 + 69]);
			fail("a file one byte short was read");
		}
		catch (IOException expected)
		{
		}
	}
}
