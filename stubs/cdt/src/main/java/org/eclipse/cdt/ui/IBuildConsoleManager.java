// Stand-in for CDT's IBuildConsoleManager.
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

public interface IBuildConsoleManager {

	IProject getLastBuiltProject();

	IConsole getConsole(IProject project);
}
