/*
 * Turns a parsed Collada document into mesh objects by reading its libraries in a fixed order:
 * controllers become SkinningData keyed by controller id, the visual scene (built with those
 * skins) supplies skeletons and node placement, and library_animations becomes matrix keyframe
 * tracks keyed by target node id. Skeletons that hang below transformed scene nodes then get those
 * nodes' world transform multiplied into the head joint's bind matrix and keyframes, before the
 * tracks are wrapped in one shared Animation. Each geometry is then de-indexed into direct
 * buffers, tied either to its skeleton or to a root-first chain of SceneNode parents, and given
 * that Animation.
 */
package com.dradetra.magictags.utils.services.collada.loader;

import android.content.Context;
import android.opengl.Matrix;

import com.dradetra.magictags.surfaces.mesh.ThyngMeshAnimatedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;
import com.dradetra.magictags.utils.animation.Animation;
import com.dradetra.magictags.utils.io.LoaderTask;
import com.dradetra.magictags.utils.services.collada.entities.NodeData;
import com.dradetra.magictags.utils.services.collada.entities.SceneNode;
import com.dradetra.magictags.utils.services.collada.entities.SkeletonData;
import com.dradetra.magictags.utils.services.collada.entities.SkinningData;
import com.dradetra.magictags.utils.services.collada.entities.VisualSceneData;
import com.dradetra.magictags.utils.xml.XmlNode;
import com.dradetra.magictags.utils.xml.XmlParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Loads a Collada (.dae) file into one ThyngMeshAnimatedObject per geometry: positions, normals,
 * texture coordinates and triangle indices; for skinned geometry the three strongest joints and
 * weights per vertex (all zero for a vertex no joint moves) and the joint tree; the scene nodes
 * placing each static geometry; and the matrix animation of nodes and joints from
 * library_animations.
 */
public class ColladaLoader {

    /**
     * Each vertex keeps at most this many influences, the strongest ones, and the per-vertex joint
     * and weight arrays built in loadSkins and loadGeometry use this as their stride.
     */
    private static final int JOINTS_PER_VERTEX = 3;

    /**
     * Loads the file on a background thread and reports through the callback (see LoaderTask).
     * Returns before any callback runs.
     */
    public static void loadAsync(Context context, final String daeFilePath, LoaderTask.LoaderTaskCallback callback) {
        new LoaderTask(callback) {
            @Override
            protected List<ThyngMeshObject> build() throws Exception {
                // try-with-resources closes the file stream whether load returns or throws; a
                // missing file fails here with FileNotFoundException from the stream constructor.
                try (InputStream inputStream = new FileInputStream(daeFilePath)) {
                    return load(inputStream);
                }
            }
        }.execute();
    }

