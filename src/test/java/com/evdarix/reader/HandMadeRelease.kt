package com.evdarix.reader

import android.graphics.Bitmap
import java.io.File

/** A hand-made unpacked release, as CompleteArchive leaves it. */
object HandMadeRelease {
    const val ARTICLE = "6f1c1f2e-4a55-4d3b-9a8e-2b7d6a1e0c11"

    /** Writes the release into [rel]: 2 pages right to left, boxes on page 1, one summary article on page 1, the advert on page 2. */
    fun write(rel: File): File {
        File(rel, "manifest.xml").writeText("""<manifest><product href="product" title="DF" type="x-ml-pdf" encrypted="0"/></manifest>""")
        val product = File(rel, "product").apply { mkdirs() }
        File(product, "material.xml").writeText(
            """<material><document><title>Dossier Familial</title><issueyear>2024</issueyear><issuemonth>3</issuemonth>
              <issueday>15</issueday><pagenumberad>2</pagenumberad><navigation direction="reverse"/></document>
              <data><page id="1" width="600" height="800" boxes="boxes1.plist"><hdpage src="issue.pdf#1"/><thumbnail src="t1.jpg"/></page>
              <page id="2" width="600" height="800"><ldpage src="ld2.png"/><hdpage src="issue.pdf#2"/></page></data></material>"""
        )
        File(product, "boxes1.plist").writeText(
            """<plist><array>
              <dict><key>type</key><string>link</string><key>x</key><real>0.1</real><key>y</key><real>0.1</real>
                <key>width</key><real>0.5</real><key>height</key><real>0.2</real><key>data</key><string>https://localhost/a</string></dict>
              <dict><key>type</key><string>article</string><key>x</key><real>0</real><key>y</key><real>0.5</real>
                <key>width</key><real>1</real><key>height</key><real>0.5</real><key>data</key><string>$ARTICLE</string></dict>
              <dict><key>type</key><string>article</string><key>x</key><real>0</real><key>y</key><real>0</real>
                <key>width</key><real>1</real><key>height</key><real>0.1</real><key>data</key><string>unknown</string></dict>
            </array></plist>"""
        )
        File(product, "summary").mkdirs()
        File(product, "summary/summary.json").writeText(
            """{"title":"DF","date":"2024-03-15","number":"42","rubrics":["Argent"],
               "articles":{"$ARTICLE":{"title":"Impôts","href":"a.html","rubrics":["Argent"]}},
               "pages":[{"page":1,"articles":["$ARTICLE"]}]}"""
        )
        File(product, "issue.pdf").writeBytes(tinyPdf(2))
        File(product, "ld2.png").outputStream().use {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return rel
    }

    /** A valid PDF of [pages] blank 60 x 80 pages (Robolectric's PdfDocument can't write one). */
    private fun tinyPdf(pages: Int): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${3 + it} 0 R" }}] /Count $pages >>"
        )
        repeat(pages) { objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 60 80] >>" }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

}
