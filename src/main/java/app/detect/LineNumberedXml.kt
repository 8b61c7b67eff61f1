/*
 * Parses an XML string into a DOM tree by running a SAX parser whose handler builds each DOM
 * element itself, so every element can store the line number the SAX locator reports.
 * parseDocument returns the root element, or null if parsing fails for any reason. lineOf reads
 * that stored number back, and the child helpers look only at direct element children with a given
 * tag name. Inside the handler, a stack of open elements decides where new nodes go.
 */
package app.detect

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/**
 * Minimal DOM access over `javax.xml` SAX, recording each element's source line number.
 */
object LineNumberedXml {
    fun parseDocument(xml: String): Element? =
        runCatching {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            val factory =
                SAXParserFactory.newInstance().apply {
                    isNamespaceAware = false
                    setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
                    // Any DOCTYPE makes the parse throw, so such input yields null instead of a
                    // tree.
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                }
            // A leading byte-order mark is removed, so documents saved with a BOM parse normally.
            factory.newSAXParser().parse(InputSource(StringReader(xml.removePrefix("\uFEFF"))), DomBuildingHandler(document))
            document.documentElement
        }.getOrNull()

    /**
     * Null when the element did not come from the handler or no locator was set.
     */
    fun lineOf(element: Element): Int? = element.getUserData("line") as? Int

    fun childrenByTag(
        element: Element,
        tag: String,
    ): List<Element> = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

    /**
     * Only the first matching child counts; whitespace-only text becomes null.
     */
    fun childTextByTag(
        element: Element,
        tag: String,
    ): String? = childrenByTag(element, tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    private class DomBuildingHandler(
        private val document: Document,
    ) : DefaultHandler() {
        private var locator: Locator? = null
        private val elementStack = ArrayDeque<Element>()

        override fun setDocumentLocator(locator: Locator) {
            this.locator = locator
        }

        override fun startElement(
            uri: String?,
            localName: String?,
            qName: String,
            attributes: Attributes,
        ) {
            val element = document.createElement(qName)
            for (index in 0 until attributes.length) {
                element.setAttribute(attributes.getQName(index), attributes.getValue(index))
            }
            // The SAX locator reports where the start tag ends, so a tag spread over several lines
            // records its last line.
            locator?.let { element.setUserData("line", it.lineNumber, null) }
            (elementStack.lastOrNull() ?: document).appendChild(element)
            elementStack.addLast(element)
        }

        override fun endElement(
            uri: String?,
            localName: String?,
            qName: String,
        ) {
            elementStack.removeLastOrNull()
        }

        override fun characters(
            ch: CharArray,
            start: Int,
            length: Int,
        ) {
            // One run of text can arrive in several calls and become several text nodes;
            // textContent joins them again.
            elementStack.lastOrNull()?.appendChild(document.createTextNode(String(ch, start, length)))
        }
    }
}
