/*
 * Two constants with no fields or behaviour; StickyHeaderDecoration treats them alike.
 */
package com.gn.codebase.customview.header;

/**
 * How a list's section headers are decorated. Both styles draw a header above the first row of
 * each section and keep the current one at the top of the list.
 */
public enum DecorationStyle {
    STANDARD,
    HEADER
}
