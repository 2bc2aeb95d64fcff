/*
 * Fixed byte sequences that are sent to the taxi meter.
 */
package ralleren.ncs.taximeter.messages;

public class MessageId {

	/** ACK, sent to the meter for each frame it sends. */
	public static final byte[] ACKNOWLEDGEMENT = { 0x06 };
}
