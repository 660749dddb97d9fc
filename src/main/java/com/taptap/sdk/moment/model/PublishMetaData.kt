package com.taptap.sdk.moment.model

/** A post the game hands to the community page: its videos, images (file paths) and text. */
class PublishMetaData(val videoPaths: List<String>, val imagePaths: List<String>, val content: String)
