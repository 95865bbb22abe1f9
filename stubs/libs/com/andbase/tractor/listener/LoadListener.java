/*
 * Stands in for LoadListener of the andbase tractor library (com.andbase.tractor), which is not
 * available. A small replacement written for this project: what a timed task tells its caller
 * (BaseActivity.doTimeoutTask); extend gets the tag the task was started with.
 */
package com.andbase.tractor.listener;

public interface LoadListener {

	void onStart(Object extend);

	void onSuccess(Object extend);

	void onTimeout(Object extend);
}
