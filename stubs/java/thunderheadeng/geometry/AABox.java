// Replacement for the maker's geometry library type AABox: written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis-aligned box; empty when min > max. As a search test it classifies other boxes against itself. */
public class AABox implements ITest<AABox>, Serializable
{
	private double minX, minY, minZ, maxX, maxY, maxZ;

	public AABox()
	{
		reset();
	}

	public AABox(Point3d min, Point3d max)
	{
		set(min.x, min.y, min.z, max.x, max.y, max.z);
	}

	public AABox(Point3d[] pts)
	{
		reset();
		add(pts);
	}

	public AABox(AABox b)
	{
		set(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
	}

	public final AABox reset()
	{
		set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		return this;
	}

	public final AABox set(double x0, double y0, double z0, double x1, double y1, double z1)
	{
		minX = x0;
		minY = y0;
		minZ = z0;
		maxX = x1;
		maxY = y1;
		maxZ = z1;
		return this;
	}

	public boolean isEmpty()
	{
		return minX > maxX || minY > maxY || minZ > maxZ;
	}

	public boolean isInfinite()
	{
		return !isEmpty() && (Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ)
				|| Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ));
	}

	public AABox add(Tuple3d p)
	{
		return add(p.x, p.y, p.z);
	}

	public AABox add(double x, double y, double z)
	{
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
		maxZ = Math.max(maxZ, z);
		return this;
	}

	public AABox add(Tuple3d... pts)
	{
		for (Tuple3d p : pts)
		{
			add(p);
		}
		return this;
	}

	public AABox add(AABox b)
	{
		if (!b.isEmpty())
		{
			add(b.minX, b.minY, b.minZ);
			add(b.maxX, b.maxY, b.maxZ);
		}
		return this;
	}

	public double getMinX()
	{
		return minX;
	}

	public double getMinY()
	{
		return minY;
	}

	public double getMinZ()
	{
		return minZ;
	}

	public double getMaxX()
	{
		return maxX;
	}

	public double getMaxY()
	{
		return maxY;
	}

	public double getMaxZ()
	{
		return maxZ;
	}

	public double getWidth()
	{
		return maxX - minX;
	}

	public double getDepth()
	{
		return maxY - minY;
	}

	public double getHeight()
	{
		return maxZ - minZ;
	}

	public Point3d getMin()
	{
		return new Point3d(minX, minY, minZ);
	}

	public Point3d getMax()
	{
		return new Point3d(maxX, maxY, maxZ);
	}

	public Point3d getCenter()
	{
		return new Point3d((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
	}

	/** The 8 corners, x varying fastest. */
	public Point3d[] getVerts()
	{
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; ++i)
		{
			v[i] = new Point3d((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
		}
		return v;
	}

	/** A copy scaled about the centre. */
	public AABox scale(double s)
	{
		if (isEmpty())
		{
			return new AABox();
		}
		Point3d c = getCenter();
		double hx = getWidth() * 0.5 * s, hy = getDepth() * 0.5 * s, hz = getHeight() * 0.5 * s;
		return new AABox().set(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	public boolean contains(Tuple3d p, double tol)
	{
		return p.x >= minX - tol && p.x <= maxX + tol && p.y >= minY - tol && p.y <= maxY + tol
				&& p.z >= minZ - tol && p.z <= maxZ + tol;
	}

	public boolean intersects(AABox b, double tol)
	{
		return !isEmpty() && !b.isEmpty() && b.maxX >= minX - tol && b.minX <= maxX + tol
				&& b.maxY >= minY - tol && b.minY <= maxY + tol && b.maxZ >= minZ - tol && b.minZ <= maxZ + tol;
	}

	/** How box b lies against this box. */
	public Containment test(AABox b, double tol)
	{
		if (!intersects(b, tol))
		{
			return Containment.OUTSIDE;
		}
		if (b.minX >= minX - tol && b.maxX <= maxX + tol && b.minY >= minY - tol && b.maxY <= maxY + tol
				&& b.minZ >= minZ - tol && b.maxZ <= maxZ + tol)
		{
			return Containment.INSIDE;
		}
		return Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox b)
	{
		return test(b, 0);
	}
}
