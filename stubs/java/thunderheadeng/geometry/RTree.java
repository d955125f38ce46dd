// Replacement for the maker's geometry library type RTree: written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * An R-tree of items by bounding box (at most 8 entries a node; an overfull node is split in
 * half along the axis its entries' centres spread most). Reading from several threads at once
 * is safe while nobody writes.
 */
public class RTree<T>
{
	private static final int MAX = 8;

	private static final class Node
	{
		final boolean leaf;
		Node parent;
		final List<AABox> boxes = new ArrayList<>();
		final List<Object> items = new ArrayList<>();

		Node(boolean leaf)
		{
			this.leaf = leaf;
		}

		AABox bounds()
		{
			AABox b = new AABox();
			for (AABox x : boxes)
			{
				b.add(x);
			}
			return b;
		}

		void add(AABox b, Object item)
		{
			boxes.add(b);
			items.add(item);
			if (item instanceof Node)
			{
				((Node) item).parent = this;
			}
		}
	}

	private Node d_root = new Node(true);
	/** The union of all entries' boxes. */
	public AABox getBoundingBox()
	{
		return d_root.bounds();
	}

	private static double cost(AABox b)
	{
		if (b.isEmpty())
		{
			return 0;
		}
		double w = b.getWidth(), d = b.getDepth(), h = b.getHeight();
		return w * d + d * h + h * w + w + d + h;
	}

	public void insert(AABox box, T item)
	{
		AABox b = new AABox(box);
		Node n = d_root;
		while (!n.leaf)
		{
			int best = 0;
			double bestGrow = Double.MAX_VALUE, bestCost = Double.MAX_VALUE;
			for (int i = 0; i < n.boxes.size(); ++i)
			{
				double c = cost(n.boxes.get(i));
				double grow = cost(new AABox(n.boxes.get(i)).add(b)) - c;
				if (grow < bestGrow || (grow == bestGrow && c < bestCost))
				{
					best = i;
					bestGrow = grow;
					bestCost = c;
				}
			}
			n.boxes.get(best).add(b);
			n = (Node) n.items.get(best);
		}
		n.add(b, item);
		while (n != null && n.items.size() > MAX)
		{
			n = split(n);
		}
	}

	/** Splits n in two, returning its parent (which may now be overfull). */
	private Node split(Node n)
	{
		int k = n.boxes.size();
		double[] spread = new double[3];
		for (int axis = 0; axis < 3; ++axis)
		{
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			for (AABox b : n.boxes)
			{
				double c = center(b, axis);
				lo = Math.min(lo, c);
				hi = Math.max(hi, c);
			}
			spread[axis] = hi - lo;
		}
		int axis = spread[0] >= spread[1] && spread[0] >= spread[2] ? 0 : (spread[1] >= spread[2] ? 1 : 2);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < k; ++i)
		{
			order.add(i);
		}
		order.sort(Comparator.comparingDouble(i -> center(n.boxes.get(i), axis)));
		Node a = new Node(n.leaf), c = new Node(n.leaf);
		for (int i = 0; i < k; ++i)
		{
			(i < k / 2 ? a : c).add(n.boxes.get(order.get(i)), n.items.get(order.get(i)));
		}
		Node parent = n.parent;
		if (parent == null)
		{
			d_root = parent = new Node(false);
		}
		else
		{
			int ix = parent.items.indexOf(n);
			parent.boxes.remove(ix);
			parent.items.remove(ix);
		}
		parent.add(a.bounds(), a);
		parent.add(c.bounds(), c);
		return parent;
	}

	private static double center(AABox b, int axis)
	{
		return axis == 0 ? b.getMinX() + b.getMaxX() : (axis == 1 ? b.getMinY() + b.getMaxY() : b.getMinZ() + b.getMaxZ());
	}

	/** Removes the item (by identity) entered with a box overlapping box; false when not found. */
	public boolean remove(AABox box, T item)
	{
		Node leaf = findLeaf(d_root, box, item);
		if (leaf == null)
		{
			return false;
		}
		for (int i = 0; i < leaf.items.size(); ++i)
		{
			if (leaf.items.get(i) == item)
			{
				leaf.boxes.remove(i);
				leaf.items.remove(i);
				break;
			}
		}
		for (Node n = leaf; n.parent != null; n = n.parent)
		{
			n.parent.boxes.set(n.parent.items.indexOf(n), n.bounds());
		}
		return true;
	}

	private Node findLeaf(Node n, AABox box, Object item)
	{
		for (int i = 0; i < n.items.size(); ++i)
		{
			if (n.leaf)
			{
				if (n.items.get(i) == item)
				{
					return n;
				}
			}
			else if (n.boxes.get(i).intersects(box, 0))
			{
				Node r = findLeaf((Node) n.items.get(i), box, item);
				if (r != null)
				{
					return r;
				}
			}
		}
		return null;
	}

	/** Marks each item whose box the test does not find OUTSIDE. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		find(d_root, test, result);
	}

	private void find(Node n, ITest<AABox> test, IResult<? super T> result)
	{
		for (int i = 0; i < n.items.size(); ++i)
		{
			Containment c = test.test(n.boxes.get(i));
			if (c == Containment.OUTSIDE)
			{
				continue;
			}
			if (n.leaf)
			{
				result.mark((T) n.items.get(i), c);
			}
			else
			{
				find((Node) n.items.get(i), test, result);
			}
		}
	}
}
