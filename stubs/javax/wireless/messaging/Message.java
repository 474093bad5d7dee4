// Plain stand-in for JSR-120's javax.wireless.messaging.Message: JSR-120 is not served by the emulator, so nothing here sends anything.
package javax.wireless.messaging;

/**
 * No methods here, unlike JSR-120's Message, which declares getAddress and getTimestamp.
 */
public interface Message {
}
