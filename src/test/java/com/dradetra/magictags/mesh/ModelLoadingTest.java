/*
 * Robolectric tests of how models are downloaded, parsed, prepared and placed on the AR screen,
 * plus the file cache helpers behind them. `openSurfaces` opens the surfaces screen and takes the
 * singleton object manager, which `closeSurfaces` deletes after each test. `load` hands model data
 * to the manager and waits for a prepared result or any error status. The mesh tests then check
 * how a large OBJ is split into parts and how a zipped Collada model is built. For the Collada
 * model they also check skinning, play-once and looping, and the audio player's lifecycle. The
 * download tests use a loopback HTTP server that cuts off the first response, to show truncated
 * files are not kept.
 */
package com.dradetra.magictags.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Looper;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaSubObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshAnimatedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.services.collada.loader.ColladaLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Models reach the AR screen the way a channel tap brings them: ThyngARObjectManager.addARObjectData
 * downloads (here from file: URLs), parses and prepares them on the GL thread; a tap on the
 * surface places them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelLoadingTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AppHost host = new AppHost();
    /**
     * `screen` and `manager` are set only by `openSurfaces` and stay null in tests that never call
     * it.
     */
    private Activity screen;
    private ThyngARObjectManager manager;

    @After
    public void closeSurfaces() {
        // the manager is a process-wide singleton; the screen's onDestroy would drop it like this
        ThyngARObjectManager.deleteInstance();
    }

    private void openSurfaces() throws Exception {
        // Services and permissions are set up before the launch so the surfaces screen starts with
        // both.
        AppHost.startServices();
        AppHost.allowPermissions();
        screen = host.launch("thyng://open?page=surfaces");
        // Read after the launch; the non-null check confirms the screen created the singleton.
        manager = ThyngARObjectManager.getInstance();
        assertNotNull(manager);
        host.drawFrames(1); // the stand-in session finds the floor
    }

    private ThyngARObject load(ThyngObjectType type, String downloadUrl, String textureUrl) throws Exception {
        ThyngSurfaceObjectData data = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                .setObjectName("test model").setObjectDescription("test model")
                .setObjectType(type).setDownloadUrl(downloadUrl).setTextureUrl(textureUrl).create();
        ThyngARObjectManager.addARObjectData(screen, data);
        // Any status whose name starts with ERROR also ends the wait, so a failed load stops at
        // once and the assert below reports which status it was.
        host.waitFor("the model", () -> manager.getLoadingStatus() == LoadingStatus.PREPARED_NO_ANCHOR
                || manager.getLoadingStatus().name().startsWith("ERROR"));
        assertEquals(LoadingStatus.PREPARED_NO_ANCHOR, manager.getLoadingStatus());
        // The prepared object has no anchor yet; it is placed only by a tap.
        return manager.getCurrentARObject();
    }

    @Test
    public void objModelOver65000VerticesBecomesAGroupedObject() throws Exception {
        openSurfaces();
        // a flat 256 x 256 grid of vertices (65536), 2 triangles per cell, 1275 model units square
        File obj = temp.newFile("big_grid.obj");
        // 256 x 256 = 65536 vertices, over the 65000 per-part limit checked below.
        int n = 256;
        try (PrintWriter out = new PrintWriter(obj)) {
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // Vertices are 5 units apart, so the grid spans 255 x 5 = 1275 units along x
                    // and y.
                    out.println("v " + i * 5 + " " + j * 5 + " 0");
                }
            }
            for (int j = 0; j < n - 1; j++) {
                for (int i = 0; i < n - 1; i++) {
                    // OBJ indices start at 1, hence the +1; a and b are neighbours in one row, c
                    // and d the same columns one row up, split into two triangles.
                    int a = j * n + i + 1, b = a + 1, c = a + n, d = c + 1;
                    out.println("f " + a + " " + b + " " + d);
                    out.println("f " + a + " " + d + " " + c);
                }
            }
        }
        ThyngARObject object = load(ThyngObjectType.MESH, url(obj), url(resource("texture_2x1.png")));
        assertEquals(ThyngARGroupedObject.class, object.getClass());
        ThyngARGroupedObject group = (ThyngARGroupedObject) object;
        assertTrue(group.getArObjectGroups().size() >= 2);
        int faces = 0;
        for (ThyngARObject part : group.getArObjectGroups()) {
            assertTrue(part.isPrepared());
            assertTrue(part.getNumVerticies() <= 65000);
            faces += part.getNumFaces();
        }
        // 2 x 255 x 255 = 130050 faces, which the parts must add up to exactly.
        assertEquals(2 * (n - 1) * (n - 1), faces);
        assertEquals(faces, group.getNumFaces());

        // drawn on an anchor 2 m ahead, the group's box is the union of its parts' boxes
        float[] anchor = new float[16];
        Matrix.setIdentityM(anchor, 0);
        Matrix.translateM(anchor, 0, 0f, -1.5f, -2f);
        group.setMeshParentMatrix(anchor);
        float[] view = new float[16];
        Matrix.setIdentityM(view, 0);
        group.draw(view, view, 1f);
        BoundingBox box = group.getBoundingBox();
        // 1275 x 0.0008 = 1.02 m.
        float size = (n - 1) * 5 * 0.0008f;
        assertEquals(0f, box.getxMin(), 1e-4f);
        assertEquals(size, box.getxMax(), 1e-4f);
        assertEquals(-1.5f, box.getyMin(), 1e-4f);
        // The y range is a single value at the anchor's -1.5 and z runs from -3.02 to -2, so the
        // grid's model y ends up along -z.
        assertEquals(-1.5f, box.getyMax(), 1e-4f);
        assertEquals(-2f - size, box.getzMin(), 1e-4f);
        assertEquals(-2f, box.getzMax(), 1e-4f);
    }

    @Test
    public void zippedColladaBecomesAnAnimatedObjectWhoseAudioPlaysOnce() throws Exception {
        // The shadow player reports a 10000 ms clip that prepares with no delay for any source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        openSurfaces();
        // the app downloads <name>.dae as <name>.dae.zip; "_THAUDIO" names the audio <name>.mp3
        String name = "dancer_THAUDIO_THPLAYONCE";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), name + ".dae.zip")));
             InputStream dae = new java.io.FileInputStream(resource("skinned_quad.dae"))) {
            zip.putNextEntry(new ZipEntry(name + ".dae"));
            copy(dae, zip);
        }
        // The audio file only has to exist; the shadow player takes its info from the provider set
        // above.
        Files.write(new File(temp.getRoot(), name + ".mp3").toPath(), new byte[]{1, 2, 3});
        Files.copy(resource("texture_2x1.png").toPath(), new File(temp.getRoot(), name + ".png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ThyngARObject object = load(ThyngObjectType.COLLADA, url(new File(temp.getRoot(), name + ".dae")),
                url(new File(temp.getRoot(), name + ".png")));
        assertEquals(ThyngARColladaObject.class, object.getClass());
        ThyngARColladaObject collada = (ThyngARColladaObject) object;
        assertTrue(collada.getMediaFilePath().endsWith(name + ".mp3"));
        assertTrue(collada.isPlayOnce());
        // The archive yields two parts, Quad-mesh and Marker-mesh.
        assertEquals(2, collada.getArObjectGroups().size());
        ThyngMeshAnimatedObject quad = null, marker = null;
        for (ThyngARObject part : collada.getArObjectGroups()) {
            ThyngMeshAnimatedObject mesh = ((ThyngARColladaSubObject) part).getAnimatedMeshData();
            if ("Quad-mesh".equals(mesh.getDataId())) {
                quad = mesh;
            } else if ("Marker-mesh".equals(mesh.getDataId())) {
                marker = mesh;
            }
        }
        assertNotNull(quad);
        // The marker has no skeleton, while the quad has two joints and two keyframes.
        assertNull(marker.getRootJoint());
        assertEquals(2, quad.getJointCount());
        assertEquals(2, quad.getNumKeyframes());

        // placed by a tap on the floor, it restarts its player and is drawn once that is ready
        host.tap(0.5f, 0.8f);
        host.drawFrames(1);
        host.drawFrames(1);
        // The tapped model becomes the first placed object reference.
        assertSame(collada, manager.getARObjectReferences().get(0));
        host.waitFor("the placed model", collada::isPrepared);

        host.drawFrames(1); // the clip starts, and with it the audio (each frame lets 50 ms pass)
        assertTrue(collada.isMediaPlaying());
        // Index 13 of the column-major 4 x 4 transform is the y translation, 5 units.
        assertEquals(5f, marker.getLocalNode().getAnimatedTransform()[13], 1e-4f); // the static mesh sits on its node
        // its world box joins the quad (2 x 1 units) and the marker 5 units along model y, at scale 0.02
        float[] anchor = collada.getSceneAnchor().getPose().getTranslation();
        BoundingBox box = collada.getBoundingBox();
        assertEquals(anchor[0], box.getxMin(), 1e-4f);
        // Worked numbers at scale 0.02: 2 units give 0.04 along x, and 6 units give 0.12 along -z.
        assertEquals(anchor[0] + 0.04f, box.getxMax(), 1e-4f);
        assertEquals(anchor[1], box.getyMin(), 1e-4f);
        assertEquals(anchor[1], box.getyMax(), 1e-4f);
        assertEquals(anchor[2] - 0.12f, box.getzMin(), 1e-4f);
        assertEquals(anchor[2], box.getzMax(), 1e-4f);

        // 450 ms here plus the 50 ms of the next frame puts the clip at 0.5 s.
        collada.setAnimationTime(0f);
        pass(450);
        host.drawFrames(1); // at 0.5 s the Tip joint has turned 45 degrees about Z
        float c = (float) Math.cos(Math.PI / 4);
        // Vertex 1 lies 1 unit beyond the Tip joint at x = 1; turned 45 degrees, it sits at (1 +
        // cos 45, sin 45, 0).
        assertVertex(quad, 1, 1f + c, c, 0f);

        pass(550);
        host.drawFrames(2); // past the end: play once stops on the last pose, the audio goes on
        // 0.5 s + 550 ms + two 50 ms frames = 1.15 s, past the 1 s clip, so the pose holds at the
        // full 90 degree turn, (1, 1, 0).
        assertVertex(quad, 1, 1f, 1f, 0f);
        assertTrue(collada.isMediaPlaying());
        // The audio was not restarted; it has played on past 1000 ms.
        assertTrue(collada.getMediaPlayer().getCurrentPosition() >= 1000);

        // without the tag the clip loops and the audio starts again from the beginning
        collada.setMediaFilePath(collada.getMediaFilePath().replace("_THPLAYONCE", ""));
        assertFalse(collada.isPlayOnce());
        collada.playAnimation(true);
        host.drawFrames(1);
        pass(1000);
        // 50 + 1000 + 50 ms = 1.1 s, so the looping clip is 0.1 s into its second pass and the
        // audio restarted under 200 ms ago.
        host.drawFrames(1); // 1.1 s: the clip ended and went round again
        assertTrue(collada.isMediaPlaying());
        assertTrue(collada.getMediaPlayer().getCurrentPosition() < 200);
        // 0.1 of the 1 s clip is 0.1 of the 90 degree turn, 9 degrees.
        double turn = Math.toRadians(0.1 * 90);
        assertVertex(quad, 1, 1f + (float) Math.cos(turn), (float) Math.sin(turn), 0f);

        // prepared again, it releases its old player and waits for the new one
        MediaPlayer first = collada.getMediaPlayer();
        collada.reInitialize();
        // The old player is released (state END) and the object reports not prepared until the new
        // player is ready.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(collada.isPrepared());
        host.waitFor("the new player", collada::isPrepared);
        // released as a manager does on removal, no released player is left to play
        collada.releaseMediaPlayer();
        // After release there is no player, so toggling playback reports false.
        assertNull(collada.getMediaPlayer());
        assertFalse(collada.toggleMediaPlayback());
    }

    @Test
    public void colladaWhoseSceneStartsAtTheRootJointKeepsItsSkeleton() throws Exception {
        // the same model with its Root joint straight under the visual scene (no Armature node)
        String dae = new String(Files.readAllBytes(resource("skinned_quad.dae").toPath()), "UTF-8")
                .replaceFirst("<node id=\"Armature\"[^>]*>\\s*<matrix[^<]*</matrix>", "")
                .replaceFirst("</node>\\s*</node>\\s*</node>", "</node></node>");
        // Parses the modified document directly, with no surfaces screen or download.
        for (ThyngMeshObject mesh : ColladaLoader.load(new ByteArrayInputStream(dae.getBytes("UTF-8")))) {
            if ("Quad-mesh".equals(((ThyngMeshAnimatedObject) mesh).getDataId())) {
                assertNotNull(((ThyngMeshAnimatedObject) mesh).getRootJoint());
                assertEquals(2, ((ThyngMeshAnimatedObject) mesh).getJointCount());
                return;
            }
        }
        // Reached only when the parsed meshes include no Quad-mesh.
        throw new AssertionError("no Quad-mesh");
    }

    @Test
    public void colladaArchiveWithoutMeshesEndsInALoadingError() throws Exception {
        openSurfaces();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), "empty.dae.zip")))) {
            zip.putNextEntry(new ZipEntry("empty.dae"));
            // A valid archive whose Collada document has an empty geometry library.
            zip.write("<COLLADA><library_geometries/></COLLADA>".getBytes("UTF-8"));
        }
        ThyngSurfaceObjectData data = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                .setObjectName("empty").setObjectType(ThyngObjectType.COLLADA)
                .setDownloadUrl(url(new File(temp.getRoot(), "empty.dae"))).create();
        ThyngARObjectManager.addARObjectData(screen, data);
        host.waitFor("the loading error", () -> manager.getLoadingStatus() == LoadingStatus.ERROR_LOADING);
        // Once the error status is set, a drawn frame must leave no current object and no placed
        // references.
        host.drawFrames(1);
        assertNull(manager.getCurrentARObject());
        assertTrue(manager.getARObjectReferences().isEmpty());
    }

    @Test
    public void downloadsCutOffMidwayAreFetchedAgainInFull() throws Exception {
        android.content.Context app = AppHost.app();
        byte[] obj = app.getAssets().open(BaseARObjectManager.OBJ_FILE_FOR_LOCAL_IMPORTS).readAllBytes();
        byte[] png = Files.readAllBytes(resource("texture_2x1.png").toPath());
        // Each URL has its own server; the mp3 and image-target files serve the PNG bytes, since
        // only byte-for-byte equality is compared.
        String objUrl = serveCutOffOnce(obj, "cut.obj"), pngUrl = serveCutOffOnce(png, "cut.png");
        String mp3Url = serveCutOffOnce(png, "cut.mp3"), targetUrl = serveCutOffOnce(png, "cut_target.png");
        // the connection drops halfway through the first download of each
        assertNull(FileHelper.cacheOBJFileFromUrl(app, objUrl));
        assertNull(FileHelper.cacheTextureMapFromUrl(app, pngUrl));
        assertNull(FileHelper.cacheMediaFileFromUrl(app, mp3Url));
        assertThrows(Exception.class, () -> FileHelper.cacheImageTargetFromUrl(app, targetUrl));
        // A second fetch of the same URL gets the full body; matching bytes show that the
        // truncated copy was not kept in the cache.
        assertArrayEquals(obj, Files.readAllBytes(Paths.get(FileHelper.cacheOBJFileFromUrl(app, objUrl))));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(FileHelper.cacheTextureMapFromUrl(app, pngUrl))));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(FileHelper.cacheMediaFileFromUrl(app, mp3Url))));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(FileHelper.cacheImageTargetFromUrl(app, targetUrl))));

        // a Collada archive cut off inside its entry leaves no model in the animation cache
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("cut.dae"));
            zip.write(Files.readAllBytes(resource("skinned_quad.dae").toPath()));
        }
        String zipUrl = serveCutOffOnce(zipped.toByteArray(), "cut.dae.zip");
        File dae = new File(FileHelper.getAnimationCacheFolder(app), "cut.dae");
        // Unzipping a stream cut off inside its entry throws, and no partial cut.dae is left
        // behind.
        assertThrows(Exception.class, () -> FileHelper.unzip(new java.net.URL(zipUrl).openStream(), dae.getParent()));
        assertFalse(dae.exists());
    }

    @Test
    public void aVideoInTheVideoCacheIsFoundThere() throws Exception {
        Files.write(new File(FileHelper.getVideoCacheFolder(AppHost.app()), "clip.mp4").toPath(), new byte[]{1});
        // The lookup is by file name in the video cache folder; a name not written there is not
        // found.
        assertTrue(FileHelper.fileExistInCache(AppHost.app(), "clip.mp4"));
        assertFalse(FileHelper.fileExistInCache(AppHost.app(), "other.mp4"));
    }

    // ---------------------------------------------------------------------------------------

    /** Vertex i of a skinned mesh as the collada_vertex shader places it: sum of weight * joint transform * position. */
    private static void assertVertex(ThyngMeshAnimatedObject mesh, int i, float x, float y, float z) {
        float tolerance = 1e-3f;
        // Positions are packed as x, y, z, three floats per vertex.
        FloatBuffer positions = (FloatBuffer) mesh.getVertices();
        float[] v = {positions.get(i * 3), positions.get(i * 3 + 1), positions.get(i * 3 + 2), 1f};
        float[][] joints = mesh.getJointTransforms();
        float[] out = new float[4];
        for (int k = 0; k < 3; k++) {
            float[] moved = new float[4];
            // Each vertex has three joint ids and three weights; the position is moved by each
            // joint transform, and the results are summed by weight.
            Matrix.multiplyMV(moved, 0, joints[(int) mesh.getJointIds().get(i * 3 + k)], 0, v, 0);
            for (int a = 0; a < 4; a++) {
                out[a] += mesh.getVertexWeights().get(i * 3 + k) * moved[a];
            }
        }
        String at = "vertex " + i + " at (" + out[0] + ", " + out[1] + ", " + out[2] + ")";
        assertEquals(at, x, out[0], tolerance);
        assertEquals(at, y, out[1], tolerance);
        assertEquals(at, z, out[2], tolerance);
    }

    private static void pass(long millis) {
        // Advances the main looper's clock and runs any tasks that fall due, which also moves time
        // for animation and playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A loopback URL serving the body in one chunk; the first time the connection drops halfway through it. */
    private static String serveCutOffOnce(byte[] body, String name) throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 2.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            // Serves exactly two requests and then ends, so a third request gets no answer.
            for (int request = 0; request < 2; request++) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request header lines up to the blank line that ends them; the path is
                    // ignored.
                    while (!in.readLine().isEmpty()) { } // the request's head
                    OutputStream out = socket.getOutputStream();
                    // A chunked response whose single chunk is the full body length. The first
                    // response writes half of it and closes without the chunk terminator, so the
                    // client sees a truncated body; the second writes it all and ends with the
                    // zero-length chunk.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(body.length) + "\r\n").getBytes("US-ASCII"));
                    out.write(body, 0, request == 0 ? body.length / 2 : body.length);
                    out.write((request == 0 ? "" : "\r\n0\r\n\r\n").getBytes("US-ASCII"));
                } catch (Exception e) {
                    // Any socket error ends the serving thread.
                    return;
                }
            }
        });
        // A daemon thread, so a server left waiting does not keep the JVM alive.
        serving.setDaemon(true);
        serving.start();
        // The name only shapes the URL path, which the file helpers may use as the cache file
        // name.
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
    }

    private static File resource(String name) throws Exception {
        // Test resources sit under /mesh on the classpath.
        return new File(ModelLoadingTest.class.getResource("/mesh/" + name).toURI());
    }

    private static String url(File file) {
        return file.toURI().toString();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        // Copies until `read` returns 0 or -1.
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
    }
}
