/*
 * Holds a label, an icon string and the callback to run when clicked.
 */
package com.eltavex.tv.ui

/**
 * Generated equality compares onClick by reference, so separately created lambdas never match.
 */
data class NavItem(val label: String, val icon: String, val onClick: () -> Unit)
