/*
 * Lists the tutorial pages as enum constants, each holding resource IDs for its title,
 * description, optional sur-title or sub-title, and image. Every entry sets exactly one of the two
 * optional headings and leaves the other null.
 */
package com.evdarix.onereader.data.tutorial

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evdarix.onereader.R

/**
 * Each text field is a string resource ID and image is a drawable resource ID. surTitle and
 * subTitle are nullable, so code that reads them must handle a missing heading.
 */
enum class Tutorials(
    @StringRes
    val title: Int,
    @StringRes
    val description: Int,
    @StringRes
    val surTitle: Int?,
    @StringRes
    val subTitle: Int?,
    @DrawableRes
    val image: Int,
) {
    WELCOME(
        R.string.or_tutorial_welcome_title,
        R.string.or_tutorial_welcome_description,
        R.string.or_tutorial_welcome_sur_title,
        null,
        R.drawable.or_tutorial_welcome,
    ),
    /**
     * Unlike WELCOME, this page has a sub-title instead of a sur-title.
     */
    NAVIGATE(
        R.string.or_tutorial_navigate_title,
        R.string.or_tutorial_navigate_description,
        null,
        R.string.or_tutorial_navigate_sub_title,
        R.drawable.or_tutorial_navigate,
    ),
    ARTICLES(
        R.string.or_tutorial_article_title,
        R.string.or_tutorial_article_description,
        R.string.or_tutorial_article_sur_title,
        null,
        R.drawable.or_tutorial_articles,
    ),
    /**
     * Reuses the title and sur-title of ARTICLES but has its own description and image, so only
     * those two differ between the two article pages.
     */
    ARTICLES_LONG_PRESS(
        R.string.or_tutorial_article_title,
        R.string.or_tutorial_article_long_press_description,
        R.string.or_tutorial_article_sur_title,
        null,
        R.drawable.or_tutorial_articles_long_press,
    ),
    SUMMARY(
        R.string.or_tutorial_summary_title,
        R.string.or_tutorial_summary_description,
        R.string.or_tutorial_summary_sur_title,
        null,
        R.drawable.or_tutorial_summary,
    ),
    LISTEN(
        R.string.or_tutorial_listen_title,
        R.string.or_tutorial_listen_description,
        R.string.or_tutorial_listen_sur_title,
        null,
        R.drawable.or_tutorial_listen,
    ),
    /**
     * Last declared constant, so it has the highest ordinal; like NAVIGATE, it uses a sub-title
     * instead of a sur-title.
     */
    SHARE(
        R.string.or_tutorial_share_title,
        R.string.or_tutorial_share_description,
        null,
        R.string.or_tutorial_share_sub_title,
        R.drawable.or_tutorial_share,
    )
}
