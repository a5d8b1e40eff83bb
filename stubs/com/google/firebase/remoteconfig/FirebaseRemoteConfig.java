// Stand-in for Firebase Remote Config (its server can't be reached here). What is published is
// the JSON object in the file that the system property firebase.remoteconfig.file names, its
// values as strings or numbers; with no such property nothing is published. Defaults answer
// until fetched values are activated.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String PUBLISHED_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mFetched = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * The settings are ignored in this stub, unlike Firebase, which applies them, such as the
     * minimum fetch interval.
     */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        Map<String, String> fetched = new HashMap<>();
        String file = System.getProperty(PUBLISHED_FILE_PROPERTY);
        if (file != null) {
            try {
                JSONObject published = new JSONObject(
                        new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                for (Iterator<String> keys = published.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, published.get(key).toString());
                }
            } catch (Exception e) {
                return Tasks.forException(e instanceof IOException ? e : new IOException(e));
            }
        }
        mFetched = fetched;
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = !mFetched.equals(mActive);
        mActive = mFetched;
        return Tasks.forResult(changed);
    }

    public synchronized long getLong(String key) {
        String value = getString(key);
        // A value that is not a whole number throws NumberFormatException in this stub, unlike
        // Firebase, which gives 0 for it.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public synchronized String getString(String key) {
        if (mActive.containsKey(key)) {
            return mActive.get(key);
        }
        return mDefaults.containsKey(key) ? mDefaults.get(key) : "";
    }
}
