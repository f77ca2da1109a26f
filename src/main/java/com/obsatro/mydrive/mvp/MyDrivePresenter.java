package com.obsatro.mydrive.mvp;

/**
 * Updater for view status and data
 *
 */
public interface MyDrivePresenter {
    /**
     * Lifecycle hooks; the implementation decides what each one refreshes or releases.
     */
    void resume();

    void pause();

    void destroy();
}
