/*
 * Holds the attribute key that the launch delegate reads from a launch configuration.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

public interface CustomAdapterLaunchConfigurationAttributes {

	public static final String HTTP_PORT = "ru.dcs.sapphire.debug.customemulatoradapter.http_port";

}
