package ru.brineza.debug.view.disassembler;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;

import ru.brineza.sapphire.debug.customadapter.DisassemblerLineBreakpoint;

/**
 * Shows the program that the connected handler disassembled and marks the line of the current
 * instruction. A double-click on an instruction line toggles a breakpoint at its address.
 */
public class DisassemblerView extends ViewPart implements Listener {

	private static DisassemblerView view;

	private StyledText text;
	private IDisassemblerHandler handler;

	public static DisassemblerView getDisassemblerView() {
		return view;
	}

	@Override
	public void createPartControl(Composite parent) {
		text = new StyledText(parent, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		text.addListener(SWT.MouseDoubleClick, event -> toggleBreakpoint(text.getLineAtOffset(text.getCaretOffset())));
		view = this;
	}

	public void connectToThis(IDisassemblerHandler handler) {
		if (this.handler != null) {
			this.handler.removeRedrawListener(this);
		}
		this.handler = handler;
		handler.addRedrawListener(this);
		text.getDisplay().asyncExec(this::redrawExternal);
	}

	/**
	 * The handler calls its listeners on the debug thread, so the redraw is posted to the UI
	 * thread.
	 */
	@Override
	public void handleEvent(Event event) {
		if (!text.isDisposed()) {
			text.getDisplay().asyncExec(this::redrawExternal);
		}
	}

	/**
	 * Runs on the UI thread: shows the text and marks the current instruction's lines.
	 */
	public void redrawExternal() {
		if (handler == null || text.isDisposed()) {
			return;
		}
		if (!text.getText().equals(handler.getDisassembledText())) {
			text.setText(handler.getDisassembledText());
		}
		text.setLineBackground(0, text.getLineCount(), null);
		int line = getCurrentLine();
		if (line >= 0) {
			int count = line + 1 < text.getLineCount() ? 2 : 1;
			text.setLineBackground(line, count, text.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			text.setTopIndex(Math.max(0, line - 5));
		}
	}

	/**
	 * The line of the current instruction, or -1. Instruction lines start with "0x" and the
	 * address.
	 */
	public int getCurrentLine() {
		int current = Integer.parseInt(handler.getCurrentInstructionAddress(), 16);
		for (int line = 0; line < text.getLineCount(); line++) {
			String address = getAddress(line);
			if (address != null && Integer.parseInt(address, 16) == current) {
				return line;
			}
		}
		return -1;
	}

	/**
	 * The hex address of an instruction line, without "0x"; null for other lines.
	 */
	private String getAddress(int line) {
		if (handler == null || !"I".equals(handler.getIpmMap().get(line))) {
			return null;
		}
		return text.getLine(line).split("\t")[0].substring(2);
	}

	public void toggleBreakpoint(int line) {
		String address = getAddress(line);
		if (address == null) {
			return;
		}
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		try {
			for (IBreakpoint breakpoint : manager.getBreakpoints()) {
				if (breakpoint instanceof DisassemblerLineBreakpoint
						&& address.equals(breakpoint.getMarker().getAttribute("message"))) {
					manager.removeBreakpoint(breakpoint, true);
					return;
				}
			}
			manager.addBreakpoint(new DisassemblerLineBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), line + 1, address));
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFocus() {
		text.setFocus();
	}

	@Override
	public void dispose() {
		if (handler != null) {
			handler.removeRedrawListener(this);
		}
		view = null;
		super.dispose();
	}
}
