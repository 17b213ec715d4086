package com.evdarix.app.generated;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The app's entry-point activity: HiltBaseActivity injects it from the activity component.
 */
@AndroidEntryPoint
public class BaseActivity extends HiltBaseActivity {
}
