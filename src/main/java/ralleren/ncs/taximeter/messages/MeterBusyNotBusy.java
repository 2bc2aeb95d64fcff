/*
 * Wraps a meter frame and adds nothing to MeterMessage.
 */
package ralleren.ncs.taximeter.messages;

/** Busy or not busy (type 0x4C). */
public class MeterBusyNotBusy extends MeterMessage {

	public MeterBusyNotBusy(byte[] frame) {
		super(frame);
	}
}
