/*
 * Holds a named raster image plus a local-to-world matrix and exposes it as scene geometry: a
 * pixel-sized rectangle in the z=0 plane, placed by that matrix. At the object level it has no
 * display geometry and answers no picks. Its nested geometry builds a fresh Quad on each query and
 * passes bounds, picking and searches to it. Visibility needs both the visible and enabled flags.
 * The generic property calls map three identity-compared keys onto the typed setters and getters,
 * and restoreFrom copies another instance's state with updates paused.
 */
package merlin.data.image;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc, IRestorable, ICompElement
{
	static final long serialVersionUID = 1L;

	/**
	 * The three keys getPropTypes reports for every flags value; setProperty and getProperty match
	 * them by identity (==), so an equal but distinct key object is not recognised.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY,
																																																																																							NamedMerlinObj.NAME,
																																																																																							MerlinData.ENABLED);
	private Image d_image;

	private boolean d_enabled;
	private boolean d_visible;

	/**
	 * The constructor does not set this, so it stays null until setLWXform or restoreFrom supplies
	 * a matrix.
	 */
	private Matrix4d d_lwXform;

	public RasterImage(String name, Image image)
	{
		super(name);
		d_image = image;
		d_enabled = true;
		d_visible = true;
	}

	public Color getColor()
	{
		return Color.WHITE;
	}

	///////////////
	// ENABLED   //
	///////////////

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		// changedEvt runs only on a real change, and it names ENABLED and VISIBILITY because
		// isVisible depends on this flag.
		if (enabled != d_enabled)
		{
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY,
							MerlinData.ENABLED,
							EventChannel.EVT_GENERAL);
		}
	}

	///////////////////////
	// VISIBILITY        //
	///////////////////////

	@Override
	public boolean isVisible()
	{
		// Both flags must be true: after setVisible(true) and setEnabled(false), this returns
		// false.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Unlike setEnabled there is no equality check, so every call reaches changedEvt.
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	public void setImage(Image img)
	{
		d_image = img;
		changedEvt();
	}

	public Image getImage()
	{
		return d_image;
	}

	public Matrix4d getLWXform()
	{
		return d_lwXform;
	}

	public void setLWXform(Matrix4d matrix)
	{
		d_lwXform = matrix;
		changedEvt();
	}

	////////////
	// IGEOM //
	//////////
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getRasterGeom());
	}

	public RasterImageGeom getRasterGeom()
	{
		// Builds a new geometry on each call, sized from the current image in pixels, and hands
		// over the d_lwXform reference itself; d_image must be non-null here.
		return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), d_lwXform);
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// Flattens the node and passes its local geometry to the overload below, which ignores
		// anything that is not a RasterImageGeom.
		this.setGeom(node.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom)
	{
		if (!(geom instanceof RasterImageGeom))
		{
			return;
		}

		// Only the transform is taken; the geometry's imgSize is dropped because getRasterGeom
		// always sizes from d_image.
		this.setLWXform(((RasterImageGeom) geom).lwxform);
	}

	///////////////
	// IMERLINOBJ //
	//////////////
	@Override
	public void getAll(final Consumer<Object> results, final IIsectFilter filter)
	{
		//NOT PICKABLE
	}

	@Override
	public void pickBox(final IBoxCollector results, final IIsectFilter filter, final ConvexHull box)
	{
		//NOT PICKABLE
	}

	public void pickPoints(final IIsectCollector results, final IIsectFilter filter, final Point3d start, final Point3d end,
																										final Vector3d dir, final ITest<AABox> domain)
	{
		//NOT PICKABLE
	}

	@Override
	public Set<Object> getPropTypes(final int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(final Object propType, final T val)
	{
		// An unknown key is ignored, and a value of the wrong type fails the cast with
		// ClassCastException.
		if (propType == MerlinData.VISIBILITY)
		{
			this.setVisible((Boolean) val);
		}
		else if (propType == NamedMerlinObj.NAME)
		{
			this.setName((String) val);
		}
		else if (propType == MerlinData.ENABLED)
		{
			this.setEnabled((Boolean) val);
		}
	}

	@Override
	public Object getProperty(final Object propType)
	{
		if (propType == MerlinData.VISIBILITY)
		{
			// Returns the combined visible-and-enabled result, not the raw d_visible field.
			return this.isVisible();
		}
		else if (propType == NamedMerlinObj.NAME)
		{
			return this.getName();
		}
		else if (propType == MerlinData.ENABLED)
		{
			return this.isEnabled();
		}
		return NOT_SUPPORTED;
	}

	/////////////////
	// IRESTORABLE //
	////////////////
	@Override
	@SneakyThrows
	public Object getRestoreObj()
	{
		// SneakyThrows lets a CloneNotSupportedException from clone escape without being declared.
		return this.clone();
	}

	@Override
	public void restoreFrom(final Object o)
	{
		// Objects of any other type are ignored, leaving this instance unchanged.
		if (!(o instanceof RasterImage))
		{
			return;
		}
		RasterImage other = (RasterImage) o;
		// Updates stay paused until resumeUpdates. The image and flags are written directly and
		// fire no events of their own.
		pauseUpdates();
		setName(other.getName());
		d_image = other.d_image;
		d_enabled = other.d_enabled;
		d_visible = other.d_visible;
		// The matrix reference from other is shared, not copied, so later changes to that Matrix4d
		// object affect both.
		setLWXform(other.d_lwXform);
		resumeUpdates();
	}

	/**
	 * Immutable pair of pixel size and matrix; every geometric query turns it into a Quad through
	 * toQuad.
	 */
	public static class RasterImageGeom implements IGeom
	{
		public final Dimension imgSize; //in pixels
		public final Matrix4d lwxform;

		public RasterImageGeom(final Dimension imgSize, final Matrix4d lwxform)
		{
			this.imgSize = imgSize;
			this.lwxform = lwxform;
		}

		@Override
		public IGeom optimize(final IPointOptimizer opt)
		{
			//NOT FLATTENABLE
			return this;
		}

		@Override
		public boolean isShell()
		{
			return true;
		}

		public boolean isAxisAlignedBlock(final TransformInfo xformInfo)
		{
			return false;
		}

		public IDOF getDOF()
		{
			return IDOF.FREE;
		}

		public IDOF getRetainingDOF()
		{
			return IDOF.FREE;
		}

		/**
		 * Flags are not consulted, and an identity transform returns this same instance.
		 */
		@Override
		public IGeom transform(final TransformInfo xformInfo, final int flags)
		{
			//TODO handle flags filtering
			if (xformInfo.isIdentity())
			{
				return this;
			}

			Matrix4d newXform = new Matrix4d(xformInfo.getMatrix());
			// Computes incoming × lwxform, so the new transform acts after the existing one: with
			// lwxform a shift of (10,0,0) and an incoming scale of 2, the corner (1,0,0) goes to
			// (11,0,0) and then to (22,0,0).
			newXform.mul(lwxform);

			return new RasterImageGeom(this.imgSize, newXform);
		}

		@Override
		public int getNumPrims(final int flags)
		{
			int total = 0;
			// Counts the single quad only when the FACES bit of flags is set. Otherwise the count is 0.
			if ((flags & FACES) != 0)
			{
				++total;
			}
			return total;
		}

		public boolean canExplode()
		{
			return true;
		}

		/**
		 * Adds exactly one Quad to the caller's collection and returns that same collection.
		 */
		public Collection<IGeom> explode(final Collection<IGeom> results)
		{
			results.add(toQuad());
			return results;
		}

		public Quad toQuad()
		{
			return toQuad(lwxform);
		}

		/**
		 * Corners run (0,0), (w,0), (w,h), (0,h) in pixels on z=0, so a 640×480 image has
		 * (640,480,0) as its third corner before xform maps it; a null xform cannot be applied
		 * here.
		 */
		protected Quad toQuad(final Matrix4d xform)
		{
			Point3d startPt = new Point3d(0, 0, 0);
			Point3d p1Pt = new Point3d(imgSize.getWidth(), 0, 0);
			Point3d p2Pt = new Point3d(imgSize.getWidth(), imgSize.getHeight(), 0);
			Point3d p3Pt = new Point3d(0, imgSize.getHeight(), 0);

			Quad baseQuad = new Quad(startPt, p1Pt, p2Pt, p3Pt);
			return baseQuad.transform(new TransformInfo(xform), 0);
		}

		@Override
		public AABox getBoundingBox(final AABox box)
		{
			return this.toQuad().getBoundingBox(box);
		}

		@Override
		public void pickBox(final Object locCtxt, final IIsectFilter filter, final ConvexHull box,
																		final thunderheadeng.geometry.objs.IBoxCollector results) throws CancelledException
		{
			this.toQuad().pickBox(locCtxt, filter, box, results);
		}

		@Override
		public void pickPoints(final IIsectCollector results, final IIsectFilter filter, final Object locCtxt, final Point3d start,
																										final Point3d end, final Vector3d dir, final ITest<AABox> domain)
		{
			this.toQuad().pickPoints(results, filter, locCtxt, start, end, dir, domain);
		}

		@Override
		public void find(final ITest<AABox> test, final IResult<? super IPrimitive> results)
		{
			// The test is not evaluated; the quad is always marked as intersecting.
			results.mark(this.toQuad(), Containment.INTERSECTS);
		}

		@Override
		public void getAll(final IResult<? super IPrimitive> results)
		{
			// The single quad is reported as fully inside.
			results.mark(this.toQuad(), Containment.INSIDE);
		}
	}
}
