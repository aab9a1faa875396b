package fr.selsalin.tvlauncher.presentation.texteditor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.domain.usecase.ReadTextFileUseCase
import fr.selsalin.tvlauncher.domain.usecase.WriteTextFileUseCase
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the text editor screen.
 */
class TextEditorViewModel(
    private val readTextFileUseCase: ReadTextFileUseCase,
    private val writeTextFileUseCase: WriteTextFileUseCase
) : ViewModel() {

    private val _state = MutableStateFlow<TextEditorState>(TextEditorState.Loading)
    val state: StateFlow<TextEditorState> = _state.asStateFlow()

    private var currentFilePath: String? = null

    /**
     * Load a text file for editing.
     */
    fun loadFile(path: String) {
        currentFilePath = path
        val fileName = File(path).name

        viewModelScope.launch {
            // Reset first so a second load shows Loading instead of the previous file's contents.
            _state.value = TextEditorState.Loading

            readTextFileUseCase(path)
                .onSuccess { content ->
                    _state.value = TextEditorState.Editing(
                        fileName = fileName,
                        filePath = path,
                        content = content,
                        originalContent = content,
                        hasChanges = false
                    )
                }
                .onFailure { error ->
                    _state.value = TextEditorState.Error(error.message ?: "Failed to load file")
                }
        }
    }

    /**
     * Update the content being edited.
     */
    fun updateContent(newContent: String) {
        val currentState = _state.value
        if (currentState is TextEditorState.Editing) {
            _state.value = currentState.copy(
                content = newContent,
                hasChanges = newContent != currentState.originalContent
            )
        }
    }

    /**
     * Save the file.
     */
    fun saveFile() {
        val currentState = _state.value
        // Saving is ignored in the Loading, Error and Saved states.
        if (currentState !is TextEditorState.Editing) return

        viewModelScope.launch {
            _state.value = currentState.copy(isSaving = true)

            writeTextFileUseCase(currentState.filePath, currentState.content)
                .onSuccess {
                    // originalContent becomes the text that was written; edits typed during the
                    // save are kept and still count as changes.
                    val latest = _state.value as? TextEditorState.Editing ?: currentState
                    _state.value = latest.copy(
                        isSaving = false,
                        hasChanges = latest.content != currentState.content,
                        originalContent = currentState.content,
                        saveError = null
                    )
                }
                .onFailure { error ->
                    // The edits stay, unsaved, with the reason the save failed.
                    val latest = _state.value as? TextEditorState.Editing ?: currentState
                    _state.value = latest.copy(isSaving = false, saveError = error.message ?: "Failed to save file")
                }
        }
    }

    /**
     * Discard changes and restore the original content.
     */
    fun discardChanges() {
        val currentState = _state.value
        if (currentState is TextEditorState.Editing) {
            _state.value = currentState.copy(
                content = currentState.originalContent,
                hasChanges = false
            )
        }
    }

    /**
     * Check if there are unsaved changes.
     */
    fun hasUnsavedChanges(): Boolean {
        val currentState = _state.value
        // This is false in every non-Editing state; a failed save stays Editing with its changes.
        return currentState is TextEditorState.Editing && currentState.hasChanges
    }
}
