/*
 * Finds JavaScript files that lead to a vulnerable module through DOT dependency graphs. Starting
 * from initialJSs, it asks Utils.getDotFiles for the DOT files in jsdots that relate to each
 * pending file. Each one is loaded through the shared DotGraphUtils.cache, and the source of every
 * edge whose cleaned target label contains the pending name is queued. When the DOT file's name
 * contains the vulnerable module's base name, those sources are also recorded as results.
 * scannedFiles collects the canonical path of every DOT file touched, and the scan stops with
 * AnalysisTimeoutException after 120 seconds.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import whitesource.analysis.utils.Utils;
import whitesource.analysis.vulnerabilities.VulnerabilitiesAnalysis;

public class VulnerableFileFinder {

	/**
	 * Prefix for log and exception messages, also used by ReachableFiles.
	 */
	protected static String tag = "VIA";

	/**
	 * The logger is registered under VulnerabilitiesAnalysis's class name, not this class.
	 */
	private final Logger logger = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
	
	/**
	 * Replaced with an empty set at the start of each search.
	 */
	public Set<String> scannedFiles = new HashSet<String>();
	
	/**
	 * get all js files that contains vulnerable strings
	 * 
	 * @param jsdots      directory of output js dolts file
	 * @param initialJSs  starting files to search vulnerable files from them
	 * @param vulnerableJS vulnerable module name
	 * @return the files containing vulnerable strings
	 * @throws IOException
	 */
	public final Set<String> findFilesContainingVulnerableStrings(String vulnerableJS, Set<String> initialJSs, String jsdots,  boolean logEnabled) throws IOException, AnalysisTimeoutException, GraphLoadException {
		this.scannedFiles = new HashSet<String>();
		// Keeps the file name up to its first dot, so "/x/lodash.min.js" gives "lodash".
		String vulnerablejsName = new File(vulnerableJS).getName().replace(".","__DOT__").split("__DOT__")[0];
		if ( logEnabled ) 
			logger.info(tag +": start getFilesContainingVulnerableStrings");
		Set<String> filesContainingVulnerableStrings = new HashSet<String>();
		if ( logEnabled )	
			logger.info(tag +": start build VulnerabilityEntryGetter ");
		scanVulnerableStrings(initialJSs, jsdots, filesContainingVulnerableStrings, vulnerablejsName, logEnabled);
		return filesContainingVulnerableStrings;
	}

	private void scanVulnerableStrings(Set<String> initialJSs, String jsdots, Set<String> filesContainingVulnerableStrings, String vulnerableJSName, boolean logEnabled) throws IOException, AnalysisTimeoutException, GraphLoadException {
		Map<String, Set<String>> visitedMap = new HashMap<String, Set<String>>();
		Set<String> pending = new HashSet<String>(initialJSs);
		Set<String> visited = new HashSet<String>();
		// The elapsed time is checked only between pending items, so one long item can run past
		// the limit.
		Long start = Instant.now().toEpochMilli();			
		while (pending.size() > 0) {
			Long now = Instant.now().toEpochMilli();
			if ((now-start) > 120000L) {
				String timeString = Long.toString(now - start);
				if ( logEnabled )
					logger.error("Error VIA time is:"+timeString+" for "+initialJSs.toString());
				throw new AnalysisTimeoutException(VulnerableFileFinder.tag + " time is:"+timeString);
			}
			String current = pending.iterator().next();
			pending.remove(current);
			
			Set<String> deps = Utils.getDotFiles(jsdots, current);
			for (String d : deps) {
				File f = new File (d);
				boolean isVulFile = f.getName().contains(vulnerableJSName);
				this.scannedFiles.add(f.getCanonicalPath());
				// Tracked per pending name, so the same DOT file is processed again for a
				// different pending name.
				if (!visitedMap.containsKey(current)) {
					visitedMap.put(current, new HashSet<String>());
				}
				if (visitedMap.get(current).contains(d)) {
					continue;
				}
				visitedMap.get(current).add(d);
				// A load failure throws GraphLoadException and ends the whole scan.
				MutableGraph graph = loadGraph(d);
				assert (graph != null);
				
				for (MutableNode node : graph.nodes()) {
					String source = DotGraphUtils.labelOf(node);
					for (Link edge : node.links()) {
						String target = DotGraphUtils.targetLabelOf(edge);
						target=DotGraphUtils.sanitizeLabel(target);
						if (target.contains(current)) {
							// The initial files are not in visited, so a source equal to one of
							// them can be queued once more.
							if (!visited.contains(DotGraphUtils.sanitizeLabel(source))) {
								visited.add(DotGraphUtils.sanitizeLabel(source));
								pending.add(DotGraphUtils.sanitizeLabel(source));
							}
							// Whether a match counts as a result depends on the DOT file's name,
							// not on the node.
							if (isVulFile) {
								filesContainingVulnerableStrings.add(DotGraphUtils.sanitizeLabel(source));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Graphs stay cached across searches until DotGraphUtils.clearCache; any failure is logged and
	 * rethrown as GraphLoadException with the same message.
	 */
	private MutableGraph loadGraph(String f) throws GraphLoadException {
		try {
			if (!DotGraphUtils.cache.containsKey(f)) {
				DotGraphUtils.cache.put(f, DotGraphUtils.readGraph(f));
			}
			return DotGraphUtils.cache.get(f);
		} catch (Exception e) {
			logger.error(tag + ": " + e.getMessage());
			throw new GraphLoadException(e.getMessage());
		}
	}
}
