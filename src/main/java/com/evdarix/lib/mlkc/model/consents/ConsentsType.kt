package com.evdarix.lib.mlkc.model.consents

/** The consents the user gives or withdraws (GDPR screen), passed to the tracking services. */
enum class ConsentsType {
    ANALYTICS,
    ADS,
    CRASH_REPORT
}
