// Stand-in for the CP210x programmer and the MCS-51 board behind it, not the device: this class is
// the board, a target reached through a 3-bit JTAG instruction register. It keeps code memory,
// external RAM (with the debug registers) and internal RAM/SFRs, and "executes" code linearly:
// a step only moves the PC by the instruction's length, jumps are not taken.
package ru.brineza.stubs.programmer;

import java.util.Arrays;

final class Board {

	/** Instruction register values (the 3-bit instruction, not left-aligned). */
	static final int IR_CODE = 0b001;
	static final int IR_CONTROL = 0b011;
	static final int IR_INTERNAL = 0b101;
	static final int IR_XRAM = 0b110;

	/** The PC is these two internal cells: low byte, high byte. */
	private static final int PC_LOW = 0xEF;
	private static final int PC_HIGH = 0xFF;

	/** Debug registers in external RAM: enable bits (bit n+2 for breakpoint n), then addresses. */
	private static final int DBG_CTRL = 0x3200;
	private static final int BP_ADDRESS = 0x320C;

	/** Control DR bits (5 bits). */
	private static final int CTL_RUN = 1, CTL_HOLD = 2, CTL_STEP = 4, CTL_RESET = 8, CTL_READ = 16;

	/**
	 * MCS-51 instruction lengths in bytes, one row per high nibble of the opcode, one digit per
	 * low nibble (0x0..0xF).
	 */
	private static final String[] LENGTHS = {
		"1231121111111111", // 0x: NOP AJMP LJMP RR INC...
		"3231121111111111", // 1x: JBC ACALL LCALL RRC DEC...
		"3211221111111111", // 2x: JB AJMP RET RL ADD...
		"3211221111111111", // 3x: JNB ACALL RETI RLC ADDC...
		"2223221111111111", // 4x: JC AJMP ORL...
		"2223221111111111", // 5x: JNC ACALL ANL...
		"2223221111111111", // 6x: JZ AJMP XRL...
		"2221232222222222", // 7x: JNZ ACALL ORL C JMP@A+DPTR MOV #imm...
		"2221132222222222", // 8x: SJMP AJMP ANL C MOVC DIV MOV dir...
		"3221221111111111", // 9x: MOV DPTR ACALL MOV bit MOVC SUBB...
		"2221112222222222", // Ax: ORL C AJMP MOV C INC DPTR MUL - MOV @Ri/Rn,dir
		"2221333333333333", // Bx: ANL C ACALL CPL CPL C CJNE...
		"2221121111111111", // Cx: PUSH AJMP CLR CLR C SWAP XCH...
		"2221131122222222", // Dx: POP ACALL SETB SETB C DA DJNZ XCHD DJNZ Rn
		"1211121111111111", // Ex: MOVX AJMP MOVX MOVX CLR A MOV A...
		"1211121111111111", // Fx: MOVX ACALL MOVX MOVX CPL A MOV dir,A...
	};

	private final byte[] code = new byte[0x10000];
	private final byte[] xram = new byte[0x4000];
	private final byte[] iram = new byte[0x100];
	private int instruction;
	private boolean running;

	Board() {
		Arrays.fill(code, (byte) 0xFF);
	}

	static int length(int opcode) {
		return LENGTHS[opcode >> 4].charAt(opcode & 0xF) - '0';
	}

	/** An IR scan: the instruction arrives left-aligned in one byte. */
	synchronized String loadInstruction(int bits, int value) {
		if (bits < 1 || bits > 8) return "IR? (length " + bits + ")";
		instruction = (value & 0xFF) >> (8 - bits);
		return "IR" + instruction;
	}

	/**
	 * A DR scan to the loaded instruction: dr holds the bits left-aligned. Returns the captured
	 * bits, left-aligned in as many bytes; the note says what happened.
	 */
	synchronized int[] scan(int bits, int[] dr, StringBuilder note) {
		int bytes = (bits + 7) / 8;
		if (bits < 1 || bits > 32) {
			note.append("DR? (length ").append(bits).append(')');
			return new int[Math.max(bytes, 0)];
		}
		long value = 0;
		for (int i = 0; i < bytes; i++) value = value << 8 | (i < dr.length ? dr[i] & 0xFF : 0);
		value >>= 8 * bytes - bits;
		long captured = switch (instruction) {
			case IR_CODE -> memory(code, "c", bits, value, note);
			case IR_XRAM -> memory(xram, "x", bits, value, note);
			case IR_INTERNAL -> internal(bits, value, note);
			case IR_CONTROL -> control(bits, value, note);
			default -> {
				note.append("IR").append(instruction).append(" DR ignored");
				yield 0;
			}
		};
		captured <<= 8 * bytes - bits;
		int[] answer = new int[bytes];
		for (int i = 0; i < bytes; i++) answer[i] = (int) (captured >> 8 * (bytes - 1 - i)) & 0xFF;
		return answer;
	}

