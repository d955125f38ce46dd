/*
 * A camera tour composite that holds only CameraTourKeyFrame children and keeps its own tour
 * settings (start time, loop, repeat, spline type) in a private PropertySet. Prop keys passed to
 * setProperty and getProperty go to that set, and any other key goes to the parent composite.
 * Clone and restoreFrom both copy the PropertySet so two tours never share one. The tour has no
 * geometry of its own, so the geometry methods return empty values.
 */
package merlin.data.camera;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/** a camera tour that is composed of multiple {@link CameraTourKeyFrame}s.
 *
 */
@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements ICameraObj, IMerlinGeomSrc, IPropertySet, IRestorable {
	static final long serialVersionUID = 1L;
	
	/** tour start time */
	public static final Prop<UnitDouble> TSTART = new Prop<>(0, new UnitDouble(0, SI.SECOND));
	/** when true, last key frame connects to first key frame */
	public static final Prop<Boolean> LOOP = new Prop<>(1, false);
	/** when true, tour runs indefinitely */
	public static final Prop<Boolean> REPEAT = new Prop<>(2, false);
	/** catmull rom spline type */
	public static final Prop<CatmullRomSpline.Type> CRSTYPE = new Prop<>(3, CatmullRomSpline.Type.CHORDAL);
	
	/** property types */
	public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(PROP_TYPES, TSTART, LOOP, REPEAT, CRSTYPE);
	
	private PropertySet d_props = new PropertySet();
	/**
	 * Built from CameraTourKeyFrame.class, it is used by add and returned by getFilter.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(CameraTourKeyFrame.class);
	
	private CameraTour(String name) {
		super(name);
	}
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;	//groups are not supported
	}
	
	@Override
	public void add(ICompElement obj) {
		// Objects the filter rejects are dropped with no error.
		if(getFilter().test(obj))
			super.add(obj);
	}
	
	@Override
	public Object clone() {
		// The cloned PropertySet replaces the reference copied by super.clone, so changing a
		// setting on the clone does not change this tour.
		final CameraTour clone = (CameraTour) super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}
	
	@Override
	public void restoreFrom(Object o) {
		// Anything that is not a CameraTour, including null, is ignored before updates are paused,
		// so the pause and resume stay paired.
		if(!(o instanceof CameraTour)) return;
		pauseUpdates();
		
		final CameraTour tour = (CameraTour) o;
		// The composite state is restored first. The name and settings are then taken from the
		// source, and one change event is raised for the whole restore.
		super.restoreFrom(o);
		setName(tour.getName());
		d_props = tour.d_props.clone();
		
		changedEvt();
		resumeUpdates();
	}
	
	@Override
	public Set<Object> getPropTypes(int mask) {
		// The mask is ignored, so every call returns the same set.
		return LOCAL_PROPS;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object prop, T value) {
		if(prop instanceof Prop){
			set((Prop<T>)prop, value);
		} else {
			super.setProperty(prop, value);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object getProperty(Object prop) {
		if(prop instanceof Prop){
			return get((Prop<?>)prop);
		} else {
			return super.getProperty(prop);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> key) {
		return (T) d_props.get(key);
	}
	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return d_props.isDefined(key);
	}
	@Override
	public <T> void set(Prop<T> key, T value) {
		// An event is raised only when the value really changes. For example, setting LOOP to
		// false while it already reads false does nothing.
		if(!theUtil.equal(value, get(key))) {
			d_props.set(key, value);
			changedEvt(key);
		}
	}
	@Override
	public <T> void remove(Prop<T> key) {
		// Removing a key that is not defined raises no event.
		if(d_props.isDefined(key)){
			d_props.remove(key);
			changedEvt(key);
		}
	}
	
	//IMerlinGeomSrc
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	@Override public void setGeom(IGeomNode geom) {}
	@Override public IGeomNode getGeom() {return GeomNodeUtil.EMPTY_NODE;}
}
