/*
 * Ordered set of session short tokens used as a stack. push ignores duplicates, peek and pop act
 * on the last-added token, and remove drops a token from any position. On an empty stack peek
 * returns null and pop does nothing. The list is static, so all callers share one stack through
 * INSTANCE.
 */
package ch.albenor.pathshare.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of session tokens.
 */
public final class SessionTokenStack {

    private static final List<String> tokens = new ArrayList<>();

    public final void push(String sessionShortToken) {

        // A token pushed again keeps its old position rather than moving to the top. For example,
        // push a, push b, push a leaves b on top.
        if (tokens.contains(sessionShortToken)) {
            return;
        }

        tokens.add(sessionShortToken);
    }

    public final String peek() {

        if (tokens.isEmpty()) {
            return null;
        }

        return tokens.get(tokens.size() - 1);
    }

    public final void pop() {

        if (tokens.isEmpty()) {
            return;
        }

        tokens.remove(tokens.size() - 1);
    }

    public final void remove(String sessionShortToken) {

        // Removes only the first match, which the duplicate check in push makes the only one. An
        // absent token is ignored.
        tokens.remove(sessionShortToken);
    }

    private SessionTokenStack() {

    }

    public static final SessionTokenStack INSTANCE = new SessionTokenStack();

}
