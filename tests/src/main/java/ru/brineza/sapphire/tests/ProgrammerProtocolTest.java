package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

import ru.brineza.sapphire.debug.customadapter.AdapterHelper;
import ru.brineza.sapphire.debug.customadapter.AdapterRXTX;
import ru.brineza.sapphire.debug.customadapter.CRC8;
import ru.brineza.sapphire.debug.customadapter.CommandOperatorv2;

/**
 * The rules under 001's talk with the programmer (the stand-in here): frames and their CRC, and the
 * bits that packJTAGAnswer takes out of the answers.
 */
public class ProgrammerProtocolTest {

	@Test
	public void framesAndAnswers() {
		assertEquals(196, CRC8.form_crc(1, 0, List.of()));
		// The bit-by-bit path gives what the table gives.
		assertEquals(new CRC8(true).update(0x5A).update(1).get(), new CRC8(false).update(0x5A).update(1).get());
		AdapterRXTX rxtx = AdapterRXTX.getNewAdapter();
		rxtx.openPort();
		try {
			assertTrue(AdapterHelper.verifyVersion());
			// The programmer drops a frame whose CRC is wrong, and still takes the next one.
			int crc = CRC8.form_crc(0xe0, 2, Arrays.asList(80, 3));
			assertThrows(IllegalStateException.class, () -> CommandOperatorv2.sendCommandTr(0xe0, 2, Arrays.asList(80, 3), crc ^ 1, 3, 1));
			assertEquals(3, CommandOperatorv2.sendCommandTr(0xe0, 2, Arrays.asList(80, 3), crc, 3, 20).size());

			// The PC cells come back through bits 10..18 of the answer, the status through 0..5.
			AdapterHelper.writePCRegister(0x34, 0x12);
			assertEquals(0x1234, AdapterHelper.readPCRegister());
			AdapterHelper.stopDebugingProgram();
			assertNotEquals(0, (int) AdapterHelper.readBreakpointsStatus());
			AdapterHelper.runDebugingProgram();
			assertEquals(0, (int) AdapterHelper.readBreakpointsStatus());
			AdapterHelper.stopDebugingProgram();
		} finally {
			rxtx.closePort();
		}

		// A port that another program holds is refused.
		SerialPort busy = Arrays.stream(SerialPort.getCommPorts()).filter(p -> p.getDescriptivePortName().contains("CP210")).findFirst().get();
		assertTrue(busy.openPort());
		try {
			assertThrows(IllegalStateException.class, () -> AdapterRXTX.getNewAdapter().openPort());
		} finally {
			busy.closePort();
		}
	}
}
