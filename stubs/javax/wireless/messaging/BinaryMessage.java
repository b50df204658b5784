// Stand-in for the phone's WMA API (JSR 120), which no registry serves: only the members the game calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

	byte[] getPayloadData();
}
