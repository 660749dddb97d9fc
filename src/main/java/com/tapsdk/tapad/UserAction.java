package com.tapsdk.tapad;

/** One user action (e.g. a purchase) reported to the own network. */
public class UserAction {
    public int actionType;
    public long actionTime;
    public long amount;
    public int winStatus;
}
