package app.util

import app.script.ScriptSession
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Checks a payment's description (e.g. a bill or account number with its check digit) with the
 * merchant's script core, jscorenative: the copy that JsCoreManager last downloaded into the
 * app's files, else the bundled raw resource. The script defines checkDescription(text), which
 * gives "" for a valid description and the message to show otherwise. A script that does not
 * answer makes the description invalid, without a message.
 */
class CardConnection private constructor() {

    class Result(val isValid: Boolean, val message: String?)

    /** The script copy that the session holds, by its file's time (0 for the bundled copy). */
    private var loadedScriptTime: Long = -1

    fun check(description: String?): Result {
        val session = ScriptSession.getOrCreate("jscorenative")
        val context = SSMPOSApp.getActiveContext()
        val downloaded = File(context.filesDir, context.resources.getResourceEntryName(R.raw.jscorenative))
        val scriptTime = if (downloaded.exists()) downloaded.lastModified() else 0L
        // A newer download replaces the script the session ran before.
        if (scriptTime != loadedScriptTime) {
            val script: InputStream = if (downloaded.exists()) FileInputStream(downloaded)
                else context.resources.openRawResource(R.raw.jscorenative)
            script.use { session.evaluateStream(it) }
            loadedScriptTime = scriptTime
        }
        val text = (description ?: "").replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        val answer = session.evaluate("checkDescription(\"$text\")")?.toString()
            ?: return Result(false, null)
        return Result(answer.isEmpty(), answer.ifEmpty { null })
    }

    companion object {
        private val instance = CardConnection()

        fun getInstance(): CardConnection = instance
    }
}
