/*
 * Presents one debug stack frame for a running MCS-51 program, holding a list of variables and a
 * list of registers that the Eclipse debug views read through getVariables. The constructor
 * creates the register entries, each starting at "0". cycle refreshes both lists. It first reports
 * the current PC to the disassembly handler, then rebuilds the variables from that handler's
 * locals and from any Expressions-view watch that names a known operand. It then reads each value
 * from target memory through AdapterHelper according to the variable's address space. Stepping,
 * resuming, suspending and terminating are passed straight to the owning thread.
 */
package ru.brineza.sapphire.debug.customadapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

import ru.brineza.sapphire.mcs51.debug.disassembler.CDBParser;
import ru.brineza.sapphire.mcs51.debug.disassembler.Disassembler;
import ru.brineza.sapphire.mcs51.debug.disassembler.DisassemblyHandler;

public class CustomAdapterStackFrame extends CustomAdapterDebugElement implements IStackFrame {

    /**
     * Owning thread; every can/is query and every run-control action on this frame is answered by
     * it.
     */
    private CustomAdapterThread thread;
    /**
     * Rebuilt as a new list on each cycle call, so callers of getVariables see the values from the
     * most recent refresh.
     */
    private List<IVariable> vars = new ArrayList<>();
    /**
     * Filled once in the constructor from registerMap and reused afterwards; cycle only updates
     * the values of these entries.
     */
    private List<IVariable> regs = new ArrayList<>();
    private final DisassemblyHandler disassembler;
    /**
     * Maps each register's display name to the address string later handed to
     * AdapterHelper.readRegister. Collectors.toMap would throw IllegalStateException on a repeated
     * key, and it gives no fixed order, so the register order in the view is not guaranteed.
     */
    private final Map<String, String> registerMap =
            Stream.of(new String[][] {
                    {"PC", "ffef"},
                    {"A", "e0"},
                    {"B", "f0"},
                    {"DPTR", "8382"},
                    {"R0", "00"},
                    {"R1", "01"},
                    {"R2", "02"},
                    {"R3", "03"},
                    {"R4", "04"},
                    {"R5", "05"},
                    {"R6", "06"},
                    {"R7", "07"},
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Must be built after the thread has a debug target, since super is given
     * thread.getDebugTarget().
     */
    public CustomAdapterStackFrame(CustomAdapterThread thread, DisassemblyHandler disassembler) {
        super(thread.getDebugTarget());
        this.thread = thread;
        this.disassembler = disassembler;

        this.vars = new ArrayList<>();
        // Adds all 12 registers, so hasVariables is true even before the first cycle.
        this.registerMap.forEach((name, addr) -> {
            CustomAdapterVariable v = new CustomAdapterVariable(getDebugTarget(), getLaunch(), name, addr);
            v.setValue("0");
            regs.add(v);
        });
    }

    @Override
    public boolean canStepInto() {
        return this.thread.canStepInto();
    }

    @Override
    public boolean canStepOver() {
        return this.thread.canStepOver();
    }

    @Override
    public boolean canStepReturn() {
        return this.thread.canStepReturn();
    }

    @Override
    public boolean isStepping() {
        return this.thread.isStepping();
    }

    @Override
    public void stepInto() throws DebugException {
        this.thread.stepInto();
    }

    @Override
    public void stepOver() throws DebugException {
        this.thread.stepOver();
    }

    @Override
    public void stepReturn() throws DebugException {
        this.thread.stepReturn();
    }

    @Override
    public boolean canResume() {
        return this.thread.canResume();
    }

    @Override
    public boolean canSuspend() {
        return this.thread.canSuspend();
    }

    @Override
    public boolean isSuspended() {
        return this.thread.isSuspended();
    }

    @Override
    public void resume() throws DebugException {
        this.thread.resume();
    }

    public void cycle() {
        // The PC is formatted as lowercase hex without padding, e.g. 0x1A becomes "1a", and that
        // text is what the handler receives as the current address.
        this.disassembler.setCurrentInstructionAddress(Integer.toHexString(AdapterHelper.readPCRegister()));

        // Query local variables from parser
        // TODO: this should be improved. We should do a diff
        // of vars and local vars and only create what we need
        vars = new ArrayList<>();
        // Operand values become hex address strings, e.g. 48 becomes "30". The empty value is a
        // placeholder until the switch below reads memory.
        disassembler.getLocalVariables().forEach((name, operand) -> {
            CustomAdapterVariable localVar = new CustomAdapterVariable(getDebugTarget(), getLaunch(), name,
                    Integer.toHexString(operand.getValue()));
            localVar.setValue("");
            vars.add(localVar);
        });

        // Query watches from expression view
        // and set their values (they should be global vars)
        IExpression[] expressions = DebugPlugin.getDefault().getExpressionManager().getExpressions();
        for (IExpression exp: expressions) {
            String potentialLabel = exp.getExpressionText();
            Disassembler.Operand op = disassembler.getOperand(potentialLabel);
            if (op != null) {
                CustomAdapterVariable v = new CustomAdapterVariable(getDebugTarget(), getLaunch(), potentialLabel,
                        Integer.toHexString(op.getValue()));
                v.setValue("");
                vars.add(v);
            }

        }

        for (IVariable v: vars) {
            // Guards the cast below, because the read path needs getAddress, which only
            // CustomAdapterVariable provides.
            if (!(v instanceof CustomAdapterVariable)) {
                throw new IllegalStateException("Illegal Adapter Variable Type");
            }
            CustomAdapterVariable adapterVar = (CustomAdapterVariable) v;
            String value;
            // The address space chosen by the disassembler for this name decides which
            // AdapterHelper reader, if any, supplies the value.
            CDBParser.ADDR_SPACE space = disassembler.getAddrSpaceForVariable(adapterVar.getName());
            switch (space) {
                case EXTERNAL_STACK:
                    throw new UnsupportedOperationException("Unimplemented case: " + space);
                case INTERNAL_STACK:
                    throw new UnsupportedOperationException("Unimplemented case: " + space);
                case CODE_STATIC:
                    throw new UnsupportedOperationException("Unimplemented case: " + space);
                case BIT_ADDRESSABLE:
                    throw new UnsupportedOperationException("Unimplemented case: " + space);
                case FUNCTION_OR_UNDEFINED:
                    throw new UnsupportedOperationException("Unimplemented case: " + space);
                case CODE:
                    value = null;
                    break;
                case INTERNAL_RAM_LOWER_128:
                    value = Integer.toHexString(AdapterHelper.readInternalAndSFR(adapterVar.getAddress()));
                    break;
                case EXTERNAL_RAM:
                    value = Integer.toHexString(AdapterHelper.readExternal(adapterVar.getAddress()));
                    break;
                case INTERNAL_RAM:
                    value = Integer.toHexString(AdapterHelper.readInternalAndSFR(adapterVar.getAddress()));
                    break;
                case SFR:
                    value = Integer.toHexString(AdapterHelper.readInternalAndSFR(adapterVar.getAddress()));
                    break;
                case SBIT:
                    // A bit address is split into its containing byte and bit index. For example,
                    // "8b" is 139, so bit = 139 % 8 = 3 and the byte address is 136, or "88". The
                    // value is then (byte >> 3) & 1, shown as "0" or "1".
                    int address = Integer.parseInt(adapterVar.getAddress(), 16);
                    int bit = address % 8;
                    String byteAddr = Integer.toHexString(address - bit);
                    int byteValue = AdapterHelper.readInternalAndSFR(byteAddr);
                    int result = (byteValue >> bit) & 1;
                    value = String.valueOf(result);
                    break;
                case REGISTER:
                    value = Integer.toHexString(AdapterHelper.readInternalAndSFR(adapterVar.getAddress()));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + space);
            }
            // CODE-space variables are skipped here and keep the empty value they were given when
            // created.
            if (value == null) {
                System.out.println("WARNING: variable of type CODE");
                continue;
            }
            adapterVar.setValue(value);
        }
        // special processing for registers which we can not get from instruction parser
        for (IVariable v: regs) {
            if (!(v instanceof CustomAdapterVariable)) {
                throw new IllegalStateException("Illegal Adapter Variable Type");
            }
            CustomAdapterVariable regVar = (CustomAdapterVariable) v;
            // The register value is shown as hex without leading zeros, e.g. 255 becomes "ff".
            String valueText = Integer.toHexString(AdapterHelper.readRegister(regVar.getAddress()));
            regVar.setValue(valueText);
        }
    }

    @Override
    public void suspend() throws DebugException {
        this.thread.suspend();
    }

    @Override
    public boolean canTerminate() {
        return this.thread.canTerminate();
    }

    @Override
    public boolean isTerminated() {
        return this.thread.isTerminated();
    }

    @Override
    public void terminate() throws DebugException {
        this.thread.terminate();
    }

    @Override
    public IThread getThread() {
        return this.thread;
    }

    @Override
    public IVariable[] getVariables() throws DebugException {
        // Copies into a new array, so variables come first and registers after them, and later
        // rebuilds of vars do not change an array already returned.
        List<IVariable> variables = new ArrayList<>();
        variables.addAll(vars);
        variables.addAll(regs);
        return variables.toArray(new IVariable[0]);
    }

    @Override
    public boolean hasVariables() throws DebugException {
        // Because regs is filled in the constructor, this returns true for every frame.
        if (vars.size() + regs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getLineNumber() throws DebugException {
        // -1 tells the debug platform that no source line is available for this frame.
        return -1;
    }

    /**
     * -1 marks the character range as unknown, so no editor selection is made.
     */
    @Override
    public int getCharStart() throws DebugException {
        return -1;
    }

    @Override
    public int getCharEnd() throws DebugException {
        return -1;
    }

    @Override
    public String getName() throws DebugException {
        // Fixed label shown for the frame in the Debug view, whatever the PC is.
        return "Variables";
    }

    @Override
    public IRegisterGroup[] getRegisterGroups() throws DebugException {
        // Registers are exposed as ordinary variables through getVariables rather than as register
        // groups.
        return new IRegisterGroup[0];
    }

    @Override
    public boolean hasRegisterGroups() throws DebugException {
        return false;
    }

}
