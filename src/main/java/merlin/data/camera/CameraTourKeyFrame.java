/*
 * A single key frame of a camera tour, holding its travel time, wait time and camera state in a
 * private PropertySet. Its name is not stored. Each time it is asked for, the name is worked out
 * from the frame's position in the nearest CameraTour above it in the domain hierarchy, so setName
 * does nothing. set and remove raise change events only on a real change, and clone and
 * restoreFrom copy the PropertySet so frames never share one. The frame is never visible and has
 * no geometry.
 */
package merlin.data.camera;

import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** a key frame for a camera tour
 */
@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements ICameraObj, IMerlinGeomSrc, IRestorable, IViewObj {
	static final long serialVersionUID = 1L;
	
	/** time to reach keyframe from last keyframe in tour */
	public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>(0, new UnitDouble(10, SI.SECOND));
	/** time to wait at keyframe until proceeding to next keyframe */
	public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>(1, new UnitDouble(0, SI.SECOND));
	/** this keyframe's camera state */
	public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<>(2, null);
	/** this frame's properties */
	public static final Set<IPropertySet.Prop<?>> PROPS = Sets.fromArrayLHS(TREACH, TWAIT);
	
	public static final Set<Object> ALL_PROPS = Sets.appendLHS(PROPS, NamedMerlinObj.NAME);

	private PropertySet d_props = new PropertySet();
	
	@Override
	public void setCameraState(CameraRecord cd) {
		set(CAMDATA, cd);
	}
	
	@Override
	public CameraRecord getCameraState() {
		return get(CAMDATA);
	}
	
	@Override
	public Set<Object> getPropTypes(int mask) {
		return ALL_PROPS ;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object prop, T value) {
		if(NamedMerlinObj.NAME == prop) {
			// Routed to setName, which is a no-op, so a name set this way is discarded.
			setName((String)value);
		} else if (prop instanceof IPropertySet.Prop){
			set((IPropertySet.Prop<T>)prop, value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getProperty(Object prop) {
		// Only NAME and Prop keys are answered, and any other key returns NOT_SUPPORTED.
		if(NamedMerlinObj.NAME == prop)
			return getName();
		else if(prop instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<?>)prop);
		return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> key) {
		return (T) d_props.get(key);
	}

	public <T> void set(IPropertySet.Prop<T> key, T value) {
		// Compared with theUtil.equal against the current value, so setting an equal value raises
		// no change event.
		if(!theUtil.equal(value, get(key))) {
			d_props.set(key, value);
			changedEvt(key);
		}
	}
	
	public <T> void remove(IPropertySet.Prop<T> key) {
		// Removing a key that is not defined raises no event.
		if(d_props.isDefined(key)){
			d_props.remove(key);
			changedEvt(key);
		}
	}
	//IRestorable
	@Override
	public Object clone() {
		try {
			CameraTourKeyFrame clone = (CameraTourKeyFrame) super.clone();
			// The cloned PropertySet replaces the reference copied by super.clone, so edits to the
			// clone do not reach this frame.
			clone.d_props = d_props.clone();
			return clone;
		} catch (Throwable e) {
			// rethrow throws the caught Throwable unchanged, checked or not.
			throw rethrow(e);
		}
	}
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	@Override
	public void restoreFrom(Object o) {
		// Anything that is not a CameraTourKeyFrame, including null, is ignored. Only the
		// properties are copied, and one change event follows.
		if(!(o instanceof CameraTourKeyFrame)) return;
		final CameraTourKeyFrame frame = (CameraTourKeyFrame) o;
		d_props = frame.d_props.clone();
		changedEvt();
	}
	
	@Override
	public String getName() {
		//search up for parent tour and get frame number
		MerlinData md = (MerlinData) getDomain();
		// A frame with no domain cannot find its tour, so it is given an empty name.
		if(md == null) return "";
		
		//search up until tour is found, or null
		Object modelParent = md.hierarchy.getParent(this);
		// The walk goes up through any level of nesting and stops at the first CameraTour, or at
		// null once the top is reached.
		while(modelParent != null && !(modelParent instanceof CameraTour)) {
			modelParent = md.hierarchy.getParent(modelParent);
		}

		if(modelParent == null) return "";
		
		// The index is 0-based, so the frame at index 2 becomes "Tour View 3" after localisation.
		// A frame that the tour does not list gets the plain localised "Tour View".
		int idx = ((CameraTour)modelParent).indexOf(this);
		return (idx >= 0) ? String.format(Intl.intl("Tour View %d"), idx + 1) : Intl.intl("Tour View");
	}
	@Override public void setName(String name) {};
	/**
	 * Always hidden, and setVisible cannot change that.
	 */
	@Override public boolean isVisible() {return false;}
	@Override public void setVisible(boolean visible) {};
	//IMerlinGeomSrc
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Key frames draw nothing, so the geometry methods return empty values.
		return DisplayGeom.EMPTY;
	}

	@Override public void setGeom(IGeomNode geom) {}
	@Override public IGeomNode getGeom() {return GeomNodeUtil.EMPTY_NODE;}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
