package cc.soldera.core

/** 球队统计的球员范围：现役、历史，或两者。 */
enum class TeamViewScope { CURRENT, PAST, CURRENT_AND_PAST }
