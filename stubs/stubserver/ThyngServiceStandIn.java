// Stand-in for the app's SOAP web service (namespace http://tempuri.org/, the mtwebservice*.asmx
// endpoints) and for its file hosts (the catalogue's model, texture, photo and target files, and
// the S3 buckets thyngpostedvideos, thyngsocialvideos and thyngsocialphotos): a plain HTTP server
// on the loopback address. Users, GUIDs, channels, channel objects, product ids, premium grants
// and image targets live in memory, seeded from a data file (thyng-service-data.txt beside this
// file). Start it with start(port) (0 picks a free port) and point the app at the returned base
// URL with the system property "thyng.server.url"; stop() ends it. main(port [, data file]) runs
// it on its own.
//
// Routes:
//   POST /<endpoint>.asmx  SOAP 1.1 operations (see OPERATIONS); faults for unknown operations,
//                          a wrong SOAPAction or a wrong API key
//   GET  /files/<name>     the file of that name in the folder the system property
//                          "thyng.stubserver.files" names, if there is one; else placeholders
//                          for the files the catalogue and the database seed (DatabaseSeed) name:
//                          .obj (a cube), .dae (a strip skinned to two joints, swaying),
//                          .dae.zip (that .dae, or the folder's, zipped), .png/.jpg (a picture
//                          drawn from the name), .mp4 (placeholder.mp4 beside this file)
//   GET  /pages/<name>     a small HTML page (object links)
//   PUT|POST /<bucket>/<key>, GET /<bucket>/<key>  uploads to the three S3 buckets
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class ThyngServiceStandIn {

    public static final String NAMESPACE = "http://tempuri.org/";
    /** System property naming the data file to seed from (default: DEFAULT_DATA_FILE). */
    public static final String DATA_FILE_PROPERTY = "thyng.stubserver.data";
    public static final String DEFAULT_DATA_FILE = "stubs/stubserver/thyng-service-data.txt";
    private static final String DATA_RESOURCE = "/stubserver/thyng-service-data.txt";
    /** The short video served for every .mp4 the seed names. */
    private static final String PLACEHOLDER_VIDEO = "stubs/stubserver/placeholder.mp4";
    /** System property naming a folder whose files /files/<name> serves before any placeholder. */
    public static final String FILES_PROPERTY = "thyng.stubserver.files";

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /** The operations each endpoint serves. */
    private static final Map<String, List<String>> OPERATIONS = new HashMap<>();
    static {
        OPERATIONS.put("mtwebservice8q2.asmx", Arrays.asList("ValidateLogin", "CreateUser", "GetUserGuid",
                "GetSurfaceChannelsWithPromotions", "GetObjectsSurface2ChannelUrl",
                "AddPremiumChannelWithProductID", "AddPremiumObjectWithProductID"));
        OPERATIONS.put("mtwebservice8r2.asmx", Collections.singletonList("GetProductIDsWithThumbnailAndTest"));
        OPERATIONS.put("mtwebservice8j.asmx", Collections.singletonList("GetSurfaceTargets"));
        OPERATIONS.put("mtwebservice8h.asmx", Collections.singletonList("GetObjectSurface2GuidUrl"));
    }

    private static final Set<String> BUCKETS = new HashSet<>(Arrays.asList(
            "thyngpostedvideos", "thyngsocialvideos", "thyngsocialphotos"));

    private static ThyngServiceStandIn running;
    /** Where the running server is kept for the whole JVM. */
    private static final String RUNNING_SERVER_KEY = "thyng.stubserver.running";

    private final HttpServer server;
    private final String baseUrl;
    private final ServiceData data;
    private final Map<String, byte[]> generatedFiles = new ConcurrentHashMap<>();
    /** The file names the database seed's URLs give under /files/ (see DatabaseSeed). */
    private final Set<String> databaseFiles = new HashSet<>();
    private final Map<String, StoredFile> uploads = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in on 127.0.0.1:port (0 = any free port), seeded from the data file, and
     * returns its base URL, e.g. "http://127.0.0.1:8089". A running one is stopped first, also
     * one that another class loader of this JVM started (Robolectric loads a copy of this class
     * for each test configuration), so the port can be taken again.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        Object other = System.getProperties().get(RUNNING_SERVER_KEY);
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        running = new ThyngServiceStandIn(port, ServiceData.load());
        System.getProperties().put(RUNNING_SERVER_KEY, running.server);
        return running.baseUrl;
    }

    /** Stops the running stand-in, if any; its data and uploads are dropped. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            System.getProperties().remove(RUNNING_SERVER_KEY, running.server);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        if (args.length > 1) {
            System.setProperty(DATA_FILE_PROPERTY, args[1]);
        }
        String url = start(port);
        System.out.println("Thyng service stand-in listening on " + url);
        Thread.currentThread().join();
    }

    private ThyngServiceStandIn(int port, ServiceData data) throws IOException {
        this.data = data;
        Matcher files = Pattern.compile(Pattern.quote(DatabaseSeed.SERVER_URL + "/files/") + "([^\"\\s]+)")
                .matcher(DatabaseSeed.text());
        while (files.find()) {
            String name = files.group(1);
            databaseFiles.add(name);
            if (name.endsWith(".dae")) {
                databaseFiles.add(name + ".zip"); // Collada models are fetched zipped
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ThyngServiceStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    // -------------------------------------------------------------------------------------------
    // HTTP routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            String[] parts = path.substring(1).split("/", 2);
            String first = parts[0];

            if (first.toLowerCase(Locale.ROOT).endsWith(".asmx") && parts.length == 1) {
                if ("POST".equals(method)) {
                    handleSoap(exchange, first.toLowerCase(Locale.ROOT));
                } else {
                    send(exchange, 405, "text/plain", bytes("SOAP endpoint: POST only"));
                }
            } else if ("files".equals(first) && parts.length == 2 && isRead(method)) {
                byte[] content = fileContent(parts[1]);
                if (content == null) {
                    send(exchange, 404, "text/plain", bytes("No such file: " + parts[1]));
                } else {
                    send(exchange, 200, contentType(parts[1]), content);
                }
            } else if ("pages".equals(first) && parts.length == 2 && isRead(method)) {
                String title = parts[1].replaceAll("\\.html?$", "");
                send(exchange, 200, "text/html; charset=utf-8", bytes("<!DOCTYPE html><html><head><title>"
                        + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1></body></html>"));
            } else if (BUCKETS.contains(first) && parts.length == 2 && !parts[1].isEmpty()) {
                handleBucket(exchange, method, first, parts[1]);
            } else {
                send(exchange, 404, "text/plain", bytes("Not found: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", bytes("Stand-in error: " + e));
        } finally {
            exchange.close();
        }
    }

    private static boolean isRead(String method) {
        return "GET".equals(method) || "HEAD".equals(method);
    }

    private void handleBucket(HttpExchange exchange, String method, String bucket, String key) throws IOException {
        String objectPath = bucket + "/" + key;
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            uploads.put(objectPath, new StoredFile(body, type != null ? type : "application/octet-stream"));
            // An upload gets a bare 200 with no ETag header in this stub, unlike Amazon S3, whose
            // PutObject response carries the stored object's ETag.
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (isRead(method)) {
            StoredFile stored = uploads.get(objectPath);
            if (stored == null) {
                // A missing key gives a 404 whose error XML holds only Code and Key in this stub,
                // unlike Amazon S3, whose NoSuchKey error also carries a Message, a RequestId and
                // a HostId.
                send(exchange, 404, "application/xml", bytes("<Error><Code>NoSuchKey</Code><Key>" + escape(key) + "</Key></Error>"));
            } else {
                send(exchange, 200, stored.contentType, stored.content);
            }
        } else if ("DELETE".equals(method)) {
            uploads.remove(objectPath);
            send(exchange, 204, "text/plain", null);
        } else {
            send(exchange, 405, "text/plain", bytes("Method not allowed"));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body == null || "HEAD".equalsIgnoreCase(exchange.getRequestMethod()) || status == 204;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // SOAP

    private void handleSoap(HttpExchange exchange, String endpoint) throws IOException {
        Element operation;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
            Element envelope = document.getDocumentElement();
            Element body = SOAP_NS.equals(envelope.getNamespaceURI()) && "Envelope".equals(envelope.getLocalName())
                    ? child(envelope, "Body") : null;
            operation = body != null ? firstChild(body) : null;
            if (operation == null) {
                sendFault(exchange, "soap:Client", "The request holds no SOAP 1.1 body.");
                return;
            }
        } catch (Exception e) {
            sendFault(exchange, "soap:Client", "Unreadable request: " + e.getMessage());
            return;
        }

        String name = operation.getLocalName();
        List<String> served = OPERATIONS.get(endpoint);
        if (!NAMESPACE.equals(operation.getNamespaceURI()) || served == null || !served.contains(name)) {
            sendFault(exchange, "soap:Client", "Server did not recognize the operation " + name + " at " + endpoint + ".");
            return;
        }
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (soapAction != null) {
            soapAction = soapAction.trim().replace("\"", "");
            if (!soapAction.equals(NAMESPACE + name)) {
                sendFault(exchange, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + soapAction + ".");
                return;
            }
        }

        Map<String, String> params = new HashMap<>();
        for (Element field : children(operation)) {
            boolean nil = "true".equalsIgnoreCase(field.getAttributeNS(XSI_NS, "nil"));
            params.put(field.getLocalName(), nil ? null : field.getTextContent());
        }
        if (params.containsKey("thiskey") && !data.apiKey.equals(params.get("thiskey"))) {
            sendFault(exchange, "soap:Client", "Invalid API key.");
            return;
        }

        // The result element's content, or null to leave the result element out.
        String result = operate(name, params);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\" xmlns:xsi=\"").append(XSI_NS)
                .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
                .append('<').append(name).append("Response xmlns=\"").append(NAMESPACE).append("\">");
        if (result != null) {
            xml.append('<').append(name).append("Result>").append(result).append("</").append(name).append("Result>");
        }
        xml.append("</").append(name).append("Response></soap:Body></soap:Envelope>");
        send(exchange, 200, "text/xml; charset=utf-8", bytes(xml.toString()));
    }

    private void sendFault(HttpExchange exchange, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"
                + "</soap:Body></soap:Envelope>";
        send(exchange, 500, "text/xml; charset=utf-8", bytes(xml));
    }

    private String operate(String operation, Map<String, String> p) {
        switch (operation) {
            case "ValidateLogin":
                return String.valueOf(data.validateLogin(p.get("thisusername"), p.get("thispassword")));
            case "CreateUser":
                return data.createUser(p.get("thisusername"), p.get("thispassword"), p.get("thisemail"));
            case "GetUserGuid": {
                User user = data.findUser(p.get("thisusername"));
                return user == null ? null : element("userguid", user.guid);
            }
            case "GetSurfaceChannelsWithPromotions":
                return channelsWithPromotions(p.get("thisusername"));
            case "GetObjectsSurface2ChannelUrl":
                return channelObjects(p.get("thisusername"), p.get("thischannel"));
            case "AddPremiumChannelWithProductID":
                return data.grant(p.get("thisusername"), p.get("thischannelname"), p.get("thisproductid"), false) ? "1" : "0";
            case "AddPremiumObjectWithProductID":
                return data.grant(p.get("thisusername"), p.get("thisobjectname"), p.get("thisproductid"), true) ? "1" : "0";
            case "GetProductIDsWithThumbnailAndTest":
                return productIds(p.get("thisusername"), p.get("thistest"));
            case "GetSurfaceTargets":
                return surfaceTargets(p.get("thisusername"));
            case "GetObjectSurface2GuidUrl":
                return targetObject(p.get("thisdescription"));
            default:
                return null;
        }
    }

    private String channelsWithPromotions(String userName) {
        StringBuilder items = new StringBuilder();
        synchronized (data) {
            for (Channel channel : data.channels) {
                if (channel.premium && !data.hasGrant(userName, channel.productId)) {
                    continue; // a premium channel is listed once the user owns it; until then it is in the store
                }
                items.append("<LFSurfaceChannelWithPromotions>")
                        .append(element("channelname", channel.name))
                        .append(element("channelpremium", channel.premium ? "1" : "0"))
                        .append(element("channelimageurl", fileUrl(channel.imageFile)));
                for (int i = 0; i < 3; i++) {
                    items.append(element("p" + (i + 1) + "id", channel.promoIds[i]))
                            .append(element("p" + (i + 1), channel.promoTexts[i]));
                }
                items.append("</LFSurfaceChannelWithPromotions>");
            }
        }
        return items.length() == 0 ? null : items.toString();
    }

    private String channelObjects(String userName, String channelName) {
        StringBuilder items = new StringBuilder();
        synchronized (data) {
            for (ChannelObject object : data.objects) {
                boolean inChannel = object.channel.equalsIgnoreCase(nullToEmpty(channelName));
                // A premium object shows in its channel once owned; asked for by its own name (the
                // store preview) it is always shown.
                boolean previewed = object.productId != null && object.name.equalsIgnoreCase(nullToEmpty(channelName));
                if (previewed || (inChannel && (object.productId == null || data.hasGrant(userName, object.productId)))) {
                    items.append("<LFSurfaceObjectUrl>").append(objectFields(object)).append("</LFSurfaceObjectUrl>");
                }
            }
        }
        return items.length() == 0 ? null : items.toString();
    }

    private String productIds(String userName, String test) {
        boolean includeTest = "1".equals(test);
        StringBuilder items = new StringBuilder();
        synchronized (data) {
            for (Product product : data.products.values()) {
                if (product.test && !includeTest) {
                    continue;
                }
                items.append("<LFProductIDWithThumbnail>")
                        .append(element("productid", product.id))
                        .append(element("alreadypurchased", data.hasGrant(userName, product.id) ? "1" : "0"))
                        .append(element("thumbnail", fileUrl(product.thumbnailFile)))
                        .append("</LFProductIDWithThumbnail>");
            }
        }
        return items.length() == 0 ? null : items.toString();
    }

    private String surfaceTargets(String userName) {
        StringBuilder items = new StringBuilder();
        synchronized (data) {
            for (Target target : data.targets) {
                if (target.privateTarget && (userName == null || !target.owner.equalsIgnoreCase(userName))) {
                    continue;
                }
                items.append("<SurfaceTarget>")
                        .append(element("SurfaceTarget", target.name))
                        .append(element("targetimageurl", fileUrl(target.imageFile)))
                        .append(element("targetprivate", target.privateTarget ? "1" : "0"))
                        .append(element("targetloadonce", target.loadOnce ? "1" : "0"))
                        .append(element("objectnametodisplay", target.objectName))
                        .append(element("targetwidth", target.width))
                        .append(element("targetheight", target.height))
                        .append("</SurfaceTarget>");
            }
        }
        return items.length() == 0 ? null : items.toString();
    }

    private String targetObject(String description) {
        StringBuilder items = new StringBuilder();
        synchronized (data) {
            for (ChannelObject object : data.targetObjects) {
                if (object.name.equalsIgnoreCase(nullToEmpty(description))) {
                    items.append("<LFSurfaceObjectUrl>").append(objectFields(object)).append("</LFSurfaceObjectUrl>");
                }
            }
        }
        return items.length() == 0 ? null : items.toString();
    }

    private String objectFields(ChannelObject object) {
        String link = object.link;
        if (link != null && link.startsWith("/")) {
            link = baseUrl + link;
        }
        return element("photoid", object.photoId)
                + element("photourl", fileUrl(object.photoFile))
                + element("targetdescription", object.name)
                + element("videourl", fileUrl(object.modelFile))
                + element("surfaceobjecttype", object.type)
                + element("surfaceobjecton", object.on)
                + element("surfaceobjecturl", link);
    }

    private String fileUrl(String fileName) {
        return fileName == null ? null : baseUrl + "/files/" + fileName;
    }

    /** An element with escaped text, or nothing for a null value. */
    private static String element(String name, String value) {
        return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    // -------------------------------------------------------------------------------------------
    // Catalogue files

    /**
     * The content of a file: the one of that name in the files folder (FILES_PROPERTY) if there is
     * one, else a placeholder for a name the catalogue or the database seed names (directly or by
     * the app's naming rules), or null. A zipped Collada model zips the folder's .dae when it has
     * one.
     */
    private byte[] fileContent(String name) throws IOException {
        byte[] own = ownFile(name);
        if (own != null) {
            return own;
        }
        if (!data.knownFiles().contains(name) && !databaseFiles.contains(name)) {
            return null;
        }
        byte[] cached = generatedFiles.get(name);
        if (cached != null) {
            return cached;
        }
        byte[] content;
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".dae.zip")) {
            String daeName = name.substring(0, name.length() - ".zip".length());
            byte[] dae = ownFile(daeName);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                zip.putNextEntry(new ZipEntry(daeName));
                zip.write(dae != null ? dae : colladaSkinned(daeName));
                zip.closeEntry();
            }
            content = zipped.toByteArray();
        } else if (lower.endsWith(".dae")) {
            content = colladaSkinned(name);
        } else if (lower.endsWith(".obj")) {
            content = bytes(OBJ_CUBE);
        } else if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
            content = picture(name, lower.endsWith(".png") ? "png" : "jpg");
        } else if (lower.endsWith(".mp4")) {
            content = Files.readAllBytes(new File(PLACEHOLDER_VIDEO).toPath());
        } else {
            return null;
        }
        generatedFiles.put(name, content);
        return content;
    }

    /** The file of that name in the files folder, or null (no folder set, or no such file). */
    private static byte[] ownFile(String name) throws IOException {
        String folder = System.getProperty(FILES_PROPERTY);
        File file = folder == null || name.contains("/") ? null : new File(folder, name);
        return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg")) return "image/jpeg";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".dae")) return "model/vnd.collada+xml";
        if (lower.endsWith(".obj")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /**
     * A 256x256 picture drawn from the file name: two colours and a block pattern taken from the
     * name's hash, so each name gets its own picture and the same name always the same one.
     */
    private static byte[] picture(String name, String format) throws IOException {
        int size = 256;
        int hash = name.hashCode();
        int colorA = 0x202020 | (hash & 0xC0C0C0);
        int colorB = 0xFFFFFF ^ colorA;
        long bits = ((long) hash << 32) ^ (hash * 0x9E3779B97F4A7C15L);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int cell = ((y / 32) * 8 + (x / 32)) & 63;
                boolean on = ((bits >>> cell) & 1L) != 0;
                boolean border = x < 8 || y < 8 || x >= size - 8 || y >= size - 8;
                int shade = ((x + y) & 0x1F) << 1;
                image.setRGB(x, y, border ? 0x000000 : ((on ? colorA : colorB) ^ shade));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("No image writer for " + format);
        }
        return out.toByteArray();
    }

    private static final String OBJ_CUBE = "# cube placeholder of the Thyng service stand-in\n"
            + "v -0.5 0.0 0.5\nv 0.5 0.0 0.5\nv 0.5 1.0 0.5\nv -0.5 1.0 0.5\n"
            + "v -0.5 0.0 -0.5\nv 0.5 0.0 -0.5\nv 0.5 1.0 -0.5\nv -0.5 1.0 -0.5\n"
            + "vt 0.0 0.0\nvt 1.0 0.0\nvt 1.0 1.0\nvt 0.0 1.0\n"
            + "vn 0.0 0.0 1.0\nvn 0.0 0.0 -1.0\nvn 1.0 0.0 0.0\nvn -1.0 0.0 0.0\nvn 0.0 1.0 0.0\nvn 0.0 -1.0 0.0\n"
            + "f 1/1/1 2/2/1 3/3/1\nf 1/1/1 3/3/1 4/4/1\n"
            + "f 6/1/2 5/2/2 8/3/2\nf 6/1/2 8/3/2 7/4/2\n"
            + "f 2/1/3 6/2/3 7/3/3\nf 2/1/3 7/3/3 3/4/3\n"
            + "f 5/1/4 1/2/4 4/3/4\nf 5/1/4 4/3/4 8/4/4\n"
            + "f 4/1/5 3/2/5 7/3/5\nf 4/1/5 7/3/5 8/4/5\n"
            + "f 5/1/6 6/2/6 2/3/6\nf 5/1/6 2/3/6 1/4/6\n";

    /**
     * A strip of four triangles, one unit wide and two high (Z up), skinned to two joints: Root at
     * the base and Tip one unit up. Tip sways 45 degrees about Y and back over two seconds (three
     * keyframes); the lowest vertices follow Root, the middle ones both, the top ones Tip.
     */
    private static byte[] colladaSkinned(String name) {
        String id = name.replaceAll("[^A-Za-z0-9_]", "_");
        float c = (float) Math.cos(Math.PI / 4);
        String tipAt1 = c + " 0 " + c + " 0  0 1 0 0  " + (-c) + " 0 " + c + " 1  0 0 0 1";
        String tipAt0 = "1 0 0 0  0 1 0 0  0 0 1 1  0 0 0 1";
        return bytes("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">\n"
                + "<asset><unit name=\"meter\" meter=\"1\"/><up_axis>Z_UP</up_axis></asset>\n"
                + "<library_geometries><geometry id=\"" + id + "-mesh\"><mesh>\n"
                + floatSource(id + "-positions", 3, "-0.5 0 0  0.5 0 0  0.5 0 1  -0.5 0 1  0.5 0 2  -0.5 0 2")
                + floatSource(id + "-normals", 3, "0 -1 0")
                + floatSource(id + "-uvs", 2, "0 0  1 0  1 0.5  0 0.5  1 1  0 1")
                + "<vertices id=\"" + id + "-vertices\"><input semantic=\"POSITION\" source=\"#" + id + "-positions\"/></vertices>\n"
                + "<triangles count=\"4\"><input semantic=\"VERTEX\" source=\"#" + id + "-vertices\" offset=\"0\"/>"
                + "<input semantic=\"NORMAL\" source=\"#" + id + "-normals\" offset=\"1\"/>"
                + "<input semantic=\"TEXCOORD\" source=\"#" + id + "-uvs\" offset=\"2\" set=\"0\"/>\n"
                + "<p>0 0 0 1 0 1 2 0 2  0 0 0 2 0 2 3 0 3  3 0 3 2 0 2 4 0 4  3 0 3 4 0 4 5 0 5</p></triangles>\n"
                + "</mesh></geometry></library_geometries>\n"
                + "<library_controllers><controller id=\"" + id + "-skin\"><skin source=\"#" + id + "-mesh\">\n"
                + "<bind_shape_matrix>1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1</bind_shape_matrix>\n"
                + "<source id=\"" + id + "-joints\"><Name_array id=\"" + id + "-joints-array\" count=\"2\">Root Tip</Name_array></source>\n"
                + floatSource(id + "-bind_poses", 16, "1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1  1 0 0 0  0 1 0 0  0 0 1 -1  0 0 0 1")
                + floatSource(id + "-weights", 1, "1 0.5")
                + "<joints><input semantic=\"JOINT\" source=\"#" + id + "-joints\"/>"
                + "<input semantic=\"INV_BIND_MATRIX\" source=\"#" + id + "-bind_poses\"/></joints>\n"
                + "<vertex_weights count=\"6\"><input semantic=\"JOINT\" source=\"#" + id + "-joints\" offset=\"0\"/>"
                + "<input semantic=\"WEIGHT\" source=\"#" + id + "-weights\" offset=\"1\"/>"
                + "<vcount>1 1 2 2 1 1</vcount><v>0 0  0 0  0 1 1 1  0 1 1 1  1 0  1 0</v></vertex_weights>\n"
                + "</skin></controller></library_controllers>\n"
                + "<library_animations><animation id=\"" + id + "-sway\">\n"
                + floatSource(id + "-sway-times", 1, "0 1 2")
                + floatSource(id + "-sway-poses", 16, tipAt0 + "  " + tipAt1 + "  " + tipAt0)
                + "<sampler id=\"" + id + "-sway-sampler\"><input semantic=\"INPUT\" source=\"#" + id + "-sway-times\"/>"
                + "<input semantic=\"OUTPUT\" source=\"#" + id + "-sway-poses\"/></sampler>\n"
                + "<channel source=\"#" + id + "-sway-sampler\" target=\"" + id + "-Tip/transform\"/>\n"
                + "</animation></library_animations>\n"
                + "<library_visual_scenes><visual_scene id=\"Scene\">\n"
                + "<node id=\"" + id + "-armature\" type=\"NODE\"><matrix sid=\"transform\">1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1</matrix>\n"
                + "<node id=\"" + id + "-Root\" sid=\"Root\" type=\"JOINT\"><matrix sid=\"transform\">1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1</matrix>\n"
                + "<node id=\"" + id + "-Tip\" sid=\"Tip\" type=\"JOINT\"><matrix sid=\"transform\">" + tipAt0 + "</matrix></node>\n"
                + "</node></node>\n"
                + "<node id=\"" + id + "\" type=\"NODE\"><matrix sid=\"transform\">1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1</matrix><instance_controller url=\"#" + id + "-skin\">"
                + "<skeleton>#" + id + "-Root</skeleton></instance_controller></node>\n"
                + "</visual_scene></library_visual_scenes>\n"
                + "<scene><instance_visual_scene url=\"#Scene\"/></scene>\n"
                + "</COLLADA>\n");
    }

    /** A Collada source of floats, stride values to an element. */
    private static String floatSource(String id, int stride, String values) {
        int count = values.trim().split("\\s+").length;
        return "<source id=\"" + id + "\"><float_array id=\"" + id + "-array\" count=\"" + count + "\">" + values
                + "</float_array><technique_common><accessor source=\"#" + id + "-array\" count=\"" + count / stride
                + "\" stride=\"" + stride + "\"/></technique_common></source>\n";
    }

    // -------------------------------------------------------------------------------------------
    // Helpers

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static Element firstChild(Element parent) {
        List<Element> elements = children(parent);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static Element child(Element parent, String localName) {
        for (Element element : children(parent)) {
            if (localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // The service's data

    private static class StoredFile {
        final byte[] content;
        final String contentType;

        StoredFile(byte[] content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }
    }

    private static class User {
        final String name;
        final String password;
        final String email;
        final String guid;

        User(String name, String password, String email, String guid) {
            this.name = name;
            this.password = password;
            this.email = email;
            this.guid = guid;
        }
    }

    private static class Channel {
        String name;
        boolean premium;
        String imageFile;
        String productId;
        final String[] promoIds = new String[3];
        final String[] promoTexts = new String[3];
    }

    private static class ChannelObject {
        String channel;
        String photoId;
        String name;
        String type;
        String on;
        String link;
        String modelFile;
        String photoFile;
        String productId;
    }

    private static class Product {
        String id;
        String thumbnailFile;
        boolean test;
    }

    private static class Target {
        String name;
        String imageFile;
        boolean privateTarget;
        boolean loadOnce;
        String objectName;
        String width;
        String height;
        String owner;
    }

    /** In-memory state, seeded from the data file; every access holds its lock. */
    private static class ServiceData {
        String apiKey = "";
        final Map<String, User> users = new LinkedHashMap<>();
        final List<Channel> channels = new ArrayList<>();
        final List<ChannelObject> objects = new ArrayList<>();
        final Map<String, Product> products = new LinkedHashMap<>();
        final Map<String, Set<String>> grants = new HashMap<>();
        final List<Target> targets = new ArrayList<>();
        final List<ChannelObject> targetObjects = new ArrayList<>();

        static ServiceData load() throws IOException {
            String path = System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE);
            File file = new File(path);
            InputStream in;
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = ThyngServiceStandIn.class.getResourceAsStream(DATA_RESOURCE);
                if (in == null) {
                    throw new IOException("Thyng service stand-in data not found: " + file.getAbsolutePath());
                }
            }
            ServiceData data = new ServiceData();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                data.parse(reader);
            }
            return data;
        }

        private void parse(BufferedReader reader) throws IOException {
            String section = "";
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                    continue;
                }
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                try {
                    parseRecord(section, f);
                } catch (RuntimeException e) {
                    throw new IOException("Bad record at line " + lineNumber + " of the stand-in data: " + line, e);
                }
            }
        }

        private void parseRecord(String section, String[] f) {
            switch (section) {
                case "settings":
                    if ("apikey".equalsIgnoreCase(f[0])) {
                        apiKey = f[1];
                    }
                    break;
                case "users":
                    users.put(f[0].toLowerCase(Locale.ROOT), new User(f[0], f[1], f[2], f[3]));
                    break;
                case "channels": {
                    Channel channel = new Channel();
                    channel.name = f[0];
                    channel.premium = "1".equals(f[1]);
                    channel.imageFile = blankToNull(f[2]);
                    channel.productId = blankToNull(field(f, 3));
                    for (int i = 0; i < 3; i++) {
                        channel.promoIds[i] = blankToNull(field(f, 4 + i * 2));
                        channel.promoTexts[i] = blankToNull(field(f, 5 + i * 2));
                    }
                    channels.add(channel);
                    break;
                }
                case "objects": {
                    ChannelObject object = new ChannelObject();
                    object.channel = f[0];
                    object.photoId = f[1];
                    object.name = f[2];
                    object.type = blankToNull(f[3]);
                    object.on = f[4];
                    object.link = blankToNull(f[5]);
                    object.modelFile = f[6];
                    object.photoFile = blankToNull(f[7]);
                    object.productId = blankToNull(field(f, 8));
                    objects.add(object);
                    break;
                }
                case "products": {
                    Product product = new Product();
                    product.id = f[0];
                    product.thumbnailFile = blankToNull(f[1]);
                    product.test = "1".equals(field(f, 2));
                    products.put(product.id, product);
                    break;
                }
                case "grants":
                    grantsOf(f[0]).add(f[1]);
                    break;
                case "targets": {
                    Target target = new Target();
                    target.name = f[0];
                    target.imageFile = f[1];
                    target.privateTarget = "1".equals(f[2]);
                    target.loadOnce = "1".equals(f[3]);
                    target.objectName = f[4];
                    target.width = f[5];
                    target.height = f[6];
                    target.owner = field(f, 7);
                    targets.add(target);
                    break;
                }
                case "targetobjects": {
                    ChannelObject object = new ChannelObject();
                    object.name = f[0];
                    object.photoId = f[1];
                    object.type = blankToNull(f[2]);
                    object.on = f[3];
                    object.link = blankToNull(f[4]);
                    object.modelFile = f[5];
                    object.photoFile = blankToNull(f[6]);
                    targetObjects.add(object);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown section [" + section + "]");
            }
        }

        private static String field(String[] f, int index) {
            return index < f.length ? f[index] : "";
        }

        private static String blankToNull(String text) {
            return text == null || text.isEmpty() ? null : text;
        }

        private Set<String> grantsOf(String userName) {
            return grants.computeIfAbsent(userName.toLowerCase(Locale.ROOT), k -> new HashSet<>());
        }

        synchronized User findUser(String userName) {
            return userName == null ? null : users.get(userName.trim().toLowerCase(Locale.ROOT));
        }

        synchronized boolean validateLogin(String userName, String password) {
            User user = findUser(userName);
            return user != null && password != null && user.password.equals(password);
        }

        /** "true" for a new user, a message refusing a taken name, "false" for a missing name or password. */
        synchronized String createUser(String userName, String password, String email) {
            if (userName == null || userName.trim().isEmpty() || password == null || password.isEmpty()) {
                return "false";
            }
            if (findUser(userName) != null) {
                return escape("The user name " + userName.trim() + " is already taken.");
            }
            String name = userName.trim();
            users.put(name.toLowerCase(Locale.ROOT), new User(name, password, email,
                    UUID.randomUUID().toString().toUpperCase(Locale.ROOT)));
            return "true";
        }

        synchronized boolean hasGrant(String userName, String productId) {
            if (userName == null || productId == null) {
                return false;
            }
            Set<String> owned = grants.get(userName.trim().toLowerCase(Locale.ROOT));
            return owned != null && owned.contains(productId);
        }

        /**
         * Grants a premium channel (or object) to a known user when the product id names that
         * channel (object) under the given name.
         */
        synchronized boolean grant(String userName, String itemName, String productId, boolean object) {
            User user = findUser(userName);
            if (user == null || productId == null || !products.containsKey(productId) || itemName == null) {
                return false;
            }
            boolean matches = false;
            if (object) {
                for (ChannelObject candidate : objects) {
                    matches |= productId.equals(candidate.productId) && candidate.name.equalsIgnoreCase(itemName.trim());
                }
            } else {
                for (Channel candidate : channels) {
                    matches |= candidate.premium && productId.equals(candidate.productId)
                            && candidate.name.equalsIgnoreCase(itemName.trim());
                }
            }
            if (matches) {
                grantsOf(user.name).add(productId);
            }
            return matches;
        }

        /** Every file name the catalogue hands out, with the names the app derives from them. */
        synchronized Set<String> knownFiles() {
            Set<String> names = new HashSet<>();
            for (Channel channel : channels) {
                addName(names, channel.imageFile);
            }
            for (Product product : products.values()) {
                addName(names, product.thumbnailFile);
            }
            for (Target target : targets) {
                addName(names, target.imageFile);
            }
            List<ChannelObject> all = new ArrayList<>(objects);
            all.addAll(targetObjects);
            for (ChannelObject object : all) {
                addName(names, object.photoFile);
                addName(names, object.modelFile);
                String model = object.modelFile;
                if ("1".equals(object.type) && model.endsWith(".obj")) {
                    // The app's texture rule for OBJ meshes: "*png.obj" -> "*pngpng.png", else ".jpg".
                    names.add(model.endsWith("png.obj") ? model.replace("png.obj", "pngpng.png") : model.replace(".obj", ".jpg"));
                } else if ("3".equals(object.type) && model.endsWith(".dae")) {
                    // Collada models are fetched zipped, with a ".png" texture beside them.
                    names.add(model + ".zip");
                    names.add(model.replace(".dae", ".png"));
                }
            }
            return names;
        }

        private static void addName(Set<String> names, String name) {
            if (name != null) {
                names.add(name);
            }
        }
    }
}
