package fr.selsalin.tvlauncher.presentation.texteditor

/**
 * UI state for the text editor screen.
 */
sealed class TextEditorState {
    /**
     * Loading file content.
     */
    data object Loading : TextEditorState()

    /**
     * File loaded successfully, ready for editing.
     */
    data class Editing(
        val fileName: String,
        val filePath: String,
        val content: String,
        val originalContent: String,
        val isSaving: Boolean = false,
        val hasChanges: Boolean = false,
        /** Why the last save failed; null once a save succeeds or none failed. */
        val saveError: String? = null
    ) : TextEditorState()

    /**
     * Error loading file.
     */
    data class Error(val message: String) : TextEditorState()

    /**
     * File saved successfully.
     */
    data class Saved(val fileName: String) : TextEditorState()
}
