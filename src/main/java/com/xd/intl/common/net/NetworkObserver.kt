/*
 * Observer of a request to the SDK's server: success reaches onRequestSuccess, and any error
 * reaches onRequestFailure as a NetworkError.
 */
package com.xd.intl.common.net

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

abstract class NetworkObserver<T : Any> : SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {}

    override fun onSuccess(t: T) = onRequestSuccess(t)

    override fun onError(e: Throwable) =
        onRequestFailure(e as? NetworkError ?: NetworkError(-1, e.message))

    abstract fun onRequestSuccess(data: T)

    abstract fun onRequestFailure(networkError: NetworkError)
}
