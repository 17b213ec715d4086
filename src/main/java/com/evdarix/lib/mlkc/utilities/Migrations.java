/*
 * Steps a Realm database from any older schema version up to version 9, the version set in the
 * configuration in Utils. Each step is guarded by oldVersion < n, so every later step runs in
 * order; for example oldVersion 3 runs the steps for 4 through 9, adding isDownloadLimitExceeded
 * to KCTicket and later removing it again. Most steps first check whether the class or field
 * already exists, so a schema that already has the change passes them untouched.
 */
package com.evdarix.lib.mlkc.utilities;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class Migrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Every step edits this one schema through class and field names given as strings.
        RealmSchema schema = realm.getSchema();

        // v000 -> v001
        if (oldVersion < 1) {
            createTagTable(schema);
        }

        // v001 -> v002
        if (oldVersion < 2) {
            addTitleFavoriteField(schema);
        }

        // v002, v003 skipped

        // v003 -> v004
        if (oldVersion < 4) {
            // There is no step for version 3, so a database at version 2 goes straight on to this
            // step.
            addTicketDownloadLimitField(schema);
        }

        // v004 -> v005
        if (oldVersion < 5) {
            // Must run before the steps for versions 6 and 8, which add fields to the
            // KCFeedArticle class created here.
            createFeedTables(schema);
        }

        // v005 -> v006
        if (oldVersion < 6) {
            addArticlePageAndPosition(schema);
        }

        // v006 -> v007
        if (oldVersion < 7) {
            removePressReviewTables(schema);
        }

        // v007 -> v008
        if (oldVersion < 8) {
            addArticleSurtitle(schema);
        }

        // v008 -> v009
        if (oldVersion < 9) {
            // The boolean added by the step for version 4 is dropped here, so a fully migrated
            // KCTicket has no isDownloadLimitExceeded field.
            removeTicketDownloadLimitField(schema);
        }


    }

    /*
     * V007 -> V008
     */

    public final void addArticleSurtitle(RealmSchema schema) {
        // Adds a nullable String column; the class schema is fetched again for the transform
        // below.
        schema.get("KCFeedArticle").addField("surtitle", String.class);
        // transform runs the function on every existing KCFeedArticle row, writing null into the
        // new column.
        schema.get("KCFeedArticle").transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setString("surtitle", null);
            }
        });
    }

    /*
     * V008 -> V009
     */

    public final void removeTicketDownloadLimitField(RealmSchema schema) {
        // The check lets a schema that never received the field pass this step unchanged.
        if (schema.get("KCTicket").getFieldNames().contains("isDownloadLimitExceeded")) {
            schema.get("KCTicket").removeField("isDownloadLimitExceeded");
        }
    }

    /*
     * V006 -> V007
     */

    public final void removePressReviewTables(RealmSchema schema) {
        // Each class is removed only if present, since a database may hold either, both or
        // neither.
        if (schema.contains("RealmPressReviewArticle")) {
            schema.remove("RealmPressReviewArticle");
        }

        if (schema.contains("RealmPressReviewSection")) {
            schema.remove("RealmPressReviewSection");
        }
    }

    /*
     * V005 -> V006
     */

    public final void addArticlePageAndPosition(RealmSchema schema) {
        schema.get("KCFeedArticle")
              .addField("page", int.class)
              .addField("position", int.class)
        ;
    }

    /*
     * V004 -> V005
     */

    public final void createFeedTables(RealmSchema schema) {
        /* KCFeedArticle */
        if (!schema.contains("KCFeedArticle")) {
            // mid is both required and the primary key, so every article needs a unique non-null
            // id.
            schema.create("KCFeedArticle")
                  .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                  .addField("abs", String.class)
                  .addField("author", String.class)
                  .addField("content", String.class)
                  .addField("contentType", String.class)
                  .addField("disabled", boolean.class)
                  .addField("isFree", boolean.class)
                  .addField("publicationDate", Date.class)
                  .addField("rawContentUrl", String.class)
                  .addField("rawImageUrl", String.class)
                  .addField("rawImageLegend", String.class)
                  .addField("rawUserInfo", String.class)
                  .addField("title", String.class)
            ;
        }

        /* KCFeed */
        if (!schema.contains("KCFeed")) {
            // Created after KCFeedArticle because its articles list field refers to that class
            // schema.
            schema.create("KCFeed")
                  .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                  .addField("disabled", boolean.class)
                  .addField("isFree", boolean.class)
                  .addField("position", int.class)
                  .addField("rawContentUrl", String.class)
                  .addField("rawUserInfo", String.class)
                  .addField("title", String.class)
                  .addRealmListField("articles", schema.get("KCFeedArticle"))
            ;
        }
    }

    /*
     * V003 -> V004
     */
    public final void addTicketDownloadLimitField(RealmSchema schema) {
        /* KCTicket */
        if (!schema.get("KCTicket").getFieldNames().contains("isDownloadLimitExceeded")) {
            // REQUIRED makes the new boolean column non-nullable.
            schema.get("KCTicket")
                  .addField("isDownloadLimitExceeded", boolean.class, FieldAttribute.REQUIRED)
            ;
        }
    }

    /*
     * V000 -> V001
     */

    public final void createTagTable(RealmSchema schema) {
        if (!schema.contains("Tag")) {
            // mMid is the required primary key and the other two String fields are required too,
            // so none of them may be null.
            schema.create("Tag")
                  .addField("mMid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                  .addField("mTitleMid", String.class, FieldAttribute.REQUIRED)
                  .addField("mNumeo", String.class, FieldAttribute.REQUIRED)
            ;
        }
    }

    /*
     * V001 -> V002
     */

    public final void addTitleFavoriteField(RealmSchema schema) {
        /* KCTitle */
        if (!schema.get("KCTitle").getFieldNames().contains("mIsFavorite")) {
            schema.get("KCTitle")
                  .addField("mIsFavorite", boolean.class);
        }
    }

}
