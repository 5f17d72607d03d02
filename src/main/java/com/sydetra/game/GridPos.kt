/*
 * Column and row of a grid cell, compared and hashed by value.
 */
package com.sydetra.game

data class GridPos(val col: Int, val row: Int)
