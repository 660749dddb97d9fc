package com.tapsdk.tapad.group.adapter;

/** A reward video; it is either hosted (provider screen) or native (core-drawn). */
public interface AdapterRewardSession extends AdapterAdSession {
}
