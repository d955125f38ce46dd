/*
 * Checks that moving a RasterImage by transforming its geometry can be undone through
 * getRestoreObj and restoreFrom. A 64 x 48 pixel image is placed by a translation of (10, 20, 0).
 * Its bounds are checked before the move, after a further translation, and again after the
 * snapshot is restored.
 */
package merlin.data.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.image.Image;

public class RasterImageUndoTest
{
	/**
	 * Builds an identity matrix with only its translation column set.
	 */
	private static Matrix4d translation(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	@Test
	public void movingThroughItsGeometryAndUndoingPutsTheImageBack()
	{
		MerlinData md = new MerlinData(false);
		RasterImage img = new RasterImage("plan", new Image(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)));
		img.setLWXform(translation(10, 20, 0));
		md.sceneGeom.add(img);
		// one unit per pixel, placed by the transform
		assertBox(img, 10, 20, 74, 68);

		// The snapshot must be taken before setGeom, since restoring it is what brings back the
		// first placement.
		Object snapshot = img.getRestoreObj();
		img.setGeom(img.getGeom().transform(new TransformInfo(translation(5, -20, 3))));
		// Each bound moves by the second translation: 10 + 5 = 15, 20 - 20 = 0, 74 + 5 = 79 and 68
		// - 20 = 48, while the minimum z goes from 0 to 3.
		assertBox(img, 15, 0, 79, 48);
		assertEquals(3, img.getGeom().getBoundingBox(new AABox()).getMinZ(), 1e-9);

		img.restoreFrom(snapshot);
		assertBox(img, 10, 20, 74, 68);
	}

	/**
	 * Compares only the x and y extents, with a tolerance of 1e-9.
	 */
	private static void assertBox(RasterImage img, double x0, double y0, double x1, double y1)
	{
		AABox b = img.getGeom().getBoundingBox(new AABox());
		assertEquals(x0, b.getMinX(), 1e-9);
		assertEquals(y0, b.getMinY(), 1e-9);
		assertEquals(x1, b.getMaxX(), 1e-9);
		assertEquals(y1, b.getMaxY(), 1e-9);
	}
}
