/*
 * Serializable supplier record with the same fields as SupplierCandidateFeedback but no defaults,
 * so each must be given.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class SupplierMetadata(
  val name: String,
  val website: String,
  val region: String,
  val hasAccount: Boolean,
  val integrationInfo: String,
  val documentationURL: String,
  val integrationContact: String,
)
