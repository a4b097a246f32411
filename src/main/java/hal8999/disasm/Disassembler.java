/*
 * Produces readable text for an 8-bit processor's instructions in two ways. An instance follows a
 * running Processor. Each step call reads the live PC and status register and decides whether to
 * log the instruction. It logs when forced, when a skip target or pending interrupt value selects
 * it, or when the Fetcher's per-address execute marks hit. It then decodes the opcode through the
 * 256-entry mnemonics table and logs one line: raw bytes, mnemonic with operand and pointer, an
 * effect built from both the registers snapshot and the processor's current registers, and the
 * status flags. writeState, setTarget, arm, setInterrupt and setTrace change the shared state that
 * step reads, while getCommand and getPosition report what recent steps found. The static
 * disassemble method decodes one instruction from a byte array without any processor and returns
 * the index of the next instruction.
 */
package hal8999.disasm;

import hal8999.util.Text;

import java.util.Arrays;

public final class Disassembler {

	/**
	 * Indexed like cpu.getRegister and the register dump: 0 to 3 are PC and the pointers, 4 AC, 5
	 * E and 6 SR.
	 */
	private static final String[] registerNames = { "PC", "P1", "P2", "P3", "AC", "E", "SR" };

	/**
	 * Indexed by the low three opcode bits of memory-reference instructions. 0 to 3 name a pointer
	 * directly and 4 is the immediate form with no pointer, so describePointer returns null for
	 * it. 5 to 7 repeat P1 to P3 for the auto-indexed forms whose mnemonics carry "@".
	 */
	private static final String[] pointerNames = { "PC", "P1", "P2", "P3", null, "P1", "P2", "P3" };

	/**
	 * One entry per opcode value 0x00 to 0xFF; null marks an opcode that step and disassemble
	 * treat as undefined. Opcodes below 0x80 are one byte long and the rest take one operand byte,
	 * which both decoders rely on.
	 */
	private static final String[] mnemonics = { " HALT ", " XAE  ", " CCL  ", " SCL  ", " DINT ", " IEN  ", " CSA  ",
			" CAS  ", " NOP  ", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, " SIO  ", null, null, " SR   ", " SRL  ", " RR   ", " RRL  ", null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, " XPAL ", " XPAL ", " XPAL ", " XPAL ",
			" XPAH ", " XPAH ", " XPAH ", " XPAH ", null, null, null, null, " XPPC ", " XPPC ", " XPPC ", " XPPC ",
			" LDE  ", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			" ANE  ", null, null, null, null, null, null, null, " ORE  ", null, null, null, null, null, null, null,
			" XRE  ", null, null, null, null, null, null, null, " DAE  ", null, null, null, null, null, null, null,
			" ADE  ", null, null, null, null, null, null, null, " CAE  ", null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			" DLY  ", " JMP  ", " JMP  ", " JMP  ", " JMP  ", " JP   ", " JP   ", " JP   ", " JP   ", " JZ   ",
			" JZ   ", " JZ   ", " JZ   ", " JNZ  ", " JNZ  ", " JNZ  ", " JNZ  ", null, null, null, null, null, null,
			null, null, " ILD  ", " ILD  ", " ILD  ", " ILD  ", null, null, null, null, null, null, null, null, null,
			null, null, null, " DLD  ", " DLD  ", " DLD  ", " DLD  ", null, null, null, null, " LD   ", " LD   ",
			" LD   ", " LD   ", " LDI  ", " LD  @", " LD  @", " LD  @", " ST   ", " ST   ", " ST   ", " ST   ", null,
			" ST  @", " ST  @", " ST  @", " AND  ", " AND  ", " AND  ", " AND  ", " ANI  ", " AND @", " AND @",
			" AND @", " OR   ", " OR   ", " OR   ", " OR   ", " ORI  ", " OR  @", " OR  @", " OR  @", " XOR  ",
			" XOR  ", " XOR  ", " XOR  ", " XRI  ", " XOR @", " XOR @", " XOR @", " DAD  ", " DAD  ", " DAD  ",
			" DAD  ", " DAI  ", " DAD @", " DAD @", " DAD @", " ADD  ", " ADD  ", " ADD  ", " ADD  ", " ADI  ",
			" ADD @", " ADD @", " ADD @", " CAD  ", " CAD  ", " CAD  ", " CAD  ", " CAI  ", " CAD @", " CAD @",
			" CAD @" };

	/**
	 * formatBits picks entry 2*i+bit for the i-th bit counted from bit 7, so each pair gives the
	 * text for that bit clear and set; a status value of 0x80 renders as C_00D000.
	 */
	private static final String[] statusFlagNames = { "_", "C", "_", "V", "0", "B", "0", "A", "D",
			"E", "0", "1", "0", "1", "0", "1" };

	/**
	 * Renders a byte as binary with an underscore between the nibbles, for example 0xA5 becomes
	 * 1010_0101.
	 */
	private static final String[] bitNames = { "0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1",
			"0", "1" };

