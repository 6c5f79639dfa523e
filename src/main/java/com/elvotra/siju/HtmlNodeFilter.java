/*
 * Declares head and tail callbacks that take a jsoup Node and its depth and return a decision to
 * continue, skip, remove or stop.
 */
package com.elvotra.siju;

import org.jsoup.nodes.Node;

public interface HtmlNodeFilter {
	public enum HeadResult { CONTINUE, SKIP_CHILDREN, SKIP_ENTIRELY, REMOVE, STOP }
	public enum TailResult { CONTINUE, REMOVE, STOP }
	public HeadResult head(Node node, int depth);
	public TailResult tail(Node node, int depth);
}
