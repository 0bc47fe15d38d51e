package com.brilator.app.persistence.entity;

/**
 * Pairs a scan entry with its file record. Both public fields start null.
 */
public class RecordBundle {
    public ScanRecord entry;
    public FileRecord fileRecord;
}
