import host.Launcher;

import java.nio.file.Files;

import org.junit.Test;

// The marker at position 0 makes a later start skip the download: no server runs here.
public class SecondStartTest {
	@Test
	public void laterStartSkipsTheDownload() throws Exception {
		byte[] blob = GameDriver.blob();
		byte[] pad = new byte[100 + blob.length];
		pad[0] = 0x1f;
		pad[1] = 0x01;
		System.arraycopy(blob, 0, pad, 100, blob.length);
		Files.write(GameDriver.freshScratchpad().toPath(), pad);
		Launcher.launch(GameDriver.ADF);
		GameDriver.until(() -> GameDriver.state() == 1, 20000);
	}
}
