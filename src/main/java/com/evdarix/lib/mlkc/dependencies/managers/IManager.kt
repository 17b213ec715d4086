package com.evdarix.lib.mlkc.dependencies.managers

/** Marker of the managers the dependency module provides. */
interface IManager
