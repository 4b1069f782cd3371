package unnamed;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public final class TextSimilarity {

	/**
	 * Return true if the two given strings are considered similair, false otherwise.
	 * 
	 * @param f1 - a String to check
	 * @param f2 - a String to check
	 * @return true if the two given strings are considered similair, false otherwise.
	 */
	public static boolean similar(String f1, String f2) {
		String tf1 = f1.replaceAll("\r|\n|\t| ", "");
		String tf2 = f2.replaceAll("\r|\n|\t| ", "");
		LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		Integer distance = levenshteinDistance.apply(tf1, tf2);
		boolean similar = ratio(tf1, distance) <= 0.1 && ratio(tf2, distance) <= 0.1;
		if ( !similar )
			similar = similarByChunks(tf1,tf2,levenshteinDistance);
		if ( !similar )
			similar = similarByLines(f1,f2, levenshteinDistance);
		
		return similar;
	}

	/**
	 * Returns similarity ratio among two strings, based on levenshtein distance.
	 * @param s - a string to compare.
	 * @param distance - the levenshtein distance between the compared string &s w/ its cocumpanion.
	 * @return the distance divided by the length of s.
	 */
	private static double ratio(String s, Integer distance) {
		double ratio;
		ratio = (double) distance / s.length();
		return ratio;
	}
	
	/**
	 * Return true if the shorter string is less distant from any chunk of the longer string,
	 * w.r.t. the lengths of both, than a given threshold, false otherwise.
	 * @param longestString - one of the two Strings to compare.
	 * @param shorterString - the other of the two Strings to compare.
	 * @param levenshteinDistance - the obj that compute the levenshtein distance.
	 * @return true if the shorter string is less distant from any chunk of the longer string,
	 * 		   w.r.t. the lengths of both, than a given threshold, false otherwise.
	 */
	private static boolean similarByChunks(String longestString, String shorterString,
		LevenshteinDistance levenshteinDistance) {
		
		boolean similar = false;
		String s1, s2;
		if ( longestString.length() < shorterString.length() ) {
			s1 = longestString;
			s2 = shorterString;
		} else {
			s1 = shorterString;
			s2 = longestString;
		}
		int s1Length = s1.length();
		// An empty string gives no chunk length to advance by
		if (s1Length == 0)
			return false;
		int start = 0;
		int end = s1.length();
		while (start < s2.length()) {
			String chunk = s2.substring(start, end);
			Integer distance = levenshteinDistance.apply(s1, chunk);
			similar = ratio(s1, distance) <= 0.1 && ratio(chunk, distance) <= 0.1;
			if (similar)
				break;
			start = end;
			end = Math.min(end + s1Length, s2.length());

		}
		return similar;
	}
	
	/**
	 * Return true if more than 50% of the lines (longer than 5 characters) of the shorter string
	 * match a following line of the longer string, or if the last compared pair of lines matched,
	 * false otherwise.
	 * @param longestString one of the two Strings to compare.
	 * @param shorterString the other of the two Strings to compare.
	 * @param levenshteinDistance the obj that compute the levenshtein distance.
	 * @return true if the strings are considered similar line by line, false otherwise.
	 */
	private static boolean similarByLines(String longestString, String shorterString, LevenshteinDistance levenshteinDistance) {
		boolean similar = false;
		String s1, s2;
		// s1 is the shorter, s2 the longer string
		if (longestString.length() < shorterString.length()) {
			s1 = longestString;
			s2 = shorterString;
		} else {
			s1 = shorterString;
			s2 = longestString;
		}
		int matches = 0;
		int i=0;
		int j=0;
		for (String l1 : s1.split("\n")){
			l1 =l1.replaceAll("\r|\n|\t| ", "");
			String[] l2s = s2.split("\n");
			if (StringUtils.isNotBlank(l1) && l1.length() > 5) {
				i++;
				for (int k = j; k<l2s.length ; k++ ) {
					String l2r;
					if (StringUtils.isNotBlank(l2r=l2s[k])) {
						String l2 = l2r.replaceAll("\r|\n|\t| ", "");
						Integer distance = levenshteinDistance.apply(l1, l2);
						similar = ratio(l1, distance) <= 0.5 && ratio(l2, distance) <= 0.5;
						if (similar) {
							matches = matches + 1;
							j = k + 1;
							break;
						}
					}
				}
			}
		}
		if ( matches > i*0.5 ) {
			similar = true;
		}
		return similar;
	}
}
