package com.torleren.virtual.softsim.client;

import com.google.a.a.a;
import com.google.a.a.g;

class ColonSplitFunction implements a<String, String> {
  final static String DELIMITER = ":";

  /**
   * Only the first token is returned, and later tokens are dropped.
   */
  @Override
  public String b(String input) {
    Iterable<String> tokens = g
        .a(DELIMITER.charAt(0))
        .d(input);

    return tokens.iterator().next();
  }
}
