/*
 * Hotel content entry; configuration parsing rejects it when the title is blank.
 */
package com.syranix

data class Content(val id: Int, val title: String, val body: String)
