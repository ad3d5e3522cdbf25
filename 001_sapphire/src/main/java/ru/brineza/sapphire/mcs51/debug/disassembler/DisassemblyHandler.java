/*
 * Runs as a command that loads the first workspace project's build output for its active
 * configuration. It parses the project's .cdb debug file, disassembles the matching .hex file with
 * that parser, and flattens the result into one text block. A map tags each line of that text as a
 * C source place (P), an instruction (I) or a mnemonic (M). The static field holds the instance
 * that last ran execute, and the query methods read the parser and disassembler built there, so
 * execute must run before they are used. Setting the current address normalizes it and then
 * notifies the registered redraw listeners.
 */
package ru.brineza.sapphire.mcs51.debug.disassembler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import ru.brineza.debug.view.disassembler.IDisassemblerHandler;

public class DisassemblyHandler extends AbstractHandler implements IDisassemblerHandler {
    /**
     * Placeholder shown until execute replaces it with the disassembly.
     */
    private String disassembledText = "waiting for info";
    private Map<Integer, String> ipmMap = new HashMap<>();
    private CDBParser parser;
    /**
     * Address key in the form setCurrentInstructionAddress produces: even-length, lowercase hex.
     */
    private String currentInstruction = "0";
    private Disassembler disassembler;
    private List<Listener> redrawListeners = new ArrayList<>();
    private static DisassemblyHandler disassembleHandler;

    /**
     * Lazily creates a handler if none is stored; that instance has no parser or disassembler
     * until execute runs on it.
     */
    public static DisassemblyHandler getDisassemblerSingleton() {
        if (disassembleHandler == null) {
            disassembleHandler = new DisassemblyHandler();
        }
        return disassembleHandler;
    }

    /**
     * Replaces the shared instance outright; execute calls this so the instance it runs on becomes
     * the one the views reach.
     */
    public static DisassemblyHandler getNewDisassemblerSingleton(DisassemblyHandler h) {
        disassembleHandler = h;
        return disassembleHandler;
    }
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        System.out.println("Get singleton");
        DisassemblyHandler.getNewDisassemblerSingleton(this);
        IProject[] projs = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        // Uses the first project in workspace order, not the selected one; an empty workspace
        // throws.
        IProject proj = projs.length > 0 ? projs[0] : null;
        if (proj == null) {
            throw new IllegalStateException(
                    "Please select your project");
        }

        String confName = ManagedBuildManager.getBuildInfo(proj).getConfigurationName();


        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        String worksPath = workspace.getRoot().getLocation().toString();
        System.out.println("Get path to cdb");
        // Example path: the workspace root, then Proj, then the configuration name (such as
        // Debug), then Proj.cdb.
        String cdb = worksPath + File.separator + proj.getName() + File.separator + confName
                + File.separator + proj.getName() + ".cdb";


        File cdbFile = new File(cdb);


        // The parser is filled before the Disassembler is built, because the Disassembler receives
        // it.
        parser =  new CDBParser();
        System.out.println("Parsing cdb");
        parser.parse(cdbFile);

        String hex = worksPath + File.separator + proj.getName() + File.separator + confName
                + File.separator + proj.getName() + ".hex";


        File hexFile = new File(hex);

        System.out.println("Starting disassembler");
        disassembler = new Disassembler(hexFile, parser);

        // A fresh map keeps a repeated execute from leaving stale tags past the end of the new
        // text.
        ipmMap = new HashMap<>();

