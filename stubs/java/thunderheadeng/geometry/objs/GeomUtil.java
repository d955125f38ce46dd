// Replacement for the maker's geometry library type GeomUtil: written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** Static helpers over geometry: exploding, grouping, triangulating. */
public class GeomUtil
{
	/** The primitives (and parts) of the given type, in order. */
	public static <T> List<T> explode(IGeom g, Class<T> type)
	{
		List<T> out = new ArrayList<>();
		explode(g, type, out);
		return out;
	}

	private static <T> void explode(IGeom g, Class<T> type, List<T> out)
	{
		List<IGeom> parts = (List<IGeom>) g.explode(new ArrayList<>());
		if (parts.size() == 1 && parts.get(0) == g)
		{
			if (type.isInstance(g))
			{
				out.add(type.cast(g));
			}
			return;
		}
		for (IGeom p : parts)
		{
			explode(p, type, out);
		}
	}

	public static IGeom group(List<? extends IGeom> members)
	{
		return new Group(members);
	}

	public static List<Triangle> convertToTriangles(double tol, IFace face)
	{
		Mesh m = face.triangulate(tol);
		List<Triangle> out = new ArrayList<>(m.indices.length / 3);
		for (int i = 0; i + 2 < m.indices.length; i += 3)
		{
			out.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]));
		}
		return out;
	}

	/** The curves as straight segments within tol. */
	public static List<LineSeg> getLineSegs(double tol, List<? extends ICurve> curves)
	{
		List<LineSeg> out = new ArrayList<>();
		for (ICurve c : curves)
		{
			if (c instanceof LineSeg)
			{
				out.add((LineSeg) c);
				continue;
			}
			Mesh m = c.getSegments(tol);
			for (int i = 0; i + 1 < m.indices.length; i += 2)
			{
				out.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
			}
		}
		return out;
	}

	/** A compound of member geometries. */
	public static class Group implements IGeom
	{
		public final List<IGeom> members;

		public Group(List<? extends IGeom> members)
		{
			this.members = new ArrayList<>(members);
		}

		@Override
		public int getNumPrims(int typeMask)
		{
			int n = 0;
			for (IGeom g : members)
			{
				n += g.getNumPrims(typeMask);
			}
			return n;
		}

		/** Closed when it has faces and every face edge is shared by an even number of face sides. */
		@Override
		public boolean isShell()
		{
			Map<String, Integer> count = new HashMap<>();
			List<IPolygon> polys = GeomUtil.explode(this, IPolygon.class);
			if (polys.isEmpty())
			{
				return true;
			}
			for (IPolygon p : polys)
			{
				for (int l = 0; l < p.getNumLoops(); ++l)
				{
					int k = p.getNumPoints(l);
					for (int i = 0; i < k; ++i)
					{
						String a = key(p.getPoint(l, i)), b = key(p.getPoint(l, (i + 1) % k));
						if (!a.equals(b))
						{
							count.merge(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a, 1, Integer::sum);
						}
					}
				}
			}
			for (int c : count.values())
			{
				if (c % 2 != 0)
				{
					return true;
				}
			}
			return false;
		}

		private static String key(Point3d p)
		{
			return Math.round(p.x * 1e6) + "," + Math.round(p.y * 1e6) + "," + Math.round(p.z * 1e6);
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			for (IGeom g : members)
			{
				g.getBoundingBox(box);
			}
			return box;
		}

		@Override
		public IGeom transform(TransformInfo xform, int flags)
		{
			List<IGeom> r = new ArrayList<>();
			for (IGeom g : members)
			{
				r.add(g.transform(xform, flags));
			}
			return new Group(r);
		}

		@Override
		public IGeom optimize(IPointOptimizer opt)
		{
			List<IGeom> r = new ArrayList<>();
			for (IGeom g : members)
			{
				r.add(g.optimize(opt));
			}
			return new Group(r);
		}

		@Override
		public void pickBox(Object locCtxt, IIsectFilter filter, ConvexHull box, IBoxCollector results) throws CancelledException
		{
			for (IGeom g : members)
			{
				g.pickBox(locCtxt, filter, box, results);
			}
		}

		@Override
		public void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end,
				Vector3d dir, ITest<AABox> domain)
		{
			for (IGeom g : members)
			{
				g.pickPoints(results, filter, locCtxt, start, end, dir, domain);
			}
		}

		@Override
		public void find(ITest<AABox> test, IResult<? super IPrimitive> results)
		{
			for (IGeom g : members)
			{
				g.find(test, results);
			}
		}

		@Override
		public void getAll(IResult<? super IPrimitive> results)
		{
			for (IGeom g : members)
			{
				g.getAll(results);
			}
		}

		@Override
		public Collection<IGeom> explode(Collection<IGeom> results)
		{
			results.addAll(members);
			return results;
		}
	}
}
