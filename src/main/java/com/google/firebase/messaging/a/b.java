package com.google.firebase.messaging.a;

import com.google.android.gms.internal.g.e;

public final class b {
    /**
     * Built without setting a payload, so its a() returns null.
     */
    private static final b a = new a().a();
    private final com.google.firebase.messaging.a.a b;

    public byte[] c() {
        return e.a(this);
    }

    b(com.google.firebase.messaging.a.a payload) {
        this.b = payload;
    }

    public static a b() {
        return new a();
    }

    public com.google.firebase.messaging.a.a a() {
        return this.b;
    }

    public static final class a {
        private com.google.firebase.messaging.a.a a = null;

        a() {
        }

        public a a(com.google.firebase.messaging.a.a payload) {
            this.a = payload;
            return this;
        }

        /**
         * Each call yields a new instance; the payload is null unless it was set first.
         */
        public b a() {
            return new b(this.a);
        }
    }
}
