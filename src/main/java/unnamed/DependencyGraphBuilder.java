/*
 * Builds a Graphviz DOT digraph of JavaScript require relations, starting from one file or package
 * directory. buildGraph drains a work queue of paths. For each path it runs
 * RequireCollector.collectFrom, merges the external modules and resolved files it found, and
 * resolves each one to a file on disk, either directly or through a node_modules search in
 * resolveModule and resolveFile. When RequireCollector.moduleOrigins knows the requiring file it
 * records an edge, and modules not seen before are queued. The deduplicated edge lines are wrapped
 * in a digraph header and stored in dotSource.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public final class DependencyGraphBuilder {
	
	/**
	 * Stays null until buildGraph has run to the end.
	 */
	public String dotSource = null;
	/**
	 * Modules already queued, keyed by the string put on the queue; it is never cleared, so a
	 * second buildGraph on the same instance skips modules queued by the first.
	 */
	private Set<String> seenPaths;
	private Set<String> queue;

	public DependencyGraphBuilder() {
		this.seenPaths = new HashSet<String>();
		this.queue = new HashSet<String>();
	}

	public final void buildGraph(String startFile) throws IOException {
		// Root that bounds the node_modules search
		File jsroot = toDirectory(startFile);
		// The start path is not put into seenPaths, so a dependency resolving to it can bring it
		// onto the queue once more.
		queue.add(startFile);
		Iterator<String> it = null;
		ArrayList<String> dotLines = new ArrayList<String>();
		while (queue.size() > 0) {
			it = queue.iterator();
			String next = it.next();
			File currentDirectory = toDirectory(next);
			queue.remove(next);
			// collectFrom replaces RequireCollector's static sets on every call, so they must be
			// read before the next iteration calls it again.
			RequireCollector.collectFrom(next);
			Set<String> allDeps = new HashSet<>();
			allDeps.addAll(RequireCollector.externalModules);
			allDeps.addAll(RequireCollector.getResolvedFiles());
			for (String req : allDeps) {
				// External module names arrive wrapped in single quotes, e.g. "'lodash'" becomes
				// "lodash", which is the form used as a moduleOrigins key.
				String path = req.replace("'", "");
				File f = new File(path);
				String requiredModule = "";
				StringBuilder filePath = new StringBuilder();
				if (f.exists()) {
					// Canonicalising the path makes it match the canonical keys RequireCollector
					// stores for relative requires.
					requiredModule = f.getCanonicalPath();
					filePath.append(requiredModule);
					path = requiredModule;
				} else {
					// resolveModule returns the directory of the file it found and appends the
					// file's canonical path to filePath, so the edge points at the file while the
					// directory is queued.
					requiredModule = resolveModule(jsroot, currentDirectory, path, filePath);
				}
				if (requiredModule != null) {
					if (RequireCollector.moduleOrigins.containsKey(path)) {
						// Each edge line has the form "/app/a.js"->"/app/b.js", with the requiring
						// file as the source.
						String searched = "\"" + RequireCollector.moduleOrigins.get(path) + "\"->\"" + filePath.toString() + "\"";
						if (!dotLines.contains(searched)) {
							dotLines.add(searched); 
						} 
					}
					if (!seenPaths.contains(requiredModule)) {
						seenPaths.add(requiredModule);
						queue.add(requiredModule);
					}
				}
			}
		};
		StringBuilder buff = new StringBuilder();
		buff.append("digraph \"DirectedGraph\" {\r\n" + 
				"graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];center=true;fontsize=6;node [ color=blue,shape=\"box\"fontsize=6,fontcolor=black,fontname=Arial];edge [ color=black,fontsize=6,fontcolor=black,fontname=Arial]; \r\n");
		dotLines.forEach(
				p->
				buff.append(p+"\r\n")
				);
		buff.append("}");
		dotSource = buff.toString();
	}

	/**
	 * Walks upward from p, parent by parent, and returns the first package.json found; it returns
	 * null if p does not exist or the filesystem root is passed without a match.
	 */
	private static File findPackageJson(File p) {
		File path = p;

		while (path.exists()) {
			File resolvedPackageJsonFile = new File(path, "package.json");
			if (resolvedPackageJsonFile.exists()) {
				return resolvedPackageJsonFile;
			}
			path = path.getParentFile();
			if (path == null) {
				break;
			}
		}
		return null;
	}

	/**
	 * Returns the absolute path itself for a directory, otherwise its parent; "/app/src/index.js"
	 * gives /app/src, and a missing path is treated as a file.
	 */
	private static File toDirectory(String currentfile) {
		File that = new File(currentfile).getAbsoluteFile();
		if (!that.isDirectory()) {
			that = that.getParentFile();
		}
		return that;
	}

	/**
	 * Returns the directory containing the resolved file and appends the file's canonical path to
	 * filePath, or returns null when nothing matches.
	 */
	private static String resolveModule(File jsroot, File currentDirectory, String module, StringBuilder filePath)
			throws IOException {
		String fullPath = null;
		LinkedList<File> searchPaths = new LinkedList<File>();
		/*
		 * Collect the node_modules directories from the current directory up to jsroot,
		 * skipping directories that are themselves named node_modules
		 */
		File parent = currentDirectory;
		// With current directory /app/src and jsroot /app, the candidates are
		// /app/src/node_modules and /app/node_modules; the test is a string prefix on canonical
		// paths and stops at the filesystem root.
		while (parent.getCanonicalPath().startsWith(jsroot.getCanonicalPath()) && parent.toPath().getNameCount() > 0) {
			if (!parent.getName().equals("node_modules")) {
				searchPaths.add(new File(parent, "node_modules"));
			}
			parent = parent.getParentFile();
		}
		;
		// Each pass first tries the module relative to the current directory, then the
		// package.json "main" under that node_modules directory; an empty search list returns null
		// without trying either.
		for (File pathNode : searchPaths) {
			// Check if the path is a plain file
			fullPath = resolveFile(new File(currentDirectory, module), filePath);
			if (fullPath != null)
				return fullPath;
			// Check for package.json and use main if possible
			File resolvedModuleSourcePath = new File(pathNode, module);
			File resolvedPackageJsonFile = findPackageJson(resolvedModuleSourcePath);

			String jsonString = null;
			if (resolvedPackageJsonFile != null && resolvedPackageJsonFile.isFile()) {
				jsonString = FileUtils.readFileToString(resolvedPackageJsonFile);
				JSONObject json = new JSONObject(jsonString);
				if (json.has("main")) {
					String main = json.getString("main");
					fullPath = resolveFile(new File(resolvedModuleSourcePath, main), filePath);
					if (fullPath == null)
						fullPath = resolveFile(new File(new File(resolvedModuleSourcePath, main), "index"), filePath);
					if (fullPath != null)
						return fullPath;
				}
			}
		}
		return null;
	}

	/**
	 * Tries the exact path, then the path plus ".js", then plus ".json"; for "lib/util" with
	 * lib/util.js present, it appends the canonical lib/util.js and returns the lib directory.
	 */
	private static String resolveFile(File targetFileOrDirectory, StringBuilder filePath) throws IOException {
		// Check file
		if (targetFileOrDirectory.isFile()) {
			filePath.append(targetFileOrDirectory.getCanonicalPath() );
			return targetFileOrDirectory.getParent();
		}
		// Check file + .js
		File jsExt = new File(targetFileOrDirectory + ".js");
		if (jsExt.isFile()) {
			filePath.append(jsExt.getCanonicalPath());
			return jsExt.getParent();
		}
		// Check file + .json
		File jsonExt = new File(targetFileOrDirectory + ".json");
		if (jsonExt.isFile()) {
			filePath.append(jsonExt.getCanonicalPath() );
			return jsonExt.getParent();
		}
		// fail
		return null;
	}
}
