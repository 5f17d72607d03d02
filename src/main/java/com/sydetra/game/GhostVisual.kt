package com.sydetra.game

/** Визуальное состояние призрака — что именно рисуем. */
enum class GhostVisual { NORMAL, FRIGHTENED, FRIGHTENED_BLINK, TELEGRAPH }
