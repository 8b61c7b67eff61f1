package com.altatix.projectmodel.python.django

/**
 * One URL route of a Django project and the routes nested under it.
 */
public data class DjangoUrl(
    val route: String,
    val path: String,
    val regex: Boolean,
    val name: String?,
    val namespace: String?,
    val file: String,
    val line: Int,
    val view: DjangoView?,
    val include: String? = null,
    val children: List<DjangoUrl> = emptyList(),
    val conditional: Boolean = false,
    val note: String? = null,
) {
    /** The name under its namespace. Null when the route is unnamed. */
    public val qualifiedName: String?
        get() =
            name?.let { leaf ->
                if (namespace.isNullOrEmpty()) leaf else "$namespace:$leaf"
            }

    /** This route and every route nested under it, depth first. */
    public fun walk(): Sequence<DjangoUrl> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
}
