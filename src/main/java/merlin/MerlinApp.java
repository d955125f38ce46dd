/*
 * Builds the main desktop window and starts the application. The constructor registers resource
 * and native directories, starts output logging and crash handling, creates the shared MerlinData
 * model with its color manager, toolbar, tree view and model view, lays them into a split pane and
 * builds the menu bar. Startup work that needs the finished frame is queued with invokeLater and
 * runs in this order: license check, optional update check, material scan, opening a file named on
 * the command line, and a model view warning. Preferences come from a program-data file with a
 * user file loaded over it, and pref changes are announced on the model's event bus. Quitting runs
 * an AMerlinOp that warns about running simulations, prompts to save, then closes the license
 * manager before the base class quits.
 */
package merlin;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.OrientOnAction;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectChildren;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowFile;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

@SuppressWarnings("serial")
public class MerlinApp extends Application
{
	/**
	 * Model created once in the constructor and handed to the floor combo box, recent-files
	 * action, model view and tree view, so all of them observe the same data and events.
	 */
	private final MerlinData d_data;
	/**
	 * Loaded from d_props before the model view is built, because ModelView receives it;
	 * savePreferences stores it back into d_props.
	 */
	private final MerlinColors d_colorMgr;
	private final TreeView d_tv;
	private final ModelView d_mv;
	/**
	 * Restored from d_props at startup; the quit op stores it back before the save prompt appears.
	 */
	private final RecentFilesAction d_recentFilesAction;
	/**
	 * Resolves the documentation files that the Help menu opens.
	 */
	private final ResourcePaths d_docPaths;
	private final JToolBar d_toolbar;

	public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";

	private guiFileChooser d_fileChooser = null;
	/**
	 * Registered as an observer of the model's events at the end of the constructor, so the title
	 * keeps BASE_TITLE until the first event.
	 */
	private final TitleUpdater d_titleUpdater = new TitleUpdater();

	/**
	 * Ctrl+Alt+F6, F7 and F8 are bound in createMainMenuBar to three test actions: one throws
	 * straight from actionPerformed, one throws inside a plain UIHook op, and one throws inside an
	 * ON_UI_THREAD op.
	 */
	public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
	private static final AWTCrashAction AWT_CRASH_PATHFINDER = new AWTCrashAction();
	public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
	public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

	/**
	 * Native; the library that provides it has to be loaded before the constructor calls it.
	 */
	private native static void setNativeInstallDir(String sInstallDir);

	private native static void addNativeResourceDir(String sResourceDir);

	public MerlinApp(String[] args)
	{
		super("Pathfinder", args);

		// Documentation is searched in the install root, its doc folder and a results doc folder
		// given relative to it.
		d_docPaths = new ResourcePaths(this, "", "doc", "../Results/doc/Pathfinder");

		// Each directory is added both to the Java resource search and to the native side, so both
		// look in the same places.
		Stream.of("../Results/lib", "../thunderheadeng/lib").forEach(dir -> {
			getResourcePaths().addDir(dir);
			addNativeResourceDir(dir);
		});

		// Start capturing text output to a file
		OutputLog.begin("Pathfinder");
		// The shutdown hook ends the log even when the process leaves through System.exit, as
		// checkLicense does on failure.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> OutputLog.end()));

		TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.CONFIG, Level.WARNING, TeciLogging.getDefaultLogFormat(), System.out, System.err);

		{
			// Use heavyweight popups.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);

			// Use heavyweight tooltips.
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

			// Make tooltips last a very long time.
			ToolTipManager.sharedInstance().setDismissDelay(20000);
		}

		CrashCatcher.install("Pathfinder", String.format("%s %s", "2019.1.0508", Version.BITS), CrashHandler.INSTANCE, JFrame.EXIT_ON_CLOSE);

		// The native side receives the install directory with a trailing backslash.
		setNativeInstallDir(getInstallDir() + "\\");

		// TitleUpdater later appends " - " and the file name to this base title.
		getMainFrame().setTitle(Version.BASE_TITLE);

