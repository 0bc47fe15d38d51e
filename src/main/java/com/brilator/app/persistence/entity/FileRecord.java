package com.brilator.app.persistence.entity;

import java.util.Date;

/**
 * Plain holder of file metadata. With no constructor, strings and the date start null, revision
 * and size start 0.
 */
public class FileRecord {
    private long revision;
    private String fileName;
    private String extension;
    private String path;
    private String checksum;
    private String author;
    private String title;
    private Date createdAt;
    private String comment;
    /**
     * It does not override equals, so two records with the same values are still distinct.
     */
    private long size;

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getRevision() {
        return revision;
    }

    public String getFileName() {
        return fileName;
    }

    public String getComment() {
        return comment;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public long getSize() {
        return size;
    }
}
