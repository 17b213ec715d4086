package com.evdarix.dependencyinjection

/**
 * An application that holds the app's container of dependencies.
 */
interface DIProvider {
    val dependencies: DIModule
}
