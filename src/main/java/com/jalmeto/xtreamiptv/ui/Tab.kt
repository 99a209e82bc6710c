package com.jalmeto.xtreamiptv.ui

/** Onglets principaux de la navigation. */
enum class Tab { LIVE, MOVIES, SERIES, FAVORITES }
