package com.altatix.projectmodel.dotnet

/** One package reference from a C# project file (`csproj`). */
public data class PackageReference(
    val name: String,
    val version: String?,
    val line: Int,
    val development: Boolean = false,
)
