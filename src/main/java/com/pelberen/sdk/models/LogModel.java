package com.pelberen.sdk.models;

/**
 * Values shared by the log lines the SDK writes: the id of the signed-in user.
 */
public class LogModel {
    public static String myId = "";
}
