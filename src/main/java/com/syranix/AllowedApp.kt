/*
 * Holds one permitted application: its package name and display label.
 */
package com.syranix

data class AllowedApp(val package_name: String, val label: String)
