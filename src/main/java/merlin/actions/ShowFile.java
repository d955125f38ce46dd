/*
 * Finds the run's output file with the given suffix through RunInferno.outputFile and reads it
 * whole on the calling thread. It then opens a read-only, monospaced text window on the UI thread.
 * Nothing happens when no file is found, and a read failure shows an error naming the path.
 */
package merlin.actions;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Results &gt; Show Summary (Performance, Report): shows an output file of the model's run in a window.
 */
public class ShowFile extends AMerlinOp
{
	public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile("_summary.txt"), Intl.intl("Show &Summary File,-,Show the simulation's summary file"));
	public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile("_performance.txt"), Intl.intl("Show &Performance File,-,Show the simulation's performance file"));
	public static final UIHook SHOW_REPORT_HOOK = new UIHook(new ShowFile("_report.txt"), Intl.intl("Show Re&port File,-,Show the simulation's report file"));

	private final String d_suffix;

	private ShowFile(String suffix)
	{
		d_suffix = suffix;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File f = RunInferno.outputFile(app, data, d_suffix);
		if (f == null)
			return;
		String text;
		try
		{
			// Files.readString decodes the file as UTF-8 and throws on malformed bytes, and that
			// error takes the same error path as a failed read.
			text = Files.readString(f.toPath());
		}
		catch (IOException e)
		{
			data.ui(() -> app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not read file: %s"), f.getPath())));
			return;
		}
		data.ui(() -> {
			JDialog dlg = new JDialog(app.getMainFrame(), f.getName());
			// 25 rows by 80 columns set the preferred size that pack uses, and longer text scrolls
			// inside the scroll pane.
			JTextArea area = new JTextArea(text, 25, 80);
			area.setEditable(false);
			area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			dlg.add(new JScrollPane(area));
			dlg.pack();
			dlg.setLocationRelativeTo(app.getMainFrame());
			dlg.setVisible(true);
		});
	}
}
