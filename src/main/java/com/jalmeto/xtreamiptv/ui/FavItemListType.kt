package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.FavItem
import com.google.gson.reflect.TypeToken

// Gson type for deserializing a list of favourites
class FavItemListType : TypeToken<List<FavItem>>()
