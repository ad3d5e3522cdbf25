/*
 * Handles a command that steps the running session to the source line under the editor caret. It
 * reads the caret line of the active editor. For each debug target with the expected model
 * identifier, it asks the disassembler of the target's first thread for an address for that file
 * and line, then asks the thread to step there. If no address is found, it writes a message to the
 * build console of the last built project and stops.
 */
package ru.brineza.sapphire.mcs51.debug.disassembler;

import java.io.IOException;

import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.cdt.ui.IBuildConsoleManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

import ru.brineza.sapphire.debug.customadapter.CustomAdapterDebugTarget;
import ru.brineza.sapphire.debug.customadapter.CustomAdapterThread;

public class DisassemblerStepToLineHandler extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		IWorkbenchPage page = win.getActivePage();
		// Assumes an active window, page and editor; if any is missing, a NullPointerException
		// follows. The casts below throw for a non-text editor or a non-text selection.
		IEditorPart editor = page.getActiveEditor();
		IEditorInput input = editor.getEditorInput();

		// get current selection in editor
		ISelectionProvider selectionProvider = ((ITextEditor) editor).getSelectionProvider();
		ISelection selection = selectionProvider.getSelection();
		ITextSelection textSelection = (ITextSelection) selection;

		// look through all launches for custom adapter debug targets
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches())
		{
			for (IDebugTarget target : launch.getDebugTargets())
			{
				if (target.getModelIdentifier().equals("ru.dcs.sapphire.mcs51.debug"))
				{
					// A target with this identifier that is not a CustomAdapterDebugTarget throws
					// ClassCastException here.
					CustomAdapterDebugTarget customTarget = (CustomAdapterDebugTarget) target;
					// Only the first thread is used; a target with no threads throws
					// ArrayIndexOutOfBoundsException.
					CustomAdapterThread thread=(CustomAdapterThread) customTarget.getThreads()[0];
        	
					DisassemblyHandler disassembler = thread.getDisassembler();
					// The lookup uses only the editor input's name, and the caret's line counted from
					// 1 (JFace's start line counts from 0), passed as a decimal string.
					String address = disassembler.getAddressFromFileAndLineNumber(input.getName(),
							String.valueOf(textSelection.getStartLine() + 1));
					if(address==null) {
						try
						{
							IBuildConsoleManager manager = CUIPlugin.getDefault().getConsoleManager();
							IConsole console = manager.getConsole(manager.getLastBuiltProject());
							console.getOutputStream().write("Current line does not exist in disassembly" + System.lineSeparator());
						}
						catch (IOException | CoreException e)
						{
							e.printStackTrace();
						}
						// Returning here also skips any later matching targets.
						return null;
					}
					System.out.println("Do step: " + address);
					// One step request is sent per matching target, each to the address its own
					// disassembler returned.
					thread.stepToAddress(address);					
				}
			}
		}
		return null;
	}

}
