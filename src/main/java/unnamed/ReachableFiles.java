/*
 * Finds the JavaScript files that reach a given set of files through require. It builds a DOT
 * graph with DependencyGraphBuilder from jsroot and parses it. It then walks edges backwards from
 * the canonicalised initial files, adding the source of every edge whose target label contains a
 * reached file's path. The result always includes the initial files that could be canonicalised.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachableFiles {
	private static final Logger logger = LoggerFactory.getLogger(ReachableFiles.class);

	public static Set<File> findReachable(String jsroot, Set<File> initialFiles) throws IOException {
		Set<File> initialResolvedFiles = new HashSet<>();
		initialFiles.forEach(file->{
				try {
					// A file whose canonical path cannot be computed is logged and left out of the
					// search.
					initialResolvedFiles.add(new File((file.getCanonicalPath())));
				} catch (IOException e) {
					logger.error(VulnerableFileFinder.tag+":"+e.getMessage());
				}
			}
		);
		Set<File> reachableFiles =  new HashSet<>();
		DependencyGraphBuilder gb = new DependencyGraphBuilder();
		gb.buildGraph(jsroot);
		MutableGraph graph = Parser.read(gb.dotSource);
		reachableFiles.addAll(initialResolvedFiles);
		collectReachable(initialResolvedFiles, reachableFiles, graph);
		return reachableFiles;
	}

	/**
	 * Uses initialResolvedFiles as a work queue and empties it; reachableFiles both collects
	 * results and stops files from being queued twice.
	 */
	private static void collectReachable(Set<File> initialResolvedFiles, Set<File> reachableFiles, MutableGraph graph) throws IOException {
			while (initialResolvedFiles.size() > 0) {
				File file = initialResolvedFiles.iterator().next();
				String name = file.getCanonicalPath();
				initialResolvedFiles.remove(file);
				// Every node and edge is scanned again for each dequeued file.
				for (MutableNode n : graph.nodes()) {
					String source = DotGraphUtils.labelOf(n);
					for (Link edge : n.links()) {
						String target = DotGraphUtils.targetLabelOf(edge);
						// A containment test, so a target label that has the path as a substring
						// also counts.
						if(target.contains(name)) {
							// Only files not reached before are queued again
							if (reachableFiles.add(new File(source))) {
								initialResolvedFiles.add(new File(source));
							}
						}
					}
				}
			}
	}

}
