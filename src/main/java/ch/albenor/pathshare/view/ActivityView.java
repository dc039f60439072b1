/*
 * Base screen contract: show an error and expose an Intent.
 */
package ch.albenor.pathshare.view;

import android.content.Intent;

public interface ActivityView {
    void showError();

    Intent getIntent();
}
