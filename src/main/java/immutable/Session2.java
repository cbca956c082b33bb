/*
 * open returns a Listener that takes timestamped status updates and a final done call.
 */
package immutable;

public interface Session2 {

  public interface Listener {
    void onUpdate(int status, long timestamp);
    void onDone();
  }

  public Listener open(
    Endpoint2 endpoint,
    String creatorName,
    String channelId);

}
