/*
 * Checks JSON bytes strictly before kotlinx.serialization parses them. A single character scan
 * rejects invalid UTF-8, control characters inside strings, bad escapes, lone surrogates,
 * malformed numbers or literals, duplicate keys in one object, and nesting that is too deep. A
 * stack of open containers tracks each object's keys and whether the next string is a key. Only
 * text that passes the scan reaches parseToJsonElement.
 */
package cc.soldera.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal object AppleWireJson {
    /**
     * Parse refuses to open a container when this many are already open, so at most 128 levels can
     * nest.
     */
    private const val MAX_DEPTH = 128

    /**
     * One entry per open bracket. For objects, expectsKey starts true and tells whether the next
     * string is a key. Arrays start with it false and never set it, so their strings are never
     * treated as keys.
     */
    private data class Container(val objectValue: Boolean, val keys: MutableSet<String> = linkedSetOf(), var expectsKey: Boolean = objectValue)

    /**
     * Follows the JSON number grammar: leading zeros are refused, so "01" fails while "-0.5e3"
     * passes.
     */
    private val number = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

    private fun validateUnicode(value: String) {
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (Character.isHighSurrogate(character)) {
                index += 1
                require(index < value.length && value[index].isLowSurrogate()) { "备份文本包含不完整 Unicode 字符" }
            } else {
                require(!Character.isLowSurrogate(character)) { "备份文本包含不完整 Unicode 字符" }
            }
            index += 1
        }
    }

    // Scans the strict UTF-8 text for bad escapes, literals, duplicate object keys and excessive nesting before parsing.
    fun parse(bytes: ByteArray): JsonElement {
        // REPORT makes invalid byte sequences throw instead of being silently replaced.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        val containers = ArrayDeque<Container>()
        var index = 0
        while (index < text.length) {
            when (val character = text[index]) {
                ' ', '\n', '\r', '\t' -> Unit
                '"' -> {
                    var end = index + 1
                    while (end < text.length) {
                        val current = text[end]
                        require(current >= ' ') { "备份 JSON 含未转义控制字符" }
                        if (current == '"') break
                        if (current == '\\') {
                            end += 1
                            require(end < text.length && text[end] in "\"\\/bfnrtu") { "备份 JSON 转义无效" }
                            if (text[end] == 'u') {
                                // Requires four hex digits after the u; end then moves to the last
                                // of them.
                                val unicode = end + 4 < text.length && text.substring(end + 1, end + 5).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
                                require(unicode) { "备份 Unicode 转义无效" }
                                end += 4
                            }
                        }
                        end += 1
                    }
                    require(end < text.length) { "备份 JSON 文本不完整" }
                    val decoded = Json.Default.decodeFromString(String.serializer(), text.substring(index, end + 1))
                    validateUnicode(decoded)
                    containers.lastOrNull()?.let { container ->
                        if (container.objectValue && container.expectsKey) {
                            // add returns false for a repeated key; the error message shows at
                            // most 80 characters of it.
                            require(container.keys.add(decoded)) { "备份 JSON 字段重复：${decoded.take(80)}" }
                            container.expectsKey = false
                        }
                    }
                    index = end
                }
                ',' -> containers.lastOrNull()?.takeIf { it.objectValue }?.let { it.expectsKey = true }
                ':' -> containers.lastOrNull()?.let { it.expectsKey = false }
                '[', '{' -> {
                    require(containers.size < MAX_DEPTH) { "备份 JSON 嵌套过深" }
                    containers.addLast(Container(character == '{'))
                }
                ']', '}' -> if (containers.isNotEmpty()) containers.removeLast()
                else -> {
                    var end = index
                    // Reads up to the next structural character, quote or whitespace, so a bare
                    // token such as tru or 1.2.3 is checked as a whole.
                    while (end < text.length && text[end] !in "{}[],:\" \t\r\n") end += 1
                    val token = text.substring(index, end)
                    require(token in setOf("true", "false", "null") || number.matches(token)) { "备份 JSON 数值或字面量无效" }
                    // Steps back one because the loop increments index after every character.
                    index = end - 1
                }
            }
            index += 1
        }
        // Bracket matching and the rest of the structure are left to this parse, since the scan
        // pops containers without checking their kind.
        return Json.Default.parseToJsonElement(text)
    }
}
