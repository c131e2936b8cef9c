package com.fenneria.gold2star.activity;

/**
 * Interface implemented by Activities that react when a save has finished or a failure has occurred.
 */
public interface IActivityThatReactsToSave {

    /**
     * Counterpart of onSaveFailure; implementers react to whichever outcome is reported.
     */
    void onSaveSuccessful();

    void onSaveFailure();
}
