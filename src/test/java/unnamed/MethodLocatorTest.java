/*
 * Writes one small Java class and looks its methods up through JavaElementGetter, comparing the
 * found names in source order; TextSimilarity is also checked directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import whitesource.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;

class MethodLocatorTest {

	@TempDir
	Path dir;

	List<String> locate(String type, String element) throws Exception {
		Path source = dir.resolve("Cls.java");
		// Lines: 1 class header, 2 to 4 help, 5 other, 6 abstract none, 7 closing brace.
		Files.writeString(source, "public abstract class Cls {\nint help() {\nreturn Vuln.bad();\n}\nint other() { return 3; }\nabstract int none();\n}\n");
		return new JavaElementGetter(source.toString(), type, element).getElements().stream()
				.map(m -> m.getName().toString()).collect(Collectors.toList());
	}

	@Test
	void methodsAreFoundByLineNameAndBody() throws Exception {
		assertEquals(List.of("help"), locate("LINE", "3"));
		assertEquals(List.of(), locate("LINE", "1"));
		assertEquals(List.of("other"), locate("METHOD", "other"));
		// Body text matches despite different indentation, or with all line breaks removed.
		assertEquals(List.of("help"), locate("DATA", "{\n  return Vuln.bad();\n}\n"));
		assertEquals(List.of("help"), locate("DATA", "{return Vuln.bad();}"));
	}

	@Test
	void textsAreSimilarWholeByChunkOrByLines() {
		// Passes for extra spaces, for a text inside a longer one, and for lines kept in order
		// with others between them.
		assertTrue(TextSimilarity.similar("return compute(alpha, beta);", "return  compute(alpha,beta);"));
		assertTrue(TextSimilarity.similar("return compute(alpha, beta);", "int unrelatedValues = 4200 + 7;return compute(alpha, beta);"));
		assertTrue(TextSimilarity.similar("int a = compute(1);\nint b = compute(2);\nreturn a + b;",
				"int a = compute(1);\n// a comment that is added in between\nint b = compute(2);\nlog(\"done\");\nreturn a + b;"));
		// Spacing and line breaks don't count
		assertTrue(TextSimilarity.similar("int alpha=1;int beta=2;int gamma=alpha+beta;return gamma;",
				"int alpha = 1;\nint beta = 2 + x * 3;\nint gamma = alpha + beta;\nreturn gamma;"));
		assertFalse(TextSimilarity.similar("return compute(alpha, beta);", "while (running) { wait(); }"));
		// An empty text is not similar to a non-empty one.
		assertFalse(TextSimilarity.similar("", "return compute(alpha, beta);"));
	}
}
