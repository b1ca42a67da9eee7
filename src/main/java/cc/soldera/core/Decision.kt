package cc.soldera.core

import kotlinx.serialization.Serializable

/** 한 번의 런너 진루 결정. */
@Serializable
data class Decision(
    val playerID: String,
    val origin: Int,
    val destination: Int,
    val cause: String = "hit",
    val route: List<Int> = emptyList(),
    val errorPosition: Int? = null,
    val fielding: Fielding? = null,
)
