package com.sydetra.game

/** 网格中单个单元格的类型：墙体或走廊。 */
enum class Cell { WALL, PATH }
