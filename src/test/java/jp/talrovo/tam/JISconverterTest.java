/*
 * Runs JISconverter.main with System.in and System.out swapped for byte streams and checks that
 * EUC-JP input comes out as ISO-2022-JP. A second test loads a small PNG through ImageLoader and
 * checks the image's size.
 */
package jp.talrovo.tam;

import static jp.talrovo.tam.textarea.VT100Test.await;
import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** JISconverter と ImageLoader の起動口 */
public class JISconverterTest {
	@Test
	public void mainTurnsEucJpIntoJis() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream jis = new ByteArrayOutputStream();
		byte[] expected = "a日本\n".getBytes("ISO2022JP");
		try {
			System.setIn(new ByteArrayInputStream("a日本\n".getBytes("EUC_JP")));
			System.setOut(new PrintStream(jis));
			JISconverter.main(new String[0]);
			// The output is awaited rather than read at once, and the finally block restores both
			// standard streams even if the wait fails.
			await(() -> jis.size() >= expected.length);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertArrayEquals(expected, jis.toByteArray());
	}

	@Test(timeout = 10000)
	public void imageLoaderReturnsTheLoadedImage() throws Exception {
		File png = File.createTempFile("tamterm", ".png");
		png.deleteOnExit();
		// A 3 by 2 image written to a temporary file gives a known width and height for
		// waitFinished to report.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		Image image = new ImageLoader(png.toURI().toURL()).waitFinished();
		assertEquals(3, image.getWidth(null));
		assertEquals(2, image.getHeight(null));
	}
}
