/*
 * Declares three game modes as enum constants: FLASH, LEVEL, DRILL.
 */
package com.example.howtospell.game

enum class GameMode { FLASH, LEVEL, DRILL }
