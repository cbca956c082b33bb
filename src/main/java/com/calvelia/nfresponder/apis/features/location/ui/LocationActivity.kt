package com.calvelia.nfresponder.apis.features.location.ui

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LocationActivity : AppCompatActivity(), KoinComponent {
    /**
     * The base context is wrapped by Applanga.v before the superclass attaches it, so resources
     * resolved later go through that wrapper.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(com.applanga.android.Applanga.v(newBase))

    /**
     * Applanga.g runs for every inflated view, but its result is dropped and the superclass view is
     * returned.
     */
    public override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        com.applanga.android.Applanga.g(name, context, attrs).let { super.onCreateView(name, context, attrs)  }


    /**
     * Koin resolves this lazily, on first use in onCreate.
     */
    private val viewModel: LocationViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent{
                LocationContent(
                    viewModel = viewModel
                )
        }
    }
}
