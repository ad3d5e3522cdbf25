package ru.brineza.sapphire.debug.customemulatoradapter;

import java.util.Map;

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

/**
 * Evaluates watch expressions as arithmetic with exp4j, using frame variable values and
 * registerMap labels.
 */
public class EmulatorWatchExpressionDelegate implements IWatchExpressionDelegate {

	@Override
	public void evaluateExpression(final String expression, final IDebugElement context, final IWatchExpressionListener listener) {
		IVariable[] vars;
		Expression exp;
		try {
			// Uses the target's first thread and requires it to be a CustomAdapterThread.
			CustomAdapterThread thread = (CustomAdapterThread)context.getDebugTarget().getThreads()[0];
			vars = thread.getTopStackFrame().getVariables();
			Map<String, String> registers = thread.getRegisterMap();
			
			// The expression is lowercased, so frame variable names and register labels are
			// declared in lower case too: "PC" and "pc" both name the PC.
			String varNames[] = new String[vars.length + registers.size()];
			int i = 0;
			for (i = 0; i < vars.length; i++) {
				varNames[i] = vars[i].getName().toLowerCase();
			}
			for (Map.Entry<String, String> entry : registers.entrySet()) {
				varNames[i++] = entry.getKey().toLowerCase();
			}

			exp = new ExpressionBuilder(expression.toLowerCase()).variables(varNames).build();
			for (IVariable var : vars) {
				try {
					String name = var.getName().toLowerCase();
					String trueValue = ((CustomAdapterValue)var.getValue()).getTrueValue();
					// Text that does not parse as hex, including null, is skipped and leaves that
					// name unset.
					long val = Long.parseLong(trueValue, 16);
					exp.setVariable(name, val);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			for (Map.Entry<String, String> entry : registers.entrySet()) {
				String name = entry.getKey().toLowerCase();
				// A label is read only if it occurs as a substring of the expression. The reply is
				// plain hex, as for the frame variables above.
				if (expression.toLowerCase().contains(name)) {
					String ans = AdapterHelper.readMemory(entry.getValue());
					exp.setVariable(name, Long.parseLong(ans, 16));
				}
			}
			
			// The result is rounded and shown as hex: 10/4 = 2.5 gives "3", and 255 gives "ff".
			double result = exp.evaluate();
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
					return new CustomAdapterValue(context.getDebugTarget(), context.getLaunch(), Long.toHexString(Math.round(result)));
				}
			});
			
		} catch (DebugException debugException) {
			listener.watchEvaluationFinished(error(expression, debugException));
		} catch (UnknownFunctionOrVariableException unknown) {
			// An unknown name reports a null result to the listener.
			listener.watchEvaluationFinished(null);
		} catch (RuntimeException runtime) {
			// A division by zero, an unset value or a malformed expression.
			listener.watchEvaluationFinished(error(expression, runtime));
		}
	}

	/**
	 * A result that shows why the evaluation failed, in place of a value. The board's delegate
	 * reports its failures with it too.
	 */
	public static IWatchExpressionResult error(final String expression, final Exception cause) {
		return new IWatchExpressionResult() {
			
			@Override
			public boolean hasErrors() {
				return true;
			}
			
			@Override
			public String[] getErrorMessages() {
				return new String[] { String.valueOf(cause.getMessage()) };
			}
			
			@Override
			public DebugException getException() {
				return cause instanceof DebugException ? (DebugException) cause : null;
			}
			
			@Override
			public String getExpressionText() {
				return expression;
			}
			
			@Override
			public IValue getValue() {
				return null;
			}
		};
	}
}
