package whitesource.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public final class Utils {

	/**
	 * Makes sure the given directory exists and is empty.
	 */
	public static void prepareDirectory(File dir) throws IOException {
		FileUtils.forceMkdir(dir);
		FileUtils.cleanDirectory(dir);
	}

	/**
	 * Returns the paths of the .dot files in the given directory whose text contains name.
	 */
	public static Set<String> getDotFiles(String dir, String name) throws IOException {
		Set<String> dotFiles = new HashSet<String>();
		File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".dot"));
		if (files != null) {
			for (File f : files) {
				if (FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(name)) {
					dotFiles.add(f.getPath());
				}
			}
		}
		return dotFiles;
	}
}
