/*
 * Hosts the Compose screen with a view model built by the application factory, so the view model
 * gets the Application and outlives configuration changes.
 */
package com.belvetec.ang.ui.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FastVpnScreen(mainViewModel) }
    }
}
