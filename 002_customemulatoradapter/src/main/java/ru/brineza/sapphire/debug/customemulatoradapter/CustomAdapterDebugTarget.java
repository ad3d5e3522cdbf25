/*
 * Debug target over a single emulator thread. The constructor creates that thread, then fires the
 * creation event. Resume, suspend, terminate and their can/is queries are passed straight to the
 * thread. The target counts as terminated once its own flag is set or the thread reports
 * termination, and from then on it lists no threads. No breakpoint is ever accepted, the
 * breakpoint callbacks do nothing, and neither disconnecting nor memory reads are offered.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The target holds one emulator thread and hands it run control and termination.
 */
public class CustomAdapterDebugTarget extends CustomAdapterDebugElement implements IDebugTarget {

	private final IProcess process;
	private final ILaunch launch;
	private final CustomAdapterThread thread;
	/**
	 * Set at once by terminate(); the thread's loop fires the terminate event of both.
	 */
	private boolean terminated = false;

	public CustomAdapterDebugTarget(IProcess process, ILaunch launch) {
		// No parent target is passed up, because getDebugTarget below returns this object itself.
		super(null);
		this.process = process;
		this.launch = launch;
		this.thread = new CustomAdapterThread(this);
		fireCreationEvent();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public IThread[] getThreads() throws DebugException {
		// After termination the array is empty, which matches hasThreads returning false.
		return isTerminated() ? new IThread[0] : new IThread[] { thread };
	}

	@Override
	public boolean hasThreads() throws DebugException {
		return !isTerminated();
	}

	@Override
	public String getName() throws DebugException {
		return "scemu";
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// False for every breakpoint, including disassembler line breakpoints, so none is ever
		// installed through this target.
		return false;
	}

	@Override
	public boolean canTerminate() {
		return thread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return terminated || thread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		// The thread is terminated first; if that throws a DebugException, the flag below stays
		// false.
		thread.terminate();
		terminated = true;
	}

	@Override
	public boolean canResume() {
		return thread.canResume();
	}

	@Override
	public boolean canSuspend() {
		return thread.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return thread.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		thread.resume();
	}

	@Override
	public void suspend() throws DebugException {
		thread.suspend();
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		// Null for any range, consistent with supportsStorageRetrieval being false.
		return null;
	}
}
