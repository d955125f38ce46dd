package merlin.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * A reader of one or more file formats for File > Import.
 */
public interface IImporter
{
	/** Alternating extension and description: [ext0, desc0, ext1, desc1, ...]. */
	String[] getFileFilters();

	/** Sets the importer's own options; none by default. */
	default void initDefaultOptions(MerlinData md, String ext, IPropertySet props)
	{
	}

	/** The importer's own first wizard page, or null when it has none. */
	default AWizardCard<IPropertySet> getCard(IPropertySet props)
	{
		return null;
	}

	default void cleanup(IPropertySet props)
	{
	}

	Result read(MerlinApp app, String filename, IPropertySet props) throws IOException, CancelledException;

	/** What a read gives: a tree for the scene, and objects to add to existing composites. */
	class Result
	{
		public final GeomComposite root;
		public final Collection<Pair<Composite, Object>> additionalObjs = new ArrayList<>();

		public Result(GeomComposite root)
		{
			this.root = root;
		}
	}
}
