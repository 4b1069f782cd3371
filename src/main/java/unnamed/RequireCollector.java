/*
 * Parses a JavaScript file with ShellUtils.parse and walks its AST for require calls. A relative
 * specifier that exists is added to resolvedFiles and queued, so that collectFrom visits that file
 * as well. Any other specifier goes into externalModules. moduleOrigins maps each required module
 * to the file that required it. All of this is static and reset by collectFrom, so the results
 * describe only the last call. currentFile must be set before visitFile, because visit reads it
 * when recording origins.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

/*
 * Collects the modules required by a JavaScript file and, transitively,
 * by the relative files it requires.
 */
public class RequireCollector implements NodeVisitor {

	/**
	 * Directory of the file being visited, used to check whether a relative require exists.
	 */
	private String currentDirPath;
	/** All modules that don't start with './' or '../'. */
	public static Set<String> externalModules;
	/** Resolved files of modules that start with './' or '../'. */
	private static Set<String> resolvedFiles;
	/** Resolved files still to be visited. */
	private static Set<String> pendingFiles;
	/**
	 * Files already queued; the start file is not added here, so a require back to it visits it
	 * one more time.
	 */
	private static Set<String> visitedFiles;
	private static File currentFile;
	/** Key: location of required module name and value: location of file that required */
	public static Map<String, String> moduleOrigins = new HashMap<>();
	private static File currentParentDir;

	public static Set<String> getResolvedFiles() {
		return RequireCollector.resolvedFiles;
	}
	
	public static void collectFrom(String file) throws IOException {
		RequireCollector.externalModules = new HashSet<>();
		RequireCollector.resolvedFiles = new HashSet<>();
		RequireCollector.moduleOrigins = new HashMap<>();
		pendingFiles = new HashSet<>();
		visitedFiles = new HashSet<>();
		File f;
		// A path not ending in ".js" is treated as a package directory; if resolveModuleFile gives
		// null or a missing file, nothing is collected.
		if (!file.endsWith(".js")) {
			f = RequireCollector.resolveModuleFile(new File(file));
		} else {
			f = new File(file);
		}
		if (f != null && f.exists()) {
			RequireCollector.resolvedFiles.add(f.getCanonicalPath());
			currentFile = f;
			currentParentDir = f.getParentFile();
			visitFile(f);
			
			// Each visit may add more files, so the loop runs until no pending file is left.
			while (pendingFiles.size() > 0) {
				String f2 = pendingFiles.iterator().next();
				pendingFiles.remove(f2);
				RequireCollector.currentFile = new File(f2);
				// The assert only runs when assertions are enabled with -ea.
				assert (RequireCollector.currentFile.exists());
				currentParentDir = RequireCollector.currentFile.getParentFile();
				visitFile(currentFile);
			}
		}
	}
	
	private static void visitFile(File f) throws IOException {
		RequireCollector rc = new RequireCollector();
		rc.currentDirPath =  f.getParent();
		ShellUtils.parse(f.getCanonicalPath()).visit(rc);
	}
	
	/**
	 * With a package.json "main" of "lib/foo", it gives the canonical path/lib/foo, index.js
	 * inside it if that is a directory, or lib/foo.js if the path is missing. Without "main" it
	 * tries <name>.js and then index.js inside the directory, else null.
	 */
	public static File resolveModuleFile(File path) throws IOException {
		String pkgName = path.getName();
		String pkgFilePath = null;
		String pkgMainSrcPath = null;
		if (path.isDirectory()) {
			File packageJsonFile = new File(path, "package.json");
			if (packageJsonFile.isFile()) {
				String jsonString = null;
				jsonString = FileUtils.readFileToString(packageJsonFile);
				JSONObject json = new JSONObject(jsonString);
				if (json.has("main")) {
					pkgMainSrcPath = json.getString("main");
					pkgFilePath = new File(path, pkgMainSrcPath).getCanonicalPath();
				}
			}
		}
		File m = null;
		if (pkgFilePath == null) {
			// If there is no 'main' attribute in the package.json or
			// no package.json to begin with.
			m = new File(path.getCanonicalPath() + File.separator + pkgName + ".js");
			if (!m.exists()) {
				m = new File(path.getCanonicalPath() + File.separator + "index.js");
				if (!m.exists()) {
					m = null;
				}
			}
		} else {
			m = new File(pkgFilePath);
			// The index.js and ".js" fallbacks in this branch are returned without checking that
			// they exist.
			if (m.isDirectory()) {
				m = new File(m, "index.js");
			} else if (!m.exists()) {
				m = new File(pkgFilePath + ".js");
			}
		}
		return m;
	}
	
	/**
	 * Collects the modules named in require calls; relative ones that exist
	 * are queued to be visited as well.
	 */
	@Override
	public boolean visit(AstNode node) {
		if ((node instanceof FunctionCall)) {
			FunctionCall fCall = (FunctionCall)node;
			// Only a bare call named require matches; obj.require(...) has the source
			// "obj.require".
			String fName = fCall.getTarget().toSource();
			if (fName.equals("require")) {
				List<AstNode> args = fCall.getArguments();
				// If the call has no arguments and assertions are off, args.get(0) throws
				// IndexOutOfBoundsException.
				assert (args.size() == 1);
				// toSource keeps the quotes, so require("./a") gives "'./a'", and both quote
				// styles compare the same way.
				String lib = args.get(0).toSource().replace("\"", "'");
				// Only quoted specifiers starting with ./ or ../ count as relative; a variable
				// argument such as require(name) ends up in externalModules.
				if ((lib.startsWith("'./")) || (lib.startsWith("'../"))) {
					lib = lib.replace("'", "");
					// "./util" becomes "./util.js" before the existence check.
					if (!lib.endsWith(".js")) {
						lib += ".js";
					}
					String libPath = currentDirPath.concat(File.separator).concat(lib);
					File resolvedNewJsFile = new File(libPath);
					if (resolvedNewJsFile.exists()) {
						try {
							// Canonicalising the key lets DependencyGraphBuilder find it with its
							// own canonical path.
							File unnormFile = new File(
								currentParentDir.getCanonicalPath() + File.separator + lib.replace("'", ""));
							String normalized = unnormFile.getCanonicalPath();
							moduleOrigins.put(normalized, RequireCollector.currentFile.getCanonicalPath());
							resolvedFiles.add(resolvedNewJsFile.getCanonicalPath());
							if (!visitedFiles.contains(resolvedNewJsFile.getCanonicalPath())) {
								visitedFiles.add(resolvedNewJsFile.getCanonicalPath());
								pendingFiles.add(resolvedNewJsFile.getCanonicalPath());
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						// The moduleOrigins key has its quotes removed, while externalModules
						// keeps them; DependencyGraphBuilder strips the quotes before it looks the
						// key up.
						moduleOrigins.put(lib.replace("'", ""), RequireCollector.currentFile.getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					externalModules.add(lib);
				}
			}
		}
		return true;
	}
}
