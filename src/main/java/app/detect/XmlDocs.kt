package app.detect

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * Hardened entry point for parsing untrusted XML documents.
 *
 * It rejects DOCTYPE declarations (which is what expands billion-laughs bombs and
 * permits external entity XXE), refuses to resolve external entities or DTDs, and
 * disables XInclude and entity expansion.
 */
internal object XmlDocs {
    /**
     * Parses [input] into a hardened DOM [Document].
     *
     * @return the parsed document, or `null` if the input is not well-formed or
     *   otherwise cannot be parsed. DOCTYPE declarations, external entities, and
     *   other parsing failures are treated as a parse failure.
     */
    fun parse(input: String): Document? = runCatching {
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // With this feature set, any DOCTYPE aborts the parse, so parse returns null for such
            // input.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        // Errors reach the parser only through this handler. Rethrowing them turns recoverable
        // errors, not just fatal ones, into a null result. A leading BOM character is dropped so
        // it is not read as text before the root element.
        factory.newDocumentBuilder().apply { setErrorHandler(RethrowingErrorHandler()) }
            .parse(InputSource(StringReader(input.removePrefix("\uFEFF") /* strip BOM */)))
    }.getOrNull()

    fun findElements(document: Document, tagName: String): List<Element> {
        val nodes = document.getElementsByTagName(tagName)
        // getElementsByTagName matches only elements, so the cast always holds. Results come in
        // document order.
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /** The `value` attribute of the first descendant element named [name], or null if it is missing or empty. */
    fun findValue(element: Element, name: String): String? {
        val node = element.getElementsByTagName(name).item(0) ?: return null
        // getAttribute returns an empty string for a missing attribute, so a missing value and an
        // empty one both map to null.
        return (node as Element).getAttribute("value").ifEmpty { null }
    }

    /**
     * Ignores parser warnings and rethrows errors and fatal errors, so [runCatching]
     * returns null for them.
     */
    private class RethrowingErrorHandler : ErrorHandler {
        /**
         * Warnings do not stop the parse.
         */
        override fun warning(exception: SAXParseException) {} // ignore
        override fun error(exception: SAXParseException): Nothing = throw exception
        override fun fatalError(exception: SAXParseException): Nothing = throw exception
    }
}
