/*
 * Stand-in for Google Play services' Tasks: makes a Task already completed with a result.
 */
package com.google.android.gms.tasks;

public final class Tasks {
  private Tasks() {}

  public static <TResult> Task<TResult> forResult(TResult result) {
    return new Task<>(result, null);
  }
}
