package app.viewmodel

import mu.KLoggable

/**
 * A view model whose load errors are logged: it has the logger of a [KLoggable].
 */
typealias ForecastErrorHandlerOwner = KLoggable
