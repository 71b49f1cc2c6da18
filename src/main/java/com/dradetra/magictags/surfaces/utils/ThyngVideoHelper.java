package com.dradetra.magictags.surfaces.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * A class for tagging and manipulation of Video content.
 */
public class ThyngVideoHelper {
    public static final String TAG = ThyngVideoHelper.class.getSimpleName();

    /**
     * Marker in a video URL after which encoded chroma-key parameters follow up to ".mp4".
     */
    public static final String CHROMA_KEY_TAG = "_THCHROMA";

    public static final String CHROMA_KEY_RED = "_RED";
    public static final String CHROMA_KEY_GREEN = "_GRE";
    public static final String CHROMA_KEY_BLUE = "_BLU";
    public static final String CHROMA_KEY_SENSITIVITY = "_SEN";
    public static final String CHROMA_KEY_SMOOTHNESS = "_SMO";

    /**
     * Optional minus, optional integer part, optional dot, then at least one digit, so "0.1", ".5"
     * and "-2" match; exponents do not.
     */
    private static final String FLOAT_REGEX_PATTERN = "([-]?[0-9]*\\.?[0-9]+)";
    /**
     * Defines a color and two ranges in which we can replace this color with transparency.
     */
    public static class ChromaKey {
        Vector3 colorToReplace;
        float colorThreshold;
        float colorSmoothing;

        public ChromaKey(Vector3 colorToReplace, float colorThreshold, float colorSmoothing) {
            this.colorToReplace = colorToReplace;
            this.colorThreshold = colorThreshold;
            this.colorSmoothing = colorSmoothing;
        }

        public ChromaKey(float red, float green, float blue, float colorThreshold, float colorSmoothing) {
            this.colorToReplace = new Vector3(red, green, blue);
            this.colorThreshold = colorThreshold;
            this.colorSmoothing = colorSmoothing;
        }

        public Vector3 getColorToReplace() {
            return colorToReplace;
        }

        public void setColorToReplace(Vector3 colorToReplace) {
            this.colorToReplace = colorToReplace;
        }

        public float getColorThreshold() {
            return colorThreshold;
        }

        public void setColorThreshold(float colorThreshold) {
            this.colorThreshold = colorThreshold;
        }

        public float getColorSmoothing() {
            return colorSmoothing;
        }

        public void setColorSmoothing(float colorSmoothing) {
            this.colorSmoothing = colorSmoothing;
        }
    }

