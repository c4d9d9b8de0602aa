/*
 * Plain holder of a supplier candidate's details, not serializable; every field defaults to an
 * empty string or false.
 */
package ru.rallerel.core.feedback

data class SupplierCandidateFeedback(
  val supplierName: String = "",
  val website: String = "",
  val region: String = "",
  val hasAccount: Boolean = false,
  val integrationInfo: String = "",
  val documentationURL: String = "",
  val integrationContact: String = "",
)
