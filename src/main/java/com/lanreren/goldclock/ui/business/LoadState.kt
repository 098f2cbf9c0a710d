/*
 * Names the four stages a load can be in, from idle to failed.
 */
package com.lanreren.goldclock.ui.business

enum class LoadState { IDLE, LOADING, LOADED, FAILED }
