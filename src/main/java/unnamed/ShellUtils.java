package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

public final class ShellUtils {

	/**
	 * Parses the JavaScript file at the given path into its syntax tree.
	 */
	public static AstRoot parse(String path) throws IOException {
		CompilerEnvirons env = new CompilerEnvirons();
		env.setLanguageVersion(Context.VERSION_ES6);
		try (Reader reader = new FileReader(path)) {
			return new Parser(env).parse(reader, path, 1);
		}
	}

	/**
	 * Runs a command line through the system shell and returns what it printed;
	 * a non-zero exit throws AnalysisException with that output.
	 */
	public static String execute(String command) throws IOException, InterruptedException, AnalysisException {
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line).append(System.lineSeparator());
			}
		}
		if (process.waitFor() != 0) {
			throw new AnalysisException(out.toString());
		}
		return out.toString();
	}
}
