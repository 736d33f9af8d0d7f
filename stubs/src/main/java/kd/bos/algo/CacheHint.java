// Stand-in for the host's dataset cache hint; in-memory caches need no settings.
package kd.bos.algo;

public class CacheHint {
}
