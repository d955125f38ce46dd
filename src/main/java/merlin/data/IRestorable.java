package merlin.data;

/**
 * Undo support: getRestoreObj takes a snapshot, restoreFrom puts it back.
 */
public interface IRestorable
{
	Object getRestoreObj();

	void restoreFrom(Object snapshot);
}
