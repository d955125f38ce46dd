/*
 * A property-backed object that can be saved and restored, keeping its values in a PropertySet and
 * raising change events from each method that alters them. getRestoreObj returns a clone as the
 * snapshot, and restoreFrom later copies such a snapshot back through replace, which clears and
 * then merges. Reads go straight to the PropertySet with no event.
 */
package merlin.data;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * restorable object backed by a PropertySet
 * that supports set(), get() and clear()
 */
public class RestorableProperties extends AMerlinObj implements IRestorable,
		Cloneable, IPropertySet {
	static final long serialVersionUID = 1L;
	public PropertySet d_props;
	
	public RestorableProperties() {
		super();
		d_props =new PropertySet();
	}

	@Override
	public void restoreFrom(Object o) {
		// Anything that is not a RestorableProperties, including null, is ignored, so the current
		// values are kept.
		if(!(o instanceof RestorableProperties)) return;
		
		final RestorableProperties rp =(RestorableProperties) o;
		replace(rp);
	}
	/**
	 * merges other propertyset into this one
	 * */
	public void merge(RestorableProperties o) {
		d_props.merge(o.d_props);
		changedEvt();
	}
	/**
	 * clears object and then copies from other PropertySet
	 * */
	public void replace(RestorableProperties o) {
		// clear and merge each raise their own change event, and both run inside this
		// pauseUpdates/resumeUpdates pair.
		pauseUpdates();
		clear();
		merge(o);
		resumeUpdates();
	}
	@Override
	public RestorableProperties clone() {
		try {
			RestorableProperties ans=(RestorableProperties) super.clone();
			// super.clone copies the field reference, so the copy is given the PropertySet that
			// d_props.clone returns rather than sharing this one.
			ans.d_props=d_props.clone();
			return ans;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public RestorableProperties getRestoreObj() {
		return this.clone();
	}
	@Override
	public <T> void set(Prop<T> key, T value) {
		d_props.set(key, value);
		// An event is raised even when the new value equals the old one.
		changedEvt(key);	
	}
	@Override
	public <T> void remove(Prop<T> key) {
		d_props.remove(key);
		changedEvt(key);	
	}
	
	public void clear() {
		d_props.clear();
		changedEvt();
	}
	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return d_props.isDefined(key);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> key) {
		return (T) d_props.get(key);
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// Generics are erased, so this cast is not checked and the original Throwable, checked or
		// not, is thrown unchanged. The RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) t;
	}
}
