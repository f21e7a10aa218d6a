import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Image;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

// Jobs 2 and 3: the first start downloads the parts into the scratchpad and loads them.
public class DownloadTest {
	@Test
	public void firstStartDownloadsLoadsAndShowsTheMenu() throws Exception {
		GameDriver.boot();
		byte[] pad = Files.readAllBytes(Path.of(System.getProperty("scratchpad")));
		DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("scratchpad")));
		assertEquals(7937, in.readShort());
		in.skipBytes(60);
		assertEquals(4, in.readShort());
		in.close();
		assertArrayEquals(GameDriver.blob(), Arrays.copyOfRange(pad, 100, pad.length));
		assertEquals(0, Arrays.stream((Image[]) GameDriver.get("images")).filter(i -> i == null).count());
		assertEquals(1022, ((int[]) GameDriver.get("pinMasks"))[1]);
	}
}
