// Replacement for the simulator's data model type EdgeData: written from its callers.
package inferno.data2;

/**
 * What a mesh edge is: 0 open, 1 door, 3 exit door, 4 boundary (bit 0 set for doors); node is the door's node.
 */
public class EdgeData
{
	public static final int OPEN = 0, DOOR = 1, EXIT_DOOR = 3, BOUNDARY = 4;

	public int type;
	public ANode node;

	public EdgeData(int type, ANode node)
	{
		this.type = type;
		this.node = node;
	}
}
