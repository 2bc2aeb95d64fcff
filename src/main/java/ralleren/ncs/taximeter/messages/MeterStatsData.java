/*
 * Wraps a meter frame and adds nothing beyond MeterMessage.
 */
package ralleren.ncs.taximeter.messages;

/** The meter's totals (type 0x4F). */
public class MeterStatsData extends MeterMessage {

	public MeterStatsData(byte[] frame) {
		super(frame);
	}
}