	/**
	 * Like bitNames, but bit 7 always prints as "*" because formatStore shows that bit separately
	 * in its prefix.
	 */
	private static final String[] carryBitNames = { "*", "*", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0",
			"1", "0", "1" };

	/**
	 * Indexed by (opcode & 0x38) >>> 3, so 0xD0 gives 2 and "&=" and 0xF8 gives 7 and " += ~". The
	 * opcode ranges step passes in never select entries 0 and 1.
	 */
	private static final String[] aluOps = { null, null, "&=", "|=", "^=", " += ", " += ", " += ~" };

	private Processor cpu;
	/**
	 * Supplies instruction and operand bytes and holds the per-address mark arrays and hit bits
	 * that writeState, reset, setInterrupt and step share.
	 */
	Fetcher fetcher;
	private boolean interrupt;
	/**
	 * This class only reads these; the formatters show them next to the values cpu reports.
	 */
	int[] registers = new int[7];
	/**
	 * Address of the instruction being logged, derived from PC by step.
	 */
	private int address;
	private int statusReg;
	private boolean skipping;
	/**
	 * Address at which step logs even without marks; -1 means none, and setTarget sets it from
	 * pointers.
	 */
	private int skipTarget = -1;
	/**
	 * Filled by step with the current address and partly overwritten by setPointer for DLY and
	 * conditional jumps; setTarget reads entries 1 to 3.
	 */
	private int[] pointers = new int[4];
	/**
	 * While an interrupt is flagged, this makes step log and copy pendingValue into commandBits.
	 */
	private boolean pendingSet;
	/**
	 * -2 after construction or arm(true), -1 after setTarget or arm(false), otherwise the address
	 * of the last instruction step logged.
	 */
	private int position = -2;
	private int pendingValue;
	/**
	 * Cleared by setInterrupt and loaded from pendingValue by step during an interrupt; getCommand
	 * ORs it with the fetcher's hit bits.
	 */
	private int commandBits;
	private boolean trace;
	/**
	 * -1 initially and after setTarget(-1) or arm, 1 after step skipped an instruction, 0 after it
	 * logged one. Any non-zero value makes the next logged step print a register dump first, and 1
	 * also prints a skipped marker.
	 */
	private int state = -1;
	private String prefix;
	private String logName;
	private String suffix;
	/**
	 * Cleared and reused for each register dump line built by step and describeState.
	 */
	private StringBuffer lineBuffer = new StringBuffer();

	/**
	 * Joins the mnemonic column, passed through Text.pad with width 19, and the description with
	 * "; ".
	 */
	private static final String formatInstruction(String mnemonic, String operands) {
		return new StringBuffer().append(Text.pad(mnemonic, ' ', 19))
				.append("; ").append(operands).toString();
	}

	/**
	 * Builds the raw byte column: ": " then the value passed through Text.pad with width 12.
	 */
	private static final String formatField(String value) {
		return new StringBuffer(": ").append(Text.pad(value, ' ', 12)).toString();
	}

	private static final String formatByteField(int value) {
		return formatField(Text.hex(value, 1));
	}

	/**
	 * Shows opcode and operand hex separated by a space in the byte column.
	 */
	private static final String formatBytePair(int first, int second) {
		return formatField(new StringBuffer().append(Text.hex(first, 1))
				.append(" ").append(Text.hex(second, 1)).toString());
	}

	/**
	 * With extra, the operand comes first and the pointer text follows in parentheses; without it,
	 * the pointer text, if any, follows the mnemonic directly.
	 */
	private static final String formatMnemonic(String mnemonic, String rest, String extra) {
		StringBuffer buffer = new StringBuffer(":");
		buffer.append(mnemonic);
		if (extra == null) {
			if (rest == null) {
				return buffer.toString();
			}

			buffer.append(rest);
		} else {
			buffer.append(extra);
			if (rest != null) {
				buffer.append("(").append(rest).append(")");
			}
		}
		return buffer.toString();
	}

	/**
	 * Walks bits 7 down to 0, appending names[2*i + bit] for each and skipping null entries,
	 * between the optional prefix and suffix. Only bits 0 to 7 of value are read.
	 */
	private static final String formatBits(int value, String[] names, String prefix, String suffix) {
		StringBuffer buffer = new StringBuffer();
		if (prefix != null) {
			buffer.append(prefix);
		}
		int i;
		String bitName;
		for (i = 0; i < 8; i++) {
			bitName = names[(i << 1) | ((value >>> (7 - i)) & 1)];
			if (bitName != null) {
				buffer.append(bitName);
			}
		}
		if (suffix != null) {
			buffer.append(suffix);
		}
		return buffer.toString();
	}

	/**
	 * setLabels(null) gives the default prefix and log name and an empty suffix before any step.
	 */
	Disassembler(Processor cpu, Image image) {
		this.cpu = cpu;
		fetcher = new Fetcher(image);
		setLabels(null);
	}