        // Each output line is tagged as C source place (P), instruction (I) or mnemonic (M)
        StringBuilder sb = new StringBuilder();
        int label = 0;
        for (Disassembler.DisassembledSimpleView dsv: disassembler.getDisassembledText().values()) {
            if (dsv.getPlaceInC() != null) {
                sb.append(dsv.getPlaceInC()).append(System.lineSeparator());
                getIpmMap().put(label, "P");
                label++;
            }
            sb.append(dsv.getInstruction()).append(System.lineSeparator());
            getIpmMap().put(label, "I");
            label++;
            sb.append(dsv.getMnemonic()).append(System.lineSeparator());
            getIpmMap().put(label, "M");
            label++;
        }
        disassembledText = sb.toString();
        return null;
    }

    @Override
    public Map<String, Disassembler.Operand> getLocalVariables() {
        System.out.println("Get local variables");
        Map<String, Disassembler.Operand> variables = new HashMap<>();
        Map<String, Disassembler.Instruction> instructions = disassembler.getAddressToInstruction();
        List<String> addresses = new ArrayList<>(instructions.keySet());
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).equals(currentInstruction)) {
                if (i>1) {
                    variables.putAll(getVariables(instructions.get(addresses.get(i - 1))));
                    variables.putAll(getVariables(instructions.get(addresses.get(i - 2))));
                }
                variables.putAll(getVariables(instructions.get(addresses.get(i))));

                if ((i < addresses.size()-1)) {
                    variables.putAll(getVariables(instructions.get(addresses.get(i + 1))));
                }

            }
        }
        return variables;
    }

    /**
     * Each operand value is rendered as lowercase hex without leading zeros (10 becomes "a") and
     * used as the key into addressToSymbol. Operands with no matching symbol are skipped.
     */
    private Map<String, Disassembler.Operand> getVariables(Disassembler.Instruction instruction) {
        System.out.println("Get variables");
        Map<String, Disassembler.Operand> res = new HashMap<>();
        Map<String, String> addressToSymbol = disassembler.getAddressToSymbol();
        for (Disassembler.Operand op : instruction.getBytes()) {
            String v = Integer.toHexString(op.getValue());
            if (addressToSymbol.get(v) != null) {
                res.put(addressToSymbol.get(v), op);
            }
        }
        return res;
    }

    public Disassembler.Operand getOperand(String symbol) {
        return disassembler.getVariables().get(symbol);
    }
    /**
     * Throws if execute has not run; returns null when the parser has no address for that file and
     * line.
     */
    public String getAddressFromFileAndLineNumber(String c_src_file, String line) {
        System.out.println(c_src_file);
        System.out.println(line);
        if (parser == null) {
            throw new IllegalStateException(
                    "No CDBParser was used");
        }
        System.out.println(parser);
        System.out.println(parser.getAddressInSourceFile());
        System.out.println(parser.getAddressInSourceCode());
        return parser.getAddressAssociatedWithLineInC(c_src_file, line).orElse(null);
    }

    @Override
    public String getDisassembledText() {
        System.out.println("getDisassembledText");
        return disassembledText;
    }

    @Override
    public Map<Integer, String> getIpmMap() {
        return ipmMap;
    }

    @Override
    public Disassembler.Instruction getCurrentInstruction() {
        System.out.println("Get current instruction");
        return disassembler.getAddressToInstruction().get(currentInstruction);
    }

    /**
     * Returns the successor in key-set order, or null when the current address is last or absent.
     */
    public Disassembler.Instruction getNextInstruction() {
        System.out.println("Get next instruction");
        Map<String, Disassembler.Instruction> instructions = disassembler.getAddressToInstruction();
        List<String> addresses = new ArrayList<>(instructions.keySet());
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).equals(currentInstruction) && i+1 < addresses.size()) {
                return instructions.get(addresses.get(i+1));
            }
        }
        return null;
    }

    public CDBParser.ADDR_SPACE getAddrSpaceForVariable(String funcName) {
        return parser.getAddrSpaceForVariable(funcName);
    }

    @Override
    public String getCurrentInstructionAddress() {
        return currentInstruction;
    }

    @Override
    public void setCurrentInstructionAddress(String addr) {
        System.out.println("Set current instruction: " + addr);
        // parseHex needs an even length, so "abc" is padded to "0abc". Re-formatting lowercases
        // the result, so "ABC" becomes "0abc". Non-hex characters make parseHex throw before any
        // state changes.
        if (addr.length() % 2 != 0) {addr = "0" + addr;}
        HexFormat hexFormat = HexFormat.of();
        byte[] bytes = hexFormat.parseHex(addr);
        String formattedString = hexFormat.formatHex(bytes);
        System.out.println("formatted: " + formattedString);
        currentInstruction = formattedString;


        // Listeners run synchronously on the caller's thread, each with a new empty Event.
        for (Listener r: redrawListeners) {
            System.out.println("attempt to redraw");
            r.handleEvent(new Event());
        }
    }

    @Override
    public void addRedrawListener(Listener listener) {
        redrawListeners.add(listener);
    }

    @Override
    public void removeRedrawListener(Listener listener) {
        redrawListeners.remove(listener);
    }
}
