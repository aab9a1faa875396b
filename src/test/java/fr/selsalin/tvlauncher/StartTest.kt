package fr.selsalin.tvlauncher

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

class StartTest : LauncherTest() {

    @Test
    fun `the launcher starts on the splash with its logo and name`() {
        launch()

        awaitText("TV Launcher")
        await(hasContentDescription("TV Launcher"))
        // What the first screen holds, for the README's start command.
        println(compose.onRoot().printToString())
    }
}
