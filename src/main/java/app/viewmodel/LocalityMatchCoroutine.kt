/*
 * Writes a grid index and name into every locality flagged as current. It then publishes the last
 * such entry as selected, followed by the updated list. Both values are also kept on the view
 * model so a later reload can reapply them.
 */
package app.viewmodel

import cz.sysazo.chmu.basic.data.entity.LocalityItem
import app.geo.GridIndex

internal class LocalityMatchCoroutine(
  private val viewModel: MainViewModel,
  private val areaIndex: GridIndex?,
  private val localityName: String?) {
  suspend fun run() {
    viewModel.areaIndex = areaIndex
    viewModel.pendingTitle = localityName
    var lastLoc: LocalityItem? = null
    viewModel.localities?.forEach { loc ->
      if (loc.isCurrentLocality) {
        lastLoc = loc
        loc.apply {
          colIndex = areaIndex?.col
          rowIndex = areaIndex?.row
          name = localityName
        }
      }
    }
    // The selection is not set until any watchJob finishes.
    viewModel.watchJob?.await()
    lastLoc?.let { viewModel.selectedLocalityData.setValue(it) }
    if (viewModel.isSelectedInside()) {
      viewModel.refreshTitle()
    }
    viewModel.localitiesData.setValue(viewModel.localities)
  }
}
