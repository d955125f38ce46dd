// Replacement for the simulator's data model type WingedEdge: written from its callers.
package inferno.data2;

/**
 * An edge of the navigation mesh: its two end vertices (base) and what it is (data).
 */
public class WingedEdge
{
	/** The two end vertices. */
	public static class Base
	{
		public final Vertex n1, n2;

		public Base(Vertex n1, Vertex n2)
		{
			this.n1 = n1;
			this.n2 = n2;
		}
	}

	public final Base base;
	public final EdgeData data;

	public WingedEdge(Vertex n1, Vertex n2, EdgeData data)
	{
		base = new Base(n1, n2);
		this.data = data;
	}
}
