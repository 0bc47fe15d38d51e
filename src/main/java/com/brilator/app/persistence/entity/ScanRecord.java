/*
 * Holds one patient's identity fields and gives them value equality: equals and hashCode use all
 * six fields, id included, so two records with the same person data but different ids are unequal.
 * The five-argument constructor leaves id at 0, so until setId runs, getFolderName gives "0".
 */
package com.brilator.app.persistence.entity;

import java.util.Date;
import java.util.Objects;

/**
 * One patient: id number, first name, last name, birth date and a one-character sex, plus a
 * numeric id that is assigned separately.
 */
public class ScanRecord {
    private long id;
    private String idNumber;
    private String firstName;
    private String lastName;
    private Date birthDate;
    /**
     * Boxed so it may be null; equals uses Objects.equals, which treats two nulls as matching.
     */
    private Character sex;

    public ScanRecord() {
    }

    public ScanRecord(String idNumber,
                      String firstName,
                      String lastName,
                      Date birthDate,
                      Character sex) {
        this.idNumber = idNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.sex = sex;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        // The checks run in order: null, then exact class, so an instance of a subclass never
        // matches, then identity, then field by field.
        if (o == null)
            result = false;
        else if (!o.getClass().equals(ScanRecord.class)) {
            result = false;
        } else if (o == this)
            result = true;
        else {
            ScanRecord that = (ScanRecord) o;
            // Objects.equals lets a null field match only null, and birth dates match only at the
            // same millisecond, since Date.equals compares the time values.
            result = Objects.equals(that.getIdNumber(), this.idNumber)
                    && Objects.equals(that.getSex(), this.sex)
                    && Objects.equals(that.getBirthDate(), this.birthDate)
                    && Objects.equals(that.getFirstName(), this.firstName)
                    && Objects.equals(that.getLastName(), this.lastName)
                    && that.getId() == this.id;
        }
        return result;
    }

    /**
     * Built from the same fields as equals, so equal records give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(idNumber, sex, birthDate, firstName, lastName, id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Date getBirthDate() {
        return this.birthDate;
    }

    public void setSex(Character sex) {
        this.sex = sex;
    }

    public Character getSex() {
        return this.sex;
    }

    /**
     * The folder the record's studies are saved under, named after the id as StudyDraft writes it.
     */
    public String getFolderName() {
        // Plain decimal with no padding: id 42 gives "42", id 0 gives "0".
        return Long.toString(id);
    }
}
