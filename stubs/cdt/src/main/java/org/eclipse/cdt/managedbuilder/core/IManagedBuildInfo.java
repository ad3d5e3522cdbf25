// Stand-in for CDT's IManagedBuildInfo: the active build configuration's name.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	String getConfigurationName();
}
