package tv.belvavio.app.net

/**
 * Scanner-style iteration over the matches of this regex in [input]: one Matcher, each hit
 * wrapped as it is reached instead of all of them being materialised up front.
 */
fun Regex.scan(input: CharSequence): Sequence<MatchResult> = sequence {
  val m = toPattern().matcher(input)
  while (m.find()) yield(Found(m))
}
