package com.jalmeto.xtreamiptv.ui

/** Item uniforme prêt à afficher, quelle que soit sa source. */
data class PosterEntry(
    val title: String,
    val image: String?,
    val rating: String?,
    val isFav: Boolean,
    val onClick: () -> Unit,
    val onToggleFav: () -> Unit,
    /** Libellé d'un badge de téléchargement (null = rien à afficher). */
    val downloadLabel: String? = null,
    /** Lancer un téléchargement depuis la carte (null = pas de téléchargement). */
    val onDownload: (() -> Unit)? = null,
)
