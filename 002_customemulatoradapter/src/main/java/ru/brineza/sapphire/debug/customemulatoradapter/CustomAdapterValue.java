/*
 * Immutable display value that holds a hex string read from the emulator. getValueString shows it
 * as stored, or in decimal when UnitTypeManager's current unit is dec, while getTrueValue always
 * returns the raw hex for arithmetic. It reports no children, reference type or adapters.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class CustomAdapterValue implements IValue {

	private final String value;
	private final IDebugTarget debugTarget;
	private final ILaunch launch;

	public CustomAdapterValue(IDebugTarget target, ILaunch launch, String value) {
		debugTarget = target;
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
		try {
			// Example: "1f" shows as "31". Text that is not hex, such as "VARIABLE" or null, and
			// values above 7fffffff make Integer.parseInt throw, so the method returns null.
			if (UnitTypeManager.getDefault().getType() == UnitTypeManager.UnitType.dec)
				return String.valueOf(Integer.parseInt(value, 16));
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
		return value;
	}
	
	public String getTrueValue() {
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
