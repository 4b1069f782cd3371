/*
 * Compiles a small library and application into two jars once, then checks the jdeps-based path
 * from jars to call graphs. The classes form one chain, app.Main to lib.Wrapper to lib.Helper to
 * lib.Vuln, plus lib.Safe, which calls nothing. runJdeps writes its graphs into a dots folder
 * under the working directory, and the finder test reads that folder back, calling
 * DotGraphUtils.clearCache between rewriting the dots and searching them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdepsGraphTest {

	@TempDir
	static Path dir;
	static String lib;
	static String app;

	/**
	 * Runs a JDK tool in-process and fails the setup unless it exits with 0.
	 */
	static void run(String tool, String... args) {
		assertEquals(0, ToolProvider.findFirst(tool).get().run(System.out, System.err, args));
	}

	static void source(String name, String text) throws Exception {
		Files.createDirectories(dir.resolve("src/" + name).getParent());
		Files.writeString(dir.resolve("src/" + name), text);
	}

	@BeforeAll
	static void jars() throws Exception {
		source("lib/Vuln.java", "package lib; public class Vuln { public static int bad() { return 1; } }");
		source("lib/Helper.java", "package lib; public class Helper { static int h() { return Vuln.bad(); } }");
		source("lib/Wrapper.java", "package lib; public class Wrapper { public static int w() { return Helper.h(); } }");
		source("lib/Safe.java", "package lib; public class Safe { public static int s() { return 2; } }");
		source("app/Main.java", "package app; class Main { int m() { return lib.Wrapper.w() + lib.Safe.s(); } }");
		String src = dir.resolve("src").toString();
		// Only Main is named; -sourcepath makes javac compile the lib classes it reaches, and the
		// class files land beside their sources for the jar step.
		run("javac", "-d", src, "-sourcepath", src, src + "/app/Main.java");
		lib = dir.resolve("lib.jar").toString();
		app = dir.resolve("app.jar").toString();
		run("jar", "cf", lib, "-C", src, "lib");
		run("jar", "cf", app, "-C", src, "app");
	}

	static void assertDots() {
		// Set equality, so any extra file left in dots also fails.
		assertEquals(Set.of("app.jar.dot", "lib.jar.dot", "summary.dot"), Set.of(new File("dots").list()));
	}

	@Test
	void runJdepsWritesDotsAndFallsBackToCopiedClassPath() throws Exception {
		// Deleted first so that its presence later shows this run copied lib.jar.
		File copy = new File(AbstractVulnerabilityAnalysis.viaDir + "cp", "lib.jar");
		Files.deleteIfExists(copy.toPath());
		JdepsRunner.runJdeps(lib, app, true);
		assertDots();
		assertFalse(copy.exists());

		// A folder name with a space is the case where runJdeps is expected to copy the jar
		// instead.
		Path spaced = Files.createDirectories(dir.resolve("with space")).resolve("lib.jar");
		Files.copy(Path.of(lib), spaced);
		JdepsRunner.runJdeps(spaced.toString(), app, true);
		assertDots();
		assertTrue(copy.exists());
	}

	@Test
	void finderWalksBackToTheVulnerableModule() throws Exception {
		JdepsRunner.runJdeps(lib, app, false);
		DotGraphUtils.clearCache();
		VulnerableFileFinder finder = new VulnerableFileFinder();
		// Expected: the lib classes leading to lib.Vuln, directly or through Helper, but neither
		// lib.Vuln itself nor app.Main.
		assertEquals(Set.of("lib.Helper", "lib.Wrapper"), finder.findFilesContainingVulnerableStrings(lib, Set.of("lib.Vuln"), "dots", true));
		assertEquals(Set.of(new File("dots/app.jar.dot").getCanonicalPath(), new File("dots/lib.jar.dot").getCanonicalPath()), finder.scannedFiles);
		assertEquals(Set.of(), finder.findFilesContainingVulnerableStrings(lib, Set.of("lib.Safe"), "dots", false));

		// Unbalanced braces make this dot unreadable, and the same query must then fail.
		Files.writeString(Path.of("dots/broken.dot"), "digraph { \"lib.Vuln\" -> {{ ");
		DotGraphUtils.clearCache();
		assertThrows(GraphLoadException.class, () -> finder.findFilesContainingVulnerableStrings(lib, Set.of("lib.Vuln"), "dots", false));
	}

	@Test
	void labelsLoseSeparatorsQuotesAndArguments() {
		// Quotes, the semicolon and the line break go; spaces and parentheses stay.
		assertEquals("lib.Helper (lib.jar)", DotGraphUtils.sanitizeLabel("\"lib.Helper (lib.jar)\";\r\n"));
		assertEquals("ab", DotGraphUtils.sanitizeLabel("a:b"));
		assertEquals("lib.Helper.h", DotGraphUtils.stripArguments("lib.Helper.h(int, String)"));
		assertEquals("lib.Helper", DotGraphUtils.stripArguments("lib.Helper"));
	}
}
