package webkit;

/** Posts one reply back to the page that sent a message. */
public interface ResultCallback {
  void onResult(String message);
}
