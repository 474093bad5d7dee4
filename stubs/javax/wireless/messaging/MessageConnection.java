// Plain stand-in for JSR-120's javax.wireless.messaging.MessageConnection: JSR-120 is not served by the emulator, so nothing here sends anything.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only send here; JSR-120 also declares newMessage and receive.
 */
public interface MessageConnection extends Connection {
    void send(Message msg) throws IOException;
}
