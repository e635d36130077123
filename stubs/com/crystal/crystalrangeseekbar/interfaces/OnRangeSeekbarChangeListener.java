// Stand-in for the crystalrangeseekbar library (not served here): the listener of CrystalRangeSeekbar,
// written for this project from its callers.
package com.crystal.crystalrangeseekbar.interfaces;

/** Told the range bar's two values (Doubles or Integers, after the bar's data type). */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
