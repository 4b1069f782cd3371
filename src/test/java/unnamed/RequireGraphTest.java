/*
 * Builds a small Node-style project once and checks how require calls become a graph of files.
 * DependencyGraphBuilder turns the project into DOT text with edges between canonical file paths,
 * RequireCollector gathers one file's requires into static collections, ReachableFiles walks edges
 * backward to the files that reach a given one, and resolveModuleFile picks a package's start
 * file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequireGraphTest {

	@TempDir
	static Path dir;
	static String proj;

	/**
	 * Returns canonical paths because every expected file and edge is compared in that form.
	 */
	static String write(String name, String text) throws IOException {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p.toFile().getCanonicalPath();
	}

	static String path(String name) throws IOException {
		return dir.resolve("proj/" + name).toFile().getCanonicalPath();
	}

	@BeforeAll
	static void project() throws IOException {
		write("proj/package.json", "{\"main\":\"index.js\"}");
		// index.js requires a file without extension, a package, a double-quoted file and a
		// package whose main names a folder; the arrow function holds no require.
		write("proj/index.js", "const a = require('./lib/a');\nlet d = require('dep');\nconst f = (x) => x + 1;\n"
				+ "const c = require(\"./lib/c\");\nconst p = require(\"pd\");\n");
		write("proj/lib/c.js", "module.exports = 0;\n");
		// a.js requires a file with .js given, a file that doesn't exist and fs, which has no
		// folder here.
		write("proj/lib/a.js", "var b = require('./b.js');\nvar g = require('./gone');\nvar fs = require('fs');\n");
		write("proj/lib/b.js", "module.exports = 1;\n");
		write("proj/node_modules/dep/package.json", "{\"main\":\"main.js\"}");
		// dep requires other, which must be found in the project's node_modules.
		write("proj/node_modules/dep/main.js", "var o = require('other');\n");
		write("proj/node_modules/other/package.json", "{\"main\":\"o.js\"}");
		write("proj/node_modules/other/o.js", "module.exports = 2;\n");
		write("proj/node_modules/pd/package.json", "{\"main\":\"src\"}");
		write("proj/node_modules/pd/src/index.js", "module.exports = 3;\n");
		proj = path("");
	}

	static String edge(String from, String to) throws IOException {
		// Edge text as the DOT source must contain it: two quoted canonical paths joined by ->
		// with no spaces.
		return "\"" + path(from) + "\"->\"" + path(to) + "\"";
	}

	@Test
	void buildGraphFollowsRelativeFilesAndPackages() throws IOException {
		DependencyGraphBuilder builder = new DependencyGraphBuilder();
		builder.buildGraph(proj);
		assertTrue(builder.dotSource.startsWith("digraph"));
		assertTrue(builder.dotSource.contains(edge("index.js", "lib/a.js")));
		assertTrue(builder.dotSource.contains(edge("lib/a.js", "lib/b.js")));
		assertTrue(builder.dotSource.contains(edge("index.js", "node_modules/dep/main.js")));
		assertTrue(builder.dotSource.contains(edge("node_modules/dep/main.js", "node_modules/other/o.js")));
		// Double-quoted requires, and a package whose main names a folder
		assertTrue(builder.dotSource.contains(edge("index.js", "lib/c.js")));
		assertTrue(builder.dotSource.contains(edge("index.js", "node_modules/pd/src/index.js")));
		// A start folder given relative to the working directory
		File rel = new File("relproj");
		// Edges must still come out as canonical paths; finally removes the copy even when an
		// assertion fails.
		try {
			FileUtils.copyDirectory(new File(proj), rel);
			builder = new DependencyGraphBuilder();
			builder.buildGraph("relproj");
			assertTrue(builder.dotSource.contains("\"" + new File(rel, "index.js").getCanonicalPath() + "\"->\""
					+ new File(rel, "node_modules/dep/main.js").getCanonicalPath() + "\""));
		} finally {
			FileUtils.deleteDirectory(rel);
		}
	}

	@Test
	void collectFromGathersRequiresOfAFile() throws IOException {
		RequireCollector.collectFrom(path("lib/a.js"));
		// Only the start file and b.js resolve; the missing ./gone is left out and 'fs' stays
		// external with its quotes.
		assertEquals(Set.of(path("lib/a.js"), path("lib/b.js")), RequireCollector.getResolvedFiles());
		assertEquals(Set.of("'fs'"), RequireCollector.externalModules);
		// moduleOrigins maps b.js to a.js, the file that required it.
		assertEquals(path("lib/a.js"), RequireCollector.moduleOrigins.get(path("lib/b.js")));
	}

	@Test
	void findReachableGivesFilesThatRequireTheGivenOnes() throws IOException {
		// Results hold the given file plus the files on require chains to it: o.js, required by
		// dep/main.js, which index.js requires.
		assertEquals(Set.of(new File(path("node_modules/other/o.js")), new File(path("node_modules/dep/main.js")),
				new File(path("index.js"))), ReachableFiles.findReachable(proj, Set.of(new File(path("node_modules/other/o.js")))));
		assertEquals(Set.of(new File(path("lib/b.js")), new File(path("lib/a.js")), new File(path("index.js"))),
				ReachableFiles.findReachable(proj, Set.of(new File(path("lib/b.js")))));
	}

	@Test
	void modulesResolveByMainThenNameThenIndex() throws IOException {
		assertEquals(new File(path("node_modules/dep/main.js")), RequireCollector.resolveModuleFile(new File(path("node_modules/dep"))));
		String named = write("named/named.js", "");
		write("named/index.js", "");
		// Without package.json, a file named after the folder wins over index.js; index.js is the
		// fallback, and a missing folder gives null.
		assertEquals(new File(named), RequireCollector.resolveModuleFile(new File(dir.toFile(), "named")));
		String index = write("plain/index.js", "");
		assertEquals(new File(index), RequireCollector.resolveModuleFile(new File(dir.toFile(), "plain")));
		assertNull(RequireCollector.resolveModuleFile(new File(dir.toFile(), "empty")));
		// A main without .js, or naming a folder
		write("noext/package.json", "{\"main\":\"lib/start\"}");
		String start = write("noext/lib/start.js", "");
		// The main lib/start resolves to lib/start.js; below, the main src resolves to
		// src/index.js.
		assertEquals(new File(start), RequireCollector.resolveModuleFile(new File(dir.toFile(), "noext")));
		write("folder/package.json", "{\"main\":\"src\"}");
		String src = write("folder/src/index.js", "");
		assertEquals(new File(src), RequireCollector.resolveModuleFile(new File(dir.toFile(), "folder")));
		// A missing start file collects nothing
		RequireCollector.collectFrom(path("missing.js"));
		assertTrue(RequireCollector.getResolvedFiles().isEmpty());
		assertTrue(RequireCollector.externalModules.isEmpty());
	}
}
