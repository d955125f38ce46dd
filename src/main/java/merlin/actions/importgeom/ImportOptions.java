package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.util.PropertySet;

/**
 * The options of one importer for one extension, kept between imports; reset for each file.
 */
public class ImportOptions extends PropertySet
{
	private static final long serialVersionUID = 1L;

	public static final Prop<Boolean> NEW_MODEL = new Prop<>("ImportOptions.NEW_MODEL", false);
	public static final Prop<MerlinData> MD = new Prop<>("ImportOptions.MD", null);
	public static final Prop<File> FILE = new Prop<>("ImportOptions.FILE", null);
	public static final Prop<Supplier<MaterialCache>> MAT_CACHE = new Prop<>("ImportOptions.MAT_CACHE", null);

	public ImportOptions(MerlinData md)
	{
		set(MD, md);
	}

	/**
	 * Prepares for reading file: a fresh material cache, made on first use over the model's
	 * materials (none when importing into a new model).
	 */
	public void reset(File file) throws IOException
	{
		if (!file.isFile())
			throw new IOException("File not found: " + file);
		set(FILE, file);
		MaterialCache[] cache = new MaterialCache[1];
		set(MAT_CACHE, () ->
		{
			if (cache[0] == null)
				cache[0] = new MaterialCache(get(NEW_MODEL) ? List.of() : get(MD).materials.getMembers());
			return cache[0];
		});
	}

	/** Drops what belongs to the last file, so the cached options hold no model objects. */
	public void cleanup()
	{
		remove(FILE);
		remove(MAT_CACHE);
	}

	/** Materials of an import: one per name and colour, reusing the model's own. */
	public static class MaterialCache
	{
		private final List<Material> d_known = new ArrayList<>();
		private final List<Material> d_added = new ArrayList<>();

		public MaterialCache(Collection<Material> existing)
		{
			d_known.addAll(existing);
		}

		/** The known material with mat's name and colour, else mat (then counted as added). */
		public Material add(Material mat)
		{
			for (Material m : d_known)
				if (m.getName().equals(mat.getName()) && m.getProperty(MerlinData.COLOR).equals(mat.getProperty(MerlinData.COLOR)))
					return m;
			d_known.add(mat);
			d_added.add(mat);
			return mat;
		}

		public Collection<Material> getAddedMaterials()
		{
			return d_added;
		}
	}
}
