package com.google.firebase.messaging.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ClientEventExtensionTest {

    @Test
    public void extensionCarriesItsEventAndEncodesItAsFieldOne() {
        a event = new a();
        b extension = b.b().a(event).a();
        assertSame(event, extension.a());
        // Field 1, length-delimited (tag 0x0A), holding the event's empty encoding.
        assertArrayEquals(new byte[] {0x0A, 0x00}, extension.c());

        b empty = b.b().a();
        assertNull(empty.a());
        assertArrayEquals(new byte[0], empty.c());
    }
}
