@file:JvmName("FaceEmbedderKt")

package com.syrinor.hrcamnative.ml

/**
 * Exceptions and LinkageErrors such as UnsatisfiedLinkError qualify; an OutOfMemoryError does not.
 */
fun shouldAttemptCpuFaceEmbedderFallback(failure: Throwable): Boolean =
    failure is Exception || failure is LinkageError
