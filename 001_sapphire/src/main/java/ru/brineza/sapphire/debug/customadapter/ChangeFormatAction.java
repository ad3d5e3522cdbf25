package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Serves both as a JFace Action and as a workbench view action delegate, which is why both run
 * methods exist.
 */
public class ChangeFormatAction extends Action implements IViewActionDelegate{

	@Override
	public void init (IViewPart view) {
	}
	
	@Override
	public void run() {
	}

	@Override
	public void run(IAction action) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
