/*
 * Copies the source left to right in one pass: strings, templates, comments and regex literals are
 * copied whole by skip helpers that return the index just past the literal, and standalone keyword
 * tokens are swapped for var. Whether a slash opens a regex is judged from the last non-space
 * character already written, so the output buffer doubles as the parsing context.
 */
package com.cymenix.core

// ---------- 兼容层：把 const/let 改写为 var，跳过字符串、模板、注释与正则字面量 ----------
object JsCompat {
    fun transform(src: String): String {
        val sb = StringBuilder(src.length); val n = src.length; var i = 0
        while (i < n) {
            val c = src[i]
            when {
                c == '"' || c == '\'' -> { val e = skipString(src, i); sb.append(src, i, e); i = e }
                c == '`' -> { val e = skipTemplate(src, i); sb.append(src, i, e); i = e }
                c == '/' && i + 1 < n && src[i + 1] == '/' -> { val e = src.indexOf('\n', i).let { if (it < 0) n else it }; sb.append(src, i, e); i = e }
                c == '/' && i + 1 < n && src[i + 1] == '*' -> { val e = src.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }; sb.append(src, i, e); i = e }
                // When skipRegex finds no closing slash before a newline it returns i, and the
                // slash is copied alone as division.
                c == '/' && regexAllowed(sb) -> { val e = skipRegex(src, i); if (e > i) { sb.append(src, i, e); i = e } else { sb.append(c); i++ } }
                (c == 'c' && src.startsWith("const", i) && !isWord(at(src, i + 5))) || (c == 'l' && src.startsWith("let", i) && !isWord(at(src, i + 3))) -> {
                    val prev = if (i > 0) src[i - 1] else ' '
                    // A preceding word character or dot means a longer name or a property such as
                    // a.let, which is left unchanged; the keyword's end was already checked, so
                    // letter never matches.
                    if (isWord(prev) || prev == '.') { sb.append(c); i++ } else {
                        val kwLen = if (c == 'c') 5 else 3
                        var j = i + kwLen; while (j < n && src[j].isWhitespace()) j++
                        if (j < n && src[j] == ':') sb.append(src, i, i + kwLen) else sb.append("var")
                        i += kwLen
                    }
                }
                else -> { sb.append(c); i++ }
            }
        }
        return sb.toString()
    }

    private fun at(s: String, i: Int) = if (i < s.length) s[i] else ' '
    private fun isWord(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

    private fun regexAllowed(sb: StringBuilder): Boolean {
        var j = sb.length - 1
        while (j >= 0 && sb[j].isWhitespace()) j--
        if (j < 0) return true
        val p = sb[j]
        // For example, a = /x/g opens a regex after =, while a / b divides after a; return is the
        // one keyword accepted.
        return p in "(,=:[!&|?{};+-*%<>~^" || (p == 'n' && sb.startsWith("return", j - 5))
    }

    private fun skipString(s: String, start: Int): Int {
        val q = s[start]; var i = start + 1
        while (i < s.length) {
            val c = s[i]
            when { c == '\\' -> i += 2; c == q -> return i + 1; c == '\n' -> return i; else -> i++ }
        }
        return s.length
    }

    private fun skipTemplate(s: String, start: Int): Int {
        var i = start + 1
        while (i < s.length) {
            val c = s[i]
            if (c == '\\') i += 2
            else if (c == '`') return i + 1
            else if (c == '$' && i + 1 < s.length && s[i + 1] == '{') i = skipBraces(s, i + 1)
            else i++
        }
        return s.length
    }

    private fun skipBraces(s: String, start: Int): Int {
        var depth = 0; var i = start
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' || c == '\'' -> i = skipString(s, i)
                c == '`' -> i = skipTemplate(s, i)
                c == '{' -> { depth++; i++ }
                // Called at the opening brace, so depth reaches 1 there and the index returned is
                // just past its matching close; nested quotes and templates are skipped so their
                // braces do not count.
                c == '}' -> { depth--; i++; if (depth == 0) return i }
                else -> i++
            }
        }
        return s.length
    }

    private fun skipRegex(s: String, start: Int): Int {
        var i = start + 1; var cls = false
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' -> i += 2
                c == '\n' -> return start
                c == '[' -> { cls = true; i++ }
                c == ']' -> { cls = false; i++ }
                // Slashes inside a [...] class do not close the literal; after the closing slash,
                // trailing flag letters are included.
                c == '/' && !cls -> { var f = i + 1; while (f < s.length && isWord(s[f])) f++; return f }
                else -> i++
            }
        }
        return start
    }
}
