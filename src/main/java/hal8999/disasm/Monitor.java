package hal8999.disasm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The console monitor: creates the memory and the processor, whose Disassembler logs its steps,
 * then runs one typed command a line until the input ends. Numbers are hex.
 */
public final class Monitor {

	private final Image image = new Image();
	private final Processor cpu = new Processor(image);
	private final Disassembler disassembler = cpu.disassembler;

	public static void main(String[] args) throws IOException {
		Monitor monitor = new Monitor();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			monitor.execute(line);
		}
	}

	/**
	 * An empty line, an unknown command or a bad word prints one error line.
	 */
	final void execute(String line) {
		String[] word = line.trim().split("\\s+");
		try {
			switch (word[0]) {
			case "load":
				image.load(word[1], number(word[2]));
				return;
			case "list":
				list(number(word[1]), number(word[2]));
				return;
			case "reg":
				cpu.setRegister(number(word[1]), number(word[2]));
				return;
			case "step":
				cpu.step(true);
				return;
			case "run":
				run(number(word[1]));
				return;
			case "state":
				System.out.println(new StringBuffer(disassembler.describeState()).append(" position:")
						.append(hex(disassembler.getPosition())));
				return;
			case "trace":
				disassembler.setTrace(word[1].equals("on"));
				return;
			case "mark":
				disassembler.writeState(number(word[1]), number(word[2]), number(word[3]), number(word[4]));
				return;
			case "clear":
				disassembler.reset();
				return;
			case "target":
				disassembler.setTarget(number(word[1]));
				return;
			case "arm":
				disassembler.arm(word[1].equals("on"));
				return;
			case "labels":
				disassembler.setLabels(word.length < 2 ? null
						: new String[] { word[1], word.length > 2 ? word[2] : null, word.length > 3 ? word[3] : null });
				return;
			}
			throw new IllegalArgumentException("unknown command");
		} catch (Exception e) {
			System.out.println(new StringBuffer("? ").append(line).append(" : ").append(e.getMessage()));
		}
	}

	private static int number(String word) {
		return Integer.parseInt(word, 16);
	}

	private static String hex(int value) {
		return Integer.toString(value, 16).toUpperCase();
	}

	private void list(int address, int count) {
		StringBuffer buffer = new StringBuffer();
		for (; count > 0; count--) {
			buffer.setLength(0);
			address = Disassembler.disassemble(buffer, image.memory, address, 0, true) & 0xffff;
			System.out.println(buffer);
		}
	}

	/**
	 * Stops after a HALT, or after a logged step whose command is not 0, and prints why.
	 */
	private void run(int count) {
		for (; count > 0; count--) {
			if (cpu.step(false) && disassembler.getCommand() != 0) {
				System.out.println(new StringBuffer("command ").append(hex(disassembler.getCommand())));
				return;
			}
			if (cpu.halted) {
				System.out.println("halted");
				return;
			}
		}
	}
}
