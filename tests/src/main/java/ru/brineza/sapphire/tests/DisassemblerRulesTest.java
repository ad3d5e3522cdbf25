package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.brineza.sapphire.mcs51.debug.disassembler.CDBParser;
import ru.brineza.sapphire.mcs51.debug.disassembler.Disassembler;
import ru.brineza.sapphire.mcs51.debug.disassembler.DisassemblyHandler;

/**
 * The rules under 001's disassembly: the CDB records, the decoding and symbols, the handler's
 * neighbours and address forms. The data is the project blink (tests/data/blink).
 */
public class DisassemblerRulesTest {

	private static File cdb;
	private static File hex;

	@BeforeClass
	public static void setUp() throws Exception {
		IProject project = Workbench.project();
		cdb = project.getFile("Debug/blink.cdb").getLocation().toFile();
		hex = project.getFile("Debug/blink.hex").getLocation().toFile();
	}

	private static CDBParser parse(File file) {
		CDBParser parser = new CDBParser();
		parser.parse(file);
		return parser;
	}

	private static File file(String text) throws Exception {
		File file = File.createTempFile("blink", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void cdbRecords() throws Exception {
		CDBParser parser = parse(cdb);
		assertEquals("counter", parser.getAddressedSymbols().get("30"));
		assertEquals("delay", parser.getAddressedSymbols().get("e"));
		// XG records are end addresses, not symbols.
		assertNull(parser.getAddressedSymbols().get("d"));
		assertEquals("15", parser.getAddressInSourceCode().get("9"));
		assertEquals("blink.c", parser.getAddressInSourceFile().get("9"));
		assertEquals(Optional.of("9"), parser.getAddressAssociatedWithLineInC("blink.c", "15"));
		assertEquals(Optional.empty(), parser.getAddressAssociatedWithLineInC("blink.c", "9"));
		assertEquals(Optional.empty(), parser.getAddressAssociatedWithLineInC("other.c", "15"));
		assertEquals(CDBParser.ADDR_SPACE.INTERNAL_RAM_LOWER_128, parser.getAddrSpaceForVariable("counter"));
		assertEquals(CDBParser.ADDR_SPACE.SFR, parser.getAddrSpaceForVariable("P1"));
		// F records give functions the space of their code, static ones (file scope) too.
		assertEquals(CDBParser.ADDR_SPACE.CODE, parser.getAddrSpaceForVariable("main"));
		File helper = file("F:Fblink$helper$0_0$0({2}DF,SV:S),C,0,0,0,0,0\nL:XFblink$helper$0_0$0:20\n");
		assertEquals(CDBParser.ADDR_SPACE.CODE, parse(helper).getAddrSpaceForVariable("helper"));
	}

	@Test
	public void cdbUnknownRecords() throws Exception {
		File linker = file("L:Q$x$0_0$0:30\n");
		assertThrows(UnsupportedOperationException.class, () -> parse(linker));
		File symbol = file("S:X$x$0_0$0({1}SC:U),E,0,0\n");
		assertThrows(UnsupportedOperationException.class, () -> parse(symbol));
	}

	@Test
	public void decodingAndSymbols() throws Exception {
		Disassembler disassembler = new Disassembler(hex, parse(cdb));
		Disassembler.Instruction ljmp = disassembler.getAddressToInstruction().get("00");
		assertEquals("LJMP", ljmp.getMnemonic());
		assertEquals(3, ljmp.getBytesNumber());
		assertEquals(3, ljmp.getBytes()[1].getValue());
		// Keys are padded to an even length; the LJMP's operand bytes are skipped.
		assertFalse(disassembler.getAddressToInstruction().containsKey("01"));
		assertTrue(disassembler.getAddressToInstruction().containsKey("03"));
		assertEquals("MOV", disassembler.getAddressToInstruction().get("8f").getMnemonic());
		assertEquals("INC", disassembler.getAddressToInstruction().get("0e").getMnemonic());

		Disassembler.DisassembledSimpleView move = disassembler.getDisassembledText().get("9");
		assertEquals("blink.c:15", move.getPlaceInC());
		assertEquals("0x9\t_counter\t0x90\t", move.getInstruction());
		assertEquals("MOV\tdirect\tdirect\t", move.getMnemonic());
		assertNull(disassembler.getDisassembledText().get("8f").getPlaceInC());
		assertEquals(0x30, disassembler.getVariables().get("counter").getValue());

		// An instruction with an immediate operand shows no symbols, yet its bytes count as
		// variables.
		Disassembler immediate = new Disassembler(file(":0300000075303028\n:00000001FF\n"), parse(cdb));
		assertEquals("0x0\t0x30\t0x30\t", immediate.getDisassembledText().get("0").getInstruction());
		assertEquals(0x30, immediate.getVariables().get("counter").getValue());
		// A relative offset stays a raw byte, even when it equals a variable's address.
		Disassembler jump = new Disassembler(file(":0200000080304E\n:00000001FF\n"), parse(cdb));
		assertEquals("0x0\t0x30\t", jump.getDisassembledText().get("0").getInstruction());
		// An LJMP as the image's last byte has no operands loaded; they read as 0.
		Disassembler cut = new Disassembler(file(":0100000002FD\n:00000001FF\n"), parse(cdb));
		assertEquals("LJMP", cut.getAddressToInstruction().get("00").getMnemonic());
	}

	@Test
	public void handlerNeighboursAndAddressForms() throws Exception {
		DisassemblyHandler handler = new DisassemblyHandler();
		assertThrows(IllegalStateException.class, () -> handler.getAddressFromFileAndLineNumber("blink.c", "15"));
		handler.execute(null);
		List<String> lines = Arrays.asList(handler.getDisassembledText().split(System.lineSeparator()));
		int place = lines.indexOf("blink.c:15");
		assertEquals("P", handler.getIpmMap().get(place));
		assertEquals("I", handler.getIpmMap().get(place + 1));
		assertEquals("M", handler.getIpmMap().get(place + 2));

		int[] redraws = { 0 };
		handler.addRedrawListener(event -> redraws[0]++);
		handler.setCurrentInstructionAddress("9");
		assertEquals(1, redraws[0]);
		assertEquals("09", handler.getCurrentInstructionAddress());
		assertEquals("MOV", handler.getCurrentInstruction().getMnemonic());
		assertEquals("SJMP", handler.getNextInstruction().getMnemonic());
		// The two instructions before count too: LCALL delay at 0x6.
		assertEquals(Set.of("counter", "delay"), handler.getLocalVariables().keySet());
		// The third instruction (LCALL delay at 0x6) has two before it too: LJMP main at 0.
		handler.setCurrentInstructionAddress("6");
		assertEquals(Set.of("main", "delay", "counter"), handler.getLocalVariables().keySet());
		assertEquals("9", handler.getAddressFromFileAndLineNumber("blink.c", "15"));
		assertNull(handler.getAddressFromFileAndLineNumber("blink.c", "9"));

		handler.setCurrentInstructionAddress("A3F");
		assertEquals("0a3f", handler.getCurrentInstructionAddress());
		assertNull(handler.getNextInstruction());
		assertEquals(Set.of(), handler.getLocalVariables().keySet());
	}
}
