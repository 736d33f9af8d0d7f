/*
 * Reads the library script from the classpath once, when the class is first loaded, and hands out
 * a fresh ScriptInfo wrapping the same text on each request.
 */
package kd.epm.epbs.business.rules.support;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;

/**
 * Loads the rule library (lib.js, shipped with the module) once; every rule run evaluates it first.
 */
public class JavaScriptLoader {

    private static final String LIB = "lib.js";
    /**
     * Created during class initialization, so a missing or unreadable resource makes the first use
     * of the class fail with an ExceptionInInitializerError that wraps the IllegalStateException.
     */
    private static final JavaScriptLoader INSTANCE = new JavaScriptLoader();

    private final String bizRuleScript;

    private JavaScriptLoader() {
        try (InputStream in = JavaScriptLoader.class.getResourceAsStream("/kd/epm/epbs/business/rules/" + LIB)) {
            if (in == null) {
                throw new IllegalStateException(LIB + " is missing from the module's resources");
            }
            // Decoded as UTF-8 and kept for the life of the class.
            bizRuleScript = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JavaScriptLoader getInstance() {
        return INSTANCE;
    }

    public ScriptInfo getBizRuleScript() {
        return new SimpleScriptInfo(LIB, bizRuleScript);
    }
}
