package com.brilator.app.persistence.entity;

import java.util.Arrays;
import java.util.Objects;

/**
 * Scan settings. The sizes array is kept as a private copy, so no caller shares it.
 */
public class ScanConfig {
    private long sequence;
    private int mode;
    private int flags;
    private int width;
    private String host;
    private int port;
    private int timeout;
    private int depth;
    private int count;
    private int limit;
    private int[] sizes;
    private int index;
    private int total;

    public ScanConfig() {
    }

    /**
     * Sequence, mode, flags and width are not taken here and start at 0.
     */
    public ScanConfig(String host,
                      int port,
                      int timeout,
                      int depth,
                      int count,
                      int limit,
                      int[] sizes,
                      int index,
                      int total) {

        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.depth = depth;
        this.count = count;
        this.limit = limit;
        // Copying keeps later changes to the caller's array out of this config. Sizes must be
        // non-null here.
        this.sizes = sizes.clone();
        this.index = index;
        this.total = total;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDepth() {
        return depth;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Hands out a copy so callers cannot change the stored array. If no sizes were ever set, it
     * returns an empty array rather than null.
     */
    public int[] getSizes() {
        if (sizes != null)
            return sizes.clone();
        return new int[0];
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public int getFlags() {
        return flags;
    }

    public int getMode() {
        return mode;
    }

    public int getWidth() {
        return width;
    }

    public long getSequence() {
        return sequence;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Same copy rule as the constructor: the passed array is not kept.
     */
    public void setSizes(int[] newSizes) {
        this.sizes = newSizes.clone();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Equal only to an object of exactly this class, with every field matching, sequence included.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null)
            result = false;
        else if (!o.getClass().equals(ScanConfig.class)) {
            result = false;
        } else if (o == this)
            result = true;
        else {
            ScanConfig that = (ScanConfig) o;
            // Arrays.equals compares sizes element by element, not by reference.
            result = that.getMode() == this.mode
                    && that.getIndex() == this.index
                    && Objects.equals(that.getHost(), this.host)
                    && that.getPort() == this.port
                    && that.getTimeout() == this.timeout
                    && that.getDepth() == this.depth
                    && that.getCount() == this.count
                    && that.getLimit() == this.limit
                    && Arrays.equals(that.getSizes(), this.getSizes())
                    && that.getTotal() == this.total
                    && that.getWidth() == this.width
                    && that.getFlags() == this.flags
                    && that.getSequence() == this.sequence;
        }
        return result;
    }

    /**
     * Built from the same fields as equals, so equal configs give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mode, index, host, port, timeout, depth, count, limit, Arrays.hashCode(getSizes()),
                total, width, flags, sequence);
    }
}
