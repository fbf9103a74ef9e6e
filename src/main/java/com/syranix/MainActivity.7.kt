package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * These accessors keep no state of their own. Each reads or writes the holder passed in, and a
     * write recomposes whatever reads that holder.
     */
    private fun readBase(baseState: MutableState<String>): String = baseState.value

    private fun writeBase(baseState: MutableState<String>, value: String) {
        baseState.value = value
    }

    private fun readCode(codeState: MutableState<String>): String = codeState.value

    private fun writeCode(codeState: MutableState<String>, value: String) {
        codeState.value = value
    }

    private fun readName(nameState: MutableState<String>): String = nameState.value

    private fun writeName(nameState: MutableState<String>, value: String) {
        nameState.value = value
    }

    private fun readError(errorState: MutableState<String?>): String? = errorState.value

    private fun writeError(errorState: MutableState<String?>, value: String?) {
        errorState.value = value
    }

    private fun readBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

    private fun writeBusy(busyState: MutableState<Boolean>, value: Boolean) {
        busyState.value = value
    }

    private fun readConfirmReset(confirmResetState: MutableState<Boolean>): Boolean =
        confirmResetState.value

    private fun writeConfirmReset(confirmResetState: MutableState<Boolean>, value: Boolean) {
        confirmResetState.value = value
    }

    // The first click only asks for confirmation; the second one performs the reset.
    private fun resetClicked(onReset: () -> Unit, confirmResetState: MutableState<Boolean>) {
        // The flag is not cleared here, so once armed, every later click calls onReset.
        if (readConfirmReset(confirmResetState)) onReset() else writeConfirmReset(confirmResetState, true)
    }

    private fun submitClicked(
        scope: CoroutineScope,
        busyState: MutableState<Boolean>,
        onEnrolled: (ActivationData) -> Unit,
        repository: DeviceRepository,
        baseState: MutableState<String>,
        codeState: MutableState<String>,
        nameState: MutableState<String>,
        errorState: MutableState<String?>,
    ) {
        // A click while busyState is true is dropped, not queued. The check runs before the
        // coroutine starts, so a second click arriving before busyState is set can still launch a
        // second submission.
        if (!readBusy(busyState)) {
            // Because the body runs in the caller's scope, cancelling that scope also cancels an
            // enrollment in progress.
            scope.launch {
                enrollmentSubmitBody(onEnrolled, busyState, repository, baseState, codeState, nameState, errorState)
            }
        }
    }

}
