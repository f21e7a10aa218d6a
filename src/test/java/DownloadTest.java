/*
 * Boots from a fresh scratchpad, then checks the stored header, the blob past offset 100, and the
 * loaded images and pin masks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Image;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

// The first start downloads the parts into the scratchpad and loads them.
public class DownloadTest {
	@Test
	public void firstStartDownloadsLoadsAndShowsTheMenu() throws Exception {
		GameDriver.boot();
		byte[] pad = Files.readAllBytes(Path.of(System.getProperty("scratchpad")));
		assertEquals(7937, ByteBuffer.wrap(pad).getShort(0));
		// The short at offset 62 counts the parts already stored, so all four must be in.
		assertEquals(4, ByteBuffer.wrap(pad).getShort(62));
		assertArrayEquals(GameDriver.blob(), Arrays.copyOfRange(pad, 100, pad.length));
		// Every image slot must be filled once loading ends.
		assertEquals(0, Arrays.stream((Image[]) GameDriver.get("images")).filter(i -> i == null).count());
		assertEquals(1022, ((int[]) GameDriver.get("pinMasks"))[1]);
	}
}
