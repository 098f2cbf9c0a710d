/*
 * Declares an enum with exactly two values, FIRST_RUN and EDIT.
 */
package com.lanreren.goldclock.ui.business

enum class SetupMode { FIRST_RUN, EDIT }
