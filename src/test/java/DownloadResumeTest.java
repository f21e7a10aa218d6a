/*
 * Seeds the scratchpad with the first 20480 blob bytes and a part count of 2 at byte 63. It then
 * serves a portal that lacks parts 0 and 1, and checks that the count reaches 4 and that the whole
 * blob ends up stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

// A cut-off download resumes at the next part.
public class DownloadResumeTest {
	@Test
	public void cutOffDownloadFetchesOnlyTheMissingParts() throws Exception {
		File sp = GameDriver.freshScratchpad();
		byte[] blob = GameDriver.blob();
		// Blob data starts at offset 100, past the header, and the bytes beyond the copied prefix
		// stay zero.
		byte[] pad = new byte[100 + blob.length];
		System.arraycopy(blob, 0, pad, 100, 2 * 10240);
		pad[63] = 2;
		Files.write(sp.toPath(), pad);
		// The portal has only the parts still missing.
		Path portal = Files.createTempDirectory("portal");
		for (String name : new String[] { "Bowling.jam", "Bowling_Preload_K610IM2", "Bowling_Preload_K610IM3" })
			Files.copy(Path.of("src/main/app", name), portal.resolve(name));
		String adf = portal.resolve("Bowling.jam").toString();
		HttpServer server = DownloadServer.start(adf);
		try {
			Launcher.launch(adf);
			GameDriver.until(() -> GameDriver.state() == 1, 20000);
		} finally {
			server.stop(0);
		}
		pad = Files.readAllBytes(sp.toPath());
		// Byte 63 is the low byte of the short that DownloadTest reads at offset 62.
		assertEquals(4, pad[63]);
		assertArrayEquals(blob, Arrays.copyOfRange(pad, 100, pad.length));
	}
}
