package global.utility;

/**
 * Base64 as Unity's side reads and writes it: standard alphabet, padded, on one line.
 */
public class Base64 {
	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException on bad input.
	 */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
	}
}
