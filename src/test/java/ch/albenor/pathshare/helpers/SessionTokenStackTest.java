/*
 * Checks SessionTokenStack's order: the newest push is on top, and a repeated push adds no second
 * entry.
 */
package ch.albenor.pathshare.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SessionTokenStackTest {

    @Test
    public void latestPushedTokenComesFirstAndDuplicatesKeepTheirPlace() {
        SessionTokenStack stack = SessionTokenStack.INSTANCE;
        // The stack is a shared singleton, so it is emptied first.
        while (stack.peek() != null) {
            stack.pop();
        }
        stack.push("aaaaaa");
        stack.push("bbbbbb");
        stack.push("cccccc");
        // Re-pushing aaaaaa leaves cccccc on top; once bbbbbb is removed and cccccc popped, one
        // aaaaaa is left.
        stack.push("aaaaaa");
        assertEquals("cccccc", stack.peek());
        stack.remove("bbbbbb");
        stack.pop();
        assertEquals("aaaaaa", stack.peek());
        stack.pop();
        assertNull(stack.peek());
    }
}
