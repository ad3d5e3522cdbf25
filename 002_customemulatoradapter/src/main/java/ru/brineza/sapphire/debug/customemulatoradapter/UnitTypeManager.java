/*
 * Holds a single, process-wide choice between hexadecimal and decimal display of values, starting
 * at hex. getDefault creates the shared instance on first use. setType stores the new base and
 * refreshes the debug views, so code that reads getType redraws in that base.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class UnitTypeManager {
	private static UnitTypeManager manager;
	
	public enum UnitType {
		hex, dec
	}
	
	private UnitType type = UnitType.hex;

	public static UnitTypeManager getDefault() {
		if (manager == null) 
			manager = new UnitTypeManager();
		
		return manager;
	}
	
	public UnitType getType() {
		return type;
	}

	/**
	 * The Expressions and Variables views are refreshed so they redraw values in the new base. A
	 * closed view (findView returns null) has nothing to redraw.
	 */
	public void setType(UnitType type) {
		this.type = type;
		
		// getActiveWorkbenchWindow returns null outside the UI thread, so setType needs to be
		// called on that thread.
		IWorkbenchPage page = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getActivePage();

		
		IViewPart expressionView = page.findView("org.eclipse.debug.ui.ExpressionView");
		IViewPart variablesView = page.findView("org.eclipse.debug.ui.VariableView");
		
		// Both views are cast to VariablesView to reach their viewers.
		Viewer variablesViewer = variablesView == null ? null : ((VariablesView) variablesView).getViewer();
		Viewer expressionViewer = expressionView == null ? null : ((VariablesView) expressionView).getViewer();
		
		if (expressionViewer != null) expressionViewer.refresh();
		if (variablesViewer != null) variablesViewer.refresh();
	}
	
	
}
