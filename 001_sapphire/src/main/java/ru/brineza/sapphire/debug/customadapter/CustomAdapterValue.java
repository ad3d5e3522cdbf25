/*
 * Holds a fixed display string for a variable or watch result, together with the debug target and
 * launch it belongs to. It has no children, no reference type name and no adapters. Callers format
 * the text before constructing it, and getValueString returns it unchanged.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class CustomAdapterValue implements IValue {

	private final IDebugTarget debugTarget;
	private final ILaunch launch;
	private final String value;
	
	public CustomAdapterValue(IDebugTarget target, ILaunch launch, String value) {
		this.debugTarget = target;
		this.launch = launch;
		this.value = value;
	}
	
	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.mcs51.debug.value";
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return debugTarget;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public String getReferenceTypeName() {
		return null;
	}

	@Override
	public String getValueString() {
		return value;
	}

	@Override
	public boolean isAllocated() {
		return false;
	}

	@Override
	public IVariable[] getVariables() {
		return null;
	}

	@Override
	public boolean hasVariables() {
		return false;
	}

}
