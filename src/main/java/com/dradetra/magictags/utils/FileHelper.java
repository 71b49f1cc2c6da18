package com.dradetra.magictags.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.surfaces.mesh.ThyngComplexMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;
import com.dradetra.magictags.utils.io.LoaderTask;
import com.dradetra.magictags.utils.services.collada.loader.ColladaLoader;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Helper methods to manage file operations (e.g. fetch, store, purge, etc.)
 */

public class FileHelper {

    // Log cat tag
    public static final String TAG = FileHelper.class.getSimpleName();

    public static final String ZIP_EXTENSION = ".zip";

    public static final String CACHE_FOLDER_BITMAP    = "thyng_texture_cache";
    public static final String CACHE_FOLDER_OBJ       = "thyng_obj_cache";
    public static final String CACHE_FOLDER_ANIMATION = "thyng_animation_cache";
    public static final String CACHE_FOLDER_VIDEO     = "thyng_video_cache";
    public static final String CACHE_FOLDER_IMAGE_TARGETS = "thyng_image_target_cache";
    public static final String CACHE_FOLDER_MEDIA     = "thyng_media_cache";
    public static final String CACHE_FOLDER_TEMP      = "thyng_temp_cache";

    public static boolean fileExist(Context appContext, String filePath) {
        if (appContext == null || TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            // Resolves filePath inside the app's private files directory, so it must be a bare
            // file name or relative path, not an absolute path.
            File file = appContext.getFileStreamPath(filePath);
            // A zero-length file counts as missing, so an empty file left by an interrupted
            // download is treated as not present.
            return (file.exists() && file.length() > 0);
        }
    }

    /**
     * Returns true if the file for a given asset/element is in the local (internal) cache storage,
     * false otherwise.
     *
     * @param assetGuid The GUID for the asset element to be checked.
     * @return true if a file for the selected asset element already exists.
     */
    public static boolean fileExistInCache(Context context, String assetGuid) {
        if (context == null || TextUtils.isEmpty(assetGuid)) {
            return false;
        } else {
            // Only the video cache folder is checked here. Unlike fileExist, a zero-length file
            // still counts as cached.
            File cachedFile = new File(getVideoCacheFolder(context), assetGuid);
            return cachedFile.exists();
        }
    }

