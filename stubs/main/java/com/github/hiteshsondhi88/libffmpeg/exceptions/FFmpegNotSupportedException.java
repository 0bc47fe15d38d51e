// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (com.github.hiteshsondhi88.libffmpeg):
// thrown by the FFmpeg stand-in's loadBinary when Debian's /usr/bin/ffmpeg is not there.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
