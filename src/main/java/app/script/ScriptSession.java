/*
 * Keeps one Rhino context and a scope of standard objects per session, so definitions made by one
 * evaluation stay visible to later ones in the same session. Sessions with a key are cached in the
 * static map and reused by getOrCreate; sessions without a key are created fresh and never cached.
 * evaluate returns a ScriptResult or null. evaluateStream returns a tagged string holding any
 * error message and the elapsed milliseconds.
 */
package app.script;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ScriptSession {
    public static HashMap<String, ScriptSession> sessions = new HashMap<>();

    public Scriptable scope;
    public String scriptName;
    public Context context;
    public String key = null;

    public ScriptSession() {
        initContext();
    }

    /**
     * A null key always yields a new anonymous session. A key already in the map returns its
     * cached instance.
     */
    public static ScriptSession getOrCreate(String key) {
        if (key == null) {
            return createAnonymous();
        }
        ScriptSession session = sessions.get(key);
        if (session == null) {
            session = createNamed(key);
        }
        return session;
    }

    public static ScriptSession createAnonymous() {
        return createNamed(null);
    }

    /**
     * A key already in the map is overwritten by the new session.
     */
    public static ScriptSession createNamed(String key) {
        ScriptSession session = new ScriptSession();
        session.key = key;
        if (key != null) {
            sessions.put(key, session);
        }
        return session;
    }

    public ScriptResult evaluate(String cmd) {
        Object obj = null;
        try {
            obj = this.context.evaluateString(this.scope,
                              cmd, "<cmd>", 1, null);
        } catch (Exception ex) {
            // Ignore any exceptions from the Rhino engine
        }
        // Null covers three cases alike: a thrown exception, a null result and
        // Scriptable.NOT_FOUND.
        return (obj != null && obj != Scriptable.NOT_FOUND)
                ? new ScriptResult(obj)
                : null;
    }

    /**
     * Example: err null and time 12 give "<err></err><time>12</time>".
     */
    public final String formatResult(String err, long time) {
        return ""
                + "<err>" + ((err != null) ? err : "") + "</err>"
                + "<time>" + String.valueOf(time) + "</time>";
    }

    public String evaluateStream(InputStream inStream) {
        String err = null;
        long t1 = 0;
        long t2 = 0;

        t1 = System.currentTimeMillis();
        try {
            this.context.evaluateReader(
                    this.scope,
                    new InputStreamReader(inStream), "<cmd>", 1, null);
        } catch (Exception ex) {
            err = ex.getMessage();
        } finally {
            t2 = System.currentTimeMillis();
        }
        return formatResult(err, t2 - t1);
    }

    @SuppressWarnings("deprecation")
    public void initContext() {
        // Exits the previously entered context before entering a new one, so re-initializing does
        // not nest entries on this thread.
        if (this.context != null) {
            Context.exit();
        }

        setScriptName("jscore.js");

        // initialize a fresh context and scope
        this.context = Context.enter();
        this.scope = context.initStandardObjects();

        // need interpreter mode
        context.setOptimizationLevel(-1);
    }

    public final void setScriptName(String fileName) {
        this.scriptName = fileName;
    }


}
