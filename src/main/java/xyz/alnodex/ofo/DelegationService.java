package xyz.alnodex.ofo;

import support.DelegationServiceBase;

public class DelegationService extends DelegationServiceBase {
  @Override
  public void onCreate() {
    super.onCreate();
    // The delegate is installed right after the base class finishes creating.
    setDelegate(new support.ServiceDelegate());
  }
}
