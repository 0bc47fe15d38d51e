/*
 * Carries one study's fields as a mutable bean: each setter stores its argument as given and each
 * getter returns it unchanged, with no checks, so null strings and any long value, zero or
 * negative, pass through. It defines no equals or hashCode, so two records are equal only when
 * they are the same object.
 */
package com.brilator.app.persistence.entity;

import java.util.Date;

/**
 * Plain holder of one study's data. With no constructor, strings and the date start null, id
 * and patientId start 0.
 */
public class FileRecord {
    private long id;
    private String name;
    private String referringPhysician;
    private String probeId;
    private String studyDescription;
    private String accessionNumber;
    private String studyId;
    /**
     * The Date object passed to setCreatedAt is kept itself, not copied, so later changes to that
     * object show up through getCreatedAt; ScanConfig, by contrast, copies its TGC array.
     */
    private Date createdAt;
    private String performingPhysician;
    /**
     * Only a number: nothing here ties it to a patient object, and it stays 0 until setPatientId
     * is called, like id.
     */
    private long patientId;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReferringPhysician(String referringPhysician) {
        this.referringPhysician = referringPhysician;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setPerformingPhysician(String performingPhysician) {
        this.performingPhysician = performingPhysician;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPerformingPhysician() {
        return performingPhysician;
    }

    public String getReferringPhysician() {
        return referringPhysician;
    }

    public String getProbeId() {
        return probeId;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public String getStudyId() {
        return studyId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public long getPatientId() {
        return patientId;
    }
}
