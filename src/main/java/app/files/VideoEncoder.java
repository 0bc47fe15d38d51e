/*
 * Writes the image paths into a list file in the app cache, builds an FFmpeg argument string from
 * the frame rate, codec and container, loads the FFmpeg binary and runs the command. Each early
 * exit in this method calls onFailure and then onFinish. A command that starts reports back
 * through the library's handler.
 */
package app.files;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Joins image files into a video with FFmpeg's concat input and reports the outcome
 * through FrameCallback.
 */
public class VideoEncoder {
    /**
     * Selects the encoder arguments in the codec switch below.
     */
    public enum Codec {
        H264, HUFFYUV
    }

    /**
     * Each container carries the extension appended to videoPath, both for the existence check and
     * for the output argument.
     */
    public enum Container {
        MP4(".mp4"), AVI(".avi");

        private String extension;

        private Container(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    public static void encode(Context context, File[] imagesFiles, String videoPath, int fps, Codec codec, Container
            container, final FrameCallback callback) {
        // The file written is videoPath with the container's extension; an existing one is kept.
        File file = new File(videoPath + container.getExtension());
        if (file.exists()) {
            callback.onFailure("Video file already exists");
            callback.onFinish();
            return;
        }

        File outDir = file.getParentFile();
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        // Checked again because mkdirs can fail; the method then stops before writing anything.
        if (!outDir.exists()) {
            callback.onFailure("Could not create video dir");
            callback.onFinish();
            return;
        }

        // The list has a fixed name in the cache directory, so each call overwrites it, and the -i
        // argument below must name the same file.
        File imageList = new File(context.getCacheDir(), "imagesList.txt");

        StringBuilder imagesPath = new StringBuilder();

        // One concat entry is written per image, in array order, and that order is the frame
        // order.
        for (File image : imagesFiles) {
            imagesPath.append("file '")
                    .append(image.getPath())
                    .append("'\n");
        }

        try {
            FileOutputStream out = new FileOutputStream(imageList);
            OutputStreamWriter outWriter = new OutputStreamWriter(out);
            outWriter.write(imagesPath.toString());
            outWriter.flush();
            outWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure("Could not write the image list");
            callback.onFinish();
            return;
        }


        StringBuilder encodingSettings = new StringBuilder();
        // Options placed before -i apply to the input: the frame rate, PNG decoding of the images,
        // the concat demuxer, and -safe 0 so that absolute paths in the list are accepted.
        encodingSettings.append("-r ")
                .append(fps)
                .append(" -vcodec png")
                .append(" -f concat")
                .append(" -safe 0")
                .append(" -i ")
                .append(context.getCacheDir())
                .append("/")
                .append("imagesList.txt");

        switch (codec) {
            // libx264 with -crf 0 encodes losslessly, -an drops audio, and yuv420p sets the pixel
            // format. The trailing space separates the output path.
            case H264:
                encodingSettings.append(" -c:v libx264")
                        .append(" -crf 0")
                        .append(" -an")
                        .append(" -vf fps=")
                        .append(fps)
                        .append(",format=yuv420p ");
                break;

            case HUFFYUV:
                encodingSettings.append(" -c:v huffyuv")
                        .append(" -vf fps=")
                        .append(fps + " ");
                break;

            // The default branch repeats the H264 arguments.
            default:
                encodingSettings.append(" -c:v libx264")
                        .append(" -crf 0")
                        .append(" -an")
                        .append(" -vf fps=")
                        .append(fps)
                        .append(",format=yuv420p ");
                break;
        }

        // The output is videoPath plus the extension as one token. Because the string is split on
        // single spaces at execute, videoPath and the cache path must contain no spaces. For
        // example, fps 30 with H264 and MP4 gives "-r 30 -vcodec png -f concat -safe 0 -i
        // CACHE/imagesList.txt -c:v libx264 -crf 0 -an -vf fps=30,format=yuv420p /path/out.mp4".
        encodingSettings.append(videoPath);

        switch (container) {
            case AVI:
                encodingSettings.append(".avi");
                break;

            case MP4:
                encodingSettings.append(".mp4");
                break;

            default:
                encodingSettings.append(".mp4");
                break;
        }

        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        try {
            // A load failure signalled through this handler reports onFailure and onFinish. The
            // execute call below is still reached, since only the exception stops the method.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    callback.onFailure("FFmpeg binary could not be loaded");
                    callback.onFinish();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
            callback.onFailure("FFmpeg binary could not be loaded");
            callback.onFinish();
            return;
        }

        try {
            // Library results are forwarded: a failure message as it is, success without its
            // message, and finish. Start and progress events are ignored.
            ffmpeg.execute(encodingSettings.toString().split(" "), new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    callback.onFailure(message);
                }

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess();
                }

                @Override
                public void onFinish() {
                    callback.onFinish();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // The instance runs one command at a time. A second call while one is running only
            // sends this message and finishes.
            callback.onFailure("FFmpeg is already running");
            callback.onFinish();
        }
    }
}
