/*
 * Stand-in for MicroEmulator's sms:// handler (org.microemu.cldc.sms.Connection in
 * microemu-jsr-120, whose open returns null). Sending records the number and text in
 * SmsLog ("SMS to <number>: <text>" on System.out); nothing is received.
 * Reached through Connector.open("sms://...") once Standins.install() has run.
 */
package standins;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * A send-only text connection: send cuts the address down to its number and records it in SmsLog,
 * and receive always throws.
 */
final class SmsConnection implements MessageConnection {

    private final String url;
    private boolean closed;

    SmsConnection(String url) {
        this.url = url;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException("only text messages: " + type);
        Text text = new Text();
        text.setAddress(address);
        return text;
    }

    /**
     * Always 1 here, whereas WMA works the count out from the payload's length.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("stand-in SMS connection receives nothing");
    }

    public void send(Message msg) throws IOException {
        if (closed)
            throw new IOException("connection closed");
        if (!(msg instanceof TextMessage))
            throw new IllegalArgumentException("only text messages");
        String address = msg.getAddress() != null ? msg.getAddress() : url;
        String number = address.startsWith("sms://") ? address.substring(6) : address;
        if (number.indexOf(':') >= 0)
            number = number.substring(0, number.indexOf(':'));
        if (number.length() == 0)
            throw new IllegalArgumentException("no number in " + address);
        SmsLog.record(number, ((TextMessage) msg).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
        closed = true;
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
