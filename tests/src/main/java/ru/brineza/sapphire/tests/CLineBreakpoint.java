package ru.brineza.sapphire.tests;

import org.eclipse.cdt.debug.internal.core.breakpoints.CBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A C line breakpoint made as CDT makes one: a line breakpoint marker on the C file with its line
 * number. (CDT's own marker type is a subtype of the line breakpoint marker that the stand-in does not
 * declare.)
 */
public class CLineBreakpoint extends CBreakpoint {

	public CLineBreakpoint(IResource file, int line) throws CoreException {
		run(getMarkerRule(file), monitor -> {
			IMarker marker = file.createMarker(LINE_BREAKPOINT_MARKER);
			setMarker(marker);
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			marker.setAttribute(ENABLED, true);
			marker.setAttribute(ID, getModelIdentifier());
		});
	}

	@Override
	public String getModelIdentifier() {
		return "org.eclipse.cdt.debug.core";
	}
}
