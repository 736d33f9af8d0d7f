// Stand-in for the host's join hint; the in-memory engine always hash-joins, so it carries nothing.
package kd.bos.algo;

public class JoinHint {
}
