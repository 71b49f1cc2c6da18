/*
 * Turns a plain request object into a SOAP call and turns the reply back into a Java value, with
 * no instances: get is the only public entry, and the other static methods are the steps it
 * chains. Reflection drives both directions, reading annotated request fields to write XML and
 * filling annotated result fields from the DOM. Network and parsing work runs on a shared pool of
 * daemon threads, while the envelope is built before the hand-off and a given callback runs on the
 * main looper. Errors are caught on the worker and turned into one JsoapError code, with -1
 * meaning success in between.
 */
package com.dradetra.magictags.application.api;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;
import pt.joaocruz04.lib.annotations.JSoapResField;
import pt.joaocruz04.lib.misc.JSoapCallback;
import pt.joaocruz04.lib.misc.JsoapError;

import timber.log.Timber;

/**
 * SOAP 1.1 transport for the Thyng API classes. A call builds the envelope from the request's
 * @JSoapReqField fields (ascending order, ties in declaration order), posts it on a worker thread
 * to the endpoint (through ThyngServerUrls), reads the &lt;MethodResult&gt; element into a Boolean
 * (any other text, a message, as a String), String, number or an instance of the result class
 * (@JSoapResField), and delivers the outcome to the callback on the main thread.
 * <p>
 * Outcomes: no result element gives onSuccess(null); an empty result gives OTHER_ERROR; a
 * transport failure or a SOAP fault gives NETWORK_ERROR; unreadable XML gives PARSE_ERROR; an
 * exception thrown by onSuccess is followed by onError(OTHER_ERROR).
 */
public class ThyngSOAPManager {

    /**
     * Namespace written on the Envelope and Body elements by buildEnvelope; the reader matches
     * those elements by local name only.
     */
    private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Declared in the envelope so null request fields can carry xsi:nil, and used by isNil to read
     * the same attribute in replies.
     */
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Applies separately to connecting and to each read, so a slow reply can take longer than 20
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Cached pool: a call reuses an idle thread or starts a new one, with no cap on how many run
     * at once; daemon threads don't keep the process from exiting.
     */
    private static final ExecutorService soapExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThyngSOAP");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * No instances: every member is static.
     */
    private ThyngSOAPManager() {}

