/*
 * Handles launches: it prints the configured attribute, or a fallback text when the attribute is
 * absent. Only in "debug" mode does it create a CustomAdapterDebugTarget, with a null first
 * argument, and add it to the launch.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class CustomAdapterLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		String test = configuration.getAttribute(CustomAdapterLaunchConfigurationAttributes.HTTP_PORT, "we're testing \"TEST\"");
		System.out.println(test);
		// Any other mode returns after the print, so a run launch gets no debug target.
		if ("debug".equals(mode)) {
			IDebugTarget target = new CustomAdapterDebugTarget(null, launch);
			launch.addDebugTarget(target);
		}
	}
}
