package hal8999.disasm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The 64 KiB memory, one byte value an entry.
 */
final class Image {

	final int[] memory = new int[0x10000];

	/**
	 * Copies the file's bytes into memory from address on, wrapping past 0xFFFF to 0.
	 */
	final void load(String fileName, int address) throws IOException {
		byte[] data = Files.readAllBytes(Paths.get(fileName));
		for (int i = 0; i < data.length; i++) {
			memory[(address + i) & 0xffff] = data[i] & 0xff;
		}
	}
}
