package merlin.data.egress.agents;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;

/**
 * Polygon outline of an occupant's vehicle (e.g. a wheelchair or bed), in local coordinates with +x forward.
 * The outer outline is the body grown by a clearance margin.
 */
public class VehicleShape extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public enum ShapeType
	{
		CYLINDER, POLYGON
	}

	public static final Object PROP_NAME = NAME;

	/** Counter-clockwise body outline in metres. */
	private Point2d[] d_body = {new Point2d(-0.55, -0.35), new Point2d(0.55, -0.35), new Point2d(0.55, 0.35), new Point2d(-0.55, 0.35)};
	/** Clearance of the outer outline beyond the body, in metres. */
	private double d_margin = 0.1;

	public VehicleShape()
	{
		super(Intl.intl("Vehicle Shape"));
	}

	/** The body's length along +x, in metres. */
	public double getLength()
	{
		return d_body[2].x - d_body[0].x;
	}

	/** The body's width, in metres. */
	public double getWidth()
	{
		return d_body[2].y - d_body[0].y;
	}

	public double getMargin()
	{
		return d_margin;
	}

	/** Makes the body a rectangle of the length and width centred on the occupant, with the margin (metres). */
	public void setSize(double length, double width, double margin)
	{
		double x = length / 2, y = width / 2;
		d_body = new Point2d[] {new Point2d(-x, -y), new Point2d(x, -y), new Point2d(x, y), new Point2d(-x, y)};
		d_margin = margin;
		changedEvt();
	}

	/** The body outline placed at loc and turned by angle (radians, about +z). */
	public Point3d[] getBodyPoints(Point3d loc, double angle)
	{
		return place(d_body, 0, loc, angle);
	}

	/** The body outline grown by the margin, placed at loc and turned by angle (radians). */
	public Point3d[] getOuterPoints(Point3d loc, double angle)
	{
		return place(d_body, d_margin, loc, angle);
	}

	/** Offsets each edge of the convex ccw polygon outward by d, then rotates and moves it. */
	private static Point3d[] place(Point2d[] poly, double d, Point3d loc, double angle)
	{
		int n = poly.length;
		double cos = Math.cos(angle), sin = Math.sin(angle);
		Point3d[] ans = new Point3d[n];
		for (int i = 0; i < n; i++)
		{
			Point2d prev = poly[(i + n - 1) % n], p = poly[i], next = poly[(i + 1) % n];
			double[] n1 = outwardNormal(prev, p), n2 = outwardNormal(p, next);
			double k = d / (1 + n1[0] * n2[0] + n1[1] * n2[1]);
			double x = p.x + k * (n1[0] + n2[0]), y = p.y + k * (n1[1] + n2[1]);
			ans[i] = new Point3d(loc.x + x * cos - y * sin, loc.y + x * sin + y * cos, loc.z);
		}
		return ans;
	}

	private static double[] outwardNormal(Point2d a, Point2d b)
	{
		double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
		return new double[] {dy / len, -dx / len};
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof VehicleShape))
			return;
		VehicleShape s = (VehicleShape) snapshot;
		pauseUpdates();
		setName(s.getName());
		d_body = s.d_body;
		d_margin = s.d_margin;
		changedEvt();
		resumeUpdates();
	}
}
