// Replacement for the maker's geometry library type ITransform: written from its callers.
package thunderheadeng.geometry.objs.transform;

/** A transform operation; its matrix form is the info. */
@FunctionalInterface
public interface ITransform
{
	TransformInfo getInfo();
}
