/*
 * Gson model for one node of an article content tree: each item holds display data such as text,
 * image size, caption and drop cap, and may nest child items of the same type to any depth.
 */
package com.evdarix.reader.articles

import com.google.gson.annotations.SerializedName

/**
 * Only contentType has no default, so code that builds an item must supply it; every other field
 * defaults to null.
 */
data class Items(

	@field:SerializedName("items")
	var items: List<Items>? = null,

	@field:SerializedName("content")
	var content: String? = null,

	@field:SerializedName("class")
	var `class`: String? = null,

	@field:SerializedName("preferred_classes")
	var preferredClasses: List<String>? = null,

	@field:SerializedName("orientation")
	var orientation: String? = null,

	@field:SerializedName("format")
	var format: String? = null,

	@field:SerializedName("credit")
	var credit: String? = null,

	@field:SerializedName("height")
	var height: Int? = null,

	@field:SerializedName("dimension_format")
	var dimensionFormat: String? = null,

	@field:SerializedName("content_type")
	var contentType: String,

	@field:SerializedName("size")
	var size: Int? = null,

	@field:SerializedName("name")
	var name: String? = null,

	@field:SerializedName("width")
	var width: Int? = null,

	@field:SerializedName("url")
	var url: String? = null,

	@field:SerializedName("mid")
	var mid: String? = null,

	@field:SerializedName("caption")
	var caption: String? = null,

	@field:SerializedName("type")
	var type: String? = null,

	@field:SerializedName("dropcap_text")
	var dropCapText: String? = null,

	@field:SerializedName("dropcap_content")
	var dropCapContent: String? = null
)
