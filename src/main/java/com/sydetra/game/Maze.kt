/*
 * Generates a seeded maze on a grid where rooms sit at odd coordinates and the even cells between
 * them are walls or openings, then places dots, pellets, three edge portals and two start cells.
 * The constructor does every step in order: depth-first carving, a loop-adding pass, edge
 * openings, starts, then dots. Movement queries build on neighbors(), which adds wrap on tunnelRow
 * and jumps between portals, so path() and distanceMap() both count such a jump as one step.
 */
package com.sydetra.game

import kotlin.math.abs

/**
 * Structured maze: logical grid of size (2*cellW+1) x (2*cellH+1) where odd
 * cells are rooms and even cells between them are walls or openings.
 */
class Maze(cellW: Int, cellH: Int, seed: Long) {
    /**
     * For cellW = 3 this is 7: rooms at columns 1, 3 and 5, walls at 0, 2, 4 and 6.
     */
    val cols = cellW * 2 + 1
    val rows = cellH * 2 + 1
    /**
     * Indexed grid[row][col]; every cell starts as WALL and init opens cells to PATH.
     */
    val grid = Array(rows) { Array(cols) { Cell.WALL } }
    /**
     * Dots and pellets never share a cell, because init moves the corner rooms from dots to
     * pellets.
     */
    val dots: MutableSet<GridPos> = HashSet()
    val pellets: MutableSet<GridPos> = HashSet()
    val portals = mutableListOf<GridPos>()
    val tunnelRow: Int                     // wrap-around row
    val playerStart: GridPos
    val ghostStart: GridPos

    init {
        // Every random draw below comes from rnd in a fixed order, so moving or adding a draw
        // changes the maze produced for a given seed.
        val rnd = LCG(seed)
        // DFS maze carving on cell grid
        val visited = Array(cellH) { BooleanArray(cellW) }
        val stack = ArrayList<Pair<Int, Int>>()
        val dirs = listOf(Pair(1, 0), Pair(-1, 0), Pair(0, 1), Pair(0, -1))
        stack.add(Pair(0, 0))
        visited[0][0] = true
        grid[roomToGrid(0, 0).second][roomToGrid(0, 0).first] = Cell.PATH
        // Iterative backtracker: step from the room on top of the stack into a random unvisited
        // neighbour, or pop it when none is left, until every room has been visited.
        while (stack.isNotEmpty()) {
            val (cx, cy) = stack.last()
            val cand = dirs.mapNotNull { (dx, dy) ->
                val nx = cx + dx; val ny = cy + dy
                if (nx in 0 until cellW && ny in 0 until cellH && !visited[ny][nx]) Pair(nx, ny) else null
            }
            if (cand.isEmpty()) {
                stack.removeAt(stack.size - 1)
            } else {
                val (nx, ny) = cand[rnd.int(cand.size)]
                visited[ny][nx] = true
                // open the wall between
                val (gx, gy) = roomToGrid(cx, cy); val (hx, hy) = roomToGrid(nx, ny)
                // Rooms are two grid cells apart, so the average is the wall between them, e.g.
                // rooms at (1,1) and (3,1) open (2,1).
                val mx = (gx + hx) / 2; val my = (gy + hy) / 2
                grid[my][mx] = Cell.PATH
                grid[hy][hx] = Cell.PATH
                stack.add(Pair(nx, ny))
            }
        }
        // rooms with at most one opening get an extra opened wall, making loops
        for (cy in 0 until cellH) for (cx in 0 until cellW) {
            val (gx, gy) = roomToGrid(cx, cy)
            var open = 0
            val cands = mutableListOf<Pair<Int, Int>>()
            for ((dx, dy) in dirs) {
                val nx = cx + dx; val ny = cy + dy
                if (nx !in 0 until cellW || ny !in 0 until cellH) continue
                val wx = gx + dx; val wy = gy + dy
                // Only walls toward in-bounds rooms are counted, so the outer border is never
                // opened here; openings made for earlier rooms already count for later ones.
                if (grid[wy][wx] == Cell.PATH) open++ else cands.add(Pair(dx, dy))
            }
            // A room with one opening is a dead end, and opening one more closed wall turns it
            // into part of a loop.
            if (open <= 1 && cands.isNotEmpty()) {
                val (dx, dy) = cands[rnd.int(cands.size)]
                grid[gy + dy][gx + dx] = Cell.PATH
            }
        }
        // openings on the top, left and right edges; these are the portals
        val topOpenCol = roomToGrid(rnd.int(cellW), 0).first
        // the left opening's row is also the wrap-around row
        tunnelRow = roomToGrid(0, rnd.int(cellH)).second
        // Drawn separately from tunnelRow, so the right opening can land on a different row from
        // the left one.
        val rightOpenRow = roomToGrid(0, rnd.int(cellH)).second
        grid[0][topOpenCol] = Cell.PATH
        grid[tunnelRow][0] = Cell.PATH
        grid[rightOpenRow][cols - 1] = Cell.PATH
        // Portal order is top, left, right.
        portals.add(GridPos(topOpenCol, 0))
        portals.add(GridPos(0, tunnelRow))
        portals.add(GridPos(cols - 1, rightOpenRow))
        // starts
        val pStart = roomToGrid(cellW / 2, cellH - 1)
        // The player starts in the middle column of the bottom room row and the ghost in the
        // central room, e.g. 9x11 rooms give grid cells (9,21) and (9,11).
        playerStart = GridPos(pStart.first, pStart.second)
        val gStart = roomToGrid(cellW / 2, cellH / 2)
        ghostStart = GridPos(gStart.first, gStart.second)
        // fill dots on all PATH cells
        for (y in 0 until rows) for (x in 0 until cols) if (grid[y][x] == Cell.PATH) dots.add(GridPos(x, y))
        // pellets at four corners of room grid
        val corners = listOf(
            roomToGrid(0, 0), roomToGrid(cellW - 1, 0),
            roomToGrid(0, cellH - 1), roomToGrid(cellW - 1, cellH - 1)
        )
        // When cellW or cellH is 1 the corners repeat, and the sets absorb the duplicates.
        for ((cx, cy) in corners) { dots.remove(GridPos(cx, cy)); pellets.add(GridPos(cx, cy)) }
        // remove dot at ghost start & under portals
        dots.remove(ghostStart)
        // Portal cells carry no dot, so none of the three edge openings counts toward the dots.
        portals.forEach { dots.remove(it) }
    }

