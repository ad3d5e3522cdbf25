// Stand-in for CDT's CUIPlugin: its build console manager. No build runs here, so the last built
// project is the workspace's first one, and each project's console is a console of the Console view.
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

public class CUIPlugin {

	private static final CUIPlugin plugin = new CUIPlugin();

	public static CUIPlugin getDefault() {
		return plugin;
	}

	public IBuildConsoleManager getConsoleManager() {
		return new IBuildConsoleManager() {

			@Override
			public IProject getLastBuiltProject() {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				return projects.length == 0 ? null : projects[0];
			}

			@Override
			public IConsole getConsole(IProject project) {
				String name = "CDT Build Console [" + (project == null ? "" : project.getName()) + "]";
				IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
				MessageConsole console = null;
				for (org.eclipse.ui.console.IConsole existing : manager.getConsoles()) {
					if (existing.getName().equals(name) && existing instanceof MessageConsole) {
						console = (MessageConsole) existing;
					}
				}
				if (console == null) {
					console = new MessageConsole(name, null);
					manager.addConsoles(new org.eclipse.ui.console.IConsole[] { console });
				}
				MessageConsole shown = console;
				return () -> new ConsoleOutputStream(shown.newMessageStream());
			}
		};
	}
}
