/*
 * Reads the languages raw resource once during construction and parses it into a map of Language
 * entries, each with names, font settings and three text strings. Invalid JSON or a missing field
 * throws from parse, so construction fails.
 */
package app.sensory

import android.content.Context
import com.baiduri.tap2pay.R
import org.json.JSONObject

class Languages(
    context: Context
) {

    val languages: HashMap<String, Language>
    init {
        val message = context.resources.openRawResource(R.raw.languages).bufferedReader()
            .use { it.readText() }
        languages = parse(message) as HashMap<String, Language>
        languages.size.run {
            "$this supported languages has been loaded into the memory cache."
        }
    }

    /**
     * Each top-level key must hold an object with string fields name, code, fontFamily and
     * fontNames, plus a data object with approve, success and complete. The map is keyed by the
     * outer JSON key, not the code field: for example, {"en": {...}} yields one entry under "en",
     * and {} yields an empty map.
     */
    fun parse(message: String): Map<String, Language> {
        val rawMessage = JSONObject(message)
        return hashMapOf<String, Language>().apply {
            rawMessage.keys().forEach { key ->
                with(receiver = rawMessage.getJSONObject(key)) {
                    val name = getString("name")
                    val code = getString("code")
                    val fontFamily = getString("fontFamily")
                    val fontNames = getString("fontNames")
                    val data = getJSONObject("data").run { TextOptionData(
                        approve = getString("approve"), success = getString("success"),
                        complete = getString("complete")
                    ) }
                    val language = Language(
                        name = name,
                        code = code,
                        fontFamily = fontFamily,
                        fontNames = fontNames,
                        data = data
                    )
                    // this@apply is needed because inside with, the JSONObject receiver wins, so a
                    // bare put would call JSONObject.put.
                    this@apply.put(key, language)
                }
            }
        }
    }

    data class Language(
        val name: String,
        val code: String,
        val fontFamily: String,
        val fontNames: String,
        val data: TextOptionData
    )

    data class TextOptionData(
        val approve: String,
        val success: String,
        val complete: String
    )

}
