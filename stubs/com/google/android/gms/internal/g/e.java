package com.google.android.gms.internal.g;

import com.google.firebase.messaging.a.b;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

/**
 * Stand-in for the messaging library's encoder: the protobuf wire bytes of an extension, its event
 * as field 1 (length-delimited) when set, nothing when not.
 */
public final class e {

    private e() {
    }

    public static byte[] a(b extension) {
        UnknownFieldSet.Builder fields = UnknownFieldSet.newBuilder();
        if (extension.a() != null) {
            // The event has no fields, so its own encoding is empty.
            fields.addField(1, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.EMPTY).build());
        }
        return fields.build().toByteArray();
    }
}
