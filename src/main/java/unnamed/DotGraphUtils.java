/*
 * Static helpers for Graphviz graphs parsed with graphviz-java: reading a DOT file into a
 * MutableGraph, taking labels from nodes and link targets, and cleaning label text. Also holds a
 * shared map from DOT file path to parsed graph, which callers fill and clearCache replaces with
 * an empty map.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DotGraphUtils {

	/**
	 * Keyed by the DOT file path string as given; entries live until clearCache runs.
	 */
	public static Map<String, MutableGraph> cache = new HashMap<>();

	public static void clearCache() {
		cache = new HashMap<>();
		
	}

	public static MutableGraph readGraph(String dotfile) throws IOException {
		File dotFile = new File(dotfile);
		MutableGraph g = null;
		try (InputStream is = new FileInputStream(dotFile)) {
			g = Parser.read(is);
		}
		return g;
	}

	public static String labelOf(MutableNode e) {
		return e.label().toString();
	}
  
	public static String targetLabelOf(Link l) {
		// The cast assumes every link target is a MutableNodePoint; any other target type throws
		// ClassCastException.
		MutableNodePoint p = (MutableNodePoint) l.to();
		String targetlabel = p.node().label().toString();
		return targetlabel;
	}
	
	public static String sanitizeLabel(String str) {
		// Removes semicolons, colons, line breaks and double quotes, so "\"a.js\";" becomes a.js.
		return str.replaceAll(";", "").replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\"", "");
	}
	
	/**
	 * Cuts at the first "(", so "foo(int x)" gives "foo"; a string without "(" is returned
	 * unchanged.
	 */
	public static String stripArguments(String originalString) {
		String newString = originalString;
		if (originalString.contains("(")) {
			newString = originalString.substring(0, (originalString.indexOf("(")));
		}
		return newString;
	}
}
