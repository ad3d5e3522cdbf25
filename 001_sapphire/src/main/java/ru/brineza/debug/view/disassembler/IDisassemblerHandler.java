package ru.brineza.debug.view.disassembler;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Listener;

import ru.brineza.sapphire.mcs51.debug.disassembler.Disassembler;

/**
 * What the Disassembly view reads of a disassembler: the text with its line kinds, the current
 * instruction, and listeners told when the current instruction moves.
 */
public interface IDisassemblerHandler {

	Object execute(ExecutionEvent event) throws ExecutionException;

	Map<String, Disassembler.Operand> getLocalVariables();

	String getDisassembledText();

	/**
	 * Zero-based line of getDisassembledText() to its kind: "P" C source place, "I" instruction,
	 * "M" mnemonic.
	 */
	Map<Integer, String> getIpmMap();

	Disassembler.Instruction getCurrentInstruction();

	String getCurrentInstructionAddress();

	void setCurrentInstructionAddress(String addr);

	void addRedrawListener(Listener listener);

	void removeRedrawListener(Listener listener);
}
