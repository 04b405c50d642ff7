/*
 * Returns the text before the first colon of a string, or the whole string if it has none.
 */
package com.torleren.virtual.softsim.client;

import com.google.common.base.Function;
import com.google.common.base.Splitter;

class ColonSplitFunction implements Function<String, String> {
  final static String DELIMITER = ":";

  @Override
  public String apply(String input) {
    Iterable<String> tokens = Splitter
        .on(DELIMITER.charAt(0))
        .split(input);

    // Splitter always yields at least one token, so next() cannot fail.
    return tokens.iterator().next();
  }
}
