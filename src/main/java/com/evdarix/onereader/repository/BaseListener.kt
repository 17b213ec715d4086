package com.evdarix.onereader.repository

import com.evdarix.onereader.data.error.ReaderError

/**
 * Receives the outcome of an asynchronous call, either as a result or as a ReaderError. Both do
 * nothing unless overridden.
 */
interface BaseListener<T> {
    fun onSuccessListener(result: T) {}
    fun onFailure(readerError: ReaderError) {}
}
