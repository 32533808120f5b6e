/*
 * Stand-in for Google Play services' Task (play-services-tasks is served only from Google's own
 * repository): the outcome of an asynchronous operation, with the members this project calls.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public TResult getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  /** The task is already complete here, so the listener runs at once. */
  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }
}
