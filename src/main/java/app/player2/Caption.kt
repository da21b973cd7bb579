/*
 * Holds one caption track's URL, language, label, default flag and name, and converts it to and
 * from a JSONObject with companion functions that use the same five keys.
 */
package app.player2

import org.json.JSONObject

data class Caption(
    val url:String? = null,
    val lang:String? = null,
    val label:String? = null,
    val isDefault:Boolean? = null,
    val captionName:String? = null
) {
    companion object {
        /**
         * Missing keys become empty strings rather than null, and a missing isDefault becomes
         * false, so a parsed caption has no null fields.
         */
        fun parse(jsonObject: JSONObject): Caption {
            return Caption(
                jsonObject.optString("url"),
                jsonObject.optString("lang"),
                jsonObject.optString("label"),
                jsonObject.optBoolean("isDefault",false),
                jsonObject.optString("captionName")
            )
        }
        fun toJson(captionsInfo: Caption): JSONObject {
            return JSONObject().apply {
                put("url", captionsInfo.url)
                put("lang", captionsInfo.lang)
                put("label", captionsInfo.label)
                put("isDefault", captionsInfo.isDefault)
                put("captionName", captionsInfo.captionName)
            }
        }
    }
}
