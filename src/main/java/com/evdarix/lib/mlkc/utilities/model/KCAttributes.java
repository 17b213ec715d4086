/*
 * Builds flat string-keyed attribute maps that describe catalogue objects (issues, releases,
 * versions, titles, products, terms), computing the map once in the constructor and exposing it
 * through the attributes field, getValue and toMap. The builders compose: a release delegates to
 * its parent issue, an issue adds version and product entries, and a version adds its title
 * entries, each merged with putAll into a fresh HashMap. Null or inapplicable inputs yield an
 * empty map rather than null.
 */
package com.evdarix.lib.mlkc.utilities.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;

import java.util.HashMap;
import java.util.Map;

public class KCAttributes {

    /**
     * Filled once by whichever constructor ran; getValue and toMap both return this same instance.
     */
    public final Map<String, String> attributes;

    public final Map<String, String> buildIssueAttributes(KCIssue issue) {
        Map<String, String> map = new HashMap<>();

        // Add-in issues, like null, produce an empty map. For a non-preview issue with version
        // name V, title name T and product identifier P, the result is {type=issue,
        // issue=toString(), preview=false, version=V, title=T, productID=P}.
        if (issue != null && !issue.getIsAddIn()) {
            map.put("type", "issue");
            map.put("issue", issue.toString());

            if (issue.getIsPreview()) {
                map.put("preview", "true");

                // A preview takes its version and title from its preview parent issue's version
                // and gets no productID entry; without a parent it carries only type, issue and
                // preview.
                if (issue.getPreviewParentIssue() != null) {
                    map.putAll(buildVersionAttributes(issue.getPreviewParentIssue().getParentVersion()));
                }
            } else {
                map.put("preview", "false");

                map.putAll(buildVersionAttributes(issue.getParentVersion()));
                map.putAll(buildProductAttributes(KCIssue.getProduct(issue)));
            }
        }

        return map;
    }

    public final Map<String, String> buildProductAttributes(KCProduct product) {
        Map<String, String> map = new HashMap<>();

        if (product != null) {
            map.put("productID", product.getProductIdentifier());
        }

        return map;
    }

    public final Map<String, String> buildTermAttributes(KCTerm term) {
        Map<String, String> map = new HashMap<>();

        // A term with no product identifier yields an empty map, so no type entry is written
        // either.
        if (term != null && term.getProductIdentifier() != null) {
            map.put("type", "term");
            map.put("term", term.getProductIdentifier());
        }

        return map;
    }

    public final Map<String, String> buildTitleAttributes(KCTitle title) {
        Map<String, String> map = new HashMap<>();

        if (title != null) {
            if (title.getName() != null) map.put("title", title.getName());
        }

        return map;
    }

    public final Map<String, String> buildVersionAttributes(KCVersion version) {
        Map<String, String> map = new HashMap<>();

        if (version != null) {
            if (version.getName() != null) map.put("version", version.getName());

            map.putAll(buildTitleAttributes(version.getParentTitle()));
        }

        return map;
    }

    public final Map<String, String> buildReleaseAttributes(KCIssueRelease release) {
        Map<String, String> map = new HashMap<>();

        if (release != null) {
            map.putAll(buildIssueAttributes(release.getParentIssue()));
        }

        return map;
    }

    public KCAttributes(@Nullable KCIssue issue) {
        attributes = buildIssueAttributes(issue);
    }

    public KCAttributes(@Nullable KCProduct product) {
        attributes = buildProductAttributes(product);
    }

    public KCAttributes(@Nullable KCVersion version) {
        attributes = buildVersionAttributes(version);
    }

    public KCAttributes(@Nullable KCTitle title) {
        attributes = buildTitleAttributes(title);
    }

    public KCAttributes(@Nullable KCTerm term) {
        attributes = buildTermAttributes(term);
    }


    public KCAttributes(@Nullable KCIssueRelease release) {
        attributes = buildReleaseAttributes(release);
    }

    public Map<String, String> getValue() {
        return attributes;
    }

    @NonNull
    public Map<String, String> toMap() {
        return attributes;
    }
}
