import java.io.File;
import java.util.Collections;

import unnamed.DependencyGraphBuilder;
import unnamed.ReachableFiles;

/** Prints the require graph of a JavaScript folder and the files that reach the given file. */
public class ReachableExample {

	public static void main(String[] args) throws Exception {
		DependencyGraphBuilder builder = new DependencyGraphBuilder();
		builder.buildGraph(args[0]);
		System.out.println(builder.dotSource);
		for (File f : ReachableFiles.findReachable(args[0], Collections.singleton(new File(args[1])))) {
			System.out.println("reaches: " + f);
		}
	}
}
