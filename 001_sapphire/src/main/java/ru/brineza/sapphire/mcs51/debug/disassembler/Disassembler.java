/*
 * Loads the data records of an Intel HEX file into a 64 KB array of code bytes and decodes them as
 * MCS-51 instructions. It then joins each decoded address with source positions and symbol names
 * taken from a CDBParser. The constructor fixes the order: handleHex fills memory, the three
 * parser maps are read, and disassemble walks memory from address 0 upward, decoding each loaded
 * byte through disassembleInstruction and skipping its operand bytes. The results are three maps
 * keyed by address and one map of operands keyed by symbol name, all read through getters after
 * construction.
 */
package ru.brineza.sapphire.mcs51.debug.disassembler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All results are built once, in the constructor. Calling the public handleHex again later loads
 * more bytes into memory but rebuilds none of the maps, because only the constructor calls
 * disassemble.
 */
public class Disassembler {
    /**
     * One slot per address of the 64 KB code space. A slot holds 0..255 once a record has loaded
     * that byte, and null means no record covered the address. Disassembly only starts at non-null
     * slots. Two more slots stay null for the operands of an opcode at 0xFFFF.
     */
    private Integer[] memory = new Integer[0x10000 + 2];
    /**
     * Keys are the start addresses of decoded instructions only; operand bytes never get an entry.
     * A HashMap keeps no order, so disassemble sorts the keys before it builds the views.
     */
    private Map<Integer, Instruction> addressMap = new HashMap<>();

    private final CDBParser parser;
    /**
     * Built by disassemble in ascending address order. Keys are Integer.toHexString of the
     * address, lowercase with no padding, so address 0x0A is stored as "a". This differs from the
     * padded keys of addressToInstruction.
     */
    private Map<String, DisassembledSimpleView> views;
    /**
     * Holds the same instructions as addressMap but keyed by a hex string padded to an even
     * length: 0x5 becomes "05", 0x1A stays "1a", and 0x100 becomes "0100". It is filled while
     * memory is walked upward, so the LinkedHashMap keeps ascending address order, which
     * getAllVariables relies on.
     */
    private Map<String, Instruction> addressToInstruction = new LinkedHashMap<>();
    /**
     * Taken from the parser in the constructor. disassemble looks it up with unpadded lowercase
     * hex keys, so an entry is found only if the parser uses that same key form.
     */
    private Map<String, String> addressToCFile;
    /**
     * Read only when addressToCFile has an entry for the same key; its value becomes the part
     * after the colon in placeInC.
     */
    private Map<String, String> addressToLine;
    /**
     * Looked up with an operand byte value as unpadded lowercase hex, so a byte 0x3 looks for key
     * "3". It is used both to replace bytes in the view text and to collect variables.
     */
    private Map<String, String> addressToSymbol;
    /**
     * Maps a symbol name to the Operand that referenced it. getAllVariables fills it during
     * disassemble; it is null until then and set by the time the constructor returns.
     */
    private Map<String, Operand> variables;

    /**
     * Text row for one decoded address. The constructor is private, so only Disassembler creates
     * rows. Being an inner class, each row also holds a reference to its Disassembler.
     */
    public class DisassembledSimpleView {
        /**
         * Source file and line as "file:line", or null when the parser had no file for this
         * address.
         */
        private final String placeInC;
        /**
         * Address and byte columns, for example "0x1a\t0x5\t"; each column ends in a tab.
         */
        private final String instruction;
        /**
         * Mnemonic followed by operand kinds, such as "MOV\tA\t#immed\t"; it shows placeholders,
         * not operand values.
         */
        private final String mnemonic;

        private DisassembledSimpleView(String placeInC, String instruction, String mnemonic) {
            this.placeInC = placeInC;
            this.instruction = instruction;
            this.mnemonic = mnemonic;
        }

        public String getPlaceInC() {
            return placeInC;
        }

        public String getInstruction() {
            return instruction;
        }

        public String getMnemonic() {
            return mnemonic;
        }
    }

