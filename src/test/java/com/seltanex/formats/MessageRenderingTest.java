package com.seltanex.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.PictureElement;

import java.awt.Rectangle;
import java.util.List;

import org.junit.Test;

/** Messages composed through the formats classes and drawn with the shipped 5x7 font. */
public class MessageRenderingTest
{
	private final TestEnvironment env = new TestEnvironment();

	// 'H' (columns 7F 08 08 08 7F) and 'I' (00 41 7F 41 00), one pixel apart, centred on 24 x 9.
	private static final String HI =
		  "........................\n"
		+ "......#...#..###........\n"
		+ "......#...#...#.........\n"
		+ "......#...#...#.........\n"
		+ "......#####...#.........\n"
		+ "......#...#...#.........\n"
		+ "......#...#...#.........\n"
		+ "......#...#..###........\n"
		+ "........................\n";

	@Test
	public void textMessageRendersToTheFontsPixels()
	{
		List<DisplayFrame> frames = env.render(new Message(new StaticString("HI")), 24, 9, 5);
		assertEquals(1, frames.size());
		assertEquals(HI, TestEnvironment.art(frames.get(0)));
	}

	@Test
	public void multiStringPagesBecomeFramesWithThePageTime()
	{
		List<DisplayFrame> frames = env.render(new Message(new MultiString("HI[np]HI")), 24, 9, 5);
		assertEquals(2, frames.size());
		for (DisplayFrame f : frames)
		{
			assertEquals(HI, TestEnvironment.art(f));
			assertEquals(3000, f.getDisplayTime()); // MULTI Page On Time 30 tenths
		}
	}

	@Test
	public void scrollingTextMovesLeftOverTime()
	{
		ScrollingText st = new ScrollingText("", "HI THERE", "", 50);
		List<DisplayFrame> frames = env.render(new Message(st), 24, 9, 40);
		assertEquals(40, frames.size());
		assertEquals(50, frames.get(20).getDisplayTime()); // 20 frames per second
		int[][] first = frames.get(0).toIntensityArray();
		int[][] later = frames.get(20).toIntensityArray();
		// One second later the text stands some columns further left, otherwise unchanged.
		int shift = 0;
		for (int s = 1; s < 24 && shift == 0; s++)
			if (shiftedLeft(first, later, s))
				shift = s;
		assertTrue("frame 20 is frame 0 moved left", shift > 0);
	}

	/** The slowest speed on a narrow sign: 1 hundredth of 24 pixels rounds to 0 pixels a second. */
	@Test
	public void slowestScrollingTextOnANarrowSignIsDrawn()
	{
		List<DisplayFrame> frames = env.render(new Message(new ScrollingText("", "HI", "", 1)), 24, 9, 2);
		assertEquals(2, frames.size());
	}

	private static boolean shiftedLeft(int[][] a, int[][] b, int s)
	{
		for (int y = 0; y < a.length; y++)
			for (int x = 0; x + s < a[y].length; x++)
				if (a[y][x + s] != b[y][x])
					return false;
		return true;
	}

	@Test
	public void flashingLineEffectAlternatesOffAndOn()
	{
		Sfm2String sfm = Sfm2String.interpolate("HI\n", new LineEffects(new boolean[] { true }, new int[] { -1 }));
		assertTrue(sfm.getLineEffects().flashing[0]);
		assertEquals(-1, sfm.getLineEffects().graphics[0]);

		List<DisplayFrame> frames = env.render(new Message(sfm), 24, 9, 5);
		assertEquals(2, frames.size());
		assertTrue(frames.get(0).isBlank());
		assertEquals(300, frames.get(0).getDisplayTime()); // off digit 2: 300 ms
		assertEquals(HI, TestEnvironment.art(frames.get(1)));
		assertEquals(400, frames.get(1).getDisplayTime()); // on digit 3: 400 ms
	}

	@Test
	public void pictureMessageIsScaledAndCentred()
	{
		PictureElement w = GrayscalePictureElement.WHITE, b = GrayscalePictureElement.BLACK;
		PictureElement[][] px = { { w, b }, { b, w } };
		List<DisplayFrame> frames = env.render(new Message(new Image(px, 1, 1, new TextAreaBlock[0])), 6, 4, 5);
		assertEquals(1, frames.size());
		// 2 x 2 on 6 x 4: scaled by min(6/2, 4/2) = 2 and centred, one column in.
		assertEquals(".##...\n.##...\n...##.\n...##.\n", TestEnvironment.art(frames.get(0)));
	}

