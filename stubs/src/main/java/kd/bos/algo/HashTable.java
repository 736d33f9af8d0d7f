// Stand-in for the host's HashTable type, named by AbsDataSet's signatures only; no caller uses its members.
package kd.bos.algo;

public interface HashTable {
}
