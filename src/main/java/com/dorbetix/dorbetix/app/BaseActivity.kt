/*
 * Gives activities two Conductor routers, each attached to its own container, and a checked way to
 * reach the App instance. Both router fields are lateinit, so setRouter or setNavigationRouter
 * must be called before the matching field is read.
 */
package com.dorbetix.dorbetix.app

import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router

abstract class BaseActivity : AppCompatActivity() {

    lateinit var router: Router
    lateinit var navigationRouter: Router

    fun setRouter(container: ViewGroup, state: Bundle?) {
        router = Conductor.attachRouter(this, container, state)
    }

    fun setNavigationRouter(container: ViewGroup, state: Bundle?) {
        navigationRouter = Conductor.attachRouter(this, container, state)
    }

    protected fun getApp(): App {
        applicationContext.let {
            if (it is App) {
                return it
            } else {
                throw IllegalStateException("Application is not extending the App class")
            }
        }
    }
}
