package uts.sdk.modules.uniMedAlarm;

public final class R {

  private R() {
  }
}
