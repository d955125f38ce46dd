// Replacement for the maker's update-check type VersionUtil: written from its callers. The update
// server is a host that can't be had; stubs/updateserver holds a stand-in for it.
package thunderheadeng.util;

import common.PathfinderLM;

import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.gui.guiDialog;

/**
 * Checking for a newer version of a program.
 */
public final class VersionUtil
{
	private VersionUtil()
	{
	}

	/**
	 * A version file on an HTTP server: a JSON object with one entry per product, e.g.
	 * {"Product": {"version": "2020.1.0101", "url": "http://..."}}. The JVM's http.proxyHost and
	 * http.proxyPort settings apply.
	 */
	public static class URLVersionSource
	{
		private final String d_url;
		private final String d_product;

		public URLVersionSource(String url, String product)
		{
			d_url = url;
			d_product = product;
		}

		/** Fetches this product's entry; throws when the server can't be reached or has none. */
		public JSONObject fetch() throws IOException
		{
			HttpURLConnection con = (HttpURLConnection) new URL(d_url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))
			{
				Object entry = ((JSONObject) new JSONParser().parse(in)).get(d_product);
				if (!(entry instanceof JSONObject) || !(((JSONObject) entry).get("version") instanceof String))
					throw new IOException("The version file has no version for " + d_product);
				return (JSONObject) entry;
			}
			catch (ParseException | ClassCastException e)
			{
				throw new IOException("The version file is not valid: " + e, e);
			}
			finally
			{
				con.disconnect();
			}
		}
	}

	/** The panel built by buildPanel, with what the check found. */
	public static class UpdatesPanel extends JPanel
	{
		public final boolean connected;
		public final boolean upToDate;

		UpdatesPanel(boolean connected, boolean upToDate, String... lines)
		{
			super(new GridLayout(0, 1, 0, 4));
			this.connected = connected;
			this.upToDate = upToDate;
			for (String l : lines)
				add(new JLabel(l));
			setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		}
	}

	/**
	 * Fetches the latest version from src (synchronously) and builds a panel that reports the
	 * current and the latest version, or that the server could not be reached. The stand-in
	 * licence has no maintenance period, so lm adds nothing to the report.
	 */
	public static UpdatesPanel buildPanel(PathfinderLM lm, String currentVersion, URLVersionSource src)
	{
		String current = "Installed version: " + currentVersion;
		JSONObject latest;
		String version;
		int cmp;
		try
		{
			latest = src.fetch();
			version = (String) latest.get("version");
			cmp = compareVersions(version, currentVersion);
		}
		catch (IOException | RuntimeException e)
		{
			return new UpdatesPanel(false, false, current, "Could not check for updates:", String.valueOf(e.getMessage()));
		}
		if (cmp <= 0)
			return new UpdatesPanel(true, true, current, "Latest version: " + version, "This is the latest version.");
		Object url = latest.get("url");
		return new UpdatesPanel(true, false, current, "Latest version: " + version, "A newer version is available.",
				url == null ? "" : "Download: " + url);
	}

	/** Compares dotted versions part by part, numerically (e.g. 2019.1.0508 < 2019.10.1). */
	public static int compareVersions(String a, String b)
	{
		String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			long va = i < pa.length ? Long.parseLong(pa[i]) : 0, vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
			if (va != vb)
				return Long.compare(va, vb);
		}
		return 0;
	}

	/**
	 * The base of an update-check dialog (OK only). The constructor calls init, which must set
	 * d_updates (normally from buildPanel) and lay out the dialog.
	 */
	@SuppressWarnings("serial")
	public abstract static class ACheckForUpdatesDlg extends guiDialog
	{
		protected UpdatesPanel d_updates;
		protected final JCheckBox d_checkOnStartCB = new JCheckBox("Check for updates on start");

		protected ACheckForUpdatesDlg(Window owner, String title, boolean startChecked)
		{
			super(owner, title, 1);
			init(startChecked);
		}

		protected abstract void init(boolean startChecked);

		public boolean isUpToDate()
		{
			return d_updates != null && d_updates.upToDate;
		}

		public boolean isConnected()
		{
			return d_updates != null && d_updates.connected;
		}

		public boolean isCheckOnStart()
		{
			return d_checkOnStartCB.isSelected();
		}
	}
}
