package whitesource.analysis.call.graph.ast.reachability.jdt.ast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import unnamed.MethodLocator;
import unnamed.Pair;
import unnamed.TextSimilarity;

/**
 * Finds the method declarations of a Java source file by line, name or body text.
 */
public class JavaElementGetter {

	/** A Type name: LINE, METHOD or DATA. */
	public String type;
	/** The line number, the method name or the body text. */
	public String element;
	/** The methods found, each once, in source order. */
	public Set<MethodDeclaration> results = new LinkedHashSet<MethodDeclaration>();
	private CompilationUnit unit;

	public JavaElementGetter(String sourceFile, String type, String element) throws IOException {
		this.type = type;
		this.element = element;
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(FileUtils.readFileToString(new File(sourceFile), StandardCharsets.UTF_8).toCharArray());
		unit = (CompilationUnit) parser.createAST(null);
	}

	public Set<MethodDeclaration> getElements() {
		unit.accept(new MethodLocator(this));
		return results;
	}

	public Pair<Integer, Integer> getLines(MethodDeclaration node) {
		return new Pair<Integer, Integer>(unit.getLineNumber(node.getStartPosition()),
				unit.getLineNumber(node.getStartPosition() + node.getLength() - 1));
	}

	public boolean isEquals(String s1, String s2) {
		return TextSimilarity.similar(s1, s2);
	}
}