		{
			// Any failure reading the icons is printed and the frame keeps its default icons; a
			// missing resource makes getResource return null, and ImageIO.read throws on a null
			// URL.
			try
			{
				// Window icons
				BufferedImage icon16 = ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_16x16.png"));
				BufferedImage icon40 = ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_40x40.png"));
				List<BufferedImage> iconList = Arrays.asList(icon16, icon40);
				getMainFrame().setIconImages(iconList);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		d_colorMgr = new MerlinColors();
		d_colorMgr.load(d_props);
		d_data = new MerlinData(true);
		{
			// Only an exact match of the English system name selects it; a missing key or any
			// other value falls back to SI. savePreferences writes the current name back under
			// this key.
			String sUnitSystem = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
			if (sUnitSystem != null && sUnitSystem.equals(EnglishUS.getInstance().getSystemName()))
			{
				d_data.setInitialUnitSystem(EnglishUS.getInstance());
			}
			else
			{
				d_data.setInitialUnitSystem(SIUS.getInstance());
			}
		}
		// Created before the menu bar because the File menu embeds its submenu.
		d_recentFilesAction = new RecentFilesAction(d_data);
		d_recentFilesAction.init(d_props);
		d_toolbar = createMainToolbar();
		d_mv = new ModelView(d_data, d_colorMgr);
		d_tv = new TreeView(d_data);

		// The horizontal scroll bar is always shown.
		JScrollPane sp = new JScrollPane(d_tv);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		JPanel treeViewPanel = new JPanel(new BorderLayout());
		treeViewPanel.setName("MerlinApp.treePanel");

		JPanel topTreeToolbar = new JPanel(new BorderLayout());
		{
			JPanel floorComboBoxPanel = new JPanel(new GridBagLayout());
			// The label column has weight 0 and no fill, so the combo box, with weight 1.0 and
			// horizontal fill, takes all the remaining width.
			GridBagUtil.add(floorComboBoxPanel, new guiLabel(Intl.intl("Floor:")), 0, 0, 1, 1,
					6, 6, 6, 6,
					GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(floorComboBoxPanel, new FloorComboBox(d_data), 1, 0, 1, 1,
					6, 0, 6, 6,
					GridBagConstraints.HORIZONTAL,
					1.0, 0.0, GridBagConstraints.WEST);

			JToolBar tb = new JToolBar(SwingConstants.HORIZONTAL);
			tb.add(d_tv.getAutoExpandButton());
			tb.addSeparator();
			tb.add(d_tv.getCollapseAllButton());
			tb.add(d_tv.getExpandAllButton());
			tb.setFloatable(false);
			Utils.noToolBarFocus(tb);

			topTreeToolbar.add(floorComboBoxPanel, BorderLayout.NORTH);
			topTreeToolbar.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
			topTreeToolbar.add(tb, BorderLayout.SOUTH);
		}

		treeViewPanel.add(topTreeToolbar, BorderLayout.NORTH);
		treeViewPanel.add(sp, BorderLayout.CENTER);

		// Must run after d_recentFilesAction and the model view are assigned, since the menu bar
		// uses the recent-files submenu and the model view's own menu.
		createMainMenuBar();

		JComponent ui = d_mv.getMainPanel();

		// Add 3d / tree view split pane to main frame
		Container cpane = getMainFrame().getContentPane();
		JPanel panel3dCont = new JPanel(new BorderLayout());
		panel3dCont.setName("MerlinApp.panel3dCont");
		panel3dCont.add(ui, BorderLayout.CENTER);
		// Continuous layout is on, the tree sits on the left and the 3D panel on the right, and
		// the divider starts 200 pixels from the left.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treeViewPanel, panel3dCont);
		splitPane.setName("MerlinApp.splitPane");
		splitPane.setDividerLocation(200);
		splitPane.setDividerSize(9);

		cpane.add(d_toolbar, BorderLayout.NORTH);
		cpane.add(splitPane, BorderLayout.CENTER);

		d_data.getEvents().addObserver(d_titleUpdater);

		// Queued so that it runs only after the constructor has finished building the frame; the
		// steps inside run in the order written.
		SwingUtilities.invokeLater(() ->
				{
					// May end the process with System.exit, or call quit(false) when the license
					// is not authorized.
					checkLicense();

					MerlinPrefs.instance();
					if (getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP))
					{
						// If building the dialog throws, the error is printed and the check is
						// skipped. The dialog appears only when a newer version exists and the
						// server was reached, and the check-on-start choice is saved only when
						// doModal returns 1.
						CheckForUpdatesDlg updateCheckDialog = null;
						try
						{
							updateCheckDialog = new CheckForUpdatesDlg(getMainFrame(), getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						if (updateCheckDialog != null && !updateCheckDialog.isUpToDate() && updateCheckDialog.isConnected())
						{
							if (updateCheckDialog.doModal() == 1)
							{
								getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, updateCheckDialog.isCheckOnStart());
							}
						}
					}

					String task = "Scanning material database";
					// Scans the material database under the write lock, then clears the modified
					// flag so the scan does not mark the model as changed, and fires
					// MODIFIED_CHANGED and MODEL_RESET so observers redraw. endWrite sits in
					// finally, so the lock is released even if the scan throws.
					AMerlinOp operation = new AMerlinOp()
					{
						@Override
						public void run(MerlinApp app, MerlinData data)
						{
							data.beginWrite();
							try
							{
								data.materials.scan();
								data.modified = false;
								data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
								data.getEvents().changed(data, MerlinData.MODEL_RESET);
							}
							finally
							{
								data.endWrite();
							}
						}
					};

					UIHook.run(null, task, operation, 0);

					// procArgs also applies any -szWxH size option, so resizing happens here,
					// after the license and update dialogs.
					File f = procArgs(args);
					if (f != null)
					{
						AMerlinOp opFile = new AMerlinOp()
						{
							@Override
							public void run(MerlinApp app, MerlinData data)
							{
								// Opens through the enclosing app and its model rather than the
								// op's parameters, then records the file's absolute path under
								// OPEN_DIR_PREF.
								Open.open(MerlinApp.this, MerlinApp.this.getData(), f.getPath());
								MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getAbsolutePath());
							}
						};

						UIHook.run(null, String.format("Open initial file: %s", f.getAbsolutePath()), opFile, 0);
					}

					task = "Showing Intel warning";
					operation = new AMerlinOp()
					{
						@Override
						public void run(MerlinApp app, MerlinData data)
						{
							d_mv.showIntelWarning();
						}
					};

					// The last startup step; unlike the two ops above, it is run with
					// ON_UI_THREAD.
					UIHook.run(null, task, operation, UIHook.ON_UI_THREAD);
				}
		);
	}

	/**
	 * Loads the program-data file first, then the user file into a TeciProps built on it, so user
	 * entries override program-data entries for the same key. Either file alone is enough; an
	 * IOException with no message is thrown only when neither exists.
	 */
	public static TeciProps loadAppPreferences() throws IOException
	{
		TeciProps props = new TeciProps();
		String appdataprefsPath = getPrefsProgramDataFilename("Pathfinder");
		File appdataprefsFile = new File(appdataprefsPath);
		if (appdataprefsFile.exists())
		{
			try (FileInputStream in = new FileInputStream(appdataprefsFile))
			{
				props.load(in);
			}
		}

		TeciProps propsUser = new TeciProps(props);
		String prefsPath = getPrefsFilename("Pathfinder");
		File prefsFile = new File(prefsPath);
		if (prefsFile.exists())
		{
			try (FileInputStream in = new FileInputStream(prefsFile))
			{
				propsUser.load(in);
			}
		}

		if (!prefsFile.exists() && !appdataprefsFile.exists())
		{
			throw new IOException();
		}

		return propsUser;
	}

	/**
	 * Lets the base class load preferences through the same two-file layering.
	 */
	protected TeciProps loadPreferences() throws IOException
	{
		return loadAppPreferences();
	}

	/**
	 * Does nothing when the new value equals the stored one (Objects.equals, so two nulls count as
	 * equal). Otherwise it stores the value through MerlinPrefs and fires the key's own event
	 * first, then PREFS_CHANGED.
	 */
	public static <T> void setPref(TypedProp<T> key, T val)
	{
		if (Objects.equals(val, getApp().getPrefs().get(key)))
		{
			return;
		}

		MerlinPrefs.set(key, val);
		MerlinData data = getApp().getData();
		data.getEvents().changed(data, key);
		data.getEvents().changed(data, MerlinData.PREFS_CHANGED);
	}

	/**
	 * Copies every entry of response into the live prefs. Keys are looked up by identity against
	 * the public static props declared on MerlinPrefs, so only those exact key objects fire a
	 * per-key event; other keys are still written. A single PREFS_CHANGED fires at the end, and
	 * only if some value actually changed.
	 */
	@SuppressWarnings("unchecked")
	public static void setPrefs(TeciProps response)
	{

		Map<Object, IPropertySet.Prop> lookup = new IdentityHashMap<>();
		{

			// The raw double cast adapts the list returned by getAllDeclaredPublicStaticProps to
			// List<IPropertySet.Prop>.
			List<IPropertySet.Prop> props = (List<IPropertySet.Prop>) (List) IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class);
			props.forEach(prop -> lookup.put(prop.key, prop));
		}

		MerlinData data = getApp().getData();

		TeciProps prefs = getApp().getPrefs();
		boolean update = false;
		for (Map.Entry<Object, Object> it : response.entrySet())
		{
			// put returns the previous value, or null for a new key, so adding a new key with a
			// non-null value counts as a change.
			if (!Objects.equals(prefs.put(it.getKey(), it.getValue()), it.getValue()))
			{
				update = true;

				IPropertySet.Prop prop = lookup.get(it.getKey());
				if (prop != null)
				{
					data.getEvents().changed(data, prop);
				}
			}
		}
		if (update)
		{
			data.getEvents().changed(data, MerlinData.PREFS_CHANGED);
		}
	}

