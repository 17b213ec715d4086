/*
 * Holds the class-name string used as the lazy map key for the BindsModule entry; it has to match
 * AuthenticatedViewModel's fully qualified name.
 */
package com.evdarix.app.webview;

import dagger.internal.DaggerGenerated;
import dagger.internal.IdentifierNameString;

@IdentifierNameString
@DaggerGenerated
public final class AuthenticatedViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    public static String lazyClassKeyName = "com.evdarix.app.webview.AuthenticatedViewModel";
}
