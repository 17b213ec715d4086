package com.evdarix.lib.mlkc.dependencies.repository

/** Marker of the repositories the dependency module provides. */
interface IRepository
