package xyz.alnodex.ofo;

/**
 * Adds nothing to the platform Application; onCreate only calls through.
 */
public class Application extends android.app.Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
