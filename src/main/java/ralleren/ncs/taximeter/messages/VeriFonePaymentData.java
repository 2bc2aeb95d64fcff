/*
 * A meter frame plus the type text that its creator passes in; the type is kept as given, not read
 * from the frame.
 */
package ralleren.ncs.taximeter.messages;

/** A card payment terminal's message, of types 0x33, 0x34, 0x37, 0x38, 0x39 and 0x0A. */
public class VeriFonePaymentData extends MeterMessage {

	/** The message type as decimal text, "3" for 0x33 up to "10" for 0x0A. */
	public final String type;

	public VeriFonePaymentData(byte[] frame, String type) {
		super(frame);
		this.type = type;
	}
}
