package it.selvitro.gest.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Shows the three most recent activity entries; opening all of them sets [showActivity]. */
internal class ActivityItem(
    private val vm: ChannelsViewModel,
    private val showActivity: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // take(3) returns fewer entries when there are fewer, and an empty list when there are
        // none.
        val recentActivity = vm.activity.take(3)
        ActivitySection(recentActivity, onClick = { showActivity.value = true })
    }
}
