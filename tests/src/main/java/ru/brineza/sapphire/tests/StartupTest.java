package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertTrue;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class StartupTest {

	@Test
	public void workbenchWindowIsBranded() throws Exception {
		assertTrue(Workbench.waitFor(20, () -> "dcs-eclipse".equals(
				PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText())));
	}
}
