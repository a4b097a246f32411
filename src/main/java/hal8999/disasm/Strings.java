package hal8999.disasm;

final class Strings {

	/**
	 * Entry 0 is the default log label.
	 */
	static final String[] labels = { "SC/MP " };
}
