/** One node of the A* search in Navigation: a map cell and its place in the open list. */
class PathNode
{

    PathNode parent;
    int row;
    int col;
    int cost;
    int heuristic;
    int priority;
    int visitState;

    PathNode(PathNode parent, int row, int col, int cost, int heuristic, int priority, int visitState)
    {
        this.parent = parent;
        this.row = row;
        this.col = col;
        this.cost = cost;
        this.heuristic = heuristic;
        this.priority = priority;
        this.visitState = visitState;
    }
}
