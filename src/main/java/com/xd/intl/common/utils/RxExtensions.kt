/*
 * Emit into a SingleEmitter only while its subscriber is still there, so a result that arrives
 * after disposal is dropped instead of reaching RxJava's error hook.
 */
package com.xd.intl.common.utils

import io.reactivex.SingleEmitter

fun <T> SingleEmitter<T>.safeOnSuccess(value: T & Any) {
    if (!isDisposed) onSuccess(value)
}

fun <T> SingleEmitter<T>.safeOnError(error: Throwable) {
    if (!isDisposed) onError(error)
}
