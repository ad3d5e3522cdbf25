// Stand-in for the CP210x programmer and the MCS-51 board behind it, not the device: this class is
// the programmer. It reads the host's byte stream on stdin and answers on stdout (with-programmer.sh
// connects both to a pseudo-terminal); the log goes to stderr.
//
// Stream: 0x71 alone asks for the version (7 bytes). Anything else is a frame
// [command, payload length, payload..., CRC-8 (Dallas/Maxim, initial 0) of all before it].
// 0xfa opens a transaction, 0xff closes it: the answer is the bytes the commands in between
// collected, then 255.
package ru.brineza.stubs.programmer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ProgrammerStandIn {

	private static final int VERSION = 0x71;
	private static final int[] VERSION_ANSWER = {2, 1, 2, 0, 3, 0, 255};

	private static final int READ_INPUT = 0x01, SET_OUTPUT = 0x02, DELAY = 0x05, MICRO_DELAY = 0x06;
	private static final int FOREACH_INIT = 0xa0, FOREACH_RUN = 0xa1, FOREACH_DATA = 0xd1, FOREACH_CLEAR = 0xd2;
	private static final int JTAG_IR = 0xd3, JTAG_DR = 0xd4;
	private static final int I2C_READ = 0xe0, EEPROM_READ = 0xe1;
	private static final int BEGIN = 0xfa, END = 0xff;
	private static final int ANSWER_WANTED = 0xfe;

	/** Instructions the target walks per millisecond while running: a 64 KiB lap in ~30 ms. */
	private static final int STEPS_PER_MS = 2000;

	private final Board board = new Board();
	private final OutputStream out;
	/** The open transaction's collected answer and log line, or null outside a transaction. */
	private List<Integer> collected;
	private StringBuilder note;

	private ProgrammerStandIn(OutputStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		ProgrammerStandIn programmer = new ProgrammerStandIn(new FileOutputStream(FileDescriptor.out));
		Thread cpu = new Thread(programmer::runTarget, "target");
		cpu.setDaemon(true);
		cpu.start();
		log("ready");
		try {
			programmer.serve(new BufferedInputStream(new FileInputStream(FileDescriptor.in)));
		} catch (EOFException e) {
			// the host side went away in the middle of a frame
		}
		log("input closed, stopping");
	}

	static synchronized void log(String line) {
		System.err.println("programmer: " + line);
	}

	private void runTarget() {
		try {
			while (true) {
				board.walk(STEPS_PER_MS);
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			// stop
		}
	}

	private void serve(InputStream in) throws IOException {
		while (true) {
			int command = in.read();
			if (command < 0) return;
			if (command == VERSION) {
				send(VERSION_ANSWER);
				log("version");
				continue;
			}
			int length = next(in);
			int[] payload = new int[length];
			for (int i = 0; i < length; i++) payload[i] = next(in);
			int crc = next(in);
			int expected = crc8(command, length, payload);
			if (crc != expected) {
				log(String.format("CRC mismatch in frame %02x (got %02x, want %02x), frame ignored", command, crc, expected));
				continue;
			}
			handle(command, payload);
		}
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private void handle(int command, int[] p) throws IOException {
		switch (command) {
			case BEGIN -> {
				collected = new ArrayList<>();
				note = new StringBuilder();
			}
			case END -> {
				List<Integer> answer = collected == null ? new ArrayList<>() : collected;
				answer.add(255);
				send(answer.stream().mapToInt(Integer::intValue).toArray());
				log("transaction:" + (note == null ? "" : note) + " -> " + hex(answer));
				collected = null;
				note = null;
			}
			case JTAG_IR -> note(board.loadInstruction(arg(p, 0), arg(p, 1)));
			case JTAG_DR -> {
				int[] dr = new int[Math.max(p.length - 2, 0)];
				System.arraycopy(p, Math.min(2, p.length), dr, 0, dr.length);
				StringBuilder what = new StringBuilder();
				int[] captured = board.scan(arg(p, 0), dr, what);
				if (arg(p, 1) == ANSWER_WANTED) {
					collect(captured);
					what.append('*');
				}
				note(what.toString());
			}
			case READ_INPUT -> {
				collect(1);
				note("in" + arg(p, 1) + "=1");
			}
			case SET_OUTPUT -> note("out" + arg(p, 1) + "=" + (arg(p, 0) == 254 ? 1 : 0));
			case DELAY, MICRO_DELAY -> note("delay");
			case FOREACH_INIT, FOREACH_RUN, FOREACH_DATA, FOREACH_CLEAR -> note("foreach");
			case I2C_READ -> {
				send(new int[] {0, 0, 255});
				log(String.format("I2C chip %02x address %02x -> 00", arg(p, 0), arg(p, 1)));
			}
			case EEPROM_READ -> {
				collect(0xFF);
				note("eeprom");
			}
			default -> note(String.format("unknown command %02x", command));
		}
	}

	private static int arg(int[] payload, int i) {
		return i < payload.length ? payload[i] : 0;
	}

	/** Inside a transaction, adds to its log line; outside, logs at once. */
	private void note(String what) {
		if (note != null) note.append(' ').append(what);
		else log(what + " (no transaction)");
	}

	/** Answer bytes count only inside a transaction. */
	private void collect(int... bytes) {
		if (collected == null) return;
		for (int b : bytes) collected.add(b);
	}

	private void send(int[] bytes) throws IOException {
		byte[] raw = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) raw[i] = (byte) bytes[i];
		out.write(raw);
		out.flush();
	}

	/** CRC-8, Dallas/Maxim (reflected polynomial 0x8C), initial 0, no final xor. */
	static int crc8(int command, int length, int[] payload) {
		int crc = crc8Byte(crc8Byte(0, command), length);
		for (int b : payload) crc = crc8Byte(crc, b);
		return crc;
	}

	private static int crc8Byte(int crc, int b) {
		crc ^= b & 0xFF;
		for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8C : crc >> 1;
		return crc;
	}

	private static String hex(List<Integer> bytes) {
		StringBuilder s = new StringBuilder("[");
		for (int b : bytes) s.append(s.length() > 1 ? " " : "").append(String.format("%02x", b));
		return s.append(']').toString();
	}
}
