package com.melvitra.swing

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (see README): starts the backend stub, then MainActivity the way the host
 * does, and saves a screenshot of the first screen.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule(order = 0) val setup = Setup()
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun start() {
        rule.waitForIdle()
        println("Screenshot: " + screenshot(rule.activity, "start"))
    }
}
