/*
 * Enrolls this device again under a new token after its authorization expired. It locks storage
 * first, then the vault. The state is saved with the reconnect request ID before enrolling. After
 * enrollment, the vault activates the new credentials, the final state is saved, and the vault
 * finishes the reconnect.
 */
package cc.soldera.core

class TeamDeviceReconnector(
    private val vault: ReconnectingTeamCredentials,
    private val storage: TeamDirectoryStorage,
    private val transportFor: (String?) -> TeamTransport,
    private val deviceLabel: String
) {
    fun reconnect(confirmed: Boolean): String = synchronized(storage.monitor) {
        synchronized(vault.monitor) {
        val state = storage.load()
        // Only proceed once confirmed and there is an expired authorization or a reconnect already under way
        require(
            confirmed && (
                state.credentialExpired ||
                    state.reconnectRequestID != null ||
                    vault.pendingReconnect() != null
                )
        ) { "请先确认失效授权及重新接入的影响" }
        check(vault.stableEncryptionSecret().size == 32) { "本机加密资料尚未固定，未替换授权" }
        val prepared = vault.beginReconnect()
        // A request ID already saved in storage must equal the prepared one; a different ID stops
        // the call before anything is saved.
        check(state.reconnectRequestID == null || state.reconnectRequestID == prepared.id) {
            "重新接入资料已变化，请重新核对"
        }
        val reconnecting = state.withExpiredAuthorization().copy(
            deviceID = null,
            reconnectRequestID = prepared.id
        )
        // Persist the reconnect state before enrolling with the new token
        storage.save(reconnecting)
        // If enrollment throws, the saved state still has credentialExpired and reconnectRequestID
        // set, so a later call passes the require above.
        val registered = TeamDirectoryClient(transportFor(prepared.token)).enroll(deviceLabel)
        vault.activateReconnect(prepared)
        storage.save(
            reconnecting.copy(
                deviceID = registered,
                credentialExpired = false,
                reconnectRequestID = null
            )
        )
        vault.finishReconnect(prepared)
        registered
        }
    }
}
