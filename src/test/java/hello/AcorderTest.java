package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The jobs of the MIDlet, in the order a user meets them, as the headless emulator runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AcorderTest {
	static File clip;
	static Acorder acorder;

	@BeforeClass
	public static void startEmulator() throws Exception {
		clip = File.createTempFile("clip", ".raw");
		clip.deleteOnExit();
		// The path is set before the emulator starts, so the capture player can find the clip on
		// every recording.
		System.setProperty("capture.audio", clip.getPath());
		// Loading Acorder through the system class loader puts it in the same loader as this test,
		// which the cast below needs.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.Acorder"});
		// Waits up to 100 × 100 ms, 10 s, for the MIDlet to show its first screen; on timeout the
		// method still returns, and the tests fail later.
		for (int t = 0; t < 100 && current() == null; t++) Thread.sleep(100);
		acorder = (Acorder) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : display().getCurrent();
	}

	static Command command(String label) {
		for (Object ui : display().getCurrentUI().getCommandsUI())
			if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
		// Reached when no command on the current screen has that label.
		return null;
	}

	static void press(String label) throws InterruptedException {
		Displayable shown = current();
		display().commandAction(command(label), shown);
		// Waits up to 5 s for a different screen; a command that keeps the same screen returns
		// only after the full wait.
		for (int t = 0; t < 50 && current() == shown; t++) Thread.sleep(100);
	}

	// A clip of 16000 samples a second with one 127 sample every `spacing` samples.
	static void record(int spacing) throws IOException {
		byte[] b = new byte[4800];
		// The spike frequency is 16000 / spacing, so a spacing of 36 gives about 444 Hz and 400
		// gives 40 Hz.
		for (int i = 0; i < b.length; i += spacing) b[i] = 127;
		FileOutputStream out = new FileOutputStream(clip);
		out.write(b);
		out.close();
	}

	static void awaitReading(String note) throws InterruptedException {
		// Polls for up to 5 s; if the reading never arrives, the assertion reports the last text
		// seen.
		for (int t = 0; t < 50 && !note.equals(acorder.ecran.text); t++) Thread.sleep(100);
		assertEquals(note, acorder.ecran.text);
		Thread.sleep(100); // lets the emulator's own repaint of the meter end before the test paints it
	}

	// The column of the red marker when the meter is painted.
	static int marker() {
		Image img = Image.createImage(acorder.ecran.getWidth(), acorder.ecran.getHeight());
		acorder.ecran.paint(img.getGraphics());
		int[] row = new int[img.getWidth()];
		// Reads a single pixel row three below the middle; masking drops alpha, so only pure red
		// matches, and -1 means no red pixel was found.
		img.getRGB(row, 0, row.length, 0, img.getHeight() / 2 + 3, row.length, 1);
		for (int x = 0; x < row.length; x++) if ((row[x] & 0xFFFFFF) == 0xFF0000) return x;
		return -1;
	}

	@Test
	public void step1StartFormShowsTitleAndCommands() {
		assertSame(acorder.frm, current());
		StringItem item = (StringItem) acorder.frm.get(0);
		assertEquals("Acorder V0.99", item.getLabel());
		assertEquals(" Apasă start pentru a începe!", item.getText());
		assertNotNull(command("Start"));
		assertNotNull(command("Exit"));
	}

	@Test
	public void step2StartShowsTheNearestNoteAndItsOffset() throws Exception {
		record(36);
		press("Start");
		assertSame(acorder.ecran, current());
		awaitReading("A4");
		assertEquals(4, acorder.ecran.offset, 0);
		// About 444 Hz lies above A4's 440, so the marker sits right of the centre column.
		assertTrue(marker() > acorder.ecran.getWidth() / 2);
		record(40);
		awaitReading("G#4");
		assertEquals(-12, acorder.ecran.offset, 0);
		assertEquals(16, marker());
		assertEquals(16, marker()); // a second paint with no new reading keeps the column
		record(2400); // a lone peak, which no later clip may pair with
		Thread.sleep(2500); // three cycles
		record(36);
		awaitReading("A4");
	}

	@Test
	public void step3BelowFiftyHertzReadsZeros() throws Exception {
		record(400);
		awaitReading("000");
		// With no pitch read, the marker stays at the centre column.
		assertEquals(acorder.ecran.getWidth() / 2, marker());
	}

	// What the readings rest on: the note table, a midpoint going to the upper note, and the lowest
	// note, whose spacing comes from its upper neighbour alone.
	@Test
	public void step4NoteTableMidpointAndLowestNote() throws Exception {
		// Each entry from index 12 on is twice the one 12 entries, an octave, below, so the table
		// holds at least 74 frequencies.
		for (int i = 12; i < 74; i++) assertEquals(2 * acorder.fr[i - 12], acorder.fr[i], 0);
		assertEquals(440, acorder.fr[36], 0);
		assertEquals("A4", acorder.not[36]);
		record(160); // 100 Hz, the midpoint of G2 at 97 and G#2 at 103
		awaitReading("G#2");
		assertEquals(-3, acorder.ecran.offset, 0);
		record(301); // 53 Hz
		awaitReading("A1");
		assertEquals(-2, acorder.ecran.offset, 0);
		assertEquals(3, acorder.ecran.semitone, 0);
	}

	@Test
	public void step5StopGoesBackToTheForm() throws Exception {
		press("Stop");
		assertSame(acorder.frm, current());
		// Waits up to 2 s for the recording thread to end.
		acorder.ac.join(2000); // the recording ends, and its player is closed
		assertFalse(acorder.ac.isAlive());
		assertEquals(Player.CLOSED, acorder.p.getState());
	}

	@Test
	public void step6ExitEndsTheMidlet() throws Exception {
		press("Exit");
		// After Exit, the bridge no longer reports this instance as the current MIDlet.
		assertNotSame(acorder, MIDletBridge.getCurrentMIDlet());
	}
}
