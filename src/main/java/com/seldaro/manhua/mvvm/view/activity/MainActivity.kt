/*
 * Launch activity that registers itself with ActivityUtil and puts HomeUpdateFragment in the
 * content area.
 */
package com.seldaro.manhua.mvvm.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.seldaro.manhua.mvvm.view.fragment.HomeUpdateFragment
import tools.util.ActivityUtil

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtil.addActivity(this)
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so no duplicate is stacked.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, HomeUpdateFragment()).commit()
        }
    }
}