    /**
     * Throws IOException when no geometry yields a mesh; NumberFormatException from malformed
     * numeric text is not caught anywhere in this class and propagates to the caller.
     */
    public static List<ThyngMeshObject> load(InputStream inputStream) throws IOException {
        XmlNode root = XmlParser.loadXmlFile(inputStream);

        // Skins come first because VisualSceneLoader takes them; a missing library_controllers
        // gives an empty map, not null.
        Map<String, SkinningData> skins = loadSkins(root.getChild("library_controllers"));

        VisualSceneData visualScene = null;
        XmlNode visualScenes = root.getChild("library_visual_scenes");
        // The visual scene is optional; without it no skeleton or placing node is found, so every
        // geometry loads without joints and with an empty parent list.
        if (visualScenes != null && visualScenes.getChild("visual_scene") != null) {
            visualScene = new VisualSceneLoader(visualScenes, skins).extractVisualSceneHierarchy();
        }

        // Keyed by the id before the slash of a channel target; a later channel for the same id
        // replaces an earlier one.
        Map<String, Animation.KeyFrames> tracks = new HashMap<>();
        XmlNode animations = root.getChild("library_animations");
        if (animations != null) {
            loadAnimations(animations, tracks);
        }

        // A skeleton hanging under transformed scene nodes: fold their world transform into the
        // head joint (bind pose and keyframes alike), once per skeleton.
        if (visualScene != null && visualScene.sceneSkeletons != null) {
            // An identity set because the same SkeletonData can sit under several keys of
            // sceneSkeletons; folding it twice would multiply the parent transform into the head
            // joint twice.
            Set<SkeletonData> folded = Collections.newSetFromMap(new IdentityHashMap<SkeletonData, Boolean>());
            for (SkeletonData skeleton : visualScene.sceneSkeletons.values()) {
                if (folded.add(skeleton) && skeleton.headJointParent != null) {
                    // parentWorld is root first: for a chain Root > Pivot it is Root * Pivot, so
                    // the head joint ends up at Root * Pivot * headBind.
                    float[] parentWorld = worldTransform(skeleton.headJointParent);
                    float[] headBind = skeleton.headJoint.getLocalBindTransform();
                    float[] foldedBind = new float[16];
                    Matrix.multiplyMM(foldedBind, 0, parentWorld, 0, headBind, 0);
                    // The product is copied back into the joint's own array, so anything reading
                    // getLocalBindTransform later sees the folded matrix; the keyframes instead
                    // get new arrays and the track is replaced in the map.
                    System.arraycopy(foldedBind, 0, headBind, 0, 16);
                    Animation.KeyFrames keyFrames = tracks.get(skeleton.headJoint.nameId);
                    if (keyFrames != null) {
                        float[][] transforms = new float[keyFrames.transforms.length][];
                        for (int i = 0; i < transforms.length; i++) {
                            transforms[i] = new float[16];
                            Matrix.multiplyMM(transforms[i], 0, parentWorld, 0, keyFrames.transforms[i], 0);
                        }
                        tracks.put(skeleton.headJoint.nameId, new Animation.KeyFrames(keyFrames.times, transforms));
                    }
                }
            }
        }
        // One Animation is shared by every mesh; when no matrix channel was found it is null and
        // null is what doAnimation receives.
        Animation animation = tracks.isEmpty() ? null : new Animation(tracks);

        List<ThyngMeshObject> meshes = new ArrayList<>();
        // Identity map so each NodeData gets exactly one SceneNode across all geometries: meshes
        // sharing an ancestor share that SceneNode instance and its animated transform.
        Map<NodeData, SceneNode> sceneNodes = new IdentityHashMap<>();
        XmlNode geometries = root.getChild("library_geometries");
        if (geometries != null) {
            // A geometry with no mesh child is skipped and produces no object.
            for (XmlNode geometry : geometries.getChildren("geometry")) {
                XmlNode mesh = geometry.getChild("mesh");
                if (mesh == null) {
                    continue;
                }
                String meshId = geometry.getAttribute("id");
                // The first skin in controller order whose source is this geometry is used, so a
                // geometry bound by two controllers only gets the first.
                SkinningData skin = findSkinForMesh(skins, meshId);
                SkeletonData skeleton = (visualScene != null) ? visualScene.getSkeletonDataByGeometryId(meshId) : null;
                // Joints and weights are read only when both a skin and a skeleton exist, but the
                // skin's bind shape matrix is applied to positions and normals whenever a skin
                // exists, even without a skeleton.
                ThyngMeshAnimatedObject meshObject = loadGeometry(mesh, (skeleton != null) ? skin : null,
                        (skin != null) ? skin.bindShapeMatrix : null);
                // loadGeometry gives null when there is no POSITION source or no triangle at all;
                // such geometry is dropped.
                if (meshObject == null) {
                    continue;
                }
                meshObject.setDataId(meshId);

                // Skinned meshes are placed by the joint tree alone, with no local node and an
                // empty parent list; the head joint already holds any folded parent transform.
                if (skin != null && skeleton != null) {
                    meshObject.setRootJoint(skeleton.headJoint, skeleton.jointCount);
                    meshObject.setLocalNode(null);
                    meshObject.setParents(new ArrayList<SceneNode>());
                } else {
                    NodeData node = (visualScene != null) ? visualScene.getSceneGeometryByMeshId(meshId) : null;
                    List<SceneNode> parents = new ArrayList<>();
                    if (node != null) {
                        // Walking upward and inserting at index 0 orders the list root first: with
                        // Root > Arm > Hand and the mesh on Hand, parents are [Root, Arm] and the
                        // local node is Hand.
                        for (NodeData parent = node.parent; parent != null; parent = parent.parent) {
                            parents.add(0, sceneNodeFor(parent, sceneNodes));
                        }
                        meshObject.setLocalNode(sceneNodeFor(node, sceneNodes));
                    } else {
                        meshObject.setLocalNode(null);
                    }
                    meshObject.setParents(parents);
                }
                meshObject.doAnimation(animation);
                meshes.add(meshObject);
            }
        }

        // An empty result is reported as an IOException, so load never returns an empty list.
        if (meshes.isEmpty()) {
            throw new IOException("Collada file holds no mesh geometry");
        }
        Timber.i("Collada loaded: " + meshes.size() + " meshes, "
                + ((animation != null) ? animation.getNumKeyframes() + " keyframes" : "no animation"));
        return meshes;
    }

