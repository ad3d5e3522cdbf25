package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class StartupTest {

	@Test
	public void workbenchWindowIsBranded() throws Exception {
		Shell shell = Workbench.ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
		assertTrue(Workbench.waitFor(20, () -> "dcs-eclipse".equals(shell.getText())));
		// The 16x16 icons/DCS_Eclipse.xpm, not the 6x6 image that stands for a missing one.
		assertEquals(16, (int) Workbench.ui(() -> shell.getImage().getBounds().width));
	}
}
