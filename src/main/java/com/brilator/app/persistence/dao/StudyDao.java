/*
 * Declares study storage: insert of a FileRecord returning a long id, lookup by uid, and paged
 * RecordBundle lists, either of all studies or filtered by a date string or a name keyword.
 */
package com.brilator.app.persistence.dao;

import androidx.paging.DataSource;

import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.RecordBundle;

public interface StudyDao {

    long insert(FileRecord studyRecord);

    FileRecord findByUid(long uid);

    DataSource.Factory<Integer, RecordBundle> loadAllStudies();

    DataSource.Factory<Integer, RecordBundle> searchByDate(String date);

    DataSource.Factory<Integer, RecordBundle> searchByName(String keyword);


}