	/**
	 * When label[0] is set, label must have at least three entries. label[0] becomes the suffix
	 * appended to every line, while label[1] and label[2] go before Strings.labels[0] to form the
	 * prefix and the log name used for register dumps. A null label[1] falls back to the default,
	 * and a null label[2] reuses the prefix.
	 */
	final void setLabels(String[] label) {
		String defaultLabel = Strings.labels[0];
		if (label == null || label[0] == null) {
			suffix = "";
			logName = prefix = defaultLabel;
		} else {
			suffix = label[0];
			prefix = label[1] == null ? defaultLabel : new StringBuffer().append(label[1]).append(defaultLabel)
					.toString();
			logName = label[2] == null ? prefix : new StringBuffer().append(label[2]).append(defaultLabel).toString();
		}
	}

	/**
	 * Element 0 sets the pending interrupt value, elements 1 to 4 fill the read, write, fetch and
	 * execute marks over regionLength addresses from blockStart, and 5 and 6 set the fetcher's
	 * extension and status marks; other elements are ignored. Addresses are masked to 16 bits so a
	 * block wraps: blockStart 0xFFFE with length 4 writes 0xFFFE, 0xFFFF, 0x0000 and 0x0001, and a
	 * length of zero or less writes nothing.
	 */
	final void writeState(int element, int blockStart, int regionLength, int value) {
		int end = blockStart + regionLength;
		switch (element) {
		case 0:
			// Zero or a negative value disarms the pending value but is still stored.
			pendingSet = value > 0;
			pendingValue = value;
			return;
		case 1:
			for (int i = blockStart; i < end; i++) {
				fetcher.readMarks[i & 0xffff] = value;
			}
			return;
		case 2:
			for (int i = blockStart; i < end; i++) {
				fetcher.writeMarks[i & 0xffff] = value;
			}
			return;
		case 3:
			for (int i = blockStart; i < end; i++) {
				fetcher.fetchMarks[i & 0xffff] = value;
			}
			return;
		case 4:
			for (int i = blockStart; i < end; i++) {
				fetcher.executeMarks[i & 0xffff] = value;
			}
			return;
		case 5:
			fetcher.extensionMark = value;
			return;
		case 6:
			fetcher.statusMark = value;
			return;
		}
	}

	/**
	 * Clears every mark and the pending value but leaves trace, targets, state and hit bits as
	 * they are.
	 */
	final void reset() {
		pendingSet = false;
		pendingValue = 0;
		Arrays.fill(fetcher.readMarks, 0);
		Arrays.fill(fetcher.writeMarks, 0);
		Arrays.fill(fetcher.fetchMarks, 0);
		Arrays.fill(fetcher.executeMarks, 0);
		fetcher.statusMark = 0;
		fetcher.extensionMark = 0;
	}

	/**
	 * -1 clears any target so only marks decide, 0 makes step log every instruction, and 1 to 3
	 * select a pointer recorded by the last logged step. Every call sets position to -1.
	 */
	final void setTarget(int target) {
		position = -1;
		if (target == -1) {
			skipping = false;
			skipTarget = -1;
			state = -1;
		} else if (target == 0) {
			skipping = true;
			skipTarget = -1;
		} else {
			int ptr = pointers[target];
			// If the last step did not log (state not 0) or the recorded pointer equals the
			// current address, step logs everything instead of waiting for that address.
			skipping = state != 0 || ptr == address;
			skipTarget = skipping ? -1 : ptr;
		}
	}

	/**
	 * Resetting state makes the next logged step start with a register dump.
	 */
	final void arm(boolean value) {
		position = value ? -2 : -1;
		state = -1;
	}

