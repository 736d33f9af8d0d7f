// Stand-in for the host's OLAP measure data types; only "string" measures keep text, the rest hold numbers.
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    decimal, integer, ubyte, string, datetime
}
