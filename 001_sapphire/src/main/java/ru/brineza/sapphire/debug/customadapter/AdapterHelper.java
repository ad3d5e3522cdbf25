/*
 * Drives a debug target over JTAG through CommandOperatorv2: each operation queues commands
 * between initTransaction and executeTransaction, and reads pick one byte out of the returned
 * list. The packers accessRamRomMemory, accessInternalMemoryAndSFR and writeDebugInstruction build
 * data-register bytes and hand them, with an optional 3-bit instruction, to sendJTAGIrAndDr. The
 * single-byte read and write helpers issue one instruction scan followed by repeated data scans.
 * Public methods built on them manage breakpoints, run control, the PC and memory views addressed
 * by hex strings. handleHex writes an Intel HEX image into ROM byte by byte and needs initJTAG to
 * have set the shared init flag first.
 */
package ru.brineza.sapphire.debug.customadapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

public class AdapterHelper {
	/**
	 * Помогает вычислять последовательность команд для адаптера и обрабатывать результаты
	 * VERY DIRTY
	 */
	
	private static boolean init = false;
	
	/**
	 * The version check runs before any transaction, so a mismatch throws IllegalStateException
	 * before anything else is queued; the list returned by executeTransaction is not used.
	 */
	public static void testConnection() {
		boolean verified = verifyVersion();
		if(!verified) throw new IllegalStateException("Illegal programmer or board info");
		CommandOperatorv2.getI2CMemory(80, 3, 20); //Как-то иначе обработать! А может и нет
		CommandOperatorv2.initTransaction();
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	public static boolean verifyVersion() {
		List<Integer> result = CommandOperatorv2.checkVersion();
		// remove(6) takes an int literal, so it removes by index, not by value; the list needs at
		// least seven elements or it throws IndexOutOfBoundsException, and after removal elements
		// 0, 2 and 4 must be 2, 2 and 3.
		result.remove(6);
		System.out.println(result);
		if(result.get(0) != 2) return false;
		if(result.get(2) != 2) return false;
		if(result.get(4) != 3) return false;
		return true;
	}
	
	public static void initJTAG() {
		CommandOperatorv2.initTransaction();
		CommandOperatorv2.executeTransaction(0, 20);
		init = true;
	}
	
	/**
	 * All LDO and pin calls are queued into one batch and sent by the single executeTransaction at
	 * the end; pin 15 is set false and later true inside the same batch, so reordering these calls
	 * changes the queued sequence.
	 */
	public static void initProgrammingConfigurationMemory() {
		CommandOperatorv2.initTransaction();
		CommandOperatorv2.tuneLDO("dd10", 5.0);
		CommandOperatorv2.turnLDO("dd10", true);
		CommandOperatorv2.tuneLDO("dd9", 5.0);
		CommandOperatorv2.turnLDO("dd9", true);
		CommandOperatorv2.setPlumeOutput(14, false); //SYS_nRESET
		CommandOperatorv2.setPlumeOutput(16, false); //ATM3
		CommandOperatorv2.setPlumeOutput(20, false); //ATM2
		CommandOperatorv2.setPlumeOutput(15, false); //ATM1
		CommandOperatorv2.setPlumeOutput(13, false); //ATM
		CommandOperatorv2.setPlumeOutput(9, true); //ATM3
		CommandOperatorv2.setPlumeOutput(11, true); //ATM2
		CommandOperatorv2.setPlumeOutput(15, true);
		CommandOperatorv2.readPlumeInput(18, false, 1); //STATUSES
		CommandOperatorv2.executeTransaction(1, 2000);
	}
	
	public static void initDebug() {
		// 12800 is 0x3200, the same control byte that setBreakpoint and readDBG_CTRL use; the
		// value read back is not returned.
		writeRAMSafe(12800, 0x07, 0); //Настройка breakpoint-ов
		readRAMSafe(12800, 7);
	}
	
	public static void setBreakpoint(int number, int addr) {
		// Example: addr 0x1234 gives lsb 0x34 and msb 0x12; bits above 15 are dropped.
		int lsb = addr & 0xFF; //Нужно (&FF) так как лично мне размером,
		int msb = (addr >> 8) & 0xFF;   //а так то достаточно и пролуши
		// Slot n (1 to 4) reads the control byte at 0x3200, sets bit n+2 (0x08, 0x10, 0x20, 0x40)
		// and writes it back, then stores the address low byte first at 0x320C + 4*(n-1); every
		// read and write is its own transaction.
		switch(number) {
		case 1:
			int current = readRAMSafe(0x3200, 0x7);
			current |= 0x08;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x320C, lsb, 0);
			writeRAMSafe(0x320D, msb, 0);
			break;
		case 2:
			current = readRAMSafe(0x3200, 0x7);
			current |= 0x10;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3210, lsb, 0);
			writeRAMSafe(0x3211, msb, 0);
			break;
		case 3:
			current = readRAMSafe(0x3200, 0x7);
			current |= 0x20;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3214, lsb, 0);
			writeRAMSafe(0x3215, msb, 0);
			break;
		case 4:
			current = readRAMSafe(0x3200, 0x7);
			current |= 0x40;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3218, lsb, 0);
			writeRAMSafe(0x3219, msb, 0);
			break;
		default:
			throw new IllegalStateException("Incorrect number of breakpoints");
		}
	}
	
	public static void removeBreakpoint(int number) {
		int current;
		// Reverses setBreakpoint for the slot: clears the same bit of 0x3200 (0b11110111 clears
		// 0x08 for slot 1) and writes zero to both address bytes.
		switch(number) {
		case 1:
			current = readRAMSafe(0x3200, 0x7);
			current &= 0xFF;
			current &= 0b11110111;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x320C, 0, 0);
			writeRAMSafe(0x320D, 0, 0);
			break;
		case 2:
			current = readRAMSafe(0x3200, 0x7);
			current &= 0xFF;
			current &= 0b11101111;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3210, 0, 0);
			writeRAMSafe(0x3211, 0, 0);
			break;
		case 3:
			current = readRAMSafe(0x3200, 0x7);
			current &= 0xFF;
			current &= 0b11011111;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3214, 0, 0);
			writeRAMSafe(0x3215, 0, 0);
			break;
		case 4:
			current = readRAMSafe(0x3200, 0x7);
			current &= 0xFF;
			current &= 0b10111111;
			writeRAMSafe(0x3200, current, 0);
			writeRAMSafe(0x3218, 0, 0);
			writeRAMSafe(0x3219, 0, 0);
			break;
		default:
			throw new IllegalStateException("Incorrect number of breakpoints");
		}
	}
	
	public static void runDebugingProgram() {
		writeDebugSafe(false, false, false, true);
	}
	
	/**
	 * Sends hold and polls readBreakpointsStatus until it reads nonzero; the counter is checked
	 * right after each hold write, so up to 11 holds and 10 polls inside the loop happen before it
	 * gives up with a printed message instead of an exception.
	 */
	public static void stopDebugingProgram() {
		int res = readBreakpointsStatus();
		int counter = 0;
		do {
			writeDebugSafe(false, false, true, false);
			if(++counter > 10) {
				System.out.println("Cannot suspend (not ready)");
				return;
			}
			res = readBreakpointsStatus();
		} while(res == 0);
	}
	
	public static void stepDebugingProgram() {
		writeDebugSafe(false, true, false, false);
	}
	
	/**
	 * Hold comes first; because stopDebugingProgram returns silently when it gives up, the reset
	 * flag is still sent in that case.
	 */
	public static void resetDebuggingProgram() {
		stopDebugingProgram();
		writeDebugSafe(true, false, false, false);
	}
	
	public static int readPCRegister() {
		// The program counter is read as two single-byte internal reads: low byte from 0xEF, high
		// byte from 0xFF.
		int lsb = readInternalMemory(0xEF, 0) & 0xFF;
		int msb = readInternalMemory(0xFF, 0) & 0xFF;
		return (msb << 8) | lsb;
	}
	
	/**
	 * data1 goes to 0xEF (low byte) and data2 to 0xFF (high byte), the same layout readPCRegister
	 * reads.
	 */
	public static void writePCRegister(int data1, int data2) {
		writeInternalMemory(0xEF, data1);
		writeInternalMemory(0xFF, data2);
	}
	
	/**
	 * Little-endian 16-bit value built from RAM bytes 0x321C (low) and 0x321D (high).
	 */
	public static int readLST01() {
		int lsb = readRAMSafe(0x321C, 0) & 0xFF;
		int msb = (readRAMSafe(0x321D, 0) & 0xFF);
		return (msb << 8) | lsb;
	}
	
	public static int readDBG_CTRL() {
		return readRAMSafe(0x3200, 0) & 0xFF;
	}
	
	public static int readDBG_ST() {
		return readRAMSafe(0x3204, 0) & 0xFF;
	}
	
	public static int readRegister(String addr) {
		// parseHex throws IllegalArgumentException on odd-length or non-hex text. One byte reads
		// that address. With two or more bytes, the first two name separate addresses and the
		// first gives the high byte: "E0F0" returns (byte at 0xE0 << 8) | byte at 0xF0.
		byte[] array = HexFormat.of().parseHex(addr);
		if(array.length == 1) return readInternalMemory(array[0] & 0xFF, 0);
		int msb = (readInternalMemory(array[0] & 0xFF, 0) & 0xFF);
		int lsb = (readInternalMemory(array[1] & 0xFF, 0) & 0xFF);
		return (msb << 8) | lsb;
	}
	
	public static int readInternalAndSFR(String addr) {
		// Odd-length input gets a leading zero so parseHex accepts it ("F" becomes "0F"). With two
		// bytes, the values read at both addresses form a 16-bit pointer, and the byte read at
		// that pointer is returned.
		if(addr.length() % 2 == 1) addr = "0" + addr;
		byte[] array = HexFormat.of().parseHex(addr);
		if(array.length == 1) return (readInternalMemory(array[0] & 0xFF, 0) & 0xFF);
		int msb = (readInternalMemory(array[0] & 0xFF, 0) & 0xFF);
		int lsb = (readInternalMemory(array[1] & 0xFF, 0) & 0xFF);
		return (readInternalMemory((msb << 8) | lsb, 0) & 0xFF);
	}
	
	/**
	 * Same padding and pointer scheme as readInternalAndSFR, but every read goes through
	 * readRAMSafe.
	 */
	public static int readExternal(String addr) {
		if(addr.length() % 2 == 1) addr = "0" + addr;
		byte[] array = HexFormat.of().parseHex(addr);
		if(array.length == 1) return (readRAMSafe(array[0] & 0xFF, 0) & 0xFF);
		int msb = (readRAMSafe(array[0] & 0xFF, 0) & 0xFF);
		int lsb = (readRAMSafe(array[1] & 0xFF, 0) & 0xFF);
		return (readRAMSafe((msb << 8) | lsb, 0) & 0xFF);
	}
	
	/**
	 * Three data scans in one batch: the first carries instruction 0b110 and the other two skip
	 * the instruction scan, with only the last asking for an answer, all with rw 1 and ce 1. The
	 * result is element 2 of the returned list, masked to 8 bits.
	 */
	private static Integer readRAMSafe(int addr, int data) {
		CommandOperatorv2.initTransaction();
		accessRamRomMemory(0b110, addr, data, 1, 1, false);
		accessRamRomMemory(null, addr, data, 1, 1, false);
		accessRamRomMemory(null, addr, data, 1, 1, true);
		List<Integer> lst = CommandOperatorv2.executeTransaction(3, 20);
		return lst.get(2) & 0xFF;
	}
	
	/**
	 * Same two-scan write as writeRAMSafe, but under instruction 0b001 instead of 0b110.
	 */
	private static void writeROMSafe(int addr, int data, int answerLength) {
		CommandOperatorv2.initTransaction();
		accessRamRomMemory(0b001, addr, data, 1, 0, false);
		accessRamRomMemory(null, addr, data, 1, 0, false);
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	private static void writeRAMSafe(int addr, int data, int answerLength) {
		CommandOperatorv2.initTransaction();
		accessRamRomMemory(0b110, addr, data, 1, 0, false);
		accessRamRomMemory(null, addr, data, 1, 0, false);
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	/**
	 * The chosen flags are sent between two all-zero scans of the 5-bit debug register, all under
	 * instruction 0b011 in one batch.
	 */
	private static void writeDebugSafe(boolean reset, boolean step, boolean hold, boolean run) {
		CommandOperatorv2.initTransaction();
		writeDebugInstruction(0b011, false, false, false, false, false, false);
		writeDebugInstruction(0b011, false, reset, step, hold, run, false);
		writeDebugInstruction(0b011, false, false, false, false, false, false);
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	/**
	 * A scan with the read flag (0x80 after the shift), then an all-zero scan that asks for the
	 * answer. packJTAGAnswer(lst, 0, 5) keeps the top five bits: with one byte b left after the
	 * trailing element is dropped, the result is (b >> 3) & 31.
	 */
	public static Integer readBreakpointsStatus() {
		CommandOperatorv2.initTransaction();
		writeDebugInstruction(0b011, true, false, false, false, false, false);
		writeDebugInstruction(0b011, false, false, false, false, false, true);
		List<Integer> lst = CommandOperatorv2.executeTransaction(1, 20);
		System.out.println(lst);
		return packJTAGAnswer(lst, 0, 5) & 0xFF;
	}
	
	/**
	 * Answer bits 10 to 17 of the 18-bit frame are the data byte. If three bytes remain,
	 * packJTAGAnswer shifts the 24-bit value right by 6 and masks with 255, which is where
	 * accessInternalMemoryAndSFR places the data.
	 */
	private static Integer readInternalMemory(int addr, int data) {
		CommandOperatorv2.initTransaction();
		accessInternalMemoryAndSFR(0b101, addr, data, false, false);
		accessInternalMemoryAndSFR(null, addr, data, false, false);
		accessInternalMemoryAndSFR(null, addr, data, false, true);
		List<Integer> lst = CommandOperatorv2.executeTransaction(3, 20);
		return packJTAGAnswer(lst, 10, 18) & 0xFF;
	}
	
	private static void writeInternalMemory(int addr, int data) {
		CommandOperatorv2.initTransaction();
		accessInternalMemoryAndSFR(0b101, addr, data, true, false);
		accessInternalMemoryAndSFR(null, addr, data, true, false);
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	/**
	 * Builds a 24-bit frame: rw, ce and address bits 13 to 8, then the address low byte, then the
	 * data. Example: addr 0x320C with ce 1 and rw 0 gives 0x72, 0x0C, data. The instruction is
	 * shifted to the top of a byte (0b110 becomes 0xC0), and null skips the instruction scan.
	 */
	private static void accessRamRomMemory(Integer instruction, int addr, int data, int ce, int rw, boolean needAnswer) {
		Integer instructionNext = instruction != null ? instruction << 5 : null;
		LinkedList<Integer> lst = new LinkedList<Integer>();
		int pack_rwceaddrh = (addr >> 8) & 0x3F; //разобрать на нормальные переменные
		pack_rwceaddrh |= ce << 6;
		pack_rwceaddrh |= rw << 7;
		lst.add(pack_rwceaddrh);
		int pack_addrl = addr & 0xFF;
		lst.add(pack_addrl);
		lst.add(data & 0xFF);
		sendJTAGIrAndDr(instructionNext, 3, lst, 24, needAnswer);
	}
	
	/**
	 * Flags run=1, hold=2, step=4, reset=8 and read=16 are shifted left by 3 so the five bits fill
	 * the top of a byte for a 5-bit scan; hold alone becomes 0x10.
	 */
	private static void writeDebugInstruction(Integer instruction, boolean read, boolean reset, boolean step, boolean hold, boolean run, boolean needAnswer) {
		Integer instructionNext = instruction != null ? instruction << 5 : null;
		LinkedList<Integer> lst = new LinkedList<Integer>();
		int pack = run ? 1 : 0;
		pack |= hold ? 2 : 0;
		pack |= step ? 4 : 0;
		pack |= reset ? 8 : 0;
		pack |= read ? 16 : 0;
		pack <<= 3;
		lst.add(pack & 0xFF);
		sendJTAGIrAndDr(instructionNext, 3, lst, 5, needAnswer);
	}
	
	/**
	 * An 18-bit frame from the top: read flag, write flag, 8 address bits, 8 data bits. Example
	 * read of 0xEF: 0xEF >> 2 = 0x3B plus 0x80 gives 0xBB, and the next byte starts with (0xEF &
	 * 3) << 6 = 0xC0; only the low 8 address bits fit.
	 */
	private static void accessInternalMemoryAndSFR(Integer instruction, int addr, int data, boolean write, boolean needAnswer) {
		Integer instructionNext = instruction != null ? instruction << 5 : null;
		LinkedList<Integer> lst = new LinkedList<Integer>();
		int pack_rdwraddrh = (addr >> 2) & 0x3F;
		pack_rdwraddrh |= write ? 1 << 6 : 1 << 7;
 		lst.add(pack_rdwraddrh);
		int pack_addrldatah = (addr & 3) << 6;
		pack_addrldatah |= (data >> 2) & 0x3F;
		lst.add(pack_addrldatah);
		int datal = (data & 3) << 6;
		lst.add(datal);
		System.out.println(lst);
		sendJTAGIrAndDr(instructionNext, 3, lst, 18, needAnswer);
		
	}
	
	private static void testM(Integer instruction) {
		CommandOperatorv2.initTransaction();
		Integer instructionNext = instruction != null ? instruction << 5 : null;
		sendJTAGIrAndDr(instructionNext, 3, new LinkedList<Integer>(), 0, false);
		CommandOperatorv2.executeTransaction(0, 20);
	}
	
	
	/**
	 * A null instruction skips the instruction scan, and dataLength 0 skips the data scan.
	 */
	public static void sendJTAGIrAndDr(Integer instruction, int instructionLength, LinkedList<Integer> data, int dataLength, boolean needAnswer) {
		if(instruction != null) {
			LinkedList<Integer> lst = new LinkedList<Integer>();
			lst.add(instruction);
			CommandOperatorv2.writeJtagInstruction(instructionLength, lst);
		}
		if(dataLength != 0) {
			CommandOperatorv2.writeJtagData(dataLength, data, needAnswer);
		}
	}
	
	/**
	 * Treats the list as one big-endian number, then keeps bits start to end-1, counted from the
	 * first bit sent: it shifts right by size*8-end and masks end-start bits. The caller's list
	 * loses its last element in place.
	 */
	private static int packJTAGAnswer(List<Integer> lst, int start, int end) {
		lst.remove(lst.size() - 1); //Последняя посылка - это пустышка с окончанием транзакции
		int pack = 0;
		for(int i = 0; i < lst.size(); i++) {
			pack |= (lst.get(i) & 0xFF) << (8 * (lst.size() - i - 1));
		}
		pack >>= (lst.size() * 8) - end;
		pack &= (int) Math.round(Math.pow(2, (end - start)) - 1);
		return pack; //Впихнуть все в разумные границы
	}
	
	public static void handleHex() {
		if(!init) throw new IllegalStateException("You should init JTAG first");
		// Takes the first project in the workspace and reads <workspace>/<project>/<build
		// configuration>/<project>.hex.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		IProject project = projects.length > 0 ? projects[0] : null;
		if(project == null) throw new IllegalStateException("Please select your project");
		String config = ManagedBuildManager.getBuildInfo(project).getConfigurationName();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String workspaceDirectory = workspace.getRoot().getLocation().toString();
		String path = workspaceDirectory + File.separator + project.getName() + File.separator + config + File.separator + project.getName() + ".hex";
		File file = new File(path);
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		    br.lines().forEach(line -> {
		    	System.out.println(line);
		    	// Record layout after the leading colon: count at 1-2, address at 3-6, type at
		    	// 7-8, then the data, then the checksum.
		    	int num = HexFormat.of().parseHex(line.substring(1, 3))[0] & 0xFF;
		    	byte[] addr = HexFormat.of().parseHex(line.substring(3, 7));
		    	// The record type is parsed as decimal, and type 01 ends the data. Only data records
		    	// (type 00) are written; address records (02 to 05) are not code.
		    	boolean last = (Integer.valueOf(line.substring(7, 9)) == 1);
		    	if(last || !line.startsWith("00", 7)) return;
		    	byte[] bytes = HexFormat.of().parseHex(line.substring(9, 9 + num * 2));
		    	byte crc = HexFormat.of().parseHex(line.substring(9 + num * 2, 9 + num * 2 + 2))[0];
		    	byte[] underCRC = HexFormat.of().parseHex(line.substring(1, 9 + num * 2 + 2));
		    	byte sum = 0;
		    	// All bytes of a record, including the checksum, must sum to 0 mod 256. Example:
		    	// 03 00 30 00 02 33 7A sums to 0xE2, so the checksum is 0x1E. A corrupt record stops
		    	// the programming.
		    	for(byte b : underCRC) sum += b;
		    	if(sum != 0) throw new IllegalStateException("Wrong checksum: " + line);
		    	// The ROM address is the 16-bit record address plus i, and each byte is written in
		    	// its own transaction, so a record ":03003000…" writes 0x0030, 0x0031 and 0x0032.
		    	int addrInt = (((addr[0] & 0xFF) << 8) | (addr[1] & 0xFF)) & 0xFFFF;
		    	for(int i = 0; i < bytes.length; i++) {
		    		writeROMSafe(addrInt + i, bytes[i] & 0xFF, 0);
		    	}
		    });
		} catch (IOException ioe) {
			System.out.println("IOException really excepts");
			ioe.printStackTrace();
			throw new IllegalStateException("Cannot read " + path, ioe);
		}
		
	}
	
	public static String getPathFromUser(String dialogName, String extension) {
		// The chooser starts in the parent of the working directory, and a null parent centres the
		// dialog on the screen.
		JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("../"));
        chooser.setDialogTitle(dialogName);
        chooser.setAcceptAllFileFilterUsed(false);
        if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        	String pathToFile = chooser.getSelectedFile().getAbsolutePath();
        	// The name must end in ".ext". Returns null on a mismatch or on cancel.
        	if(!pathToFile.endsWith("." + extension)) {
        		System.out.println("Wrong File ");
        		System.out.println(pathToFile);
        		return null;
        	}
        	return pathToFile;
        } else {
            System.out.println("No Selection ");
            return null;
        }
	}
    
}
