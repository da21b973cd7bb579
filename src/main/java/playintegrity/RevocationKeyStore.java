/*
 * Holds a revocation key in a static field that every caller shares through a lazily created
 * singleton. It can also delete a stored copy of the key from private shared preferences.
 */
package playintegrity;

import android.content.Context;
import android.content.SharedPreferences;

public class RevocationKeyStore {
    private static RevocationKeyStore instance = null;

    private static String revocationKey;

    public synchronized static RevocationKeyStore getInstance() {
        if (instance == null) {
            instance = new RevocationKeyStore();
        }
        return instance;
    }

    public void clearKey() {
        revocationKey = null;
    }

    /**
     * Removes only the preferences entry; the in-memory key stays until clearKey runs.
     */
    public void clearStoredKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
        if (prefs.contains("sn_rvk")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("sn_rvk").apply();
        }
    }

    public void setKey(String key) {
        revocationKey = key;
    }
    public String getKey() {
        return revocationKey;
    }
}
