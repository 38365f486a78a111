package it.selvitro.gest.ui.profile

import androidx.compose.runtime.MutableState

/** Saves the form; on success the form and baseline become the trimmed
 *  values and the saved flag is raised. */
internal suspend fun saveProfile(
    vm: ProfileViewModel,
    formState: MutableState<ProfileForm>,
    savedState: MutableState<ProfileForm>,
    showSavedState: MutableState<Boolean>,
) {
    val ok = vm.save(formState.value)
    if (ok) {
        formState.value = formState.value.trimmed
        // Baseline equals the trimmed form, so isDirty stays false until the next edit.
        savedState.value = formState.value
        showSavedState.value = true
    }
}
