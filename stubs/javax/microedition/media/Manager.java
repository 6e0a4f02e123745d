// Stand-in for the phone's audio capture, which MicroEmulator lacks: it takes the place of
// MicroEmulator's Manager, with only the member that hello.Acorder calls. A "capture://audio"
// locator gives a player whose recordings are the bytes of the sound file named by the system
// property capture.audio, one sample a byte at the locator's rate.
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.media.control.RecordControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://audio")) throw new MediaException("no player for " + locator);
		return new CapturePlayer();
	}

	static class CapturePlayer extends BasicPlayer implements RecordControl {
		private OutputStream stream;

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return null;
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public Control getControl(String type) {
			return "RecordControl".equals(type) ? this : null;
		}

		public void setRecordStream(OutputStream stream) {
			this.stream = stream;
		}

		/**
		 * Recording does not begin here, as it would in MMAPI; nothing is captured until commit,
		 * which writes the whole clip at once.
		 */
		public void startRecord() {}

		// The file is read afresh at each commit, so replacing it changes the next recording. Like
		// a microphone, and unlike a file channel, the read is not cut short when Stop interrupts
		// the recording thread.
		public void commit() throws IOException {
			String name = System.getProperty("capture.audio");
			if (name == null) throw new IOException("capture.audio names no sound file");
			try (RandomAccessFile file = new RandomAccessFile(name, "r")) {
				byte[] clip = new byte[(int) file.length()];
				file.readFully(clip);
				stream.write(clip);
			}
		}
	}
}
