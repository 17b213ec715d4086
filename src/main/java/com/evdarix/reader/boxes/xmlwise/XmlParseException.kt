package com.evdarix.reader.boxes.xmlwise

/**
 * A boxes or plist file that is not the expected XML.
 */
class XmlParseException(message: String?, cause: Throwable? = null) : Exception(message, cause)
