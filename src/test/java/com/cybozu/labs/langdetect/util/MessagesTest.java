/*
 * Checks that Messages.getString returns a known key's text exactly and wraps an unknown key in
 * exclamation marks instead of failing.
 */
package com.cybozu.labs.langdetect.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void givesTheTextOfAKnownKeyAndMarksAnUnknownOne() {
        assertEquals("\u00A0\u00AB\u00B0\u00BB", Messages.getString("NGram.LATIN1_EXCLUDE"));
        assertEquals("!NGram.NO_SUCH_KEY!", Messages.getString("NGram.NO_SUCH_KEY"));
    }
}