	/**
	 * Starting or ending an interrupt also clears the command bits and the accumulated hit bits
	 * and rewinds the fetcher position.
	 */
	final void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
		commandBits = 0;
		fetcher.hitBits = 0;
		fetcher.pos = 0;
	}

	/**
	 * Returns false without logging when the instruction is neither forced nor selected; otherwise
	 * logs it and returns true.
	 */
	final boolean step(boolean force) {
		int pc = cpu.getRegister(0);
		// Increments only the low 12 bits, so PC 0x1FFF gives address 0x1000 within the same 4K
		// page.
		address = (pc & 0xf000) | ((pc + 1) & 0xfff);
		statusReg = cpu.getRegister(6);
		// Marks are consulted only when nothing else selects this instruction. hitBits is ORed
		// across calls and cleared only by setInterrupt, and a result of zero or less means no
		// hit.
		if (!force && !skipping && address != skipTarget && (!interrupt || !pendingSet)) {
			fetcher.hitBits |= fetcher.executeMarks[address];
			if (fetcher.hitBits <= 0) {
				state = 1;
				return false;
			}
		}
		// State 1 means earlier calls returned without logging, so the gap is marked before this
		// line.
		if (state == 1) {
			Text.log(prefix, new StringBuffer("*** skipped ***").append(suffix).toString());
		}
		// The dump uses the registers snapshot, not cpu, and appears in trace mode or whenever
		// state is not 0.
		if (trace || state != 0) {
			int nextAddress = (registers[0] & 0xf000) | ((registers[0] + 1) & 0xfff);
			lineBuffer.delete(0, lineBuffer.length());
			Text.log(logName,
					lineBuffer.append(Text.hex(nextAddress, 2)).append(" - PC:")
							.append(Text.hex(registers[0], 2)).append(" - P1:")
							.append(Text.hex(registers[1], 2)).append(" - P2:")
							.append(Text.hex(registers[2], 2)).append(" - P3:")
							.append(Text.hex(registers[3], 2)).append(" - AC:")
							.append(Text.hex(registers[4], 1)).append(" -  E:")
							.append(Text.hex(registers[5], 1)).append(" - SR:")
							.append(Text.hex(registers[6], 1)).append(" -----")
							.append(suffix).toString());
		}
		// Rewinds fetcher.pos before the byte reads below.
		fetcher.pos = 0;
		if (interrupt) {
			commandBits = pendingValue;
		}
		StringBuffer line = new StringBuffer();

		line.append(Text.hex(fetcher.currentAddress(), 2)).append(" ");
		// Every pointer slot starts as this address; setPointer may overwrite slots 1 to 3 below.
		fillPointers(0, address);
		String operationText;
		// During an interrupt no opcode is read; the line shows PC and P3 being exchanged.
		if (interrupt) {
			line.append(formatField("**"));
			operationText = formatInstruction(formatMnemonic(" === Interrupt ===", null, null),
					new StringBuffer().append(describePointer(0)).append(" <-> ").append(describePointer(3)).toString());
		} else {
			int opcode = fetcher.readByte();
			String mnemonic = mnemonics[opcode];
			// One-byte instructions; undefined ones are logged as errors and shown as NOP.
			if (opcode < 0x080) {
				if (mnemonic == null) {
					line.append(formatByteField(opcode));
					operationText = formatInstruction(formatMnemonic("?___*** ERROR ***", null, null), new StringBuffer()
							.append(formatHexByte(opcode)).append(" -> NOP").toString());
				} else {
					String details;
					String pointerRef = null;
					switch (opcode) {

					// The shift and rotate group: formatStore gets the text shown shifting into
					// bit 7 and, for SIO and RRL, what shifts out.
					case 0x019:
						details = formatStore("SIN:", "SOUT");
						break;

					case 0x01C:
						details = formatStore("", null);
						break;

					case 0x01D:
						details = formatStore("CY:", null);
						break;

					case 0x01E:
						details = formatStore("AC0:", null);
						break;

					case 0x01F:
						details = formatStore("CY:", "CY");
						break;

					case 0x01:
						details = new StringBuffer().append(formatRegister(4, false)).append(" <-> ")
								.append(formatRegister(5, false)).toString();
						break;

					case 0x040:
						details = new StringBuffer("AC <- ").append(formatRegister(5, false)).toString();
						break;

					case 0x007:
						details = new StringBuffer("SR <- ").append(formatRegister(4, false)).toString();
						break;

					case 0x006:
						details = new StringBuffer("AC <- ").append(formatRegister(6, false)).toString();
						break;

					case 0x000:
					case 0x008:
						details = "";
						break;

					// opcode & 1 picks the value, so 0x02 shows 0 and 0x03 shows 1.
					case 0x002:
					case 0x003:
						details = new StringBuffer("SR[CY] <- ").append(opcode & 1).toString();
						break;

					case 0x004:
					case 0x005:
						details = new StringBuffer("SR[IE] <- ").append(opcode & 1).toString();
						break;

					// pointerRef names the pointer in the mnemonic column; the description shows
					// the low byte from registers and the whole pointer cpu now reports.
					case 0x030:
					case 0x031:
					case 0x032:
					case 0x033:
						pointerRef = describePointer(opcode & 0x003);
						details = new StringBuffer().append(formatRegister(4, false)).append(" <-> ")
								.append(registerNames[opcode & 3]).append("l:")
								.append(formatHexByte(registers[opcode & 3] & 0x0ff)).append(" => ")
								.append(registerNames[opcode & 3]).append(":")
								.append(Text.hex(cpu.getRegister(opcode & 3), 2)).toString();
						break;

					// Same as the XPAL case, but with the high byte, registers[n] >>> 8.
					case 0x034:
					case 0x035:
					case 0x036:
					case 0x037:
						pointerRef = describePointer(opcode & 0x003);
						details = new StringBuffer().append(formatRegister(4, false)).append(" <-> ")
								.append(registerNames[opcode & 3]).append("h:")
								.append(formatHexByte(registers[opcode & 3] >>> 8)).append(" => ")
								.append(registerNames[opcode & 3]).append(":")
								.append(Text.hex(cpu.getRegister(opcode & 3), 2)).toString();
						break;

					case 0x03C:
					case 0x03D:
					case 0x03E:
					case 0x03F:
						pointerRef = describePointer(opcode & 0x003);
						details = new StringBuffer().append(describePointer(0)).append(" <-> ")
								.append(describePointer(opcode & 0x003)).append(" => ").append(registerNames[0])
								.append(":").append(Text.hex(cpu.getRegister(0), 2)).toString();
						break;

					// aluOps entries 2, 3 and 4 give &=, |= and ^= with E as the other operand.
					case 0x050:
					case 0x058:
					case 0x060:
						details = formatCompare(aluOps[(opcode & 0x038) >>> 3], "");
						break;

					// These three add the carry term, and 0x68 also gets a <D> tag.
					case 0x068:
					case 0x070:
					case 0x078:
						details = formatCompare(aluOps[(opcode & 0x038) >>> 3], formatCarry());
						if (opcode == 0x068) {
							details = new StringBuffer().append(details).append("<D>").toString();
						}
						break;

					default:
						details = null;
						break;
					}
					line.append(formatByteField(opcode));
					operationText = formatInstruction(formatMnemonic(mnemonic, pointerRef, null), details);
				}
			} else {
				// The operand byte is read before the mnemonic is checked, so even undefined
				// opcodes at 0x80 and above consume two bytes.
				int operand = fetcher.readByte();
				if (mnemonic == null) {
					line.append(formatBytePair(opcode, operand));
					operationText = formatInstruction(formatMnemonic("?___*** ERROR ***", null, null),
							new StringBuffer().append(formatHexByte(opcode)).append(" ")
									.append(formatHexByte(operand)).append(" -> NOPx2").toString());
				} else {
					String details = null;
					String pointerRef = null;
					switch (opcode) {

					// Sets pointers 1 to 3 to the next in-page address and shows a cycle count of
					// 13 + 2*AC + 514*operand from the snapshot, then the processor clock shifted
					// right by 8. For example, AC 0x10 and operand 2 give 13 + 32 + 1028 = 1073.
					case 0x08F:
						setPointer(1, address);
						details = new StringBuffer("AC:").append(formatHexByte(registers[4])).append(" = ")
								.append(13 + (2 * registers[4]) + (operand * 514)).append("clk <")
								.append(cpu.clock >>> 8).append(">").toString();
						break;

					case 0x090:
					case 0x091:
					case 0x092:
					case 0x093:
						pointerRef = describePointer(opcode & 0x003);
						details = new StringBuffer("PC <- ").append(Text.hex(cpu.getRegister(0), 2)).toString();
						break;

					// Conditional jumps record pointer 3 as the next address; the condition is
					// judged from the snapshot, where AC below 128 means the sign bit is clear.
					case 0x094:
					case 0x095:
					case 0x096:
					case 0x097:
						setPointer(3, address);
						pointerRef = describePointer(opcode & 0x003);
						details = formatBranch(" >= ", registers[4] < 128);
						break;

					case 0x098:
					case 0x099:
					case 0x09a:
					case 0x09b:
						setPointer(3, address);
						pointerRef = describePointer(opcode & 0x003);
						details = formatBranch(" == ", registers[4] == 0);
						break;

					case 0x09c:
					case 0x09d:
					case 0x09e:
					case 0x09f:
						setPointer(3, address);
						pointerRef = describePointer(opcode & 0x003);
						details = formatBranch(" != ", registers[4] != 0);
						break;

					// formatIncrement takes the memory byte from the fetcher and shows AC as cpu
					// now reports it.
					case 0x0a8:
					case 0x0a9:
					case 0x0aa:
					case 0x0ab:
						pointerRef = describePointer(opcode & 0x003);
						details = formatIncrement(" += 1");
						break;

					case 0x0b8:
					case 0x0b9:
					case 0x0ba:
					case 0x0bb:
						pointerRef = describePointer(opcode & 0x003);
						details = formatIncrement(" -= 1");
						break;

					case 0x0C0:
					case 0x0C1:
					case 0x0C2:
					case 0x0C3:
					case 0x0C4:
					case 0x0C5:
					case 0x0C6:
					case 0x0C7:
						// For opcode & 7 equal to 4 the operand is the immediate itself and there
						// is no pointer; 5 to 7 add the auto-indexed pointer name to the address.
						pointerRef = describePointer(opcode & 0x007);
						switch (opcode & 0x007) {
						case 4:
							details = new StringBuffer("AC <- ").append(formatHexByte(operand)).toString();
							break;

						case 0:
						case 1:
						case 2:
						case 3:
							details = new StringBuffer("AC <- (").append(Text.hex(fetcher.currentAddress(), 2))
									.append("):").append(formatHexByte(fetcher.readByte())).toString();
							break;

						default:
							details = new StringBuffer("AC <- (").append(pointerNames[opcode & 0x007]).append("<-")
									.append(Text.hex(fetcher.currentAddress(), 2)).append("):")
									.append(formatHexByte(fetcher.readByte())).toString();
							break;
						}
						break;

					// 0xCC is not listed because its mnemonic is null, so it takes the error
					// branch above.
					case 0x0C8:
					case 0x0C9:
					case 0x0CA:
					case 0x0CB:
					case 0x0CD:
					case 0x0CE:
					case 0x0CF:
						pointerRef = describePointer(opcode & 0x007);
						switch (opcode & 0x007) {
						case 0:
						case 1:
						case 2:
						case 3:
							details = new StringBuffer("(").append(Text.hex(fetcher.currentAddress(), 2))
									.append(") <- AC:").append(formatHexByte(fetcher.readByte())).toString();
							break;

						default:
							details = new StringBuffer("(").append(pointerNames[opcode & 0x007]).append("<-")
									.append(Text.hex(fetcher.currentAddress(), 2)).append(") <- AC:")
									.append(formatHexByte(fetcher.readByte())).toString();
							break;
						}
						break;

					case 0x0D0:
					case 0x0D1:
					case 0x0D2:
					case 0x0D3:
					case 0x0D4:
					case 0x0D5:
					case 0x0D6:
					case 0x0D7:
					case 0x0D8:
					case 0x0D9:
					case 0x0DA:
					case 0x0DB:
					case 0x0DC:
					case 0x0DD:
					case 0x0DE:
					case 0x0DF:
					case 0x0E0:
					case 0x0E1:
					case 0x0E2:
					case 0x0E3:
					case 0x0E4:
					case 0x0E5:
					case 0x0E6:
					case 0x0E7:
						// Logic group: showBits true renders AC and the operand in binary.
						pointerRef = describePointer(opcode & 0x007);
						details = formatOperation(opcode & 0x007, aluOps[(opcode & 0x038) >>> 3], operand,
								null, true);
						break;

					case 0x0E8:
					case 0x0E9:
					case 0x0EA:
					case 0x0EB:
					case 0x0EC:
					case 0x0ED:
					case 0x0EE:
					case 0x0EF:
					case 0x0F0:
					case 0x0F1:
					case 0x0F2:
					case 0x0F3:
					case 0x0F4:
					case 0x0F5:
					case 0x0F6:
					case 0x0F7:
					case 0x0F8:
					case 0x0F9:
					case 0x0FA:
					case 0x0FB:
					case 0x0FC:
					case 0x0FD:
					case 0x0FE:
					case 0x0FF:
						// Arithmetic group with carry; opcodes 0xE8 to 0xEF also get a <D> tag.
						pointerRef = describePointer(opcode & 0x007);
						details = formatOperation(opcode & 0x007, aluOps[(opcode & 0x038) >>> 3], operand,
								formatCarry(), false);
						if ((opcode & 0x0f0) == 0x0e0) {
							details = new StringBuffer().append(details).append("<D>").toString();
						}
						break;

					default:
						break;
					}
					line.append(formatBytePair(opcode, operand));
					// formatHexByte(operand) is passed as extra, so the operand comes before the
					// pointer in parentheses.
					operationText = formatInstruction(formatMnemonic(mnemonic, pointerRef, formatHexByte(operand)),
							details);
				}
			}
		}
		// Pads the bytes and instruction text to 64 with Text.pad, then appends the status flags
		// read at the start of the call.
		Text.log(prefix,
				new StringBuffer().append(Text.pad(line.append(operationText).toString(), ' ', 64))
						.append(formatBits(statusReg, statusFlagNames, "[", "]")).append(suffix).toString());
		// State 0 tells the next call that this step logged, so no dump or skipped marker is
		// needed.
		state = 0;
		position = address;
		return true;
	}

	/**
	 * Combines the bits set during an interrupt with every execute mark hit since the last
	 * setInterrupt.
	 */
	final int getCommand() {
		return commandBits | fetcher.hitBits;
	}

	final int getPosition() {
		return position;
	}

	/**
	 * Builds the same text as step's register dump, but from cpu's current registers and without a
	 * suffix; the result is built in lineBuffer.
	 */
	final String describeState() {
		int nextAddress = cpu.getRegister(0);
		nextAddress = (nextAddress & 0xf000) | ((nextAddress + 1) & 0xfff);
		lineBuffer.delete(0, lineBuffer.length());
		return lineBuffer.append(Text.hex(nextAddress, 2)).append(" - PC:").append(Text.hex(cpu.getRegister(0), 2))
				.append(" - P1:").append(Text.hex(cpu.getRegister(1), 2)).append(" - P2:")
				.append(Text.hex(cpu.getRegister(2), 2)).append(" - P3:").append(Text.hex(cpu.getRegister(3), 2))
				.append(" - AC:").append(Text.hex(cpu.getRegister(4), 1)).append(" -  E:")
				.append(Text.hex(cpu.getRegister(5), 1)).append(" - SR:").append(Text.hex(cpu.getRegister(6), 1))
				.append(" -----").toString();
	}

	/**
	 * Writes value into pointers from index to the end.
	 */
	private void fillPointers(int index, int value) {
		for (; index < pointers.length; index++) {
			pointers[index] = value;
		}
	}

	/**
	 * Stores the address following currentAddress within its 4K page, so index 3 updates only P3
	 * and index 1 updates P1 to P3.
	 */
	private void setPointer(int startIndex, int currentAddress) {
		fillPointers(startIndex, (currentAddress & 0xf000) | ((currentAddress + 1) & 0xfff));
	}

	/**
	 * With wide set, a pointer shows as 16 bits, for example 0x1234 becomes 0001_0010_0011_0100B;
	 * otherwise it shows as hex. Other registers go through formatValue.
	 */
	private String formatRegister(int index, boolean wide) {
		int value;
		if (index < 4) {
			value = registers[index];
			return new StringBuffer().append(registerNames[index]).append(":")
					.append(wide
							? new StringBuffer().append(formatBits(value >>> 8, bitNames, null, null))
									.append(formatBits(value & 0xff, bitNames, "_", "B")).toString()
							: Text.hex(value, 2))
					.toString();
		}
		return new StringBuffer().append(registerNames[index]).append(":").append(formatValue(registers[index], wide))
				.toString();
	}

	/**
	 * Returns null for index 4, the immediate form; indexes 5 to 7 map to registers 1 to 3 through
	 * index & 3.
	 */
	private String describePointer(int index) {
		if (pointerNames[index] == null) {
			return null;
		}
		return new StringBuffer().append(pointerNames[index]).append(":").append(Text.hex(registers[index & 3], 2))
				.toString();
	}

	private static final String formatValue(int value, boolean isBits) {
		if (isBits) {
			return formatBits(value, bitNames, null, null);
		}
		return Text.hex(value, 1);
	}

	private static final String formatHexByte(int value) {
		return formatValue(value, false);
	}

	/**
	 * The caller decides run; the text shows AC from cpu and, when the branch is taken, the new
	 * PC.
	 */
	private String formatBranch(String operator, boolean run) {
		StringBuffer buffer = new StringBuffer();
		if (run) {
			buffer.append("PC <- ").append(Text.hex(cpu.getRegister(0), 2)).append("       <AC:")
					.append(formatHexByte(cpu.getRegister(4))).append(operator).append("0 : True >");
		} else {
			buffer.append("                 <AC:").append(formatHexByte(cpu.getRegister(4))).append(operator)
					.append("0 : False>");
		}
		return buffer.toString();
	}

	private String formatIncrement(String suffixText) {
		return new StringBuffer("AC <- (").append(Text.hex(fetcher.currentAddress(), 2)).append("):")
				.append(formatHexByte(fetcher.readByte())).append(suffixText).append(" = ")
				.append(formatHexByte(cpu.getRegister(4))).toString();
	}

	/**
	 * Shows the new AC from cpu as bits, with bit 7 printed in the prefix after shiftIn and bit 0
	 * of the snapshot AC after the last underscore. For example, new AC 0x85, snapshot 0x0B and
	 * shiftIn "CY:" give AC <- [CY:1>AC:*000_0101_1] = and the hex of 0x85.
	 */
	private String formatStore(String shiftIn, String shiftOut) {
		int value = cpu.getRegister(4);
		String result = formatBits(value, carryBitNames,
				new StringBuffer().append("AC <- [").append(shiftIn).append(value >>> 7).append(">AC:").toString(),
				new StringBuffer().append("_").append(registers[4] & 1).toString());
		if (shiftOut != null) {
			result = new StringBuffer().append(result).append(">").append(shiftOut).toString();
		}
		return new StringBuffer().append(result).append("] = ").append(formatHexByte(value)).toString();
	}

	/**
	 * Shows AC and E as hex joined by operator, then extra, then the AC that cpu reports.
	 */
	private String formatCompare(String operator, String extra) {
		return new StringBuffer().append(formatRegister(4, false)).append(operator)
				.append(formatRegister(5, false)).append(extra).append(" = ")
				.append(formatHexByte(cpu.getRegister(4))).toString();
	}

	/**
	 * pointerIndex 4 shows the immediate, 0 to 3 the memory byte at the fetcher's current address,
	 * and 5 to 7 the same with the pointer name. Without extra, the result follows "=" directly.
	 */
	private String formatOperation(int pointerIndex, String op, int immediate, String extra, boolean showBits) {
		String basePart = new StringBuffer().append(formatRegister(4, showBits)).append(op).toString();
		String operand;
		switch (pointerIndex) {
		case 4:
			operand = new StringBuffer().append(basePart).append(formatValue(immediate, showBits)).toString();
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			operand = new StringBuffer().append(basePart).append("(")
					.append(Text.hex(fetcher.currentAddress(), 2)).append("):")
					.append(formatValue(fetcher.readByte(), showBits)).toString();
			break;
		default:
			operand = new StringBuffer().append(basePart).append("(").append(pointerNames[pointerIndex]).append("<-")
					.append(Text.hex(fetcher.currentAddress(), 2)).append("):")
					.append(formatValue(fetcher.readByte(), showBits)).toString();
			break;
		}
		return new StringBuffer()
				.append(operand)
				.append(extra == null ? "=" : new StringBuffer().append(extra).append(" = ").toString())
				.append(formatHexByte(cpu.getRegister(4))).toString();
	}

	/**
	 * CY is bit 7 of the snapshot status register.
	 */
	private String formatCarry() {
		return new StringBuffer(" + CY:").append((registers[6] & 0x80) == 0 ? "0" : "1").toString();
	}

	/**
	 * Returns the flag just set.
	 */
	final boolean setTrace(boolean flag) {
		return trace = flag;
	}

	/**
	 * Shows the byte in binary with a B suffix, or as hex between "0" and "H".
	 */
	private static final String formatDisplacement(int[] bytes, int start, boolean asBits) {
		if (asBits) {
			return formatBits(bytes[start], bitNames, null, "B");
		}
		return new StringBuffer("0").append(Text.hex(bytes[start], 1)).append("H").toString();
	}

	/**
	 * Appends the command, then either operand(register) or just the register. It pads with spaces
	 * to 20 characters past where this call began and closes with ";", so longer fields get no
	 * padding.
	 */
	private static final void appendField(StringBuffer buffer, String commandText, String registerText,
			String operandText) {
		int base = buffer.length();
		buffer.append(commandText);
		if (operandText == null) {
			if (registerText != null) {
				buffer.append(registerText);
			}
		} else {
			buffer.append(operandText);
			if (registerText != null) {
				buffer.append("(").append(registerText).append(")");
			}
		}
		final int targetColumn = base + 20;
		int position = buffer.length();
		while (position < targetColumn) {
			buffer.append(" ");
			position++;
		}
		buffer.append(";");
	}

	/**
	 * Decodes the instruction at bytes[dataStart], whose memory address is address + dataStart,
	 * appends one line to builder and returns the index of the next instruction. Byte values index
	 * mnemonics directly, so they must be 0 to 255.
	 */
	public static final int disassemble(StringBuffer builder, int[] bytes, int dataStart, int address,
			boolean forceMax) {
		int length = builder.length();
		// The blank gap is filled at the end with the consumed bytes in hex.
		builder.append(Text.hex(address + dataStart, 2)).append(" :             :");
		int offset = address + dataStart;
		int command = bytes[dataStart];
		String mnemonic = mnemonics[command];
		int nextIndex;
		if (command < 0x080) {
			nextIndex = dataStart + 1;
			if (mnemonic == null) {
				appendField(builder, "?____ ___________", null, null);
			} else if ((command & 0x030) == 0x030) {
				appendField(builder, mnemonic, pointerLabels[command & 0x003], null);
			} else {
				appendField(builder, mnemonic, null, null);
			}
		} else {
			// The operand address wraps inside the 4K page; if it falls outside bytes, the opcode
			// is shown as unknown and consumes one byte. For example, address 0x0FF0 with 16 bytes
			// and dataStart 15 gives offset 0x0FFF, operand address 0x0000 and an index below
			// dataStart.
			int operandAddress = offset & 0xf000 | (offset + 1) & 0xfff;
			int operandIndex = operandAddress - address;
			if (operandIndex >= bytes.length || operandIndex < dataStart) {
				nextIndex = dataStart + 1;
				appendField(builder, "?____ ___________", null, null);
			} else {
				nextIndex = dataStart + 2;
				if (mnemonic == null) {
					appendField(builder, "?____ ___________", null, null);
				} else {
					// Groups by the top five opcode bits; the register comes from the low two
					// bits, so the immediate form 4 maps to no label and 5 to 7 map to P1 to P3.
					switch (command & 0xf8) {
					case 0x080:
					case 0x088:
						appendField(builder, mnemonic, null, formatDisplacement(bytes, operandIndex, false));
						break;
					case 0x090:
					case 0x098:
						appendField(builder, mnemonic, pointerLabels[command & 0x003],
								formatDisplacement(bytes, operandIndex, false));
						// Only PC-relative jumps get a computed target.
						if ((command & 0x003) == 0x000) {
							// The byte cast sign-extends the operand. For example operand address 0x1006
							// with operand 0xFE gives 0x1004.
							builder.append(" ")
									.append(Text.hex((operandAddress + (byte) bytes[dataStart + 1]) & 0xffff, 2));
							builder.append(" + 1");
						}
						break;
					case 0x0d0:
					case 0x0d8:
					case 0x0e0:
						// AND, OR and XOR immediates show their operand in binary.
						appendField(builder, mnemonic, pointerLabels[command & 0x003],
								formatDisplacement(bytes, operandIndex, (command & 0x007) == 0x004));
						break;
					default:
						appendField(builder, mnemonic, pointerLabels[command & 0x003],
								formatDisplacement(bytes, operandIndex, false));
						break;
					}
				}
			}
		}
		// An instruction ending exactly at the end of the data only counts as consumed when forceMax is set
		int result;
		if (nextIndex == bytes.length) {
			result = forceMax ? nextIndex : dataStart;
		} else {
			result = nextIndex;
		}
		int position = length + 7;
		// Writes each consumed byte as hex, 3 columns apart, starting 7 characters into this
		// call's line; a two-byte instruction at dataStart 3 writes bytes[3] and bytes[4].
		while (dataStart < nextIndex) {
			builder.replace(position, position + 2, Text.hex(bytes[dataStart], 1));
			position += 3;
			dataStart++;
		}
		return result;
	}

	/**
	 * Indexed by opcode & 3; the PC entry is null, so PC-relative forms print no register.
	 */
	private static final String[] pointerLabels = { null, "P1", "P2", "P3" };
}
