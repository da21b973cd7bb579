/*
 * Stores download settings as an ordered list of string key/value entries that can travel as JSON
 * or through a Parcel. Builder fills the eight fixed keys in order, and build appends the
 * collected positions as one nested JSON string under KEY_POS. fromJson reverses toJson by
 * re-adding each "h_<n>" position through the builder. parse reads that JSON from the "dlspec"
 * field of a Download's request data and returns null when any step fails.
 */
package app.database;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import app.vdo.util.VdoUtils;

import com.google.common.base.Charsets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable key/value description of a scheduled download.
 */
public final class DlServiceSpec implements Parcelable {
  // Keys
  static final String KEY_MID = "dss.mid";
  static final String KEY_TYPE = "dss.type";
  static final String KEY_META = "dss.meta";
  static final String KEY_MANF = "dss.manf";
  static final String KEY_LIC = "dss.lic";
  static final String KEY_LICTKN = "dss.lictokenparams";
  static final String KEY_DLOPTS = "dss.dlopts";
  static final String KEY_POS = "dss.pos";
  static final String KEY_LOC = "dss.loc";

  /**
   * Read by getValue and toJson in list order; the builder puts KEY_POS last.
   */
  public final List<Entry> entries;

  /**
   * Must read exactly what writeToParcel writes: a count, then alternating key and value strings.
   */
  private DlServiceSpec(Parcel in) {
    int size = in.readInt();
    entries = new ArrayList<>();
    for (int i = 0; i < size; ++i) {
      entries.add(new Entry(in.readString(), in.readString()));
    }
  }

  private DlServiceSpec(List<Entry> entries) {
    this.entries = entries;
  }

  public static DlServiceSpec parse(Download manifest, Context context) {
    String json = null;
    JSONObject testJson = null;
    try {
      // The request data is decoded as UTF-8 JSON; missing data or bad JSON is only logged and
      // leaves json null.
      testJson = new JSONObject(
          new String(manifest.request.data,
              Charsets.UTF_8));
    } catch (JSONException | NullPointerException e) {
      VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
    }

    if (testJson != null) {
      try {
        json = testJson.getString("dlspec");
      } catch (JSONException | NullPointerException e) {
        VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
      }
    }

    // fromJson cannot parse a null json either, so a failure at any step ends in this catch, where
    // the crash is recorded through DbAdapter and null is returned.
    try {
      return fromJson(json);
    } catch (JSONException | NullPointerException e) {
      VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
      // Bail.
      DbAdapter.getInstance(context).logCrash(e, json, true);
      return null;
    }
  }

  /**
   * Every fixed key and KEY_POS must be present, or getString throws. KEY_POS holds a JSON object
   * encoded as a string, e.g. "{\"h_1\":\"u\"}", whose keys are split at "_" to recover the index
   * passed to putPosition.
   */
  public static DlServiceSpec fromJson(String json) throws JSONException {
    JSONObject obj = new JSONObject(json);
    Builder builder = new Builder(
        obj.getString(KEY_MID),
        obj.getString(KEY_LOC), obj.getString(KEY_TYPE),
        obj.getString(KEY_META),
        obj.getString(KEY_MANF),
        obj.getString(KEY_LIC),
        obj.getString(KEY_LICTKN),
        obj.getString(KEY_DLOPTS));

    JSONObject jPos = new JSONObject(obj.getString(KEY_POS));
    Iterator<String> itr = jPos.keys();
    while (itr.hasNext()) {
      String posKey = itr.next();
      String[] arr = posKey.split("_");
      int i = Integer.parseInt(arr[1]);
      builder.putPosition(i, jPos.getString(posKey));
    }

    return builder.build();
  }

  /**
   * Writes each entry as a top-level string field; KEY_POS stays a nested JSON string, which is
   * the form fromJson expects.
   */
  public String toJson() throws JSONException {
    JSONObject gen = new JSONObject();
    for (Entry e : entries) {
      gen.put(e.key, e.value);
    }
    return gen.toString();
  }

  /**
   * Linear search that returns the value of the first entry with this key, or null when the key is
   * absent.
   */
  public String getValue(String key) {
    for (Entry e : entries) {
      if (e.key.equals(key)) {
        return e.value;
      }
    }
    return null;
  }

  /*------------------------------------------- parcelable -------------------------------------*/

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must match the Parcel constructor's read order.
    dest.writeInt(entries.size());
    for (Entry e : entries) {
      dest.writeString(e.key);
      dest.writeString(e.value);
    }
  }

  public static final Parcelable.Creator<DlServiceSpec> CREATOR =
      new Parcelable.Creator<DlServiceSpec>() {
        public DlServiceSpec createFromParcel(Parcel in) {
          return new DlServiceSpec(in);
        }

        public DlServiceSpec[] newArray(int size) {
          return new DlServiceSpec[size];
        }
      };

  /*------------------------------------------ builder -----------------------------------------*/

  public static class Builder {
    /**
     * Collects positions until build turns them into the KEY_POS string.
     */
    private final JSONObject json;
    private final ArrayList<Entry> entries;

    public Builder(
        String mid,
        String loc,
        String type,
        String meta,
        String manf,
        String lic,
        String licTkn,
        String dlOpts) {
      json = new JSONObject();
      entries = new ArrayList<>();

      entries.add(new Entry(KEY_MID, mid));
      entries.add(new Entry(KEY_LOC, loc));
      entries.add(new Entry(KEY_TYPE, type));
      entries.add(new Entry(KEY_META, meta));
      entries.add(new Entry(KEY_MANF, manf));
      entries.add(new Entry(KEY_LIC, lic));
      entries.add(new Entry(KEY_LICTKN, licTkn));
      entries.add(new Entry(KEY_DLOPTS, dlOpts));
    }

    /**
     * Stores {@code position} under the key "h_" + {@code index}; ignored for a negative index or
     * an empty value.
     */
    public Builder putPosition(int index, String position) throws JSONException {
      if (index >= 0 && !VdoUtils.isEmpty2(position)) {
        json.put("h_" + index, position);
      }
      return this;
    }

    /**
     * Positions are serialised once here and appended after the eight fixed entries; the spec
     * keeps the builder's own list rather than a copy.
     */
    public DlServiceSpec build() {
      String jsonStr = json.toString();
      entries.add(new Entry(KEY_POS, jsonStr));
      return new DlServiceSpec(entries);
    }
  }

  /**
   * Key/value pair with final fields; the package-private constructor limits creation to this
   * package.
   */
  public static final class Entry {
    public final String key;
    public final String value;

    Entry(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