    /**
     * Creates the SceneNode on first request and reuses it afterwards; the SceneNode keeps the
     * NodeData's localTransform array itself, not a copy.
     */
    private static SceneNode sceneNodeFor(NodeData node, Map<NodeData, SceneNode> sceneNodes) {
        SceneNode sceneNode = sceneNodes.get(node);
        if (sceneNode == null) {
            sceneNode = new SceneNode(node.nameId, node.localTransform);
            sceneNodes.put(node, sceneNode);
        }
        return sceneNode;
    }

    /**
     * Walks from the node up to the root, left-multiplying each local transform, so the result is
     * root * ... * parent * node; a null local transform counts as identity. Example: a parent
     * translating by (1,0,0) over a node translating by (0,2,0) gives a translation of (1,2,0).
     */
    private static float[] worldTransform(NodeData node) {
        float[] world = new float[16];
        Matrix.setIdentityM(world, 0);
        for (NodeData current = node; current != null; current = current.parent) {
            if (current.localTransform != null) {
                float[] result = new float[16];
                Matrix.multiplyMM(result, 0, current.localTransform, 0, world, 0);
                world = result;
            }
        }
        return world;
    }

    /**
     * Linear scan in controller order; skins without a mesh id never match.
     */
    private static SkinningData findSkinForMesh(Map<String, SkinningData> skins, String meshId) {
        for (SkinningData skin : skins.values()) {
            if (skin.meshId != null && skin.meshId.equals(meshId)) {
                return skin;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // sources

    private static class Source {
        /**
         * Flat float array; stride is the number of floats per element as given by the accessor,
         * so element i starts at i * stride.
         */
        final float[] data;
        final int stride;

        Source(float[] data, int stride) {
            this.data = data;
            this.stride = stride;
        }
    }

    /**
     * Turns a fragment reference such as "#geom" into the plain id used as map key; ids without
     * the hash, and null, pass through unchanged.
     */
    private static String stripHash(String reference) {
        return (reference != null && reference.startsWith("#")) ? reference.substring(1) : reference;
    }

    /**
     * Trims and splits on any run of whitespace, so line breaks inside the element text are fine;
     * null or blank text gives an empty array, and a non-numeric token throws
     * NumberFormatException.
     */
    private static float[] parseFloats(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new float[0];
        }
        String[] tokens = text.trim().split("\\s+");
        float[] values = new float[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Float.parseFloat(tokens[i]);
        }
        return values;
    }

    /**
     * Same splitting as parseFloats; null or blank text gives an empty array.
     */
    private static int[] parseInts(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new int[0];
        }
        String[] tokens = text.trim().split("\\s+");
        int[] values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Integer.parseInt(tokens[i]);
        }
        return values;
    }

    /**
     * Returns a new mutable list; null or blank text gives an empty one.
     */
    private static List<String> parseNames(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
    }

    /**
     * Float sources by id among the &lt;source&gt; children of the given element.
     */
    private static Map<String, Source> readFloatSources(XmlNode parent) {
        // Sources without a float_array, such as a skin's joint-name sources, are skipped; stride
        // stays 1 when there is no accessor or it has no stride attribute, and a duplicate id
        // keeps the last source.
        Map<String, Source> sources = new HashMap<>();
        for (XmlNode source : parent.getChildren("source")) {
            XmlNode floatArray = source.getChild("float_array");
            if (floatArray == null) {
                continue;
            }
            int stride = 1;
            XmlNode technique = source.getChild("technique_common");
            XmlNode accessor = (technique != null) ? technique.getChild("accessor") : null;
            if (accessor != null && accessor.getAttribute("stride") != null) {
                stride = Integer.parseInt(accessor.getAttribute("stride"));
            }
            sources.put(source.getAttribute("id"), new Source(parseFloats(floatArray.getData()), stride));
        }
        return sources;
    }

