/*
 * AST visitor that adds matching method declarations to getter.results. The kind of match depends
 * on getter.type: a line number inside the method's range, the method's simple name, or the text
 * of its body. visit returns true, so methods nested in local or anonymous classes are visited as
 * well.
 */
package unnamed;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import whitesource.analysis.call.graph.ast.reachability.Type;
import whitesource.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;

public final class MethodLocator extends ASTVisitor {

	private JavaElementGetter getter;

	public MethodLocator(JavaElementGetter getter) {
		this.getter = getter;
	}

	@Override
	public final void preVisit(ASTNode node) {
	}

	@Override
	public final boolean visit(MethodDeclaration node) {

		if (getter.type.equals(Type.LINE.toString())) {

			Pair<Integer, Integer> lines = getter.getLines(node);

			if ((lines.first <= Integer.parseInt(getter.element))
					&& (lines.second >= Integer.parseInt(getter.element))) {

				getter.results.add(node);
			}
		} else if (getter.type.equals(Type.METHOD.toString())) {
			if (node.getName().toString().equals(getter.element)) {
				getter.results.add(node);
			}
		} else if (getter.type.equals(Type.DATA.toString()) && node.getBody() != null) {
			String methodBody = node.getBody().toString();
			if (methodBody.equals(getter.element)) {
				getter.results.add(node);
			}
			if (getter.isEquals(getter.element, methodBody)) {
				getter.results.add(node);
			}

		}
		return true;
	}
}
