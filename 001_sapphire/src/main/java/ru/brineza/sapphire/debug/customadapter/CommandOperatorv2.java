/*
 * Drives a serial programmer through AdapterRXTX by sending framed byte commands and reading back
 * answers. sendCommand adds a CRC8 checksum to a command byte, a second byte and a payload.
 * sendCommandTr writes those bytes one at a time and, when an answer length is given, polls for
 * the reply in waitForAnswer. The helper methods build their requests from these frames: GPIO
 * writes, delays, a "foreach" buffer that is cleared, filled and then executed, JTAG writes, and
 * I2C and EEPROM reads. The LDO helpers combine them to clock a potentiometer code out over three
 * GPIO pins. All state is static and shared: the port map and the single adapter returned by
 * AdapterRXTX.getAdapter().
 */
package ru.brineza.sapphire.debug.customadapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommandOperatorv2 {
	

	
	/**
	 * Translates the port numbers given to setPlumeOutput and readPlumeInput into the port numbers
	 * sent to the adapter; ports not listed here have no translation.
	 */
	private static Map<Integer, Integer> plumeMap = new HashMap<>();
	
	static {
		plumeMap.put(1, 9);
		plumeMap.put(3, 49);
		plumeMap.put(5, 50);
		plumeMap.put(7, 24);
		plumeMap.put(9, 20);
		plumeMap.put(10, 25);
		plumeMap.put(11, 22);
		plumeMap.put(12, 26);
		plumeMap.put(13, 21);
		plumeMap.put(14, 16);
		plumeMap.put(15, 14);
		plumeMap.put(16, 13);
		plumeMap.put(17, 15);
		plumeMap.put(18, 12);
		plumeMap.put(20, 23);
	}
		
	
	
	public static void stopSerial() {
		AdapterRXTX.getAdapter().closePort();
	}
	
			 
	//Init sequence
	public static void initTransaction() {
		AdapterRXTX.getAdapter().getCurrentAvailableInput();
		
		sendCommand(0xfa, 2, Arrays.asList(3, 0xfa), 0, 20);
	}
	
	public static List<Integer> checkVersion() {
		// The version query is one raw byte with no subCommand or CRC. Its 7-byte reply is read
		// with expect255 false, so the last byte is not checked for 255 or for an error code.
		AdapterRXTX.getAdapter().sendMessage(0x71);
		return waitForAnswer(7, 20, false);
	}
	
	//Below read/write operations
	
	
	public static List<Integer> executeTransaction(int answerLength, int timeout) {
		// One extra byte is requested because waitForAnswer, with expect255 true, only accepts a
		// reply whose final byte is 255; e.g. executeTransaction(1, t) waits for 2 bytes, a data
		// byte followed by 255.
		return sendCommand(0xff, 0, new ArrayList<>(), answerLength+1, timeout);
	}
	
	
	//GPIO operations
	public static void setOutput(int port, boolean level) {
		// level true goes out as 254 and false as 1; the same two values encode bits in the
		// appendDataForeach calls below.
		int signal = level ? 254 : 1;
		sendCommand(0x02, 2, Arrays.asList(signal, port), 0, 1);
	}
	
	public static void setPlumeOutput(int port, boolean level) {
		// A port with no entry in plumeMap makes get return null, and unboxing that into
		// setOutput's int parameter throws NullPointerException.
		setOutput(plumeMap.get(port), level);
	}
	

	
	public static void readInput(int port, boolean pullup, int timeout) {
		int pullupCommand = pullup ? 160 : 1;
		// With answerLength 0 this only sends the request and returns without reading a reply, so
		// timeout has no effect here.
		sendCommand(0x01, 2, Arrays.asList(pullupCommand, port), 0, timeout);
	}
	
	public static void readPlumeInput(int port, boolean pullup, int timeout) {
		readInput(plumeMap.get(port), pullup, timeout);
	}
	
	public static void initForeachCycle() {
		sendCommand(0xa0, 0, new ArrayList<>(), 0, 1);
	}
	
	public static void executeForeachCycle() {
		sendCommand(0xa1, 0, new ArrayList<>(), 0, 1);
	}
	
	
	public static void appendDataForeach(int data) {
		sendCommand(0xd1, 2, Arrays.asList(0xfe, data), 0, 1);
	}
	
	public static void clearDataForeach() {
		sendCommand(0xd2, 0, new ArrayList<>(), 0, 1);
	}
	
	public static void writeJtagData(int dataLength, LinkedList<Integer> data, boolean needAnswer) {
		// The length is taken before the two header values are prepended, so adding 2 makes it
		// equal to the final payload size. The caller's list is changed in place and ends up as
		// [dataLength, flag, data...].
		int length = data.size()+2;
		
		data.addFirst(needAnswer ? 0xfe : 0x01);
		
		data.addFirst(dataLength);
		sendCommand(0xd4, length, data, 0, 20);
	}
	
	public static void writeJtagInstruction(int instructionLength, LinkedList<Integer> data) {
		int length = data.size()+1;
		
		// Prepends instructionLength to the caller's list, which is changed in place; length
		// already counts that extra element.
		data.addFirst(instructionLength);
		sendCommand(0xd3, length, data, 0, 20);
	}
	
	public static int getI2CMemory(int chipAddress, int address, int timeout) {
		// Three bytes are read: index 0 is a status, index 1 is the returned value, and the last
		// byte must be 255 for waitForAnswer to return. Status 0 or 1 is accepted; any other
		// status throws.
		List<Integer> answer = sendCommand(0xe0, 2, Arrays.asList(chipAddress, address), 3, timeout);
		if (answer.get(0) == 0 || answer.get(0) == 1) {
			return answer.get(1);
		} else {
			throw new IllegalStateException("I2C error code");
		}
		
		
	}
	
	public static List<Integer> getEepromMemory(int[] address, int timeout) {
		initTransaction();
		// address[0] is sent as the high byte and address[1] as the low byte, so the array needs
		// at least two elements.
		int addrH = address[0];
		int addrL = address[1];
		sendCommand(0xe1, 2, Arrays.asList(addrH, addrL), 0, 1);
		// The answer is 2 bytes: one data byte followed by the trailing 255.
		return executeTransaction(1, timeout);
	}
	
	public static void turnLDO(String ldo, boolean state) {
		// Names are matched without regard to case; any name other than dd8, dd9 or dd10 throws
		// before a command is sent.
		if (ldo.toLowerCase().equals("dd8")) {
			setOutput(5, state);
		} else if(ldo.toLowerCase().equals("dd9")) {
			setOutput(46, state);
		} else if(ldo.toLowerCase().equals("dd10")) {
			setOutput(1, state);
		} else {
			throw new IllegalArgumentException("LDO cannot be: " + ldo);
		}
	}
	
	public static void tuneLDO(String ldo, double voltage) {
		//Potentiometer code from the requested output voltage (1.24 V reference)
		if (voltage <= 1.24) {
			throw new IllegalArgumentException("Incorrect ldo voltage level " + voltage);
		}
		// e.g. 2.48 V gives ratio 2 and code 128, and 1.245 V gives about 254.97, which
		// setPotentiometerCodeCommand rounds to 255. Voltages at or below 1.24 are rejected
		// because they would give codes of 256 or more.
		double ratio = voltage / 1.24;
		//256 = 2^8
		double code = Math.pow(2, 8)/ratio;
		setPotentiometer(ldo, code);
	}
	
	public static void setPotentiometer(String ldo, double code) {
		// Each LDO is switched off through turnLDO before its new code is clocked out.
		switch (ldo.toLowerCase()) {
			case "dd8":
				turnLDO(ldo, false);
				setPotentiometerCodeCommand(code, ldo);
				return;
				
			case "dd9":
				turnLDO(ldo, false);
				setPotentiometerCodeCommand(code, ldo);
				return;
				
			case "dd10":
				turnLDO(ldo, false);
				setPotentiometerCodeCommand(code, ldo);
				return;
			default:
				throw new IllegalArgumentException("LDO cannot be: " + ldo);
		}
	
	}
	
	public static void setPotentiometerCodeCommand(double code, String ldo) {
		int clk_pin = 0;
		int data_pin = 0;
		int cs_pin = 0;
		int lenght = 0;
		
		//Set GPIO from which push (CLOCK, DATA, CS)
		
		if ((!ldo.toLowerCase().equals("dd8")) && (!ldo.toLowerCase().equals("dd9"))){
			if (ldo.toLowerCase().equals("dd10")) {
				clk_pin = 31;
				data_pin = 30;
				cs_pin = 29;
				lenght = 8;
			} else {
				
				throw new IllegalArgumentException("LDO cannot be: " + ldo);
			}
			
		} else {
			clk_pin = 18 ;
			data_pin = 19;
			cs_pin = 17;
			lenght = 9;
		}
		
		
		setOutput(clk_pin, false);
		setOutput(data_pin, false);
		setOutput(cs_pin, false);
		
		//100 microseconds delay
		setMicroDelay(100, 1);
		
		setOutput(cs_pin, false);
		
		// Only the low 8 bits of the rounded code are used; the loop below drops any higher bits.
		int codeInt = (int) Math.round(code);
		
		List<Boolean> bits = new ArrayList<>();
		
		//Lowest 8 bits of the code, least significant first
		for (int i=0;i<8;i++) {
			bits.add(((codeInt&1)==1));
			codeInt = codeInt>>1;
		}
		
		// dd9 appends a 1 bit and dd8 a 0 bit, giving 9 entries; dd10 adds none and keeps 8.
		if (ldo.toLowerCase().equals("dd9")) {
			bits.add((true));
		} else {
			if (ldo.toLowerCase().equals("dd8")) {
				bits.add((false));
			}
		}
		
		// After the reverse, the extra dd8 or dd9 bit comes first, followed by the code from its
		// most significant bit down. E.g. code 128 for dd9 becomes 1,1,0,0,0,0,0,0,0.
		Collections.reverse(bits);

		
		// The foreach buffer is cleared, then filled with one command per bit in sending order,
		// true as 0xfe and false as 0x01.
		clearDataForeach();
		
		for (int i=0; i<lenght;i++) {
			appendDataForeach((bits.get(i) ? 0xfe : 0x01));
		}
		
		// initForeachCycle is sent with the clock low, and the data pin then gets signal 0xff. The
		// clock is raised and the buffered bits are executed. The clock then goes low and CS is
		// raised to end the write.
		initForeachCycle();
		setOutput(clk_pin, false);
		sendCommand(0x02, 0x02, Arrays.asList(0xff, data_pin), 0, 1);
		setMicroDelay(2, 1);
		setOutput(clk_pin, true);
		setMicroDelay(2, 1);
		executeForeachCycle();
		setOutput(clk_pin, false);
		setMicroDelay(2, 1);
		setOutput(cs_pin, true);
	}
	
	
	
	public static void setDelay(int timer, int timescale) {
		// Both values go out as single bytes, so each must be between 1 and 255. The upper bound
		// is checked first, so (300, 0) gets the "more than 255" message.
		if (timer <= 255 && timescale <=255) {
			if (timer >= 1 && timescale >=1) {
				sendCommand(0x05, 2, Arrays.asList(timer, timescale), 0, 1);
			} else {
				throw new IllegalArgumentException("arguments cannot be less than 1");
			}
		} else {
			throw new IllegalArgumentException("arguments cannot be more than 255");
		}
		
		
	}
	
	public static void setMicroDelay(int timer, int timescale) {
		// Same 1 to 255 range and check order as setDelay, but sent with command 0x06.
		if (timer <= 255 && timescale <=255) {
			if (timer >= 1 && timescale >=1) {
				sendCommand(0x06, 2, Arrays.asList(timer, timescale), 0, 1);
			} else {
				throw new IllegalArgumentException("arguments cannot be less than 1");
			}
		} else {
			throw new IllegalArgumentException("arguments cannot be more than 255");
		}
	}
	
	
	
	
	public static List<Integer> sendCommand(int command, int subCommand, List<Integer> payload, int answerLength, int timeout) {
		// The checksum covers command, subCommand and payload; in every call in this class
		// subCommand equals the payload size.
		int crc = CRC8.form_crc(command, subCommand, payload);
		return sendCommandTr(command, subCommand, payload, crc, answerLength, timeout);
	}
	
	
	public static List<Integer> sendCommandTr(int command, int subCommand, List<Integer> payload, int crc, int answerLength, int timeout) {
		AdapterRXTX.getAdapter().sendMessage(command);
		AdapterRXTX.getAdapter().sendMessage(subCommand);
		payload.stream().forEach(d -> AdapterRXTX.getAdapter().sendMessage(d));
		AdapterRXTX.getAdapter().sendMessage(crc);
		
		// answerLength 0 means no reply is expected: nothing is read and an empty list is
		// returned, whatever the timeout.
		if (answerLength == 0) {
			return new ArrayList<>();
		}
		
		return waitForAnswer(answerLength, timeout, true); 
	}
	


	
	/**
	 * Appends each received byte until the count reaches answerLength. At that length it returns
	 * if expect255 is false or the last byte is 255. A last byte from 0xf0 to 0xfe throws as a
	 * programmer error code, and any other count at or past answerLength throws. Only empty polls
	 * advance the counter, and timeout * 10000 of them in total end the wait with an exception.
	 */
	private static List<Integer> waitForAnswer(int answerLength, int timeout, boolean expect255) {
		List<Integer> answer = new ArrayList<>();
		
		int counter = 0;
		while(true) {
			if (counter == timeout * 10*1000) {
				throw new IllegalStateException("No answer from programmer");
			} else {
				byte[] bytes = AdapterRXTX.getAdapter().getCurrentAvailableInput();
				if (bytes.length == 0) {
					counter++;

					continue;
				} else {
					for (byte b : bytes) {
						// Masking with 0xff turns Java's signed bytes into 0..255, so the 255 and
						// 0xf0 comparisons below see unsigned values.
						answer.add(b & 0xff);
					}
					
					if (!expect255 && (answer.size() == answerLength)) {
						return answer;
					}
					
					if (answer.get(answer.size()-1) == 255 && (answer.size() == answerLength)) {
						return answer;
					} else if (answer.get(answer.size()-1)  >= 0xf0 && (answer.size() == answerLength)) {
						throw new IllegalStateException("Programmer ERROR_CODE: " + Integer.toHexString(answer.get(answer.size()-1)));
					} else if (answer.size() >= answerLength) {
						throw new IllegalStateException("Unexpected answer length: " + answer.size());
					}
				}
			}
		}
		
	}
	
	

}
