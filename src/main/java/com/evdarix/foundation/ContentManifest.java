/*
 * Loads the manifest.xml under a content directory and turns each product element into a Product,
 * kept both in document order and in a table keyed by href. The constructor does all the parsing
 * with a SAX reader whose handler, the inner ProductHandler, reaches the manifest's fields through
 * the static accessors. Any parse or I/O error is logged with its stack trace and not thrown, so a
 * manifest may hold no products or only those read before the failure.
 */
package com.evdarix.foundation;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentManifest {
    public FoundationContext context;
    @NonNull
    public static final String MANIFEST_FILE = "/manifest.xml";
    /**
     * Keeps every product in document order, including ones whose href repeats an earlier one.
     */
    public List products = new ArrayList();
    public ContentManifest self = this;
    /**
     * Maps href to Product; when two products share an href, the later one replaces the earlier
     * here while both stay in products.
     */
    public Hashtable productsByHref = new Hashtable();
    public final Uri path;

    public static FoundationContext getContext(ContentManifest manifest) {
        return manifest.context;
    }

    public static List getProductList(ContentManifest manifest) {
        return manifest.products;
    }

    public static Hashtable getProductsByHref(ContentManifest manifest) {
        return manifest.productsByHref;
    }

    public static ContentManifest getSelf(ContentManifest manifest) {
        return manifest.self;
    }

    public ContentManifest(FoundationContext context, @NonNull Uri path) {
        this.path = path;
        this.context = context;
        Log.i("MLFoundation", "new ContentManifest() from " + path.getPath() + MANIFEST_FILE);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches on localName, which a parser fills only when namespace-aware.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Refuse external entities; parsers that don't know these features are left as they are
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            ProductHandler handler = new ProductHandler();
            xr.setContentHandler(handler);
            // The manifest is read from the directory path plus /manifest.xml; for a path of
            // /data/c that is /data/c/manifest.xml.
            xr.parse(new InputSource(new FileInputStream(path.getPath() + MANIFEST_FILE)));
        } catch (Exception e) {
            Log.e("MLFoundation", "ContentManifest() -> " + e.toString());
            for (StackTraceElement stack : e.getStackTrace()) {
                Log.e("MLFoundation", "    " + stack.toString());
            }
        }
    }

    public Uri getPath() {
        return this.path;
    }

    /**
     * Returns null when no product has that href, including when parsing failed.
     */
    public Product getProduct(String href) {
        return (Product) this.productsByHref.get(href);
    }

    /**
     * Copies the list into a new typed array, so changes to the array do not touch the manifest.
     */
    public Product[] getProducts() {
        return (Product[]) this.products.toArray(new Product[this.products.size()]);
    }

    /** Builds the products of the manifest, counting the nesting depth of each element name. */
    public class ProductHandler extends DefaultHandler {
        /**
         * A name is removed once its count drops to zero rather than kept at zero, so the table
         * holds only names of elements still open.
         */
        public final Hashtable depths;

        public ProductHandler() {
            this.depths = new Hashtable();
        }

        @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            this.depths.put(localName, Integer.valueOf(this.depths.containsKey(localName) ? ((Integer) this.depths.get(localName)).intValue() + 1 : 1));
            if (localName.equals("product")) {
                // Attributes are read with an empty namespace URI, which matches unprefixed
                // attributes because the parser is namespace-aware.
                Log.d("MLFoundation", "ContentManifest() -> product " + atts.getValue("", "href"));
                // encrypted is false when the attribute is absent, empty, 0 or false, and true for
                // any other value, so encrypted="1" and encrypted="False" both give true.
                Product pdt = new Product(ContentManifest.getSelf(ContentManifest.this), atts.getValue("", "href"), atts.getValue("", "readername"), atts.getValue("", "readerversion"), atts.getValue("", "type"), (atts.getValue("", "encrypted") == null || atts.getValue("", "encrypted").equals("0") || atts.getValue("", "encrypted").isEmpty() || atts.getValue("", "encrypted").equals("false")) ? false : true, atts.getValue("", "key"), ContentManifest.getContext(ContentManifest.this), atts.getValue("", "title"), atts.getValue("", "subtitle"));
                ContentManifest.getProductList(ContentManifest.this).add(pdt);
                ContentManifest.getProductsByHref(ContentManifest.this).put(pdt.getHref(), pdt);
            }
        }

        @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
        public void endElement(String uri, String localName, String name) {
            if (this.depths.containsKey(localName)) {
                if (((Integer) this.depths.get(localName)).intValue() <= 1) {
                    this.depths.remove(localName);
                } else {
                    this.depths.put(localName, Integer.valueOf(((Integer) this.depths.get(localName)).intValue() - 1));
                }
            }
        }
    }
}
