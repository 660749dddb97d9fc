package com.taptap.sdk.compliance.extensions

/** [length] random letters and digits. */
fun getRandomString(length: Int): String {
    val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    return (1..length).map { chars.random() }.joinToString("")
}
