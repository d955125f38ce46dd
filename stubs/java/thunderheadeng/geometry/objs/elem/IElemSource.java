// Replacement for the maker's geometry library type IElemSource: written from its callers.
package thunderheadeng.geometry.objs.elem;

/** Per-primitive data, by primitive (face) index. */
@FunctionalInterface
public interface IElemSource extends java.io.Serializable
{
	Object getPrimElement(int primIx);
}
