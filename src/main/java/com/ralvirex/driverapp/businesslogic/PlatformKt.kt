/*
 * Top-level helpers: the AndroidPlatform factory, random UUID strings, and the current thread id
 * as text.
 */
@file:JvmName("PlatformKt")

package com.ralvirex.driverapp.businesslogic

import java.util.UUID

fun getPlatform(): Platform = AndroidPlatform()

fun randomUUID(): String = UUID.randomUUID().toString()

fun getThreadId(): String = Thread.currentThread().id.toString()
