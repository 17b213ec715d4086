// Stand-in for Piano Analytics' event model (io.piano.android.analytics.model): an event name with
// its properties, privacy modes and the user.
package io.piano.android.analytics.model

class Event private constructor(val name: String, val properties: Set<Property>) {

    /**
     * Properties can be given here only through the constructor, while the SDK's builder also adds
     * them with properties().
     */
    class Builder(private val name: String, private val properties: MutableSet<Property> = mutableSetOf()) {
        fun build() = Event(name, properties.toSet())
    }

    override fun toString() = "Event($name, $properties)"
}

class PropertyName(val key: String) {
    override fun equals(other: Any?) = other is PropertyName && other.key == key
    override fun hashCode() = key.hashCode()
    override fun toString() = key

    companion object {
        @JvmField val PAGE = PropertyName("page")
        @JvmField val PAGE_CHAPTER1 = PropertyName("page_chapter1")
        @JvmField val PAGE_CHAPTER2 = PropertyName("page_chapter2")
        @JvmField val PAGE_CHAPTER3 = PropertyName("page_chapter3")
        @JvmField val CLICK = PropertyName("click")
        @JvmField val CLICK_CHAPTER1 = PropertyName("click_chapter1")
        @JvmField val CLICK_CHAPTER2 = PropertyName("click_chapter2")
        @JvmField val CLICK_CHAPTER3 = PropertyName("click_chapter3")
    }
}

/** One name/value pair of an event. */
class Property private constructor(val name: PropertyName, val value: Any) {
    constructor(name: PropertyName, value: String) : this(name, value as Any)
    constructor(name: PropertyName, value: Int) : this(name, value as Any)
    constructor(name: PropertyName, value: Boolean) : this(name, value as Any)

    override fun equals(other: Any?) = other is Property && other.name == name && other.value == value
    override fun hashCode() = 31 * name.hashCode() + value.hashCode()
    override fun toString() = "$name=$value"
}

enum class PrivacyMode { OPTIN, OPTOUT, EXEMPT }

class User(val id: String, val category: String? = null, val enableStorage: Boolean = true)
