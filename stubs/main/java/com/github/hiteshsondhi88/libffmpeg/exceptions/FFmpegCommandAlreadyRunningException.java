// Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException (com.github.hiteshsondhi88.libffmpeg):
// thrown by the FFmpeg stand-in's execute while an earlier command still runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
