/*
 * Checks the static listing: each disassemble call writes one line for the instruction at an index
 * into bytes, shown at address 0x1000 plus that index, and returns the next index.
 */
package hal8999.disasm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisassemblerTest {

	@Test
	public void listsBytesAsInstructionLines() {
		int[] bytes = { 0x01, 0xc4, 0x12, 0xcc, 0x07, 0x90, 0xfe, 0xd4, 0x0f, 0x8f };
		String[] lines = { "1000 : 01          : XAE                ;",
				"1001 : C4 12       : LDI  012H          ;",
				"1003 : CC 07       :?____ ___________   ;",
				"1005 : 90 FE       : JMP  0FEH          ; 1004 + 1",
				"1007 : D4 0F       : ANI  0000_1111B    ;",
				"1009 : 8F          :?____ ___________   ;" };
		// The trailing 8F lacks its operand byte, so without forceMax the returned index stays at
		// 9.
		int[] next = { 1, 3, 5, 7, 9, 9 };
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		for (int i = 0; i < lines.length; i++) {
			buffer.setLength(0);
			index = Disassembler.disassemble(buffer, bytes, index, 0x1000, false);
			assertEquals(lines[i], buffer.toString());
			assertEquals(next[i], index);
		}
		// Cut off at the end of the data: consumed only with forceMax.
		assertEquals(10, Disassembler.disassemble(buffer, bytes, 9, 0x1000, true));
	}
}
