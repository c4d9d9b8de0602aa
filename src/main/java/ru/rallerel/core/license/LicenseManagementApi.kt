/*
 * Declares suspending license calls for purchase confirmation, Robokassa checkout and status,
 * activation, recovery, device transfer and email recovery, each wrapping its response in
 * LicenseApiResult.
 */
package ru.rallerel.core.license

interface LicenseManagementApi {
    suspend fun confirmPurchase(request: PurchaseConfirmationRequest): LicenseApiResult<PurchaseConfirmationResponse>

    suspend fun createRobokassaCheckout(request: RobokassaCheckoutRequest): LicenseApiResult<RobokassaCheckoutResponse>

    suspend fun robokassaPaymentStatus(request: RobokassaPaymentStatusRequest): LicenseApiResult<RobokassaPaymentStatusResponse>

    /**
     * Activation, restore, transfer and both email recovery confirmations all yield
     * SupplierContactResponse.
     */
    suspend fun activateLicense(request: LicenseActivationRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun restoreLicense(request: LicenseRecoveryRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun transferDevice(request: DeviceTransferRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun requestEmailRecoveryCode(request: EmailRecoveryCodeRequest): LicenseApiResult<EmailRecoveryCodeResponse>

    /**
     * Overloads the call above; the compiler picks by the argument's static type.
     */
    suspend fun requestEmailRecoveryCode(request: LicenseEmailCodeRequest): LicenseApiResult<LicenseEmailCodeResponse>

    suspend fun confirmEmailRecovery(request: EmailRecoveryConfirmationRequest): LicenseApiResult<SupplierContactResponse>

    /**
     * Same overload scheme as the code request, chosen by request type.
     */
    suspend fun confirmEmailRecovery(request: LicenseEmailRecoveryRequest): LicenseApiResult<SupplierContactResponse>
}
