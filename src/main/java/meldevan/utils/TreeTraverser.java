/*
 * Breadth-first walk over a prefuse graph from a root, calling visitNode with each reached node
 * and its distance and visitEdge with each followed edge. Subclasses choose whether edges are
 * followed from source to target or from target to source. Nodes are marked by row number when
 * queued, so each is queued once even in a cyclic graph. A visitNode override may throw SKIP_EDGES
 * to visit a node without following its edges.
 */
package meldevan.utils;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;

import prefuse.data.Edge;
import prefuse.data.Node;

public abstract class TreeTraverser {

    /**
     * By default drops the distance and calls the one-argument form, so subclasses may override
     * either.
     */
    public void visitNode(Node node, int distance){
	visitNode(node);
    }
    public void visitNode(Node node){ }
    public void visitEdge(Edge item){ }

    public void traverseTree(Node root){
	// With the largest int as the limit, depth plus one cannot overflow, because a node is only
	// queued while its depth is below the limit.
	traverseTree(root,Integer.MAX_VALUE);
    }
    public abstract void traverseTree(Node root, int maxDepth);

    protected static int FORWARD_EDGES = 1;
    protected static int BACKWARD_EDGES = 2;
    /**
     * An Error subclass, so it passes through catch blocks for Exception; one shared instance
     * serves as the signal.
     */
    private static class SkipEdges extends Error{}
    
    public final static SkipEdges SKIP_EDGES = new SkipEdges();


    protected void traverseTree(Node root, int maxDepth, int edgeDirection){
	boolean followForwardEdges 
	    = (edgeDirection & FORWARD_EDGES) == FORWARD_EDGES;
	boolean followBackwardEdges 
	    = (edgeDirection & BACKWARD_EDGES) == BACKWARD_EDGES;
	LinkedList<Pair<Node,Integer>> q = new LinkedList<Pair<Node,Integer>>();
	BitSet visit = new BitSet();
	q.add(new Pair(root,0));
	visit.set(root.getRow());
	while(!q.isEmpty()){
	    Pair<Node,Integer> p = q.removeFirst();
	    // The catch sits inside the loop, so SKIP_EDGES abandons only the current node's edges and
	    // the walk goes on with the queue.
	    try {
		visitNode(p.first, p.second);
		Iterator iter = p.first.edges();
		while(iter.hasNext()){
		    Edge e = (Edge) iter.next();
		    // With FORWARD_EDGES only edges whose source is the current node are followed, and
		    // with BACKWARD_EDGES only those whose target is.
		    if( (  followForwardEdges  && e.getSourceNode()!=p.first )
			|| (  followBackwardEdges && e.getTargetNode()!=p.first)) continue;
		    visitEdge(e);
		    Node n = e.getAdjacentNode(p.first);
		    // Nodes beyond maxDepth are not queued. With maxDepth 1 the root and its neighbors are
		    // visited, and the neighbors' edges still reach visitEdge, but nothing further is
		    // queued.
		    if( !visit.get(n.getRow()) && p.second < maxDepth){
			q.add(new Pair(n,p.second+1));
			visit.set(n.getRow());
		    }
		}
	    } catch(SkipEdges err){}
	}
    }


    public static class Forward extends TreeTraverser {
	@Override
	public void traverseTree(Node root, int maxDepth){
	    traverseTree(root,maxDepth,FORWARD_EDGES);
	}
    }

    public static class Backward extends TreeTraverser {
	@Override
	public void traverseTree(Node root, int maxDepth){
	    traverseTree(root,maxDepth,BACKWARD_EDGES);
	}
    }
}
