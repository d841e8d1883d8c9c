package zalbetec;

/**
 * Represents a node in the pathfinding algorithm.
 */
public class PathNode {

	/** Column position. */
	int col = 0;
	/** Row position. */
	int row = 0;
	/** Movement cost to reach this node. */
	int cost = 0;
	/** Linked node in the path. */
	PathNode next = null;
	/** Whether the moving unit may stop on this tile. */
	boolean stoppable = false;

	/**
	 * Creates a path node at the specified position with the given cost.
	 *
	 * @param col  Column position.
	 * @param row  Row position.
	 * @param cost Movement cost to reach this node.
	 * @param next Linked node in the path, or null.
	 */
	PathNode(final int col, final int row, final int cost, final PathNode next) {
		// next lets nodes form a singly linked chain. Each new node starts with stoppable false.
		this.col = col;
		this.row = row;
		this.cost = cost;
		this.next = next;
	}
}
