/*
 * Static geometry helpers. They measure point distances and compare points with a tolerance, find
 * a point inside a 2D region by casting random rays, load meshes, faces and curves into a Model
 * under a group, turn Model faces back into polygons or java.awt Areas, and convert vectors
 * between 2D and 3D. The Model-building methods keep adding after a failed face and return the AND
 * of every add result. A ccw flag controls face winding: when it is false, triangle vertices are
 * fed in the order p3, p2, p1 and planar loops are walked backwards.
 */
package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class GeomUtil
{
    //<editor-fold defaultstate="collapsed" desc="dis">
    public static double dist(
            Tuple3d a,
            Tuple3d b)
    {
        double x = b.x - a.x;
        double y = b.y - a.y;
        double z = b.z - a.z;
        // Euclidean distance; (0,0,0) and (3,4,0) give 5.
        return Math.sqrt(x * x + y * y + z * z);
    }
    
    public static double dist(
            Tuple3f a,
            Tuple3f b)
    {
        // Float components are widened to double before squaring.
        double x = b.x - a.x;
        double y = b.y - a.y;
        double z = b.z - a.z;
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static boolean samePt(
            Tuple3d a,
            Tuple3d b,
            double tol)
    {
        // The comparison is inclusive, so points exactly tol apart count as the same point.
        return dist(a, b) <= tol;
    }
    
    public static boolean samePt(
            Tuple3f a,
            Tuple3f b,
            double tol)
    {
        return dist(a, b) <= tol;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="outside 2D">
    public static Vector2d randomVec(Random rand)
    {
        double x = 0, y = 0;
        // Retry until the vector is non-zero
        while (x == 0 && y == 0)
        {
            // Each component lies in [-0.5, 0.5); the loop repeats only when both are exactly
            // zero, so the result is non-zero but not unit length.
            x = rand.nextDouble() - 0.5;
            y = rand.nextDouble() - 0.5;
        }
        return new Vector2d(x, y);
    }

    public static Point2d findPointInPoly(
            List<? extends IParametric2D> loops,
            double eps)
    {
        if (loops.isEmpty())
        {
            return null;
        }

        // Generate a test ray starting from the midpoint of the first loop segment
        Point2d p = loops.get(0).get(0.5);
        // A fixed seed gives the same ten directions on every call, so the result for a given
        // input is repeatable.
        Random rand = new Random(0);

        // Try a few random directions
        for (int attempt = 0; attempt < 10; ++attempt)
        {
            Vector2d x = randomVec(rand);
            // Each entry is read as a parameter interval along p + t*x; for [0.2, 0.6] the
            // returned point is at t = 0.4. Intervals whose ends agree within eps are skipped.
            for (double[] p_r : Inter2D.trimLineToPoly(loops, p, x, eps))
            {
                // Only consider non-empty intervals, and return the midpoint of the first one found
                if (theUtil.eq(p_r[0], p_r[1], eps))
                {
                    continue;
                }
                return Util2D.linePoint(p, x, (p_r[0] + p_r[1]) * 0.5);
            }
        }

        // Finally, fall back to returning the starting point
        return p;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="to model">
    public static boolean addToModel(
            Model                   m,
            int                     group,
            Mesh                    mesh
    )
    {
        boolean success = true;
        // Indices are consumed two, three or four per primitive. Line edges carry no success flag,
        // and an unknown primtype returns false without adding anything.
        switch (mesh.primtype)
        {
            case Mesh.LINES: // line segments
                for (int i = 0; i < mesh.indices.length; )
                {
                    Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];

                    m.addEdge(group, new LineSeg3D(p1, p2));
                }
                break;

            case Mesh.TRIANGLES: // triangles
                for (int i = 0; i < mesh.indices.length; )
                {
                    Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];
                    Point3d p3 = mesh.vertices[mesh.indices[i++]];

                    // &= keeps adding the remaining faces after one fails, but the method then
                    // returns false.
                    success &= m.addPolygonFace(
                            group, new Plane3d(true, p1, p2, p3), p1, p2, p3
                    );
                }
                break;

            case Mesh.QUADS: // quads
                for (int i = 0; i < mesh.indices.length; )
                {
                    Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];
                    Point3d p3 = mesh.vertices[mesh.indices[i++]];
                    Point3d p4 = mesh.vertices[mesh.indices[i++]];

                    success &= m.addPolygonFace(
                            group, new Plane3d(true, p1, p2, p3, p4), p1, p2, p3, p4
                    );
                }
                break;

            default:
                return false;
        }

        return success;
    }

    public static boolean addFaceToModel(
            Model m,
            int group,
            Plane3d p,
            Collection<? extends IParametric3D> polygon
    )
    {
        return m.addFace(group, p, polygon);
    }

    public static boolean addFaceToModel(
            IFace f,
            Model model,
            int group,
            double angularTolerance,
            double smallestFragment
    )
    {
        return addFaceToModel(f, true, model, group, angularTolerance, smallestFragment);
    }

    public static boolean addFaceToModel(
            IFace f,
            boolean ccw,
            Model model,
            int group,
            double angularTolerance,
            double smallestFragment
    )
    {
        //First try to handle the simple specific cases

        if (f instanceof Triangle)
        {
            Triangle t = (Triangle) f;
            Plane3d p = new Plane3d(ccw, t.p1, t.p2, t.p3);
            // The plane is built with the ccw flag; when it is false, the vertices are passed
            // reversed so they match that plane.
            if (ccw)
            {
                return model.addPolygonFace(group, p, t.p1, t.p2, t.p3);
            }
            else
            {
                return model.addPolygonFace(group, p, t.p3, t.p2, t.p1);
            }
        }

        //then handle any generic plane
        else if (f instanceof IPlanarFace)
        {
            //then handle any generic polygon, without requiring triangulation
            IPolygon poly = ((IPlanarFace) f).toPoly(angularTolerance);
            Plane3d p = poly.getPlane(ccw);
            Point3d[][] loops = PolyUtil.getLoops(poly, false);

            List<LineSeg3D> edges = new ArrayList();
            for (Point3d[] loop : loops)
            {
                if (loop.length == 0)
                {
                    continue;
                }
                if (ccw)
                {
                    for (int j = 0; j < loop.length; ++j)
                    {
                        Point3d a = loop[j];
                        // The modulo closes the loop with an edge from the last point back to the
                        // first; repeated consecutive points are skipped so no zero-length edges
                        // are made.
                        Point3d b = loop[(j + 1) % loop.length];
                        if (a.equals(b))
                        {
                            continue;
                        }
                        edges.add(new LineSeg3D(a, b));
                    }
                }
                else
                {
                    Point3d first = loop[0];
                    Point3d prev = first;
                    //create the edges in reverse order
                    for (int j = loop.length - 1; j >= 0; --j)
                    {
                        Point3d b = loop[j];
                        if (prev.equals(b))
                        {
                            continue;
                        }
                        edges.add(new LineSeg3D(prev, b));
                        prev = b;
                    }
                }
            }
            return addFaceToModel(model, group, p, edges);
        }

        boolean success = true;

        //at this point, we'll need to triangulate and add individual triangles
        Pair<Mesh, Boolean> meshAndCCW = f.triangulate(smallestFragment, ccw);

        final Mesh mesh = meshAndCCW.v1;
        //v2 tells whether the triangles are counter-clockwise; reverse them if not
        TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
        // v2 reports whether the mesh triangles are counter-clockwise; if not, each triangle is
        // fed in the order p3, p2, p1.
        if (meshAndCCW.v2)
        {
            addTri = (p1, p2, p3) ->
            {
                return model.addPolygonFace(
                        group, new Plane3d(true, p1, p2, p3), p1, p2, p3
                );
            };
        }
        else
        {
            addTri = (p1, p2, p3) ->
            {
                return model.addPolygonFace(
                        group, new Plane3d(true, p3, p2, p1), p3, p2, p1
                );
            };
        }
        // Triangle indices are read in triples.
        for (int i = 0; i < mesh.indices.length; )
        {
            Point3d p1 = mesh.vertices[mesh.indices[i++]];
            Point3d p2 = mesh.vertices[mesh.indices[i++]];
            Point3d p3 = mesh.vertices[mesh.indices[i++]];

            success &= addTri.apply(p1, p2, p3);
        }

        return success;
    }

    public static void addCurveToModel(
            ICurve c,
            Model model,
            int group,
            double angularTolerance
    )
    {
        // Line segments are added directly; other curves are split into segments at
        // angularTolerance, with indices read in pairs. addEdge results are not reported back.
        if (c instanceof LineSeg)
        {
            LineSeg l = (LineSeg) c;
            model.addEdge(group, new LineSeg3D(l.p1, l.p2));
        }
        else
        {
            Mesh m = c.getSegments(angularTolerance);
            for (int i = 0; i < m.indices.length; )
            {
                Point3d p1 = m.vertices[m.indices[i++]];
                Point3d p2 = m.vertices[m.indices[i++]];

                model.addEdge(group, new LineSeg3D(p1, p2));
            }
        }
    }

    public static List<IFace> extractFaces(Model m,
            Integer key)
    {
        List<IFace> faces = new ArrayList();

        for (Face f : m.getFaces())
        {
            // A null key takes every face, whatever its group.
            if (key != null)
            {
                if (!f.partOfGroup(key))
                {
                    continue;
                }
            }
            IFace geom = toGeomFace(f);
            if (geom != null)
            {
                faces.add(geom);
            }
        }

        return faces;
    }

    public static IFace toGeomFace(Face f)
    {
        List<Point3d[]> loops = new ArrayList(f.edgeLoops.size());
        for (FaceLoop loop : f.edgeLoops)
        {
            // Loops with fewer than three edges are skipped; a face with no loop left returns
            // null, and extractFaces drops it.
            if (loop.edges.size() < 3)
            {
                //ignore degenerate loops
                continue;
            }
            Point3d[] points = new Point3d[loop.edges.size()];
            for (int j = 0; j < loop.edges.size(); ++j)
            {
                // Each edge contributes only its start vertex, so a loop of n edges gives n points
                // and the first point is not repeated at the end.
                points[j] = loop.edges.get(j).v1().loc;
            }
            loops.add(points);
        }
        if (loops.isEmpty())
        {
            return null;
        }

        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }

    public static ICurve toGeomCurve(EdgeUse eu)
    {
        return toGeomCurve(eu.curve());
    }

    public static ICurve toGeomCurve(IParametric3D c)
    {
        if (c.isLinear())
        {
            // Only linear curves are converted, using the points at parameters 0 and 1; other
            // curves yield null when assertions are off.
            return new LineSeg(c.get(0), c.get(1));
        }
        else
        {
            assert false : "Only have support for lines right now";
            return null;
        }
    }

    public static Model transform(Model m, ITransform transform, Matrix4d m4)
    {
        // The transform is applied to the clone, not to m, and faces are reoriented afterwards.
        Model transformed = (Model) m.clone();
        transformed.transform(transform, m4);
        // Keep the face orientation consistent after the transform
        RoomUtil.ensureProperFaceOrient(transformed);
        return transformed;
    }
    //</editor-fold>

    public static List<? extends IPolygon> toPolys(
            IFace f,
            double smallEdge
    )
    {
        if (f instanceof IPolygon)
        {
            // A polygon comes back as a one-element list; any other face is converted to triangles
            // using smallEdge.
            return Arrays.asList((IPolygon) f);
        }
        return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(smallEdge, f);
    }

    //<editor-fold defaultstate="collapsed" desc="to area">
    public static Area toArea(Face f)
    {
        return toArea(f, f.plane);
    }

    public static Area toArea(Face f, Plane3d p)
    {
        Matrix4d w2l = Util.getWorldToLocalXform(p);
        // Even-odd winding makes inner loops act as holes in the outer loop.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        List curves;
        for (FaceLoop loop : f.edgeLoops)
        {
            curves = new ArrayList();
            for (EdgeUse eu : loop.edges)
            {
                // Each edge is projected into the plane's local 2D frame through the
                // world-to-local matrix, and each loop becomes one subpath.
                curves.add(eu.curve().projectToPlane(p, w2l));
            }
            ShapeUtil.appendAsSubPath(path, curves);
        }
        return new Area(path);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="to 2d/3d">
    public static Vector3d to3d(
            Vector2d v,
            boolean normal)
    {
        Vector3d out = new Vector3d(v.x, v.y, 0);
        if (normal)
        {
            // A zero vector is left at zero instead of dividing by zero; (3, 4) normalizes to
            // (0.6, 0.8, 0).
            double lenSq = out.lengthSquared();
            if (lenSq > 0)
            {
                out.scale(1.0 / Math.sqrt(lenSq));
            }
        }
        return out;
    }

    public static Vector2d to2d(
            Vector3d v,
            boolean normal)
    {
        // z is dropped before normalizing, so normalizing (3, 4, 12) gives (0.6, 0.8).
        Vector2d out = new Vector2d(v.x, v.y);
        if (normal)
        {
            double lenSq = out.lengthSquared();
            if (lenSq > 0)
            {
                out.scale(1.0 / Math.sqrt(lenSq));
            }
        }
        return out;
    }
    //</editor-fold>
}
