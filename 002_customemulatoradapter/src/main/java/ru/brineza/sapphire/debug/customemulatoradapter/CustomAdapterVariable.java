/*
 * Named watch entry bound to an address and a TYPE. The thread fills in its value from emulator
 * reads, using the type to choose between memory and register reads and passing the address
 * unchanged. Values are replaced whole, never edited in place. It reports no value modification
 * support and never reports a change.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class CustomAdapterVariable implements IVariable {

	private final IDebugTarget debugTarget;
	private final ILaunch launch;
	/**
	 * Null until the first setValue call, so getValue returns null before then.
	 */
	private IValue value;

	/**
	 * The thread uses REGISTER for gprMap entries and VARIABLE for watch-expression matches.
	 */
	public enum TYPE {
		REGISTER, VARIABLE, VARIABLE_BIT, EXPRESSION
	}

	private boolean changed = true;
	private String address;
	private String name;
	private TYPE type;

	public CustomAdapterVariable(IDebugTarget target, ILaunch launch, String name, String address, TYPE type) {
		debugTarget = target;
		this.launch = launch;
		this.address = address;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.debug.customadapter.customemulatoradapter.variable";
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

	/**
	 * Stores the text without verifying it, wrapped in a new CustomAdapterValue for this
	 * variable's target and launch; a null text gives a value wrapping null.
	 */
	@Override
	public void setValue(String expression) {
		this.value = new CustomAdapterValue(getDebugTarget(), getLaunch(), expression);
	}

	@Override
	public void setValue(IValue value) {
		this.value = value;
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}

	@Override
	public IValue getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Only the display name changes; address and type stay fixed after construction.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	@Override
	public boolean hasValueChanged() throws DebugException {
		return false;
	}

	public TYPE getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}
}
