package org.mule.runtime.module.troubleshooting.internal.operations.utils;

/**
 * Indentation of one level of a report, two spaces a level. {@code new Indenter()} is level 0, {@link #child()} is one level
 * deeper, and {@link #toString()} is the prefix itself, so it can be concatenated in front of a line.
 */
public final class Indenter {

  private final int level;

  public Indenter() {
    this(0);
  }

  private Indenter(int level) {
    this.level = level;
  }

  public Indenter child() {
    return new Indenter(level + 1);
  }

  /**
   * Prefixes every non-empty line of a text that may hold several lines; line breaks are kept as they are.
   */
  public String indent(String text) {
    // (?m) makes ^ match at every line start, and the lookahead (?=.) requires a character there;
    // since . doesn't match a line terminator, empty lines stay unprefixed. At level 1, "a\n\nb"
    // becomes "  a\n\n  b".
    return text.replaceAll("(?m)^(?=.)", toString());
  }

  @Override
  public String toString() {
    // Level 2 gives four spaces.
    return "  ".repeat(level);
  }
}
