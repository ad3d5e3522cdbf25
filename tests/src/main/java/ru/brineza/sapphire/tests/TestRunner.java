package ru.brineza.sapphire.tests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the test classes inside the started workbench, writes "N passed, N failed" to the file named
 * by SAPPHIRE_TEST_RESULT and closes the workbench.
 */
public class TestRunner implements IStartup {

	static final Class<?>[] CLASSES = { StartupTest.class, EmulatorRulesTest.class, EmulatorTest.class, DisassemblerRulesTest.class,
			ProgrammerProtocolTest.class, SapphireDebugTest.class };

	@Override
	public void earlyStartup() {
		// The other start-up extensions run after this one returns.
		new Thread(this::run, "sapphire tests").start();
	}

	private void run() {
		Result result = JUnitCore.runClasses(CLASSES);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader());
			System.out.println(failure.getTrace());
		}
		String summary = (result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed";
		System.out.println(summary);
		try {
			Files.writeString(Path.of(System.getenv("SAPPHIRE_TEST_RESULT")), summary + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