	/** 24 bits: rw, ce, 14-bit address, data. rw=0 writes; the capture carries the stored byte. */
	private long memory(byte[] memory, String name, int bits, long value, StringBuilder note) {
		if (bits != 24) return wrongLength(bits, note);
		boolean read = (value >> 23 & 1) == 1;
		int address = (int) (value >> 8 & 0x3FFF) % memory.length;
		int data = (int) (value & 0xFF);
		int stored = memory[address] & 0xFF;
		if (read) {
			note.append(name).append(String.format("[%04x]=%02x", address, stored));
		} else {
			memory[address] = (byte) data;
			note.append(name).append(String.format("[%04x]:=%02x", address, data));
		}
		return value & ~0xFFL | stored;
	}

	/** 18 bits: read flag, write flag, 8-bit address, data. */
	private long internal(int bits, long value, StringBuilder note) {
		if (bits != 18) return wrongLength(bits, note);
		boolean write = (value >> 16 & 1) == 1;
		int address = (int) (value >> 8 & 0xFF);
		int data = (int) (value & 0xFF);
		int stored = iram[address] & 0xFF;
		if (write) {
			iram[address] = (byte) data;
			note.append(String.format("i[%02x]:=%02x", address, data));
		} else {
			note.append(String.format("i[%02x]=%02x", address, stored));
		}
		return value & ~0xFFL | stored;
	}

	/** 5 bits: read, reset, step, hold, run. The capture is the status: 1 halted, 0 running. */
	private long control(int bits, long value, StringBuilder note) {
		if (bits != 5) return wrongLength(bits, note);
		int status = running ? 0 : 1;
		note.append("ctl(");
		if ((value & CTL_READ) != 0) note.append("read ");
		if ((value & CTL_RESET) != 0) {
			running = false;
			setPc(0);
			note.append("reset ");
		}
		if ((value & CTL_HOLD) != 0) {
			if (running) note.append(String.format("hold at %04x ", pc()));
			else note.append("hold ");
			running = false;
		}
		if ((value & CTL_STEP) != 0) {
			if (running) {
				note.append("step ignored, running ");
			} else {
				step();
				note.append(String.format("step to %04x ", pc()));
			}
		}
		if ((value & CTL_RUN) != 0) {
			running = true;
			notifyAll();
			note.append(String.format("run from %04x ", pc()));
		}
		if (note.charAt(note.length() - 1) == ' ') note.setLength(note.length() - 1);
		note.append(")st=").append(status);
		return status;
	}

	private static long wrongLength(int bits, StringBuilder note) {
		note.append("DR of ").append(bits).append(" bits ignored");
		return 0;
	}

	private int pc() {
		return (iram[PC_HIGH] & 0xFF) << 8 | iram[PC_LOW] & 0xFF;
	}

	private void setPc(int pc) {
		iram[PC_LOW] = (byte) pc;
		iram[PC_HIGH] = (byte) (pc >> 8);
	}

	private void step() {
		int pc = pc();
		setPc((pc + length(code[pc] & 0xFF)) & 0xFFFF);
	}

	/** The number (1..4) of an enabled breakpoint at this address, or 0. */
	private int breakpointAt(int pc) {
		int enabled = xram[DBG_CTRL] & 0xFF;
		for (int n = 1; n <= 4; n++) {
			if ((enabled & 1 << (n + 2)) == 0) continue;
			int at = BP_ADDRESS + 4 * (n - 1);
			if (((xram[at + 1] & 0xFF) << 8 | xram[at] & 0xFF) == pc) return n;
		}
		return 0;
	}

	/**
	 * Called over and over by the CPU thread: waits while halted, else executes up to count
	 * instructions, halting at an enabled breakpoint. The first instruction is executed before any
	 * check, so running from a breakpoint's address leaves it.
	 */
	synchronized void walk(int count) throws InterruptedException {
		while (!running) wait();
		for (int i = 0; i < count && running; i++) {
			step();
			int n = breakpointAt(pc());
			if (n != 0) {
				running = false;
				ProgrammerStandIn.log(String.format("halted at breakpoint %d (%04x)", n, pc()));
			}
		}
	}
}
