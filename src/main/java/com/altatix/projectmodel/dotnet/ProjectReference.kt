package com.altatix.projectmodel.dotnet

/** One project reference from a C# project file (`csproj`). */
public data class ProjectReference(
    val path: String,
    val line: Int,
)
