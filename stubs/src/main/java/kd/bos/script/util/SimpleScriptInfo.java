// Stand-in for the host's plain script source holder.
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {

    private final String name;
    private final String content;

    public SimpleScriptInfo(String name, String content) {
        this.name = name;
        this.content = content;
    }

    /**
     * debug marks the script the caller means to debug. A Rhino Debugger set on the context sees
     * the lines of every script alike, so the flag changes nothing here.
     */
    public SimpleScriptInfo(String name, String content, boolean debug) {
        this(name, content);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return content;
    }
}
