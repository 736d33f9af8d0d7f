// Stand-in for the host's script variable source.
package kd.bos.script;

/**
 * Supplies the script's global variables by name. A name not defined in the script scope is looked
 * up here on every read; null means "no such variable". A returned Java object reaches the script
 * wrapped by the context's WrapFactory (with primitive wrapping off, strings and numbers arrive as
 * JavaScript primitives); a Rhino Function is callable directly.
 */
public interface VarProvider {

    Object getVar(String name);
}