    /**
     * Row-major 4x4 (Collada text order) at the given offset to column-major.
     */
    private static float[] toColumnMajor(float[] rowMajor, int offset) {
        // Example: the translation, written at row-major indices 3, 7 and 11, lands at 12, 13 and
        // 14, where android.opengl.Matrix and Vector3.positionFromMatrix expect it.
        float[] matrix = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                matrix[column * 4 + row] = rowMajor[offset + row * 4 + column];
            }
        }
        return matrix;
    }

    // ---------------------------------------------------------------------------------------
    // controllers

    private static Map<String, SkinningData> loadSkins(XmlNode controllers) {
        // LinkedHashMap keeps document order, which decides which skin findSkinForMesh returns
        // first for a geometry.
        Map<String, SkinningData> skins = new LinkedHashMap<>();
        if (controllers == null) {
            return skins;
        }
        for (XmlNode controller : controllers.getChildren("controller")) {
            XmlNode skin = controller.getChild("skin");
            if (skin == null) {
                continue;
            }
            String controllerId = controller.getAttribute("id");
            // The skin's source attribute names the geometry it deforms and becomes
            // SkinningData.meshId.
            String meshId = stripHash(skin.getAttribute("source"));

            // Identity by default; a bind_shape_matrix holding fewer than 16 numbers is ignored.
            float[] bindShape = new float[16];
            Matrix.setIdentityM(bindShape, 0);
            if (skin.getChild("bind_shape_matrix") != null) {
                float[] values = parseFloats(skin.getChild("bind_shape_matrix").getData());
                if (values.length >= 16) {
                    bindShape = toColumnMajor(values, 0);
                }
            }

            Map<String, Source> floatSources = readFloatSources(skin);
            // Joint names may come as Name_array or IDREF_array; both are kept as plain strings by
            // source id.
            Map<String, List<String>> nameSources = new HashMap<>();
            for (XmlNode source : skin.getChildren("source")) {
                XmlNode names = source.getChild("Name_array");
                if (names == null) {
                    names = source.getChild("IDREF_array");
                }
                if (names != null) {
                    nameSources.put(source.getAttribute("id"), parseNames(names.getData()));
                }
            }

            XmlNode vertexWeights = skin.getChild("vertex_weights");
            if (vertexWeights == null) {
                continue;
            }
            List<String> jointOrder = null;
            float[] weightValues = null;
            // Defaults only; present JOINT and WEIGHT inputs overwrite them. inputCount ends as
            // the number of integers per influence in v, the largest input offset plus one.
            int jointOffset = 0;
            int weightOffset = 1;
            int inputCount = 0;
            for (XmlNode input : vertexWeights.getChildren("input")) {
                String semantic = input.getAttribute("semantic");
                int offset = Integer.parseInt(input.getAttribute("offset"));
                inputCount = Math.max(inputCount, offset + 1);
                String sourceId = stripHash(input.getAttribute("source"));
                if ("JOINT".equals(semantic)) {
                    jointOrder = nameSources.get(sourceId);
                    jointOffset = offset;
                } else if ("WEIGHT".equals(semantic)) {
                    Source source = floatSources.get(sourceId);
                    weightValues = (source != null) ? source.data : null;
                    weightOffset = offset;
                }
            }
            // Fallback when vertex_weights has no usable JOINT input: the joints element's JOINT
            // input points at the name list.
            if (jointOrder == null && skin.getChild("joints") != null) {
                XmlNode jointInput = skin.getChild("joints").getChildWithAttribute("input", "semantic", "JOINT");
                if (jointInput != null) {
                    jointOrder = nameSources.get(stripHash(jointInput.getAttribute("source")));
                }
            }
            if (jointOrder == null || weightValues == null) {
                Timber.e("Skin " + controllerId + " has no joints or weights");
                continue;
            }

            // count is required and a missing attribute makes parseInt throw; when vcount is
            // shorter than count, the remaining vertices keep zero joints and weights.
            int vertexCount = Integer.parseInt(vertexWeights.getAttribute("count"));
            int[] vcount = parseInts(vertexWeights.getChild("vcount") != null ? vertexWeights.getChild("vcount").getData() : null);
            int[] v = parseInts(vertexWeights.getChild("v") != null ? vertexWeights.getChild("v").getData() : null);
            float[] jointIds = new float[vertexCount * JOINTS_PER_VERTEX];
            float[] weights = new float[vertexCount * JOINTS_PER_VERTEX];
            int pointer = 0;
            for (int vertex = 0; vertex < vertexCount && vertex < vcount.length; vertex++) {
                int[] bestJoints = new int[JOINTS_PER_VERTEX];
                float[] bestWeights = new float[JOINTS_PER_VERTEX];
                for (int influence = 0; influence < vcount[vertex]; influence++) {
                    // Each influence reads a joint index into jointOrder and an index into the
                    // weight array; pointer moves by inputCount even for skipped influences, so
                    // the v stream stays aligned.
                    int joint = v[pointer + jointOffset];
                    float weight = weightValues[v[pointer + weightOffset]];
                    pointer += inputCount;
                    if (joint < 0) {
                        continue; // -1 binds to the bind shape itself
                    }
                    // keep the strongest three, sorted by weight
                    for (int slot = 0; slot < JOINTS_PER_VERTEX; slot++) {
                        // Insertion into a descending list: a weight larger than a slot shifts
                        // that slot and those below it down, dropping the weakest. Example:
                        // influences 0.2, 0.5, 0.1, 0.4 end as 0.5, 0.4, 0.2; a tie goes after the
                        // kept weight, and zero weights are never stored.
                        if (weight > bestWeights[slot]) {
                            for (int move = JOINTS_PER_VERTEX - 1; move > slot; move--) {
                                bestWeights[move] = bestWeights[move - 1];
                                bestJoints[move] = bestJoints[move - 1];
                            }
                            bestWeights[slot] = weight;
                            bestJoints[slot] = joint;
                            break;
                        }
                    }
                }
                // Renormalise the kept weights to sum 1: 0.5, 0.4, 0.2 become about 0.455, 0.364,
                // 0.182. A vertex with no positive weight keeps joint 0 with weight 0 in every
                // slot.
                float total = 0f;
                for (float weight : bestWeights) {
                    total += weight;
                }
                for (int slot = 0; slot < JOINTS_PER_VERTEX; slot++) {
                    jointIds[vertex * JOINTS_PER_VERTEX + slot] = bestJoints[slot];
                    weights[vertex * JOINTS_PER_VERTEX + slot] = (total > 0f) ? bestWeights[slot] / total : 0f;
                }
            }

            // Stored by controller id; a later controller with the same id replaces it.
            skins.put(controllerId, new SkinningData(controllerId, meshId, jointOrder, bindShape, jointIds, weights));
        }
        return skins;
    }

    // ---------------------------------------------------------------------------------------
    // geometry

    /**
     * De-indexes the triangles of a &lt;mesh&gt; (triangles and polylist, the latter as fans) into
     * one vertex per distinct position/normal/texcoord combination.
     *
     * @param skin      the skin to read joints and weights from, or null for a static mesh
     * @param bindShape transform applied to positions and normals first, or null
     */
    private static ThyngMeshAnimatedObject loadGeometry(XmlNode mesh, SkinningData skin, float[] bindShape) {
        Map<String, Source> sources = readFloatSources(mesh);

        // <vertices> maps its id to the POSITION source (and may carry per-position normals/uvs)
        String verticesId = null;
        Source positions = null;
        Source vertexNormals = null;
        Source vertexTexCoords = null;
        XmlNode vertices = mesh.getChild("vertices");
        if (vertices != null) {
            verticesId = vertices.getAttribute("id");
            for (XmlNode input : vertices.getChildren("input")) {
                String semantic = input.getAttribute("semantic");
                Source source = sources.get(stripHash(input.getAttribute("source")));
                if ("POSITION".equals(semantic)) {
                    positions = source;
                } else if ("NORMAL".equals(semantic)) {
                    vertexNormals = source;
                } else if ("TEXCOORD".equals(semantic)) {
                    vertexTexCoords = source;
                }
            }
        }
        // Without a POSITION input under vertices the geometry cannot be built, and load skips it.
        if (positions == null) {
            return null;
        }

        List<Float> outPositions = new ArrayList<>();
        List<Float> outNormals = new ArrayList<>();
        List<Float> outTexCoords = new ArrayList<>();
        List<Float> outJoints = new ArrayList<>();
        List<Float> outWeights = new ArrayList<>();
        List<Integer> outIndices = new ArrayList<>();
        // Keys combine position, normal and texcoord index, so a corner sharing all three with an
        // earlier corner reuses that output vertex while a corner differing in any one gets a new
        // vertex.
        Map<Long, Integer> vertexMap = new HashMap<>();
        boolean hasNormals = false;

        // All triangles elements are handled before any polylist, whatever their order in the
        // file; all of them share one vertex map and output lists, so the geometry becomes one
        // mesh.
        List<XmlNode> primitives = new ArrayList<>(mesh.getChildren("triangles"));
        primitives.addAll(mesh.getChildren("polylist"));
        for (XmlNode primitive : primitives) {
            int vertexOffset = -1, normalOffset = -1, texCoordOffset = -1;
            // Normals and texcoords start from the vertices element's sources; a primitive's own
            // NORMAL or TEXCOORD input overrides them.
            Source normals = vertexNormals;
            Source texCoords = vertexTexCoords;
            int stride = 0;
            // Starts at the largest int so the first TEXCOORD input always wins; after that only a
            // lower set number replaces it, e.g. sets 1 then 0 pick set 0.
            int texCoordSet = Integer.MAX_VALUE;
            for (XmlNode input : primitive.getChildren("input")) {
                String semantic = input.getAttribute("semantic");
                int offset = Integer.parseInt(input.getAttribute("offset"));
                // stride is the number of indices per corner in p, the largest input offset plus
                // one; inputs sharing an offset share one index.
                stride = Math.max(stride, offset + 1);
                Source source = sources.get(stripHash(input.getAttribute("source")));
                if ("VERTEX".equals(semantic)) {
                    vertexOffset = offset;
                } else if ("NORMAL".equals(semantic)) {
                    normalOffset = offset;
                    normals = source;
                } else if ("TEXCOORD".equals(semantic)) {
                    // the first texture coordinate set only
                    String setText = input.getAttribute("set");
                    int set = (setText != null) ? Integer.parseInt(setText) : 0;
                    if (set < texCoordSet) {
                        texCoordSet = set;
                        texCoordOffset = offset;
                        texCoords = source;
                    }
                }
            }
            if (vertexOffset < 0 || primitive.getChild("p") == null) {
                continue;
            }
            // Normals from any primitive mark the mesh as having normals; only when none has them
            // are smooth normals computed after the loop.
            hasNormals |= (normals != null);

            int[] p = parseInts(primitive.getChild("p").getData());
            int[] polygonSizes;
            if ("polylist".equals(primitive.getName())) {
                polygonSizes = parseInts(primitive.getChild("vcount") != null ? primitive.getChild("vcount").getData() : null);
            } else {
                // triangles has no vcount, so every polygon is a triangle and their count comes
                // from the length of p; a trailing partial triangle is dropped.
                polygonSizes = new int[p.length / (3 * stride)];
                Arrays.fill(polygonSizes, 3);
            }

            int pointer = 0;
            for (int size : polygonSizes) {
                int[] corners = new int[size];
                for (int corner = 0; corner < size; corner++) {
                    int base = pointer + corner * stride;
                    int positionIndex = p[base + vertexOffset];
                    // With no NORMAL input in the primitive but normals on the vertices element,
                    // the normal shares the position index; -1 means none. Texture coordinates
                    // follow the same rule.
                    int normalIndex = (normalOffset >= 0) ? p[base + normalOffset] : (normals != null ? positionIndex : -1);
                    int texCoordIndex = (texCoordOffset >= 0) ? p[base + texCoordOffset] : (texCoords != null ? positionIndex : -1);
                    // Packs the three indices into 21-bit fields, with normal and texcoord shifted
                    // up by one so -1 becomes 0. Example: position 5, normal 7, no texcoord gives
                    // (5 << 42) | (8 << 21) | 0.
                    long key = ((long) positionIndex << 42) | ((long) (normalIndex + 1) << 21) | (texCoordIndex + 1);
                    Integer index = vertexMap.get(key);
                    if (index == null) {
                        // New indices run 0, 1, 2, ... in first-seen order, one per three floats
                        // already in outPositions.
                        index = outPositions.size() / 3;
                        vertexMap.put(key, index);
                        // Positions go through the bind shape with w 1 so its translation applies;
                        // normals below use w 0 and are renormalised.
                        addVector(outPositions, positions, positionIndex, 3, bindShape, 1f);
                        if (normals != null) {
                            addVector(outNormals, normals, normalIndex, 3, bindShape, 0f);
                        } else {
                            outNormals.add(0f);
                            outNormals.add(0f);
                            outNormals.add(0f);
                        }
                        if (texCoords != null) {
                            addVector(outTexCoords, texCoords, texCoordIndex, 2, null, 0f);
                        } else {
                            outTexCoords.add(0f);
                            outTexCoords.add(0f);
                        }
                        if (skin != null) {
                            for (int slot = 0; slot < JOINTS_PER_VERTEX; slot++) {
                                // Skin data is indexed by position index, since vertex_weights has
                                // one entry per position of the source geometry; positions past
                                // the skin's arrays get joint 0 with weight 0.
                                int at = positionIndex * JOINTS_PER_VERTEX + slot;
                                boolean known = at < skin.jointIds.length;
                                outJoints.add(known ? skin.jointIds[at] : 0f);
                                outWeights.add(known ? skin.weights[at] : 0f);
                            }
                        }
                    }
                    corners[corner] = index;
                }
                // Fan triangulation: a quad with corners a, b, c, d yields (a, b, c) and (a, c,
                // d); polygons with fewer than three corners yield no triangle but still advance
                // the pointer.
                for (int corner = 1; corner + 1 < size; corner++) {
                    outIndices.add(corners[0]);
                    outIndices.add(corners[corner]);
                    outIndices.add(corners[corner + 1]);
                }
                pointer += size * stride;
            }
        }
        // No triangle at all gives null, which load skips.
        if (outIndices.isEmpty()) {
            return null;
        }
        if (!hasNormals) {
            computeNormals(outPositions, outNormals, outIndices);
        }

        ThyngMeshAnimatedObject meshObject = new ThyngMeshAnimatedObject(toFloatBuffer(outPositions),
                toFloatBuffer(outNormals), toFloatBuffer(outTexCoords), toIntBuffer(outIndices));
        meshObject.setNumVertex(outPositions.size() / 3);
        meshObject.setNumFaces(outIndices.size() / 3);
        if (skin != null) {
            meshObject.setJointIds(toFloatBuffer(outJoints));
            meshObject.setVertexWeights(toFloatBuffer(outWeights));
        }
        return meshObject;
    }

    /**
     * Appends the first size components of element index of the source; a transform, when given,
     * is applied with the given w (1 for points, 0 for directions, which are then renormalised).
     */
    private static void addVector(List<Float> out, Source source, int index, int size, float[] transform, float w) {
        // Negative or out-of-range indices read as zero, so a missing normal or texcoord becomes a
        // zero vector rather than throwing.
        float[] vector = new float[4];
        for (int i = 0; i < size; i++) {
            int at = index * source.stride + i;
            vector[i] = (index >= 0 && at < source.data.length) ? source.data[at] : 0f;
        }
        if (transform != null) {
            vector[3] = w;
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, transform, 0, vector, 0);
            // Only directions are renormalised, because a scaling transform changes their length;
            // a zero-length result is left as is.
            if (w == 0f) {
                float length = (float) Math.sqrt(result[0] * result[0] + result[1] * result[1] + result[2] * result[2]);
                if (length > 0f) {
                    result[0] /= length;
                    result[1] /= length;
                    result[2] /= length;
                }
            }
            vector = result;
        }
        for (int i = 0; i < size; i++) {
            out.add(vector[i]);
        }
    }

    /**
     * Smooth normals: each vertex gets the normalised sum of the normals of its triangles.
     */
    private static void computeNormals(List<Float> positions, List<Float> normals, List<Integer> indices) {
        // One running sum per vertex component, laid out like positions, with vertex i at 3 * i.
        float[] sum = new float[positions.size()];
        for (int i = 0; i + 2 < indices.size(); i += 3) {
            int a = indices.get(i) * 3, b = indices.get(i + 1) * 3, c = indices.get(i + 2) * 3;
            float ux = positions.get(b) - positions.get(a), uy = positions.get(b + 1) - positions.get(a + 1), uz = positions.get(b + 2) - positions.get(a + 2);
            float vx = positions.get(c) - positions.get(a), vy = positions.get(c + 1) - positions.get(a + 1), vz = positions.get(c + 2) - positions.get(a + 2);
            // Cross product of edges ab and ac, left unnormalised so larger triangles weigh more
            // in the sum; the winding decides its direction. Example: (0,0,0), (1,0,0), (0,1,0)
            // give (0,0,1).
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int corner : new int[]{a, b, c}) {
                sum[corner] += nx;
                sum[corner + 1] += ny;
                sum[corner + 2] += nz;
            }
        }
        // A vertex in no triangle, or only in degenerate ones, ends with a zero normal.
        for (int i = 0; i < sum.length; i += 3) {
            float length = (float) Math.sqrt(sum[i] * sum[i] + sum[i + 1] * sum[i + 1] + sum[i + 2] * sum[i + 2]);
            for (int k = 0; k < 3; k++) {
                normals.set(i + k, (length > 0f) ? sum[i + k] / length : 0f);
            }
        }
    }

    private static FloatBuffer toFloatBuffer(List<Float> values) {
        // Direct buffers in native byte order, four bytes per value, as OpenGL calls on Android
        // need; rewind puts the position back to 0 after the puts so readers start at the first
        // value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float value : values) {
            buffer.put(value);
        }
        buffer.rewind();
        return buffer;
    }

    private static IntBuffer toIntBuffer(List<Integer> values) {
        IntBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for (Integer value : values) {
            buffer.put(value);
        }
        buffer.rewind();
        return buffer;
    }

    // ---------------------------------------------------------------------------------------
    // animations

    /**
     * Collects, from &lt;animation&gt; elements at any depth, the channels that animate a node's
     * whole transform with matrices ("node/transform" or "node/matrix"), keyed by node id.
     */
    private static void loadAnimations(XmlNode parent, Map<String, Animation.KeyFrames> tracks) {
        // Only direct animation children are scanned here; the recursive call at the end descends
        // into nested animation groups, so nested channels are read after their parent's and can
        // replace a track for the same id.
        for (XmlNode animation : parent.getChildren("animation")) {
            Map<String, Source> sources = readFloatSources(animation);
            for (XmlNode channel : animation.getChildren("channel")) {
                String target = channel.getAttribute("target");
                if (target == null || target.indexOf('/') < 0) {
                    continue;
                }
                // Split at the first slash: "Hip/transform" gives id "Hip" and property
                // "transform"; other properties, such as single rotation or translation channels,
                // are logged and skipped.
                String targetId = target.substring(0, target.indexOf('/'));
                String property = target.substring(target.indexOf('/') + 1);
                if (!"transform".equals(property) && !"matrix".equals(property)) {
                    Timber.i("Collada channel not supported: " + target);
                    continue;
                }
                // The sampler is looked up only among this animation element's own children, by
                // the channel's source id.
                XmlNode sampler = animation.getChildWithAttribute("sampler", "id", stripHash(channel.getAttribute("source")));
                if (sampler == null) {
                    continue;
                }
                XmlNode inputNode = sampler.getChildWithAttribute("input", "semantic", "INPUT");
                XmlNode outputNode = sampler.getChildWithAttribute("input", "semantic", "OUTPUT");
                Source input = (inputNode != null) ? sources.get(stripHash(inputNode.getAttribute("source"))) : null;
                Source output = (outputNode != null) ? sources.get(stripHash(outputNode.getAttribute("source"))) : null;
                if (input == null || output == null) {
                    continue;
                }
                // Each keyframe needs one time and 16 output floats, so the count is the smaller
                // of the two: 10 times with 144 output floats give 9 keyframes.
                int count = Math.min(input.data.length, output.data.length / 16);
                float[] times = Arrays.copyOf(input.data, count);
                float[][] transforms = new float[count][];
                for (int i = 0; i < count; i++) {
                    // Each output matrix is stored row-major in the file and is converted at
                    // offset i * 16.
                    transforms[i] = toColumnMajor(output.data, i * 16);
                }
                tracks.put(targetId, new Animation.KeyFrames(times, transforms));
            }
            loadAnimations(animation, tracks);
        }
    }
}
