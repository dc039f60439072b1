/*
 * Declares an empty class with no fields or methods of its own.
 */
package ch.albenor.pathshare.wrappers;

public class Signal {
}
