/*
 * Base debug element for this adapter: it passes the target to Eclipse's DebugElement, keeps its
 * own copy, and reports one fixed debug model identifier for every subclass.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class CustomAdapterDebugElement extends DebugElement {

	private final IDebugTarget target;
	
	public CustomAdapterDebugElement(IDebugTarget target) {
		super(target);
		this.target = target;
	}

	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.mcs51.debug"; //$NON-NLS-1$
	}
	
}
