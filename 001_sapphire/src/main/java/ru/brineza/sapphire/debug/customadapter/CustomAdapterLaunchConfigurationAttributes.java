/*
 * Holds the launch configuration attribute key for an HTTP port setting.
 */
package ru.brineza.sapphire.debug.customadapter;

public interface CustomAdapterLaunchConfigurationAttributes {
	
	public static final String HTTP_PORT = "ru.dcs.sapphire.debug.customadapter.http_port"; //$NON-NLS-1$

}
