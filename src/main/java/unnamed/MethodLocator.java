package unnamed;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import whitesource.analysis.call.graph.ast.reachability.Type;
import whitesource.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;

public final class MethodLocator extends ASTVisitor {

	private JavaElementGetter inner;

	public MethodLocator(JavaElementGetter parent) {
		inner = parent;
	}

	@Override
	public final void preVisit(ASTNode node) {
	}

	@Override
	public final boolean visit(MethodDeclaration node) {

		if (inner.type.equals(Type.LINE.toString())) {

			Pair<Integer, Integer> lines = inner.getLines(node);

			if ((lines.first.intValue() <= new Integer(inner.element).intValue())
					&& (lines.second.intValue() >= new Integer(inner.element).intValue())) {

				inner.results.add(node);
			}
		} else if (inner.type.equals(Type.METHOD.toString())) {
			if (node.getName().toString().equals(inner.element)) {
				inner.results.add(node);
			}
		} else if (inner.type.equals(Type.DATA.toString()) && node.getBody() != null) {
			String methodBody = node.getBody().toString();
			if (methodBody.equals(inner.element)) {
				inner.results.add(node);
			}
			if (inner.isEquals(inner.element, methodBody)) {
				inner.results.add(node);
			}

		}
		return true;
	}
}
