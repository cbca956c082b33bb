package app.text

import java.util.regex.Pattern

object RegexExtractor {
  /**
   * Extracts the first captured group from a regular expression match in the input string.
   *
   * @param regularExpression The regex pattern to match against the input string.
   * The pattern should contain at least one capture group (group 1).
   * @param inString The input string to search for matches. If null, treated as empty string.
   * @return The content of the first captured group (group 1) if a match is found, or null if no match is found.
   */
  fun extractGroup(regularExpression: String, inString: String?): String? {
    val regex = Pattern.compile(regularExpression)
    val input = inString ?: ""

    val matcher = regex.matcher(input)
    // find matches anywhere in the input, not the whole string. group(1) throws if the pattern has
    // no group and is null if that group did not take part.
    return if (matcher.find()) {
      matcher.group(1)
    } else {
      null
    }
  }
}
