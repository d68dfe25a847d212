/*
 * Splits a string into tokens separated by any character of a delimiter set, skipping runs of
 * delimiters. hasMoreTokens skips delimiters and caches where the next token starts, and the next
 * nextToken reuses that position. nextTokenWith swaps the delimiter set and forces a fresh skip
 * under the new set. maxDelim, the highest delimiter character, lets the scanner rule out larger
 * characters without searching the set.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Tokenizer
{
  private int currentPosition = 0;
  private int maxPosition;
  private int nextPosition = -1;
  private String delimiters;
  private char maxDelim;
  private boolean returnDelims;
  private String source;
  private boolean pendingNext = false;

  public Tokenizer(String p_Source)
  {
    // Default delimiters are whitespace; "a  b" yields "a" then "b".
    this(p_Source, " \t\n\r\f", false);
  }

  public Tokenizer(String p_Source, String p_Delim)
  {
    this(p_Source, p_Delim, false);
  }

  private Tokenizer( String p_Source, String p_Delim, boolean p_ReturnDelim )
  {
    this.source = p_Source;
    this.maxPosition = this.source.length();
    this.delimiters = p_Delim;
    this.returnDelims = false;
    updateMaxDelim();
  }

  public final int countTokens()
  {
    int count = 0;
    // Counts from the current position on a local copy, so the tokenizer does not advance.
    int curPos = this.currentPosition;
    while (curPos < this.maxPosition) {
      if ((curPos = skipDelims(curPos)) >= this.maxPosition) break;
      curPos = scanTokenEnd(curPos);
      count++;
    }
    return count;
  }

  public final boolean hasMoreElements()
  {
    return hasMoreTokens();
  }

  public final boolean hasMoreTokens()
  {
    this.nextPosition = skipDelims(this.currentPosition);
    if (this.nextPosition < this.maxPosition) {
      return true;
    }
    return false;
  }

  public final String nextToken()
  {
    // The cached start is used only if hasMoreTokens ran since the last token and the delimiters
    // have not changed. The cache was computed with the old set, so pendingNext forces a new skip.
    this.currentPosition = (this.nextPosition >= 0) && (!this.pendingNext) ? this.nextPosition : skipDelims(this.currentPosition);
    this.pendingNext = false;
    this.nextPosition = -1;

    if (this.currentPosition >= this.maxPosition) {
      // Reached when only delimiters, or nothing, remain.
      throw new NoSuchElementException();
    }

    int start = this.currentPosition;
    this.currentPosition = scanTokenEnd(this.currentPosition);
    return this.source.substring(start, this.currentPosition);
  }

  /**
   * Example: "key=value;x" with "=" gives "key" first. nextTokenWith(";") then starts at the '='
   * that was left unconsumed, since it is no longer a delimiter, and returns "=value".
   */
  public final String nextTokenWith(String p_Delim)
  {
    this.delimiters = p_Delim;
    this.pendingNext = true;
    updateMaxDelim();
    return nextToken();
  }

  private int scanTokenEnd(int p_Start) {
    int i = p_Start;
    char c;
    while ((i < this.maxPosition) &&
        (((c = this.source.charAt(i))
        > this.maxDelim) || (this.delimiters.indexOf(c) < 0)))
    {
      i++;
    }
    if ((this.returnDelims) && (p_Start == i) &&
        ((c = this.source.charAt(i)) <= this.maxDelim) &&
        (this.delimiters.indexOf(c) >= 0)) {
      i++;
    }
    return i;
  }

  private void updateMaxDelim() {
    if (this.delimiters == null) {
      // With null delimiters nothing counts as one here, but skipDelims throws
      // NullPointerException before any scan.
      this.maxDelim = '\000';
      return;
    }
    char m = '\000';
    for (int i = 0; i < this.delimiters.length(); i++) {
      char c = this.delimiters.charAt(i);
      if (m < c) {
        m = c;
      }
    }
    this.maxDelim = m;
  }

  private int skipDelims(int p_Start) {
    if (this.delimiters == null) {
      throw new NullPointerException();
    }

    int i = p_Start;
    char c;
    while (!this.returnDelims && i < this.maxPosition &&
        (((c = this.source.charAt(i))
        <= this.maxDelim) && (this.delimiters.indexOf(c) >= 0)))
    {
      i++;
    }
    return i;
  }
}