    /**
     * Decoded form of one instruction as returned by disassembleInstruction. In each case of the
     * opcode table, bytesNumber counts the opcode plus the operand bytes, so it is one more than
     * bytes.length. disassemble uses it to step over the operands.
     */
    public class Instruction {
        /**
         * Opcode as Integer.toHexString gives it, lowercase with no leading zero: opcode 0x05 is
         * "5".
         */
        private final String hexValue;
        private final int bytesNumber;
        private final String mnemonic;
        /**
         * Operand bytes in the order they follow the opcode: bytes[0] comes from addr + 1 and
         * bytes[1] from addr + 2. Registers and A take no byte and do not appear here.
         */
        private final Operand[] bytes;
        /**
         * Operand kinds in assembler order, such as "A", "direct", "#immed", "offset" or "bit";
         * registers coded inside the opcode appear only here. The display code matches the exact
         * strings "#immed" and "offset", so renaming them changes which bytes get symbols.
         */
        private final String[] operands;

        /**
         * Private, so only the opcode table creates instructions. The arrays are stored as given
         * and handed out as they are by the getters.
         */
        private Instruction(
                String hexValue,
                int bytesNumber,
                String mnemonic,
                Operand[] bytes,
                String[] operands
        ) {
            this.hexValue = hexValue;
            this.bytesNumber = bytesNumber;
            this.mnemonic = mnemonic;
            this.bytes = bytes;
            this.operands = operands;
        }

        /**
         * Returns the stored array itself, so writing into it changes this instruction for every
         * holder.
         */
        public String[] getOperands() {
            return operands;
        }

        public String getMnemonic() {
            return mnemonic;
        }

        public Operand[] getBytes() {
            return bytes;
        }

        public int getBytesNumber() {
            return bytesNumber;
        }

        public String getHexValue() {
            return hexValue;
        }
    }

    /**
     * One operand byte, plus a flag that is true when the byte is a bit address rather than a byte
     * address or value.
     */
    public class Operand {
        private final int value;
        /**
         * Set true only by cases whose operand kind is bit or /bit, including the first byte of
         * JBC, JB and JNB.
         */
        private final boolean bit;

        /**
         * Takes an Integer so that memory slots can be passed in directly, null included.
         */
        private Operand(Integer value, boolean bit) {
            // An operand slot that no record loaded, past the image's last byte, reads as 0.
            this.value = value == null ? 0 : value;
            this.bit = bit;
        }

        public int getValue() {
            return value;
        }

        public boolean isBit() {
            return bit;
        }
    }

    /**
     * Order matters here. Memory must be filled and the three parser maps assigned before
     * disassemble runs, because it reads all of them; moving the map assignments after it would
     * make its lookups throw on null maps.
     */
    public Disassembler(File file, CDBParser parser) {
        this.parser = parser;

        // Throws IllegalStateException on a bad checksum. An IOException is only printed, which
        // leaves memory partly or wholly empty; with no loaded bytes the views and variables come
        // out empty.
        handleHex(file);
        this.addressToCFile = parser.getAddressInSourceFile();
        this.addressToLine = parser.getAddressInSourceCode();
        this.addressToSymbol = parser.getAddressedSymbols();
        this.views = disassemble();
    }

