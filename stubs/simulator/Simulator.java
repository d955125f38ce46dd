// Stand-in for the evacuation simulator executable (run as a separate process by the program's
// Simulation > Run and Resume): written from the input file the program writes and the output
// files the program's Results menu reads. It is not the real simulator's movement model.
//
// Usage: Simulator [-resume] input.txt
//
// It reads [param], [nodes], [verts], [doors], [navmesh], [edges], [profiles], [distributions],
// [occupants], [functions] and [occupant-sources]. A source adds an occupant at the centre of its bounds each time
// the integral of its flow rate passes a whole number (up to the function's last point). Rooms and
// stairs are spaces; spaces that share a mesh edge are joined openly, doors join their two rooms (a
// door with one room is an exit; it stands at the middle of its triangles, or of its edges where it
// has none) and pass at most specific_flowrate_max * width occupants per second,
// first come first served. After its reaction time (a source's occupant: once added), each occupant walks in a straight line at its profile's speed to the door or opening on its
// shortest way to an exit (behaviours are not followed). Time steps are dt_init long (paced at about
// 1 ms each), up to max_time, until everyone is out or the rest can't reach an exit.
// Output: the room usage CSV (occupants per space) and door usage CSV (flow rate in persons/s over
// each dt_csv_data interval), the summary, the performance file, <input root>_report.txt (one line per
// occupant), the results index (out_results) and, every dt_snapshot, a snapshot
// (out_snapshot_base + ".txt") that -resume continues from. Progress goes to standard output.

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class Simulator
{
	static Map<String, String> param = new HashMap<>();
	static List<String> names = new ArrayList<>();
	static List<double[]> verts = new ArrayList<>();
	static List<int[]> tris = new ArrayList<>(); // node, v0, v1, v2
	static Map<Integer, double[]> doors = new LinkedHashMap<>(); // node -> width, r1, r2 (-1: none)
	static Map<Integer, List<double[]>> doorEdgePts = new HashMap<>(); // door node -> ends of its door and exit edges
	static List<Portal> portals = new ArrayList<>();
	static List<Occ> occs = new ArrayList<>();
	static List<Integer> spaces = new ArrayList<>(); // non-door nodes, in node order

	static class Portal
	{
		int a, b, node = -1; // spaces joined (b -1: outside); door node, or -1 for an opening
		double[] pt;
		double rate = Double.POSITIVE_INFINITY, credit, cost = Double.POSITIVE_INFINITY;
		int count, interval;
		double first = -1, last = -1;
		Deque<Integer> queue = new ArrayDeque<>();
	}

	static class Occ
	{
		String name;
		double[] p;
		double speed = 1.19, reac, spawn, exitTime = -1, walked;
		int space, start, target = -1, from = -1;
		boolean queued;
	}

	public static void main(String[] args) throws Exception
	{
		boolean resume = args[0].equals("-resume");
		File in = new File(args[resume ? 1 : 0]).getAbsoluteFile();
		read(in);
		build();
		String root = in.getPath().replaceAll("\\.txt$", "");
		File rooms = out("out_room_usage", in), doorsCsv = out("out_door_usage", in), snap = new File(out("out_snapshot_base", in) + ".txt");
		double dt = num("dt_init", 0.025), tMax = num("max_time", 3600), dtCsv = num("dt_csv_data", 1), dtStatus = num("dt_wall_meta", 0.5);
		double dtSnap = num("dt_snapshot", 120), dtVis = num("dt_vis", 0.25);
		boolean vis = "1".equals(param.get("show_vis"));
		long steps = 0, wall = System.currentTimeMillis();
		double t = 0;
		if (resume)
		{
			t = loadSnapshot(snap);
			final double t0 = t;
			for (File f : new File[] {rooms, doorsCsv})
			{
				List<String> keep = new ArrayList<>();
				for (String l : Files.readAllLines(f.toPath()))
					if (keep.isEmpty() || Double.parseDouble(l.split(",")[0]) <= t0 + 1e-9)
						keep.add(l);
				Files.write(f.toPath(), keep);
			}
			System.out.printf("Resuming %s at %.2f s%n", in.getName(), t);
		}
		else
		{
			StringBuilder rh = new StringBuilder("Time (s)"), dh = new StringBuilder("Time (s)");
			for (int s : spaces)
				rh.append(',').append(names.get(s));
			for (Portal d : portals)
				if (d.node >= 0)
					dh.append(',').append(names.get(d.node));
			Files.write(rooms.toPath(), List.of(rh.toString()));
			Files.write(doorsCsv.toPath(), List.of(dh.toString()));
			csvRow(rooms, doorsCsv, 0, dtCsv);
			snap.delete();
		}
		String end = "maximum time reached";
		int total = occs.size();
		while (t < tMax - 1e-9)
		{
			final double now = t;
			if (occs.stream().allMatch(o -> o.exitTime >= 0 || o.target < 0 && !o.queued && o.reac <= now))
			{
				end = occs.stream().allMatch(o -> o.exitTime >= 0) ? "all occupants exited" : "the remaining occupants can't reach an exit";
				break;
			}
			step(t, dt);
			t = Math.round((t + dt) / dt) * dt;
			steps++;
			Thread.sleep(1);
			if (onGrid(t, dtStatus, dt))
				System.out.printf("time %.2f s exited %d of %d%n", t, occs.stream().filter(o -> o.exitTime >= 0).count(), total);
			if (vis && onGrid(t, dtVis, dt))
				for (Occ o : occs)
					if (o.exitTime < 0)
						System.out.printf("  %s in %s at (%.2f, %.2f, %.2f)%n", o.name, names.get(o.space), o.p[0], o.p[1], o.p[2]);
			if (onGrid(t, dtCsv, dt))
			{
				csvRow(rooms, doorsCsv, t, dtCsv);
				if (Math.floor((t + 1e-9) / dtSnap) > Math.floor((t - dtCsv + 1e-9) / dtSnap))
					saveSnapshot(snap, t);
			}
		}
		if (!onGrid(t, dtCsv, dt))
			csvRow(rooms, doorsCsv, t, t - Math.floor((t + 1e-9) / dtCsv) * dtCsv);
		wall = System.currentTimeMillis() - wall;
		writeOutputs(in, root, t, end, steps, wall);
		System.out.printf("Simulation ended at %.2f s: %s%n", t, end);
	}

	static boolean onGrid(double t, double every, double dt)
	{
		return every > 0 && Math.abs(t / every - Math.round(t / every)) * every < dt / 2;
	}

	static File out(String key, File in)
	{
		File f = new File(param.get(key));
		return f.isAbsolute() ? f : new File(in.getParentFile(), f.getPath());
	}

	static double num(String key, double def)
	{
		String v = param.get(key);
		return v == null ? def : Double.parseDouble(v);
	}

	// ---------- input ----------

	static void read(File in) throws IOException
	{
		Map<String, List<String>> sec = new HashMap<>();
		List<String> cur = null;
		for (String l : Files.readAllLines(in.toPath(), StandardCharsets.UTF_8))
			if (l.startsWith("["))
				sec.put(l, cur = new ArrayList<>());
			else if (!l.isBlank() && cur != null)
				cur.add(l.trim());
		for (String l : sec.get("[param]"))
		{
			String[] kv = l.split("\\s+", 2);
			param.put(kv[0], kv[1].replaceAll("^\"|\"$", ""));
		}
		for (String l : sec.get("[nodes]"))
			names.add(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')).replace("\\\"", "\""));
		for (String l : sec.get("[verts]"))
		{
			String[] f = l.split("\\s+");
			verts.add(new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
		}
		for (String l : sec.get("[navmesh]"))
		{
			String[] f = l.split("\\s+");
			tris.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])});
		}
		for (String l : sec.get("[doors]"))
		{
			String[] f = l.split("\\s+");
			doors.put(Integer.parseInt(f[1]), new double[] {Double.parseDouble(f[2]), f[3].equals("-") ? -1 : Integer.parseInt(f[3]),
					f[4].equals("-") ? -1 : Integer.parseInt(f[4])});
		}
		for (String l : sec.getOrDefault("[edges]", List.of()))
		{
			String[] f = l.split("\\s+");
			if (f[1].endsWith("door"))
				for (int i = 3; i <= 4; i++)
					doorEdgePts.computeIfAbsent(Integer.parseInt(f[2]), k -> new ArrayList<>()).add(verts.get(Integer.parseInt(f[i])));
		}
		List<String> profs = sec.getOrDefault("[profiles]", List.of()), dists = sec.getOrDefault("[distributions]", List.of());
		for (String l : sec.get("[occupants]"))
		{
			Occ o = new Occ();
			o.name = str(l, "name");
			o.p = Arrays.stream(str(l, "loc").split(" ")).mapToDouble(Double::parseDouble).toArray();
			o.reac = Double.parseDouble(Optional.ofNullable(str(l, "OccProfile.REAC_TIME")).orElse("0").split(" ")[0]);
			String v = str(l, "OccProfile.MAXVEL");
			if (v == null)
			{
				Matcher m = Pattern.compile("\"OccProfile.MAXVEL\":(\\d+)").matcher(profs.get(Integer.parseInt(field(l, "profile"))));
				if (m.find())
					v = str(dists.get(Integer.parseInt(m.group(1))), "val");
			}
			if (v != null)
				o.speed = Double.parseDouble(v.split(" ")[0]);
			occs.add(o);
		}
		List<String> funcs = sec.getOrDefault("[functions]", List.of());
		for (String l : sec.getOrDefault("[occupant-sources]", List.of()))
		{
			String f = funcs.get(Integer.parseInt(field(l, "flowrate").trim()));
			double[] x = nums(f, "x"), y = nums(f, "y"), lo = point(str(l, "min")), hi = point(str(l, "max"));
			double sum = 0;
			int n = 0;
			for (int i = 0; i + 1 < x.length; i++)
				for (double t = x[i]; t < x[i + 1] - 1e-12; t += 0.01)
				{
					double e = Math.min(t + 0.01, x[i + 1]), slope = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
					sum += (2 * y[i] + slope * (t + e - 2 * x[i])) / 2 * (e - t);
					while (sum >= n + 1 - 1e-9)
					{
						Occ o = new Occ();
						o.name = str(l, "name") + " " + ++n;
						o.p = new double[] {(lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, lo[2]};
						o.reac = o.spawn = e;
						occs.add(o);
					}
				}
		}
	}

	/** The numbers of the array "key" in a JSON line. */
	static double[] nums(String json, String key)
	{
		Matcher m = Pattern.compile("\"" + key + "\":\\[([^\\]]*)\\]").matcher(json);
		m.find();
		return Arrays.stream(m.group(1).split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	/** "(x, y, z)" as numbers. */
	static double[] point(String s)
	{
		return Arrays.stream(s.replaceAll("[()]", "").split(",")).mapToDouble(v -> Double.parseDouble(v.trim())).toArray();
	}

	/** The string value of "key" in a JSON line, or null. */
	static String str(String json, String key)
	{
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
	}

	static String field(String json, String key)
	{
		Matcher m = Pattern.compile("\"" + key + "\":([^,}]+)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	// ---------- model ----------

	static void build()
	{
		Map<Integer, List<int[]>> triOf = new HashMap<>();
		Map<Long, Set<Integer>> edgeNodes = new LinkedHashMap<>();
		for (int[] t : tris)
		{
			triOf.computeIfAbsent(t[0], k -> new ArrayList<>()).add(t);
			for (int i = 1; i <= 3; i++)
			{
				int u = t[i], w = t[i % 3 + 1];
				edgeNodes.computeIfAbsent(Math.min(u, w) * 1000000L + Math.max(u, w), k -> new TreeSet<>()).add(t[0]);
			}
		}
		for (int n = 0; n < names.size(); n++)
			if (!doors.containsKey(n))
				spaces.add(n);
		double rateM = num("specific_flowrate_max", 1.32);
		for (Map.Entry<Integer, double[]> e : doors.entrySet())
		{
			double[] d = e.getValue();
			if (d[1] < 0 && d[2] < 0)
				continue;
			Portal p = new Portal();
			p.node = e.getKey();
			p.a = (int) (d[1] >= 0 ? d[1] : d[2]);
			p.b = (int) (d[1] >= 0 ? d[2] : -1);
			p.rate = rateM * d[0];
			List<double[]> pts = new ArrayList<>();
			for (int[] t : triOf.getOrDefault(p.node, List.of()))
				for (int i = 1; i <= 3; i++)
					pts.add(verts.get(t[i]));
			p.pt = mean(pts.isEmpty() ? doorEdgePts.getOrDefault(p.node, pts) : pts);
			portals.add(p);
		}
		Set<Long> joined = new HashSet<>();
		for (Map.Entry<Long, Set<Integer>> e : edgeNodes.entrySet())
		{
			List<Integer> ns = new ArrayList<>(e.getValue());
			ns.removeIf(doors::containsKey);
			if (ns.size() == 2 && joined.add(ns.get(0) * 1000000L + ns.get(1)))
			{
				Portal p = new Portal();
				p.a = ns.get(0);
				p.b = ns.get(1);
				p.pt = mean(List.of(verts.get((int) (e.getKey() / 1000000L)), verts.get((int) (e.getKey() % 1000000L))));
				portals.add(p);
			}
		}
		// shortest way out from each portal (Dijkstra over portals sharing a space)
		PriorityQueue<Portal> pq = new PriorityQueue<>(Comparator.comparingDouble(p -> p.cost));
		for (Portal p : portals)
			if (p.b < 0)
			{
				p.cost = 0;
				pq.add(p);
			}
		while (!pq.isEmpty())
		{
			Portal p = pq.poll();
			for (Portal q : portals)
				if (q != p && (q.a == p.a || q.a == p.b || q.b == p.a || q.b >= 0 && q.b == p.b) && p.cost + dist(p.pt, q.pt) < q.cost)
				{
					pq.remove(q);
					q.cost = p.cost + dist(p.pt, q.pt);
					pq.add(q);
				}
		}
		for (Occ o : occs)
		{
			o.space = o.start = spaceAt(o.p);
			o.target = choose(o);
		}
	}

	static double[] mean(List<double[]> pts)
	{
		double[] m = new double[3];
		for (double[] p : pts)
			for (int i = 0; i < 3; i++)
				m[i] += p[i] / pts.size();
		return m;
	}

	static double dist(double[] a, double[] b)
	{
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}

	/** The space whose mesh triangle holds p (in plan, nearest in height); else the one with the nearest vertex. */
	static int spaceAt(double[] p)
	{
		int best = -1;
		double bestD = Double.POSITIVE_INFINITY;
		for (int[] t : tris)
		{
			if (doors.containsKey(t[0]))
				continue;
			double[] a = verts.get(t[1]), b = verts.get(t[2]), c = verts.get(t[3]);
			double d1 = cross(a, b, p), d2 = cross(b, c, p), d3 = cross(c, a, p);
			boolean in = !((d1 < -1e-9 || d2 < -1e-9 || d3 < -1e-9) && (d1 > 1e-9 || d2 > 1e-9 || d3 > 1e-9));
			double d = in ? Math.abs(p[2] - (a[2] + b[2] + c[2]) / 3) : 1e6 + Math.min(dist(p, a), Math.min(dist(p, b), dist(p, c)));
			if (d < bestD)
			{
				bestD = d;
				best = t[0];
			}
		}
		return best;
	}

	static double cross(double[] a, double[] b, double[] p)
	{
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}

	/** The portal of the occupant's space on its shortest way out (not the one it came through), or -1. */
	static int choose(Occ o)
	{
		int best = -1;
		double bestC = Double.POSITIVE_INFINITY;
		for (int i = 0; i < portals.size(); i++)
		{
			Portal p = portals.get(i);
			double c = p.cost + dist(o.p, p.pt);
			if (i != o.from && (p.a == o.space || p.b == o.space) && c < bestC)
			{
				bestC = c;
				best = i;
			}
		}
		return best;
	}

	// ---------- time steps ----------

	static void step(double t, double dt)
	{
		for (Occ o : occs)
			if (o.exitTime < 0 && !o.queued && o.target >= 0 && t >= o.reac)
			{
				double[] goal = portals.get(o.target).pt;
				double d = dist(o.p, goal), s = Math.min(d, o.speed * dt);
				for (int i = 0; i < 3 && d > 0; i++)
					o.p[i] += (goal[i] - o.p[i]) * s / d;
				o.walked += s;
				if (s >= d)
				{
					o.queued = true;
					portals.get(o.target).queue.add(occs.indexOf(o));
				}
			}
		for (int i = 0; i < portals.size(); i++)
		{
			Portal p = portals.get(i);
			p.credit += p.rate * dt;
			while (!p.queue.isEmpty() && p.credit >= 1)
			{
				p.credit--;
				Occ o = occs.get(p.queue.poll());
				o.queued = false;
				p.count++;
				p.interval++;
				if (p.first < 0)
					p.first = t + dt;
				p.last = t + dt;
				if (p.b < 0)
					o.exitTime = t + dt;
				else
				{
					o.space = o.space == p.a ? p.b : p.a;
					o.from = i;
					o.target = choose(o);
				}
			}
			if (p.queue.isEmpty())
				p.credit = Math.min(p.credit, 1);
		}
	}

	static void csvRow(File rooms, File doorsCsv, double t, double interval) throws IOException
	{
		StringBuilder r = new StringBuilder(String.valueOf(round(t))), d = new StringBuilder(String.valueOf(round(t)));
		for (int s : spaces)
			r.append(',').append(occs.stream().filter(o -> o.exitTime < 0 && o.space == s && o.spawn <= t).count());
		for (Portal p : portals)
			if (p.node >= 0)
			{
				d.append(',').append(interval > 0 ? round(p.interval / interval) : 0.0);
				p.interval = 0;
			}
		Files.write(rooms.toPath(), List.of(r.toString()), StandardOpenOption.APPEND);
		Files.write(doorsCsv.toPath(), List.of(d.toString()), StandardOpenOption.APPEND);
	}

	static double round(double v)
	{
		return Math.round(v * 1000) / 1000.0;
	}

	// ---------- snapshot ----------

	static void saveSnapshot(File f, double t) throws IOException
	{
		List<String> l = new ArrayList<>();
		l.add("time " + t);
		for (Occ o : occs)
			l.add(String.format(Locale.ROOT, "occ %s %s %s %s %d %d %d %s %s %s", o.p[0], o.p[1], o.p[2], o.exitTime, o.space, o.target, o.from,
					o.queued, o.walked, o.reac));
		for (Portal p : portals)
		{
			StringBuilder s = new StringBuilder("portal " + p.credit + " " + p.count + " " + p.first + " " + p.last);
			for (int i : p.queue)
				s.append(' ').append(i);
			l.add(s.toString());
		}
		Files.write(f.toPath(), l);
	}

	static double loadSnapshot(File f) throws IOException
	{
		List<String> l = Files.readAllLines(f.toPath());
		for (int i = 0; i < occs.size(); i++)
		{
			String[] s = l.get(1 + i).split(" ");
			Occ o = occs.get(i);
			o.p = new double[] {Double.parseDouble(s[1]), Double.parseDouble(s[2]), Double.parseDouble(s[3])};
			o.exitTime = Double.parseDouble(s[4]);
			o.space = Integer.parseInt(s[5]);
			o.target = Integer.parseInt(s[6]);
			o.from = Integer.parseInt(s[7]);
			o.queued = Boolean.parseBoolean(s[8]);
			o.walked = Double.parseDouble(s[9]);
			o.reac = Double.parseDouble(s[10]);
		}
		for (int i = 0; i < portals.size(); i++)
		{
			String[] s = l.get(1 + occs.size() + i).split(" ");
			Portal p = portals.get(i);
			p.credit = Double.parseDouble(s[1]);
			p.count = Integer.parseInt(s[2]);
			p.first = Double.parseDouble(s[3]);
			p.last = Double.parseDouble(s[4]);
			for (int k = 5; k < s.length; k++)
				p.queue.add(Integer.parseInt(s[k]));
		}
		return Double.parseDouble(l.get(0).split(" ")[1]);
	}

	// ---------- results ----------

	static void writeOutputs(File in, String root, double t, String end, long steps, long wall) throws IOException
	{
		List<String> s = new ArrayList<>();
		long exited = occs.stream().filter(o -> o.exitTime >= 0).count();
		DoubleSummaryStatistics ex = occs.stream().filter(o -> o.exitTime >= 0).mapToDouble(o -> o.exitTime).summaryStatistics();
		s.add("Simulation input: " + in.getName());
		s.add(String.format(Locale.ROOT, "Simulation ended at %.2f s: %s", t, end));
		s.add(String.format(Locale.ROOT, "Occupants: %d, exited: %d", occs.size(), exited));
		if (exited > 0)
			s.add(String.format(Locale.ROOT, "Exit times (s): min %.2f, average %.2f, max %.2f", ex.getMin(), ex.getAverage(), ex.getMax()));
		s.add("");
		s.add(String.format("%-24s %8s %10s %10s %10s", "Door", "Total", "First (s)", "Last (s)", "Flow (p/s)"));
		for (Portal p : portals)
			if (p.node >= 0)
				s.add(String.format(Locale.ROOT, "%-24s %8d %10s %10s %10s", names.get(p.node), p.count, p.count > 0 ? round(p.first) : "-",
						p.count > 0 ? round(p.last) : "-", p.count > 1 && p.last > p.first ? round((p.count - 1) / (p.last - p.first)) : "-"));
		Files.write(out("out_summary", in).toPath(), s);
		Files.write(out("out_performance", in).toPath(), List.of("Time steps: " + steps, "Wall clock time (ms): " + wall,
				String.format(Locale.ROOT, "Steps per second: %.1f", steps * 1000.0 / Math.max(wall, 1))));
		List<String> r = new ArrayList<>();
		r.add(String.format("%-24s %-24s %10s %12s", "Occupant", "Start", "Exit (s)", "Walked (m)"));
		for (Occ o : occs)
			r.add(String.format(Locale.ROOT, "%-24s %-24s %10s %12.2f", o.name, o.start < 0 ? "-" : names.get(o.start),
					o.exitTime < 0 ? "-" : round(o.exitTime), o.walked));
		Files.write(new File(root + "_report.txt").toPath(), r);
		Files.write(out("out_results", in).toPath(), List.of("input " + in.getName(), "end_time " + round(t),
				"rooms " + out("out_room_usage", in).getName(), "doors " + out("out_door_usage", in).getName(),
				"summary " + out("out_summary", in).getName()));
	}
}
