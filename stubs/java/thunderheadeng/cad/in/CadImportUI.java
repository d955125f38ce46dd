// Replacement for the maker's CAD/BIM import library type CadImportUI: written from its callers.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.WarningReport;

/**
 * The CAD import options (keys of the import's property set), the wizard page that edits them,
 * and reading the file with them.
 */
public final class CadImportUI
{
	/** The file to read. */
	public static final Prop<File> FILE = new Prop<>("cad.file", null);
	/** The length unit of the file's coordinates. */
	public static final Prop<Unit<?>> LENGTH_UNIT_SRC = new Prop<>("cad.srcLengthUnit", SI.METER);
	/** Makes a material from its name and colour; what it returns is kept on the faces' props. */
	public static final Prop<BiFunction<String, Color, Object>> MAT_FACTORY = new Prop<>("cad.matFactory", null);
	/** The height the file's z = 0 is placed at. */
	public static final Prop<UnitDouble> DEF_Z_LOC = new Prop<>("cad.zLoc", null);
	/** Problems found while importing. */
	public static final Prop<WarningReport> WARNINGS = new Prop<>("cad.warnings", null);
	/** Whether opening (subtraction) nodes are kept in the result. */
	public static final Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new Prop<>("cad.includeSubtractions", false);
	/** Whether a background quad is put under the imported geometry. */
	public static final Prop<Boolean> BACKGROUND_QUAD = new Prop<>("cad.backgroundQuad", false);

	private static final Unit<?>[] UNITS = {SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH};
	private static final Color QUAD_COLOR = new Color(0.85f, 0.85f, 0.85f);

	private CadImportUI()
	{
	}

	/** The wizard page for the file's unit, its height and the background quad. */
	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet props)
	{
		return new OptionsCard();
	}

	/** Removes the keys only this class sets. */
	public static void cleanup(IPropertySet props)
	{
		props.remove(INCLUDE_ELEMENT_SUBTRACTIONS);
		props.remove(BACKGROUND_QUAD);
	}

	/** Reads FILE with the options, in DST_LENGTH_UNIT. */
	public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet props) throws IOException
	{
		Unit<?> dst = props.get(IGeomImportSession.DST_LENGTH_UNIT);
		UnitDouble z = props.get(DEF_Z_LOC);
		double scale = new UnitDouble(1, props.get(LENGTH_UNIT_SRC)).get(dst);
		Collection<IGeomImportSession.Node> nodes = CadImporter.readObj(props.get(FILE), scale, z == null ? 0 : z.get(dst), props.get(MAT_FACTORY));
		if (!props.get(INCLUDE_ELEMENT_SUBTRACTIONS))
			nodes = filter(nodes, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
		return nodes;
	}

	/** Keeps the nodes that pass keep, throughout the tree (a dropped node takes its children). */
	public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes, Predicate<IGeomImportSession.Node> keep)
	{
		List<IGeomImportSession.Node> ans = new ArrayList<>();
		for (IGeomImportSession.Node n : nodes)
		{
			if (!keep.test(n))
				continue;
			List<IGeomImportSession.Node> children = new ArrayList<>(filter(n.children, keep));
			n.children.clear();
			n.children.addAll(children);
			ans.add(n);
		}
		return ans;
	}

	/** The background quad under the given bounds, or null when BACKGROUND_QUAD is off. */
	public static DisplayGeom createBackgroundQuad(IPropertySet props, Supplier<AABox> bounds)
	{
		return props.get(BACKGROUND_QUAD) ? createBackgroundQuad(bounds.get(), 0, QUAD_COLOR) : null;
	}

	/** A horizontal quad over the bounds' x-y extent, at their lowest z plus zOffset, facing up. */
	public static DisplayGeom createBackgroundQuad(AABox bounds, double zOffset, Color color)
	{
		double z = bounds.getMinZ() + zOffset;
		Quad q = new Quad(new Point3d(bounds.getMinX(), bounds.getMinY(), z), new Point3d(bounds.getMaxX(), bounds.getMinY(), z),
				new Point3d(bounds.getMaxX(), bounds.getMaxY(), z), new Point3d(bounds.getMinX(), bounds.getMaxY(), z));
		IElemSource ccw = (IElemSource & Serializable) i -> Elements.Orient.CCW;
		return new DisplayGeom(GeomNodeUtil.newNode(q, new Elements().put(Elements.ORIENT, ccw)),
				new UniformProps(new IPrimProps.Face(color, null, 0)));
	}

	@SuppressWarnings("serial")
	private static class OptionsCard extends AWizardCard<IPropertySet>
	{
		private final JComboBox<Unit<?>> d_unit = new JComboBox<>(UNITS);
		private final JTextField d_z = new JTextField(8);
		private final JCheckBox d_quad = new JCheckBox("Add a background quad under the model");
		private Unit<?> d_zUnit = SI.METER;

		OptionsCard()
		{
			super("CAD Import Options");
			GridBagHelper h = new GridBagHelper(this, true);
			h.addRow("File length unit:", d_unit);
			h.addRow("Z location:", d_z);
			h.addRow(d_quad);
			h.finalizeRows();
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action)
		{
			return action == 0 || action == 4;
		}

		@Override
		public void initFrom(IPropertySet model)
		{
			d_unit.setSelectedItem(model.get(LENGTH_UNIT_SRC));
			UnitDouble z = model.get(DEF_Z_LOC);
			d_zUnit = z == null ? model.get(IGeomImportSession.DST_LENGTH_UNIT) : z.getUnit();
			d_z.setText(Double.toString(z == null ? 0 : z.get(d_zUnit)));
			d_quad.setSelected(model.get(BACKGROUND_QUAD));
		}

		/** A z that is not a number keeps the previous value. */
		@Override
		public void saveTo(IPropertySet model)
		{
			model.set(LENGTH_UNIT_SRC, (Unit<?>) d_unit.getSelectedItem());
			try
			{
				model.set(DEF_Z_LOC, new UnitDouble(Double.parseDouble(d_z.getText().trim()), d_zUnit));
			}
			catch (NumberFormatException e)
			{
				// keep the previous value
			}
			model.set(BACKGROUND_QUAD, d_quad.isSelected());
		}

		@Override
		public void cancel()
		{
		}

		@Override
		public AWizardCard<?> getNext()
		{
			return null;
		}
	}
}
