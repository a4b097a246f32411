package hal8999.util;

/**
 * Text helpers for the listing and the trace log.
 */
public final class Text {

	private static final String digits = "0123456789ABCDEF";

	/**
	 * The low bytes of value in upper-case hex, exactly two digits a byte.
	 */
	public static final String hex(int value, int bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int shift = bytes * 8 - 4; shift >= 0; shift -= 4) {
			buffer.append(digits.charAt((value >>> shift) & 0xf));
		}
		return buffer.toString();
	}

	/**
	 * Text followed by fill up to width characters. A longer text comes back unchanged.
	 */
	public static final String pad(String text, char fill, int width) {
		StringBuffer buffer = new StringBuffer(text);
		while (buffer.length() < width) {
			buffer.append(fill);
		}
		return buffer.toString();
	}

	public static final void log(String label, String line) {
		System.out.println(new StringBuffer(label).append(line));
	}
}
