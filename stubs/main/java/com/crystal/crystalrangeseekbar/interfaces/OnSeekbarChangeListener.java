// Stand-in for the crystalrangeseekbar library (not served here): the change listener of
// CrystalSeekbar, called with the bar's value whenever it changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
