package com.altatix.projectmodel.dotnet

/** One project entry from a Visual Studio solution file (`sln`). Distinct from [ProjectReference], which describes references inside a C# project file. */
public data class SolutionProject(
    val path: String,
    val line: Int,
)
