package com.elvotra.siju;

import org.jsoup.nodes.Node;

/**
 * Walks the tree from a root without recursion, calling the visitor's head and tail and acting on
 * their results.
 */
public class NodeTraversor
{

    private HtmlNodeFilter visitor;
    /**
     * Create a new traversor.
     * @param visitor a class implementing the {@link HtmlNodeFilter} interface, to be called when visiting each node.
     */
    public NodeTraversor(HtmlNodeFilter visitor) {
        this.visitor = visitor;
    }

    /**
     * Start a depth-first traverse of the root and all of its descendants.
     * @param root the root node point to traverse.
     */
    public TraversalResult traverse(Node root) {
        Node node = root;
        // Depth counts from root at 0. The upward loop stops at 0, so it never climbs above root.
        int depth = 0;

        while (node != null) {
            HtmlNodeFilter.HeadResult headResult = visitor.head(node, depth);
            // STOP from head or tail returns at once, with no tail calls for the ancestors still
            // open.
            if (headResult == HtmlNodeFilter.HeadResult.STOP) {
                return TraversalResult.STOPPED;
            }
            // push a child node onto the stack
            if (headResult == HtmlNodeFilter.HeadResult.CONTINUE && node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth++;

                continue;
            }

            HtmlNodeFilter.TailResult tailResult = HtmlNodeFilter.TailResult.CONTINUE;
            // no siblings, move upwards
            while (node.nextSibling() == null && depth > 0)
            {
            	
            	// Tail runs only for nodes whose head returned CONTINUE or SKIP_CHILDREN; a node
            	// whose head returned REMOVE never gets a tail call.
            	if (headResult == HtmlNodeFilter.HeadResult.CONTINUE || headResult == HtmlNodeFilter.HeadResult.SKIP_CHILDREN) {

					tailResult = visitor.tail(node, depth);
					if (tailResult == HtmlNodeFilter.TailResult.STOP) {
						return TraversalResult.STOPPED;
					}
				}
				
                Node prev = node; // In case we need to remove it below.
                node = node.parentNode();
                depth--;

                if (headResult == HtmlNodeFilter.HeadResult.REMOVE || tailResult == HtmlNodeFilter.TailResult.REMOVE)
                {
                    prev.remove(); // Remove prev node (not the current one!).
                }

                headResult = HtmlNodeFilter.HeadResult.CONTINUE; // As this is an ancestor, don't re-visit head
            }
            tailResult = HtmlNodeFilter.TailResult.CONTINUE;
            if (headResult == HtmlNodeFilter.HeadResult.CONTINUE || headResult == HtmlNodeFilter.HeadResult.SKIP_CHILDREN) {
                tailResult = visitor.tail(node, depth);
                if (tailResult == HtmlNodeFilter.TailResult.STOP) {
                    return TraversalResult.STOPPED;
                }
			}
            Node next = node.nextSibling();
            boolean removed = headResult == HtmlNodeFilter.HeadResult.REMOVE || tailResult == HtmlNodeFilter.TailResult.REMOVE;
            if (removed) {
				node.remove();
			}
            // Reaching root ends the walk. ROOT_REMOVED tells the caller that root's own head or
            // tail returned REMOVE.
            if (node == root)
            {
                return removed ? TraversalResult.ROOT_REMOVED : TraversalResult.ENDED;
            }

            node = next;

        }
        // Also the result for a null root, because the loop body never runs.
        return TraversalResult.ENDED;
    }

	/**
	 * ENDED after a full walk, STOPPED when the visitor returned STOP, ROOT_REMOVED when root
	 * itself was removed.
	 */
	public enum TraversalResult {

		ENDED,
		STOPPED,
		ROOT_REMOVED
	}
}
