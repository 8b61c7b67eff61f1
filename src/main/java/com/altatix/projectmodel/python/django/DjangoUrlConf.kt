package com.altatix.projectmodel.python.django

/** A parsed URL configuration. [urls] are its top-level entries; [walk] also visits nested ones. */
data class DjangoUrlConf(
    val file: String?,
    val urls: List<DjangoUrl>,
    val notes: List<String>,
) {
    /**
     * Lazy and rebuilt on each call, so named() walks the tree again for its fallback; order
     * follows urls, each expanded in place.
     */
    fun walk(): Sequence<DjangoUrl> = urls.asSequence().flatMap { it.walk() }

    /** Lookup by qualified `namespace:name`, falling back to a plain `name` without a namespace. */
    fun named(qualified: String): DjangoUrl? =
        walk().firstOrNull { it.view != null && it.qualifiedName == qualified }
            ?: walk().firstOrNull { it.view != null && it.name == qualified && it.namespace.isNullOrEmpty() }
}
