/*
 * Wraps the frame; the fare and distance text comes from getData.
 */
package ralleren.ncs.taximeter.messages;

/** The fare and distance of the trip (type 0x4B), the reply to the 0x44 request. */
public class MeterTripData extends MeterMessage {

	public MeterTripData(byte[] frame) {
		super(frame);
	}
}
