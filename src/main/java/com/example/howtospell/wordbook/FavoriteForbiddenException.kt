/*
 * Bare exception without message or cause, told apart only by type.
 */
package com.example.howtospell.wordbook

class FavoriteForbiddenException : Exception()
