/*
 * log passes a lambda to debug, so the message is built only when debug logging is enabled.
 */
package app.viewmodel

import android.app.Application
import mu.KLoggable
import mu.KLogger

/**
 * [AppViewModel] with a logger: the base of the screens' view models.
 */
abstract class BaseViewModel(application: Application) : AppViewModel(application), KLoggable {

	override val logger: KLogger = logger()

	fun log(message: () -> Any?) = logger.debug(message)
}
