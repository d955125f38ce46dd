package merlin;

import merlin.data.MerlinData;

/**
 * The standard way to handle model objects of a type.
 */
public interface EntryPoint
{
	/** Removes obj from the model: from its parent group, the selection and the model's indexes. */
	void delete(MerlinData md, Object obj);
}
