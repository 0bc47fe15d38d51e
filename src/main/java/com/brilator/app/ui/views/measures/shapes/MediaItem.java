package com.brilator.app.ui.views.measures.shapes;

import android.net.Uri;

import java.io.File;

import app.device.ScanConfig;
import app.navigation.Orientation;

/**
 * Represents a media item in the application, which can either be an image or a loop.
 */
public class MediaItem {
    private ScanConfig source;
    private Uri uri;
    private MediaType type;
    public static String imageLabel = "IMAGE";
    public static String loopLabel = "LOOP";

    /**
     * Constructor for the MediaItem class.
     *
     * @param uri    The URI of the media item.
     * @param source The ScanConfig associated with the media item.
     */
    public MediaItem(Uri uri, ScanConfig source) {
        this.source = source;
        this.uri = uri;
        // Fixed at construction: a directory is a LOOP, and anything else, including a missing
        // path, is an IMAGE.
        this.type = new File(uri.getPath()).isDirectory() ? MediaType.LOOP : MediaType.IMAGE;
    }

    /**
     * Retrieves the playable URI for the media item.
     *
     * @return URI of the media item. For loops, the first file in the directory is returned.
     */
    public Uri getPlayableUri() {
        // A loop directory must hold at least one entry. listFiles gives no guaranteed order, so
        // this is not necessarily the alphabetically first frame.
        return (this.type == MediaType.IMAGE) ? this.uri : Uri.parse("file://" + new File(this.uri.getPath()).listFiles()[0].getPath());
    }

    public int getDepth() {
        return this.source.getDepth();
    }

    public String getFileName() {
        return this.uri.getLastPathSegment();
    }

    public String getFrequency() {
        return this.source.getFrequency();
    }

    public Orientation getOrientation() {
        return this.source.getOrientation();
    }

    public float getMmPerPixel() {
        return this.source.getMmPerPixel();
    }

    public String getProbeName() {
        return this.source.getProbeName();
    }

    public ScanConfig getSource() {
        return this.source;
    }

    public int getItemCount() {
        // Counts every directory entry, not only frames.
        return (this.type == MediaType.IMAGE) ? 1 : new File(this.uri.getPath()).listFiles().length;
    }

    public MediaType getType() {
        return this.type;
    }

    public Uri getUri() {
        return this.uri;
    }

    /**
     * Enum representing the type of a media item.
     */
    public enum MediaType {
        /**
         * Labels are read from the static fields once, when the enum initializes; reassigning
         * those fields later does not change toString.
         */
        IMAGE(imageLabel),
        LOOP(loopLabel);

        private final String label;

        MediaType(String label) {
            this.label = label;
        }

        /**
         * Returns the string representation of the media type.
         *
         * @return The label associated with the media type.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
