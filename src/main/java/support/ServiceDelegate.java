/*
 * Supplies the TokenStore that DelegationServiceBase hands to the trusted-web-activity service. It
 * keeps one browser token as Base64 text without line breaks in private SharedPreferences, and
 * load and store read and write that one entry.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

/** Keeps the verified browser's token in this app's SharedPreferences. */
public class ServiceDelegate {
  public TokenStore getTokenStore(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences("ofo_delegation", Context.MODE_PRIVATE);
    return new TokenStore() {
      @Override
      public Token load() {
        String stored = preferences.getString("token", null);
        // A missing entry reads back as null, meaning no browser token is saved.
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
      }

      @Override
      public void store(Token token) {
        // Storing null deletes the entry, so a later load returns null.
        if (token == null) preferences.edit().remove("token").apply();
        else preferences.edit()
            .putString("token", Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
      }
    };
  }
}
