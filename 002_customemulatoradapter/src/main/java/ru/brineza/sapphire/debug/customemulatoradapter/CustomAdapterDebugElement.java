/*
 * Common base for this adapter's debug elements; it passes the target to DebugElement and gives
 * every subclass the same model identifier.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class CustomAdapterDebugElement extends DebugElement {

	public CustomAdapterDebugElement(IDebugTarget target) {
		super(target);
	}

	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.debug.customemulatoradapter.model";
	}
}
