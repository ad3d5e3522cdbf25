/*
 * Drives an on-chip debug session over a serial adapter and exposes it to the Eclipse debug model
 * as a single thread with one stack frame. The constructor opens the port and wires the
 * disassembler into its view. It then runs init() to program and reset the board and load
 * breakpoints, and finally starts a polling thread. Debug UI calls change only requestedState, and
 * they send adapter commands under this object's monitor. The DebuggingState loop alone moves
 * currentState toward the request every 300 ms, fires the matching events and, while running,
 * polls the adapter for breakpoint hits. Breakpoints occupy four fixed slots, mirrored one-to-one
 * onto adapter slots 1 to 4.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.cdt.debug.internal.core.breakpoints.CBreakpoint;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

import ru.brineza.debug.view.disassembler.DisassemblerView;
import ru.brineza.sapphire.mcs51.debug.disassembler.Disassembler;
import ru.brineza.sapphire.mcs51.debug.disassembler.DisassemblyHandler;

public class CustomAdapterThread extends CustomAdapterDebugElement
implements IThread {

	/**
	 * STEPPING is never assigned. Stepping runs to completion inside the caller's lock while the
	 * state stays SUSPENDED.
	 */
	private enum State{
		RUNNING, STEPPING, SUSPENDED, TERMINATED
	}
	/**
	 * Slot i holds the breakpoint programmed into adapter slot i + 1, and null marks a free slot.
	 * Slots are filled and cleared only under this object's monitor.
	 */
	private final IBreakpoint[] breakpoints = new IBreakpoint[4];
	private final IDebugTarget target;
	private CustomAdapterStackFrame stackFrame;
	private final DisassemblyHandler disassembler;
	private Thread thread;
	/**
	 * Written only by the polling thread and read by the UI-facing queries. It is volatile so
	 * those reads see the loop's latest transition without locking.
	 */
	private volatile State currentState;
	/**
	 * Set by resume, suspend, terminate and breakpoint polling. The loop compares it with
	 * currentState on each pass and acts on any difference, so a request takes effect up to about
	 * 300 ms later.
	 */
	private volatile State requestedState;
	private AdapterRXTX rxtx;

	public CustomAdapterThread(IDebugTarget target) {
		super(target);
		System.out.println("Thread started");
		this.target = target;
		rxtx = AdapterRXTX.getNewAdapter();
		rxtx.openPort();
		System.out.println("Port opened");
		//колхоз
		AdapterHelper.testConnection();
		disassembler = new DisassemblyHandler();
		DisassemblyHandler.getNewDisassemblerSingleton(disassembler);
		DisassemblerView disassemblerView = DisassemblerView.getDisassemblerView();
		// When the view is not open yet, it is shown from the UI thread and the constructor blocks
		// on join. This lets the second lookup find the view before connecting to it.
		if (disassemblerView != null){
			disassemblerView.connectToThis(DisassemblyHandler.getDisassemblerSingleton());
		}
		else{
			System.out.println("WARNING: Disassembler view is not ready");
			//определение вида можно было бы перенести в место использования
			//но тогда это и вообще каждый раз делать
			UIJob uiJob = new UIJob("Обновление UI") {

			       public IStatus runInUIThread(IProgressMonitor monitor) {
			              try {
			               PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("ru.brineza.debug.view.diassembler");
			              } catch (PartInitException e) {
			               e.printStackTrace();
			              }
			              return Status.OK_STATUS;
			       }
			      };
			  uiJob.schedule();
			  try {
				uiJob.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			disassemblerView = DisassemblerView.getDisassemblerView();
			disassemblerView.connectToThis(DisassemblyHandler.getDisassemblerSingleton());
		}
		
		// This job is not joined: the view is shown or brought forward and redrawn asynchronously
		// while construction goes on.
		UIJob uiJob = new UIJob("Обновление UI") {

			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					DisassemblerView view = (DisassemblerView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("ru.brineza.debug.view.diassembler");
					if (view != null)
						view.redrawExternal();
				} catch (PartInitException e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
		System.out.println("Disassembler started and connected");
		// init() must run before the polling thread starts. It ends in requestSuspendAndUpdate(),
		// which the loop then overrides with its own SUSPENDED start. If it fails, the launch
		// fails and the port opened above is closed.
		try {
			init();
		} catch (RuntimeException e) {
			rxtx.closePort();
			throw e;
		}
		thread = new Thread(new DebuggingState());
		thread.start();
		fireCreationEvent();
	}
	
	/**
	 * Brings the board to a debuggable state and mirrors the workbench breakpoints, holding the
	 * monitor throughout. The steps run in a fixed order: version check, configuration memory with
	 * a 500 ms pause, JTAG, reset, debug init, hex handling, a second reset, disassembly,
	 * breakpoints, then the stack frame. Throws IllegalStateException if the version check fails
	 * or if the manager holds four or more breakpoints.
	 */
	public void init(){
		synchronized (this) {
		boolean verified = AdapterHelper.verifyVersion();
		if (!verified)
		{
			throw new IllegalStateException("Illegal programmer or board info");
		}
		System.out.println("Verification completed");
		System.out.println("Init programming configuration memory");
		AdapterHelper.initProgrammingConfigurationMemory();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		System.out.println("Init JTAG");
		AdapterHelper.initJTAG();
		System.out.println("Reset");
		AdapterHelper.resetDebuggingProgram();
		System.out.println("Init Debug");
		initDebug();
		System.out.println("Handle hex");
		AdapterHelper.handleHex();
		AdapterHelper.resetDebuggingProgram();
		try {
			System.out.println("Execute disassembler");
			getDisassembler().execute(null);
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		System.out.println("Init breakpoints");
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] bps = breakpointManager.getBreakpoints();
		// Counts every breakpoint in the manager, enabled or not, so three is the most accepted.
		// For example, four breakpoints with one of them disabled still abort the launch.
		if (bps.length >= 4) throw new IllegalStateException("Too many breakpoints");
		for (int i = 0; i < bps.length; i++){
			try {
				if (bps[i].isEnabled()){
					// Only enabled breakpoints take a slot. addBreakpoint also disables any
					// breakpoint it cannot resolve to an address.
					addBreakpoint(bps[i]);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// Created after the breakpoints and before requestSuspendAndUpdate, which calls cycle() on
		// it; any earlier suspend request would meet a null frame.
		this.stackFrame = new CustomAdapterStackFrame(this, getDisassembler());
		requestSuspendAndUpdate();
		}
	}
	
	public void initDebug(){
		AdapterHelper.initDebug();
	}

	@Override
	public boolean canResume() {
		// Both answers follow currentState, which lags the request. Right after resume() returns,
		// canResume still reports true until the loop's next pass.
		if (!isTerminated() && isSuspended()){
			return true;
		}
		return false;
	}

	@Override
	public boolean canSuspend() {
		if (!isTerminated() && !isSuspended()){
			return true;
		}
		return false;
	}

	@Override
	public boolean isSuspended() {
		return State.SUSPENDED.equals(currentState);
	}

	@Override
	public void resume() throws DebugException {
		synchronized (this) {
		// The adapter is told to run first. The loop then switches currentState, fires RESUME and
		// from then on polls for breakpoint hits.
		AdapterHelper.runDebugingProgram();
		requestedState = State.RUNNING;
		}
	}

	@Override
	public void suspend() {
		synchronized (this) {
		AdapterHelper.stopDebugingProgram();	
		requestSuspendAndUpdate();
		}
	}
	
	/**
	 * Shared by init, suspend and checkSuspended, each of which holds the monitor when calling it.
	 * It needs stackFrame set. The SUSPEND event is fired later by the loop, not here.
	 */
	public void requestSuspendAndUpdate(){
		stackFrame.cycle();
		requestedState = State.SUSPENDED;
	}

	@Override
	public boolean canStepInto() {
		return false;
	}

	@Override
	public boolean canStepOver() {
		return isSuspended();
	}

	@Override
	public boolean canStepReturn() {
		return isSuspended();
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
	}

	@Override
	public void stepOver() throws DebugException {
		synchronized (this) {
		// Records the instruction that follows the current one, then single-steps until the
		// current instruction's hex value equals it. No step limit applies, and the thread state
		// stays SUSPENDED throughout, so only a change event is fired.
		Disassembler.Instruction next = getDisassembler().getNextInstruction();
		if (next == null) throw new IllegalStateException("Null next instruction while stepping over");
		Disassembler.Instruction current;
		do{
			singleStep();
			//адрес может измениться не сразу
			current = getDisassembler().getCurrentInstruction();
		}
		while (!(current.getHexValue().equals(next.getHexValue())));
		stackFrame.cycle();
		fireChangeEvent(DebugEvent.STEP_OVER);
		}
	}

	@Override
	public void stepReturn() throws DebugException {
		// Steps until a RET becomes the current instruction, then takes one more step to execute
		// it. Like stepOver, it runs entirely under the lock and stops only when that condition is
		// met.
		synchronized (this) {
		Disassembler.Instruction current;
		do{
			singleStep();
			//адрес может измениться не сразу
			current = getDisassembler().getCurrentInstruction();
		}
		while (!(current.getMnemonic().equals("RET")));
		singleStep();
		stackFrame.cycle();
		fireChangeEvent(DebugEvent.STEP_RETURN);
		}
	}
	
	/**
	 * Reads the PC back after each step and passes it as lowercase hex without padding; for
	 * example, 0x00A3 becomes "a3". stepOver and stepReturn inspect the resulting current
	 * instruction.
	 */
	public void singleStep(){
		AdapterHelper.stepDebugingProgram();
		getDisassembler().setCurrentInstructionAddress(Integer.toHexString
				(AdapterHelper.readPCRegister()));
	}
	
	public void stepToAddress(String adr){
		// Parses the address as hex and splits it into bytes: "1F4" gives 0x01F4, so msb is 0x01
		// and lsb is 0xF4. Input that is not hex throws NumberFormatException.
		int address = Integer.parseInt(adr, 16);
		absoluteStep((address >> 8) & 0xFF, address & 0xFF);
	}
	
	public void absoluteStep(int msb, int lsb){
		synchronized (this) {
			// The adapter call takes the low byte first. The PC is then read back rather than
			// assumed, and the new address goes to the disassembler before the frame is refreshed.
			AdapterHelper.writePCRegister(lsb, msb);
			getDisassembler().setCurrentInstructionAddress(Integer.toHexString
					(AdapterHelper.readPCRegister()));
			stackFrame.cycle();
			fireChangeEvent(DebugEvent.CONTENT);
			System.out.println();
		}
	}
	
	
	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		if (currentState == State.TERMINATED){
			return true;
		}
		return false;
	}

	@Override
	public void terminate() throws DebugException {
		try {
			synchronized (this) {
			// Requested first, under the lock, so the loop polls no more once the port is closed.
			// The loop then sets TERMINATED and exits.
			this.requestedState = State.TERMINATED;
			AdapterHelper.stopDebugingProgram();
			rxtx.closePort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the lock and also after a failure while closing the port, so the launch is
		// disconnected either way.
		Launch launch = (Launch) target.getLaunch();
		launch.disconnect();
	}

	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		// Always returns exactly one frame, even when not suspended; hasStackFrames is what
		// reports whether frames are available.
		return new IStackFrame[]{stackFrame};
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		return isSuspended();
	}

	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		return stackFrame;
	}

	@Override
	public String getName() throws DebugException {
		return "Thread";
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		// Returns the live slot array, null entries included.
		return breakpoints;
	}

	public DisassemblyHandler getDisassembler() {
		return disassembler;
	}
	
	/**
	 * Resolves a C breakpoint through the disassembler's file-and-line lookup, using the marker
	 * resource's bare name and its lineNumber attribute as a string. A missing attribute becomes
	 * the text "null". Returns null when no address maps or when the marker cannot be read.
	 */
	public String getAddressFromCBreakPoint(CBreakpoint bp){
		String addr = null;
		try {
			System.out.println(bp.getMarker().getResource().getName());
			System.out.println(bp.getMarker().getAttribute("lineNumber"));
			addr = getDisassembler().getAddressFromFileAndLineNumber
					(bp.getMarker().getResource().getName(),
							String.valueOf(bp.getMarker().getAttribute("lineNumber")));
			System.out.println("addr: " + addr);
			if (addr == null) {
				System.out.println("addr000:");
				System.out.println(bp.getMarker().getAttributes());
				return null;
			}
			return addr;
		} catch (CoreException e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
	public String getAddressFromDisassemblerBreakPoint(DisassemblerLineBreakpoint bp){
		String addr = null;
		try {
			// A disassembler breakpoint carries its hex address text in the marker's message
			// attribute.
			addr = (String) bp.getMarker().getAttribute("message");
			if (addr == null) {
				return null;
			}
			return addr;
		} catch (CoreException e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Takes the lowest free slot and programs adapter slot num + 1 at the resolved address. For
	 * example, with slots 0 and 1 taken, a new breakpoint lands in slot 2 and adapter slot 3. A
	 * breakpoint that finds no free slot or no address is disabled instead of failing. Any type
	 * other than the two handled ones throws IllegalStateException.
	 */
	public void addBreakpoint(IBreakpoint breakpoint) throws CoreException {
		if (!breakpoint.isEnabled()) return;
		synchronized (this) {
		int num;
		for (num = 0; num < 4; num++){
			if (breakpoints[num] == null) break;
		}
		if (num > 3){
			breakpoint.setEnabled(false);
			System.out.println("More than 4 breakpoints");
			return;
		}
		String addr = null;
		
		if (breakpoint instanceof CBreakpoint){
			addr = getAddressFromCBreakPoint((CBreakpoint) breakpoint);
		}
		else if (breakpoint instanceof DisassemblerLineBreakpoint) {
			addr = getAddressFromDisassemblerBreakPoint((DisassemblerLineBreakpoint) breakpoint);
		}
		else	{
			throw new IllegalStateException("Illegal breakpoint type");
		}
		if (addr == null){
			breakpoint.setEnabled(false);
			System.out.println("Addr is not found");
			return;
		}
		// The address text is hex, so "1F4" becomes 500.
		int address = Integer.parseInt(addr,16);
		//пока что работаем в том же потоке, что и другие
		breakpoints[num] = breakpoint;
		//предполагая, что bp правильно добавится
		switch (num){
		case 0: AdapterHelper.setBreakpoint(1, address); break;
		case 1: AdapterHelper.setBreakpoint(2, address); break;
		case 2: AdapterHelper.setBreakpoint(3, address); break;
		case 3: AdapterHelper.setBreakpoint(4, address); break;
		default: throw new UnsupportedOperationException("Too many breakpoints");
		}
		
		}
	}

	
	/**
	 * Matches by identity, frees the slot and clears adapter slot i + 1. The delta is only checked
	 * for null and logged. A breakpoint not held in any slot leaves every slot unchanged.
	 */
	public void removeBreakpoint(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (delta == null) System.out.println("null delta while removing");
		synchronized (this) {
		for (int i = 0; i < 4; i++){
			if (breakpoints[i] == null) continue;
			if (breakpoints[i] == breakpoint){
				breakpoints[i] = null;
				AdapterHelper.removeBreakpoint(i + 1);
				return;
			}
		}
		System.out.println("Breakpoint is not found in target");
		}
	}
	
	/**
	 * Called by the loop while running. Returns early once termination is requested. Any status of
	 * 1 or more counts as a hit and requests suspension.
	 */
	public void checkSuspended(){
		synchronized (this) {
		if (requestedState == State.TERMINATED) return;
		int res = AdapterHelper.readBreakpointsStatus();
		if (res >= 1){
			requestSuspendAndUpdate();
		}
		}
	}
	
	/**
	 * Polling loop on its own Java thread. It applies each state request, fires the matching debug
	 * event, sleeps 300 ms and, while RUNNING, checks the adapter for a breakpoint hit.
	 */
	class DebuggingState implements Runnable{

		@Override
		public void run() {
			synchronized (CustomAdapterThread.this) {
			currentState = State.SUSPENDED;
			requestedState = State.SUSPENDED;
			}
			// Ends after a TERMINATED request has been applied, or when the sleep is interrupted,
			// which returns without changing currentState.
			while(currentState != State.TERMINATED){
				if (requestedState != currentState){
					switch (requestedState){
					case RUNNING:
						synchronized (CustomAdapterThread.this) {
						currentState = State.RUNNING;
						fireSuspendEvent(DebugEvent.RESUME);		
						}
						break;
					case SUSPENDED:
						synchronized (CustomAdapterThread.this) {
						currentState = State.SUSPENDED;
						}
						fireSuspendEvent(DebugEvent.SUSPEND);
						break;
					case TERMINATED:
						synchronized (CustomAdapterThread.this) {
						currentState = State.TERMINATED;
						}
						// The target ends with its thread; the launch shows itself terminated on the
						// target's event.
						fireTerminateEvent();
						fireEvent(new DebugEvent(target, DebugEvent.TERMINATE));
						break;
					default: throw new UnsupportedOperationException("Unexpected state");
					}
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// Since STEPPING is never set, this means RUNNING only; a suspended target is not
				// polled.
				if (currentState != State.SUSPENDED && currentState != State.TERMINATED){
					checkSuspended();
				}
			}	
		}
		
	}
	
}
