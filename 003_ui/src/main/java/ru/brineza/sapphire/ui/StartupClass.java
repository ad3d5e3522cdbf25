/*
 * At workbench startup, this sets the icon, title and window-class data of whichever shell is
 * active at that moment, working on the UI thread. If no shell is active, nothing changes. Its
 * loadImage has the same logic as Activator.loadImage.
 */
package ru.brineza.sapphire.ui;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

public class StartupClass implements IStartup {

	@Override
	public void earlyStartup() {
		// earlyStartup is called off the UI thread, so shell access is queued to the display
		// thread with asyncExec.
		Display.getDefault().asyncExec(() -> {
			Shell shell = Display.getDefault().getActiveShell();
			// no shell is active when the application is not focused
			if (shell == null) {
				return;
			}
			// If the bundle or icon is missing, image is null here.
			Image image = loadImage("ru.brineza.sapphire.ui", "icons/DCS_Eclipse.xpm");
			shell.setImage(image);
			shell.setText("dcs-eclipse");
			shell.setData("org.eclipse.swt.internal.gtk.windowClass", "dcs-eclipse");
			shell.setData("WM_CLASS", "dcs-eclipse");
		});
	}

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
}
