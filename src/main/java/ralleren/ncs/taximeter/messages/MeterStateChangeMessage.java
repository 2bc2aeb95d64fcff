/*
 * Adds getState, which reads the first data byte as a character, so data "1" gives '1'.
 */
package ralleren.ncs.taximeter.messages;

/** The meter turned off '0', on '1', or stopped '2' (type 0x41). */
public class MeterStateChangeMessage extends MeterMessage {

	public MeterStateChangeMessage(byte[] frame) {
		super(frame);
	}

	public char getState() {
		return (char) frame[3];
	}
}