	/**
	 * Returns true only when the directory holds both one of the five results executables (names
	 * compared ignoring case) and an entry named lib; each test adds at most 1, so count is 2 only
	 * when both pass. For example, a folder with lib but no executable gives count 1 and returns
	 * false, and a non-directory makes listFiles return null and returns false.
	 */
	public boolean isInstallFolder(File dir)
	{
		{
			File[] files = dir.listFiles();
			if (files == null)
			{
				return false;
			}

			int count = 0;
			if (Stream.of(files).anyMatch(file ->
										  {
											  return file.getName().equalsIgnoreCase("PathfinderResults.exe")
															 || file.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
															 || file.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
															 || file.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe")
															 || file.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe");
										  }))
			{
				count++;
			}

			if (Stream.of(files).anyMatch(file -> file.getName().equalsIgnoreCase("lib")))
			{
				count++;
			}

			if (count == 2)
			{
				return true;
			}
			return false;
		}
	}

	@Override
	protected void loadSafeModeProps(TeciProps props)
	{
		// Starts from the base safe-mode settings, then turns off both hardware skinning options,
		// vertex buffers and scene shaders, and sets the fixed max VB size to 1L << 25, which is
		// 33554432.
		super.loadSafeModeProps(props);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
		props.set(MerlinPrefs.KEY_USEVERTEXBUFFERS, false);
		props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 1L << 25);
		props.set(MerlinPrefs.SCENE_SHADERS, false);
	}

	/**
	 * FreeImage loads first. If the JNI library fails to load, jawt is loaded and the JNI library
	 * is tried once more; a second failure propagates to the caller.
	 */
	protected void loadLibraries()
	{
		loadLib("FreeImage");
		try
		{
			loadLib("Pathfinder_jni");
		}
		catch (Throwable ex)
		{
			loadLib("jawt");
			loadLib("Pathfinder_jni");
		}
	}

	/**
	 * Starts the license manager from the license-directory and server prefs and prints its
	 * description. When startFromPrefs returns false, the activation dialog is shown modally. Any
	 * throwable up to that point prints a trace and exits with -1. Afterwards an unauthorized
	 * license quits with no chance to cancel; an authorized one saves MerlinPrefs and the base
	 * prefs, then runs the renewal prompt.
	 */
	private void checkLicense()
	{
		PathfinderLM iml = null;
		try
		{
			iml = PathfinderLM.getInstance();

			assert iml != null;

			boolean demo = iml.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
			System.out.println(iml.getDescription());
			if (!demo)
			{
				ActivationDlg dlg = new ActivationDlg(getMainFrame(), iml);
				dlg.doModal();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(-1);
		}

		if (iml == null || !iml.isAuthorized())
		{
			quit(false);
		}
		else
		{
			MerlinPrefs.save();
			super.savePreferences();

			LicensePrompt.checkRenewPrompt(getActiveFrame(), iml, "Pathfinder", "www.vendor.example/pathfinder", null, License.UI_HOOK,
										   30,
										   null);
		}
	}

	/**
	 * True when the system property is set to any value, including an empty one.
	 */
	public static boolean isFP()
	{
		return System.getProperty("fp") != null;
	}

	/**
	 * Gates the dev-only File, Model and Results menu items.
	 */
	public static boolean isDev()
	{
		return System.getProperty("dev") != null;
	}

	/**
	 * Scans every argument. "-sz1280x720" is cut to "1280x720", split on x, and sizes the active
	 * frame to 1280 by 720 before centering it. The first existing, readable path not starting
	 * with "-" becomes the result. A non-dash path that doesn't exist is skipped silently, and
	 * later paths or unknown options are printed as unused.
	 */
	public File procArgs(String[] args)
	{
		File res = null;

		for (String arg : args)
		{
			if (arg.matches("-sz\\d+x\\d+"))
			{
				try
				{
					String[] dims = arg.substring(3, arg.length()).split("x");
					getActiveFrame().setSize(Integer.parseInt(dims[0]), Integer.parseInt(dims[1]));
					getActiveFrame().setLocationRelativeTo(null);
				}
				catch (NumberFormatException e)
				{
					// Reached when a size has too many digits for an int, such as
					// "-sz99999999999x1"; the argument is then ignored.
					e.printStackTrace();
				}
			}
			else if (res == null && !arg.startsWith("-"))
			{
				File tempRes = new File(arg);
				if (tempRes.exists() && tempRes.canRead())
				{
					res = tempRes;
				}
			}
			else
			{
				System.out.println("Unused Parameter: " + arg);
			}
		}

		return res;
	}

	public guiFileChooser getFileChooser()
	{
		// Returns a fresh chooser on each call, so no state carries over between calls.
		return new guiFileChooser();
	}

	/**
	 * Returns an empty bar; createMainMenuBar builds the real one by starting from the base
	 * class's version through super.
	 */
	@Override
	public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}

	/**
	 * Builds the menus in the order File, Edit, Model, View (taken from the model view),
	 * Simulation, Results, Help, and installs the bar on the main frame. The dev property and the
	 * ex_enable_scripting property add extra items. It also binds the crash-test keystrokes on the
	 * root pane.
	 */
	private JMenuBar createMainMenuBar()
	{

		JMenuBar mb = super.createMenuBar();

		JMenu fm = new guiMenu(Intl.intl("&File"));
		fm.add(New.UI_HOOK.getMenuItem());
		fm.add(Open.UI_HOOK.getMenuItem());
		fm.addSeparator();
		fm.add(Save.UI_HOOK.getMenuItem());
		fm.add(SaveAs.UI_HOOK.getMenuItem());
		fm.addSeparator();
		fm.add(EditPreferences.UI_HOOK.getMenuItem());
		fm.addSeparator();
		fm.add(WriteMesh.UI_HOOK.getMenuItem());
		fm.add(WriteViews.UI_HOOK.getMenuItem());
		fm.add(WriteVis.UI_HOOK.getMenuItem());
		if (isDev())
		{
			fm.add(ExportObj.UI_HOOK.getMenuItem());
		}
		fm.addSeparator();
		fm.add(Import.UI_HOOK.getMenuItem());
		fm.add(Screenshot.UI_HOOK.getMenuItem());
		fm.addSeparator();
		fm.add(d_recentFilesAction.getMenu());
		fm.addSeparator();
		fm.add(Exit.UI_HOOK.getMenuItem());

		JMenu em = new guiMenu(Intl.intl("&Edit"));
		em.add(Undo.UI_HOOK_UNDO.getMenuItem());
		em.add(Undo.UI_HOOK_REDO.getMenuItem());
		em.addSeparator();
		em.add(Delete.UI_HOOK.getMenuItem());
		em.addSeparator();
		em.add(FindAction.UI_HOOK.getMenuItem());
		em.add(Hide.UI_HOOK.getMenuItem());
		em.add(Show.UI_HOOK.getMenuItem());
		em.add(FilterVisible.UI_HOOK.getMenuItem());
		em.add(ShowAll.UI_HOOK.getMenuItem());

		JMenu mm = new guiMenu(Intl.intl("&Model"));
		{

			mm.add(NewGroup.MENU_HOOK.getMenuItem());
			mm.addSeparator();
			mm.add(EditObjects.UI_HOOK_LIBRARIES.getMenuItem());
			mm.add(ManageMaterials.UI_HOOK.getMenuItem());
			mm.addSeparator();
			mm.add(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			mm.addSeparator();
			mm.add(AddBGImage.UI_HOOK.getMenuItem());
			mm.add(EditObjects.UI_HOOK_PROFILE.getMenuItem());
			mm.add(EditObjects.UI_HOOK_VEHICLE_SHAPE.getMenuItem());
			mm.add(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM.getMenuItem());
			mm.add(NewBehavior.MENU_HOOK.getMenuItem());
			mm.add(AddOccupants.UI_HOOK.getMenuItem());
			mm.add(EditObjects.UI_HOOK_OCC_GROUP_TYPES.getMenuItem());
			mm.add(CreateElevator.UI_HOOK.getMenuItem());
			mm.add(NewViewFromCamera.MENU_HOOK.getMenuItem());

			if (isDev())
			{
				mm.add(EditJsonObjs.UI_HOOK.getMenuItem());
			}
			if (System.getProperty("ex_enable_scripting") != null)
			{
				mm.add(EditCustomScripts.UI_HOOK.getMenuItem());
			}
			mm.addSeparator();
			mm.add(MergeGeom.UI_HOOK.getMenuItem());
			mm.add(SeparateGeom.UI_HOOK.getMenuItem());

		}

		JMenu sm = new guiMenu(Intl.intl("&Simulation"));
		{
			sm.add(EditSimParams.UI_HOOK.getMenuItem());
			sm.addSeparator();

			sm.add(RunInferno.UI_HOOK_RUN.getMenuItem());
			sm.add(RunInferno.UI_HOOK_DEBUG.getMenuItem());
			sm.add(ResumeInferno.UI_HOOK.getMenuItem());
		}

		JMenu rm = new guiMenu(Intl.intl("&Results"));
		{
			rm.add(Behemoth.UI_HOOK.getMenuItem());

			rm.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
			rm.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
			rm.add(ShowFile.SHOW_SUMMARY_HOOK.getMenuItem());
			if (isDev())
			{
				rm.add(ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem());
				rm.add(ShowFile.SHOW_REPORT_HOOK.getMenuItem());
			}
		}

		// use view menu from model view
		JMenu vm = d_mv.getMainMenu();

		JMenu hm = createHelpMenu();

		mb.add(fm);
		mb.add(em);
		mb.add(mm);
		mb.add(vm);
		mb.add(sm);
		mb.add(rm);
		mb.add(hm);

		JFrame mainFrame = getMainFrame();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keystroke work whenever focus is anywhere
		// in the frame. The action object serves as its own key, linking the input map to the
		// action map.
		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER);
		mainFrame.getRootPane().getActionMap().put(AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER);

		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
		mainFrame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);

		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
		mainFrame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);

		mainFrame.setJMenuBar(mb);
		return mb;
	}

	public ResourcePaths getDocPaths()
	{
		return d_docPaths;
	}

	/**
	 * PDF entries are resolved through d_docPaths; the other entries open web pages. The More Help
	 * submenu groups the technical reference, the forum and online help.
	 */
	public JMenu createHelpMenu()
	{
		OpenExternalLinkAction umAct = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("users_guide.pdf"));
		OpenExternalLinkAction sAct = new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "http://www.vendor.example/pathfinder/support/");
		OpenExternalLinkAction vvAct = new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "http://www.vendor.example/pathfinder-verification-validation-archive/");
		OpenExternalLinkAction trAct = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("tech_ref.pdf"));
		OpenExternalLinkAction forumAct = new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "http://forum.vendor.example/forum/index.php/board,2.0.html");
		OpenExternalLinkAction r_um_act = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("results_users_guide.pdf"));

		JMenu hm = new guiMenu(Intl.intl("&Help"));
		hm.add(new UIHook(umAct, Intl.intl("User &Manual"), null, 64).getMenuItem());
		hm.add(new UIHook(r_um_act, Intl.intl("&Results User Manual"), null, 64).getMenuItem());
		hm.add(new UIHook(vvAct, Intl.intl("&Verification and Validation"), null, 64).getMenuItem());

		JMenu moreHelpMenu = new guiMenu(Intl.intl("More Help"));

		moreHelpMenu.add(new UIHook(trAct, Intl.intl("&Technical Reference"), null, 64).getMenuItem());
		moreHelpMenu.add(new UIHook(forumAct, Intl.intl("Online &Forum")));
		moreHelpMenu.add(new UIHook(sAct, Intl.intl("&Online Help"), null, 64).getMenuItem());
		hm.add(moreHelpMenu);
		hm.addSeparator();
		hm.add(CheckForUpdatesAction.UI_HOOK.getMenuItem());
		hm.addSeparator();
		hm.add(License.UI_HOOK.getMenuItem());
		hm.addSeparator();

		hm.add(SaveOutputLogAction.UI_HOOK.getMenuItem());
		hm.add(AboutAction.UI_HOOK.getMenuItem());

		return hm;
	}

	/**
	 * Groups the file, edit, unit, run and results actions. The two time-history plots share one
	 * drop-down button with its text hidden, and the 0x0 minimum size lets layouts shrink the
	 * toolbar fully.
	 */
	private JToolBar createMainToolbar()
	{
		JToolBar tb = new guiToolBar();
		tb.setFloatable(false);

		tb.add(New.UI_HOOK);
		tb.add(Open.UI_HOOK);
		tb.add(Save.UI_HOOK);
		tb.add(Import.UI_HOOK);
		tb.addSeparator();
		tb.add(Undo.UI_HOOK_UNDO);
		tb.add(Undo.UI_HOOK_REDO);
		tb.add(Delete.UI_HOOK);
		tb.addSeparator();
		guiUtil.addMEToolbarItems(tb, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
		tb.addSeparator();
		tb.add(RunInferno.UI_HOOK_RUN);

		DropDownButton resultsPlotAction = new DropDownButton(TimeHistoryPlots.UI_HOOK_ROOM_USAGE, TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
		resultsPlotAction.setHideActionText(true);
		tb.add(resultsPlotAction);
		tb.add(Behemoth.UI_HOOK);

		Utils.noToolBarFocus(tb);
		tb.setMinimumSize(new Dimension(0, 0));
		return tb;
	}

	/**
	 * Only hooks that are enabled when the menu is built get in, so the menu reflects the current
	 * selection and state.
	 */
	private static void addHook(List<UIHook> hooks, UIHook hook)
	{
		if (hook.isEnabled())
		{
			hooks.add(hook);
		}
	}

	/**
	 * Null marks a separator. It is added only after a non-null entry, so a group that contributed
	 * nothing leaves no leading or doubled separator.
	 */
	private static void addSeparatorHook(List<UIHook> hooks)
	{
		if (hooks.size() > 0 && hooks.get(hooks.size() - 1) != null)
		{
			hooks.add(null);
		}
	}

	/**
	 * Turns null entries into separators except at the first or last index. For example, [A, null]
	 * yields just A, which drops the trailing separator left when EditProps is disabled.
	 */
	private static JPopupMenu generateContextMenu(List<UIHook> hooks)
	{
		JPopupMenu menu = new JPopupMenu();

		for (int i = 0; i < hooks.size(); i++)
		{
			UIHook uiHook = hooks.get(i);
			if (uiHook != null)
			{
				menu.add(uiHook);
			}
			else if (i > 0 && i < hooks.size() - 1)
			{
				menu.addSeparator();
			}
		}

		return menu;
	}

	/**
	 * Builds a new popup on every call from groups of hooks, with separators only between groups
	 * that have at least one enabled hook.
	 */
	public static JPopupMenu getContextMenu()
	{
		List<UIHook> result = new ArrayList<>();

		addHook(result, EnableAction.UI_ENABLE_HOOK);
		addHook(result, EnableAction.UI_DISABLE_HOOK);
		addHook(result, IgnoreImportedGeom.UI_HOOK);
		addHook(result, AddBackgroundQuad.UI_HOOK);
		addHook(result, SelectChildren.UI_HOOK);
		addHook(result, SelectInvalidObjs.CRITICAL_HOOK);
		addHook(result, SelectInvalidObjs.MODERATE_HOOK);
		addHook(result, SelectConflictingComps.UI_HOOK);
		addHook(result, SelectReferencing.UI_HOOK);
		addHook(result, SelectCustomOccs.UI_HOOK);

		addSeparatorHook(result);

		addHook(result, NewBehavior.CONTEXT_HOOK);
		addHook(result, NewObject.UI_HOOK_PROFILE);
		addHook(result, NewObject.UI_HOOK_VEHICLE_SHAPE);
		addHook(result, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
		addHook(result, NewObject.UI_HOOK_OCCGROUP_TYPE);
		addHook(result, NewViewFromCamera.CONTEXT_HOOK);
		addHook(result, SetActiveFloor.UI_HOOK);
		addHook(result, NewGroup.CONTEXT_HOOK);
		addHook(result, ChangeGroupAction.UI_HOOK);
		addHook(result, Delete.UI_HOOK);
		addHook(result, RenameAction.UI_HOOK);
		addHook(result, SortAlphaAction.UI_HOOK);
		addHook(result, SortByFloor.UI_HOOK);
		addHook(result, NewAgentSeeds.UI_HOOK);

		addSeparatorHook(result);

		addHook(result, ShowView.CONTEXT_HOOK);
		addHook(result, CaptureCamera.CONTEXT_HOOK);

		addHook(result, SelectOccupants.UI_HOOK);
		addHook(result, SelectConnectedComps.UI_HOOK);
		addHook(result, AddOccupants.UI_HOOK);
		addHook(result, AddOccupantSourceAction.UI_HOOK);
		addHook(result, ReducePopulation.UI_HOOK);
		addHook(result, RandomizeOccPositions.UI_HOOK);
		addHook(result, CreateSingleGroupAction.UI_HOOK);
		addHook(result, CreateGroupsAction.UI_HOOK);
		addHook(result, SelectByColor.UI_HOOK);
		addHook(result, SelectByMaterial.UI_HOOK);
		addSeparatorHook(result);

		addHook(result, GenerateModelFromBIM.UI_HOOK_CONTEXT);
		addHook(result, CreateElevator.UI_HOOK);
		addHook(result, MakeDoorsOneway.UI_HOOK);
		addSeparatorHook(result);

		addHook(result, MergeGeom.UI_HOOK);
		addHook(result, SeparateGeom.UI_HOOK);
		addHook(result, CloseGapsAction.UI_HOOK);
		addHook(result, CleanupRooms.UI_HOOK);
		addHook(result, SetZAction.UI_HOOK);
		addHook(result, OrientOnAction.UI_HOOK);
		addSeparatorHook(result);

		addHook(result, Hide.UI_HOOK);
		addHook(result, Show.UI_HOOK);
		addHook(result, FilterVisible.UI_HOOK);
		addHook(result, ShowAll.UI_HOOK);

		addSeparatorHook(result);
		addHook(result, EditProps.UI_HOOK);

		return generateContextMenu(result);
	}

	/**
	 * Never returns normally. Errors and RuntimeExceptions are rethrown unchanged; any other
	 * throwable is unwrapped to its innermost cause and rethrown inside a RuntimeException. For
	 * example, an IOException caused by an EOFException becomes RuntimeException(EOFException). A
	 * null argument fails with a NullPointerException at getCause.
	 */
	public static void crash(Throwable throwable)
	{
		if (throwable instanceof Error)
		{
			throw (Error) throwable;
		}
		else if (throwable instanceof RuntimeException)
		{
			throw (RuntimeException) throwable;
		}
		else
		{
			while (throwable.getCause() != null)
			{
				throwable = throwable.getCause();
			}
			throw new RuntimeException(throwable);
		}
	}

	/**
	 * Blocks on the application object's monitor until notifyAwaiting wakes it, then returns true;
	 * returns false if the waiting thread is interrupted.
	 */
	public static boolean waitOn()
	{
		synchronized (MerlinApp.getApp())
		{
			try
			{
				MerlinApp.getApp().wait();
				return true;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Wakes every thread blocked in waitOn; both methods lock the same application object.
	 */
	public static void notifyAwaiting()
	{
		synchronized (MerlinApp.getApp())
		{
			MerlinApp.getApp().notifyAll();
		}
	}

	/**
	 * Null when the running Application is not a MerlinApp.
	 */
	public static MerlinApp getApp()
	{
		Application app = Application.getApp();
		return (app instanceof MerlinApp) ? (MerlinApp) app : null;
	}

	public MerlinData getData()
	{
		return this.d_data;
	}

	public ModelView getModelView()
	{
		return this.d_mv;
	}

	public TreeView getTreeView()
	{
		return this.d_tv;
	}

	/**
	 * When simulations are running, allowCancel false only informs the user, while true asks for
	 * confirmation and stops on anything but OK. Recent files are stored before the save prompt,
	 * even if the quit is then cancelled. With allowCancel false, the quit goes ahead whatever the
	 * save prompt returns.
	 */
	public AMerlinOp getQuitOp(final boolean allowCancel)
	{
		return new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, final MerlinData data)
			{
				int runningSimCount = RunInferno.COUNT.get();
				if (runningSimCount > 0)
				{
					if (!allowCancel)
					{
						String message = String.format(Intl.intl("%d simulation(s) will terminate."), runningSimCount);
						JOptionPane.showMessageDialog(getMainFrame(), message, Intl.intl("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						int result = JOptionPane.showConfirmDialog(getMainFrame(), String.format(Intl.intl("Exit and terminate %d " +
								"simulation(s)?"), runningSimCount), Intl.intl("Simulation(s) in Progress"),
								                                   JOptionPane.OK_CANCEL_OPTION);
						if (result != JOptionPane.OK_OPTION && allowCancel)
						{
							return;
						}
					}
				}
				d_recentFilesAction.store(d_props);
				if (promptSaveIfModified() || !allowCancel)
				{
					data.ui(() ->
							{
								PathfinderLM.getInstance().closeLM();
								// MerlinApp.super is needed because calling quit here would hit
								// the override, which would start another quit op.
								MerlinApp.super.quit(allowCancel);
							});
				}
			}
		};
	}

	/**
	 * Every quit, including checkLicense's quit(false), goes through the quit op, run IN_CALLER.
	 */
	@Override
	public void quit(boolean allowCancel)
	{
		UIHook.run(null, "quit", getQuitOp(allowCancel), UIHook.IN_CALLER);
	}

	/**
	 * Returns true when it is fine to discard the model: it is unmodified, the user chose No, or
	 * the save returned true. Cancel returns false, and so does closing the dialog, because
	 * CLOSED_OPTION falls through the switch to the final return.
	 */
	public boolean promptSaveIfModified()
	{
		if (d_data.modified)
		{
			String message = Intl.intl("Save changes to current model?");
			String dialogTitle = Intl.intl("Save Changes");
			switch (JOptionPane.showConfirmDialog(getActiveFrame(), message,
												  dialogTitle,
												  JOptionPane.YES_NO_CANCEL_OPTION))
			{
				case JOptionPane.YES_OPTION:
					return Save.saveToFile(this, d_data, false);
				case JOptionPane.NO_OPTION:
					return true;
				case JOptionPane.CANCEL_OPTION:
					return false;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Saves MerlinPrefs and the model view's prefs, puts the unit system name and the colors into
	 * the property sets, and calls the base save last, after those values are set.
	 */
	@Override
	public void savePreferences()
	{
		MerlinPrefs.save();
		d_mv.savePreferences();
		getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
		d_colorMgr.store(d_props);
		super.savePreferences();
	}

	public UnitSystem getUnitSystem()
	{
		return d_data.getUnitSystem();
	}

	public MerlinColors getColorManager()
	{
		return d_colorMgr;
	}

	/**
	 * Rebuilds the title on every model event. A null or literal "null" file name becomes
	 * "untitled"; otherwise everything up to the last backslash is stripped. The scan starts at
	 * length-2, so a trailing backslash is never the split point. For example, "dir\b.pth" when
	 * modified gives BASE_TITLE + " - *b.pth".
	 */
	private class TitleUpdater implements IEventObserver
	{
		@Override
		public void update(Events event)
		{
			String title = d_data.filename;

			if (title == null || title.compareTo("null") == 0)
				title = "untitled";
			else
				for (int i = title.length() - 2; i >= 0; i--)
					if (title.charAt(i) == '\\')
					{
						title = title.substring(i + 1);
						break;
					}

			if (d_data.modified)
				title = "*" + title;

			String mainTitleSuffix = " - " + title;
			getMainFrame().setTitle(Version.BASE_TITLE + mainTitleSuffix);
		}
	}

	/**
	 * Throws from an op that its hook runs with ON_UI_THREAD, bound to Ctrl+Alt+F8.
	 */
	private static class WorkerAWTCrashAction extends AMerlinOp
	{
		private final static UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test", UIHook.ON_UI_THREAD);

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Throws from an op run through a hook with default flags, bound to Ctrl+Alt+F7.
	 */
	private static class WorkerCrashAction extends AMerlinOp
	{
		private final static UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Throws directly from actionPerformed on the event thread, bound to Ctrl+Alt+F6.
	 */
	private static class AWTCrashAction extends guiAction
	{
		public AWTCrashAction()
		{
			super("x_x");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			throw new RuntimeException();
		}
	}

}
