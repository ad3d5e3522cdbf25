/*
 * Launch delegate for the custom adapter. In debug mode it builds a CustomAdapterDebugTarget
 * without a process and adds it to the launch; any other mode leaves the launch without a target.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * LaunchConfigurationDelegate for debugging through the CustomAdapter
 *
 */

public class CustomAdapterLaunchConfigurationDelegate extends LaunchConfigurationDelegate {
			
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException 
	{
		configuration.getAttribute(CustomAdapterLaunchConfigurationAttributes.HTTP_PORT, "0"); //$NON-NLS-1$
		
		if (ILaunchManager.DEBUG_MODE.equals(mode)) {
			// Passing null as the process means the target's getProcess returns null.
			IDebugTarget target = new CustomAdapterDebugTarget(null, launch);
			launch.addDebugTarget(target);
		}
	}

}
