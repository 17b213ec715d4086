/*
 * Converts a property-list XML file into nested Kotlin values. load parses the file with the
 * platform DOM parser and unwraps the outer plist element, then parse walks the elements
 * recursively, calling itself for every dict value and array item. childElements keeps only
 * element nodes, so whitespace and comments between tags are ignored. A read failure, a malformed
 * dict or an unknown tag surfaces as XmlParseException.
 */
package com.evdarix.reader.boxes

import com.evdarix.reader.boxes.xmlwise.XmlParseException

import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads a property list (plist XML) into Kotlin values: dict gives a Map, array a List, string a
 * String, integer a Long, real a Double, true/false a Boolean.
 */
internal object Plist {

    fun load(file: File): Any? {
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
        } catch (exception: Exception) {
            // The DOM error is kept as the cause, so I/O and XML syntax errors both reach callers
            // as this one exception type.
            throw XmlParseException("Can't read ${file.path}", exception)
        }
        // A plist root holds its value as its first child element, and a plist with no child gives
        // null; any other root is read as the value itself.
        val value = if (root.tagName == "plist") childElements(root).firstOrNull() else root
        return value?.let { parse(it) }
    }

    private fun childElements(element: Element): List<Element> {
        val nodes = element.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    private fun parse(element: Element): Any? = when (element.tagName) {
        "dict" -> childElements(element).chunked(2).associate { pair ->
            if (pair.size != 2 || pair[0].tagName != "key") throw XmlParseException("Malformed dict")
            // Children are taken in key/value pairs, so an odd count leaves a last chunk of size
            // 1, which throws. On a repeated key, associate keeps the last value.
            pair[0].textContent to parse(pair[1])
        }
        "array" -> childElements(element).map { parse(it) }
        "string" -> element.textContent
        "integer" -> element.textContent.trim().toLongOrNull() ?: throw XmlParseException("Bad integer ${element.textContent}")
        "real" -> element.textContent.trim().toDoubleOrNull() ?: throw XmlParseException("Bad real ${element.textContent}")
        "true" -> true
        "false" -> false
        else -> throw XmlParseException("Unknown element ${element.tagName}")
    }
}
