package merlin;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The program's preference keys with their defaults. The values live in the application's preferences
 * (a private set stands in when no application runs), so reading through here or through
 * Application.getPrefs() gives the same value.
 */
public class MerlinPrefs
{
	public static final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<>("merlin.annotate", false);
	public static final TypedProp<Boolean> BACKUP_AUTOSAVE = new TypedProp<>("merlin.backup.autosave", true);
	/** minutes */
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = new TypedProp<>("merlin.backup.autosaveInterval", 10.0);
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = new TypedProp<>("merlin.backup.onOpen", true);
	public static final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp<>("merlin.display.edgeError", 0.1);
	public static final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp<>("merlin.display.faceError", 0.1);
	public static final TypedProp<Boolean> MESH_OPTIMIZATION = new TypedProp<>("merlin.meshOptimization", true);
	public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = new TypedProp<>("merlin.render.vertexBuffers", true);
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new TypedProp<>("merlin.render.skinningGLSL140", true);
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = new TypedProp<>("merlin.render.skinningVP10", false);
	public static final TypedProp<Boolean> SCENE_SHADERS = new TypedProp<>("merlin.render.sceneShaders", true);
	/** bytes */
	public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = new TypedProp<>("merlin.render.maxVBSize", 1L << 27);
	public static final TypedProp<String> KEY_UNITSYSTEM_PROP = new TypedProp<>("merlin.unitSystem", null);
	public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = new TypedProp<>("merlin.checkVersionAtStartup", true);
	public static final TypedProp<String> OPEN_DIR_PREF = new TypedProp<>("merlin.openDir", null);
	public static final TypedProp<String> KEY_LICENSEDIR_PROP = new TypedProp<>("merlin.license.dir", null);
	public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = new TypedProp<>("merlin.license.server", null);

	private static final TeciProps s_standIn = new TeciProps();

	/** The preference set: the application's, or a private one when no application runs. */
	public static IPropertySet instance()
	{
		Application app = Application.getApp();
		return app != null ? app.getPrefs() : s_standIn;
	}

	public static <T> T get(TypedProp<T> key)
	{
		return instance().get(key);
	}

	public static <T> void set(TypedProp<T> key, T val)
	{
		instance().set(key, val);
	}

	public static boolean getBoolean(TypedProp<Boolean> key)
	{
		return Boolean.TRUE.equals(get(key));
	}

	public static double getDouble(TypedProp<Double> key)
	{
		return get(key);
	}

	public static long getLong(TypedProp<Long> key)
	{
		return get(key);
	}

	/** The stored number as a value in unit. */
	public static UnitDouble getUnitDouble(TypedProp<Double> key, Unit unit)
	{
		return new UnitDouble(get(key), unit);
	}

	/** The values are kept in the application's preferences, which write them out; nothing is held here. */
	public static void save()
	{
	}
}
