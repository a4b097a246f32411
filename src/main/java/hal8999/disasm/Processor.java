package hal8999.disasm;

/**
 * The INS8060 (SC/MP) core. Every memory access goes through the fetcher of its Disassembler,
 * which logs each step.
 */
final class Processor {

	/**
	 * Microcycles of the memory reference instructions, indexed by opcode bits 3-5: LD, ST, AND,
	 * OR, XOR, DAD, ADD, CAD. The immediate forms take 8 fewer, the forms with E 12 fewer.
	 */
	private static final int[] memoryCycles = { 18, 18, 18, 18, 18, 23, 19, 20 };

	final Disassembler disassembler;
	private final Fetcher fetcher;
	/**
	 * PC, P1, P2, P3, AC, E and SR, the order of Disassembler.registerNames.
	 */
	private final int[] registers = new int[7];
	/**
	 * The microcycles run since the start.
	 */
	long clock;
	/**
	 * Set when the last step executed HALT.
	 */
	boolean halted;

	Processor(Image image) {
		disassembler = new Disassembler(this, image);
		fetcher = disassembler.fetcher;
	}

	final int getRegister(int index) {
		return registers[index];
	}

	final void setRegister(int index, int value) {
		registers[index] = value & (index < 4 ? 0xffff : 0xff);
	}

	/**
	 * Takes the interrupt or executes one instruction, then hands the step to the Disassembler and
	 * returns whether it was logged.
	 */
	final boolean step(boolean force) {
		int extension = registers[5];
		int status = registers[6];
		System.arraycopy(registers, 0, disassembler.registers, 0, registers.length);
		boolean taken = (status & 0x18) == 0x18;
		disassembler.setInterrupt(taken);
		halted = false;
		if (taken) {
			// No bus cycle: the record holds only the address at which the interrupt was taken.
			fetcher.addresses[0] = add(registers[0], 1);
			registers[6] &= ~0x08;
			exchange(3);
			clock += 7;
		} else {
			clock += execute();
		}
		if (registers[5] != extension) {
			fetcher.hitBits |= fetcher.extensionMark;
		}
		if (registers[6] != status) {
			fetcher.hitBits |= fetcher.statusMark;
		}
		return disassembler.step(force);
	}

	/**
	 * Only the low 12 bits take part in an address sum.
	 */
	private static int add(int pointer, int displacement) {
		return (pointer & 0xf000) | ((pointer + displacement) & 0xfff);
	}

	private void exchange(int ptr) {
		int pc = registers[0];
		registers[0] = registers[ptr];
		registers[ptr] = pc;
	}

	private int fetch() {
		registers[0] = add(registers[0], 1);
		return fetcher.fetch(registers[0]);
	}

