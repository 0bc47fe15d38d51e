/*
 * Declares storage for ScanRecord patients: lookup by uid, either once or as LiveData, an insert
 * that returns an id, paged listing, search by name or ID number, and a count of records with a
 * given ID number.
 */
package com.brilator.app.persistence.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import com.brilator.app.persistence.entity.ScanRecord;

public interface PatientDao {

    ScanRecord findByUid(long uid);

    LiveData<ScanRecord> observeByUid(long uid);

    long insert(ScanRecord scanRecord);

    DataSource.Factory<Integer, ScanRecord> loadAllPatients();

    DataSource.Factory<Integer, ScanRecord> searchByName(String keyword);

    DataSource.Factory<Integer, ScanRecord> searchByIdNumber(String keyword);

    int countByIdNumber(String idNumber);

}
