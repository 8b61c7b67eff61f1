package com.altatix.projectmodel.nativebuild

/**
 * Options for the C++ language server.
 */
public data class CppServerOptions(
    /** Whether clang-tidy is enabled; null leaves the server's default. */
    val clangTidy: Boolean? = null,
    /** Header insertion mode. */
    val headerInsertion: String = "never",
)
