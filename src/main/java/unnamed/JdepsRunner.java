/*
 * Runs the jdeps tool on a source with a classpath, writing class-level DOT output into the "dots"
 * directory, which is prepared first. If the first command throws, the classpath is split into
 * entries and each entry that exists is copied into a fresh "cp" directory under
 * AbstractVulnerabilityAnalysis.viaDir. jdeps is then run again with that directory's wildcard as
 * the classpath. Errors from the retry propagate to the caller.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import whitesource.analysis.utils.Utils;

public class JdepsRunner {

    private static final Logger logger = LoggerFactory.getLogger(JdepsRunner.class);

    public static void runJdeps(String jars, String source, boolean logEnabled) throws IOException, InterruptedException, AnalysisException {
        // Relative to the working directory, and matching the "dots" argument passed to jdeps
        // below.
        File dotdir = new File("dots");
        Utils.prepareDirectory(dotdir);
        try {
            if (logEnabled)
            	logger.info("VIA:cp: " + jars);
            String command = "jdeps -cp " + jars + " -recursive -dotoutput dots  -verbose:class "
                    + source;
            if (logEnabled)
            	logger.info("VIA: step1: " + command);
            String out = ShellUtils.execute(command);
            if (logEnabled)
            	logger.info("VIA: step1 OUT: " + out);
        } catch (Exception e) {
            if (logEnabled)
            	logger.info("VIA:Exception : " + e.getMessage());
            // Splits on the platform path separator, ":" on Unix and ";" on Windows.
            String[] classPath = jars.split(Character.toString(File.pathSeparatorChar));
            File cpdir = AbstractVulnerabilityAnalysis.createCleanDirectory(AbstractVulnerabilityAnalysis.viaDir + "cp" + File.separator);
            // - populate
            for (String filepath : classPath) {
                File archive = new File(filepath);
                if (archive.exists()) {
                    FileUtils.copyFileToDirectory(archive, cpdir);
                }
            }
            // The directory path plus File.separator and "*" is wrapped in double quotes.
            String newClassPath = "\"" + cpdir + File.separator + "*\"";

            if (logEnabled) {
            	logger.info("VIA:new cp: " + newClassPath);
            }
            String nextCommand = "jdeps -cp " + newClassPath + " -recursive -dotoutput dots  -verbose:class "
                    + source;
            if (logEnabled) {
            	logger.info("VIA:new step1: " + nextCommand);
            }
            // No catch surrounds this second run, so its failure reaches the caller.
            String out = ShellUtils.execute(nextCommand);
            if (logEnabled) {
            	logger.info("VIA:new step1 out: " + out);
            }
        }
    }
}
