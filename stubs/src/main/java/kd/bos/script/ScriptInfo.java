// Stand-in for the host's script source: a named piece of JavaScript.
package kd.bos.script;

public interface ScriptInfo {

    String getName();

    String getContent();
}
