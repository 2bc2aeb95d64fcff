/*
 * Turns a byte into its unsigned decimal text, so negative bytes become 128 to 255.
 */
package ralleren.ncs.bluebamboo;

public class StringUtil {

	/** The byte's unsigned value as decimal text: 0x0A gives "10", 0xFF gives "255". */
	public static String returnString(byte b) {
		return String.valueOf(b & 0xFF);
	}
}
