/*
 * Debug thread model for the emulator. The constructor loads lib/registers.ini from the bundle
 * into a label-to-hex-address map, builds register variables from gprMap, creates the one stack
 * frame and starts the DebuggingState polling loop. resume, suspend and terminate send a command
 * through AdapterHelper and set requestedState, which the loop turns into currentState and debug
 * events. The step methods, and suspend itself, reread values at once and fire their own suspend
 * events. Only the loop thread writes currentState; both the loop and callers write
 * requestedState.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

import ru.brineza.sapphire.ui.Activator;

public class CustomAdapterThread extends CustomAdapterDebugElement implements IThread {

	private enum State {
		RUNNING, STEPPING, SUSPENDED, TERMINATED
	}
	
	/**
	 * requestedState is what callers ask for, and currentState is what the loop has reached and
	 * reported; volatile lets the loop thread see writes from UI threads between polls.
	 */
	private volatile State requestedState;
	private volatile State currentState;
	
	/**
	 * vars is rebuilt on every renewVariables call, while regs is built once in the constructor
	 * and only has its values refreshed.
	 */
	private List<IVariable> vars = new ArrayList<>();
	private List<IVariable> regs = new ArrayList<>();
	/**
	 * Fixed register list mapping a name to the address passed to readRegister; it holds one
	 * entry, for PC.
	 */
	private final Map<String, String> gprMap = Stream.of(new String[][] {{"PC", "7b1"}}).collect(Collectors.toMap(data -> data[0], data -> data[1]));
	/**
	 * Filled by the constructor: lowercase labels map to addresses as hex strings without a
	 * prefix.
	 */
	private final Map<String, String> registerMap = new HashMap<>();
	
	private Thread thread;
	
	private CustomAdapterStackFrame frame;
	
	public CustomAdapterThread(IDebugTarget target) {
        super(target);
		URL url = FileLocator.find(Activator.bundle, new Path("lib/registers.ini"), null);
		try {
			// Resolves the bundle entry to a file URL so it can be opened as a java.io.File.
			url = FileLocator.toFileURL(url);
			File file = URIUtil.toFile(URIUtil.toURI(url));
			try(BufferedReader br = new BufferedReader(new FileReader(file))) {
			    String line;
			    // Base address added to each entry line until the next "_" header line.
			    String currentAddress = "0";
			    while ((line = br.readLine()) != null) {
			       // Compared before trimming and lowercasing, so the end marker must be exactly
			       // "END" on its own line.
			       if (line.equals("END")) break;
			       
			       // Runs of whitespace become one space and the line is lowercased, so labels are
			       // stored in lower case.
			       line = line.replaceAll("\\s+"," ").trim();
			       line = line.toLowerCase();
			       
			       System.out.println(line);
			       // Header line: "_name" alone resets the base to 0, and "_name 0x80" sets it to
			       // 0x80; more tokens throw. A blank line has one empty token and reaches the
			       // entry check below, which throws. These runtime exceptions escape the
			       // constructor, because only IOException and URISyntaxException are caught.
			       if (line.startsWith("_")) {
			    	   String[] split = line.split(" ");
			    	   if (split.length == 1) {
			    		   currentAddress = "0";
			    	   } else if (split.length == 2) {
			    		   currentAddress = split[1];
			    	   } else throw new IllegalStateException("Register file is corrupted");
			    	   continue;
			       }
			       String[] split = line.split(" ");
			       if (split.length < 2) throw new IllegalStateException("Register file is corrupted");
			       
			       // Token one is the offset and token two the label; any further tokens are
			       // ignored. Long.decode accepts "0x", "#" and octal with a leading 0, so under
			       // base "0x80" the line "0x10 foo" stores foo as "90" (128 + 16 = 144), and an
			       // offset "010" means 8. A bad number throws NumberFormatException out of the
			       // constructor.
			       getRegisterMap().put(split[1], Long.toHexString(Long.decode(currentAddress) + Long.decode(split[0])));
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		System.out.println(getRegisterMap());
		initRegisters();
        
        // The loop starts in SUSPENDED and polls every 300 ms until it reaches TERMINATED.
        // The frame exists before the loop fires its first event.
        frame = new CustomAdapterStackFrame(this);
        thread = new Thread(new DebuggingState());
        thread.start();
        
        this.fireCreationEvent();
	}
	
	/**
	 * Each entry becomes a REGISTER variable with value "0" until the first renewVariables reads
	 * the real one.
	 */
	private void initRegisters() {
		gprMap.forEach((name, addr) -> {
			CustomAdapterVariable v = new CustomAdapterVariable(getDebugTarget(), getLaunch(), name, addr, CustomAdapterVariable.TYPE.REGISTER);
			v.setValue("0");
			regs.add(v);
		});
	}
	
	@Override
	public boolean canResume() {
		return isSuspended();
	}

	/**
	 * Before the loop thread first runs, currentState is null, so this returns true and
	 * isSuspended returns false.
	 */
	@Override
	public boolean canSuspend() {
		if (!isTerminated() && !isSuspended())
			return true;
		return false;
	}

	@Override
	public boolean isSuspended() {
		return State.SUSPENDED.equals(currentState);
	}

	/**
	 * The command goes out first; isSuspended stays true until the next poll, up to 300 ms later,
	 * fires RESUME and sets currentState.
	 */
	@Override
	public void resume() throws DebugException {
		AdapterHelper.sendCommand("resume");
        synchronized (this) {
            requestedState = State.RUNNING;
        }
	}

	/**
	 * Waits 100 ms after the command before reading values, then fires its own CLIENT_REQUEST
	 * suspend. When the loop catches up on the request, it fires a SUSPEND event as well if the
	 * thread was running.
	 */
	@Override
	public void suspend() throws DebugException {
		AdapterHelper.sendCommand("suspend");
		
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		renewVariables();
		
		this.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
        synchronized (this) {
            requestedState = State.SUSPENDED;
        }
	}

	/**
	 * Rebuilds vars from the watch expressions whose text exactly equals a registers.ini label.
	 * Labels are lowercase, so "pc" matches and "PC" does not. It then reads each entry's value,
	 * followed by every register in regs. Each read blocks for up to five seconds, and a failed
	 * read stores a value wrapping null.
	 */
	public void renewVariables() {
		System.out.println("cycle");
		vars = new ArrayList<>();
		IExpression[] expressions = DebugPlugin.getDefault().getExpressionManager().getExpressions();
		for (IExpression exp : expressions) {
			String potentialLabel = exp.getExpressionText();
			final String knownReg = getRegisterMap().get(potentialLabel);
			
			if (knownReg != null) {
				CustomAdapterVariable v = new CustomAdapterVariable(getDebugTarget(), getLaunch(), potentialLabel, knownReg, CustomAdapterVariable.TYPE.VARIABLE);
				// Placeholder text, the type name "VARIABLE", which stays only until the read
				// below.
				v.setValue(v.getType().toString());
				vars.add(v);
			}
		}
		
		for (IVariable v : vars) {
			if (!(v instanceof CustomAdapterVariable)) {
				throw new IllegalStateException("Illegal Adapter Variable Type");
			}
			CustomAdapterVariable adapterVar = (CustomAdapterVariable)v;
			System.out.println("!!!" + adapterVar.getName() + " " + adapterVar.getValue());
			String next;
			// The type chooses the emulator command: VARIABLE reads memory, and any other type
			// reads a register, at the stored address.
			if (adapterVar.getType() == CustomAdapterVariable.TYPE.VARIABLE) {
				next = AdapterHelper.readMemory(adapterVar.getAddress());
				adapterVar.setValue(next);
			} else {
				next = AdapterHelper.readRegister(adapterVar.getAddress());
				adapterVar.setValue(next);
			}
		}
		
		for (IVariable v : regs) {
			if (!(v instanceof CustomAdapterVariable)) {
				throw new IllegalStateException("Illegal Adapter Variable Type");
			}
			CustomAdapterVariable regVar = (CustomAdapterVariable)v;
			String next = AdapterHelper.readRegister(regVar.getAddress());
			System.out.println(next);
			regVar.setValue(next);
		}
	}
	
	@Override
	public boolean canStepInto() {
		return false;
	}

	@Override
	public boolean canStepOver() {
		return isSuspended();
	}

	/**
	 * Memory variables come first, then registers, in a new array on every call.
	 */
	public IVariable[] getVariables() {
		List<IVariable> variables = new ArrayList<>();
		variables.addAll(vars);
		variables.addAll(regs);
		return variables.toArray(new IVariable[0]);
	}

	public boolean hasVariables() {
		if (regs.size() + vars.size() > 0)
			return true;
		return false;
	}

	@Override
	public boolean canStepReturn() {
		return isSuspended();
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	/**
	 * stepOver and stepReturn work the same way: send the command, reread all values on the
	 * caller's thread, then fire STEP_END. currentState stays SUSPENDED and no resume event is
	 * fired.
	 */
	@Override
	public void stepInto() throws DebugException {
		AdapterHelper.sendCommand("step into");
		renewVariables();
		this.fireSuspendEvent(DebugEvent.STEP_END);
	}

	@Override
	public void stepOver() throws DebugException {
		AdapterHelper.sendCommand("step over");
		renewVariables();
		this.fireSuspendEvent(DebugEvent.STEP_END);
	}

	@Override
	public void stepReturn() throws DebugException {
		AdapterHelper.sendCommand("step return");
		renewVariables();
		this.fireSuspendEvent(DebugEvent.STEP_END);
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		if (currentState == State.TERMINATED) 
			return true;
		return false;
	}

	/**
	 * The loop sees TERMINATED on its next poll, fires the terminate events and leaves.
	 */
	@Override
	public void terminate() throws DebugException {
		AdapterHelper.sendCommand("terminate");
        synchronized (this) {
            requestedState = State.TERMINATED;
        }
	}

	/**
	 * Always the single frame made in the constructor, whatever the state.
	 */
	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
        return new IStackFrame[] { frame };
	}
	
	@Override
	public boolean hasStackFrames() throws DebugException {
		return true;
	}

	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		return frame;
	}

	@Override
	public String getName() throws DebugException {
		return "Test thread";
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		return new IBreakpoint[0];
	}
	
	/**
	 * Returns the live map, not a copy; the watch expression delegate reads labels and addresses
	 * from it.
	 */
	public Map<String, String> getRegisterMap() {
		return registerMap;
	}
	
    /**
     * Events are fired from this background thread. A TERMINATED request ends the loop with the
     * terminate events of this thread and of its target, which ends with it.
     */
    class DebuggingState implements Runnable {
        @Override
        public void run() {
            // Locks the outer instance, the same lock resume, suspend and terminate use for
            // requestedState.
            synchronized (CustomAdapterThread.this) {
                currentState = State.SUSPENDED;
                requestedState = State.SUSPENDED;
            }
            // Lets the UI show the thread suspended as soon as it starts.
            fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
            while (currentState != State.TERMINATED) {
                // A request made right after a poll is acted on within about 300 ms; two requests
                // between polls leave only the last one.
                if (requestedState != currentState) {
                    switch (requestedState) {
                        case RUNNING:
                            fireResumeEvent(DebugEvent.RESUME);
                            currentState = State.RUNNING;
                            break;
                        case SUSPENDED:
                            fireSuspendEvent(DebugEvent.SUSPEND);
                            currentState = State.SUSPENDED;
                            break;
                        case TERMINATED:
                            // Set before the events, so listeners already see isTerminated() as
                            // true; the while test then ends the loop after one more sleep.
                            currentState = State.TERMINATED;
                            fireTerminateEvent();
                            fireEvent(new DebugEvent(getDebugTarget(), DebugEvent.TERMINATE));
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                }
                // An interrupt is printed and ignored; only TERMINATED stops the loop.
                try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }
	
}
