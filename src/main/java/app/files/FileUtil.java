package app.files;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

/**
 * Static file helpers. Most report failure through a boolean or null result and log or print
 * exceptions instead of throwing them.
 */
public class FileUtil {

    public static String TAG = "b.d.a.e.b";

    /**
     * Attempts to delete a file regardless of whether it is an empty directory, a directory with files,
     * or an individual file. The decision is made and performed recursively.
     *
     * @return {@code true} if delete operation is completed successfully on every file,
     * {@code false} if one or more files could not be deleted.
     */
    private static boolean deleteRecursively(File file) throws FileNotFoundException {
        // A missing file throws instead of returning false. clearCache catches this for each
        // entry.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        boolean ret = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // An unreadable directory lists nothing, and it cannot be emptied.
            if (files == null) {
                return false;
            }
            for (File f : files) {
                // Short-circuits: after the first failed child, the remaining siblings are not
                // attempted. The directory itself is then kept.
                ret = ret && deleteRecursively(f);
            }
        }
        // A directory is deleted last, after its children, because File.delete fails on a
        // non-empty directory.
        return ret && file.delete();
    }

    private static void createParentDirs(File file) {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored. A failure only shows up when the file is opened.
            parent.mkdirs();
        }
    }

    /**
     * Sums up the sizes of all files in the directory tree starting at {@code directory}.
     *
     * @param directory Directory to measure.
     * @return total size in bytes
     */
    public static long folderSize(File directory) {
        long length = 0;

        //list files and then move through them
        File[] files = directory.listFiles();
        // A broken link or an unreadable directory lists nothing and adds nothing.
        if (files == null) {
            return length;
        }
        // Anything that is not a regular file is treated as a directory and recursed into.
        for (File file : files) {
            if (file.isFile()) {
                length += file.length();
            }
            else {
                length += folderSize(file);
            }
        }
        return length;
    }

    /**
     * Generates byte array from file
     *
     * @return byte[] representation of file
     */

    public static byte[] readBytes(File file) {
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) file.length()];

        // Errors are printed rather than thrown. The caller always gets an array of file.length()
        // bytes.
        try {
            // Open in File
            FileInputStream in = new FileInputStream(file);

            try {
                // Read in the bytes
                in.read(bytes);
            } finally {
                in.close();
            }
        } catch(Exception e) {
                e.printStackTrace();
        }

        return bytes;
    }

    private static boolean copyDirectory(File source, File target){
        if (!target.exists()) {
            target.mkdirs();
        }

        File[] files = source.listFiles();
        // listFiles returns null when source is not a readable directory, and the copy then
        // reports false.
        if (files != null) {
            for (final File f : files) {
                final File t = new File(target.getAbsolutePath() +
                        File.separator + f.getName());
                final boolean result = f.isDirectory() ? copyDirectory(f, t) : copyFile(f, t);
                // Stops at the first failed entry. Files already copied stay in target.
                if (result == false) {
                    return false;
                }
            }
        }else {
            return false;
        }

        return true;
    }

    /**
     * Copies the file or directory at {@code source} to {@code target}.
     * For a single file, missing parent directories of {@code target} are created.
     *
     * @param source Path to the file which will be copied. It should be either a file or a directory. Cannot be {@code null}.
     * @param target Path to the resulting copy. Cannot be {@code null}.
     * @return {@code true} if operation has been successful, {@code false} otherwise.
     */
    public static boolean copy(File source, File target) {
            if (source.isDirectory()) {
                return copyDirectory(source, target);
            }

            createParentDirs(target);
            return copyFile(source, target);
    }

    /**
     * Attempts to copy the bitmap to a destination directory named "draft" and subsequently returns the resulting produced File.
     *
     * @return (bitmap_hash) The returned File will have the same name as the hash of the bitmap you provide. Null otherwise.
     */

    public static File saveDraft(Context context, Bitmap bitmap) {
        // Drafts live under the cache directory, so clearCache removes them as well.
        File draftDirectory = new File(context.getCacheDir() + "/draft");

        //Make whatever directory necessary to house this if it doesn't already exist
        if (!draftDirectory.exists()) {
            if (!draftDirectory.mkdirs()) {
                return null;
            }
        }

        //Create the actual file
        File draftFile = new File(context.getCacheDir() + "/draft", Integer.toString(bitmap.hashCode()));

        //Write data from bitmap to this file, and return it if it worked, null otherwise
        if (saveBitmap(draftFile, bitmap)) {
            return draftFile;
        } else {
            return null;
        }
    }

    /**
     * Deletes everything inside the app's cache directory.
     *
     * @param context The context in which the file operations will be taken out.
     */
    public static void clearCache(Context context) {
        // Only the entries are deleted; the cache directory itself stays.
        File appCacheDirectory = context.getCacheDir();
        File[] filesInAppCache = appCacheDirectory.listFiles();
        if (filesInAppCache != null) {
            for (File file : filesInAppCache) {
                try {
                    // The result is ignored, so an entry that was only partly deleted is not
                    // reported.
                    deleteRecursively(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the contents of a byte stream to a file
     *
     * @param outputStream - a ByteArrayOutputStream
     * @param directory - a directory path
     * @param fileName - file name with extension
     *
     * @return true if output stream is successfully written to file, false if an exception has been thrown or the file couldn't be created
     */
    public static boolean writeStream(ByteArrayOutputStream outputStream, String directory, String fileName) {

        //Create the directory if it doesn't exist yet
        File newDir = new File(directory);

        if (!newDir.exists()) {
            if (!newDir.mkdirs()) {
                Logger.logErrorMessage("FileUtil", "can not create directory");
                return false; //Can't create the non existing folder
            }
        }

        try {
            File newFile = new File(directory, fileName);
            // false truncates, so an existing file with this name is overwritten.
            FileOutputStream fos = new FileOutputStream(newFile, false);

            try {
                //Actually write the stream to our file
                outputStream.writeTo(fos);
                fos.flush();
            } finally {
                fos.close();
            }

            //Success!
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete a folder or file from device
     *
     * @param file - a File object
     *
     * @return true if the file was deleted, false if it could not be deleted
     */

    public static boolean deleteFile(File file) {
        // Children are deleted first so the directory delete can succeed. Only the final delete
        // decides the result; child failures are not checked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // An unreadable directory lists nothing; its own delete then fails.
            if (files != null) {
                for (File child : files) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies a file from one location to another
     *
     * @param src - a File object
     * @param dst - a File object
     *
     * @return true if file is copied and false if file could not be copied
     */

    public static boolean copyFile(File src, File dst) {
        try {
            if (src.exists()) {
                if (!dst.getParentFile().exists()) {
                    dst.getParentFile().mkdirs();
                }

                InputStream inputStream = new FileInputStream(src);
                try {
                    OutputStream ouptutStream = new FileOutputStream(dst);
                    try {
                        byte[] buf = new byte[1024];
                        int len = inputStream.read(buf);
                        // read returns -1 at end of file, which ends the loop. Data moves in 1 KiB chunks.
                        while (len > 0) {
                            ouptutStream.write(buf, 0, len);
                            len = inputStream.read(buf);
                        }
                    } finally {
                        ouptutStream.close();
                    }
                } finally {
                    inputStream.close();
                }

                return true;
            } else {
                Logger.logErrorMessage("FileUtil::copyFile", src + " does not exist");
                return false;
            }
        } catch (IOException e) {
            Logger.logError(TAG, "IO Error", e);
            return false;
        }
    }

    /**
     * Copies a file from one location to another by filepath
     *
     * @param src - a File path
     * @param dst - a File path
     *
     * @return true if file is copied
     */

    public static boolean copyFileByPath(String src, String dst) {
        File srcFile = new File(src);
        File dstFile = new File(dst);

        //If it's a folder path, don't bother
        if ((srcFile.isDirectory()) || (dstFile.isDirectory()))
            return false;

        File dstParent = dstFile.getParentFile();

        //If parent doesn't exist, make it
        if (!dstParent.exists())
            dstParent.mkdirs();

        //If this succeeded copy it.
        if (dstParent.exists()) {
            return copyFile(srcFile, dstFile);
        }

        return false;
    }

    /**
     * Write image to chosen file via a Bitmap
     * @param file - a file
     * @param bitmap - a Bitmap
     * @return true if the image is created and false if an exception has been thrown
     */

    private static boolean saveBitmap(File file, Bitmap bitmap) {
        if (file.exists()) {
            // An existing file has to be removed first. If it cannot be removed, nothing is
            // written.
            if (!file.delete()) return false;
        }

        try {
            FileOutputStream outputStream;

            outputStream = new FileOutputStream(file);

            // JPEG at quality 100. The file name has no extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.flush();
            outputStream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Collects the directory tree or individual file (or files) rooted at source into the passed List of {@code File} objects.
     *
     * @param source Source of the files. Cannot be {@code null}.
     * @param output List that should be filled with the collected files. Function will go down the directory tree,
     *               so every file inside will be added to the {@code output}. Cannot be {@code null}.
     */
    public static void collectFiles(File source, List<File> output) {
        File node;
        // An explicit stack replaces recursion, so deep trees do not grow the call stack. Output
        // follows pop order, not a sorted order.
        Stack<File> nodes = new Stack<>();
        nodes.push(source);
        while (!nodes.isEmpty()) {
            node = nodes.pop();
            // Only regular files are collected, never directories.
            if (node.isDirectory()) {
                File[] files = node.listFiles();
                // An unreadable directory lists nothing and is skipped.
                if (files != null) {
                    for (File file: files) {
                        nodes.push(file);
                    }
                }
            } else if (node.isFile()) {
                output.add(node);
            }
        }
    }

    public static int totalSizeMb(List<File> files){
        long result = 0;
        if(files!=null){
            for(File file : files){
                result += file.length();
            }
        }
        // Integer division truncates. For example, 3,145,727 bytes gives 2, and a null list gives
        // 0.
        result /= 1024*1024;
        return (int) result;
    }
}
