/*
 * Checks that MessagingClientEventExtension returns the exact event instance it was built with and
 * encodes it as a single length-delimited field. An extension built with no event has a null
 * getter and encodes to zero bytes.
 */
package com.google.firebase.messaging.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MessagingClientEventExtensionTest {

    @Test
    public void extensionCarriesItsEventAndEncodesItAsFieldOne() {
        MessagingClientEvent event = MessagingClientEvent.newBuilder().setMessageId("m").build();
        MessagingClientEventExtension extension = MessagingClientEventExtension.newBuilder().setMessagingClientEvent(event).build();
        // assertSame requires the getter to return the very instance passed to the builder, not an
        // equal copy.
        assertSame(event, extension.getMessagingClientEventInternal());
        // Field 1, length-delimited (tag 0x0A), holding the event: its message id "m" as field 2.
        assertArrayEquals(new byte[] {0x0A, 0x03, 0x12, 0x01, 'm'}, extension.toByteArray());

        // With no event set, nothing is encoded, so the byte array is empty rather than an empty
        // field 1.
        MessagingClientEventExtension empty = MessagingClientEventExtension.newBuilder().build();
        assertNull(empty.getMessagingClientEventInternal());
        assertArrayEquals(new byte[0], empty.toByteArray());
    }
}
