// Stand-in for the device's SMS service (javax.wireless.messaging), which the emulator does not serve.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
