/*
 * Two values marking a file as shareable or unshareable.
 */
package com.torleren.virtual.softsim.file;

public enum Shareability {
    UNSHAREABLE,
    SHAREABLE
}
