package com.brilator.app.persistence.entity;

import java.util.Date;
import java.util.Objects;

/**
 * One scan entry: label, code, summary, date and a one-character flag, plus a numeric id that is
 * assigned separately.
 */
public class ScanRecord {
    private long id;
    private String label;
    private String code;
    private String summary;
    private Date date;
    private Character flag;

    public ScanRecord() {
    }

    /**
     * The id is not taken here and stays 0 until setId is called.
     */
    public ScanRecord(String label,
                      String code,
                      String summary,
                      Date date,
                      Character flag) {
        this.label = label;
        this.code = code;
        this.summary = summary;
        this.date = date;
        this.flag = flag;
    }

    /**
     * Equal only to an object of exactly this class, never a subclass, with every field matching.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == null)
            result = false;
        else if (!o.getClass().equals(ScanRecord.class)) {
            result = false;
        } else if (o == this)
            result = true;
        else {
            ScanRecord that = (ScanRecord) o;
            // The id is compared too, so the same record before and after setId no longer counts
            // as equal.
            result = Objects.equals(that.getLabel(), this.label)
                    && Objects.equals(that.getFlag(), this.flag)
                    && Objects.equals(that.getDate(), this.date)
                    && Objects.equals(that.getCode(), this.code)
                    && Objects.equals(that.getSummary(), this.summary)
                    && that.getId() == this.id;
        }
        return result;
    }

    /**
     * Built from the same fields as equals, so equal records give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(label, flag, date, code, summary, id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    public void setFlag(Character flag) {
        this.flag = flag;
    }

    public Character getFlag() {
        return this.flag;
    }

    /**
     * The folder the record's studies are saved under, named after the id as StudyDraft writes it.
     */
    public String getFolderName() {
        return Long.toString(id);
    }
}