    private fun roomToGrid(cx: Int, cy: Int) = Pair(cx * 2 + 1, cy * 2 + 1)

    /**
     * Off-grid cells count as walls, which lets neighbors() probe past the border without its own
     * bounds checks.
     */
    fun isPath(p: GridPos): Boolean {
        if (p.col !in 0 until cols || p.row !in 0 until rows) return false
        return grid[p.row][p.col] == Cell.PATH
    }
    fun neighbors(p: GridPos): List<GridPos> {
        val out = mutableListOf<GridPos>()
        for ((dx, dy) in listOf(Pair(1, 0), Pair(-1, 0), Pair(0, 1), Pair(0, -1))) {
            val q = GridPos(p.col + dx, p.row + dy)
            if (isPath(q)) out.add(q)
        }
        // wrap
        if (p.row == tunnelRow) {
            // The far edge cell on tunnelRow is open only when rightOpenRow equals tunnelRow; that
            // cell is then also added again by the portal step, and the visited checks in path()
            // and distanceMap() absorb the repeat.
            if (p.col == 0 && isPath(GridPos(cols - 1, tunnelRow))) out.add(GridPos(cols - 1, tunnelRow))
            if (p.col == cols - 1 && isPath(GridPos(0, tunnelRow))) out.add(GridPos(0, tunnelRow))
        }
        // portals: every other portal is reachable
        if (portals.contains(p)) for (q in portals) if (q != p) out.add(q)
        return out
    }
    /**
     * A move counts as a wrap when both cells lie on tunnelRow more than one column apart, e.g.
     * column 0 to cols - 1.
     */
    fun isWrap(a: GridPos, b: GridPos): Boolean = a.row == tunnelRow && b.row == tunnelRow && abs(a.col - b.col) > 1
    fun isPortalJump(a: GridPos, b: GridPos): Boolean = portals.contains(a) && portals.contains(b) && a != b

    /** returns 0 if nothing eaten, -1 for a pellet, 10 for a dot */
    fun eatDot(p: GridPos): Int {
        // Removing the cell means a second call on the same cell returns 0.
        if (pellets.remove(p)) return -1
        if (dots.remove(p)) return 10
        return 0
    }

    /**
     * Breadth-first search returns the cells after from up to and including to, in the fewest
     * steps; it returns an empty list when from equals to or when to cannot be reached.
     */
    fun path(from: GridPos, to: GridPos): List<GridPos> {
        if (from == to) return emptyList()
        val visited = HashSet<GridPos>(); val prev = HashMap<GridPos, GridPos>()
        val q = ArrayList<GridPos>(); visited.add(from); q.add(from); var i = 0
        while (i < q.size) {
            // The search stops once to is dequeued, because prev already holds its chain back to
            // from.
            val c = q[i++]; if (c == to) break
            for (n in neighbors(c)) if (visited.add(n)) { prev[n] = c; q.add(n) }
        }
        if (!visited.contains(to)) return emptyList()
        val out = mutableListOf<GridPos>(); var c = to
        while (c != from) { out.add(c); c = prev[c] ?: return emptyList() }
        out.reverse(); return out
    }

    /** distance map from a node: returns int array [rows][cols] with Int.MAX_VALUE unreached */
    fun distanceMap(from: GridPos): Array<IntArray> {
        // Indexed d[row][col]; Int.MAX_VALUE also marks unvisited cells in the search below.
        val d = Array(rows) { IntArray(cols) { Int.MAX_VALUE } }
        // A wall or off-grid start leaves every entry unreached.
        if (!isPath(from)) return d
        d[from.row][from.col] = 0; val q = ArrayList<GridPos>(); q.add(from); var i = 0
        while (i < q.size) {
            val c = q[i++]; val dc = d[c.row][c.col]
            for (n in neighbors(c)) if (d[n.row][n.col] == Int.MAX_VALUE) { d[n.row][n.col] = dc + 1; q.add(n) }
        }
        return d
    }
}
