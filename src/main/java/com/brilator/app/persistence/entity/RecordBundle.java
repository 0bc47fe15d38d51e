package com.brilator.app.persistence.entity;

/**
 * Pairs a study with its patient. Both public fields start null.
 */
public class RecordBundle {
    public ScanRecord patient;
    public FileRecord study;
}
