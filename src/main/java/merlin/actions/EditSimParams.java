package merlin.actions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Simulation > Edit Parameters: a form of the model's simulation parameters (each public parameter of
 * {@link SimParams}: flags, numbers, values in their unit, text); OK writes them as one undo step.
 */
public class EditSimParams extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.intl("Edit &Parameters...,-,Edit the simulation parameters"),
					UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		ParamsPanel pnl = new ParamsPanel();
		data.beginRead();
		try
		{
			pnl.load(data.simParams);
		}
		finally
		{
			data.endRead();
		}
		guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Simulation Parameters"), 9);
		JScrollPane sp = new JScrollPane(pnl);
		sp.setPreferredSize(new java.awt.Dimension(520, 500));
		dlg.getDialogPane().add(sp);
		if (dlg.doModal() == 1)
			commit(data, pnl.save(copy(data.simParams)));
	}

	/** Writes changed parameters into the model's, as one undo step. */
	public static void commit(MerlinData data, SimParams edited)
	{
		data.beginWrite();
		try
		{
			if (edited.equals(data.simParams))
				return;
			Undo.begin(Intl.intl("Edit Simulation Parameters"));
			Undo.insertEntry(data, new Restore(data.simParams, copy(data.simParams)));
			data.simParams.restoreFrom(edited);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}

	private static SimParams copy(SimParams p)
	{
		SimParams c = new SimParams();
		c.restoreFrom(p);
		return c;
	}

	/** Restores the parameters from a copy. */
	private static class Restore extends Undo.RestoreOp
	{
		Restore(SimParams p, SimParams copy)
		{
			super(p, copy, false);
		}

		@Override
		public Undo.RestoreOp perform(MerlinSelectionModel sel)
		{
			SimParams p = (SimParams) getObj();
			Restore back = new Restore(p, copy(p));
			p.restoreFrom((SimParams) getMomento());
			return back;
		}
	}

	/**
	 * A field for each public, not deprecated parameter: a check box for a flag, a unit field for a value
	 * with a unit (shown in the program's unit system), else a text field.
	 */
	@SuppressWarnings("serial")
	public static class ParamsPanel extends guiPanel
	{
		private final Map<Field, JComponent> d_fields = new LinkedHashMap<>();
		private final Map<Field, UnitDouble> d_units = new LinkedHashMap<>();

		public ParamsPanel()
		{
			GridBagHelper gbh = new GridBagHelper(this);
			for (Field f : SimParams.class.getFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || f.getAnnotation(Deprecated.class) != null)
					continue;
				JComponent c = f.getType() == boolean.class ? new JCheckBox() : f.getType() == UnitDouble.class ? unitField(f) : new JTextField(12);
				d_fields.put(f, c);
				gbh.addRow(label(f.getName()) + ":", c, 1.0);
			}
			gbh.finalizeRows();
		}

		/**
		 * A unit field in the display unit of the unit kind (see UnitSystem) of the parameter's default, or in
		 * the default's unit when no kind has its dimension.
		 */
		private static MerlinUDF unitField(Field f)
		{
			Unit<?> unit;
			try
			{
				unit = ((UnitDouble) f.get(new SimParams())).getUnit();
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException(ex);
			}
			for (int kind = 0; kind < 12; kind++)
				if (SIUS.unit(kind).equals(unit))
					return new MerlinUDF(kind);
			for (int kind = 0; kind < 12; kind++)
				if (SIUS.unit(kind).isCompatible(unit))
					return new MerlinUDF(kind);
			return new MerlinUDF(unit);
		}

		/** "runTimeMax" gives "Run time max". */
		private static String label(String name)
		{
			String s = name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
			return Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}

		public void load(SimParams p)
		{
			try
			{
				for (Map.Entry<Field, JComponent> e : d_fields.entrySet())
				{
					Object v = e.getKey().get(p);
					if (v instanceof UnitDouble)
					{
						d_units.put(e.getKey(), (UnitDouble) v);
						((MerlinUDF) e.getValue()).setValue((UnitDouble) v);
					}
					else if (e.getValue() instanceof JCheckBox)
						((JCheckBox) e.getValue()).setSelected((Boolean) v);
					else
						((JTextField) e.getValue()).setText(v == null ? "" : v.toString().trim());
				}
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException(ex);
			}
			setModified(false);
		}

		/** Writes the fields into p and returns it; a plain number that does not parse throws NumberFormatException (validateData checks the unit fields first). */
		public SimParams save(SimParams p)
		{
			try
			{
				for (Map.Entry<Field, JComponent> e : d_fields.entrySet())
				{
					Field f = e.getKey();
					if (e.getValue() instanceof JCheckBox)
					{
						f.set(p, ((JCheckBox) e.getValue()).isSelected());
						continue;
					}
					String s = ((JTextField) e.getValue()).getText().trim();
					if (f.getType() == double.class)
						f.set(p, Double.parseDouble(s));
					else if (f.getType() == UnitDouble.class)
						f.set(p, ((MerlinUDF) e.getValue()).getValue().convert(d_units.get(f).getUnit()));
					else
						f.set(p, s.isEmpty() ? null : s);
				}
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException(ex);
			}
			return p;
		}

		@Override
		public boolean validateData(boolean showErr, boolean focus)
		{
			if (!super.validateData(showErr, focus))
				return false;
			try
			{
				save(new SimParams());
				return true;
			}
			catch (NumberFormatException ex)
			{
				if (showErr)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Enter a number in each numeric field."));
				return false;
			}
		}
	}
}
