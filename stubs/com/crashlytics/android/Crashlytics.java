package com.crashlytics.android;

/**
 * Stands in for the Crashlytics crash-reporting kit: reports nothing.
 */
public class Crashlytics {
}
