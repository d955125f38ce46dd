// Replacement for the maker's geometry library type Elements: written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extra data attached to a geometry node, by key. Per-face data is an IElemSource indexed by the
 * face's position among the node's faces.
 */
public class Elements implements java.io.Serializable
{
	/** Key of the per-face winding (an IElemSource of Orient). */
	public static final Object ORIENT = "ORIENT";

	/** Which way a face's stored winding faces: CCW seen from outside, CW, or not known. */
	public enum Orient
	{
		CCW, CW, UNKNOWN
	}

	private final Map<Object, Object> d_map = new LinkedHashMap<>();

	public Object get(Object key)
	{
		return d_map.get(key);
	}

	public Elements put(Object key, Object value)
	{
		d_map.put(key, value);
		return this;
	}

	public Set<Object> keys()
	{
		return Collections.unmodifiableSet(d_map.keySet());
	}
}