    /**
     * The lock is created but not acquired; the caller must call acquire() and release() on it.
     */
    public static PowerManager.WakeLock createWakeLock (final Context context, final String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    /**
     * Returns the target path, or null on any failure, which is only logged. A name already
     * present per FileHelper.fileExist returns the path without writing, but only after the HTTP
     * 200 check has already made a request.
     */
    public static String saveVideoFromUrlToFile(Context context, String videoUrlPath, String thyngVideoPath) {
        String resultVideoFileName = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(videoUrlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Expect HTTP 200 Ok, so we don't mistakenly save error report
            // instead of the file
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage());
            }

            // The local file name is the last path part of the URL, so two URLs ending in the same
            // name share one file.
            String outputVideoName = FileHelper.getFileNameFromPath(videoUrlPath);
            if (FileHelper.fileExist(context, outputVideoName)) {
                resultVideoFileName = thyngVideoPath + "/" + outputVideoName;
                return resultVideoFileName;
            } else {

                String downloadedFilePath = thyngVideoPath + "/" + outputVideoName;
                // Open local file writer
                inputStream = urlConnection.getInputStream();
                // The data goes to a part file that takes this path only when complete, so a
                // failed transfer leaves no partial file here.
                outputStream = new FileOutputStream(downloadedFilePath + ".part");

                // Write the downloaded file to our new name/path
                writeVideoToFile(inputStream, outputStream);
                new File(downloadedFilePath + ".part").renameTo(new File(downloadedFilePath));
                resultVideoFileName = downloadedFilePath;

            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Exception ignored) {
            }
        }
        return resultVideoFileName;
    }

    /**
     * Caches a Thyng video
     *
     * @param context               The context related to this operation.
     * @param videoUrlPath          The fully qualified url of the Thyng video.
     *
     * @return                      The fully qualified filename of the cached file.
     *                              Can be NULL if cache fails.
     */
    public static String cacheVideoTextureFromUrl(final Context context, final String videoUrlPath) {
        // Returns the cached path, or null on a non-200 response or any exception. An existing
        // file of that name is returned without downloading.
        try {

            String cachedVideoDirectory = FileHelper.getVideoCacheFolder(context).toString();

            URL url = new URL(videoUrlPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());

            String outputVideoName = FileHelper.getFileNameFromPath(videoUrlPath);
            String cachedFileNameAndPath = cachedVideoDirectory + "/" + outputVideoName;
            File localFileCheck = new File(cachedFileNameAndPath);

            // Only existence is checked; a download is written to a part file that takes the
            // cache path only when complete, so an interrupted one is fetched again.
            // When the file exists, the connection is not disconnected here.
            if (!localFileCheck.exists()) {
                // input stream to read file
                InputStream input = connection.getInputStream();

                // Open file descriptor for writing
                OutputStream output = new FileOutputStream(cachedFileNameAndPath + ".part");
                writeVideoToFile(input, output);
                output.close();
                input.close();
                new File(cachedFileNameAndPath + ".part").renameTo(localFileCheck);

                connection.disconnect();
            }

            return cachedFileNameAndPath;
        } catch (IOException e) {
            Timber.e(e, "IO exception fetching remote video texture!");
        } catch (Exception e) {
            Timber.e(e, "Exception fetching remote video texture!");
        }

        return null;
    }

    /**
     * Caches a video texture based on a path to a local file.
     *
     * @param context           The context related to this operation.
     * @param videoPath         A source file path.
     * @param videoFileName     The ultimate file name of the source.
     * @return The fully qualified filename of the cached file.
     * Can be NULL if cache fails.
     */
    public static String cacheVideoFileFromPath(final Context context, final String videoPath, final String videoFileName) {
        String cachedFileNameAndPath = null;
        File cachedFile;
        try {
            // Copy the video into the cache only if it isn't there yet
            cachedFile = new File(FileHelper.getVideoCacheFolder(
                    context).toString() + File.separator + videoFileName);
            // A zero-length file is treated as missing and recopied, so a copy that failed before
            // writing any data gets retried.
            if (!cachedFile.exists() || cachedFile.length() <= 0) {
                cachedFile.createNewFile();
                InputStream input = new FileInputStream(videoPath);
                OutputStream output = new FileOutputStream(cachedFile);
                writeVideoToFile(input, output);
                output.close();
                input.close();
            }
            // Set only after a successful copy or when a cached file already exists; any exception
            // leaves the result null.
            cachedFileNameAndPath = cachedFile.toString();
        } catch (IOException e) {
            Timber.e(e, "IO exception generation resized bitmap!");
        } catch (Exception e) {
            Timber.e(e, "Exception generation resized bitmap!");
        }

        return cachedFileNameAndPath;
    }

    /**
     * Write a video stream to a file on disk.
     *
     * @param inputStream       The InputStream used to retrieve the video data.
     * @param outputStream      The OutputStream to write the video to.
     * @throws Exception        An exception thrown if operation failed.
     */
    public static void writeVideoToFile(InputStream inputStream, OutputStream outputStream) throws Exception {
        // Both streams are closed on success; on failure they stay open and the caller must close
        // them.
        if (outputStream == null || inputStream == null) {
            throw new IOException("Valid input/output streams are required!");
        }

        try {
            byte[] buffer = new byte[4 * 1024]; // or other buffer size
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * Generates a thumbnail bitmap based on the video file name
     * @param fileNameAndPath       Video file path
     * @return                      Bitmap of the video thumbnail (NULL is fail)
     */
    public static Bitmap generateThumbnailFromVideoFile(String fileNameAndPath) {
        Bitmap thumbnail = null;
        try {
            // MINI_KIND asks for the small thumbnail size. A null return from the platform is
            // passed through.
            thumbnail = ThumbnailUtils.createVideoThumbnail(fileNameAndPath, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            Timber.e(e, "Error creating thumbnail from stored video file!");
        }
        return thumbnail;
    }

    /**
     * Checks to see if we have encoded Chroma_Key values in a URL
     *
     * @param url   The url checked for key values.
     * @return      TRUE if we have tags, FALSE if none.
     */
    public static boolean urlHasChromaKey(String url) {
        return !TextUtils.isEmpty(url) && url.contains(CHROMA_KEY_TAG);
    }

    /**
     * Derives a Chroma Key from a tagged URL.
     *
     * @param url   The url checked for key values.
     * @return      The populated Chroma Key from the URL.
     */
    public static ChromaKey extractChromaKeyFromUrl(String url) {
        ChromaKey chromaKey = null;
        if (urlHasChromaKey(url)) {
            // _RED0.1_GRE0.2_BLU0.2_SEN0.01_SMO0.02
            try {
                String chromaString = url.substring(url.lastIndexOf(CHROMA_KEY_TAG) + CHROMA_KEY_TAG.length(), url.indexOf(".mp4"));
                float red = findSingleFloatInString(CHROMA_KEY_RED + FLOAT_REGEX_PATTERN, chromaString);
                float green = findSingleFloatInString(CHROMA_KEY_GREEN + FLOAT_REGEX_PATTERN, chromaString);
                float blue = findSingleFloatInString(CHROMA_KEY_BLUE + FLOAT_REGEX_PATTERN, chromaString);
                float sensitivity = findSingleFloatInString(CHROMA_KEY_SENSITIVITY + FLOAT_REGEX_PATTERN, chromaString);
                float smoothness = findSingleFloatInString(CHROMA_KEY_SMOOTHNESS + FLOAT_REGEX_PATTERN, chromaString);
                chromaKey = new ChromaKey(red, green, blue, sensitivity, smoothness);
            } catch (Exception e) {
                Timber.e("Error extracting Chroma_Key values!");
            }
        }

        return chromaKey;
    }

    /**
     * Extracts a float value based on regex and source string.
     *
     * @param regex         The regex expression to extract the floating point value.
     * @param sourceText    The source text the float is expected to be extracted from.
     * @return              The extracted float value.
     */
    public static float findSingleFloatInString(String regex, String sourceText) throws Exception {
        // Returns 0 when the pattern does not match or the text cannot be parsed, so absent and
        // zero values look the same.
        float extractedFloat = 0.0f;
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(sourceText);

            // Only the first match is used; the pattern's one group holds the number after the
            // prefix.
            if (matcher.find() && matcher.groupCount() > 0) {
                String payload = matcher.group(1);
                extractedFloat = Float.valueOf(payload);
            }
        } catch (NumberFormatException e) {
            Timber.e("Error converting Chroma_Key values!");
        }
        return extractedFloat;
    }

}
