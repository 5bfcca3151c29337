// Stand-in for the platform's message acknowledger: a consumer confirms or drops a message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
