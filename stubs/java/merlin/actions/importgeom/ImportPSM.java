// Stand-in for the importer of the maker's other product's model files (*.psm): that format's
// reader can't be had, so this importer only offers the file type and tells the user that such a
// file can't be read here.
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.io.IOException;

import merlin.MerlinApp;

import thunderheadeng.util.IPropertySet;

public class ImportPSM implements IImporter
{
	@Override
	public String[] getFileFilters()
	{
		return new String[] {"psm", intl("PSM Model")};
	}

	@Override
	public Result read(MerlinApp app, String filename, IPropertySet props) throws IOException
	{
		throw new IOException(intl("PSM model files can't be read here: their reader is not available."));
	}
}
