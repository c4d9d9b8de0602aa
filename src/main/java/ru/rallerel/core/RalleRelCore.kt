/*
 * Exposes a single compile-time string constant naming the core.
 */
package ru.rallerel.core

object RalleRelCore {
    const val name: String = "RalleRel Core"
}
