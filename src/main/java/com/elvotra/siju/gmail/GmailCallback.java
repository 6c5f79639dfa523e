package com.elvotra.siju.gmail;

/**
 * Results of the GmailLabelManager steps, called on OkHttp's background thread: the SIJU label
 * (onLabelId / onError), the watch that leaves out the other labels (onExcluded /
 * onExcludeError), the check and removal of old filters (onFiltersChecked / onFiltersError) and
 * the new filter (onFilterCreated).
 */
public interface GmailCallback {
    void onError(Exception e);

    void onLabelId(String labelId);

    void onExcludeError();

    void onExcluded();

    void onFiltersError();

    void onFiltersChecked();

    void onFilterCreated();
}
