// Stand-in for the separate results-viewer program (started by the program's Results > Open
// Results): written from its caller. It opens a window named after the results file it was given
// and lists that file's lines.
//
// Usage: ResultsViewer results-file

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ResultsViewer
{
	public static void main(String[] args)
	{
		File f = new File(args[0]);
		String text;
		try
		{
			text = String.join("\n", Files.readAllLines(f.toPath()));
		}
		catch (IOException e)
		{
			text = "Could not read " + f.getAbsolutePath();
		}
		System.out.println("Results: " + f.getAbsolutePath());
		String shown = "Results: " + f.getAbsolutePath() + "\n\n" + text;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Results - " + f.getName());
			JTextArea area = new JTextArea(shown, 20, 60);
			area.setEditable(false);
			area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			frame.add(new JScrollPane(area));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
