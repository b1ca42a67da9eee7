/*
 * Stores and removes incoming links in the session's saved state. Each load-modify-save runs under
 * storage.monitor, so calls through these functions do not interleave.
 */
package cc.soldera.core

fun TeamDirectorySession.retainIncomingLink(link: IncomingTeamLink): IncomingTeamLink =
    synchronized(storage.monitor) {
        val state = storage.load()
        // A link with the same kind and token is already stored; reuse it
        state.incomingLinks.firstOrNull { it.kind == link.kind && it.token == link.token }
            ?.let { return it }
        // At most 8 links are kept. A ninth distinct link throws, while a duplicate has already
        // returned above.
        require(state.incomingLinks.size < 8) { "已有多份链接待核对，请先处理或关闭原链接" }
        storage.save(state.copy(incomingLinks = state.incomingLinks + link)); link
    }

fun TeamDirectorySession.consumeIncomingLink(id: String) = synchronized(storage.monitor) {
    // The id is checked through appleUUID, and matching ignores case. An unknown id still saves an
    // unchanged list.
    val key = appleUUID(id); val state = storage.load()
    storage.save(state.copy(incomingLinks = state.incomingLinks.filterNot { it.id.equals(key, true) }))
}
