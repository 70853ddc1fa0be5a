/*
 * Written by hand as view binding would generate it for res/layout/activity_main.xml, since
 * there is no Gradle build to generate it.
 */
package com.wellano.net.databinding

import android.view.LayoutInflater
import android.view.View
import com.wellano.net.R

class ActivityMainBinding private constructor(val root: View) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
