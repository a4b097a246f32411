/*
 * Feeds a command script through standard input to Monitor.main and compares everything printed
 * against the expected listing, log lines and messages.
 */
package hal8999.disasm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonitorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsTypedCommandsUntilTheInputEnds() throws Exception {
		// LDI 03; ST 0C(PC) to 0010; DLY 00; DLD 08(PC) on 0010; JNZ FA(PC) back to 0005; HALT.
		File file = folder.newFile("count.bin");
		Files.write(file.toPath(), new byte[] { (byte) 0xc4, 0x03, (byte) 0xc8, 0x0c, (byte) 0x8f, 0x00, (byte) 0xb8,
				0x08, (byte) 0x9c, (byte) 0xfa, 0x00 });
		// The program loads at 1, and mark 2 10 1 4 makes the first run stop after the ST to 0010
		// with command 4. The bad count zz prints an error line, and after clear the second run
		// reaches HALT.
		String commands = "load " + file + " 1\nlist 7 2\nmark 2 10 1 4\nrun 40\nrun zz\nclear\nrun 40\n";
		InputStream in = System.in;
		// Replaced before main starts, because main wraps System.in in its reader only once.
		System.setIn(new ByteArrayInputStream(commands.getBytes()));
		String out;
		try {
			out = ProcessorTest.capture(() -> Monitor.main(new String[0]));
		} finally {
			System.setIn(in);
		}
		assertEquals("0007 : B8 08       : DLD  008H          ;\n"
				+ "0009 : 9C FA       : JNZ  0FAH          ; 0004 + 1\n"
				+ "SC/MP *** skipped ***\n"
				+ "SC/MP 0003 - PC:0002 - P1:0000 - P2:0000 - P3:0000 - AC:03 -  E:00 - SR:00 -----\n"
				+ "SC/MP 0003 : C8 0C       : ST   0C(PC:0002) ; (0010) <- AC:03         [__00D000]\n"
				+ "command 4\n"
				+ "? run zz : For input string: \"zz\" under radix 16\n"
				+ "halted\n", out);
	}
}