    /**
     * Works in two passes. The first decodes memory from the lowest address up and fills
     * addressMap and addressToInstruction. The second turns each decoded address, in sorted order,
     * into a text row. variables is computed between the passes because it needs the finished
     * addressToInstruction.
     */
    private Map<String, DisassembledSimpleView> disassemble() {
        // Walks linearly: a loaded byte is taken as an opcode whenever the previous instruction
        // ended just before it, and jumps are not followed. Data placed among the code bytes is
        // therefore decoded as instructions too.
        for (int i = 0x0000; i < memory.length; i++) {
            // A null slot is a gap between records. Skipping it one address at a time means
            // decoding starts again at the first loaded byte after any gap.
            if (memory[i] != null) {
                Instruction instruction = disassembleInstruction(i);
                // The step over operands below works like this: an LJMP at 0x0000 has bytesNumber
                // 3, so i becomes 2, and the loop's i++ makes 0x0003 the next address examined.
                // The operand bytes at 1 and 2 are never decoded as opcodes.
                addressMap.put(i, instruction);
                String hex = Integer.toHexString(i);
                // Pads an odd number of digits with one leading zero: 0x5 gives "05" and 0x1a2
                // gives "01a2", while 0x1a stays "1a".
                if (hex.length()%2 != 0)
                    hex = "0" + hex;
                // Uses the padded key, so callers must look up 0x5 as "05" in this map but as "5"
                // in the views.
                getAddressToInstruction().put(hex, instruction);

                // skip the operand bytes of the instruction
                i += instruction.getBytesNumber() - 1;
            }
        }

        // Must come after the first pass, because getAllVariables reads addressToInstruction,
        // which is complete only now.
        variables = getAllVariables();

        // Sorting is what puts the views in ascending address order, since addressMap is a HashMap
        // with no defined iteration order.
        List<Integer> keys = new ArrayList<Integer>(addressMap.keySet());
        Collections.sort(keys);

        Map<String, DisassembledSimpleView> views = new LinkedHashMap<>();
        keys.forEach(k -> {
            Instruction instr = addressMap.get(k);
            // Unpadded key, matching the parser maps and the views key; it differs from the padded
            // key used in addressToInstruction.
            String addr = Integer.toHexString(k);

            // Stays null when the parser has no file for this address, and the line map is then
            // not read.
            String placeInC = null;
            if (addressToCFile.get(addr) != null)
                placeInC = addressToCFile.get(addr) + ":" + addressToLine.get(addr);

            StringBuilder builder1 = new StringBuilder();
            // Example: an instruction at 0x1a starts the row as "0x1a\t", and its bytes are
            // appended after that.
            builder1.append("0x").append(addr).append("\t");

            Operand[] bytes = instr.getBytes();
            for (int j = 0; j < bytes.length; j++) {
                // The default text is the raw byte with no zero padding: 5 shows as "0x5" and 0xfe
                // as "0xfe".
                String symbolOrHex = "0x" + Integer.toHexString(bytes[j].getValue());
                // True when any operand kind is "#immed". In that case no byte of the instruction
                // is replaced by a symbol, including an address byte next to the immediate, as in
                // MOV direct,#immed.
                boolean immediate = List.of(instr.getOperands()).stream().anyMatch(op -> op.equals("#immed"));
                // A relative offset is always the last byte and is no address, so it stays raw.
                boolean offset = j == bytes.length - 1 && List.of(instr.getOperands()).contains("offset");
                // Replacement uses the value of each single byte, so for a two-byte address such
                // as in LJMP, the high and low bytes are each looked up on their own, not as the
                // 16-bit address. Example: CJNE A,direct,offset with bytes 30 and fe looks up "30"
                // only; "fe" stays raw because it is the last byte and an offset.
                if (!immediate && !offset) {
                    // A match is shown with a leading underscore: a symbol named counter under key
                    // "30" gives "_counter".
                    if (getAddressToSymbol().get(Integer.toHexString(bytes[j].getValue())) != null)
                        symbolOrHex = "_" + getAddressToSymbol().get(Integer.toHexString(bytes[j].getValue()));
                }

                builder1.append(symbolOrHex).append("\t");
            }

            String instruction = builder1.toString();

            // Second column: the mnemonic and operand kinds come from the opcode table, not from
            // operand values; values appear only in the instruction column.
            StringBuilder builder2 = new StringBuilder(instr.getMnemonic());
            builder2.append("\t");

            String[] ops = instr.getOperands();
            // Each kind ends with a tab. The RESERVED case has one empty kind, giving
            // "RESERVED\t\t".
            for (int j = 0; j < ops.length; j++) {
                builder2.append(ops[j]).append("\t");
            }

            String mnemonic = builder2.toString();

            DisassembledSimpleView view = new DisassembledSimpleView(placeInC, instruction, mnemonic);
            // Rows are inserted in sorted order, so iteration over the returned LinkedHashMap runs
            // from the lowest address up.
            views.put(addr, view);
        });

        return views;
    }

