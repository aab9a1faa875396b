/*
 * Tests the exit-code check against the device's managed application restrictions, and tests how
 * TextEditorViewModel keeps edits when a save completes or fails. The editor runs over a fake
 * FileSystemRepository whose write waits on a CompletableDeferred, so each test can change the
 * editor while the save is still open and then decide its result. Because JUnit makes a new
 * instance for each test, every test gets its own deferred.
 */
package fr.selsalin.tvlauncher.presentation

import android.os.Bundle
import android.os.Looper
import android.os.UserManager
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.domain.model.FileItem
import fr.selsalin.tvlauncher.domain.model.StorageRoot
import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository
import fr.selsalin.tvlauncher.domain.usecase.ReadTextFileUseCase
import fr.selsalin.tvlauncher.domain.usecase.ValidateExitCodeUseCase
import fr.selsalin.tvlauncher.domain.usecase.WriteTextFileUseCase
import fr.selsalin.tvlauncher.presentation.texteditor.TextEditorState
import fr.selsalin.tvlauncher.presentation.texteditor.TextEditorViewModel
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The other version's exit code and text editor, which this version builds but does not show. */
class SidebarLauncherTest : LauncherTest() {

    @Test
    fun `the exit code is the device's managed setting, 0000 while none is set`() {
        val validate = ValidateExitCodeUseCase(app)
        // With no restriction set, the expected code is 0000.
        assertTrue(validate("0000"))
        shadowOf(app.getSystemService(UserManager::class.java))
            .setApplicationRestrictions(app.packageName, Bundle().apply { putString(ValidateExitCodeUseCase.EXIT_CODE_KEY, "4821") })
        assertFalse(validate("0000"))
        assertTrue(validate("4821"))
    }

    /**
     * Completed by the test to end the pending write with success or failure.
     */
    private val written = CompletableDeferred<Result<Unit>>()
    private val files = object : FileSystemRepository {
        override suspend fun getStorageRoots() = emptyList<StorageRoot>()
        override suspend fun listDirectory(path: String) = Result.success(emptyList<FileItem>())
        // Every loaded file reads as "a", so any edit below differs from the loaded text.
        override suspend fun readTextFile(path: String) = Result.success("a")
        override suspend fun writeTextFile(path: String, content: String) = written.await()
        override fun isTextFile(path: String) = true
    }

    /**
     * Loads the file, edits it and starts a save, which then stays suspended until written
     * completes.
     */
    private fun saving(edit: String): TextEditorViewModel =
        TextEditorViewModel(ReadTextFileUseCase(files), WriteTextFileUseCase(files)).apply {
            loadFile("/notes.txt")
            updateContent(edit)
            saveFile()
        }

    private fun TextEditorViewModel.editing(): TextEditorState.Editing {
        // Runs pending main-looper work, so the save's continuation has updated the state before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return state.value as TextEditorState.Editing
    }

    @Test
    fun `text typed during a save stays, unsaved`() {
        val editor = saving("ab")
        editor.updateContent("abc")
        written.complete(Result.success(Unit))

        val state = editor.editing()
        // Only the text that was saved, "ab", becomes the original; the "abc" typed during the
        // save stays as unsaved content.
        assertEquals("abc" to "ab", state.content to state.originalContent)
        assertTrue(editor.hasUnsavedChanges())
    }

    @Test
    fun `a failed save keeps the edits, unsaved, with the reason`() {
        val editor = saving("ab")
        written.complete(Result.failure(IOException("Permission denied")))

        val state = editor.editing()
        // The failed write keeps the edited text and reports the exception's message as saveError.
        assertEquals("ab" to "Permission denied", state.content to state.saveError)
        assertTrue(editor.hasUnsavedChanges())
    }
}
