/*
 * Plug-in lifecycle class. start records the bundle in a static field and makes this instance the
 * shared one that getDefault returns, and stop clears that shared instance before the superclass
 * stops. A static helper loads an SWT image from a file inside any installed bundle.
 */
package ru.brineza.sapphire.ui;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "ru.brineza.asyn.ide.bond.scemu"; //$NON-NLS-1$

	private Thread thread = null;

	/**
	 * Set only in start, so it is null until the plug-in starts. stop does not clear it.
	 */
	public static Bundle bundle = null;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		bundle = context.getBundle();
		plugin = this;
		System.out.println("xpm");
	}

	/**
	 * Returns null after printing a message when the bundle is not installed or has no entry at
	 * the path. Otherwise it creates a new Image, which the caller must dispose.
	 */
	public static Image loadImage(String bundleName, String relativePath) {
		Bundle bundle = Platform.getBundle(bundleName);

		if (bundle == null) {
			System.out.println("Не найден бандл");
			return null;
		}

		URL url = bundle.getEntry(relativePath);
		if (url == null) {
			System.out.println("Не найден путь к изображению");
			return null; // изображение не найдено
		}

		return ImageDescriptor.createFromURL(url).createImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	// The shared instance
	private static Activator plugin;
}
