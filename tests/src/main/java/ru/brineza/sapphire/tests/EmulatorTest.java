/*
 * Drives the emulator integration through the workbench: the start command run with various
 * selections, then one debug session whose launch and thread are kept in static fields and reused
 * by later tests. The tests run in name order because c_ creates the session, d_ through f_ read
 * its suspended top frame, and g_ steps it and terminates it. tearDown removes every watch
 * expression and terminates the launch if a failure left it running.
 */
package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.core.model.IWatchExpressionResult;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.brineza.sapphire.debug.customemulatoradapter.AdapterHelper;
import ru.brineza.sapphire.debug.customemulatoradapter.EmulatorWatchExpressionDelegate;

/**
 * 002's jobs against the scemu stand-in, in order: start emulation, a debug session, watch
 * expressions, run control.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmulatorTest {

	/**
	 * Command id executed through the handler service, as a menu entry or key binding would run
	 * it.
	 */
	private static final String START = "ru.brineza.sapphire.debug.customemulatoradapter.startEmulation";

	private static IProject project;
	private static ILaunch launch;
	private static IThread thread;

	@BeforeClass
	public static void setUp() throws Exception {
		project = Workbench.project();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		// Expressions added in d_ would otherwise stay in the workspace-wide manager for later
		// test classes.
		expressions.removeExpressions(expressions.getExpressions());
		if (launch != null && !launch.isTerminated()) {
			launch.terminate();
		}
	}

	private static void select(Object... elements) {
		Workbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// Editors are closed without saving, so the Project Explorer supplies the selection
			// the command sees; with no elements that selection is empty.
			page.closeAllEditors(false);
			ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView("org.eclipse.ui.navigator.ProjectExplorer");
			explorer.selectReveal(new StructuredSelection(elements));
			return null;
		});
	}

	private static void startEmulation() {
		Workbench.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(START, null));
	}

	/**
	 * Waits for a message box of that title, then closes it.
	 */
	private static boolean closeDialog(String title) throws InterruptedException {
		// An AtomicReference lets the polling lambda hand out the shell it found; shells of the
		// default display are matched by exact title.
		AtomicReference<Shell> dialog = new AtomicReference<>();
		boolean shown = Workbench.waitFor(10, () -> {
			Arrays.stream(Display.getDefault().getShells()).filter(s -> title.equals(s.getText())).findAny().ifPresent(dialog::set);
			return dialog.get() != null;
		});
		if (shown) {
			// The shell is closed on the UI thread only if it appeared, and the result tells the
			// caller whether it did.
			Workbench.ui(() -> {
				dialog.get().close();
				return null;
			});
		}
		return shown;
	}

	@Test
	public void a_startEmulationLoadsTheSelectedProject() throws Exception {
		select(project);
		// The command may return before the image is loaded, so the memory at 0x3 is polled rather
		// than read once.
		startEmulation();
		// 0x3 holds MOV P1,#0FFh: 75 90 FF.
		assertTrue(Workbench.waitFor(10, () -> "75".equals(AdapterHelper.readMemory("3"))));
	}

	@Test
	public void b_startEmulationWithoutProjectOrConfig() throws Exception {
		// An empty selection gives the command no project to emulate.
		select();
		startEmulation();
		assertTrue(closeDialog("No project found"));
		// A file outside the workspace is in no project either.
		File outside = File.createTempFile("outside", ".txt");
		outside.deleteOnExit();
		// The editor is opened from a file URI, which has no workspace resource behind it.
		Workbench.ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), outside.toURI(),
				"org.eclipse.ui.DefaultTextEditor", true));
		startEmulation();
		assertTrue(closeDialog("No project found"));

		IFile config = project.getFile("config.json");
		// Moving config.json away leaves a project but no configuration; finally moves it back so
		// later tests start emulation normally.
		config.move(new Path("config.json.away"), true, null);
		try {
			select(project);
			startEmulation();
			assertTrue(closeDialog("Scemu execution problem"));
		} finally {
			project.getFile("config.json.away").move(new Path("config.json"), true, null);
		}
	}

	@Test
	public void c_debugSessionShowsTargetThreadAndFrame() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// A new unsaved working copy of the emulator launch type is launched directly in debug
		// mode.
		launch = manager.getLaunchConfigurationType("ru.dcs.sapphire.debug.customemulatoradapter.launchType")
				.newInstance(null, "scemu").launch(ILaunchManager.DEBUG_MODE, null);
		thread = launch.getDebugTargets()[0].getThreads()[0];
		// The session starts suspended, which the later tests rely on when they read the top
		// frame.
		assertTrue(Workbench.waitFor(5, thread::isSuspended));
		assertEquals(thread, thread.getTopStackFrame().getThread());
	}

	@Test
	public void d_watchedLabelsShowTheirMemory() throws Exception {
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		// A watch expression for the label p1 makes the frame list it as a variable, ahead of PC.
		expressions.addExpression(expressions.newWatchExpression("p1"));
		thread.suspend();
		IVariable[] variables = thread.getTopStackFrame().getVariables();
		// p1 is SFR 0x90 of registers.ini; the firmware has 0x5A there.
		assertEquals("p1", variables[0].getName());
		assertEquals("5a", variables[0].getValue().getValueString());
		assertEquals("PC", variables[1].getName());
		assertEquals("0", variables[1].getValue().getValueString());
	}

	@Test
	public void e_expressionsEvaluateOverLabels() throws Exception {
		IWatchExpression expression = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("p1+1");
		expression.setExpressionContext(thread.getTopStackFrame());
		assertTrue(Workbench.waitFor(5, () -> expression.getValue() != null));
		// 0x5a plus 1 is 0x5b, and the result is shown in hex.
		assertEquals("5b", expression.getValue().getValueString());
		// Frame variables are named in any case, as labels are.
		IWatchExpression pc = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("PC+1");
		pc.setExpressionContext(thread.getTopStackFrame());
		assertTrue(Workbench.waitFor(5, () -> pc.getValue() != null));
		assertEquals("1", pc.getValue().getValueString());
		IWatchExpression zero = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("p1/0");
		zero.setExpressionContext(thread.getTopStackFrame());
		// Division by zero must end as an error rather than a value.
		assertTrue(Workbench.waitFor(5, zero::hasErrors));
	}

	@Test
	public void f_unknownNameGivesNoResult() throws Exception {
		AtomicReference<IWatchExpressionResult> result = new AtomicReference<>();
		AtomicReference<Boolean> called = new AtomicReference<>(false);
		// The delegate is called directly, outside the expression manager.
		new EmulatorWatchExpressionDelegate().evaluateExpression("nosuchlabel+1", thread.getTopStackFrame(), r -> {
			called.set(true);
			result.set(r);
		});
		// called is already true on return, so for an unknown name the listener runs before
		// evaluateExpression returns, and it gets null instead of a result.
		assertTrue(called.get());
		assertNull(result.get());
	}

	@Test
	public void g_stepsMoveThePcAndTerminateEnds() throws Exception {
		// The event list starts recording before the steps, so the suspend event fired afterwards
		// is caught.
		List<DebugEvent> events = Workbench.events();
		thread.stepOver();
		// LJMP at 0 is three bytes long.
		assertEquals("3", Workbench.value(thread.getTopStackFrame(), "PC"));
		thread.stepReturn();
		// The RET of delay is at 0x10.
		assertEquals("11", Workbench.value(thread.getTopStackFrame(), "PC"));
		// Debug events reach listeners on the dispatch job, after the step has returned.
		assertTrue(Workbench.waitFor(5, () -> Workbench.fired(events, thread, DebugEvent.SUSPEND)));

		// Terminate on the thread, as the Debug view does with the thread or its frame selected.
		thread.terminate();
		assertTrue(Workbench.waitFor(5, () -> Workbench.fired(events, thread, DebugEvent.TERMINATE)
				&& Workbench.fired(events, thread.getDebugTarget(), DebugEvent.TERMINATE)));
		// Ending the thread and its debug target ends the whole launch.
		assertTrue(launch.isTerminated());
	}
}
