package support;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

/** The trusted-web-activity service; its token store comes from the installed delegate. */
public abstract class DelegationServiceBase extends TrustedWebActivityService {
  private ServiceDelegate delegate;

  protected void setDelegate(ServiceDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public TokenStore getTokenStore() {
    return delegate.getTokenStore(this);
  }
}
