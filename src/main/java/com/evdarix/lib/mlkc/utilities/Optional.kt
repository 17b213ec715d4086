/*
 * Wraps a possibly null value in a non-null, comparable holder.
 */
package com.evdarix.lib.mlkc.utilities

data class Optional<M>(val value: M?)
