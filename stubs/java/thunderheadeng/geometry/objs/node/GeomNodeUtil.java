// Replacement for the maker's geometry library type GeomNodeUtil: written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Geometry node factories. */
public class GeomNodeUtil
{
	public static final IGeomNode EMPTY_NODE = newNode(GeomUtil.group(Collections.emptyList()));

	public static IGeomNode newNode(IGeom geom)
	{
		return new Node(geom, new Elements(), Collections.emptyList());
	}

	public static IGeomNode newNode(IGeom geom, Elements elems)
	{
		return new Node(geom, elems, Collections.emptyList());
	}

	/** A group node over the children. */
	public static IGeomNode newNode(List<IGeomNode> children)
	{
		return new Node(GeomUtil.group(Collections.emptyList()), new Elements(), children);
	}

	public static class Node implements IGeomNode
	{
		private final IGeom d_geom;
		private final Elements d_elems;
		private final List<IGeomNode> d_children;

		public Node(IGeom geom, Elements elems, Collection<IGeomNode> children)
		{
			d_geom = geom;
			d_elems = elems;
			d_children = Collections.unmodifiableList(new ArrayList<>(children));
		}

		@Override
		public IGeom getLocalGeom()
		{
			return d_geom;
		}

		@Override
		public Elements getLocalElements()
		{
			return d_elems;
		}

		@Override
		public Collection<IGeomNode> getChildren()
		{
			return d_children;
		}

		@Override
		public int getNumPrims(int typeMask)
		{
			int n = d_geom.getNumPrims(typeMask);
			for (IGeomNode c : d_children)
			{
				n += c.getNumPrims(typeMask);
			}
			return n;
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			d_geom.getBoundingBox(box);
			for (IGeomNode c : d_children)
			{
				c.getBoundingBox(box);
			}
			return box;
		}

		private void collect(List<IGeomNode> out)
		{
			out.add(this);
			for (IGeomNode c : d_children)
			{
				if (c instanceof Node)
				{
					((Node) c).collect(out);
				}
				else
				{
					out.add(c.flatten());
				}
			}
		}

		@Override
		public IGeomNode flatten()
		{
			if (d_children.isEmpty())
			{
				return this;
			}
			List<IGeomNode> nodes = new ArrayList<>();
			collect(nodes);
			List<IPrimitive> prims = new ArrayList<>();
			List<Object> keys = new ArrayList<>();
			for (IGeomNode n : nodes)
			{
				prims.addAll(GeomUtil.explode(n.getLocalGeom(), IPrimitive.class));
				for (Object k : n.getLocalElements().keys())
				{
					if (!keys.contains(k))
					{
						keys.add(k);
					}
				}
			}
			Elements merged = new Elements();
			for (Object k : keys)
			{
				List<Object> perFace = new ArrayList<>();
				for (IGeomNode n : nodes)
				{
					Object src = n.getLocalElements().get(k);
					int nf = n.getLocalGeom().getNumPrims(IGeom.FACES);
					for (int i = 0; i < nf; ++i)
					{
						perFace.add(src instanceof IElemSource ? ((IElemSource) src).getPrimElement(i) : src);
					}
				}
				merged.put(k, (IElemSource) perFace::get);
			}
			return new Node(GeomUtil.group(prims), merged, Collections.emptyList());
		}

		@Override
		public IGeomNode transform(TransformInfo xform)
		{
			List<IGeomNode> kids = new ArrayList<>();
			for (IGeomNode c : d_children)
			{
				kids.add(c.transform(xform));
			}
			return new Node(d_geom.transform(xform, 0), d_elems, kids);
		}
	}
}
