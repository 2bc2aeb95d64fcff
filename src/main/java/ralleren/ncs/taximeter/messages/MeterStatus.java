/*
 * Wraps a meter frame; CabDispatch shows it as "MeterStatus: " followed by its data.
 */
package ralleren.ncs.taximeter.messages;

/** The meter's status (type 0x4A). */
public class MeterStatus extends MeterMessage {

	public MeterStatus(byte[] frame) {
		super(frame);
	}
}
