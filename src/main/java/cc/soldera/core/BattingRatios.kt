package cc.soldera.core

/** 打击率、上垒率、长打率。 */
data class BattingRatios(val average: Double, val onBasePercentage: Double, val slugging: Double)
