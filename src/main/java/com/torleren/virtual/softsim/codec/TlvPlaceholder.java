/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.torleren.virtual.softsim.codec;

class TlvPlaceholder {
}
