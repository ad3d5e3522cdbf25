// Stand-in for CDT's CBreakpoint, the abstract class of C/C++ breakpoints.
package org.eclipse.cdt.debug.internal.core.breakpoints;

import org.eclipse.debug.core.model.Breakpoint;

public abstract class CBreakpoint extends Breakpoint {
}
