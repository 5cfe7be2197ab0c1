/*
 * Declares an empty marker interface with no methods.
 */
package com.hy.p.view;

public interface ViewMarker {
}
