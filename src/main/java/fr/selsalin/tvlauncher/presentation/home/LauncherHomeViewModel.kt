/*
 * Backs the TV launcher home screen. It loads the launchable apps into one state flow and runs a
 * guarded exit flow. A correct exit code either raises a direct-exit flag, or, when this app is
 * the default launcher, looks up the available launchers and then launches the only one or shows a
 * picker. Both exit events are kept as state values that stay set until the UI calls the matching
 * clear method. The exit-code dialog, the default-launcher prompt and the picker each have their
 * own flow.
 */
package fr.selsalin.tvlauncher.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.domain.model.LauncherInfo
import fr.selsalin.tvlauncher.domain.usecase.GetAvailableLaunchersUseCase
import fr.selsalin.tvlauncher.domain.usecase.GetLaunchableAppsUseCase
import fr.selsalin.tvlauncher.domain.usecase.IsDefaultLauncherUseCase
import fr.selsalin.tvlauncher.domain.usecase.ValidateExitCodeUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LauncherHomeViewModel(
    private val getLaunchableAppsUseCase: GetLaunchableAppsUseCase,
    private val validateExitCodeUseCase: ValidateExitCodeUseCase,
    private val isDefaultLauncherUseCase: IsDefaultLauncherUseCase,
    private val getAvailableLaunchersUseCase: GetAvailableLaunchersUseCase,
) : ViewModel() {

    /**
     * Starts as Loading, so the UI shows loading until the loadApps call started from init
     * finishes.
     */
    private val _state = MutableStateFlow<LauncherHomeState>(LauncherHomeState.Loading)
    val state: StateFlow<LauncherHomeState> = _state.asStateFlow()

    private val _exitDialogState = MutableStateFlow<ExitDialogState>(ExitDialogState.Hidden)
    val exitDialogState: StateFlow<ExitDialogState> = _exitDialogState.asStateFlow()

    private val _defaultLauncherDialogState =
        MutableStateFlow<DefaultLauncherDialogState>(DefaultLauncherDialogState.Hidden)
    val defaultLauncherDialogState: StateFlow<DefaultLauncherDialogState> =
        _defaultLauncherDialogState.asStateFlow()

    private val _exitLauncherPickerState =
        MutableStateFlow<ExitLauncherPickerState>(ExitLauncherPickerState.Hidden)
    val exitLauncherPickerState: StateFlow<ExitLauncherPickerState> =
        _exitLauncherPickerState.asStateFlow()

    /**
     * A non-null value tells the UI to launch that launcher and exit. A StateFlow drops
     * assignments equal to its current value, so the event must be reset to null between uses or a
     * repeat is not emitted.
     */
    private val _launchAndExitEvent = MutableStateFlow<LauncherInfo?>(null)
    val launchAndExitEvent: StateFlow<LauncherInfo?> = _launchAndExitEvent.asStateFlow()

    /**
     * Same rule as the launch event: setting true twice without clearDirectExitEvent in between
     * emits only once.
     */
    private val _directExitEvent = MutableStateFlow(false)
    val directExitEvent: StateFlow<Boolean> = _directExitEvent.asStateFlow()

    init {
        loadApps()
    }

    fun loadApps() {
        viewModelScope.launch {
            // Resetting to Loading on every call lets a retry after Error show loading again.
            _state.value = LauncherHomeState.Loading
            try {
                val apps = getLaunchableAppsUseCase()
                _state.value = LauncherHomeState.Success(apps)
            } catch (exception: Exception) {
                // Exceptions without a message still produce a readable Error state.
                val errorMessage = exception.message ?: "Failed to load applications"
                _state.value = LauncherHomeState.Error(errorMessage)
            }
        }
    }

    fun showExitDialog() {
        _exitDialogState.value = ExitDialogState.Visible
    }

    fun hideExitDialog() {
        _exitDialogState.value = ExitDialogState.Hidden
    }

    fun validateExitCode(code: String) {
        // A wrong code switches the dialog to Error, and clearExitError later turns it back to
        // Visible.
        if (validateExitCodeUseCase(code)) {
            _exitDialogState.value = ExitDialogState.Hidden
            // The launcher lookup happens only when this app is the default launcher; otherwise
            // only the direct-exit flag is raised.
            if (isDefaultLauncherUseCase()) {
                loadAvailableLaunchers()
            } else {
                _directExitEvent.value = true
            }
        } else {
            _exitDialogState.value = ExitDialogState.Error
        }
    }

    private fun loadAvailableLaunchers() {
        // Set before the coroutine starts, so the picker shows Loading as soon as the code is
        // accepted.
        _exitLauncherPickerState.value = ExitLauncherPickerState.Loading
        viewModelScope.launch {
            // The launcher query runs on the IO dispatcher, and the state updates below run back
            // on the view model scope's dispatcher.
            val launchers = withContext(Dispatchers.IO) { getAvailableLaunchersUseCase() }
            when {
                launchers.isEmpty() -> {
                    _exitLauncherPickerState.value = ExitLauncherPickerState.NoLauncherAvailable
                }
                // Only one candidate: launch it straight away without showing the picker
                launchers.size == 1 -> {
                    _launchAndExitEvent.value = launchers.first()
                    _exitLauncherPickerState.value = ExitLauncherPickerState.Hidden
                }
                else -> {
                    // For example, three launchers give Visible with all three for the user to
                    // choose from.
                    _exitLauncherPickerState.value = ExitLauncherPickerState.Visible(launchers)
                }
            }
        }
    }

    /**
     * Picking a launcher follows the same path as the single-candidate case: set the event, then
     * hide the picker.
     */
    fun onLauncherSelected(launcher: LauncherInfo) {
        _launchAndExitEvent.value = launcher
        _exitLauncherPickerState.value = ExitLauncherPickerState.Hidden
    }

    fun hideExitLauncherPicker() {
        _exitLauncherPickerState.value = ExitLauncherPickerState.Hidden
    }

    fun clearLaunchAndExitEvent() {
        _launchAndExitEvent.value = null
    }

    fun clearDirectExitEvent() {
        _directExitEvent.value = false
    }

    fun clearExitError() {
        // Only an Error state changes, so a Hidden dialog is not reopened by this call.
        if (_exitDialogState.value == ExitDialogState.Error) {
            _exitDialogState.value = ExitDialogState.Visible
        }
    }

    fun checkAndShowDefaultLauncherPrompt() {
        // When this app is already the default launcher, the prompt state is left as it is.
        if (!isDefaultLauncherUseCase()) {
            _defaultLauncherDialogState.value = DefaultLauncherDialogState.Visible
        }
    }

    fun hideDefaultLauncherDialog() {
        _defaultLauncherDialogState.value = DefaultLauncherDialogState.Hidden
    }

    fun onDefaultLauncherResult() {
        // If the user did not make this app the default, the prompt stays Visible.
        if (isDefaultLauncherUseCase()) {
            _defaultLauncherDialogState.value = DefaultLauncherDialogState.Hidden
        }
    }
}
