// Stand-in for the phone's audio capture, which MicroEmulator lacks: the recording control of
// the capture player that Manager gives, with only the members that hello.Acorder calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void commit() throws IOException;
}
