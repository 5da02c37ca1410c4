// Stand-in for the host platform's message queue acknowledger.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
