package cc.soldera.core

/** 球场上的一个点：x 向右、y 向下。 */
data class FieldPoint(val x: Double, val y: Double)
