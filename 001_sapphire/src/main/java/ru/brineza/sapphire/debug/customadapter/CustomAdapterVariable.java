/*
 * Represents a named variable at a fixed address whose value is supplied from outside as text.
 * setValue(String) wraps the string in a new CustomAdapterValue for the same target and launch.
 * getValue returns that object, or null before the first call. The name can be changed, while the
 * address is set at construction and has no setter.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class CustomAdapterVariable implements IVariable {

	private final IDebugTarget debugTarget;
	private final ILaunch launch;
	private String name;
	private IValue value;
	//пока что тут не используется на самом деле
	private boolean changed = true;
	//адрес свойство конкретной переменной, но не ее значения
	private String address;
	
	public CustomAdapterVariable(IDebugTarget target, ILaunch launch, 
			String name, String address) {
		this.debugTarget = target;
		this.launch = launch;
		this.address = address;
		this.name = name;
	}

	

	@Override
	public String getModelIdentifier() {
		return "ru.dcs.sapphire.debug.customadapter.customadaptervariable";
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
	public void setValue(String expression) {
		this.value = new CustomAdapterValue(getDebugTarget(), getLaunch(), 
				expression);
	}
	
	@Override
	public void setValue(IValue value) {
		// Only the string form is accepted; passing an IValue always throws.
		throw new UnsupportedOperationException("Not supported");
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

	@Override
	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	@Override
	public boolean hasValueChanged() throws DebugException {
		return false;
	}
	
	public String getAddress (){
		return address;
	}

	public void setName(String name) {
		this.name = name;
	}

}
