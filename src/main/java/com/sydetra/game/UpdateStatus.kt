/*
 * Four mutually exclusive states an update check can be in.
 */
package com.sydetra.game

enum class UpdateStatus {
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    ERROR
}
