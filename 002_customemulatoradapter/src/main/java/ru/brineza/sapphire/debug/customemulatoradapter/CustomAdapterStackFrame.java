/*
 * The emulator thread's only stack frame. Variables, stepping, run control and termination are all
 * forwarded to that thread, so the thread's state is the frame's state. No source position is
 * given: the line number and both character bounds are -1. There are no register groups, and the
 * frame's label is always "Variables".
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * The thread's single frame: it hands everything to its thread and shows the thread's variables.
 */
public class CustomAdapterStackFrame extends CustomAdapterDebugElement implements IStackFrame {

	private final CustomAdapterThread thread;

	public CustomAdapterStackFrame(CustomAdapterThread thread) {
		// The frame reports the same debug target as its thread.
		super(thread.getDebugTarget());
		this.thread = thread;
	}

	@Override
	public IThread getThread() {
		return thread;
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		return thread.getVariables();
	}

	@Override
	public boolean hasVariables() throws DebugException {
		return thread.hasVariables();
	}

	@Override
	public int getLineNumber() throws DebugException {
		// -1 is the platform's value for an unknown line; the character bounds below use -1 in the
		// same way.
		return -1;
	}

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
		return "Variables";
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		// An empty array rather than null, consistent with hasRegisterGroups returning false.
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	@Override
	public boolean canStepInto() {
		return thread.canStepInto();
	}

	@Override
	public boolean canStepOver() {
		return thread.canStepOver();
	}

	@Override
	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	@Override
	public boolean isStepping() {
		return thread.isStepping();
	}

	@Override
	public void stepInto() throws DebugException {
		// Each step request is passed on unchanged, and the canStep queries above report the
		// thread's answer.
		thread.stepInto();
	}

	@Override
	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	@Override
	public void stepReturn() throws DebugException {
		thread.stepReturn();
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
	public boolean canTerminate() {
		return thread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return thread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		// Terminating the frame terminates the whole thread. The debug target's own terminated
		// flag is not set on this path, but the target still reports terminated through the
		// thread.
		thread.terminate();
	}
}
