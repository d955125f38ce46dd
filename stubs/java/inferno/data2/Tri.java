// Replacement for the simulator's data model type Tri: written from its callers.
package inferno.data2;

/**
 * A triangle of the navigation mesh: its node, terrain and three vertices; its id is its position in the mesh.
 */
public class Tri implements IIdentifiable
{
	public enum Terrain
	{
		OPEN, STAIR, RAMP;

		public boolean isOpen()
		{
			return this == OPEN;
		}

		public boolean isStair()
		{
			return this == STAIR;
		}

		public boolean isRamp()
		{
			return this == RAMP;
		}
	}

	public final int id;
	public final ANode node;
	public final Terrain terrain;
	public final Vertex[] v;

	public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2)
	{
		this.id = id;
		this.node = node;
		this.terrain = terrain;
		this.v = new Vertex[] {v0, v1, v2};
	}

	@Override
	public int getId()
	{
		return id;
	}
}
