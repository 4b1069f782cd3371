package whitesource.analysis.vulnerabilities;

/**
 * The vulnerabilities analysis; VulnerableFileFinder names it for its logger.
 */
public class VulnerabilitiesAnalysis {
}
