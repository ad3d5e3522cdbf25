/*
 * Evaluates a watch expression arithmetically, using the variables of the top stack frame of the
 * target's first thread as named inputs. Each variable's value string is read as hex and bound by
 * name. The exp4j result goes to the listener as a value formatted for the current unit type.
 * Debug model failures and runtime errors come back as results built by
 * EmulatorWatchExpressionDelegate.error, while an unknown name yields a null result.
 */
package ru.brineza.sapphire.debug.customadapter;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.tokenizer.UnknownFunctionOrVariableException;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;
import org.eclipse.debug.core.model.IWatchExpressionResult;

import ru.brineza.sapphire.debug.customemulatoradapter.EmulatorWatchExpressionDelegate;
import ru.brineza.sapphire.debug.customemulatoradapter.UnitTypeManager;

public class MCS51WatchExpressionDelegate implements IWatchExpressionDelegate {

	@Override
	public void evaluateExpression(final String expression, final IDebugElement context,
			IWatchExpressionListener listener) {
		try {
			final IVariable[] vars = context.getDebugTarget().getThreads()[0].getTopStackFrame().getVariables();
			String[] names = new String[vars.length];
			for(int i = 0; i < vars.length; i++){
				names[i] = vars[i].getName();
			}
			// Declares every frame variable name so the builder accepts them. A name outside this
			// list makes build throw UnknownFunctionOrVariableException.
			Expression e = new ExpressionBuilder(expression).variables(names).build();
			for(IVariable var: vars) {
			    String name = var.getName();
			    try {
				    // Values are hex text, so "1A" binds 26. With a = "10" and b = "0F", the
				    // expression a + b evaluates to 31.0.
				    long val = Long.parseLong(var.getValue().getValueString(), 16);
			    	e.setVariable(name, val);
				} catch (Exception exception) {
			    	//если переменная в дальнейшем не используется, то она не учитывается
					//по идее
					// Left unset: an expression that uses it fails with an error, not a made-up value.
				}
			}
			final double result = e.evaluate();
			listener.watchEvaluationFinished(new IWatchExpressionResult() {
				
				@Override
				public boolean hasErrors() {
					return false;
				}
				
				@Override
				public String[] getErrorMessages() {
					return new String[0];
				}
				
				@Override
				public DebugException getException() {
					return null;
				}
				
				@Override
				public String getExpressionText() {
					return expression;
				}
				
				@Override
				public IValue getValue() {
					// Formatted on each call from the stored double, so a later unit change alters
					// the display. dec gives "31.0", while hex rounds first and gives "1f". Any
					// other unit type yields null.
					if (UnitTypeManager.getDefault().getType() == UnitTypeManager.UnitType.dec){
						return new CustomAdapterValue(context.getDebugTarget(), context.getLaunch(),
								String.valueOf(result));
					}
					else if (UnitTypeManager.getDefault().getType() == UnitTypeManager.UnitType.hex){
						return new CustomAdapterValue(context.getDebugTarget(), context.getLaunch(),
								Long.toHexString(Math.round(result)));
					}
					return null;
				}
			});
		} catch (DebugException e1) {
			listener.watchEvaluationFinished(EmulatorWatchExpressionDelegate.error(expression, e1));
		} catch (UnknownFunctionOrVariableException unknown){
			listener.watchEvaluationFinished(null);
		} catch (RuntimeException runtime) {
			// No thread or frame, a malformed expression, a division by zero or an unset value.
			listener.watchEvaluationFinished(EmulatorWatchExpressionDelegate.error(expression, runtime));
		}
	}

}
