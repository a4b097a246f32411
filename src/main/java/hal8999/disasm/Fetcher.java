package hal8999.disasm;

/**
 * The memory bus between the processor and the Image. Each bus cycle of a step is recorded at pos
 * with its address and data byte, and ORs that address's mark into hitBits. The Disassembler then
 * rewinds pos and reads the record back in the same order.
 */
final class Fetcher {

	private final Image image;
	final int[] readMarks = new int[0x10000];
	final int[] writeMarks = new int[0x10000];
	final int[] fetchMarks = new int[0x10000];
	final int[] executeMarks = new int[0x10000];
	int extensionMark;
	int statusMark;
	int hitBits;
	int pos;
	/**
	 * A step has at most four bus cycles: opcode, operand, data read and data write.
	 */
	final int[] addresses = new int[4];
	private final int[] data = new int[4];

	Fetcher(Image image) {
		this.image = image;
	}

	final int currentAddress() {
		return addresses[pos];
	}

	final int readByte() {
		return data[pos++];
	}

	final int fetch(int address) {
		return record(address, image.memory[address], fetchMarks);
	}

	final int read(int address) {
		return record(address, image.memory[address], readMarks);
	}

	final void write(int address, int value) {
		record(address, image.memory[address] = value, writeMarks);
	}

	private int record(int address, int value, int[] marks) {
		hitBits |= marks[address];
		addresses[pos] = address;
		data[pos++] = value;
		return value;
	}
}
