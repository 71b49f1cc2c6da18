// Seed of the Firebase Realtime Database stand-in (com.google.firebase.database): load() puts the
// stand-in's in-memory tree back to the content of the seed file, the database's own JSON export
// shape (see the header of thyng-database-seed.json beside this file). The system property
// "thyng.database.seed" names the file (default stubs/stubserver/thyng-database-seed.json). The
// seed's "${thyng.server.url}" stands for the running stand-in server (system property
// "thyng.server.url"), which serves the files its URLs name under /files/.
package stubserver;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DatabaseSeed {

    public static final String FILE_PROPERTY = "thyng.database.seed";
    public static final String DEFAULT_FILE = "stubs/stubserver/thyng-database-seed.json";
    /** Stands in the seed for the stand-in server's base URL. */
    public static final String SERVER_URL = "${thyng.server.url}";

    private DatabaseSeed() {
    }

    /** The seed file's text as written. */
    static String text() throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty(FILE_PROPERTY, DEFAULT_FILE))), StandardCharsets.UTF_8);
    }

    /** Replaces the whole database with the seed, its URLs pointing at the server the app uses. */
    public static void load() throws IOException {
        String text = text().replace(SERVER_URL, System.getProperty("thyng.server.url", ""));
        try {
            FirebaseDatabase.getInstance().getReference().setValue(plain(new JSONTokener(text).nextValue()));
        } catch (JSONException e) {
            throw new IOException("Bad database seed: " + e.getMessage(), e);
        }
    }

    /** JSON objects and arrays as maps and lists, JSON null as null. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
