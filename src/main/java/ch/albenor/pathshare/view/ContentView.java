/*
 * Adds nothing to ActivityView, for a screen that needs only the base contract.
 */
package ch.albenor.pathshare.view;

public interface ContentView extends ActivityView {
}
