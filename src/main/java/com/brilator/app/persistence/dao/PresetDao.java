/*
 * Declares preset storage for ScanConfig: a live list of all presets, an insert that returns an
 * id, lookup by uid or probe type, and delete.
 */
package com.brilator.app.persistence.dao;

import androidx.lifecycle.LiveData;

import com.brilator.app.persistence.entity.ScanConfig;

import java.util.List;

public interface PresetDao {

    LiveData<List<ScanConfig>> observeAll();

    long insert(ScanConfig scanConfig);

    ScanConfig findByUid(long uid);

    List<ScanConfig> findByProbeType(int probeType);

    void delete(ScanConfig config);

}
