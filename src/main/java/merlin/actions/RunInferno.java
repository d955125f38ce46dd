package merlin.actions;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import inferno.sim.Param;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

/**
 * Simulation &gt; Run (and Debug Run, whose run shows its visualisation): checks the model, writes the
 * simulator input beside the model file (root.txt, with its side files) and starts the simulator on it
 * as a separate process. A window shows the run's output and progress and, at its end, how it ended;
 * Stop ends the process. COUNT holds the number of runs going on; runs still going when the program
 * ends are ended with it.
 */
public class RunInferno extends AMerlinOp
{
	public static final AtomicInteger COUNT = new AtomicInteger();
	public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false), Intl.intl("&Run Simulation,-,Run the simulation"));
	public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true), Intl.intl("Run Simulation (&Debug),-,Run the simulation in debug mode"));

	/** The simulator executable, in the install folder. */
	static final String EXE = "inferno.exe";
	private static final Pattern PROGRESS = Pattern.compile("time ([\\d.]+) s exited (\\d+) of (\\d+)");

	private final boolean d_debug;

	private RunInferno(boolean debug)
	{
		d_debug = debug;
	}

	/**
	 * Checks the model before its input is written. Errors (listed and selected) end the command;
	 * warnings let the user go on or cancel.
	 */
	public static void quickCheckForErrors(MerlinApp app, MerlinData data) throws CancelledException
	{
		Map<Object, String> errors = problems(data, true), warnings = problems(data, false);
		if (!errors.isEmpty())
		{
			data.ui(() -> {
				List<Object> sel = new ArrayList<>(errors.keySet());
				sel.removeIf(o -> o instanceof String);
				data.selection.set(sel);
				app.error(Intl.intl("Model Errors"), Intl.intl("The simulation can't run:") + "\n" + String.join("\n", errors.values()));
			});
			throw new CancelledException();
		}
		if (!warnings.isEmpty() && data.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), String.join("\n", warnings.values()) + "\n"
				+ Intl.intl("Continue anyway?"), Intl.intl("Model Warnings"), JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION)
			throw new CancelledException();
	}

	/**
	 * The model's errors (critical) or warnings, each by its object (by its text where it concerns
	 * the whole model). Errors: no rooms, rooms without area, doors joining no room or a room to
	 * itself, occupants in no room. Warnings: no occupants, no exit (a door with one room).
	 */
	static Map<Object, String> problems(MerlinData data, boolean critical)
	{
		Map<Object, String> ans = new LinkedHashMap<>();
		data.beginRead();
		try
		{
			List<EgressRoom> rooms = new ArrayList<>(data.floors.flatten(EgressRoom.class));
			List<EgressDoor> doors = new ArrayList<>(data.floors.flatten(EgressDoor.class));
			List<EgressAgent> agents = new ArrayList<>(data.agents.flatten(EgressAgent.class));
			if (!critical)
			{
				if (agents.isEmpty())
					ans.put(Intl.intl("The model has no occupants."), Intl.intl("The model has no occupants."));
				if (doors.stream().map(EgressDoor::getRooms).noneMatch(r -> (r[0] == null) != (r[1] == null)))
					ans.put(Intl.intl("The model has no exit."), Intl.intl("The model has no exit."));
				return ans;
			}
			if (rooms.isEmpty())
				ans.put(Intl.intl("The model has no rooms."), Intl.intl("The model has no rooms."));
			for (EgressRoom r : rooms)
				if (r.getModel().getFaces().isEmpty())
					ans.put(r, String.format(Intl.intl("Room %s has no area."), r.getName()));
			for (EgressDoor d : doors)
			{
				EgressRoom[] r = d.getRooms();
				if (r[0] == r[1])
					ans.put(d, String.format(Intl.intl("Door %s doesn't join two rooms."), d.getName()));
			}
			for (EgressAgent a : agents)
				if (rooms.stream().noneMatch(r -> r.isWalkable(a.getLocation())))
					ans.put(a, String.format(Intl.intl("Occupant %s is in no room."), a.getName()));
			return ans;
		}
		finally
		{
			data.endRead();
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		try
		{
			quickCheckForErrors(app, data);
		}
		catch (CancelledException e)
		{
			return;
		}
		if (data.filename == null)
		{
			data.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Save the model first: the simulator input and results are written beside it."),
					Intl.intl("Run Simulation"), JOptionPane.INFORMATION_MESSAGE));
			if (!Save.saveToFile(app, data, false))
				return;
		}
		File input = new File(data.getNewFilename(".txt"));
		Param param = InfernoUtil.mkInfernoParam(app, data, input.getAbsoluteFile().getParentFile(), InfernoUtil.rootFn(input.getName()), d_debug);
		InfernoUtil.KBInfo kbinfo = InfernoUtil.mkInfernoKB(data, param, app.getPrefs().getBoolean(MerlinPrefs.KEY_ANNOTATE), new ArrayList<>());
		if (WriteMesh.writeInputFile(app, data, input, kbinfo, param))
			start(app, input, false);
	}

	/** The output file of the model's run named root+suffix beside the model file; null (after telling the user) when the model has no file. */
	static File outputFile(MerlinApp app, MerlinData data, String suffix)
	{
		if (data.filename == null)
		{
			app.getData().ui(() -> app.error(Intl.intl("No Results"), Intl.intl("The model has no file, so it has no simulation results.")));
			return null;
		}
		File input = new File(data.getNewFilename(".txt")).getAbsoluteFile();
		return new File(input.getParentFile(), InfernoUtil.rootFn(input.getName()) + suffix);
	}

	/** Starts the simulator on the input file (resume: from its last snapshot) and shows the run's window. */
	static void start(MerlinApp app, File input, boolean resume)
	{
		File exe = new File(app.getInstallDir(), EXE);
		List<String> cmd = new ArrayList<>(List.of(exe.getAbsolutePath()));
		if (resume)
			cmd.add("-resume");
		cmd.add(input.getAbsolutePath());
		Process proc;
		try
		{
			proc = new ProcessBuilder(cmd).directory(input.getAbsoluteFile().getParentFile()).redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			app.getData().ui(() -> app.error(Intl.intl("Simulation Error"), String.format(Intl.intl("Could not start the simulator %s"), exe.getPath())));
			return;
		}
		COUNT.incrementAndGet();
		Thread killer = new Thread(proc::destroy);
		Runtime.getRuntime().addShutdownHook(killer);
		JDialog dlg = new JDialog(app.getMainFrame(), Intl.intl("Simulation: ") + input.getName());
		JTextArea text = new JTextArea(20, 70);
		JProgressBar bar = new JProgressBar(0, 100);
		JButton stop = new JButton(Intl.intl("Stop"));
		SwingUtilities.invokeLater(() -> {
			text.setEditable(false);
			text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			bar.setStringPainted(true);
			stop.addActionListener(e -> {
				if (proc.isAlive())
					proc.destroy();
				else
					dlg.dispose();
			});
			dlg.add(bar, BorderLayout.NORTH);
			dlg.add(new JScrollPane(text), BorderLayout.CENTER);
			dlg.add(stop, BorderLayout.SOUTH);
			dlg.pack();
			dlg.setLocationRelativeTo(app.getMainFrame());
			dlg.setVisible(true);
		});
		Thread reader = new Thread(() -> {
			String last = "";
			try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream())))
			{
				for (String line; (line = r.readLine()) != null;)
				{
					String l = line;
					last = l;
					Matcher m = PROGRESS.matcher(l);
					SwingUtilities.invokeLater(() -> {
						text.append(l + "\n");
						if (m.find())
						{
							bar.setValue(Integer.parseInt(m.group(3)) == 0 ? 100 : 100 * Integer.parseInt(m.group(2)) / Integer.parseInt(m.group(3)));
							bar.setString(m.group(1) + " s");
						}
					});
				}
				int code = proc.waitFor();
				String end = code == 0 ? last : String.format(Intl.intl("Stopped (exit code %d)"), code);
				SwingUtilities.invokeLater(() -> {
					if (code == 0)
						bar.setValue(100);
					bar.setString(end);
					stop.setText(Intl.intl("Close"));
				});
			}
			catch (IOException | InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					Runtime.getRuntime().removeShutdownHook(killer);
				}
				catch (IllegalStateException e)
				{
					// the program is ending, and the hook ends the run
				}
				COUNT.decrementAndGet();
			}
		}, "Simulation " + input.getName());
		reader.setDaemon(true);
		reader.start();
	}
}
