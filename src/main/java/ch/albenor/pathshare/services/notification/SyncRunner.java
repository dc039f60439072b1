/*
 * Registers the app user with the Intercom client. When the CurrentUser holds a session token, the
 * user is registered as identified, with its public token as user id. Otherwise it is registered
 * as unidentified. sync() picks the branch again on each call, reading the CurrentUser given at
 * construction.
 */
package ch.albenor.pathshare.services.notification;

import ch.albenor.pathshare.session.CurrentUser;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class SyncRunner {
  private CurrentUser me;

  public SyncRunner(CurrentUser me) {
    this.me = me;
  }

  private Registration buildRegistration() {
    Registration registration = new Registration();

    registration.withUserId(this.getMe().getPublicToken());

    return registration;
  }

  private void registerUnidentified() {
    Intercom.client().registerUnidentifiedUser();
  }

  private void registerIdentified() {
    Intercom.client().registerIdentifiedUser(this.buildRegistration());
  }

  public CurrentUser getMe() {
    return this.me;
  }

  public void sync() {
    if (this.getMe().hasSessionToken())
      this.registerIdentified();
    else
      this.registerUnidentified();
  }
}
