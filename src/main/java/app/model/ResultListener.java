/*
 * One callback, so a lambda or the activity itself can implement it.
 */
package app.model;

import app.dialog.ImageSourceHandler;

/**
 * An activity that keeps the image handler and forwards its results to it.
 */
public interface ResultListener {
    void onResult(ImageSourceHandler handler);
}