    public static void get(final String namespace, final String url, final String methodName, final String soapAction,
                           final Object request, final Class<?> resultClass, final JSoapCallback callback) {
        // The envelope is built on the calling thread, so a bad request object throws to the caller.
        final String envelope = buildEnvelope(namespace, methodName, request);
        // Resolved on the caller's thread, like the envelope, before the work is queued.
        final String endpoint = ThyngServerUrls.resolve(url);

        soapExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                // -1 marks success; each catch below sets a code, and deliver treats any value of
                // zero or more as an error.
                int error = -1;
                try {
                    String response = post(endpoint, soapAction, envelope);
                    result = readResult(response, methodName, resultClass);
                } catch (SoapFaultException e) {
                    Timber.e("SOAP fault from " + methodName + ": " + e.getMessage());
                    error = JsoapError.NETWORK_ERROR;
                } catch (IOException e) {
                    Timber.e(e, "SOAP transport error for " + methodName);
                    error = JsoapError.NETWORK_ERROR;
                } catch (SAXException e) {
                    Timber.e(e, "SOAP parse error for " + methodName);
                    error = JsoapError.PARSE_ERROR;
                } catch (Exception e) {
                    Timber.e(e, "SOAP error for " + methodName);
                    error = JsoapError.OTHER_ERROR;
                }
                deliver(callback, result, error);
            }
        });
    }

    private static void deliver(final JSoapCallback callback, final Object result, final int error) {
        // Without a callback the request is still sent; only the outcome is discarded.
        if (callback == null) {
            return;
        }
        // Each delivery posts to the main looper, so callbacks run on the UI thread in the order
        // the workers finish, not necessarily the order the calls were made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error >= 0) {
                    callback.onError(error);
                    return;
                }
                // If onSuccess throws partway, onError(OTHER_ERROR) follows, so a callback can see
                // both for one call.
                try {
                    callback.onSuccess(result);
                } catch (Exception e) {
                    Timber.e(e, "Error while handling SOAP result");
                    callback.onError(JsoapError.OTHER_ERROR);
                }
            }
        });
    }

    /** Request side */

    static String buildEnvelope(String namespace, String methodName, Object request) {
        // Example: method UserLogin in namespace N with fields Name=ann and Pass=null gives
        // <UserLogin xmlns="N"><Name>ann</Name><Pass xsi:nil="true" /></UserLogin> inside
        // soap:Body.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENVELOPE_NS)
                .append("\" xmlns:xsi=\"").append(XSI_NS)
                .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        xml.append("<soap:Body>");
        xml.append('<').append(methodName).append(" xmlns=\"").append(escape(namespace)).append("\">");

        if (request != null) {
            // The method element carries the call namespace. A non-empty namespace on @JSoapClass
            // moves the fields into their own namespace, and each field element then repeats it as
            // xmlns.
            String fieldNamespace = namespace;
            JSoapClass soapClass = request.getClass().getAnnotation(JSoapClass.class);
            if (soapClass != null && soapClass.namespace() != null && !soapClass.namespace().isEmpty()) {
                fieldNamespace = soapClass.namespace();
            }

            // Only fields declared on the request's own class are sent, not inherited ones, unlike
            // readObject, which walks superclasses.
            for (Field field : requestFields(request.getClass())) {
                JSoapReqField reqField = field.getAnnotation(JSoapReqField.class);
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(request);
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked so it reaches the caller of get before any worker thread
                    // is used.
                    throw new IllegalArgumentException("Cannot read request field " + field.getName(), e);
                }
                String name = reqField.fieldName();
                xml.append('<').append(name);
                if (!fieldNamespace.equals(namespace)) {
                    xml.append(" xmlns=\"").append(escape(fieldNamespace)).append('"');
                }
                if (value == null) {
                    xml.append(" xsi:nil=\"true\" />");
                } else {
                    // String.valueOf gives the value's toString, so an Integer 5 becomes 5 and a
                    // Boolean true becomes true; the text is escaped, the element name is not.
                    xml.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
                }
            }
        }

        xml.append("</").append(methodName).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static List<Field> requestFields(Class<?> requestClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : requestClass.getDeclaredFields()) {
            // Static fields are skipped even when annotated, since they belong to no request
            // instance.
            if (field.getAnnotation(JSoapReqField.class) != null && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        // Collections.sort is stable: fields sharing an order keep their declaration order.
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                // Example: orders 2, 1, 1 on fields A, B, C send B, C, A.
                return Integer.compare(a.getAnnotation(JSoapReqField.class).order(), b.getAnnotation(JSoapReqField.class).order());
            }
        });
        return fields;
    }

    private static String escape(String text) {
        // Covers the five characters XML reserves, so the result fits both as element text and
        // inside a double-quoted attribute.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Transport */

    private static String post(String endpoint, String soapAction, String envelope) throws IOException {
        // A new connection for each call; the finally block disconnects it whether the reply is
        // read or an exception escapes.
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 takes the action header as a string wrapped in double quotes.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends Content-Length from the UTF-8 byte count, so non-ASCII text
            // is counted in bytes, not characters.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // Blocks until the status line arrives, under the read timeout.
            int status = connection.getResponseCode();
            // A SOAP 1.1 fault comes with status 500; its body is read so the fault can be reported.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A status with no body stream yields an empty string, which for 200 or 500 then fails
            // parsing and ends as PARSE_ERROR.
            String response = in == null ? "" : readAll(in);
            // Only 200 and 500 go on to parsing; a 500 body without a Fault element is read like a
            // normal reply.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP " + status + " from " + endpoint);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the connection's stream once it is drained.
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Response side */

    static Object readResult(String response, String methodName, Class<?> resultClass)
            throws IOException, SAXException, ParserConfigurationException, ReflectiveOperationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name, which the helpers below match on, so
        // prefixes such as soap: or s: don't matter.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));

        // Found by a depth-first search from the root, wherever Body sits.
        Element body = firstDescendant(document.getDocumentElement(), "Body");
        if (body == null) {
            throw new SAXException("No SOAP body in response to " + methodName);
        }
        // Fault must be a direct child of Body; the SoapFaultException thrown here ends as
        // NETWORK_ERROR in get.
        Element fault = directChild(body, "Fault");
        if (fault != null) {
            Element faultString = firstDescendant(fault, "faultstring");
            throw new SoapFaultException(faultString != null ? faultString.getTextContent() : "SOAP fault");
        }

        // The result element's name is the method name plus Result, e.g. UserLogin gives
        // UserLoginResult, found at any depth under Body; a missing or xsi:nil element gives null
        // to onSuccess.
        Element resultElement = firstDescendant(body, methodName + "Result");
        if (resultElement == null || isNil(resultElement)) {
            return null;
        }
        // An element with neither child elements nor non-blank text, such as <UserLoginResult>
        // </UserLoginResult>, counts as empty and ends as OTHER_ERROR.
        if (childElements(resultElement).isEmpty() && resultElement.getTextContent().trim().isEmpty()) {
            throw new IllegalStateException("Empty result for " + methodName);
        }
        // With no specific result class the raw text is returned, including text nested in child
        // elements.
        if (resultClass == null || resultClass == Void.class || resultClass == Object.class) {
            return resultElement.getTextContent();
        }
        if (isSimpleType(resultClass)) {
            String text = resultElement.getTextContent().trim();
            // A Boolean operation refuses with a message instead of true or false: handed on as text.
            if (resultClass == Boolean.class && !"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                return text;
            }
            // Boolean text is matched ignoring case, so TRUE reads as true.
            return parseSimple(text, resultClass);
        }
        return readObject(resultElement, resultClass);
    }

    private static Object readObject(Element element, Class<?> objectClass) throws ReflectiveOperationException {
        // The result class needs a no-argument constructor, and a private one is allowed; without
        // one, getDeclaredConstructor throws NoSuchMethodException, which get reports as
        // OTHER_ERROR.
        Constructor<?> constructor = objectClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();

        // Fields of the class come first, then those of each superclass up to Object.
        for (Class<?> c = objectClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JSoapResField resField = field.getAnnotation(JSoapResField.class);
                if (resField == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();

                if (type.isArray()) {
                    // A list field takes every child element of the result, each read as one item.
                    List<Object> items = readItems(element, type.getComponentType());
                    Object array = Array.newInstance(type.getComponentType(), items.size());
                    for (int i = 0; i < items.size(); i++) {
                        Array.set(array, i, items.get(i));
                    }
                    field.set(instance, array);
                } else if (List.class.isAssignableFrom(type)) {
                    field.set(instance, readItems(element, listItemType(field)));
                } else {
                    // Only a direct child with that local name is read; when several match, the
                    // first wins.
                    Element child = directChild(element, resField.name());
                    if (child == null || isNil(child)) {
                        // A missing or nil value leaves object fields as the constructor set them
                        // but zeroes primitives, e.g. int 0 and boolean false.
                        if (type.isPrimitive()) {
                            field.set(instance, parseSimple("", type));
                        }
                        continue;
                    }
                    if (isSimpleType(type)) {
                        field.set(instance, parseSimple(child.getTextContent().trim(), type));
                    } else {
                        // A nested object is read recursively from that child element under the
                        // same rules.
                        field.set(instance, readObject(child, type));
                    }
                }
            }
        }
        return instance;
    }

    private static List<Object> readItems(Element parent, Class<?> itemType) throws ReflectiveOperationException {
        List<Object> items = new ArrayList<>();
        // Every element child becomes one item, whatever its name; text nodes and whitespace
        // between elements are skipped.
        for (Element child : childElements(parent)) {
            if (isSimpleType(itemType)) {
                items.add(parseSimple(child.getTextContent().trim(), itemType));
            } else {
                items.add(readObject(child, itemType));
            }
        }
        return items;
    }

    /**
     * List<Tag> gives Tag; a raw List, a wildcard or a nested generic such as List<List<X>> falls
     * back to String.
     */
    private static Class<?> listItemType(Field field) {
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class) {
                return (Class<?>) args[0];
            }
        }
        return String.class;
    }

    private static boolean isSimpleType(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Boolean.class || type == Integer.class
                || type == Long.class || type == Float.class || type == Double.class;
    }

    /**
     * Converts element text to the field type. Missing or unreadable numbers give null for the
     * boxed types and 0 for primitives; booleans follow Boolean.valueOf.
     */
    private static Object parseSimple(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        // Boolean.valueOf gives true only for true in any case, so 1 or yes read as false; empty
        // text gives null for Boolean but false for boolean.
        if (type == Boolean.class || type == boolean.class) {
            return (text.isEmpty() && type == Boolean.class) ? null : Boolean.valueOf(text);
        }
        try {
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(text);
            } else if (type == Long.class || type == long.class) {
                return Long.valueOf(text);
            } else if (type == Float.class || type == float.class) {
                return Float.valueOf(text);
            } else if (type == Double.class || type == double.class) {
                return Double.valueOf(text);
            }
        } catch (NumberFormatException e) {
            // Empty text is the normal missing-value case and is not logged; only non-empty
            // unreadable text is.
            if (!text.isEmpty()) {
                Timber.w("Unreadable number in SOAP result: " + text);
            }
        }
        // Primitives can't hold null, so a failed parse falls back to zero for them, while boxed
        // types get null.
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }

    /** DOM helpers */

    private static boolean isNil(Element element) {
        // An absent attribute never equals true, so the element counts as not nil.
        return "true".equalsIgnoreCase(element.getAttributeNS(XSI_NS, "nil"));
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        // Falls back to the full node name when no local name is set.
        return name != null ? name : node.getNodeName();
    }

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element nodes are kept, which drops text, comments and whitespace.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }

    private static Element directChild(Element parent, String name) {
        for (Element child : childElements(parent)) {
            // Matched on local name alone, ignoring namespace and prefix.
            if (name.equals(localName(child))) {
                return child;
            }
        }
        return null;
    }

    private static Element firstDescendant(Element root, String name) {
        // Pre-order search that checks the root itself first, so the first match in document order
        // is returned.
        if (name.equals(localName(root))) {
            return root;
        }
        for (Element child : childElements(root)) {
            Element found = firstDescendant(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Extending IOException lets readResult's throws clause carry it, while get catches it before
     * IOException to log the fault text.
     */
    private static class SoapFaultException extends IOException {
        SoapFaultException(String message) {
            super(message);
        }
    }
}