    /**
     * Precondition: memory[addr] is non-null, since Integer.toHexString unboxes it; disassemble
     * checks this before calling. Operand bytes are read from addr + 1 and addr + 2 whether or not
     * a record loaded them, and the Operand constructor turns a null into 0.
     */
    private Instruction disassembleInstruction(int addr) {
        // Gives lowercase hex with no leading zero, the form every case label below uses: value
        // 0x0a matches "a", never "0a".
        String code = Integer.toHexString(memory[addr]);

        // Each case sets the length, mnemonic, operand bytes and operand kinds of one opcode,
        // following the MCS-51 opcode map. The cases cover every value from 0x00 to 0xFF.
        return switch (code) {
            // NOP takes no operand byte, so both arrays are empty and the next opcode is read from
            // addr + 1.
            case "0" -> {
                yield new Instruction(code, 1, "NOP", new Operand[]{}, new String[]{});
            }
            // AJMP appears under eight opcodes (01, 21, 41 and so on up to E1) because in the
            // MCS-51 encoding the top three bits of the opcode are bits 10 to 8 of the target.
            // Only the low byte is kept as an operand here, and no target address is computed.
            case "1" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            // LJMP keeps both address bytes in file order, high byte first as MCS-51 encodes it.
            // Bytes 02 12 34 give bytes[0] 0x12 and bytes[1] 0x34 for a target of 0x1234, which is
            // not combined here.
            case "2" -> {
                yield new Instruction(code, 3, "LJMP", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"addr16"});
            }
            case "3" -> {
                yield new Instruction(code, 1, "RR", new Operand[]{}, new String[]{"A"});
            }
            case "4" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"A"});
            }
            // A direct operand is one byte naming an internal RAM or SFR address, so the display
            // code tries it against the symbol map.
            case "5" -> {
                yield new Instruction(code, 2, "INC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct"});
            }
            // Indirect and register forms such as @R0 and R0 to R7 are coded inside the opcode
            // itself, so these are one-byte instructions that carry only an operand kind.
            case "6" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"@R0"});
            }
            case "7" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"@R1"});
            }
            case "8" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R0"});
            }
            case "9" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R1"});
            }
            case "a" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R2"});
            }
            case "b" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R3"});
            }
            case "c" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R4"});
            }
            case "d" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R5"});
            }
            case "e" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R6"});
            }
            case "f" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"R7"});
            }
            // JBC reads two bytes: a bit address flagged true, then a relative offset. The offset
            // is the last byte, which the display keeps raw.
            case "10" -> {
                yield new Instruction(code, 3, "JBC", new Operand[]{new Operand(memory[addr + 1], true), new Operand(memory[addr + 2], false)}, new String[]{"bit", "offset"});
            }
            // ACALL mirrors AJMP: eight opcodes ending in 1 with an odd high nibble, each carrying
            // three target address bits, and one kept byte.
            case "11" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "12" -> {
                yield new Instruction(code, 3, "LCALL", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"addr16"});
            }
            case "13" -> {
                yield new Instruction(code, 1, "RRC", new Operand[]{}, new String[]{"A"});
            }
            case "14" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"A"});
            }
            case "15" -> {
                yield new Instruction(code, 2, "DEC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct"});
            }
            case "16" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"@R0"});
            }
            case "17" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"@R1"});
            }
            case "18" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R0"});
            }
            case "19" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R1"});
            }
            case "1a" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R2"});
            }
            case "1b" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R3"});
            }
            case "1c" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R4"});
            }
            case "1d" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R5"});
            }
            case "1e" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R6"});
            }
            case "1f" -> {
                yield new Instruction(code, 1, "DEC", new Operand[]{}, new String[]{"R7"});
            }
            case "20" -> {
                yield new Instruction(code, 3, "JB", new Operand[]{new Operand(memory[addr + 1], true), new Operand(memory[addr + 2], false)}, new String[]{"bit", "offset"});
            }
            case "21" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "22" -> {
                yield new Instruction(code, 1, "RET", new Operand[]{}, new String[]{});
            }
            case "23" -> {
                yield new Instruction(code, 1, "RL", new Operand[]{}, new String[]{"A"});
            }
            // #immed marks the byte as a literal value, so in the display no byte of this
            // instruction is replaced by a symbol; getVariables still looks it up.
            case "24" -> {
                yield new Instruction(code, 2, "ADD", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "25" -> {
                yield new Instruction(code, 2, "ADD", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "26" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "27" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "28" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "29" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "2a" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "2b" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "2c" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "2d" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "2e" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "2f" -> {
                yield new Instruction(code, 1, "ADD", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "30" -> {
                yield new Instruction(code, 3, "JNB", new Operand[]{new Operand(memory[addr + 1], true), new Operand(memory[addr + 2], false)}, new String[]{"bit", "offset"});
            }
            case "31" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "32" -> {
                yield new Instruction(code, 1, "RETI", new Operand[]{}, new String[]{});
            }
            case "33" -> {
                yield new Instruction(code, 1, "RLC", new Operand[]{}, new String[]{"A"});
            }
            case "34" -> {
                yield new Instruction(code, 2, "ADDC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "35" -> {
                yield new Instruction(code, 2, "ADDC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "36" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "37" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "38" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "39" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "3a" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "3b" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "3c" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "3d" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "3e" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "3f" -> {
                yield new Instruction(code, 1, "ADDC", new Operand[]{}, new String[]{"A", "R7"});
            }
            // Conditional jumps that take only an offset keep one signed byte relative to the next
            // instruction; for example, 0xfe means -2. It is stored and shown unsigned, as 254 and
            // "0xfe".
            case "40" -> {
                yield new Instruction(code, 2, "JC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"offset"});
            }
            case "41" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "42" -> {
                yield new Instruction(code, 2, "ORL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "A"});
            }
            case "43" -> {
                yield new Instruction(code, 3, "ORL", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "#immed"});
            }
            case "44" -> {
                yield new Instruction(code, 2, "ORL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "45" -> {
                yield new Instruction(code, 2, "ORL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "46" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "47" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "48" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "49" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "4a" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "4b" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "4c" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "4d" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "4e" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "4f" -> {
                yield new Instruction(code, 1, "ORL", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "50" -> {
                yield new Instruction(code, 2, "JNC", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"offset"});
            }
            case "51" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "52" -> {
                yield new Instruction(code, 2, "ANL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "A"});
            }
            case "53" -> {
                yield new Instruction(code, 3, "ANL", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "#immed"});
            }
            case "54" -> {
                yield new Instruction(code, 2, "ANL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "55" -> {
                yield new Instruction(code, 2, "ANL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "56" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "57" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "58" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "59" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "5a" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "5b" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "5c" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "5d" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "5e" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "5f" -> {
                yield new Instruction(code, 1, "ANL", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "60" -> {
                yield new Instruction(code, 2, "JZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"offset"});
            }
            case "61" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "62" -> {
                yield new Instruction(code, 2, "XRL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "A"});
            }
            case "63" -> {
                yield new Instruction(code, 3, "XRL", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "#immed"});
            }
            case "64" -> {
                yield new Instruction(code, 2, "XRL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "65" -> {
                yield new Instruction(code, 2, "XRL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "66" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "67" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "68" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "69" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "6a" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "6b" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "6c" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "6d" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "6e" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "6f" -> {
                yield new Instruction(code, 1, "XRL", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "70" -> {
                yield new Instruction(code, 2, "JNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"offset"});
            }
            case "71" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            // The byte is a bit address, so its Operand is flagged true. The display still looks
            // it up in the same symbol map as byte addresses.
            case "72" -> {
                yield new Instruction(code, 2, "ORL", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"C", "bit"});
            }
            // The target comes from registers at run time, so there is no operand byte and no
            // static target.
            case "73" -> {
                yield new Instruction(code, 1, "JMP", new Operand[]{}, new String[]{"@A+DPTR"});
            }
            case "74" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            // MOV direct,#immed keeps the direct address in bytes[0] and the literal in bytes[1].
            // Because one operand kind is #immed, neither byte gets a symbol in the view.
            case "75" -> {
                yield new Instruction(code, 3, "MOV", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "#immed"});
            }
            case "76" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"@R0", "#immed"});
            }
            case "77" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"@R1", "#immed"});
            }
            case "78" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R0", "#immed"});
            }
            case "79" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R1", "#immed"});
            }
            case "7a" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R2", "#immed"});
            }
            case "7b" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R3", "#immed"});
            }
            case "7c" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R4", "#immed"});
            }
            case "7d" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R5", "#immed"});
            }
            case "7e" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R6", "#immed"});
            }
            case "7f" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R7", "#immed"});
            }
            case "80" -> {
                yield new Instruction(code, 2, "SJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"offset"});
            }
            case "81" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "82" -> {
                yield new Instruction(code, 2, "ANL", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"C", "bit"});
            }
            case "83" -> {
                yield new Instruction(code, 1, "MOVC", new Operand[]{}, new String[]{"A", "@A+PC"});
            }
            case "84" -> {
                yield new Instruction(code, 1, "DIV", new Operand[]{}, new String[]{"AB"});
            }
            // In the MCS-51 encoding of MOV direct,direct, the byte after the opcode is the source
            // and the next one is the destination, while the kinds are listed destination first.
            // bytes keeps file order, so bytes[0] is the source address.
            case "85" -> {
                yield new Instruction(code, 3, "MOV", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "direct"});
            }
            case "86" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "@R0"});
            }
            case "87" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "@R1"});
            }
            case "88" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R0"});
            }
            case "89" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R1"});
            }
            case "8a" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R2"});
            }
            case "8b" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R3"});
            }
            case "8c" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R4"});
            }
            case "8d" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R5"});
            }
            case "8e" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R6"});
            }
            case "8f" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "R7"});
            }
            // MOV DPTR,#immed carries a 16-bit literal as two bytes, high then low. They stay
            // separate Operands and, being immediate, are never replaced by symbols.
            case "90" -> {
                yield new Instruction(code, 3, "MOV", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"DPTR", "#immed"});
            }
            case "91" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "92" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"bit", "C"});
            }
            case "93" -> {
                yield new Instruction(code, 1, "MOVC", new Operand[]{}, new String[]{"A", "@A+DPTR"});
            }
            case "94" -> {
                yield new Instruction(code, 2, "SUBB", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "#immed"});
            }
            case "95" -> {
                yield new Instruction(code, 2, "SUBB", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "96" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "97" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "98" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "99" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "9a" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "9b" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "9c" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "9d" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "9e" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "9f" -> {
                yield new Instruction(code, 1, "SUBB", new Operand[]{}, new String[]{"A", "R7"});
            }
            // /bit means the bit is complemented before use. The stored byte is the plain bit
            // address, so it is flagged true just like bit.
            case "a0" -> {
                yield new Instruction(code, 2, "ORL", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"C", "/bit"});
            }
            case "a1" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "a2" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"C", "bit"});
            }
            case "a3" -> {
                yield new Instruction(code, 1, "INC", new Operand[]{}, new String[]{"DPTR"});
            }
            case "a4" -> {
                yield new Instruction(code, 1, "MUL", new Operand[]{}, new String[]{"AB"});
            }
            // 0xA5 has no instruction in the standard set. It is decoded as a one-byte RESERVED
            // entry with a single empty operand kind, so the walk keeps going instead of throwing.
            case "a5" -> {
                yield new Instruction(code, 1, "RESERVED", new Operand[]{}, new String[]{""});
            }
            case "a6" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"@R0", "direct"});
            }
            case "a7" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"@R1", "direct"});
            }
            case "a8" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R0", "direct"});
            }
            case "a9" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R1", "direct"});
            }
            case "aa" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R2", "direct"});
            }
            case "ab" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R3", "direct"});
            }
            case "ac" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R4", "direct"});
            }
            case "ad" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R5", "direct"});
            }
            case "ae" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R6", "direct"});
            }
            case "af" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R7", "direct"});
            }
            case "b0" -> {
                yield new Instruction(code, 2, "ANL", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"C", "/bit"});
            }
            case "b1" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "b2" -> {
                yield new Instruction(code, 2, "CPL", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"bit"});
            }
            case "b3" -> {
                yield new Instruction(code, 1, "CPL", new Operand[]{}, new String[]{"C"});
            }
            // CJNE takes three operand kinds but two bytes: the compared value or address, then
            // the offset. Example: b4 05 fc gives bytes 0x05 and 0xfc, both shown raw because one
            // kind is #immed.
            case "b4" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"A", "#immed", "offset"});
            }
            case "b5" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"A", "direct", "offset"});
            }
            case "b6" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"@R0", "#immed", "offset"});
            }
            case "b7" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"@R1", "#immed", "offset"});
            }
            case "b8" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R0", "#immed", "offset"});
            }
            case "b9" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R1", "#immed", "offset"});
            }
            case "ba" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R2", "#immed", "offset"});
            }
            case "bb" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R3", "#immed", "offset"});
            }
            case "bc" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R4", "#immed", "offset"});
            }
            case "bd" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R5", "#immed", "offset"});
            }
            case "be" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R6", "#immed", "offset"});
            }
            case "bf" -> {
                yield new Instruction(code, 3, "CJNE", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"R7", "#immed", "offset"});
            }
            case "c0" -> {
                yield new Instruction(code, 2, "PUSH", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct"});
            }
            case "c1" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "c2" -> {
                yield new Instruction(code, 2, "CLR", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"bit"});
            }
            case "c3" -> {
                yield new Instruction(code, 1, "CLR", new Operand[]{}, new String[]{"C"});
            }
            case "c4" -> {
                yield new Instruction(code, 1, "SWAP", new Operand[]{}, new String[]{"A"});
            }
            case "c5" -> {
                yield new Instruction(code, 2, "XCH", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "c6" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "c7" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "c8" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "c9" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "ca" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "cb" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "cc" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "cd" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "ce" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "cf" -> {
                yield new Instruction(code, 1, "XCH", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "d0" -> {
                yield new Instruction(code, 2, "POP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct"});
            }
            case "d1" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "d2" -> {
                yield new Instruction(code, 2, "SETB", new Operand[]{new Operand(memory[addr + 1], true)}, new String[]{"bit"});
            }
            case "d3" -> {
                yield new Instruction(code, 1, "SETB", new Operand[]{}, new String[]{"C"});
            }
            case "d4" -> {
                yield new Instruction(code, 1, "DA", new Operand[]{}, new String[]{"A"});
            }
            // In DJNZ direct,offset, the direct byte may get a symbol in the view, but the final
            // offset byte does not.
            case "d5" -> {
                yield new Instruction(code, 3, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false), new Operand(memory[addr + 2], false)}, new String[]{"direct", "offset"});
            }
            case "d6" -> {
                yield new Instruction(code, 1, "XCHD", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "d7" -> {
                yield new Instruction(code, 1, "XCHD", new Operand[]{}, new String[]{"A", "@R1"});
            }
            // Register forms of DJNZ code the register in the opcode, leaving one offset byte and
            // a length of 2.
            case "d8" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R0", "offset"});
            }
            case "d9" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R1", "offset"});
            }
            case "da" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R2", "offset"});
            }
            case "db" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R3", "offset"});
            }
            case "dc" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R4", "offset"});
            }
            case "dd" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R5", "offset"});
            }
            case "de" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R6", "offset"});
            }
            case "df" -> {
                yield new Instruction(code, 2, "DJNZ", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"R7", "offset"});
            }
            // MOVX moves data to or from external memory through DPTR or R0/R1, so none of its
            // forms has an operand byte.
            case "e0" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"A", "@DPTR"});
            }
            case "e1" -> {
                yield new Instruction(code, 2, "AJMP", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "e2" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "e3" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "e4" -> {
                yield new Instruction(code, 1, "CLR", new Operand[]{}, new String[]{"A"});
            }
            case "e5" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"A", "direct"});
            }
            case "e6" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "@R0"});
            }
            case "e7" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "@R1"});
            }
            case "e8" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R0"});
            }
            case "e9" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R1"});
            }
            case "ea" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R2"});
            }
            case "eb" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R3"});
            }
            case "ec" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R4"});
            }
            case "ed" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R5"});
            }
            case "ee" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R6"});
            }
            case "ef" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"A", "R7"});
            }
            case "f0" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"DPTR", "A"});
            }
            case "f1" -> {
                yield new Instruction(code, 2, "ACALL", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"addr11"});
            }
            case "f2" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"@R0", "A"});
            }
            case "f3" -> {
                yield new Instruction(code, 1, "MOVX", new Operand[]{}, new String[]{"@R1", "A"});
            }
            case "f4" -> {
                yield new Instruction(code, 1, "CPL", new Operand[]{}, new String[]{"A"});
            }
            case "f5" -> {
                yield new Instruction(code, 2, "MOV", new Operand[]{new Operand(memory[addr + 1], false)}, new String[]{"direct", "A"});
            }
            case "f6" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"@R0", "A"});
            }
            case "f7" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"@R1", "A"});
            }
            case "f8" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R0", "A"});
            }
            case "f9" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R1", "A"});
            }
            case "fa" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R2", "A"});
            }
            case "fb" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R3", "A"});
            }
            case "fc" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R4", "A"});
            }
            case "fd" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R5", "A"});
            }
            case "fe" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R6", "A"});
            }
            // Last of the 256 opcode values. Every value handleHex stores is masked to 0..255 and
            // so has a case above.
            case "ff" -> {
                yield new Instruction(code, 1, "MOV", new Operand[]{}, new String[]{"R7", "A"});
            }
            // Reachable only for a value outside 0x00..0xFF, which handleHex does not store.
            default -> throw new IllegalStateException("Illegal instruction hex code");
        };

    }

    /**
     * Merges the symbol maps of every decoded instruction in ascending address order. When two
     * instructions reference the same symbol, putAll lets the later one win, so the Operand kept
     * comes from the highest address that uses it. Example: a symbol under key "30" used at 0x10
     * and at 0x40 keeps the Operand from 0x40.
     */
    private Map<String, Operand> getAllVariables() {
        Map<String, Operand> vars = new HashMap<>();
        Map<String, Instruction> map = getAddressToInstruction();
        List<String> list = new ArrayList<String>(map.keySet());
        for (int i = 0; i < list.size(); i++)
            vars.putAll(getVariables(map.get(list.get(i))));
        return vars;
    }

    /**
     * Unlike the view code, this looks up every operand byte, including #immed literals and
     * offsets, so a literal or offset whose value equals a symbol's address also lands in the
     * result. Keys are symbol names without the underscore the view adds.
     */
    private Map<String, Operand> getVariables(Instruction instruction) {
        Map<String, Operand> map = new HashMap<>();
        Map<String, String> addrToSymbol = getAddressToSymbol();
        for (var op: instruction.getBytes()){
            // Values are 0..255, so only symbols whose parser key has one or two hex digits can
            // match.
            String hex = Integer.toHexString(op.getValue());
            if (addrToSymbol.get(hex) != null) {
                // When two bytes of one instruction name the same symbol, the later Operand is
                // kept.
                map.put(addrToSymbol.get(hex), op);
            }
        }
        return map;
    }

    /**
     * Public, and called by the constructor before anything else. Lines are processed in file
     * order, so when two records cover the same address, the later one wins. Each line is taken as
     * a record whose first character is the start mark; that character is not itself checked.
     */
    public void handleHex(File file) {
        // try-with-resources closes the reader whether the loop ends normally or through the
        // checksum exception.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Intel HEX record: ':' length(2) address(4) type(2) data(2*length) checksum(2)
            br.lines().forEach(line -> {
                // The byte count drives every later offset: data ends at 9 + 2 × length, and the
                // checksum takes two more characters. Example: a length of 02 puts the data at
                // 9..13 and the checksum at 13..15.
                int dataLength = HexFormat.of().parseHex(line.substring(1, 3))[0] & 0xFF;
                // Two address bytes, high first, which are combined below into the load address.
                byte[] addressBytes = HexFormat.of().parseHex(line.substring(3, 7));
                // The record type is parsed as a decimal string, so "01" gives 1. Only data
                // records (type 00) are loaded; end of file and address records are not code.
                boolean endOfFile = Integer.valueOf(line.substring(7, 9)) == 1;
                if (endOfFile || !line.startsWith("00", 7))
                    return;

                // Data characters are turned into bytes two characters at a time, so a length of n
                // yields n bytes.
                byte[] data = HexFormat.of().parseHex(line.substring(9, 9 + dataLength * 2));
                byte crc = HexFormat.of().parseHex(line.substring(9 + dataLength * 2, 9 + dataLength * 2 + 2))[0];

                // Spans from the byte count through the checksum, leaving out the start mark, as
                // the checksum rule requires.
                byte[] recordBytes = HexFormat.of().parseHex(line.substring(1, 9 + dataLength * 2 + 2));
                // Byte arithmetic wraps modulo 256, which is the sum the Intel HEX checksum uses.
                // Example: the record :02000000740585 sums 02+00+00+00+74+05 = 0x7B; adding 0x85
                // makes 0x100, which wraps to 0.
                byte sum = 0x00;
                for (byte b : recordBytes)
                    sum += b;
                // A record that fails the checksum stops the loading.
                if (sum != 0)
                    throw new IllegalStateException("Wrong checksum: " + line);

                // Big-endian: address bytes 01 20 give 0x0120.
                int address = (0xFF & addressBytes[1]) | ((0xFF & addressBytes[0]) << 8);
                for (int i = 0; i < data.length; i++) {
                    // Masking with 0xFF turns the signed Java byte into 0..255, so 0x85 is stored
                    // as 133 rather than -123. disassembleInstruction relies on that range for its
                    // hex keys.
                    memory[address + i] = 0xFF & data[i];
                }
            });
        } catch (IOException ioe) {
            // The error is only printed, and the constructor then goes on with whatever memory
            // holds.
            ioe.printStackTrace();
        }
    }

    /**
     * Row text per address, with unpadded lowercase hex keys in ascending order; built once in the
     * constructor.
     */
    public Map<String, DisassembledSimpleView> getDisassembledText() {
        return views;
    }

    /**
     * Returns the field itself rather than a copy, so a change by one caller is visible to every
     * later caller. Keys are padded to an even number of hex digits.
     */
    public Map<String, Instruction> getAddressToInstruction() {
        return addressToInstruction;
    }

    /**
     * The parser's map as handed over in the constructor; the display code and the variable code
     * read it through this getter.
     */
    public Map<String, String> getAddressToSymbol() {
        return addressToSymbol;
    }

    /**
     * Symbol name to Operand, gathered during construction by getAllVariables.
     */
    public Map<String, Operand> getVariables() {
        return variables;
    }
}
