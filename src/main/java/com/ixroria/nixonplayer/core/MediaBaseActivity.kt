package com.ixroria.nixonplayer.core

import androidx.appcompat.app.AppCompatActivity

/** The AppCompat base of the private folder screens. */
open class MediaBaseActivity : AppCompatActivity()
