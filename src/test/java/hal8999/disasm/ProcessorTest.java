package hal8999.disasm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ProcessorTest {

	interface Job {
		void run() throws Exception;
	}

	/**
	 * What the job prints to standard output, where the log goes.
	 */
	static String capture(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private final Image image = new Image();
	private final Processor cpu = new Processor(image);
	private final Disassembler disassembler = cpu.disassembler;

	/**
	 * LDI 7F; ST 0A(PC) to 000E; ILD 08(PC) on 000E; ADI 80; DLY 02; JNZ F4(PC) back to 0001.
	 */
	private void loadProgram() {
		int[] program = { 0xc4, 0x7f, 0xc8, 0x0a, 0xa8, 0x08, 0xf4, 0x80, 0x8f, 0x02, 0x9c, 0xf4 };
		System.arraycopy(program, 0, image.memory, 1, program.length);
	}

	@Test
	public void tracesEachStepWithItsBytesAndValues() throws Exception {
		loadProgram();
		disassembler.setTrace(true);
		String out = capture(() -> {
			for (int i = 0; i < 6; i++) {
				assertTrue(cpu.step(true));
			}
		});
		String[] lines = out.split("\n");
		assertEquals(12, lines.length);
		assertEquals("SC/MP 0001 - PC:0000 - P1:0000 - P2:0000 - P3:0000 - AC:00 -  E:00 - SR:00 -----", lines[0]);
		assertEquals("SC/MP 0001 : C4 7F       : LDI  7F          ; AC <- 7F                [__00D000]", lines[1]);
		assertEquals("SC/MP 0003 : C8 0A       : ST   0A(PC:0002) ; (000E) <- AC:7F         [__00D000]", lines[3]);
		assertEquals("SC/MP 0005 : A8 08       : ILD  08(PC:0004) ; AC <- (000E):7F += 1 = 80[__00D000]", lines[5]);
		assertEquals("SC/MP 0007 : F4 80       : ADI  80          ; AC:80 += 80 + CY:0 = 00 [CV00D000]", lines[7]);
		assertEquals("SC/MP 0009 : 8F 02       : DLY  02          ; AC:00 = 1041clk <4>     [CV00D000]", lines[9]);
		assertEquals("SC/MP 000B - PC:000A - P1:0000 - P2:0000 - P3:0000 - AC:FF -  E:00 - SR:C0 -----", lines[10]);
		assertEquals("SC/MP 000B : 9C F4       : JNZ  F4(PC:000A) ; PC <- 0000       <AC:FF != 0 : True >[CV00D000]",
				lines[11]);
		assertEquals(10 + 18 + 22 + 11 + 1041 + 11, cpu.clock);
		assertEquals(0x80, image.memory[0x0e]);
	}

	@Test
	public void marksChooseTheLoggedSteps() throws Exception {
		loadProgram();
		disassembler.writeState(2, 0x0e, 1, 4);
		assertEquals("", capture(() -> assertFalse(cpu.step(false))));
		String out = capture(() -> assertTrue(cpu.step(false)));
		assertTrue(out, out.startsWith("SC/MP *** skipped ***\n"));
		assertTrue(out, out.contains(": ST   0A(PC:0002) ;"));
		assertEquals(4, disassembler.getCommand());

		// After reset the ILD's write to 000E hits nothing; the execute mark at 0009 logs the ADI,
		// the step that leads there.
		disassembler.reset();
		disassembler.writeState(4, 0x09, 1, 8);
		out = capture(() -> {
			assertFalse(cpu.step(false));
			assertTrue(cpu.step(false));
		});
		assertTrue(out, out.startsWith("SC/MP *** skipped ***\n"));
		assertTrue(out, out.contains(": ADI  80 "));
		assertEquals(8, disassembler.getCommand());
	}

	@Test
	public void interruptExchangesPcAndP3AndReturnsThePendingValue() throws Exception {
		cpu.setRegister(3, 0x0100);
		cpu.setRegister(6, 0x18);
		disassembler.writeState(0, 0, 0, 7);
		String out = capture(() -> assertTrue(cpu.step(false)));
		assertTrue(out, out.contains("SC/MP 0001 : **          : === Interrupt ===; PC:0000 <-> P3:0100"));
		assertEquals(7, disassembler.getCommand());
		assertEquals(0x0100, cpu.getRegister(0));
		assertEquals(0x0000, cpu.getRegister(3));
		assertEquals(0x10, cpu.getRegister(6));
	}

	/**
	 * Runs one instruction from 0001 with the given AC and SR.
	 */
	private void execute(int ac, int sr, int... instruction) {
		System.arraycopy(instruction, 0, image.memory, 1, instruction.length);
		cpu.setRegister(0, 0);
		cpu.setRegister(4, ac);
		cpu.setRegister(6, sr);
		cpu.step(false);
	}

	@Test
	public void addsWithCarryAndOverflow() {
		// opcode, operand, AC, SR before; AC, SR after.
		int[][] cases = { { 0xec, 0x38, 0x45, 0x40, 0x83, 0x40 }, // DAI: OV unchanged
				{ 0xec, 0x01, 0x99, 0x00, 0x00, 0x80 }, // DAI passes 99
				{ 0xec, 0x99, 0x99, 0x80, 0x99, 0x80 }, // DAI with CY in
				{ 0xf4, 0x01, 0x7f, 0x00, 0x80, 0x40 }, // ADI: signed overflow
				{ 0xf4, 0x01, 0xff, 0x80, 0x01, 0x80 }, // ADI: carry in and out
				{ 0xfc, 0x03, 0x05, 0x80, 0x02, 0x80 }, // CAI: no borrow
				{ 0xfc, 0x01, 0x80, 0x80, 0x7f, 0xc0 }, // CAI: overflow
				{ 0xfc, 0x05, 0x03, 0x80, 0xfe, 0x00 } }; // CAI: borrow
		for (int[] c : cases) {
			execute(c[2], c[3], c[0], c[1]);
			assertEquals(Integer.toHexString(c[0]) + " " + Integer.toHexString(c[1]), c[4], cpu.getRegister(4));
			assertEquals(Integer.toHexString(c[0]) + " " + Integer.toHexString(c[1]), c[5], cpu.getRegister(6));
		}
	}

	@Test
	public void addressesWithAutoIndexDisplacementFromEAndPageWrap() {
		image.memory[0x01ff] = 0x5a;
		cpu.setRegister(1, 0x0200);
		execute(0, 0, 0xc5, 0xff); // LD @-1(P1): pre-decrement
		assertEquals(0x5a, cpu.getRegister(4));
		assertEquals(0x01ff, cpu.getRegister(1));

		cpu.setRegister(2, 0x0300);
		execute(0x33, 0, 0xce, 0x02); // ST @2(P2): post-increment
		assertEquals(0x33, image.memory[0x0300]);
		assertEquals(0x0302, cpu.getRegister(2));

		image.memory[0x01f9] = 0x77;
		cpu.setRegister(5, 0xfa);
		execute(0, 0, 0xc1, 0x80); // LD -128(P1): the displacement is E, -6
		assertEquals(0x77, cpu.getRegister(4));

		image.memory[0x1000] = 0x66;
		cpu.setRegister(3, 0x1fff);
		execute(0, 0, 0xc3, 0x01); // LD 1(P3) wraps within page 1
		assertEquals(0x66, cpu.getRegister(4));

		image.memory[0x0fff] = 0xc4; // LDI at the end of page 0 takes its data from 0000
		image.memory[0x0000] = 0x55;
		cpu.setRegister(0, 0x0ffe);
		cpu.step(false);
		assertEquals(0x55, cpu.getRegister(4));
		assertEquals(0x0000, cpu.getRegister(0));
	}
}
