// Replacement for the simulator's data model type KB: written from its callers.
package inferno.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;

/**
 * The simulator's knowledge base: nodes (a node's id is its position), navigation mesh, cameras,
 * blockages, timed events, elevators, tags, occupants and their sources, groups and group types.
 */
public class KB
{
	/** The navigation mesh: vertices, triangles (id = position) and edges. */
	public static class Mesh
	{
		public final List<Vertex> verts = new ArrayList<>();
		public final List<Tri> tris = new ArrayList<>();
		public final List<WingedEdge> edges = new ArrayList<>();

		public List<Vertex> getVerts()
		{
			return verts;
		}

		public List<Tri> getTris()
		{
			return tris;
		}

		public List<WingedEdge> getEdges()
		{
			return edges;
		}
	}

	public final List<ANode> nodes = new ArrayList<>(), doorNodes = new ArrayList<>(), stairNodes = new ArrayList<>();
	public final Mesh mesh = new Mesh();
	public final List<Blockage> blockages = new ArrayList<>();
	public final List<Camera> cameras = new ArrayList<>();
	public final SortedMap<Double, EngineOp> events = new TreeMap<>();
	public final ElevatorControl elevatorControl = new ElevatorControl();
	public final List<Tag> tags = new ArrayList<>();
	public final List<Occupant> occs = new ArrayList<>();
	public final List<OccSource> occSources = new ArrayList<>();
	public final List<OccGroup> occupantGroups = new ArrayList<>();
	public final List<OccGroupType> occupantGroupTypes = new ArrayList<>();

	public List<ANode> getNodes()
	{
		return nodes;
	}

	public List<ANode> getDoorNodes()
	{
		return doorNodes;
	}

	public List<ANode> getStairNodes()
	{
		return stairNodes;
	}

	public Mesh getMesh()
	{
		return mesh;
	}

	public List<Blockage> getBlockages()
	{
		return blockages;
	}

	public List<Camera> getCameras()
	{
		return cameras;
	}

	public SortedMap<Double, EngineOp> getEvents()
	{
		return events;
	}

	public ElevatorControl getElevatorControl()
	{
		return elevatorControl;
	}

	public List<Tag> getTags()
	{
		return tags;
	}

	public List<Occupant> getOccs()
	{
		return occs;
	}

	public List<OccSource> getOccSources()
	{
		return occSources;
	}

	public List<OccGroup> getOccupantGroups()
	{
		return occupantGroups;
	}

	public List<OccGroupType> getOccupantGroupTypes()
	{
		return occupantGroupTypes;
	}
}
