/*
 * Wraps one messaging client event so it can be encoded. Instances come only from Builder.build,
 * which passes on whatever payload was set, and toByteArray hands the wrapper to
 * ProtoEncoderDoNotUse for encoding.
 */
package com.google.firebase.messaging.reporting;

import com.google.firebase.messaging.ProtoEncoderDoNotUse;

public final class MessagingClientEventExtension {
    /**
     * Built without setting a payload, so its getMessagingClientEventInternal() returns null.
     */
    private static final MessagingClientEventExtension DEFAULT_INSTANCE = new Builder().build();
    /**
     * May be null when the builder never got a payload.
     */
    private final MessagingClientEvent messagingClientEvent;

    public byte[] toByteArray() {
        // Each call encodes anew; no bytes are cached.
        return ProtoEncoderDoNotUse.encode(this);
    }

    /**
     * Package-private, so outside code must go through newBuilder.
     */
    MessagingClientEventExtension(MessagingClientEvent payload) {
        this.messagingClientEvent = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public MessagingClientEvent getMessagingClientEventInternal() {
        return this.messagingClientEvent;
    }

    /**
     * Mutable; build can be called repeatedly, and every instance takes the payload set at that
     * moment.
     */
    public static final class Builder {
        private MessagingClientEvent messagingClientEvent = null;

        Builder() {
        }

        /**
         * Returns the builder itself so calls can be chained; a later call replaces an earlier
         * payload.
         */
        public Builder setMessagingClientEvent(MessagingClientEvent payload) {
            this.messagingClientEvent = payload;
            return this;
        }

        /**
         * Each call yields a new instance; the payload is null unless it was set first.
         */
        public MessagingClientEventExtension build() {
            return new MessagingClientEventExtension(this.messagingClientEvent);
        }
    }
}
