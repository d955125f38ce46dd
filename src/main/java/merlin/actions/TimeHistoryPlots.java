package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Results &gt; Room Usage / Door Flow Rates (also the toolbar's plots button): plots the columns of the
 * run's room usage or door flow CSV file (time, then one column per room or door) over time.
 */
public class TimeHistoryPlots extends AMerlinOp
{
	public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new TimeHistoryPlots("_rooms.csv", Intl.intl("Room Usage"), Intl.intl("Occupants")),
			Intl.intl("&Room Usage,-,Plot the occupants in each room over time"));
	public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new TimeHistoryPlots("_doors.csv", Intl.intl("Door Flow Rates"), Intl.intl("Flow Rate (pers/s)")),
			Intl.intl("&Door Flow Rates,-,Plot the flow rate of each door over time"));

	private final String d_suffix, d_title, d_yLabel;

	private TimeHistoryPlots(String suffix, String title, String yLabel)
	{
		d_suffix = suffix;
		d_title = title;
		d_yLabel = yLabel;
	}

	/** One series per column after the first (time), named by the header. */
	static XYSeriesCollection read(File csv) throws IOException
	{
		List<String> lines = Files.readAllLines(csv.toPath());
		String[] head = lines.get(0).split(",");
		XYSeriesCollection ans = new XYSeriesCollection();
		for (int c = 1; c < head.length; c++)
		{
			// a repeated name (a generated stair and its room) is told apart by its column
			XYSeries s = new XYSeries(ans.getSeriesIndex(head[c]) < 0 ? head[c] : head[c] + " (" + c + ")", false, true);
			for (String l : lines.subList(1, lines.size()))
			{
				String[] f = l.split(",");
				s.add(Double.parseDouble(f[0]), Double.parseDouble(f[c]));
			}
			ans.addSeries(s);
		}
		return ans;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File csv = RunInferno.outputFile(app, data, d_suffix);
		if (csv == null)
			return;
		XYSeriesCollection series;
		try
		{
			series = read(csv);
		}
		catch (IOException | RuntimeException e)
		{
			data.ui(() -> app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not read file: %s"), csv.getPath())));
			return;
		}
		data.ui(() -> {
			JFrame f = new JFrame(d_title + " - " + csv.getName());
			f.add(new ChartPanel(ChartFactory.createXYLineChart(d_title, Intl.intl("Time (s)"), d_yLabel, series)));
			f.pack();
			f.setLocationRelativeTo(app.getMainFrame());
			f.setVisible(true);
		});
	}
}
