package com.calrobex.gcs.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PropertyUtils {

	private static final Pattern removeBeforeLastWhitespace = Pattern.compile("^(.+?)\\s+\\S+$", Pattern.DOTALL);
	private static final Pattern endsWithWhitespace = Pattern.compile("^.+?\\s$", Pattern.DOTALL);
	private static final Pattern startsWithWhitespace = Pattern.compile("^\\s.+?$", Pattern.DOTALL);

	private static final Pattern RTRIM = Pattern.compile("\\s+$");

	/**
	 * Removes trailing whitespace only; leading whitespace is kept.
	 */
	public static String rtrim(String s) {
		return RTRIM.matcher(s).replaceAll("");
	}
	
	//truncate string to at most maxLength UTF-8 bytes
	public static String utf8Truncate(String input, int maxLength) {
		  StringBuffer result = new StringBuffer(maxLength);
		  int resultlen = 0;

		  for (int i = 0; i < input.length(); i++) {
		    char c = input.charAt(i);
		    int charlen = 0;
		    // UTF-8 byte length of this char; a surrogate pair is counted as 4 on its high half.
		    if (c <= 0x007f) {
		      charlen = 1;
		    } else if (c <= 0x07ff) {
		      charlen = 2;
		    }  else if (c <= 0xD7FF) {
		    	charlen = 3;
		    } else if (c <= '\uDBFF') {
		    	charlen = 4;
		    } else if (c <= '\uDFFF') {
		    	charlen = 0;
		    } else if (c <= 0xFFFF) {
			      charlen = 3;
			}
		    // Stops at the first char that would go over the limit, so a surrogate pair is kept
		    // whole or dropped whole: its high half carries all 4 bytes.
		    if (resultlen + charlen > maxLength) {
		      break;
		    }
		    result.append(c);
		    resultlen += charlen;
		  }

		  return result.toString();
	}
	
	public static String makeSafePropertyName(String originalName) {
		//replaces anything other than a-z, A-Z or 0-9 with ""
		return originalName.replaceAll("[^a-zA-Z0-9]", "");
	}
	
	/**
	 * Converts a string to a numeric value, built from the first 7 characters.
	 *  
	 * @param value - a string to convert to a numeric value
	 * @return A Double containing a numeric representation of the string
	 */
	public static Double stringToSortableDouble(String value) {
		
		// Each char becomes its two-digit code, seven chars give fourteen digits: "AB" gives
		// 6566000000000000... padded as 65660000000000. Non-alphanumerics turn into spaces (32),
		// which sort before digits and letters.
		value = value.toUpperCase().replaceAll("[^A-Z0-9]", " ");
		char[] chars = value.toCharArray();
		StringBuilder result = new StringBuilder(14);
		
		// Only the first seven chars count, so strings sharing that prefix get the same value.
		for(int i=0;i < 7; i++) {
			if(i <= chars.length-1) {
				result.append(StringUtils.leftPad(""+(int)chars[i], 2, "0"));
			} else {
				result.append("00");
			}
		}
		
		return Double.valueOf(result.toString());
	}
	
	/**
	 * Truncates a string to at most maxLength UTF-8 bytes, avoiding cutting in the middle of a word,
	 * and appends the truncatedSuffix if the string was truncated.
	 * 
	 * @param input - The string to truncate
	 * @param maxLength - The max UTF-8 length of the truncated part, before the suffix is added
	 * @param truncatedSuffix - The suffix to add on if input is truncated
	 * @return The input if it fits, otherwise the input truncated on a word boundary followed by truncatedSuffix
	 */
	public static String utf8TruncateOnWordBoundary(final String input, final int maxLength, final String truncatedSuffix) {
		//First, do a simple UTF-8 safe truncate based on requested length
		String utf8Truncated = utf8Truncate(input, maxLength);

		//If the utf8Truncated string is still the same as the original, then just return original
		if(utf8Truncated.equals(input)) {
			return utf8Truncated;
		}
		//put the rest of the string on to check for truncation
		String remainder = StringUtils.substringAfter(input, utf8Truncated);

		// DOTALL on these patterns lets a newline inside the text count too; they need at least
		// one char besides the whitespace.
		Matcher startsWithWhitespaceMatcher = startsWithWhitespace.matcher(remainder);
		Matcher endsWithWhitespaceMatcher = endsWithWhitespace.matcher(utf8Truncated);
		//If we're truncating on whitespace, or the next character is whitespace we can return the utf8Truncated + truncatedSuffix
		if (endsWithWhitespaceMatcher.matches() || startsWithWhitespaceMatcher.matches()) {
			//do nothing
		} else {//we're truncating in the middle of a word, so strip back to last whitespace
		    // Cuts back to before the last whitespace run; with no whitespace at all, the word is
		    // cut mid-way.
		    Matcher removeBeforeLastWhitespaceMatcher = removeBeforeLastWhitespace.matcher(utf8Truncated);
		    if (removeBeforeLastWhitespaceMatcher.matches()) {
		    	utf8Truncated = removeBeforeLastWhitespaceMatcher.group(1);
		    }
		}
		//we may be truncating on whitespace, but we want to ensure that the string ends without whitespace
        utf8Truncated = rtrim(utf8Truncated);

		// The suffix is added after the byte limit is checked, so the result can go over maxLength
		// by the suffix's length.
		utf8Truncated = utf8Truncated + truncatedSuffix;
		
		return utf8Truncated;
	}
	


}
