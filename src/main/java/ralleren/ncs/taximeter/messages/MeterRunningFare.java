/*
 * Wraps the frame as it is; the fare text is read with getData.
 */
package ralleren.ncs.taximeter.messages;

/** The running fare, pushed by meters that update it themselves (type 0x68). */
public class MeterRunningFare extends MeterMessage {

	public MeterRunningFare(byte[] frame) {
		super(frame);
	}
}
