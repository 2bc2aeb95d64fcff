/*
 * Keeps the raw meter frame; its text comes from MeterMessage.getData.
 */
package ralleren.ncs.taximeter.messages;

/** Card data read by the meter (type 0x43). */
public class CreditCardDataMessage extends MeterMessage {

	public CreditCardDataMessage(byte[] frame) {
		super(frame);
	}
}
