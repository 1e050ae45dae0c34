/*
 * A translucent progress screen shared through a static instance. onCreate keeps it hidden,
 * records itself as instance and runs onReadyCallback. hide and finish clear instance, so callers
 * that reach it through the companion do nothing once it is gone.
 */
package com.prisalio.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.prisalio.R

class ProgressActivity : AppCompatActivity(){
    var label: TextView? = null
    /**
     * Back closes the screen only while this is true.
     */
    var dismissable = true

    override fun finish() {
        super.finish()
        // Clearing the static reference lets later hide or showMessage calls do nothing.
        instance = null
    }

    override fun onBackPressed() {
        if (dismissable) {
            super.onBackPressed()
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setVisible(false)
        setContentView(R.layout.activity_progress)
        label = findViewById<TextView>(R.id.labelProgressText)
        // A replaced instance's label is hidden before this one takes over.
        instance?.label?.visibility = View.GONE
        instance = this
        // The callback decides when the screen becomes visible.
        onReadyCallback?.invoke()
    }

    companion object {
        var instance: ProgressActivity? = null
        var onReadyCallback: (() -> Unit)? = null
        fun showMessage(message: String) {
            instance?.label?.apply {
                text = message
                visibility = View.VISIBLE
            }
        }

        fun hide() {
            instance?.apply {
                setVisible(false)
                finish()
            }
        }
    }
}
