// Stand-in for the crystalrangeseekbar library (not served here): the change listener of
// CrystalRangeSeekbar, called with both thumb values whenever one of them changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
