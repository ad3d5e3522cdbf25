// Stand-in for CDT's ManagedBuildManager: every project answers the build configuration "Debug".
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public class ManagedBuildManager {

	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return () -> "Debug";
	}
}
