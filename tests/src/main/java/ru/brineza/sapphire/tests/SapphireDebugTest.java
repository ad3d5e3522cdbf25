/*
 * Drives the board debugger through the workbench in name order: the launch tab, then a session
 * whose launch and thread are kept in static fields across b_ to f_, then a second session in g_
 * after f_ has ended the first. The watch expression counter is added once in setUp and so appears
 * in every session's frame. Run control is checked through the PC variable of the top frame, and
 * breakpoint slots through the debug control word read under the thread's lock. tearDown clears
 * expressions and breakpoints, deleting their markers, and ends any launch still running.
 */
package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.brineza.debug.view.disassembler.DisassemblerView;
import ru.brineza.sapphire.debug.customadapter.AdapterHelper;
import ru.brineza.sapphire.debug.customadapter.AdapterRXTX;
import ru.brineza.sapphire.debug.customadapter.CustomAdapterThread;
import ru.brineza.sapphire.debug.customadapter.DisassemblerLineBreakpoint;
import ru.brineza.sapphire.debug.customadapter.SampleTab;
import ru.brineza.sapphire.debug.customemulatoradapter.UnitTypeManager;
import ru.brineza.sapphire.mcs51.debug.disassembler.DisassemblyHandler;

/**
 * 001's jobs against the programmer stand-in, in order: the launch tab, a debug session, watch
 * expressions, run control with breakpoints, step to line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SapphireDebugTest {

	/**
	 * Launch type of the board debugger, used both for the tab group and for every launch.
	 */
	private static final String TYPE = "ru.dcs.sapphire.mcs51.debug.launchType";

	private static IProject project;
	private static ILaunch launch;
	private static CustomAdapterThread thread;

	@BeforeClass
	public static void setUp() throws Exception {
		project = Workbench.project();
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		// Added before any launch, so each session's top frame lists counter beside its registers.
		expressions.addExpression(expressions.newWatchExpression("counter"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		expressions.removeExpressions(expressions.getExpressions());
		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		// true also deletes the markers, so breakpoints from d_ or e_ leave nothing in blink.c
		// after a failure.
		breakpoints.removeBreakpoints(breakpoints.getBreakpoints(), true);
		if (launch != null && !launch.isTerminated()) {
			launch.terminate();
		}
	}

	private static void debug() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
		// newInstance with a null container gives an unsaved working copy, launched as is.
		launch = type.newInstance(null, "board").launch(ILaunchManager.DEBUG_MODE, null);
		thread = (CustomAdapterThread) launch.getDebugTargets()[0].getThreads()[0];
		// The session starts suspended at PC 0; waiting here keeps later reads from racing the
		// launch.
		assertTrue(Workbench.waitFor(10, thread::isSuspended));
	}

	private static String pc() throws Exception {
		return Workbench.value(thread.getTopStackFrame(), "PC");
	}

	private static void resumeUntilSuspended() throws Exception {
		thread.resume();
		// Waiting first for the thread to leave the suspended state keeps the second wait from
		// passing at once on the suspension from before resume.
		assertTrue(Workbench.waitFor(5, () -> !thread.isSuspended()));
		assertTrue(Workbench.waitFor(10, thread::isSuspended));
	}

	/**
	 * The texts that the tab's combo and field show.
	 */
	private static List<String> shown(ILaunchConfigurationTab tab) {
		List<String> texts = new ArrayList<>();
		// Only direct children are read, in their order, so the list holds the combo's text before
		// the field's, as the tab lays them out.
		for (Control control : ((Composite) tab.getControl()).getChildren()) {
			if (control instanceof Combo) {
				texts.add(((Combo) control).getText());
			} else if (control instanceof Text) {
				texts.add(((Text) control).getText());
			}
		}
		return texts;
	}

	@Test
	public void a_launchTabStoresAndShowsItsValues() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
		ILaunchConfigurationWorkingCopy copy = type.newInstance(null, "tab");
		// The tab group and its controls are built on the UI thread inside a throwaway shell,
		// which is disposed before the saved configuration is returned.
		ILaunchConfiguration saved = Workbench.ui(() -> {
			ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, ILaunchManager.DEBUG_MODE);
			group.createTabs(null, ILaunchManager.DEBUG_MODE);
			ILaunchConfigurationTab tab = group.getTabs()[0];
			assertEquals("DCS adapter tab", tab.getName());
			Shell shell = new Shell();
			tab.createControl(shell);
			// A new configuration shows the prototype's values.
			tab.initializeFrom(copy);
			assertEquals(Arrays.asList("5.0", "10"), shown(tab));
			// The combo's second entry is chosen and the field set to 20, then performApply writes
			// both into the working copy.
			for (Control control : ((Composite) tab.getControl()).getChildren()) {
				if (control instanceof Combo) {
					((Combo) control).select(1);
				} else if (control instanceof Text) {
					((Text) control).setText("20");
				}
			}
			tab.performApply(copy);
			ILaunchConfiguration result = copy.doSave();
			// Selected again after another configuration, the tab shows what was saved.
			tab.initializeFrom(type.newInstance(null, "other"));
			// Initializing from another configuration first shows that the tab reads the saved
			// values back rather than keeping what its controls held.
			tab.initializeFrom(result);
			assertEquals(Arrays.asList("3.3", "20"), shown(tab));
			shell.dispose();
			return result;
		});
		// The attributes are checked on the saved configuration itself, outside the UI call.
		assertEquals("3.3", saved.getAttribute(SampleTab.voltage_LDO, ""));
		assertEquals("20", saved.getAttribute(SampleTab.maximum_steps_no_response, ""));
	}

	@Test
	public void b_debugShowsProgramRegistersAndVariables() throws Exception {
		debug();
		assertNotNull(thread.getTopStackFrame());
		// The launch switches to the Debug perspective, which shows the Disassembly view.
		DisassemblerView view = DisassemblerView.getDisassemblerView();
		// The perspective switch and the view may come after the launch returns, so both are
		// polled.
		assertTrue(Workbench.waitFor(5, () -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return page.getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective") && page.isPartVisible(view);
		}));
		assertTrue(Workbench.waitFor(5, () -> view.getCurrentLine() == 0));
		List<String> names = Workbench.names(thread.getTopStackFrame());
		// Sorted because the frame's variable order is not compared; counter comes from the watch
		// expression added in setUp.
		Collections.sort(names);
		// LJMP main at 0 makes the function main a local of this place; code has no value to read.
		assertEquals(Arrays.asList("A", "B", "DPTR", "PC", "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "counter", "main"), names);
		assertEquals("", Workbench.value(thread.getTopStackFrame(), "main"));
		assertEquals("0", pc());
	}

	@Test
	public void c_watchExpressionsInHexAndDec() throws Exception {
		IWatchExpression expression = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("PC+10");
		expression.setExpressionContext(thread.getTopStackFrame());
		// PC is 0, so PC+10 is 10, shown in hex as a.
		assertTrue(Workbench.waitFor(5, () -> "a".equals(expression.getValue().getValueString())));
		// main (code) has no value to read, so an expression over it fails.
		IWatchExpression unset = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("main+1");
		unset.setExpressionContext(thread.getTopStackFrame());
		assertTrue(Workbench.waitFor(5, unset::hasErrors));
		// The format action is found by id on the Expressions view's toolbar and run while the
		// Variables view is also open.
		IViewPart view = Workbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.debug.ui.ExpressionView"));
		Workbench.ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.debug.ui.VariableView");
			((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager()
					.find("ru.brineza.sapphire.debug.customadapter.expressionsFormatAction")).getAction().run();
			return null;
		});
		try {
			// Running the action switches the global unit type to dec, after which a fresh
			// evaluate shows 10.0.
			assertEquals(UnitTypeManager.UnitType.dec, UnitTypeManager.getDefault().getType());
			expression.evaluate();
			assertTrue(Workbench.waitFor(5, () -> "10.0".equals(expression.getValue().getValueString())));
		} finally {
			Workbench.ui(() -> {
				// Hex is restored even if an assertion fails, since the unit type is shared with
				// every later value.
				UnitTypeManager.getDefault().setType(UnitTypeManager.UnitType.hex);
				return null;
			});
		}
	}

	@Test
	public void d_runControlAndBreakpoints() throws Exception {
		thread.stepOver();
		// LJMP at 0 is three bytes long.
		assertEquals("3", pc());
		thread.stepReturn();
		// The RET of delay is at 0x10; the step after it lands on 0x11.
		assertEquals("11", pc());

		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		IFile source = project.getFile("blink.c");
		IBreakpoint line15 = new CLineBreakpoint(source, 15);
		breakpoints.addBreakpoint(line15);
		resumeUntilSuspended();
		assertEquals("9", pc());
		// MOV P1,counter at 0x9 makes counter a local of this place.
		assertEquals(2, Collections.frequency(Workbench.names(thread.getTopStackFrame()), "counter"));
		breakpoints.removeBreakpoint(line15, true);

		// A double-click on the instruction line of 0xe (INC counter) toggles a breakpoint there.
		DisassemblerView view = DisassemblerView.getDisassemblerView();
		// The instruction line of 0xe is found by its exact text in the handler's disassembly, so
		// its index is the view line to toggle.
		int line = Arrays.asList(DisassemblyHandler.getDisassemblerSingleton().getDisassembledText().split(System.lineSeparator()))
				.indexOf("0xe\t_counter\t");
		Workbench.ui(() -> {
			view.toggleBreakpoint(line);
			return null;
		});
		IBreakpoint atLine = breakpoints.getBreakpoints()[0];
		assertTrue(atLine instanceof DisassemblerLineBreakpoint);
		resumeUntilSuspended();
		assertEquals("e", pc());
		Workbench.ui(() -> {
			view.toggleBreakpoint(line);
			return null;
		});
		// A second toggle on the same line removes the breakpoint rather than adding another.
		assertEquals(0, breakpoints.getBreakpoints().length);

		thread.resume();
		assertTrue(Workbench.waitFor(5, () -> !thread.isSuspended()));
		// With no breakpoints left the program keeps running; after a second it must still not be
		// suspended, and suspend then stops it.
		Thread.sleep(1000);
		assertFalse(thread.isSuspended());
		thread.suspend();
		assertTrue(Workbench.waitFor(5, thread::isSuspended));
	}

	/**
	 * Reads 0x3200 once the thread has finished writing the slots (it writes under its lock).
	 */
	private static int debugControl() {
		synchronized (thread) {
			return AdapterHelper.readDBG_CTRL();
		}
	}

	@Test
	public void e_fourBreakpointSlots() throws Exception {
		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		IFile source = project.getFile("blink.c");
		IBreakpoint[] added = new IBreakpoint[5];
		int[] lines = { 12, 14, 15, 13, 7 };
		for (int i = 0; i < 5; i++) {
			added[i] = new CLineBreakpoint(source, lines[i]);
			breakpoints.addBreakpoint(added[i]);
		}
		// Slots 1..4 are bits 0x08..0x40 of 0x3200 beside the 0x07 that initDebug writes.
		assertEquals(0x7F, debugControl());
		assertFalse(added[4].isEnabled());
		// Enabling and disabling reach the target through resource change events, which the
		// workspace sends up to a few seconds later; a change within the same batch as the
		// marker's creation would not read as a change.
		Thread.sleep(3000);
		added[1].setEnabled(false);
		assertTrue(Workbench.waitFor(5, () -> thread.getBreakpoints()[1] == null));
		// Disabling the breakpoint in slot 2 clears its bit 0x10: 0x7F becomes 0x6F, and that slot
		// reads null.
		assertEquals(0x6F, debugControl());
		added[1].setEnabled(true);
		assertTrue(Workbench.waitFor(5, () -> thread.getBreakpoints()[1] == added[1]));
		assertEquals(0x7F, debugControl());
		// Removing all five, the disabled one included, clears every slot bit and leaves only the
		// 0x07.
		breakpoints.removeBreakpoints(added, true);
		assertEquals(0x07, debugControl());
	}

	@Test
	public void f_terminateClosesThePort() throws Exception {
		List<DebugEvent> events = Workbench.events();
		launch.terminate();
		assertTrue(Workbench.waitFor(5, thread::isTerminated));
		// The Debug view marks the launch terminated on its target's event.
		assertTrue(Workbench.waitFor(5, () -> Workbench.fired(events, thread.getDebugTarget(), DebugEvent.TERMINATE)));
		// After termination the adapter's port is closed and no input is left buffered from the
		// session.
		assertFalse(AdapterRXTX.getAdapter().isOpen());
		assertEquals(0, AdapterRXTX.getAdapter().getCurrentAvailableInput().length);

		// Without its firmware the launch fails, and the port is closed again.
		IFile hex = project.getFile("Debug/blink.hex");
		hex.move(new Path("blink.hex.away"), true, null);
		try {
			ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
			// With Debug/blink.hex moved away the launch throws IllegalStateException and the port
			// must not stay open; finally moves the file back for g_.
			assertThrows(IllegalStateException.class, () -> type.newInstance(null, "board").launch(ILaunchManager.DEBUG_MODE, null));
			assertFalse(AdapterRXTX.getAdapter().isOpen());
		} finally {
			project.getFile("Debug/blink.hex.away").move(new Path("blink.hex"), true, null);
		}
	}

	@Test
	public void g_stepToLineFromTheCaret() throws Exception {
		// f_ ended the first session, so a new one is launched here.
		debug();
		ITextEditor editor = Workbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return (ITextEditor) IDE.openEditor(page, project.getFile("blink.c"), "org.eclipse.ui.DefaultTextEditor");
		});
		List<DebugEvent> events = Workbench.events();
		stepToLine(editor, 15);
		assertTrue(Workbench.waitFor(5, () -> "9".equals(pc())));
		// The change event makes the Variables view show the new PC.
		assertTrue(Workbench.waitFor(5, () -> Workbench.fired(events, thread, DebugEvent.CHANGE)));

		stepToLine(editor, 9);
		assertEquals("9", pc());
		assertTrue(Workbench.waitFor(5, () -> Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c.getName().equals("CDT Build Console [blink]"))
				.anyMatch(c -> ((MessageConsole) c).getDocument().get().contains("Current line does not exist in disassembly"))));
		launch.terminate();
	}

	private static void stepToLine(ITextEditor editor, int line) {
		Workbench.ui(() -> {
			// The editor is activated first, so the command's active part is the editor with its
			// caret.
			editor.getSite().getPage().activate(editor);
			// Document lines are zero-based, so line - 1 gives the offset of the line's start,
			// where the caret is put with an empty selection.
			int offset = editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineOffset(line - 1);
			editor.selectAndReveal(offset, 0);
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("ru.brineza.sapphire.mcs51.debug.stepToLine", null);
		});
	}
}
