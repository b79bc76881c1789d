package com.google.firebase.messaging.a;

import com.google.android.gms.internal.g.e;

public final class b_2 {
    /**
     * Built without setting a payload, so its a() returns null.
     */
    private static final b_2 a = new a_2().a();
    private final com.google.firebase.messaging.a.a_2 b;

    public byte[] c() {
        return e.a(this);
    }

    b_2(com.google.firebase.messaging.a.a_2 payload) {
        this.b = payload;
    }

    public static a_2 b() {
        return new a_2();
    }

    public com.google.firebase.messaging.a.a_2 a() {
        return this.b;
    }

    public static final class a_2 {
        private com.google.firebase.messaging.a.a_2 a = null;

        a_2() {
        }

        public a_2 a(com.google.firebase.messaging.a.a_2 payload) {
            this.a = payload;
            return this;
        }

        /**
         * Each call yields a new instance; the payload is null unless it was set first.
         */
        public b_2 a() {
            return new b_2(this.a);
        }
    }
}
