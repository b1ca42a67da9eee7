package cc.soldera.core

import kotlinx.serialization.Serializable

// The serializer and companion for Game, including its encoder, decoder and
// descriptor, are generated from the @Serializable annotation.
@Serializable
class Game {
}
