/*
 * Starts the app: on creation it calls Session.init with the activity, then sets the Compose
 * content to MesApp inside MesTheme and a full-size Surface painted with the theme's background
 * color.
 */
package com.elrirex.mes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.elrirex.mes.data.Session
import com.elrirex.mes.ui.MesApp
import com.elrirex.mes.ui.theme.MesTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so Session is initialized before MesApp is first composed.
        Session.init(this)
        setContent {
            MesTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MesApp()
                }
            }
        }
    }
}
