/*
 * Declares the serializable pitch outcomes, each with a display title.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/** 投球行動。 */
@Serializable
enum class PitchAction(val title: String) {
    ball("坏球"), calledStrike("看振"), swingingStrike("挥空"), foul("界外");
}
