/*
 * Wraps a value from Rhino evaluation and converts it with Rhino's own rules. A null value or
 * Scriptable.NOT_FOUND gives false from asBoolean and null from toString.
 */
package app.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ScriptResult {
    public Object value;

    public ScriptResult(Object result) {
        this.value = result;
    }

    public boolean asBoolean() {
        if (value != null && value != Scriptable.NOT_FOUND) {
            return Context.toBoolean(value);
        }
        return false;
    }

    @Override
    public String toString() {
        if (value != null && value != Scriptable.NOT_FOUND) {
            return Context.toString(value);
        }
        return null;
    }


}
