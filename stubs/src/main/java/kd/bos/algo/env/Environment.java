// Stand-in for the host's dataset execution environment; the in-memory engine needs nothing from it.
package kd.bos.algo.env;

public class Environment {
}