    /**
     * Simple utility to retrieve the pure file name from the URL.
     *
     * @param filePath The full file path
     * @return The pure file name.
     */
    public static String getFileNameFromPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        } else {
            int index = filePath.lastIndexOf("/");
            return filePath.substring(index + 1);
        }
    }

    public static boolean deleteFileByPath(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Timber.e("Error deleting asset, file path was empty!");
            return false;
        } else {
            // Unlike deleteFileByName, this takes an absolute or working-directory path and
            // ignores context. It returns false when the file is missing or is a non-empty
            // directory.
            File assetFile = new File(filePath);
            return assetFile.delete();
        }
    }


    public static boolean deleteFileByName(Context context, String assetFileName) {
        if (TextUtils.isEmpty(assetFileName)) {
            Timber.e("Error deleting asset, filename was empty!");
            return false;
        } else {
            // Context.deleteFile only resolves names inside the app's private files directory, and
            // a name containing a path separator throws IllegalArgumentException.
            boolean result = context.deleteFile(assetFileName);
            if (!result) {
                Timber.e("Error deleting asset: " + assetFileName);
            }
            return result;
        }
    }


    /**
     * Checks is an asset details identifier references a ZIP archive or not (based on the *.zip
     * extension).
     *
     * @return true when the URL points to a ZIP file, false otherwise.
     */
    public static boolean isZipFile(String assetGuid) {
        if (TextUtils.isEmpty(assetGuid)) {
            Timber.e("Error checking for ZIP extension, filename was empty!");
            return false;
        } else {
            // Case-insensitive, so "MODEL.ZIP" matches. The check only looks at the suffix, so a
            // query string after ".zip" makes it fail.
            return assetGuid.toLowerCase().endsWith(ZIP_EXTENSION);
        }
    }


    /**
     * Retrieve a Wavefront OBJ file from a streaming URI, the object is then returned as a ThyngMeshObject
     * holding parsed vertex, texture and normal data. The error state is return as a null object.
     *
     * @param objectFileUrl The URL on the web host that points to the object .obj file.
     * @return Vertex normal and texture data from parsed OBJ file.
     */

    public static ThyngMeshObject fetchOBJFileFromUrl(Context context, String objectFileUrl) {
        Obj objectFile;
        ThyngMeshObject objOnline;
        InputStream objInputStream = null;

        try {
            // Returns null on failure, which makes new File(null) throw a NullPointerException.
            // The generic catch below turns that into a null result.
            String objFilePath = cacheOBJFileFromUrl(context, objectFileUrl);
            File file = new File(objFilePath);
            objInputStream = new FileInputStream(file);
            objectFile = ObjReader.read(objInputStream);

            // convertToRenderable gives each vertex a single index shared by its position, texture
            // coordinate and normal. Triangulating afterwards ensures every face has exactly 3
            // indices, which matches the index stride of 3 used below.
            objectFile = ObjUtils.convertToRenderable(objectFile);

            objectFile = ObjUtils.triangulate(objectFile);

            // Meshes above this vertex count are handled by the complex mesh object
            if (objectFile.getNumVertices() <= 65000){
                // ThyngMeshObject gets flat arrays with 2 floats per texture coordinate and 3
                // indices per triangle.
                objOnline = new ThyngMeshObject(ObjData.getVertices(objectFile), ObjData.getNormals(objectFile), ObjData.getTexCoords(objectFile, 2), ObjData.getFaceVertexIndices(objectFile, 3));
                objOnline.setNumVertex(objectFile.getNumVertices());
                objOnline.setNumFaces(objectFile.getNumFaces());
            }
            else {
                // The complex mesh takes the whole Obj and uses the application singleton, not the
                // passed context.
                objOnline = new ThyngComplexMeshObject(AnalyticsApplication.getInstance(),objectFile);
            }
        } catch (IOException ioe) {
            objOnline = null;
            Timber.e(ioe, "IO exception fetching remote 3D object asset!");
        } catch (Exception e) {
            objOnline = null;
            Timber.e(e, "Exception fetching remote 3D object asset!");
        }

        return objOnline;
    }

    /**
     * Retrieve a Wavefront OBJ file from the Assets folder, the object is then returned as a ThyngMeshObject
     * holding parsed vertex, texture and normal data. The error state is return as a null object.
     *
     * @param objFileName The name of the OBJ file that resides in the Assets Folder
     * @return 3D object model from parsed OBJ file.
     */

    public static ThyngMeshObject fetchOBJFileFromAssets(Context context, String objFileName) {

        ThyngMeshObject objLocalMesh;

        try {

            // AssetManager.open throws IOException for a missing asset rather than returning null,
            // so a missing file reaches the IOException catch below.
            InputStream inputStream = context.getAssets().open(objFileName);

            if (inputStream == null){
                Timber.e("InputStream is null while fetching obj from Assets");
                return null;
            }

            Obj objectFile = ObjReader.read(inputStream);
            objectFile = ObjUtils.convertToRenderable(objectFile);
            objectFile = ObjUtils.triangulate(objectFile);
            objLocalMesh = new ThyngMeshObject(ObjData.getVertices(objectFile), ObjData.getNormals(objectFile), ObjData.getTexCoords(objectFile, 2), ObjData.getFaceVertexIndices(objectFile, 3));
            objLocalMesh.setNumVertex(objectFile.getNumVertices());
            objLocalMesh.setNumFaces(objectFile.getNumFaces());

            // The stream is only closed on the success path. An exception while parsing skips this
            // line.
            inputStream.close();

        } catch (IOException ioe) {
            objLocalMesh = null;
            Timber.e(ioe, "Exception fetching Local 3D object from asset folder!");
        } catch (Exception e) {
            objLocalMesh = null;
            Timber.e(e, "Exception fetching Local 3D object from asset folder!");
        }

        return objLocalMesh;
    }


    /**
     * Retrieve a PNG/JPG texture for an OBJ file from a streaming URI, the texture is then returned
     * as an Android Bitmap object. The error state is return as a null object.
     *
     * @param textureMapUrl The URL on the web host that points to the texture map .png file.
     *
     * @return Bitmap object for the image texture file.
     */
    public static Bitmap fetchTextureMapFromUrl(String textureMapUrl) {
        Bitmap objTexture;
        URL objTextureUrl;
        URLConnection objTextConnection;
        InputStream objTextureInputStream = null;

        try {
            objTextureUrl = new URL(textureMapUrl);

            objTextConnection = objTextureUrl.openConnection();
            objTextureInputStream = objTextConnection.getInputStream();

            // decodeStream returns null, without throwing, when the data is not a decodable image.
            // Callers must therefore handle null even when no exception was logged.
            objTexture = BitmapFactory.decodeStream(objTextureInputStream);

        } catch (IOException ioe) {
            objTexture = null;
            Timber.e(ioe, "IO exception fetching remote texture image!");
        } catch (Exception e) {
            objTexture = null;
            Timber.e(e, "Exception fetching remote texture image!");
        }

        return objTexture;
    }

    public static void fetchColladaFileFromUrl(Context context, String animFileUrl, LoaderTask.LoaderTaskCallback callback) {
        InputStream zipInputStream;

        try {

            String animCacheDir = getAnimationCacheFolder(context).toString();
            String animFileName = getFileNameFromPath(animFileUrl);
            String downloadedFilePath = animCacheDir + File.separator + animFileName;
            File downloadFile = new File(downloadedFilePath);

            // A non-empty file in the animation cache skips the download entirely. The cache key
            // is only the file name taken from the URL, so two URLs ending in the same name share
            // one cached file.
            if (downloadFile.exists() && downloadFile.length() > 0) { // already cached, load it directly
                ColladaLoader.loadAsync(context,downloadFile.toString(),callback);
            } else {
                String zipFileUrl = animFileUrl + ZIP_EXTENSION; // the animation is served as a ZIP archive
                URL objAnimUrl = new URL(zipFileUrl); //url of compressed asset
                zipInputStream = objAnimUrl.openStream();
                // Files are extracted straight into the animation cache, so the path built above
                // exists for the next call, assuming the archive's entry carries the same name.
                List<String> unzippedFiles = unzip(zipInputStream, animCacheDir);

                if (unzippedFiles != null && !unzippedFiles.isEmpty()) { // if unzipped and not empty
                    // Only the first extracted file is loaded, so the archive's first
                    // non-directory entry is expected to be the Collada file.
                    ColladaLoader.loadAsync(context, unzippedFiles.get(0), callback);
                } else {
                    Timber.e("Exception fetching compressed animation file!");
                    callback.onLoadError(new IOException("Exception fetching compressed animation file!"));
                }
            }
        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception fetching remote animation file!");
            callback.onLoadError(ioe);
        } catch (Exception e) {
            Timber.e(e, "Exception fetching remote animation file!");
            callback.onLoadError(e);
        }
    }

    public static String cacheOBJFileFromUrl(Context appContext, String objFileUrl) {
        String filePath = null;
        URL objUrl;
        OutputStream objOutputStream = null;
        URLConnection objConnection = null;
        InputStream objInputStream = null;

        try {
            String fileName = getFileNameFromPath(objFileUrl);
            File outputFile = new File(getOBJFileCacheFolder(appContext).toString() + File.separator + fileName);

            // A non-empty cached file is reused without revalidation, so a changed file on the
            // server under the same name is never fetched again.
            if (outputFile.exists() && outputFile.length() > 0) { // OBJ file already cached
                filePath = outputFile.toString();
            } else {
                // The download goes to a temporary file in the same folder, renamed into place
                // only once complete, so a failed or cut-off download leaves nothing cached and
                // the next call retries.
                File partFile = new File(outputFile + ".part");
                partFile.createNewFile();

                objUrl = new URL(objFileUrl);
                objConnection = objUrl.openConnection();

                objInputStream = objConnection.getInputStream();
                objOutputStream = new FileOutputStream(partFile);

                // writeToFile already closes both streams. The close calls after it repeat the
                // close on streams that are already closed.
                writeToFile(objInputStream, objOutputStream);
                // file is cached after fetching
                objOutputStream.close();
                objInputStream.close();
                partFile.renameTo(outputFile);

                filePath = outputFile.toString();
            }

        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception storing local OBJ mesh file!");
        } catch (Exception e) {
            Timber.e(e, "Exception storing local OBJ mesh file!");
        }
        // Return the full file path, or null on failure.
        return filePath;

    }

    /**
     * Retrieve a PNG/JPG texture for an OBJ file from a streaming URI and store it in the local
     * texture cache. The error state is return as a null object.
     *
     * @param textureMapUrl The URL on the web host that points to the texture map .png file.
     *
     * @return The full path to the local file.
     */
    public static String cacheTextureMapFromUrl(Context context, String textureMapUrl) {
        String filePath = null;
        URL objTextureUrl;
        URLConnection objTextConnection;
        OutputStream objTextureOutputStream = null;
        InputStream objTextureInputStream = null;

        try {
            String fileName = getFileNameFromPath(textureMapUrl);
            File outputFile = new File(getBitmapCacheFolder(context).toString() + File.separator + fileName); // file in caching dir

            if (outputFile.exists() && outputFile.length() > 0) { //tex file existed in caching directory
                filePath = outputFile.toString();
            } else {
                // Same temporary-file pattern as the OBJ cache: a failed or cut-off download
                // leaves nothing cached, so it is retried on the next call.
                File partFile = new File(outputFile + ".part");
                partFile.createNewFile();

                objTextureUrl = new URL(textureMapUrl);

                objTextConnection = objTextureUrl.openConnection();
                objTextureInputStream = objTextConnection.getInputStream();

                objTextureOutputStream = new FileOutputStream(partFile);

                writeToFile(objTextureInputStream, objTextureOutputStream);
                objTextureOutputStream.close();
                objTextureInputStream.close();
                partFile.renameTo(outputFile);

                filePath = outputFile.toString();
            }

        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception storing local texture image!");
        } catch (Exception e) {
            Timber.e(e, "Exception storing local texture image!");
        }

        // Return the full file path, or null on failure.
        return filePath;
    }

    /**
     * Retrieve a Thyng image target file from a streaming URI, the bitmap is then returned
     * as a file path to be used as an image target by the tracking system. If it exists,
     * the cached file path is returned.
     *
     * @param imageTargetUrl The URL on the web host that points to the image target .png file.
     * @return The full path to the local file.
     */
    public static String cacheImageTargetFromUrl(Context context, String imageTargetUrl) throws Exception {
        String filePath;
        URL bitmapUrl;
        URLConnection bitmapConnection;
        OutputStream bitmapOutputStream;
        InputStream bitmapInputStream;

        String fileName = getFileNameFromPath(imageTargetUrl);
        File outputFile = new File(getImageTargetCacheFolder(context).toString() + File.separator + fileName); // file in caching dir

        if (outputFile.exists() && outputFile.length() > 0) { // file existed in image target caching directory
            filePath = outputFile.toString();
        } else {
            // written to a temporary file, renamed into place once complete
            File partFile = new File(outputFile + ".part");
            partFile.createNewFile();
            bitmapUrl = new URL(imageTargetUrl);
            bitmapConnection = bitmapUrl.openConnection();
            bitmapInputStream = bitmapConnection.getInputStream();
            bitmapOutputStream = new FileOutputStream(partFile);
            // file cached after writing
            writeToFile(bitmapInputStream, bitmapOutputStream);
            bitmapOutputStream.close();
            bitmapInputStream.close();
            partFile.renameTo(outputFile);
            filePath = outputFile.toString();
        }

        // Return the full file path; failures are thrown to the caller.
        return filePath;
    }

    public static String cacheMediaFileFromUrl(Context context, String mediaFileUrl) {
        String filePath = null;
        URL objUrl;
        OutputStream objOutputStream = null;
        URLConnection objConnection = null;
        InputStream objInputStream = null;

        // Only null is screened here. An empty URL goes on to fail in new URL() and is logged, so
        // the method returns null either way.
        if (mediaFileUrl == null) {
            return filePath;
        }

        try {
            String fileName = getFileNameFromPath(mediaFileUrl);
            File outputFile = new File(getCacheFolder(context,CACHE_FOLDER_MEDIA).toString() + File.separator + fileName);

            if (outputFile.exists() && outputFile.length() > 0) { // media file already cached
                filePath = outputFile.toString();
            } else {
                // written to a temporary file, renamed into place once complete
                File partFile = new File(outputFile + ".part");
                partFile.createNewFile();

                objUrl = new URL(mediaFileUrl);
                objConnection = objUrl.openConnection();

                objInputStream = objConnection.getInputStream();
                objOutputStream = new FileOutputStream(partFile);

                writeToFile(objInputStream, objOutputStream);
                objOutputStream.close();
                objInputStream.close();
                partFile.renameTo(outputFile);

                filePath = outputFile.toString();
            }

        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception caching local media file!");
        } catch (Exception e) {
            Timber.e(e, "Exception caching local media file!");
        }
        // Return the full file path, or null on failure.
        return filePath;
    }

    /**
     * Retrieve a Thyng image target file from a streaming URI, the bitmap is then generating an
     * image target. If it exists, the cached file is used as an image target.
     *
     * @param imageTargetUrl The URL on the web host that points to the image target .png file.
     * @return The decoded image target bitmap, null on failure.
     */
    public static Bitmap fetchImageTargetFromUrl(Context context, String imageTargetUrl) {
        Bitmap outputBitmap = null;

        try {

            // Throws on failure, which skips decoding and leaves the result null.
            String targetImageFilePath = cacheImageTargetFromUrl(context, imageTargetUrl);
            File file = new File(targetImageFilePath);
            InputStream objTextureInputStream = new FileInputStream(file);
            outputBitmap = BitmapFactory.decodeStream(objTextureInputStream);

        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception storing local image target bitmap!");
        } catch (Exception e) {
            Timber.e(e, "Exception storing local image target bitmap!");
        }

        // Return the bitmap, or null on failure.
        return outputBitmap;
    }


    /**
     * Retrieve a texture for an OBJ file from a local cache file path, the texture is then returned
     * as an Android Bitmap object. The error state is return as a null object.
     *
     * @param imagePath The full path to the local image file.
     *
     * @return Bitmap object for the image texture file.
     */
    public static Bitmap fetchTextureMapFromFile(String imagePath) {
        Bitmap objTexture;
        InputStream objTextureInputStream;

        try {

            File file = new File(imagePath);
            objTextureInputStream = new FileInputStream(file);
            objTexture = BitmapFactory.decodeStream(objTextureInputStream);

        } catch (IOException ioe) {
            objTexture = null;
            Timber.e(ioe, "IO exception fetching local texture image!");
        } catch (Exception e) {
            objTexture = null;
            Timber.e(e, "Exception fetching local texture image!");
        }

        return objTexture;
    }

    /**
     * Helper method to store a bitmap image in the local storage as a downsized version. The original bitmap is
     * left unchanged, the new stored version is smaller. The stored bitmap path is returned on
     * success, or null is returned in case of any error.
     * <p/>
     * This method is used to generate smaller textures from OBJ files that are too large to be used
     * in their native formats.
     *
     * @param imagePath      Path to the image file to be down-sized
     * @param storedFileName The local file that now holds the down-sized bitmap file
     * @param maxImageSize   The maximum width or height to be used for the resized bitmap.
     * @return The file path to the down-sized stored bitmap, null on failure.
     */

    public static String cacheMaxSizedBitmapFromPath(Context context, String imagePath, String storedFileName, int maxImageSize, Bitmap.CompressFormat imageFormat) {
        String filePath = null;
        Bitmap outputBitmap;
        OutputStream imageOutputStream;

        try {

            File outputFile = new File(FileHelper.getBitmapCacheFolder(context).toString() + File.separator + storedFileName);

            // The cache is keyed by storedFileName alone, not by maxImageSize or format, so a
            // later call with a different size reuses the first result.
            if (outputFile.exists() && outputFile.length() > 0) { //Resized file for storing already exists

                filePath = outputFile.toString();

            } else {
                // If decoding fails, generateSizeConstrainedBitmap returns null, compress throws,
                // and this empty file stays behind. A later call treats it as missing and retries.
                outputFile.createNewFile();

                // Generate a new bitmap reference
                outputBitmap = generateSizeConstrainedBitmap(imagePath, maxImageSize);

                // Open the output stream and compress the output bitmap
                imageOutputStream = new FileOutputStream(outputFile);
                // Quality 100 is ignored for lossless PNG and means the highest quality for JPEG.
                outputBitmap.compress(imageFormat, 100, imageOutputStream);

                // Set up the return state to be the local file name
                filePath = outputFile.toString();
            }

        } catch (IOException ioe) {
            Timber.e(ioe, "IO exception generation resized bitmap!");
        } catch (Exception e) {
            Timber.e(e, "Exception generation resized bitmap!");
        }

        // Return storage file name
        return filePath;
    }

    /**
     * Helper method that makes a bitmap smaller, with one dimension matching the maxImageSize
     * parameter. The other dimension is set in accordance with the height/width ratio of the
     * original image.
     *
     * @param imagePath    The URL path of the original bitmap.
     * @param maxImageSize The maximum width or height to be used for the resized bitmap.
     * @return The resized bitmap
     */
    public static Bitmap generateSizeConstrainedBitmap(String imagePath, int maxImageSize) {
        Bitmap resizedBitmap = fetchTextureMapFromFile(imagePath);
        if (resizedBitmap != null) {
            // An image of exactly maxImageSize in either dimension is still rescaled, e.g. a
            // 512x256 image with max 512 gives 512x256 again. A smaller image is returned as
            // decoded.
            if ((resizedBitmap.getWidth() >= maxImageSize) || (resizedBitmap.getHeight() >= maxImageSize)) {
                // Guards against zero or negative sizes, which createScaledBitmap would reject.
                if (maxImageSize > 0) {
                    int targetImageWidth = maxImageSize;
                    int targetImageHeight = maxImageSize;
                    // Determine the width/height ratio of the original bitmap
                    int originalWidth = resizedBitmap.getWidth();
                    int originalHeight = resizedBitmap.getHeight();
                    // Width/height ratio, e.g. 2048x1024 gives 2.0 and 1024x2048 gives 0.5.
                    float ratioBitmap = (float) originalWidth / (float) originalHeight;
                    float ratioMax = 1.0f;
                    // Adjust target width or height, based on the bitmap ratio
                    if (ratioMax > ratioBitmap) {
                        targetImageWidth = (int) ((float) maxImageSize * ratioBitmap);
                    } else {
                        targetImageHeight = (int) ((float) maxImageSize / ratioBitmap);
                    }
                    // Generate the new reduced-sized bitmap
                    resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, targetImageWidth, targetImageHeight, true);
                }
            }
        }
        // Return the new/old bitmap
        return resizedBitmap;
    }

    public static String downloadFileFromUrl(String fileUrl, String downloadFolder) throws Exception {
        if (TextUtils.isEmpty(downloadFolder)) {
            throw new IOException("Invalid folder for file download!");
        } else {
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Any status other than 200 aborts the download, including redirects that
            // HttpURLConnection does not follow across protocols.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            // Extract the file name from the URL
            String fileName = getFileNameFromPath(fileUrl);
            String downloadedFilePath = downloadFolder + File.separator + fileName;
            File downloadFile = new File(downloadedFilePath);

            // An existing file is overwritten from the start by the FileOutputStream below, so a
            // stale copy is always replaced, unlike the cache methods.
            if (!downloadFile.exists()){
               downloadFile.createNewFile();
            }

            // Fetch the file contents
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(downloadedFilePath);

            writeToFile(input, output);
            output.close();
            input.close();

            return downloadFile.toString();
        }
    }

    public static List<String> unzip(InputStream fin, String destinationPath) throws Exception {
        List<String> unzippedFile = new ArrayList<>();

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
        ZipEntry ze;

        int size;
        byte[] buffer = new byte[1024 * 1024];

        // Entries are written in archive order, and the returned list keeps that order with
        // directories left out.
        while ((ze = zin.getNextEntry()) != null) {
            String filename = ze.getName();

            // Skip entries whose names would resolve outside the destination folder
            if (!isInsideFolder(new File(destinationPath + File.separator + filename), destinationPath)) {
                zin.closeEntry();
                continue;
            }

            // Parent folders are only created for explicit directory entries. A file entry whose
            // folder was not listed before it fails when opening the output stream.
            if (ze.isDirectory()) {
                File fmd = new File(destinationPath + File.separator + filename);
                fmd.mkdirs();
                continue;
            }

            String unzippedFilePath = destinationPath + File.separator + filename;
            // Each entry is written to a temporary file and renamed into place once complete
            File partFile = new File(unzippedFilePath + ".part");
            FileOutputStream fout = new FileOutputStream(partFile);

            // The buffer is 1 MiB and is reused for every entry. read() returns -1 at the end of
            // the current entry, not of the whole archive.
            while ((size = zin.read(buffer)) != -1) {
                fout.write(buffer, 0, size);
            }

            unzippedFile.add(unzippedFilePath);

            fout.close();
            partFile.renameTo(new File(unzippedFilePath));
            zin.closeEntry();
        }

        zin.close();

        return unzippedFile;
    }

    private static boolean isInsideFolder(File file, String folderPath) throws IOException {
        // Both sides are canonicalised so that separators and symlinks compare consistently.
        // Appending the separator stops a sibling such as "/cache2" from matching "/cache".
        String folder = new File(folderPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(folder) || target.startsWith(folder + File.separator);
    }

    public static File getBitmapCacheFolder(Context context) {
        // All cache folders live under getCacheDir(), which the system may clear when storage runs
        // low, so every cached file must be re-fetchable.
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_BITMAP;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return  cacheDir;
    }

    public static File getOBJFileCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_OBJ;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return  cacheDir;
    }

    public static File getVideoCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_VIDEO;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return  cacheDir;
    }

    public static File getAnimationCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_ANIMATION;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return  cacheDir;
    }

    public static File getMediaCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_MEDIA;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return  cacheDir;
    }

    /**
     * Generic form of the folder getters above. mkdirs failure is not checked, so a missing folder
     * only shows up later when a file is opened.
     */
    public static File getCacheFolder(Context context, String targetCacheFolder) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + targetCacheFolder;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return  cacheDir;
    }

    public static File getImageTargetCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_IMAGE_TARGETS;

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return  cacheDir;
    }


    public static File getTempCacheFolder(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_FOLDER_TEMP;
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return  cacheDir;
    }

    /**
     * This returns the filesize of input file.
     *
     * @param filePath The full path to the file.
     * @return 0 if file does not exist.
     */

    public static long getFileSizeInKBs(String filePath) {
        File file = new File(filePath);
        // Integer division truncates, e.g. 1535 bytes gives 1 KB. A missing file has length 0, so
        // it returns 0.
        return file.length() / (1024);
    }


    public static long getFileSizeInMegs(String filePath) {
        File file = new File(filePath);
        // Truncates, so any file under 1 MiB reports 0.
        return file.length() / (1024*1024);
    }

    /**
     * Deletes the entire texture/media cache, thereby recovering available space.
     *
     * @param context The application context
     * @return True is the delete was successful, false otherwise.
     */
    public static boolean deleteFullTextureCache(Context context) {
        boolean result = false;
        File texCache;
        File videoCache;

        try {
            // Generate file refs for the local file
            texCache = new File(context.getCacheDir() + File.separator + CACHE_FOLDER_BITMAP);
            videoCache = new File(context.getCacheDir() + File.separator + CACHE_FOLDER_VIDEO);

            deleteRecursive(texCache);
            deleteRecursive(videoCache);
            // deleteRecursive ignores the result of each delete, so true only means no exception
            // was thrown, not that every file was removed.
            result = true;
        } catch (Exception e) {
            Timber.e("Error deleting texture cache!");
        }
        return result;
    }


    /**
     * Closes both streams itself once the copy succeeds, so callers must not reuse them. On
     * failure they are left open.
     */
    public static void writeToFile(InputStream input, OutputStream output) throws Exception {
        int transferredBytes = 0;
        byte data[] = new byte[1024 * 1024];

        if ((output == null) || (input == null)) {
            throw new IOException("Valid input/output streams are required!");
        } else {
            try {
                while ((transferredBytes = input.read(data)) != -1) {
                    output.write(data, 0, transferredBytes);
                }
                output.close();
                input.close();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Helper methods used to recursively delete all files in a folder.
     *
     * @param fileOrDirectory The folder that holds the files to be deleted.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null when the directory cannot be read, which throws a
            // NullPointerException here. deleteFullTextureCache catches that.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty directory.
        fileOrDirectory.delete();
    }
}
