/*
 * Evaluates a JavaScript expression with Rhino and returns the result as a Java object.
 */
package kd.imc.rim.common.utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

/**
 * 脚本表达式求值(Rhino)
 */
public class ScriptUtils {

    private static final ContextFactory FACTORY = new ContextFactory();

    /**
     * 计算JavaScript表达式，结果转为Java对象(布尔表达式得到Boolean)
     */
    public static Object eval(String script) {
        // enterContext binds a context to the current thread, and Context.exit in finally releases
        // it even when evaluation throws.
        Context context = FACTORY.enterContext();
        try {
            // A fresh scope is built on each call, so nothing defined by one script is visible to
            // the next; "1 > 0" returns Boolean.TRUE.
            Scriptable scope = context.initSafeStandardObjects();
            Object result = context.evaluateString(scope, script, "eval", 1, null);
            return Context.jsToJava(result, Object.class);
        } finally {
            Context.exit();
        }
    }
}
