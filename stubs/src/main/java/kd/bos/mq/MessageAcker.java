// Stand-in for the host's message acknowledger handed to a consumer (the module's consumers call none of it).
package kd.bos.mq;

public class MessageAcker {
}
