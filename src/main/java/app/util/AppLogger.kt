/*
 * @JvmField makes logger a static field, read from Java as AppLogger.logger.
 */
package app.util

import mu.KLogger
import mu.KotlinLogging

/**
 * Holds the logger of the data layer's plain functions.
 */
class AppLogger {
	companion object {
		@JvmField
		val logger: KLogger = KotlinLogging.logger("app")
	}
}
