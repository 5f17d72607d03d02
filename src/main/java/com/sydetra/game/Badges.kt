/*
 * Holds a fixed table of achievements, each unlocked once the integer stat stored in Prefs under
 * its key reaches its threshold. bump adds to running counters and maxv records best values. check
 * then compares every badge against those stats and saves the newly earned ids into the
 * comma-separated "badges" string. Several badges share one key at rising thresholds, so a single
 * stat change can unlock more than one. check only reports unlocks, so it has to be called after
 * the stats are updated.
 */
package com.sydetra.game

object Badges {
    /**
     * key names the Prefs integer compared against need. tier is 1 to 3 in this table and is only
     * carried as data here.
     */
    data class Item(val id: String, val emoji: String, val name: String, val desc: String, val key: String, val need: Int, val tier: Int)

    val all = listOf(
        Item("first", "🎮", "初出茅庐", "完成第一局", "st_games", 1, 1),
        Item("flaw", "🛡️", "完美一关", "零失误清一关", "st_flawless", 1, 2),
        Item("d5", "⛏️", "下潜者", "抵达第 5 层", "bestLevel", 5, 1),
        Item("d10", "🗺️", "探深者", "抵达第 10 层", "bestLevel", 10, 2),
        Item("d15", "🏔️", "渊行者", "抵达第 15 层", "bestLevel", 15, 2),
        Item("d20", "🔥", "深渊行者", "抵达第 20 层", "bestLevel", 20, 3),
        Item("d30", "🌋", "终焉行者", "抵达第 30 层", "bestLevel", 30, 3),
        Item("c20", "⚡️", "连击新手", "连击达到 20", "st_combo", 20, 1),
        Item("c50", "🌟", "连击大师", "连击达到 50", "st_combo", 50, 2),
        Item("c100", "🌠", "连击宗师", "连击达到 100", "st_combo", 100, 3),
        Item("chain4", "💥", "一网打尽", "单次连吃 4 只鬼", "st_chain", 4, 2),
        Item("g50", "👻", "猎魂者", "累计吃鬼 50 只", "st_ghosts", 50, 1),
        Item("g200", "👹", "鬼王克星", "累计吃鬼 200 只", "st_ghosts", 200, 3),
        Item("scare", "✨", "光的策略", "光痕吓退鬼 100 次", "st_scares", 100, 2),
        Item("scare5", "🔦", "光影大师", "光痕吓退鬼 500 次", "st_scares", 500, 3),
        Item("fruit", "🍒", "水果猎人", "累计吃 10 个水果", "st_fruits", 10, 1),
        Item("fruit5", "🍓", "果园主人", "累计吃 50 个水果", "st_fruits", 50, 3),
        Item("tunnel", "🌀", "任意门", "穿越隧道 50 次", "st_tunnel", 50, 2),
        Item("tun2", "🕳️", "穿梭者", "穿越隧道 200 次", "st_tunnel", 200, 3),
        Item("dots5k", "🟡", "大胃王", "累计吃豆 5000", "st_dots", 5000, 2),
        Item("dot50k", "🍽️", "吞噬者", "累计吃豆 50000", "st_dots", 50000, 3),
        Item("s5k", "💯", "高分玩家", "单局 5000 分", "bestScore", 5000, 1),
        Item("s10k", "🏆", "万分达成", "单局 10000 分", "bestScore", 10000, 2),
        Item("s25k", "💎", "两万五", "单局 25000 分", "bestScore", 25000, 3),
        Item("s50k", "👑", "五万传说", "单局 50000 分", "bestScore", 50000, 3),
        Item("cum100k", "📈", "积少成多", "累计得分 10 万", "st_score_cum", 100000, 2),
        Item("cum1m", "🏅", "百万累计", "累计得分 100 万", "st_score_cum", 1000000, 3),
        Item("upg50", "🎁", "强化收藏", "累计选强化 50 次", "st_upgrades", 50, 2),
        Item("vet", "🎯", "老兵", "累计游玩 50 局", "st_games", 50, 2),
        Item("vet200", "🎖️", "百战之身", "累计游玩 200 局", "st_games", 200, 3)
    )

    /**
     * Read-modify-write on the stored value. For example, st_dots at 4990 bumped by 10 becomes
     * 5000, which meets the need of dots5k.
     */
    fun bump(key: String, n: Int = 1) = Prefs.setInt(key, Prefs.getInt(key) + n)
    /**
     * Only ever raises the stored value. With bestScore at 7000, a call with 6000 leaves 7000 in
     * place.
     */
    fun maxv(key: String, v: Int) {
        if (v > Prefs.getInt(key)) Prefs.setInt(key, v)
    }

    /**
     * Empty segments from stray commas are dropped, and the set collapses duplicate ids.
     */
    fun unlocked(): MutableSet<String> {
        val s = Prefs.getStr("badges")
        return if (s.isEmpty()) hashSetOf()
        else s.split(",").filter { it.isNotEmpty() }.toMutableSet()
    }

    /**
     * For example, with bestLevel at 12 and nothing unlocked yet, this returns d5 then d10 in
     * table order, leaving d15 locked.
     */
    fun check(): List<Item> {
        val u = unlocked()
        val newly = mutableListOf<Item>()
        for (b in all) if (b.id !in u && Prefs.getInt(b.key) >= b.need) {
            u += b.id; newly += b
        }
        // Writes only when something new was earned. The saved order follows the hash set's
        // iteration, not the table order.
        if (newly.isNotEmpty()) Prefs.setStr("badges", u.joinToString(","))
        return newly
    }
}
