/*
 * Stands in for LoadListenerImpl of the andbase tractor library (com.andbase.tractor), which is not
 * available. A small replacement written for this project: a LoadListener that does nothing, for
 * callers to override the events they want.
 */
package com.andbase.tractor.listener.impl;

import com.andbase.tractor.listener.LoadListener;

public class LoadListenerImpl implements LoadListener {

	@Override
	public void onStart(Object extend) {
	}

	@Override
	public void onSuccess(Object extend) {
	}

	@Override
	public void onTimeout(Object extend) {
	}
}
