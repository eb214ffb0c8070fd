// Stand-in for the bitmap loading library's result: a value or a LoadException.
package com.network.core;

import com.network.error.LoadException;

public final class Resource<T> {
	private final T myResult;
	private final LoadException myError;

	private Resource(T result, LoadException error) {
		myResult = result;
		myError = error;
	}

	public static <T> Resource<T> success(T result) {
		return new Resource<>(result, null);
	}

	public static <T> Resource<T> error(LoadException error) {
		return new Resource<>(null, error);
	}

	public boolean isSuccess() {
		return myError == null;
	}

	public T getResult() {
		return myResult;
	}

	public LoadException getError() {
		return myError;
	}
}
