/*
 * Renders bytes as uppercase hex, two digits per byte; an empty array gives an empty string.
 */
package ralleren.ncs.taximeter.messages;

public class ByteArray {

	/** {0x02, 0x4A} gives "024A". */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X", b & 0xFF));
		return hex.toString();
	}
}
