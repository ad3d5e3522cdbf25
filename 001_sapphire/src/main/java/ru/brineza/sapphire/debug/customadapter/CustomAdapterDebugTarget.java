/*
 * Eclipse debug target for the custom adapter, backed by a single CustomAdapterThread. Run-control
 * queries and commands are forwarded to that thread, and the thread list becomes empty once the
 * thread has terminated. The constructor registers the target as a breakpoint listener, schedules
 * a switch to the Debug perspective on the UI thread, and then fires its creation event.
 * disconnect removes the listener again. Breakpoint additions, removals and changes in enabled
 * state are passed on to the thread.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CustomAdapterDebugTarget extends CustomAdapterDebugElement implements IDebugTarget {
	
	private IProcess process;
	private ILaunch launch;
	/**
	 * Fetched when the target is built, so construction needs a running workbench;
	 * PlatformUI.getWorkbench throws otherwise.
	 */
	final IWorkbench workbench = PlatformUI.getWorkbench();
	
	private CustomAdapterThread thread;

	public CustomAdapterDebugTarget(IProcess process, ILaunch launch) {
		// No parent target is passed up; getDebugTarget is overridden to return this instead.
		super(null);
		this.process = process;
		this.launch = launch;
		this.thread = new CustomAdapterThread(this);
		
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		breakpointManager.addBreakpointListener(this);
		
		// asyncExec runs the runnable later on the display thread. The constructor does not wait
		// for the perspective switch, and an exception thrown there does not reach the
		// constructor's caller.
		workbench.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
					//show the debug perspective
					try {
						workbenchWindow.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", workbenchWindow);

					} catch (Exception e) {
						throw new IllegalStateException("Failed to launch menu debug");
					}
				}
				
			});
			
		// Fired last, after the thread exists and the listener is registered.
		fireCreationEvent();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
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
		thread.terminate();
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
	public boolean canDisconnect() {
		return true;
	}

	@Override
	public void disconnect() throws DebugException {
		System.out.println("DISCONNECTED");
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		// After removal, breakpointAdded, breakpointRemoved and breakpointChanged are no longer
		// called for this target.
		breakpointManager.removeBreakpointListener(this);
		
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		// No memory retrieval is offered; getMemoryBlock returns null to match.
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	@Override
	public IThread[] getThreads() {
		// A terminated thread yields an empty array, and hasThreads then returns false.
		if (thread.isTerminated())	{
			return new IThread[0];
		}
		return new IThread[] { thread };
	}
	
	@Override
	public boolean hasThreads() throws DebugException {
		return !thread.isTerminated();
	}

	
	
	
	@Override
	public String getName() throws DebugException {
		return "Test Debug Target";
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		System.out.println("added1");
		try {
			// Each added breakpoint goes to the thread with no filtering; a CoreException from it
			// is printed and not rethrown.
			thread.addBreakpoint(breakpoint);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		System.out.println("removed1");
		thread.removeBreakpoint(breakpoint, delta);
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		try {
			System.out.println("changed");
			System.out.println(breakpoint.getMarker().getAttribute("lineNumber"));
			System.out.println(breakpoint.getMarker().getAttribute(IBreakpoint.ENABLED));
			System.out.println(breakpoint.getMarker().getAttributes());
			
			if(delta != null) {
				System.out.println("delta is not null");
			System.out.println(delta.getMarker().getAttribute("lineNumber"));
			System.out.println("org.eclipse.debug.core.enabled");
			System.out.println(delta.getMarker().getAttribute(IBreakpoint.ENABLED));
			System.out.println(delta.getType());
			System.out.println(delta.getAttributes());
		}
			
			//React only when the enabled state has changed
			if (delta != null && delta.getMarker() != null) {
				if (!delta.getAttributes().get(IBreakpoint.ENABLED).equals(breakpoint.getMarker().getAttribute(IBreakpoint.ENABLED))) {
					if (breakpoint.isEnabled()) {
						thread.addBreakpoint(breakpoint);
					} else {
						thread.removeBreakpoint(breakpoint, delta);
					}
				}
			}
			
			
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
