package com.jalmeto.xtreamiptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.jalmeto.xtreamiptv.data.ReminderScheduler
import com.jalmeto.xtreamiptv.ui.AppViewModel
import com.jalmeto.xtreamiptv.ui.RootScreen

/** The app's start: re-arms programme reminders, checks once for an update and shows the root screen. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderScheduler.rescheduleAll(this)
        if (savedInstanceState == null) vm.checkForUpdate()
        setContent { MaterialTheme { Surface { RootScreen(vm) } } }
    }
}
