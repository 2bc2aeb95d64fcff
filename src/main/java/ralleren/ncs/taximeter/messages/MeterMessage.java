/*
 * Base class for every parsed meter frame: it keeps the whole frame and reads the data part by the
 * frame's length byte.
 */
package ralleren.ncs.taximeter.messages;

import java.nio.charset.StandardCharsets;

/** A frame from the meter: STX 0x02, type, data length, data, XOR checksum, ETX 0x03. */
public class MeterMessage {

	protected final byte[] frame;

	public MeterMessage(byte[] frame) {
		this.frame = frame;
	}

	/** The data bytes as text. */
	public String getData() {
		// The length byte is masked to 0–255; the frame must hold that many bytes after index 2,
		// or the String constructor throws.
		return new String(frame, 3, frame[2] & 0xFF, StandardCharsets.ISO_8859_1);
	}
}
