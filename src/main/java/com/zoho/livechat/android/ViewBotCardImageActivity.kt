package com.zoho.livechat.android

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import viewutils.FileSizeFormatter

/**
 * Shows one image of a bot's card full screen: the image at "IMAGEURI", titled with the sender "IMAGEDNAME" and
 * the time "IMAGETIME".
 */
class ViewBotCardImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(android.graphics.Color.BLACK)
            setOnClickListener { finish() }
        }
        setContentView(imageView)
        title = intent.getStringExtra("IMAGEDNAME")
        supportActionBar?.subtitle = intent.getLongExtra("IMAGETIME", 0L).takeIf { it > 0 }?.let { FileSizeFormatter.formatTime(it) }
        Glide.with(this).load(intent.getStringExtra("IMAGEURI")).into(imageView)
    }
}
