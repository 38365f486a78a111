/*
 * Ranks to-do tasks into three priority levels.
 */
package it.selvitro.gest.ui.home.todo

/**
 * Ordinals follow declaration order, so Urgent is 0, Today 1, Later 2.
 */
enum class TodoPriority { Urgent, Today, Later }
