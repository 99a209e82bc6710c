package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.Account
import com.google.gson.reflect.TypeToken

// Gson type for deserializing a list of accounts
class AccountListType : TypeToken<List<Account>>()
