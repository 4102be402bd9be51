/*
 * Minimal activity whose whole content is a TextView showing the joint_member_title string, built
 * in code with no layout.
 */
package com.seldaro.manhua.mvvm.view.activity

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.seldaro.manhua.R

class JointMemberActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.joint_member_title) })
    }
}