	@Test
	public void sequenceIsWrittenAndReadBack() throws Exception
	{
		SequenceBuffer buf = new SequenceBuffer("two pages");
		buf.addStage(new Message(new StaticString("HI"), "first", 2000), 2000, 0);
		buf.addStage(new Message(new MultiString("[jl2]OK"), "second", 3000), 3000, 0);

		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		buf.write(new java.io.DataOutputStream(bytes), 1);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(1, in.readUnsignedByte()); // block type: nested sequence
		NestedSequence read = new NestedSequence(in);

		assertEquals("two pages", read.getTitle());
		assertEquals(5000, read.getDisplayTime());
		assertArrayEquals(buf.getDataBlocks(), read.getDataBlocks());
		assertEquals("second", read.getDataBlocks()[1].getTitle());
		assertEquals(HI, TestEnvironment.art(env.render(read, 24, 9, 1).get(0)));
	}

	/** Under full justification a space after a tag is one space node, with no empty word. */
	@Test
	public void fullyJustifiedSpaceAfterATagIsOneGap()
	{
		env.config.put("MULTI Justification Line", "5");
		String tree = MultiNode.parseString(env, "A[fo1] B").toString();
		assertFalse(tree, tree.contains("\"\" (fl:"));
		assertEquals(tree, 1, tree.split("\" \" \\(fl:", -1).length - 1);
	}

	/** A stage read back from a stream has no target yet, and can still be kept in a set. */
	@Test
	public void stageReadBackCanBeHashed() throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new SequenceStage(0, 2000, 0, Annotation.NULL_ARRAY).write(new java.io.DataOutputStream(bytes), 1);
		SequenceStage read = SequenceStage.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), 1);
		assertTrue(new java.util.HashSet<SequenceStage>(java.util.Arrays.asList(read)).contains(read));
	}

	@Test
	public void blankSequenceTravelsAsABlankMessage() throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new BlankSequence(24, 9).write(new java.io.DataOutputStream(bytes), 1);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(0, in.readUnsignedByte()); // block type: message
		Message read = new Message(in);
		assertTrue(Sequence.isBlank(read));
		assertTrue(env.render(read, 24, 9, 1).get(0).isBlank());
	}

	@Test
	public void bundleIsReadBackAndACorruptedOneIsRefused() throws Exception
	{
		SequenceBuffer buf = new SequenceBuffer("bundled");
		buf.addStage(new Message(new StaticString("HI")), 2000, 0);
		MessageBundle bundle = new MessageBundle();
		bundle.addSequence(new NestedSequence(buf));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		bundle.write(bytes, 1);
		byte[] b = bytes.toByteArray();
		assertEquals("bundled", new MessageBundle(new java.io.ByteArrayInputStream(b)).getMessages().get(0).getTitle());

		b[new String(b, "ISO-8859-1").lastIndexOf("HI")] = 'J'; // the text becomes "JI"
		try
		{
			new MessageBundle(new java.io.ByteArrayInputStream(b));
			fail("a corrupted bundle was read");
		}
		catch (java.io.StreamCorruptedException expected)
		{
		}
	}

	@Test
	public void stagesAreJoinedByTheirTransition()
	{
		SequenceBuffer buf = new SequenceBuffer("wipe");
		buf.addStage(new Message(new StaticString("HI")), 2000, 5); // 5: wipe top to bottom
		buf.addStage(new Message(new StaticString("")), 2000, 0);
		List<DisplayFrame> frames = env.render(buf, 24, 9, 5);
		assertEquals(HI, TestEnvironment.art(frames.get(0)));
		// 9 rows in 3 steps: the blank page has covered rows 0-2, then 0-5, then all
		String[] hiRows = HI.split("\n");
		String[] wiped = TestEnvironment.art(frames.get(1)).split("\n");
		for (int y = 0; y < 9; y++)
			assertEquals("row " + y, y < 3 ? "........................" : hiRows[y], wiped[y]);
		assertTrue(frames.get(3).isBlank());
		assertTrue(frames.get(4).isBlank());
	}

	/** A character-cell sign lays out a font tag's text without the font's name. */
	@Test
	public void characterCellLayoutSkipsTheFontTag()
	{
		Rectangle[][] cells = new Rectangle[1][4];
		for (int c = 0; c < 4; c++)
			cells[0][c] = new Rectangle(c * 6, 0, 6, 9);
		DisplayBuffer plain = new DisplayBuffer(new NullDisplayPanel(24, 9), TestEnvironment.FONTS);
		DisplayBuffer tagged = new DisplayBuffer(new NullDisplayPanel(24, 9), TestEnvironment.FONTS);
		assertTrue(plain.drawFormattedText(1, "HI", cells, null, null));
		assertTrue(tagged.drawFormattedText(1, "\b06Arial8HI", cells, null, null));
		assertArrayEquals(new DisplayFrame(plain.getBuffer(), true).toIntensityArray(),
			new DisplayFrame(tagged.getBuffer(), true).toIntensityArray());
	}

	/** The shipped font list is the three-line set, and the font manager names it so from its fonts. */
	@Test
	public void shippedFontSetIsNamedFromItsFonts()
	{
		assertEquals("threeline", TestEnvironment.FONTS.getCurrentFontsetID());
	}
}
