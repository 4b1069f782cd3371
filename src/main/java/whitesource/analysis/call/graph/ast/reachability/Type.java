package whitesource.analysis.call.graph.ast.reachability;

/** What a method is searched by: a line, a name or a body text. */
public enum Type {
	LINE, METHOD, DATA
}
