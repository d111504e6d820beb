/*
 * Pins Md5Util.md5 to the lowercase hex digest of the UTF-8 bytes, using one ASCII and one
 * non-ASCII input.
 */
package com.gardero.guard.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Md5UtilTest {

    @Test
    public void md5IsLowerHexOfUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Md5Util.md5("中文"));
    }
}
