/*
 * Provides a launch-configuration tab that edits two attributes: an LDO voltage picked from a
 * read-only combo, and a maximum-steps value typed into a text field. initializeAttributes seeds
 * the map from getAttributesLabelsForPrototype with "10" and "5.0". initializeFrom reads the
 * configuration's values and falls back to those entries. performApply writes the widget contents
 * back. Both widgets are created in createControl, so it must run before initializeFrom or
 * performApply.
 */
package ru.brineza.sapphire.debug.customadapter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SampleTab extends AbstractLaunchConfigurationTab
{
	/**
	 * The configuration stores the value under this key string, which reads "step" where the field
	 * name reads "steps".
	 */
	public static final String maximum_steps_no_response = "maximum_step_no_response";
	public static final String voltage_LDO = "voltage_LDO";

	private Text maxStepText;
	private Combo voltageLDOCombo;

	@Override
	protected void initializeAttributes()
	{
		super.initializeAttributes();
		// initializeFrom uses these entries as the values for a configuration that lacks either
		// attribute.
		getAttributesLabelsForPrototype().put(maximum_steps_no_response, "10");
		getAttributesLabelsForPrototype().put(voltage_LDO, "5.0");
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite comp = new Group(parent, SWT.BORDER);
		// The group becomes the tab's root control, so the dialog shows it.
		setControl(comp);
		// Two columns, so each row holds a label and then its input.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(comp);

		// line1
		Label labelVoltageLDO = new Label(comp, SWT.NONE);
		labelVoltageLDO.setText("Indicate the voltage LDO:");
		GridDataFactory.swtDefaults().applyTo(labelVoltageLDO);

		voltageLDOCombo = new Combo(comp, SWT.READ_ONLY);
		voltageLDOCombo.setBounds(50, 50, 150, 65);
		String items[] = {"5.0", "3.3", "1.8"};
		voltageLDOCombo.setItems (items);
		// Only the three listed values can be chosen; index 0 makes "5.0" the initial choice, the
		// same as the prototype default.
		voltageLDOCombo.select(0);

		// line2
		Label labelMaximumStepsNoResponse = new Label(comp, SWT.NONE);
		labelMaximumStepsNoResponse.setText("Maximum steps no response:");
		GridDataFactory.swtDefaults().applyTo(labelMaximumStepsNoResponse);

		maxStepText = new Text(comp, SWT.BORDER);
		// This is only a hint; initializeFrom fills the field with the configuration's value, or
		// the prototype's "10".
		maxStepText.setMessage("10");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(maxStepText);

		// mark the tab dirty on edits
		// One listener serves both widgets, so any edit marks the tab dirty and refreshes the
		// dialog's buttons. It is attached after the initial selection.
		ModifyListener listener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e)
			{
				setDirty(true);
				updateLaunchConfigurationDialog();
			}
		};
		maxStepText.addModifyListener(listener);
		voltageLDOCombo.addModifyListener(listener);
	}

	/**
	 * Writes nothing, so a new configuration holds neither attribute until performApply runs.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
	{
	}

	@Override
	public boolean canSave()
	{
		// Saving is allowed whatever the field holds; the step count is never checked to be a
		// number.
		return true;
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration)
	{
		try {
			// The read-only combo selects the item of that text.
			voltageLDOCombo.setText(configuration.getAttribute(voltage_LDO, getAttributesLabelsForPrototype().get(voltage_LDO)));
			maxStepText.setText(configuration.getAttribute(maximum_steps_no_response, getAttributesLabelsForPrototype().get(maximum_steps_no_response)));
		} catch (CoreException e) {
			// If the voltage read fails, neither widget changes; if only the second read fails,
			// the voltage is already set.
			e.printStackTrace();
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration)
	{
		configuration.setAttribute(maximum_steps_no_response, maxStepText.getText());
		try {
			// With nothing selected, getSelectionIndex gives -1 and getItem throws
			// IllegalArgumentException; it is caught, and the voltage attribute keeps its earlier
			// value.
			configuration.setAttribute(voltage_LDO, voltageLDOCombo.getItem(voltageLDOCombo.getSelectionIndex()));
		} catch (IllegalArgumentException e) {}
	}

	@Override
	public String getName()
	{
		return "DCS adapter tab";
	}

	@Override
	public void activated(ILaunchConfigurationWorkingCopy workingCopy)
	{
	}

	@Override
	public void deactivated(ILaunchConfigurationWorkingCopy workingCopy)
	{
	}
}
