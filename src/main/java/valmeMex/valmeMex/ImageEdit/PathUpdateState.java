/*
 * Three ordered stages, NEW, UPDATE and LAST, with ordinals 0, 1 and 2.
 */
package valmeMex.valmeMex.ImageEdit;

public enum  PathUpdateState {
    NEW,
    UPDATE,
    LAST;
}
