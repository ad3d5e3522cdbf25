package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A breakpoint on a line of the Disassembly view. The marker's "message" attribute holds the
 * instruction's hex address.
 */
public class DisassemblerLineBreakpoint extends LineBreakpoint {

	public static final String MARKER_TYPE = "ru.brineza.sapphire.disassemblerLineBreakpointMarker";

	/**
	 * Used by the breakpoint manager when it restores a breakpoint from its marker.
	 */
	public DisassemblerLineBreakpoint() {
	}

	public DisassemblerLineBreakpoint(IResource resource, int lineNumber, String address) throws CoreException {
		run(getMarkerRule(resource), monitor -> {
			IMarker marker = resource.createMarker(MARKER_TYPE);
			setMarker(marker);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			marker.setAttribute(IMarker.MESSAGE, address);
			marker.setAttribute(ENABLED, true);
			marker.setAttribute(ID, getModelIdentifier());
		});
	}

	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.mcs51.debug";
	}
}
