package app.schema

/** The named cache sections of the program, each manager's caches registered under their names. */
class SectionRegistry {
    val sections = linkedMapOf<String, CachedLoader<*, *>>()

    fun register(name: String, cache: CachedLoader<*, *>) {
        sections[name] = cache
    }
}
