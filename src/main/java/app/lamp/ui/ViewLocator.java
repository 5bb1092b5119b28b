/*
 * Abstracts view lookup: anything that can return a view for a resource id.
 */
package app.lamp.ui;

import android.view.View;

public interface ViewLocator {

    View findViewById(int id);
}
