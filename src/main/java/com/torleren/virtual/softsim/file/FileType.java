/*
 * The five node kinds; FileNavigator.select moves its pointers differently for each.
 */
package com.torleren.virtual.softsim.file;

public enum FileType {
    MF,
    DF,
    ADF,
    INTERNAL_EF,
    WORKING_EF
}
