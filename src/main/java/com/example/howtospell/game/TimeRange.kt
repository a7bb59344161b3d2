/*
 * Lists selectable time windows, from today through a year, plus all.
 */
package com.example.howtospell.game

enum class TimeRange { TODAY, DAYS2, DAYS3, WEEK, MONTH, YEAR, ALL }