	/**
	 * Executes the instruction at PC + 1 and returns its microcycles.
	 */
	private int execute() {
		int opcode = fetch();
		int ac = registers[4];
		int ptr = opcode & 3;
		int function = (opcode >>> 3) & 7;
		if (opcode < 0x80) {
			switch (opcode) {
			case 0x00:
				halted = true;
				return 8;
			case 0x01:
				registers[4] = registers[5];
				registers[5] = ac;
				return 7;
			case 0x02:
			case 0x03:
				registers[6] = registers[6] & 0x7f | (opcode & 1) << 7;
				return 5;
			case 0x04:
			case 0x05:
				registers[6] = registers[6] & ~0x08 | (opcode & 1) << 3;
				return 6;
			case 0x06:
				registers[4] = registers[6];
				return 5;
			case 0x07:
				registers[6] = ac & ~0x30 | registers[6] & 0x30;
				return 6;
			case 0x19:
				// No serial line is attached: SIN reads 0 and SOUT goes nowhere.
				registers[5] >>>= 1;
				return 5;
			case 0x1c:
				registers[4] = ac >>> 1;
				return 5;
			case 0x1d:
				registers[4] = ac >>> 1 | registers[6] & 0x80;
				return 5;
			case 0x1e:
				registers[4] = ac >>> 1 | (ac & 1) << 7;
				return 5;
			case 0x1f:
				registers[4] = ac >>> 1 | registers[6] & 0x80;
				registers[6] = registers[6] & 0x7f | (ac & 1) << 7;
				return 5;
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
				registers[4] = registers[ptr] & 0xff;
				registers[ptr] = registers[ptr] & 0xff00 | ac;
				return 8;
			case 0x34:
			case 0x35:
			case 0x36:
			case 0x37:
				registers[4] = registers[ptr] >>> 8;
				registers[ptr] = registers[ptr] & 0xff | ac << 8;
				return 8;
			case 0x3c:
			case 0x3d:
			case 0x3e:
			case 0x3f:
				exchange(ptr);
				return 7;
			case 0x40:
			case 0x50:
			case 0x58:
			case 0x60:
			case 0x68:
			case 0x70:
			case 0x78:
				registers[4] = alu(function, registers[5]);
				return memoryCycles[function] - 12;
			}
			// NOP, and an undefined opcode run as a NOP.
			return 5;
		}
		int operand = fetch();
		int displacement = (byte) operand;
		if (opcode == 0x8f) {
			registers[4] = 0xff;
			return 13 + 2 * ac + 514 * operand;
		}
		if ((opcode & 0xf0) == 0x90) {
			boolean taken;
			switch (opcode & 0x0c) {
			case 0x00:
				taken = true;
				break;
			case 0x04:
				taken = (ac & 0x80) == 0;
				break;
			case 0x08:
				taken = ac == 0;
				break;
			default:
				taken = ac != 0;
				break;
			}
			if (!taken) {
				return 9;
			}
			registers[0] = add(registers[ptr], displacement);
			return 11;
		}
		if (displacement == -128) {
			displacement = (byte) registers[5];
		}
		int ea = add(registers[ptr], displacement);
		if ((opcode & 0xec) == 0xa8) {
			// ILD and DLD, flags unchanged.
			registers[4] = (fetcher.read(ea) + (opcode < 0xb0 ? 1 : 0xff)) & 0xff;
			fetcher.write(ea, registers[4]);
			return 22;
		}
		if (opcode < 0xc0 || opcode == 0xcc) {
			// Undefined, run as a NOP of two bytes.
			return 10;
		}
		if ((opcode & 7) == 4) {
			registers[4] = alu(function, operand);
			return memoryCycles[function] - 8;
		}
		if ((opcode & 4) != 0) {
			// Auto-indexed: pre-decrement for a negative displacement, else post-increment.
			int old = registers[ptr];
			registers[ptr] = ea;
			if (displacement >= 0) {
				ea = old;
			}
		}
		if (function == 1) {
			fetcher.write(ea, ac);
		} else {
			registers[4] = alu(function, fetcher.read(ea));
		}
		return memoryCycles[function];
	}

	/**
	 * The new AC for the function of opcode bits 3-5. DAD, ADD and CAD add in CY/L and set it;
	 * ADD and CAD set OV too.
	 */
	private int alu(int function, int operand) {
		int ac = registers[4];
		int sum = registers[6] >>> 7;
		switch (function) {
		case 2:
			return ac & operand;
		case 3:
			return ac | operand;
		case 4:
			return ac ^ operand;
		case 5:
			sum += (ac & 0x0f) + (operand & 0x0f);
			if (sum > 9) {
				sum += 6;
			}
			sum += (ac & 0xf0) + (operand & 0xf0);
			if (sum > 0x99) {
				sum += 0x60;
			}
			registers[6] = registers[6] & 0x7f | (sum > 0xff ? 0x80 : 0);
			return sum & 0xff;
		case 7:
			// Complement, then add as ADD.
			operand ^= 0xff;
		case 6:
			sum += ac + operand;
			registers[6] = registers[6] & 0x3f | (sum > 0xff ? 0x80 : 0)
					| ((ac ^ sum) & (operand ^ sum) & 0x80) >>> 1;
			return sum & 0xff;
		}
		return operand;
	}
}
