// Stand-in for the crystalrangeseekbar library (not served here): the listener of CrystalSeekbar,
// written for this project from its callers.
package com.crystal.crystalrangeseekbar.interfaces;

/** Told the seek bar's value (a Double or an Integer, after the bar's data type). */
public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
