/*
 * Toggles the shared UnitTypeManager display type between hex and dec each time the view action
 * runs, through either run method; init and selectionChanged do nothing.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import ru.brineza.sapphire.debug.customemulatoradapter.UnitTypeManager;
import ru.brineza.sapphire.debug.customemulatoradapter.UnitTypeManager.UnitType;

public class ChangeFormatAction extends Action implements IViewActionDelegate{

	@Override
	public void init (IViewPart view) {
	}
	
	/**
	 * Switches the shown numbers between hex and dec.
	 */
	@Override
	public void run() {
		UnitTypeManager manager = UnitTypeManager.getDefault();
		// Only hex switches to dec; any other type switches to hex.
		manager.setType(manager.getType() == UnitType.hex ? UnitType.dec : UnitType.hex);
	}

	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
