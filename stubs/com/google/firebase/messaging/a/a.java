package com.google.firebase.messaging.a;

/**
 * Stand-in for the messaging library's client event, which the extension b carries. No member of
 * it is used, so it has none.
 */
public final class a {
}
