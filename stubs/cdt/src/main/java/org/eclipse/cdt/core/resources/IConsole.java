// Stand-in for CDT's build console interface.
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.runtime.CoreException;

public interface IConsole {

	ConsoleOutputStream getOutputStream() throws CoreException;
}
