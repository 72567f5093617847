/*
 * Returns either a typed PhantomOutput or a PhantomServiceError, through separate methods.
 */
package com.vellenor.adapter.service

// 回调接口
interface PhantomServiceCallback<T : PhantomOutput> {
    fun success(output: T)

    fun failure(errMsg: PhantomServiceError)
}
